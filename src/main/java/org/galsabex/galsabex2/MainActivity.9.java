package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen activity. It also receives Google Play services connection callbacks and location
 * updates. The open database, preferences and current view state are kept in fields shared by the
 * screens it builds.
 */
public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Six rating boundaries; calculateRatingBar reads only indices 1 to 4.
     */
    float[] ratingsRange={0,0,0,0,0,0};
    boolean breweryContext=false;
    boolean newBeerShowing=true;
    SQLiteDatabase dbh=null;
    SharedPreferences sharedPref=null;
    ArrayList<String> publist=null;
    List<LinearLayout> breweryBeerItems=null;
    List<String> breweryBeerNames=null;
    RecyclerView breweryBeerList=null;
    EditText filterBox=null;

    // pref defaults
    // main
    boolean show_brewery_currently_brewing=true;
    boolean show_brewery_ratebeer=false;
    boolean show_brewery_telephone=false;
    boolean show_brewery_email=false;
    boolean show_brewery_sparkler=false;
    boolean show_brewery_updated=true;
    // userdefined
    boolean show_brewery_ud1=false;
    boolean show_brewery_ud2=false;
    boolean show_brewery_ud3=false;
    boolean show_brewery_ud4=false;
    // rating scale
    String BEER_RATINGMIN = "";

    void showBreweryDetail(int idToPass, final int redirectToPass){
        debug("showBreweryDetail");
        // clear the filter box and recycler from previous brewery
        if (breweryBeerList.getChildCount() > 0) {
            breweryBeerList.removeAllViews();
        }
        // Fresh lists, so they hold only this brewery's entries.
        breweryBeerNames=new ArrayList<>();
        breweryBeerItems=new ArrayList<>();
        filterBox.setText("");
        filterBox.requestFocus();
        ImageButton editButton = findViewById(R.id.editbrewerybutton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBrewery(idToPass, false);
            }
        });
        // add redirect link if valid
        if (redirectToPass>0){
            Button nextButton=findViewById(R.id.editredirectbutton);
            showView(nextButton,true);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editBrewery(redirectToPass, false);
                }
            });
        }
        // Only the first matching row is read. If no row matches, none of the detail fields below
        // are filled in.
        Cursor c=dbh.rawQuery("select * from brewery where id="+Integer.toString(idToPass),null);
        if (c.moveToFirst()){
            final String town=c.getString(c.getColumnIndex("town"));
            final String county=c.getString(c.getColumnIndex("county"));
            final String country=c.getString(c.getColumnIndex("country"));
            final String site=c.getString(c.getColumnIndex("website"));
            final String notes=decodeMultilineText(c.getString(c.getColumnIndex("notes")));
            final String telephone=c.getString(c.getColumnIndex("telephone"));
            final String email=c.getString(c.getColumnIndex("email"));
            final String ud1=decodeMultilineText(c.getString(c.getColumnIndex("ud1")));
            final String ud2=decodeMultilineText(c.getString(c.getColumnIndex("ud2")));
            final String ud3=decodeMultilineText(c.getString(c.getColumnIndex("ud3")));
            final String ud4=decodeMultilineText(c.getString(c.getColumnIndex("ud4")));
            final String QUAFFALE_ID=c.getString(c.getColumnIndex("quaffale"));
            final String ratebeer;
            // the ratebeer column may be missing from older databases
            if (c.getColumnIndex("ratebeer")!=-1){
                ratebeer=c.getString(c.getColumnIndex("ratebeer"));
            }
            else{
                ratebeer="";
            }
            final String added=checkDateFormat(c.getString(c.getColumnIndex("added")),idToPass,"brewery","added");
            final String updated=checkDateFormat(c.getString(c.getColumnIndex("updated")),idToPass,"brewery","updated");
            final String SPARKLER=c.getString(c.getColumnIndex("sparkler"));
            final String CURRENTLY_BREWING;
            // Any value other than 1 shows as "no".
            if (c.getInt(c.getColumnIndex("currently_brewing"))==1){
                CURRENTLY_BREWING="yes";
            }
            else{
                CURRENTLY_BREWING="no";
            }
            TextView TITLE=findViewById(R.id.firstDetails);
            // Joins the non-empty parts with ", ". For example, town "A", no county and country
            // "B" give "A, B".
            String location="";
            if (!town.equals("")){
                location=town;
            }
            if (!county.equals("")){
                if (!location.equals("")){
                    location += ", ";
                }
                location += county;
            }
            if (!country.equals("")){
                if (!location.equals("")){
                    location += ", ";
                }
                location += country;
            }
            if (!location.equals("")){
                TITLE.setText(String.format("%s\n", location));
            }
            if (show_brewery_currently_brewing){
                TITLE.append("currently brewing: " + CURRENTLY_BREWING +"\n");
            }
            if (show_brewery_sparkler && !SPARKLER.equals("undefined")){
                TITLE.append("sparkler recommended: " + SPARKLER +"\n");
            }
            if (!added.equals("") && !added.equals("not recorded")){
                TITLE.append("date added: " + added + "\n");
            }
            if (show_brewery_updated && !updated.equals("")){
                TITLE.append("last updated: " + updated +"\n");
            }
            if (!notes.equals("")){
                TextView NOTES=findViewById(R.id.notes);
                showView(NOTES, true);
                NOTES.setText(notes);
            }
            if (!show_brewery_currently_brewing || CURRENTLY_BREWING.equals("yes")){
                // don't show website link if preference not set, or present but with closed brewery
                if (!site.equals("")){
                    TextView URL=findViewById(R.id.link);
                    showView(URL, true);
                    URL.setText(String.format("Website: %s",site));
                    URL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webview(site);
                        }
                    });
                }
            }
            // Both "0" and an empty string mean there is no Quaffale id.
            if (!QUAFFALE_ID.equals("0") && !QUAFFALE_ID.equals("")){
                TextView QUAFFALE=findViewById(R.id.quaffale);
                showView(QUAFFALE, true);
                QUAFFALE.setText(String.format("%s: quaffale.org.uk/php/brewery/%s", "Quaffale id", QUAFFALE_ID));
                final String quaffaleUrl="http://quaffale.org.uk/php/brewery/"+QUAFFALE_ID;
                QUAFFALE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webview(quaffaleUrl);
                    }
                });
            }
            if (show_brewery_ratebeer && !ratebeer.equals("")){
                TextView RATEBEER=findViewById(R.id.ratebeer);
                showView(RATEBEER, true);
                RATEBEER.setText("view at RateBeer");
                RATEBEER.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webview(ratebeer);
                    }
                });
            }
            if (show_brewery_telephone && !telephone.equals("")){
                TextView TELEPHONE=findViewById(R.id.callLink);
                TELEPHONE.setText(String.format("%s: %s", "\'phone", telephone));
                showView(TELEPHONE,true);
                TELEPHONE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:"+ telephone));
                        startActivity(callIntent);
                    }
                });
            }
            if (show_brewery_email && !email.equals("")){
                TextView EMAIL=findViewById(R.id.emailLink);
                EMAIL.setText(String.format("%s: %s", "email", email));
                showView(EMAIL,true);
                EMAIL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"+ email));
                        startActivity(emailIntent);
                    }
                });
            }
            if (show_brewery_ud1 && !ud1.equals("")){
                TextInputLayout w_ud1=(TextInputLayout) findViewById(R.id.ud1wrap);
                showView(w_ud1, true);
                EditText ud1text=(EditText) findViewById(R.id.ud1text);
                // A blank title preference falls back to a numbered default; ud2 to ud4 follow the
                // same rule.
                String title=sharedPref.getString("brewery_ud1_title","");
                if (title.equals("")){
                    title = "user-defined 1";
                }
                w_ud1.setHint(title);
                ud1text.setText(ud1);
            }
            if (show_brewery_ud2 && !ud2.equals("")){
                TextInputLayout w_ud2=(TextInputLayout) findViewById(R.id.ud2wrap);
                showView(w_ud2, true);
                EditText ud2text=(EditText) findViewById(R.id.ud2text);
                String title=sharedPref.getString("brewery_ud2_title","");
                if (title.equals("")){
                    title = "user-defined 2";
                }
                w_ud2.setHint(title);
                ud2text.setText(ud2);
            }
            if (show_brewery_ud3 && !ud3.equals("")){
                TextInputLayout w_ud3=(TextInputLayout) findViewById(R.id.ud3wrap);
                showView(w_ud3, true);
                EditText ud3text=(EditText) findViewById(R.id.ud3text);
                String title=sharedPref.getString("brewery_ud3_title","");
                if (title.equals("")){
                    title = "user-defined 3";
                }
                w_ud3.setHint(title);
                ud3text.setText(ud3);
            }
            if (show_brewery_ud4 && !ud4.equals("")){
                TextInputLayout w_ud4=(TextInputLayout) findViewById(R.id.ud4wrap);
                showView(w_ud4, true);
                EditText ud4text=(EditText) findViewById(R.id.ud4text);
                String title=sharedPref.getString("brewery_ud4_title","");
                if (title.equals("")){
                    title = "user-defined 4";
                }
                w_ud4.setHint(title);
                ud4text.setText(ud4);
            }
            c.close();
        }
    }

    /**
     * Counts one brewery's sampled beers in five rating bands, index 0 lowest. Only
     * ratingsRange[1] to [4] are read, and each is the upper edge of a band, so a rating equal to
     * an edge falls in the lower band. Ratings above ratingsRange[4] go to ratings[4], and ratings
     * below BEER_RATINGMIN are not counted at all.
     */
    public int[] calculateRatingBar(int idToCount){
        debug("calculateRatingBar");
        String id=Integer.toString(idToCount);
        // returns the number of sampled beers in each rating band
        int[] ratings={0,0,0,0,0};
        // Float.toString gives a decimal such as "2.5", which is pasted straight into the SQL
        // text.
        String r5=Float.toString(ratingsRange[4]);
        String r4=Float.toString(ratingsRange[3]);
        String r3=Float.toString(ratingsRange[2]);
        String r2=Float.toString(ratingsRange[1]);
        // starts from end of range and works down to the minimum
        Cursor c=dbh.rawQuery("select count(*) from beer where breweryid="+id+" and sampled=1 and rating > "+r5,null);
        if (c.moveToFirst()){
            ratings[4]=c.getInt(0);
        }
        c.close();
        c=dbh.rawQuery("select count(*) from beer where breweryid="+id+" and sampled=1 and rating <= "+r5+" and rating > "+r4,null);
        if (c.moveToFirst()){
            ratings[3]=c.getInt(0);
        }
        c.close();
        c=dbh.rawQuery("select count(*) from beer where breweryid="+id+" and sampled=1 and rating <= "+r4+" and rating > "+r3,null);
        if (c.moveToFirst()){
            ratings[2]=c.getInt(0);
        }
        c.close();
        c=dbh.rawQuery("select count(*) from beer where breweryid="+id+" and sampled=1 and rating <= "+r3+" and rating > "+r2,null);
        if (c.moveToFirst()){
            ratings[1]=c.getInt(0);
        }
        c.close();
        // The bottom band is closed at both ends. Example with ratingsRange {0,1,2,3,4,5} and a
        // minimum of 0: ratings 0 and 1 land in ratings[0], 2.5 in ratings[2], 4 in ratings[3] and
        // 4.5 in ratings[4].
        c=dbh.rawQuery("select count(*) from beer where breweryid="+id+" and sampled=1 and rating <= "+r2+" and rating >= "+ BEER_RATINGMIN,null);
        if (c.moveToFirst()){
            ratings[0]=c.getInt(0);
        }
        c.close();
        return ratings;
    }

    void showPubDetail(final String pubname, String sampleCount){
        String pubId;
        String latitude;
        String longitude;
        String accuracy;
        // The pub is looked up by exact name. If no row matches, the defaults below make it an
        // unsaved pub with id "0" and no location.
        Cursor c=dbh.rawQuery("select id,latitude,longitude,accuracy from publist where name=?",new String[]{pubname});
        if (c.moveToFirst()){
            pubId = c.getString(0);
            latitude=c.getString(1);
            longitude=c.getString(2);
            accuracy=c.getString(3);
        }
        else {
            pubId="0";
            latitude="";
            longitude="";
            accuracy="";
        }
        c.close();
        breweryContext=false;
        if (newBeerShowing){
            hideNewBeer();
        }
        setLayout(R.layout.pubdetail,R.id.pubDetail);
        // hide in PubDetail to stop casting pubs onto new beer list
        showView(filterBox, false);
        // set data
        final EditText NAME=findViewById(R.id.name);
        NAME.setText(pubname);
        // read-only until the edit button is pressed
        NAME.setInputType(EditorInfo.TYPE_NULL);
        final EditText LATITUDE=findViewById(R.id.latitude);
        LATITUDE.setText(latitude);
        final EditText LONGITUDE=findViewById(R.id.longitude);
        LONGITUDE.setText(longitude);
        final TextView CONF=findViewById(R.id.confidence);
        if (!accuracy.equals("")){
            CONF.setText("Best GPS confidence radius: "+ accuracy +"m");
        }
        final TextView PUBS=findViewById(R.id.pubs);
        // A count of "1" gives "beer"; any other count, including "0", gives "beers".
        PUBS.setText(sampleCount +" beer"+ (sampleCount.equals("1")?"":"s") +" first sampled here. (tap to view)");
        final CheckBox CHANGEBEERS=findViewById(R.id.changeBeers);
        // Ticked by default, so a rename also moves the beers unless the user clears it.
        CHANGEBEERS.setChecked(true);
        final ImageButton deleteButton=findViewById(R.id.deleteButton);
        // A pubId of "0" means the name was not found in publist, so there is no row to delete.
        if (pubId.equals("0")){
            // hide the delete button, only allow this option with saved pubs
            showView(deleteButton,false);
        }
        PUBS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPubBeers(pubname);
            }
        });
        // pubId is assigned in two branches, so it is not effectively final; this copy lets the
        // listeners below capture it.
        final String pubid=pubId;
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                adb.setTitle(getText(R.string.info));
                adb.setMessage(getText(R.string.pubDelWarning));
                adb.setNegativeButton(R.string.cancel, null);
                adb.setPositiveButton(R.string.continueDel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The row and the in-memory list entry are removed together so the two
                        // stay in step. The beers keep their where_sampled text.
                        dbh.execSQL("delete from publist where id=?",new String[]{pubid});
                        publist.remove(pubname);
                        popupLong(pubname+ " deleted");
                        stackPull(false);
                    }
                });
                adb.setIcon(R.drawable.info);
                adb.show();
            }
        });
        final Button mapButton=findViewById(R.id.mapButton);
        // no usable location to show
        if (latitude.equals("") || longitude.equals("") || (latitude.equals("0") && longitude.equals("0"))){
            // 0,0 is treated as unset as well as empty text. The click listener is still attached
            // below, but the button stays hidden.
            showView(mapButton,false);
        }
        // Final copies for the map listener, for the same reason as pubid.
        final String LAT=latitude;
        final String LONG=longitude;
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An & inside the geo: query would start a new URI parameter and cut the label
                // short.
                String safeName=pubname.replaceAll("&", "and");
                // launch default map viewer, not necessarily Google Maps
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:" + LAT + "," + LONG + "?q=" + LAT + "," + LONG + "(saved location for " + safeName + ")"));
                startActivity(intent);
            }
        });
        final ImageButton EDITBUTTON=findViewById(R.id.editButton);
        final ImageButton saveButton=findViewById(R.id.saveButton);
        EDITBUTTON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable click events, focus and keyboard
                NAME.setFocusableInTouchMode(true);
                NAME.setFocusable(true);
                LATITUDE.setFocusableInTouchMode(true);
                LATITUDE.setFocusable(true);
                LONGITUDE.setFocusableInTouchMode(true);
                LONGITUDE.setFocusable(true);
                // capitalised words for the name, signed decimals for the coordinates
                NAME.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                LATITUDE.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                LONGITUDE.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                showView(EDITBUTTON,false);
                showView(saveButton, true);
                NAME.requestFocus();
            }
        });
        // if the name is changed, offer the option to update the beers too
        NAME.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is attached after NAME.setText, so filling the field on entry does
                // not reveal the checkbox; only later edits do.
                showView(CHANGEBEERS,true);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName=getTrimmed(NAME);
                // newName is trimmed, so a name that only gained surrounding spaces counts as
                // unchanged. A rename with the box ticked skips the dialog; only a rename that
                // leaves the beers on the old name asks first.
                if (newName.equals(pubname) || CHANGEBEERS.isChecked()){
                    updatePub(newName,LATITUDE.getText().toString(),LONGITUDE.getText().toString(),CHANGEBEERS.isChecked(),pubname,pubid);
                }
                else{
                    // changed name but not updating beer list, ask first
                    AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
                    adb.setTitle(getText(R.string.warning));
                    adb.setMessage(getText(R.string.pubNameChangeWarning));
                    adb.setNegativeButton(R.string.cancel, null);
                    adb.setPositiveButton(R.string.continueDel, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            updatePub(newName,LATITUDE.getText().toString(),LONGITUDE.getText().toString(),CHANGEBEERS.isChecked(),pubname,pubid);
                        }
                    });
                    adb.setIcon(R.drawable.warning);
                    adb.show();
                }
            }
        });
        stackPush("showPubDetail",pubname, sampleCount);
    }

    /**
     * Saves a pub's name and coordinates. A pubId of "0" means the pub has no publist row yet, so
     * a new row is inserted. Otherwise the row is updated and merged with any other row that
     * already carries the new name. When changeBeers is set, every beer sampled under oldName is
     * moved to the new name.
     */
    public void updatePub(final String name, String latitude, String longitude, boolean changeBeers, final String oldName, String pubId){
        debug("updatePub");
            // save the changes to the publist table
            // if no id passed, it's a new entry
            if (!pubId.equals("0")){
                // Excluding the current id stops a save without a rename from matching its own
                // row.
                String query="select id,latitude,longitude from publist where name=? and id != ?";
            Cursor c=dbh.rawQuery(query,new String[]{name, pubId});
            if (c.moveToFirst()){
                // new name for custom location already present
                // if it has same long/lat, or a zero or missing long/lat, ditch current entry
                if ((latitude.equals(c.getString(1)) && longitude.equals(c.getString(2))) || (latitude.equals("0") && longitude.equals("0")) || latitude.equals("") || longitude.equals("")){
                    // keep the already saved record
                    dbh.execSQL("delete from publist where id=?",new String[]{pubId});
                }
                else{
                    // same name, different long/lat, so ditch the others and use current
                    do {
                        // Removes every other row with the new name, not just the first match, so
                        // only one row per name remains.
                        dbh.execSQL("delete from publist where id=?",new String[]{c.getString(0)});
                    }
                    while (c.moveToNext());
                    // update using current id and location
                    dbh.execSQL("update publist set name=?, latitude=?, longitude=? where id=?", new String[]{name, latitude, longitude, pubId});
                }
            }
            else{
                // no other entry with this name, just update current entry
                dbh.execSQL("update publist set name=?, latitude=?, longitude=? where id=?", new String[]{name, latitude, longitude, pubId});
            }
        }
        else{
            // new pub entry
            ContentValues newPub=new ContentValues();
            newPub.put("name",name);
            newPub.put("longitude",longitude);
            newPub.put("latitude", latitude);
            // A new entry has no GPS fix, so its confidence radius starts at 10000, which the
            // detail view shows as 10000m.
            newPub.put("accuracy", "10000");
            dbh.insert("publist", null, newPub);
        }
            if (changeBeers){
                // update all beers with this pub name
                dbh.execSQL("update beer set where_sampled=? where where_sampled=?", new String[]{name, oldName});
            }
            // refresh pub list
            if (!name.equals(oldName)){
                publist.remove(oldName);
                publist.add(name);
            }
            dismissKeyboard();
            popupLong("Pub saved");
            publist(false);
    }

    public void showPubBeers(String pubName){
        debug("showPubBeers");
        filteredBeerList(0.0f, pubName);
    }

}
