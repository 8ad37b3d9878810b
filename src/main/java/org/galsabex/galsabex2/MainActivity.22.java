package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends     Activity
                          implements GoogleApiClient.ConnectionCallbacks,
                                     GoogleApiClient.OnConnectionFailedListener,
                                     LocationListener
{
    /**
     * Must be opened before either method above runs, since both use it directly.
     */
    SQLiteDatabase dbh = null;
    List<Integer>  breweryIdList   = null;

    void clearClosedBreweryBeers(String breweryId, boolean unsampledOnly)
    {
        Cursor          cursor;
        Cursor          nameCursor;
        int             i;
        int             beerId;
        int             beerBreweryId;
        int             collaboration1Id;
        int             collaboration2Id;
        int             sampled;
        String          sql;
        List<Integer>   beerIdList = new ArrayList<>();
        int[]           beerIds;
        String          breweryName;

        if(unsampledOnly)
        {
            // Picks every beer the brewery made, alone or as a collaborator, but only unsampled
            // ones. The outer brackets are needed because "and" binds tighter than "or".
            sql  = "select id,breweryid,collaboration1Id,collaboration2Id,sampled from beer " +
                   "where (breweryid="       + breweryId +
                   " or collaboration1Id="   + breweryId +
                   " or collaboration2Id="   + breweryId +
                   ") and sampled=0";
        }
        else
        {
            sql  = "select id,breweryid,collaboration1Id,collaboration2Id,sampled from beer " +
                   "where breweryid="        + breweryId +
                   " or collaboration1Id="   + breweryId +
                   " or collaboration2Id="   + breweryId;
        }
        cursor = dbh.rawQuery(sql,null);
        if(cursor.moveToFirst())
        {
            do
            {
                beerId           = cursor.getInt(0);
                beerBreweryId    = cursor.getInt(1);
                collaboration1Id = cursor.getInt(2);
                collaboration2Id = cursor.getInt(3);
                sampled          = cursor.getInt(4);
                // breweryId must be plain decimal text, as String.valueOf gives, or this match
                // fails and a main-brewery row falls through to the collaboration2 branch below.
                if(breweryId.equals(String.valueOf(beerBreweryId)))
                {
                    // Set it to one of its collaboration breweries (if it is one) if it's been sampled, else delete it
                    if((collaboration1Id == 0 && collaboration2Id == 0) || sampled == 0)
                    {
                        // Deletion is deferred until the cursor is finished. A beer is deleted
                        // when it has no other brewery to fall back on, or when it was never
                        // sampled.
                        beerIdList.add(beerId);
                    }
                    else
                    {
                        // Collaborator 1 is promoted ahead of collaborator 2. For example, a
                        // sampled beer with breweryid 5, collaboration1Id 7 and collaboration2Id 0
                        // becomes breweryid 7 with collaboration1Id 0 and collaboration=0 when
                        // brewery 5 is cleared.
                        if(collaboration1Id != 0)
                        {
                            dbh.execSQL("update beer set breweryid=" + String.valueOf(collaboration1Id) + ",collaboration1Name='',collaboration1Id=0 where id=" + String.valueOf(beerId));
                            // The collaboration flag stays set while the other collaborator slot
                            // is still filled.
                            if(collaboration2Id == 0)
                            {
                                dbh.execSQL("update beer set collaboration=0 where id=" + String.valueOf(beerId));
                            }
                        }
                        else
                        {
                            dbh.execSQL("update beer set breweryid=" + String.valueOf(collaboration2Id) + ",collaboration2Name='',collaboration2Id=0 where id=" + String.valueOf(beerId));
                            if(collaboration1Id == 0)
                            {
                                dbh.execSQL("update beer set collaboration=0 where id=" + String.valueOf(beerId));
                            }
                        }
                        // Add a comment confirming this fact
                        nameCursor = dbh.rawQuery("select name from brewery where id=" + breweryId,null);
                        // The brewery row must still exist here, because its name is read for the
                        // note. If it is gone, the beer is reassigned without a note.
                        if(nameCursor.moveToFirst())
                        {
                            breweryName = nameCursor.getString(0);
                            dbh.execSQL("update beer set notes=?||notes where id=" + String.valueOf(beerId),
                                        new Object[]{"Collaboration with deleted brewery " + breweryName + ". "});
                        }
                    }
                }
                else if(breweryId.equals(String.valueOf(collaboration1Id)))
                {
                    // This was a collaboration with this brewery, remove the collaboration and add a comment
                    dbh.execSQL("update beer set notes='Collaboration with deleted brewery '||collaboration1Name||'. '||notes where id=" + String.valueOf(beerId));
                    // This comes after the notes update, which reads collaboration1Name. Clearing
                    // the name first would leave an empty name in the note.
                    dbh.execSQL("update beer set collaboration1Id=0,collaboration1Name='' where id=" + String.valueOf(beerId));
                    if(collaboration2Id == 0)
                    {
                        dbh.execSQL("update beer set collaboration=0 where id=" + String.valueOf(beerId));
                    }
                }
                else
                {
                    // This was a collaboration with this brewery, remove the collaboration and add a comment
                    dbh.execSQL("update beer set notes='Collaboration with deleted brewery '||collaboration2Name||'. '||notes where id=" + String.valueOf(beerId));
                    // This branch is reached only when breweryId matches collaboration2Id. As with
                    // slot 1, the name is cleared only after the note has used it.
                    dbh.execSQL("update beer set collaboration2Id=0,collaboration2Name='' where id=" + String.valueOf(beerId));
                    if(collaboration1Id == 0)
                    {
                        dbh.execSQL("update beer set collaboration=0 where id=" + String.valueOf(beerId));
                    }
                }
            }
            while(cursor.moveToNext());
        }
        // An empty list gives an empty array, and deleteBeers then does nothing.
        beerIds = new int[beerIdList.size()];
        for(i = 0; i < beerIdList.size(); i ++)
        {
            beerIds[i] = beerIdList.get(i);
        }
        // deleteBeers also recomputes averages for the breweries still linked to each deleted
        // beer.
        deleteBeers(beerIds);
    }

    void deleteBeers(int[] beerIds)
    {
        int         collaboration1Id;
        int         collaboration2Id;
        File        photoFile;
        String      sql;
        String      breweryIdStr;
        String      photo_path;

        // This local list shadows the activity field of the same name. It is filled with every
        // brewery touched by the deleted beers, duplicates included.
        List<Integer> breweryIdList = new ArrayList<>();

        for(int beerId:beerIds)
        {
            // Despite its name, this holds the beer id as text for the queries below.
            breweryIdStr = String.valueOf(beerId);
            Cursor cursor = dbh.rawQuery("select photo_path,collaboration1Id,collaboration2Id,breweryId from beer where id=" + breweryIdStr, null);
            if(cursor.moveToFirst())
            {
                photo_path  = cursor.getString(0);
                collaboration1Id = cursor.getInt(1);
                collaboration2Id = cursor.getInt(2);
                if(collaboration1Id != 0)
                {
                    breweryIdList.add(collaboration1Id);
                }
                if(collaboration2Id != 0)
                {
                    breweryIdList.add(collaboration2Id);
                }
                // The main brewery is always queued when the row exists, along with any nonzero
                // collaborators. So one brewery can be queued several times, once per deleted
                // beer.
                breweryIdList.add(cursor.getInt(3));
            }
            else
            {
                // A missing row leaves nothing to queue and no photo to remove. The delete below
                // then matches no rows.
                photo_path = "";
            }
            cursor.close();
            // Each beer is deleted in its own transaction, so a failure part way through leaves
            // the earlier beers already gone.
            dbh.beginTransaction();
            sql = "delete from beer where id=" + breweryIdStr;
            dbh.execSQL(sql);
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
            // The photo is removed only after the row delete has committed. photo_path is relative
            // to the app's external files directory.
            if(!photo_path.equals(""))
            {
                photoFile = new File(getExternalFilesDir(null), photo_path);
                if(photoFile.exists())
                {
                    photoFile.delete();
                }
            }
        }
        // Averages are recomputed only after every delete, so they reflect the final state. A
        // brewery listed more than once is recomputed each time.
        for(Integer id:breweryIdList)
        {
            updateBreweryAverage(id);
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    /**
     * Inner class, so each instance belongs to a MainActivity and can reach dbh and the activity's
     * methods.
     */
    class BeerEditor
    {
        String             collaboration1Name;
        String             collaboration2Name;
        ArrayList<String>  breweries;
        ArrayList<Integer> breweryIdList;
        private float      rating;
        private int        breweryId;
        int                collaboration;
        int                id;
        private int        oldCollaboration1Id;
        private int        oldCollaboration2Id;
        int                collaboration1Id;
        int                collaboration2Id;
        long               dateSampledLong;
        boolean            nameInputHasFocusChangeListener = false;
        private int        newBreweryId;
        private int        recyclerIndex;
        private int        deviceWidth;
        private String     photo_path;
        private String     originalPhoto;
        private String     originalBreweryName;
        String             beerColour;

        private Context                 context;
        private Dialog                  editBeerDialogue;
        private ScrollView              editBeerScroller;
        private LinearLayout            rotateButtons;

        private TextInputLayout         wheresampledwidget;
        TextView                        title;
        EditText                        name;
        AutoCompleteTextView            wheresampled;
        private CheckBox                hazy;
        private CheckBox                inthispub;
        private CheckBox                resetcoords;
        ImageButton                     refreshwheresampledbutton;
        private Button                  deletephotobutton;
        private ImageButton             savebutton;
        private ImageButton             deletebutton;
        private LinearLayout            brewerywrapper;
        TextView                        breweryname;
        AutoCompleteTextView            newbreweryname;
        private Button                  changebrewerybutton;
        EditText                        sortname;
        private TextInputLayout         abvwrapper;
        EditText                        abv;
        private TextInputLayout         akawrapper;
        EditText                        aka;
        private LinearLayout            regularitywrapper;
        private Spinner                 regularity;
        private ArrayAdapter<CharSequence> regularityAdapter;
        private TextInputLayout         stylewrapper;
        AutoCompleteTextView            style;
        CheckBox                        sampled;
        LinearLayout                    showIfSampled;
        private TextInputLayout         datesampledwrapper;
        EditText                        datesampled;

        private LinearLayout            ratingwrapper;
        private EditText                ratingFloat;
        private Spinner                 ratingInteger;

        private LinearLayout            wheresampledwrapper;
        private LinearLayout            confidenceWrapper;
        View                            confidenceBar;
        View                            confidencePadding;
        TextView                        confidenceText;
        private LinearLayout            whereSampledChangedWrapper;
        private LinearLayout            gpsgonewrapper;
        private LinearLayout            containerwrapper;
        Spinner                         container;
        private EditText                otherContainer;
        private ImageView               newContainer;
        private LinearLayout            containerwrapper2;
        Spinner                         container2;
        private EditText                otherContainer2;
        private ImageView               newContainer2;
        private LinearLayout            containerwrapper3;
        Spinner                         container3;
        private EditText                otherContainer3;
        private ImageView               newContainer3;
        private LinearLayout            containerwrapper4;
        Spinner                         container4;
        private EditText                otherContainer4;
        private ImageView               newContainer4;
        private LinearLayout            containerwrapper5;
        Spinner                         container5;
        private EditText                otherContainer5;
        LinearLayout                    sedimentwrapper;
        private Spinner                 sediment;
        private ArrayAdapter<CharSequence> sedimentAdapter;
        private LinearLayout            colourwrapper;
        private ImageView               colourIcon;
        private TextView                colourName;
        private ImageButton             colourPickerButton;
        private ImageView               colourClearButton;
        private AutoCompleteTextView    colourText;
        private LinearLayout            photowrapper;
        private ImageView               photo;

        private TextInputLayout         noteswrapper;
        EditText                        notes;
        private TextInputLayout         ud1wrapper;
        TextInputLayout                 ud2wrapper;
        private TextInputLayout         ud3wrapper;
        private TextInputLayout         ud4wrapper;
        EditText                        ud1;
        EditText                        ud2;
        EditText                        ud3;
        EditText                        ud4;

        private EditText                dummy;

        private ArrayAdapter<String>    containerAdapter;
        private ArrayAdapter<String>    containerAdapter2;
        
        private CheckBox                isCollab;
        LinearLayout                    collabWrapper;
        private AutoCompleteTextView    collaboration1;
        private AutoCompleteTextView    collaboration2;
    }
}
