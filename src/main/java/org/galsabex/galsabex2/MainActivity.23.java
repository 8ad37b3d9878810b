package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main screen. It also receives Google Play services connection callbacks and location updates,
 * which feed the GPS pub name used by the beer editor.
 */
public class MainActivity
        extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    // main database handle
    SQLiteDatabase dbh = null;

    // shared preferences editor
    SharedPreferences.Editor editor = null;

    // beer editor dialogue
    Dialog editBeerDialogue = null;
    BeerEditor beerEditor = null;
    boolean newpicTaken = false;
    boolean deletePhotoFlag = false;

    // dates
    long latestDateMillis = 0L;
    long dateSampledLong = 0L;

    // image rotation
    int rotation = 0;

    // GPS stuff
    String gpsPub = "";

    // containers
    ArrayList<String> containerList = null;
    ArrayList<String> containerList2 = null;

    /**
     * The outer regularity field is a String; inside BeerEditor, the Spinner of the same name
     * hides it.
     */
    String regularity = "";

    /**
     * When false, the editor neither refreshes nor fills the style suggestions.
     */
    boolean showStylesDropdown = true;
    boolean stylesPopulated = false;
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;

    // whether to capitalise (upper case first letter of) style words
    boolean capitaliseStyles = false;

    // input method manager
    InputMethodManager imm = null;

    /**
     * Class to contain beer editor methods.
     */
        class BeerEditor {
        private Context context = null;
        /**
         * This shadows MainActivity.editBeerDialogue; the constructor fills this copy only.
         */
        private Dialog editBeerDialogue = null;
        private LinearLayout rotateButtons = null;
        private TextInputLayout wheresampledwidget = null;
        int id = 0;
        TextView title = null;
        EditText name = null;
        AutoCompleteTextView wheresampled = null;
        private CheckBox hazy = null;
        private CheckBox inthispub = null;
        private CheckBox resetcoords = null;
        ImageButton refreshwheresampledbutton = null;
        private Button deletephotobutton = null;
        private ImageButton savebutton = null;
        private ImageButton deletebutton = null;
        private LinearLayout brewerywrapper = null;
        TextView breweryname = null;
        AutoCompleteTextView newbreweryname = null;
        private Button changebrewerybutton = null;
        ArrayList<String> breweries = null;
        EditText sortname = null;
        private TextInputLayout abvwrapper = null;
        EditText abv = null;
        private TextInputLayout akawrapper = null;
        EditText aka = null;
        private LinearLayout regularitywrapper = null;
        private Spinner regularity = null;
        private ArrayAdapter<CharSequence> regularityAdapter = null;
        private ScrollView editBeerScroller = null;
        private TextInputLayout stylewrapper = null;
        AutoCompleteTextView style = null;
        CheckBox sampled = null;
        LinearLayout showIfSampled = null;
        private TextInputLayout datesampledwrapper = null;
        EditText datesampled = null;
        private LinearLayout ratingwrapper = null;
        private EditText ratingFloat = null;
        private Spinner ratingInteger = null;
        private LinearLayout wheresampledwrapper = null;
        private LinearLayout confidenceWrapper = null;
        View confidenceBar = null;
        View confidencePadding = null;
        TextView confidenceText = null;
        private LinearLayout whereSampledChangedWrapper = null;
        private LinearLayout gpsgonewrapper = null;
        private LinearLayout containerwrapper = null;
        private LinearLayout containerwrapper2 = null;
        private LinearLayout containerwrapper3 = null;
        private LinearLayout containerwrapper4 = null;
        private LinearLayout containerwrapper5 = null;
        LinearLayout sedimentwrapper = null;
        private Spinner sediment = null;
        private ArrayAdapter<CharSequence> sedimentAdapter = null;
        Spinner container = null;
        Spinner container2 = null;
        Spinner container3 = null;
        Spinner container4 = null;
        Spinner container5 = null;
        private EditText otherContainer = null;
        private EditText otherContainer2 = null;
        private EditText otherContainer3 = null;
        private EditText otherContainer4 = null;
        private EditText otherContainer5 = null;
        private ImageView newContainer = null;
        private ImageView newContainer2 = null;
        private ImageView newContainer3 = null;
        private ImageView newContainer4 = null;
        private LinearLayout colourwrapper = null;
        private ImageView colourIcon = null;
        private TextView colourName = null;
        private ImageButton colourPickerButton = null;
        private ImageView colourClearButton = null;
        private AutoCompleteTextView colourText = null;
        String beerColour;
        private LinearLayout photowrapper = null;
        private ImageView photo = null;
        private EditText dummy = null;
        private TextInputLayout noteswrapper = null;
        EditText notes = null;
        private TextInputLayout ud1wrapper = null;
        TextInputLayout ud2wrapper = null;
        private TextInputLayout ud3wrapper = null;
        private TextInputLayout ud4wrapper = null;
        EditText ud1 = null;
        EditText ud2 = null;
        EditText ud3 = null;
        EditText ud4 = null;
        private ArrayAdapter<String> containerAdapter = null;
        private ArrayAdapter<String> containerAdapter2 = null;
        private CheckBox isCollab = null;
        LinearLayout collabWrapper = null;
        private AutoCompleteTextView collaboration1, collaboration2 = null;
        /**
         * This shadows MainActivity.dateSampledLong, so code inside BeerEditor reads and writes
         * this copy, not the activity's.
         */
        long dateSampledLong = 0;

        /**
         * Edit beer view custom class.
         * This manages the populating of various fields and the show/hide of fields
         * depending on what it's editing.
         */
        BeerEditor(Context context) {
            this.context = context;
            editBeerDialogue = new Dialog(this.context,R.style.ThemeDialogue);
            editBeerDialogue.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                 public void onDismiss(DialogInterface dialog) {
                    // Whatever way the editor is closed, the stored flag is cleared. commit writes
                    // it synchronously.
                    editor.putBoolean("beerEditor.shown",false);
                    editor.commit();
                }
            });
            // Stops a stray tap outside the dialogue from dismissing it and losing unsaved edits.
            editBeerDialogue.setCanceledOnTouchOutside(false);
            // The window feature has to be requested before setContentView, or the dialogue cannot
            // drop its title bar.
            editBeerDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Every findViewById below depends on this layout already being set.
            editBeerDialogue.setContentView(R.layout.editbeerlayout);
            editBeerScroller = (ScrollView) editBeerDialogue.findViewById(R.id.scroller);

            rotateButtons = (LinearLayout) editBeerDialogue.findViewById(R.id.rotateButtons);
            wheresampledwidget = (TextInputLayout) editBeerDialogue.findViewById(R.id.wheresampledwidget);
            title = (TextView) editBeerDialogue.findViewById(R.id.title);
            name = (EditText) editBeerDialogue.findViewById(R.id.name);
            // This runs before the brewery-change and collaboration adapters further down are
            // built from breweries.
            populateBreweries();
            wheresampled = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.wheresampled);
            populateWhereSampledSpinner();
            hazy = (CheckBox) editBeerDialogue.findViewById(R.id.hazy);
            inthispub = (CheckBox) editBeerDialogue.findViewById(R.id.inthispub);
            resetcoords = (CheckBox) editBeerDialogue.findViewById(R.id.resetCoOrds);
            refreshwheresampledbutton = (ImageButton) editBeerDialogue.findViewById(R.id.refreshwheresampledbutton);
            deletephotobutton = (Button) editBeerDialogue.findViewById(R.id.deletePhotoButton);
            savebutton = (ImageButton) editBeerDialogue.findViewById(R.id.savebutton);
            setSaveButtonTrigger();
            deletebutton = (ImageButton) editBeerDialogue.findViewById(R.id.deleteButton);
            brewerywrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.brewerywrapper);
            breweryname = (TextView) editBeerDialogue.findViewById(R.id.breweryName);
            newbreweryname = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.newBreweryName);
            changebrewerybutton = (Button) editBeerDialogue.findViewById(R.id.changeBreweryButton);
            sortname = (EditText) editBeerDialogue.findViewById(R.id.sortname);
            abvwrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.abvwrapper);
            abv = (EditText) editBeerDialogue.findViewById(R.id.abv);
            akawrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.akawrapper);
            aka = (EditText) editBeerDialogue.findViewById(R.id.aka);
            regularitywrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.regularitywrapper);
            regularity = (Spinner) editBeerDialogue.findViewById(R.id.regularity);
            stylewrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.stylewrapper);
            style = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.style);
            if (capitaliseStyles)
                style.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            if (showStylesDropdown) {
                // Styles are refreshed only once per activity, and only when the dropdown is
                // wanted.
                if (!stylesPopulated)
                    refreshStyles();
                populateStyleSpinner();
            }
            sampled = (CheckBox) editBeerDialogue.findViewById(R.id.sampled);
            showIfSampled = (LinearLayout) editBeerDialogue.findViewById(R.id.showIfSampled);
            datesampledwrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.datesampledwrapper);
            datesampled = (EditText) editBeerDialogue.findViewById(R.id.datesampled);
            ratingwrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.ratingwrapper);
            ratingFloat = (EditText) editBeerDialogue.findViewById(R.id.ratingFloat);
            setClearListener(ratingFloat);
            ratingInteger = (Spinner) editBeerDialogue.findViewById(R.id.ratingInteger);
            wheresampledwrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.whereSampledWrapper);
            wheresampled = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.wheresampled);
            confidenceWrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.confidenceWrapper);
            confidenceBar = editBeerDialogue.findViewById(R.id.confidenceBar);
            confidencePadding = editBeerDialogue.findViewById(R.id.confidencePadding);
            confidenceText = (TextView) editBeerDialogue.findViewById(R.id.confidenceText);
            whereSampledChangedWrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.whereSampledChangedWrapper);
            gpsgonewrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.gpsgonewrapper);
            containerwrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.containerwrapper);
            container = (Spinner) editBeerDialogue.findViewById(R.id.container);
            otherContainer = (EditText) editBeerDialogue.findViewById(R.id.otherContainer);
            newContainer = (ImageView) editBeerDialogue.findViewById(R.id.newContainer);
            containerwrapper2 = (LinearLayout) editBeerDialogue.findViewById(R.id.containerwrapper2);
            container2 = (Spinner) editBeerDialogue.findViewById(R.id.container2);
            otherContainer2 = (EditText) editBeerDialogue.findViewById(R.id.otherContainer2);
            newContainer2 = (ImageView) editBeerDialogue.findViewById(R.id.newContainer2);
            containerwrapper3 = (LinearLayout) editBeerDialogue.findViewById(R.id.containerwrapper3);
            container3 = (Spinner) editBeerDialogue.findViewById(R.id.container3);
            otherContainer3 = (EditText) editBeerDialogue.findViewById(R.id.otherContainer3);
            newContainer3 = (ImageView) editBeerDialogue.findViewById(R.id.newContainer3);
            containerwrapper4 = (LinearLayout) editBeerDialogue.findViewById(R.id.containerwrapper4);
            container4 = (Spinner) editBeerDialogue.findViewById(R.id.container4);
            otherContainer4 = (EditText) editBeerDialogue.findViewById(R.id.otherContainer4);
            newContainer4 = (ImageView) editBeerDialogue.findViewById(R.id.newContainer4);
            containerwrapper5 = (LinearLayout) editBeerDialogue.findViewById(R.id.containerwrapper5);
            container5 = (Spinner) editBeerDialogue.findViewById(R.id.container5);
            otherContainer5 = (EditText) editBeerDialogue.findViewById(R.id.otherContainer5);
            sedimentwrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.sedimentwrapper);
            sediment = (Spinner) editBeerDialogue.findViewById(R.id.sediment);
            colourwrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.colourwrapper);
            colourIcon = (ImageView) editBeerDialogue.findViewById(R.id.colourIcon);
            colourName = (TextView) editBeerDialogue.findViewById(R.id.colourName);
            colourPickerButton = (ImageButton) editBeerDialogue.findViewById(R.id.colourPickerButton);
            colourClearButton = (ImageView) editBeerDialogue.findViewById(R.id.colourClearButton);
            colourText = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.colourText);
            photowrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.photowrapper);
            View takePhotoButton = editBeerDialogue.findViewById(R.id.takePhotoButton);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCamera();
                }
            }
            );
            View importPhotoButton = editBeerDialogue.findViewById(R.id.importPhoto);
            importPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The document picker is limited to openable image content.
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    // Request code 6 marks this result when it comes back to onActivityResult.
                    startActivityForResult(intent, 6);
                }
            }
            );
            photo = (ImageView) editBeerDialogue.findViewById(R.id.photo);
            // With both heights at WRAP_CONTENT, the photo area takes the image's own height; no
            // fixed size is set.
            photo.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            photo.requestLayout();
            photowrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            View rotatePhotoLeftButton = editBeerDialogue.findViewById(R.id.rotateLeft);
            rotatePhotoLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePic(-1);
                    // Saves the rotation in quarter turns; a rotation of 180 is stored as 2.
                    editor.putInt("lastRotation",rotation/90);
                    editor.commit();
                }
            }
            );
            View rotatePhotoRightButton = editBeerDialogue.findViewById(R.id.rotateRight);
            rotatePhotoRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotatePic(1);
                    editor.putInt("lastRotation",rotation/90);
                    editor.commit();
                }
            }
            );
            photowrapper.requestLayout();
            deletephotobutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this).setTitle(getText(R.string.confirmDeletePhoto)).setNegativeButton(R.string.no,null).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The photo is only flagged here. Deletion waits for the beer to
                                // be saved, so cancelling the editor keeps it.
                                deletePhotoFlag = true;
                                newpicTaken = false;
                                showView(deletephotobutton,false);
                                showView(photo,false);
                                // The rotation is reset so that a photo taken later does not
                                // inherit the old one.
                                rotation = 0;
                                popupMessage("Photo will be deleted when you save the beer");
                            }
                    }).setIcon(R.drawable.warning).show();
                }
            }
            );
            dummy = (EditText) editBeerDialogue.findViewById(R.id.dummy);
            noteswrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.noteswrapper);
            notes = (EditText) editBeerDialogue.findViewById(R.id.notes);
            ud1wrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.ud1wrapper);
            ud2wrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.ud2wrapper);
            ud3wrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.ud3wrapper);
            ud4wrapper = (TextInputLayout) editBeerDialogue.findViewById(R.id.ud4wrapper);
            ud1 = (EditText) editBeerDialogue.findViewById(R.id.ud1);
            setClearListener(ud1);
            ud2 = (EditText) editBeerDialogue.findViewById(R.id.ud2);
            setClearListener(ud2);
            ud3 = (EditText) editBeerDialogue.findViewById(R.id.ud3);
            setClearListener(ud3);
            ud4 = (EditText) editBeerDialogue.findViewById(R.id.ud4);
            setClearListener(ud4);

            wheresampled.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Focusing an empty field fills in the GPS pub, if one is known (an empty
                        // gpsPub means none), and ticks "in this pub".
                        if ((!gpsPub.equals("")) && (wheresampled.getText().toString().equals(""))) {
                            wheresampled.setText(gpsPub);
                            wheresampledwidget.setHint("Where sampled");
                            inthispub.setChecked(true);
                        }
                    }
                }
            });
            wheresampled.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release whose screen X falls within the field's right padding counts
                        // as a tap on the clear icon there. Returning true consumes it, so the tap
                        // does not also move the caret.
                        if (event.getRawX() >= (wheresampled.getRight() - wheresampled.getTotalPaddingRight())) {
                            // Clearing the field when it holds the GPS pub also unticks "in this
                            // pub" and disables the reset-co-ordinates option, since the pub is no
                            // longer the one located.
                            if (getTrimmed(wheresampled).equals(gpsPub)) {
                                inthispub.setChecked(false);
                                resetcoords.setEnabled(false);
                            }
                            wheresampled.requestFocus();
                            wheresampled.setText("");
                            return true;
                        }
                    }
                    return false;
                }
            });
            refreshwheresampledbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This sets the field even when gpsPub is empty. The hint changes only when
                    // there is a pub name.
                    wheresampled.setText(gpsPub);
                    if (!gpsPub.equals(""))
                        wheresampledwidget.setHint("Where sampled");
                    showView(refreshwheresampledbutton,false);
                    inthispub.setChecked(true);
                }
            });
            changebrewerybutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayAdapter<String> newbrewadapter = new ArrayAdapter<>(context, R.layout.custom_dropdown, breweries);
                    // Suggestions start after two typed characters.
                    newbreweryname.setThreshold(2);
                    // The adapter is built at click time from the current breweries list, and the
                    // free-text brewery field then takes the place of the fixed name.
                    newbreweryname.setAdapter(newbrewadapter);
                    showView(newbreweryname,true);
                    showView(breweryname,false);
                    showView(changebrewerybutton,false);
                }
            });

            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A blank or whitespace-only name hides save. INVISIBLE rather than GONE keeps
                    // the toolbar layout steady.
                    if (getTrimmed(name).equals(""))
                        savebutton.setVisibility(View.INVISIBLE);
                    else {
                        showView(savebutton,true);
                        // The dialogue title follows the trimmed name as it is typed.
                        beerEditor.title.setText(getTrimmed(name));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            inthispub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting co-ordinates is offered only when the beer is not recorded as from
                    // the current pub.
                    resetcoords.setEnabled(!inthispub.isChecked());
                }
            });
            View pubHelpButton = editBeerDialogue.findViewById(R.id.pubHelpButton);
            pubHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog d = new AlertDialog.Builder(MainActivity.this).setTitle(getText(R.string.help)).setIcon(R.drawable.info).create();
                    d.setMessage(getText(R.string.pubHelp));
                    d.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                    );
                    // find coordinates for this pub
                    final String pubname = getTrimmed(wheresampled);
                    Cursor c2 = dbh.rawQuery("select latitude,longitude from publist where name=?", new String[]{pubname});
                    // The "view on map" button is added only when the pub has saved co-ordinates;
                    // with no matching row the help dialogue shows just OK.
                    if (c2.moveToFirst()) {
                        final String latitude = c2.getString(0);
                        final String longitude = c2.getString(1);
                        d.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.viewOnMap), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // An "&" in the pub name would start a new parameter in the geo
                                // URI's query, so it is replaced with "and" before the name goes
                                // into the map label.
                                final String pub2 = pubname.replaceAll("&", "and");
                                // Both the centre and the labelled query point use the saved
                                // co-ordinates.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(saved location for " + pub2 + ")"));
                                try {
                                    context.startActivity(i);
                                } catch (Exception e) {
                                    simpleDialogue(R.string.error, R.string.noMap, R.string.ok, R.drawable.warning);
                                }
                            }
                        });
                    }
                    // The cursor is closed on both paths once the co-ordinates are copied out,
                    // before the dialogue is shown.
                    c2.close();
                    d.show();
                }
            }
            );
            View prefsButton = editBeerDialogue.findViewById(R.id.prefsButton);
            prefsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wheresampled.requestFocus();
                    // This is called before the location settings open, so GPS can be restarted
                    // when the user comes back.
                    setRestartingGPS();
                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(i);
                }
            }
            );
            wheresampled.addTextChangedListener(new TextWatcher() {
                // detect backspace to suggest that GPS pub might not be here any more
                int firstLength;
                public void afterTextChanged(Editable s) {
                    // Any edit shows the changed-location options and enables resetting the
                    // co-ordinates.
                    showView(whereSampledChangedWrapper,true);
                    resetcoords.setEnabled(true);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    firstLength = s.length();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A deletion unticks "in this pub", since the user may be correcting a wrong
                    // GPS match.
                    if (s.length() < firstLength)
                        inthispub.setChecked(false);
                }
            }
            );
            setClearListener(newbreweryname);
            setClearListener(datesampled);
            datesampled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The soft keyboard is hidden, since the date is set with the picker, not
                    // typed.
                    imm.hideSoftInputFromWindow(datesampled.getWindowToken(), 0);
                    LayoutInflater inflater = getLayoutInflater();
                    Date d2;
                    // An empty field opens the picker on today; otherwise it opens on
                    // latestDateMillis.
                    if (getTrimmed(datesampled).equals(""))
                        d2 = new Date();
                    else
                        d2 = new Date(latestDateMillis);
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    String today = sdf.format(d2);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
                    String thismonth = sdf2.format(d2);
                    // DatePicker months are zero-based while "MM" is one-based, so "03" becomes 2.
                    int month1 = Integer.parseInt(thismonth) - 1;
                    SimpleDateFormat sdf3 = new SimpleDateFormat("y");
                    String thisyear = sdf3.format(d2);
                    View layout = inflater.inflate(R.layout.datepicker, null);
                    final DatePicker dp = (DatePicker) layout.findViewById(R.id.newdatepicker);
                    dp.init(Integer.parseInt(thisyear), month1, Integer.parseInt(today), null);
                    // Dates later than now cannot be picked.
                    dp.setMaxDate(System.currentTimeMillis());
                    AlertDialog d = new AlertDialog.Builder(MainActivity.this).setView(layout).setNegativeButton("Cancel", null).setTitle("Set date sampled").create();
                    d.setButton(DialogInterface.BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Joined with single spaces and the month set back to one-based. For
                            // example, day 5 of month index 2 gives "5 3 " plus the year, which
                            // the "dd MM yyyy" pattern still parses.
                            String mydate1 = Integer.toString(dp.getDayOfMonth()) + " " + Integer.toString(dp.getMonth() + 1) + " " + Integer.toString(dp.getYear());
                            SimpleDateFormat sdf1 = new SimpleDateFormat("dd MM yyyy");
                            Date d1;
                            try {
                                dialog.dismiss();
                                d1 = sdf1.parse(mydate1);
                                datesampled.setText(formatDay(Long.toString(d1.getTime())));
                                // If parsing fails, both the field text and dateSampledLong keep
                                // their old values.
                                dateSampledLong = d1.getTime();
                            } catch (ParseException e) {
                            }
                        }
                    }
                    );
                    d.show();
                }
            }
            );

            sampled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggling sampled hands the date, rating and location widgets to
                    // toggleSampled, along with the current trimmed date text.
                    toggleSampled(sampled,datesampled,showIfSampled,getTrimmed(datesampled),ratingwrapper,datesampledwrapper,wheresampled);
                }
            }
            );
            regularityAdapter = ArrayAdapter.createFromResource(this.context, R.array.regularity_array, R.layout.simple_spinner_item);
            regularity.setAdapter(regularityAdapter);
            sedimentAdapter = ArrayAdapter.createFromResource(this.context, R.array.sediment_array, R.layout.simple_spinner_item);
            sediment.setAdapter(sedimentAdapter);
            // Container 1 lists containerList. Containers 2 to 5 share one adapter over
            // containerList2, so a change to that list shows in all four.
            containerAdapter = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item, containerList);
            containerAdapter2 = new ArrayAdapter<>(this.context, R.layout.simple_spinner_item, containerList2);
            container.setAdapter(containerAdapter);
            setClearListener(otherContainer);
            container.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedcontainer = container.getSelectedItem().toString();
                    // Only the exact entry "other container" opens the free-text field.
                    if (selectedcontainer.equals("other container"))
                        showView(otherContainer,true);
                    else
                        showView(otherContainer,false);
                    // Sediment applies only to "bottle conditioned" and "can". This first
                    // container is also the only one that hides the sediment field.
                    if (selectedcontainer.equals("bottle conditioned") || selectedcontainer.equals("can"))
                        showView(sedimentwrapper,true);
                    else
                        showView(sedimentwrapper,false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            container2.setAdapter(containerAdapter2);
            setClearListener(otherContainer2);
            container2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedcontainer = container2.getSelectedItem().toString();
                    if (selectedcontainer.equals("other container")) {
                        showView(otherContainer2, true);
                    } else
                        showView(otherContainer2, false);
                    // Extra containers can show the sediment field but never hide it.
                    if (selectedcontainer.equals("bottle conditioned") || selectedcontainer.equals("can"))
                        showView(sedimentwrapper,true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            container3.setAdapter(containerAdapter2);
            setClearListener(otherContainer3);
            container3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedcontainer = container3.getSelectedItem().toString();
                    if (selectedcontainer.equals("other container"))
                        showView(otherContainer3,true);
                    else
                        showView(otherContainer3,false);
                    if (selectedcontainer.equals("bottle conditioned") || selectedcontainer.equals("can"))
                        showView(sedimentwrapper,true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            container4.setAdapter(containerAdapter2);
            setClearListener(otherContainer4);
            container4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedcontainer = container4.getSelectedItem().toString();
                    if (selectedcontainer.equals("other container"))
                        showView(otherContainer4,true);
                    else
                        showView(otherContainer4,false);
                    if (selectedcontainer.equals("bottle conditioned") || selectedcontainer.equals("can"))
                        showView(sedimentwrapper,true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            container5.setAdapter(containerAdapter2);
            setClearListener(otherContainer5);
            container5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedcontainer = container5.getSelectedItem().toString();
                    if (selectedcontainer.equals("other container"))
                        showView(otherContainer5,true);
                    else
                        showView(otherContainer5,false);
                    if (selectedcontainer.equals("bottle conditioned") || selectedcontainer.equals("can"))
                        showView(sedimentwrapper,true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Each "new container" button reveals the next row and hides itself, so up to five
            // containers can be shown in turn.
            newContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(containerwrapper2,true);
                    showView(newContainer,false);
                }
            });
            newContainer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(containerwrapper3,true);
                    showView(newContainer2,false);
                }
            });
            newContainer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(containerwrapper4,true);
                    showView(newContainer3,false);
                }
            });
            newContainer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(containerwrapper5,true);
                    showView(newContainer4,false);
                }
            });
            setClearListener(notes);
            setClearListener(ud1);
            setClearListener(colourText);
            deletebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteBeer();
                }
            });
            populateColourNames();
            colourText.addTextChangedListener(new TextWatcher() {
                // Holds the text before each edit, so the first entry into an empty field can be
                // spotted.
                String original = "xx";

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    original = s.toString();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // beerColour follows the typed text on every change.
                    beerColour = s.toString();
                    if (!beerColour.equals("")) {
                        colourName.setText(beerColour);
                        showView(colourName, true);
                        // When text is typed into an empty field, any colour swatch and its clear
                        // button are hidden, because a typed name replaces a picked colour.
                        if (original.equals("")) {
                            showView(colourIcon, false);
                            showView(colourClearButton, false);
                        }
                    } else if (beerColour.startsWith("#")) {
                        colourName.setText("");
                        showView(colourName, false);
                        setEditColourIconColour(colourIcon, beerColour);
                        showView(colourIcon, true);
                        showView(colourClearButton, true);
                    } else {
                        colourName.setText("");
                        showView(colourName, false);
                    }
                }
            }
            );
            // The rating choices span beer_ratingmin to beer_ratingmax, 1 to 10 by default.
            populateRatingSpinner(beer_ratingmin, beer_ratingmax);
            wheresampled.addTextChangedListener(new TextWatcher() {
                // reset the "where sampled" hint once text is entered into an empty field
                String lastValue = "";

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    lastValue = s.toString();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().equals(""))
                        if (lastValue.equals(""))
                            wheresampledwidget.setHint("Where sampled");
                }
            }
            );
            colourPickerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    beerColourPicker(colourIcon, colourName);
                }
            }
            );
            colourClearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showView(colourClearButton, false);
                    showView(colourIcon, false);
                    showView(colourName, true);
                    // Clearing empties beerColour but leaves the colour text as it is.
                    beerColour = "";
                }
            }
            );
            isCollab = (CheckBox) editBeerDialogue.findViewById(R.id.isCollab);
            collabWrapper = (LinearLayout) editBeerDialogue.findViewById(R.id.collabWrapper);
            collaboration1 = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.collaboration1);
            setClearListener(collaboration1);
            collaboration2 = (AutoCompleteTextView) editBeerDialogue.findViewById(R.id.collaboration2);
            setClearListener(collaboration2);
            isCollab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showView(collabWrapper, ((CheckBox) v).isChecked());
                    // Ticking the box moves focus to the first collaborator field; unticking only
                    // hides the section.
                    if (((CheckBox) v).isChecked())
                        collaboration1.requestFocus();
                }
            }
            );
            // Both collaborator fields share one adapter over breweries and suggest after two
            // characters.
            ArrayAdapter<String> collabadapter = new ArrayAdapter<>(this.context, R.layout.custom_dropdown, breweries);
            collaboration1.setThreshold(2);
            collaboration1.setAdapter(collabadapter);
            collaboration2.setThreshold(2);
            collaboration2.setAdapter(collabadapter);
            setSortListener();
        }
    }

}
