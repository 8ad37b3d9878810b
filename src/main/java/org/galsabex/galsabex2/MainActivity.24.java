package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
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
import androidx.core.content.FileProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	boolean showBeerHazy = true;
    boolean coloursPopulated = false;
    boolean locationServicesEnabled = false;
    boolean publistPopulated = false;
    File image = null;
    int rotation = 0;  // current rotation of photo

    SQLiteDatabase dbh = null;
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;
    Dialog editBeerDialogue = null;
    BeerEditor beerEditor = null;

    ArrayList<String> publist = null;
    File newpic = null;

    boolean newpicTaken = false;
    long latestDateMillis = 0;
    long dateSampledLong = 0;

    boolean deletePhotoFlag = false;

    int deviceWidth = 0;

    ArrayList<String> colournames = new ArrayList<>();
    ArrayList<String> styles = new ArrayList<>();
    List<Integer> breweryIdList = null;
    List<String> breweryNameList = null;

    boolean capitaliseStyles = false;
    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    String regularity = "";
    boolean show_beer_container = true;
    boolean show_beer_ud1 = false;
    boolean show_beer_ud2 = false;
    boolean show_beer_ud3 = false;
    boolean show_beer_ud4 = false;
    boolean useGPS = true;

    class BeerEditor {
        private LinearLayout brewerywrapper;
        LinearLayout collabWrapper;
        LinearLayout showIfSampled;
        private LinearLayout rotateButtons;
        private LinearLayout wheresampledwrapper;
        private LinearLayout whereSampledChangedWrapper;
        private LinearLayout gpsgonewrapper;
        private LinearLayout ratingwrapper;
        private LinearLayout photowrapper;
        LinearLayout sedimentwrapper;
        private LinearLayout containerwrapper;
        private LinearLayout containerwrapper2;
        private LinearLayout containerwrapper3;
        private LinearLayout containerwrapper4;
        private LinearLayout containerwrapper5;
        private LinearLayout regularitywrapper;
        private LinearLayout colourwrapper;
        private ScrollView editBeerScroller;

        private TextInputLayout ud1wrapper;
        TextInputLayout ud2wrapper;
        private TextInputLayout ud3wrapper;
        private TextInputLayout ud4wrapper;
        private TextInputLayout akawrapper;
        private TextInputLayout stylewrapper;
        private TextInputLayout abvwrapper;
        private TextInputLayout noteswrapper;

        private AutoCompleteTextView collaboration1;
        private AutoCompleteTextView collaboration2;
        AutoCompleteTextView newbreweryname;
        AutoCompleteTextView wheresampled;
        AutoCompleteTextView style;
        private AutoCompleteTextView colourText;

        Spinner container;
        Spinner container2;
        Spinner container3;
        Spinner container4;
        Spinner container5;
        private Spinner regularity;
        private Spinner sediment;

        private Context context;
        private Button changebrewerybutton;
        private Button deletephotobutton;
        private ImageButton deletebutton;
        private ImageButton savebutton;
        ImageButton refreshwheresampledbutton;

        private ImageView photo;
        private ImageView colourIcon;
        private ImageView newContainer;
        private ImageView newContainer2;
        private ImageView newContainer3;
        private ImageView newContainer4;

        TextView breweryname;
        private TextView colourName;
        TextView confidenceText;

        private EditText otherContainer;
        EditText sortname;
        private EditText ratingFloat;
        EditText aka;
        EditText abv;
        EditText name;
        private EditText dummy;
        EditText datesampled;

        EditText notes;
        EditText ud1;
        EditText ud2;
        EditText ud3;
        EditText ud4;

        private CheckBox hazy;
        private CheckBox isCollab;
        private CheckBox inthispub;
        private CheckBox resetcoords;
        CheckBox sampled;

        private Spinner ratingInteger;
        private float rating;
        int id;
        private int breweryId;
        private int newBreweryId;
        private int recyclerIndex;
        private int deviceWidth;
        private String originalPhoto;
        private String photo_path;
        String beerColour;
        private Dialog editBeerDialogue;
        ArrayList<String> breweries;
        ArrayList<Integer> breweryIdList;
        long dateSampledLong;

        // copies breweryList data into ArrayList for populating autocompletetextview drop-down
        void populateBreweries() {
            breweries = new ArrayList<>();
            breweryIdList = new ArrayList<>();
            breweryNameList = new ArrayList<>();

            // Leaves out breweries with a non-zero redirect and sorts case-insensitively by name,
            // then town. The three lists are filled in step, so index i is the same brewery in
            // each. breweryNameList is the activity's field, not one of the editor's.
            Cursor mCursor = dbh.rawQuery("select id,name,town from brewery where redirect = 0 order by upper(name) COLLATE UNICODE,upper(town) COLLATE UNICODE", null);
            if (mCursor.moveToFirst()) {
                do {
                    breweryIdList.add(mCursor.getInt(0));
                    String s = mCursor.getString(1) + ", " + mCursor.getString(2);
                    // trim only drops trailing space. A brewery with an empty town shows as
                    // "Name,".
                    breweries.add(s.trim());
                    breweryNameList.add(mCursor.getString(1));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }

        void changeStyleCapitalisation(){
            if (capitaliseStyles) {
                style.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);   // capitalise 1st letter of each word
            } else {
                style.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }

        void rotatePic(int direction) {
             debug("rotatePic");
            // Moves focus to the hidden placeholder field so no text field holds focus while the
            // photo is redrawn.
            EditText imgPlaceHolder = (EditText) editBeerDialogue.findViewById(R.id.dummy);
            showView(imgPlaceHolder, true);
            imgPlaceHolder.requestFocus();
            // Keeps rotation to a quarter turn in 0..270 degrees: 0 + (-1)*90 = -90 wraps to 270,
            // and 270 + 90 = 360 wraps to 0.
            rotation += direction*90;
            if (rotation < 0) { rotation = 3*90; } else if (rotation > 3*90){ rotation = 0; }
            Bitmap myBitmap;
            // Redraws the new camera picture if one was taken in this session, otherwise the
            // beer's stored image.
            if (newpicTaken ) {
                // deviceWidth here is the editor's own field set by reset(), not the activity's
                // field of the same name. The bitmap is rebuilt from the file on every turn rather
                // than turning the one already shown.
                myBitmap = resizePhoto(newpic.getAbsolutePath(), (float)1, deviceWidth);
            } else {
                myBitmap = resizePhoto(image.getAbsolutePath(), (float)1, deviceWidth);
            }
            photo.setImageBitmap(myBitmap);
        }

        /**
         * Snapshots the whole form into shared preferences under "beerEditor." keys, so the
         * dialogue can be rebuilt later.
         */
        public void saveBeerEditorState() {
            editor.putInt("beerEditor.picture_rotation", rotation);
            // formatDay runs first because the timestamps below read latestDateMillis after it.
            formatDay("");
            editor.putString("beerEditor.updated", String.valueOf(latestDateMillis));
            // Only a new beer (id 0) gets an added timestamp; an existing beer stores an empty
            // string.
            if (id == 0) {
                editor.putString("beerEditor.added", String.valueOf(latestDateMillis));
            } else {
                editor.putString("beerEditor.added", "");
            }
            String collab1Text = getTrimmed(collaboration1);
            String collab2Text = getTrimmed(collaboration2);
            // The collaboration flag is 1 only when the box is ticked and at least one
            // collaborator name is non-empty.
            if (isCollab.isChecked() && (!"".equals(collab1Text) || !"".equals(collab2Text))) {
                editor.putInt("beerEditor.collaboration", 1);
            } else {
                editor.putInt("beerEditor.collaboration", 0);
            }
            editor.putString("beerEditor.collaboration1Text", collab1Text);
            editor.putString("beerEditor.collaboration2Text", collab2Text);
            editor.putString("beerEditor.name", getTrimmed(name));
            // A blank sort name falls back to the beer name.
            if (getTrimmed(sortname).equals("")) {
                editor.putString("beerEditor.sort", getTrimmed(name));
            } else {
                editor.putString("beerEditor.sort", getTrimmed(sortname));
            }
            editor.putInt("beerEditor.breweryID", breweryId);
            editor.putInt("beerEditor.recyclerIndex", recyclerIndex);
            editor.putInt("beerEditor.id", id);
            editor.putString("beerEditor.abv", getTrimmed(abv));
            editor.putString("beerEditor.whereSampled", getTrimmed(wheresampled));
            editor.putString("beerEditor.aka", getTrimmed(aka));
            editor.putInt("beerEditor.hazy", hazy.isChecked() ? 1 : 0);
            editor.putInt("beerEditor.sampled", sampled.isChecked() ? 1 : 0);
            // A new brewery name is kept only while its field is visible; otherwise an empty
            // string is stored.
            if (newbreweryname.getVisibility() == View.GONE) {
                editor.putString("beerEditor.newBreweryName", "");
            } else {
                editor.putString("beerEditor.newBreweryName", getTrimmed(newbreweryname));
            }
            editor.putString("beerEditor.dateSampled", getTrimmed(datesampled));
            // Reads dateSampledLong through the activity's beerEditor reference, not through this
            // instance. The two are the same value only when this editor is that one.
            editor.putLong("beerEditor.dateSampledLong", beerEditor.dateSampledLong);
            if (beer_rating_integer) {
                if (getSpinnerSelection(ratingInteger).equals("not rated")) {
                    // "not rated" is stored as -1 so it cannot be confused with a real rating.
                    editor.putFloat("beerEditor.rating", -1);
                } else {
                    // The spinner entries are the integer strings built by populateRatingSpinner,
                    // so they parse as floats.
                    editor.putFloat("beerEditor.rating", Float.parseFloat(getSpinnerSelection(ratingInteger)));
                }
            } else {
                // In decimal-rating mode the text field is parsed directly. It must hold a number,
                // because Float.parseFloat throws on empty or non-numeric text.
                editor.putFloat("beerEditor.rating", Float.parseFloat(ratingFloat.getText().toString()));
            }
            editor.putString("beerEditor.regularity", getSpinnerSelection(regularity));
            editor.putString("beerEditor.sediment", getSpinnerSelection(sediment));

            editor.putString("beerEditor.container", getSpinnerSelection(container));
            editor.putString("beerEditor.container2", getSpinnerSelection(container2));
            editor.putString("beerEditor.container3", getSpinnerSelection(container3));
            editor.putString("beerEditor.container4", getSpinnerSelection(container4));
            editor.putString("beerEditor.container5", getSpinnerSelection(container5));
            // Multiline fields are encoded before storing.
            editor.putString("beerEditor.notes", encodeMultilineText(getTrimmed(notes)));
            editor.putString("beerEditor.ud1", encodeMultilineText(getTrimmed(ud1)));
            editor.putString("beerEditor.ud2", encodeMultilineText(getTrimmed(ud2)));
            editor.putString("beerEditor.ud3", encodeMultilineText(getTrimmed(ud3)));
            editor.putString("beerEditor.ud4", encodeMultilineText(getTrimmed(ud4)));
            editor.putString("beerEditor.colour", beerColour);
            editor.putString("beerEditor.style", getTrimmed(style));
            editor.putString("beerEditor.whereSampled", getTrimmed(wheresampled));

            // commit writes synchronously, so the snapshot is on disk when this returns.
            editor.commit();
        }

        void launchCamera() {
            showView(dummy, true);
            dummy.requestFocus();
            // The authority is the package name plus ".provider", and it must match the
            // FileProvider declared for the app. The camera writes its picture into newpic through
            // this URI.
            Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newpic);
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
            // The result comes back to the activity with request code 123.
            startActivityForResult(pictureIntent, 123);
        }

        public void getImageFromCamera() {
            newpicTaken = true;
            showView(deletephotobutton, true);
            showView(rotateButtons, true);
            showView(photo, true);
            final Bitmap myBitmap = resizePhoto(newpic.getAbsolutePath(), 0.75f, deviceWidth);
            photo.setImageBitmap(myBitmap);
            // lastRotation is passed to rotatePic as a direction. rotatePic redraws at scale 1,
            // replacing the 0.75-scale bitmap set just above.
            int picture_rotation = sharedPref.getInt("lastRotation", 0);
            // Resets rotation first so the saved turn is applied from upright, not added to the
            // previous photo's angle.
            rotation = 0;
            if (picture_rotation != 0) {
                rotatePic(picture_rotation);
            }
            // Clears any earlier delete request now that a new photo is shown.
            deletePhotoFlag = false;
        }

        void setRating(float rating) {
            this.rating = rating;
        }

        void setPhotoPath(String path) {
            this.photo_path = path;
            this.originalPhoto = path;
        }

        private void hide() {
            editBeerDialogue.hide();
            // Records that the dialogue is closed so it is not reopened from saved state.
            editor.putBoolean("beerEditor.shown", false);
            editor.commit();
        }

        /**
         * Clears the form for beer this_id, where 0 means a new beer. It also marks the dialogue
         * as shown in preferences.
         */
        void reset(final int this_id, final int this_brewery, int width) {
            editBeerScroller.scrollTo(0,0);
            id = this_id;
            breweryId = this_brewery;
            newBreweryId = 0;
            deviceWidth = width;
            editor.putBoolean("beerEditor.shown", true);
            editor.commit();
            // The current brewery row is only shown when editing an existing beer.
            if (id != 0) {
                showView(brewerywrapper, true);
            } else {
                showView(brewerywrapper, false);
            }
            container.setSelection(0);
            container2.setSelection(0);
            container3.setSelection(0);
            container4.setSelection(0);
            container5.setSelection(0);
            showView(containerwrapper2, false);
            showView(containerwrapper3, false);
            showView(containerwrapper4, false);
            showView(containerwrapper5, false);
            showView(newContainer, true);
            showView(newContainer2, true);
            showView(newContainer3, true);
            showView(newContainer4, true);
            beerColour = "";
            showView(newbreweryname, false);
            showView(collabWrapper, false);
            collaboration1.setText("");
            collaboration2.setText("");
            isCollab.setChecked(false);
            photo.setImageDrawable(null);
            showView(photo, false);
            showView(breweryname, true);
            showView(changebrewerybutton, true);
            showView(rotateButtons, false);

            showView(wheresampledwrapper, true);
            showView(confidenceText, true);
            showView(refreshwheresampledbutton, false);
            showView(gpsgonewrapper, false);
            showView(whereSampledChangedWrapper, false);
            showView(akawrapper, true);
            showView(abvwrapper, true);
            showView(ratingwrapper, true);
            showView(hazy, showBeerHazy);
            // The decimal rating field and the integer spinner are shown as a pair, never both at
            // once. showIfSampled appears only when the sampled checkbox is hidden.
            showViewInverted(ratingFloat, beer_rating_integer);
            showView(ratingInteger, beer_rating_integer);
            showViewInverted(showIfSampled, show_beer_sampled);
            showView(sampled, show_beer_sampled);
            showView(regularitywrapper, show_beer_regularity);
            showView(sedimentwrapper, true);

            showView(otherContainer, false);
            showView(containerwrapper, show_beer_container);
            showView(noteswrapper, true);
            showView(ud1wrapper, show_beer_ud1);
            showView(ud2wrapper, show_beer_ud2);
            showView(ud3wrapper, show_beer_ud3);
            showView(ud4wrapper, show_beer_ud4);
            showView(colourName, true);
            colourName.setText("");
            showView(colourIcon, false);
            showView(colourwrapper, true);
            showView(stylewrapper, true);
            showView(photo, true);
            showView(photowrapper, true);
            showView(dummy, false);

            showView(savebutton, true);
            showView(deletebutton, false);
            showView(deletephotobutton, false);
            // This tests wheresampled before it is cleared further down, so it sees the text left
            // from the previous edit. It also overrides the plain hide of gpsgonewrapper above.
            showView(gpsgonewrapper, (useGPS && !locationServicesEnabled && getTrimmed(wheresampled).equals("")));

            breweryname.setText("");
            newbreweryname.setText("");
            name.setText("");
            sortname.setText("");
            abv.setText("");
            aka.setText("");
            style.setText("");
            // The clear listener is attached again on every reset.
            setClearListener(style);
            datesampled.setText("");
            ratingFloat.setText("");
            wheresampled.setText("");
            confidenceText.setText("");
            otherContainer.setText("");
            colourText.setText("");
            notes.setText("");
            ud1.setText("");
            ud2.setText("");
            ud3.setText("");
            ud4.setText("");

            setNameFocusChangeListener();

            inthispub.setChecked(true);
            resetcoords.setChecked(false);
        }

        private void populateWhereSampledSpinner()  {
            // The pub list is loaded once and then reused.
            if (!publistPopulated) {
                populatePublist();
            }
            // The adapter is only attached when there are places. With an empty list, the previous
            // adapter, if any, stays in place.
            if (publist.size() > 0) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_dropdown, publist);
                // Suggestions start after one typed character.
                wheresampled.setThreshold(1);
                wheresampled.setAdapter(adapter);
            }
        }

        void populateRatingSpinner(int minrating, int maxrating) {
            ArrayList<String> ratingslist = new ArrayList<String>();
            // Lists ratings highest first, then "not rated" last. For 1..5 the list is
            // "5","4","3","2","1","not rated". If minrating is greater than maxrating, only "not
            // rated" remains.
            for (int i = maxrating; i >= minrating; i--) {
                ratingslist.add(Integer.toString(i));
            }
            ratingslist.add("not rated");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, ratingslist);
            ratingInteger.setAdapter(adapter);
        }

        void populateColourNames() {
            // Colour names are loaded once and then reused.
            if (!coloursPopulated) {
                populateColours();
            }
            String[] aa = colournames.toArray(new String[colournames.size()]);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_dropdown, aa);
            colourText.setThreshold(1);
            colourText.setAdapter(adapter);
        }

        private void populateStyleSpinner() {
            String[] aa = styles.toArray(new String[styles.size()]);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_dropdown, aa);
            // Style suggestions wait for two characters, while colours and places start after one.
            style.setThreshold(2);
            style.setAdapter(adapter);
        }

    }
}
