package org.galsabex.galsabex2;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    List<Colour> colourHexList = null;
    boolean hexlistPopulated = false;
    boolean locationServicesEnabled = false;
    File image = null;
    String gpsPub = "";
    BeerAdapter beerAdapter = null;
    SQLiteDatabase dbh = null;
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;
    Dialog editBeerDialogue = null;
    ArrayList<String> colourList = null;
    List<ImageButton> colourButtons = null;
    int selectedColour = 0;
    boolean newpicTaken = false;
    long latestDateMillis = 0;
    Pattern decimalNumberMatcher = null;
    long dateSampledLong = 0;
    int deviceWidth = 0;
    List<Integer> breweryIdList = null;
    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    String regularity = "";
    boolean show_beer_ud1 = false;
    boolean show_beer_ud2 = false;
    boolean show_beer_ud3 = false;
    boolean show_beer_ud4 = false;
    boolean useGPS = true;
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;

    /**
     * This holds the widgets and the working values for the dialogue that adds or edits one beer.
     * id == 0 means a new beer, and any positive id means an existing one.
     */
    class BeerEditor {

        private Dialog editBeerDialogue = null;
        private TextInputLayout ud1wrapper, ud3wrapper, ud4wrapper;
        TextInputLayout ud2wrapper;
        private LinearLayout ratingwrapper, containerwrapper2, containerwrapper3, containerwrapper4, containerwrapper5;
        LinearLayout sedimentwrapper;
        private ArrayAdapter<String> containerAdapter, containerAdapter2;
        private ArrayAdapter<CharSequence> sedimentAdapter, regularityAdapter;
        EditText name, sortname, abv;
        private EditText ratingFloat;
        private Spinner regularity;
        Spinner container, container2, container3, container4, container5;
        private Spinner sediment, ratingInteger;
        private ImageButton savebutton, deletebutton;
        private CheckBox inthispub;
        CheckBox sampled;
        private Button deletephotobutton;
        private ImageView colourIcon, photo, colourClearButton;
        AutoCompleteTextView newbreweryname, wheresampled;
        private AutoCompleteTextView colourText;
        private TextInputLayout wheresampledwidget;
        ArrayList<String> breweries;
        int id;
        private int recyclerIndex;
        private float rating;
        long dateSampledLong;
        String beerColour;
        private String photo_path, originalBreweryName;
        private int deviceWidth, breweryId, newBreweryId;
        ArrayList<Integer> breweryIdList;
        TextView breweryname;
        private TextView colourName;
        private LinearLayout rotateButtons;
        private Context context;
        LinearLayout showIfSampled;
        boolean nameInputHasFocusChangeListener = false;

        /**
         * This sets the dialogue's widgets from the current field values and then shows it.
         * recyclerIndex is kept so that a later delete can remove the right list row.
         */
        void prepare(int recyclerIndex) {
            this.recyclerIndex = recyclerIndex;
            originalBreweryName = getTrimmed(breweryname);
            // When GPS is wanted but location services are off, and no place is filled in, the
            // field is shown so it can be typed.
            if (useGPS && !locationServicesEnabled && getTrimmed(wheresampled).equals("")) {
                showView(wheresampled, true);
            }

            if (id == 0 || !show_beer_sampled) {
                wheresampledwidget.setHint("Where sampled");
                // The hint changes to "Attempting to find location" only while nothing is typed
                // and no GPS pub has arrived yet.
                if (getTrimmed(wheresampled).equals("") && gpsPub.equals(""))
                    wheresampledwidget.setHint("Attempting to find location");
            }

            // A new beer, or one with no recorded place, defaults to "in this pub".
            if (id == 0 || getTrimmed(wheresampled).equals("")) {
                inthispub.setChecked(true);
            } else {
                inthispub.setChecked(false);
            }

            if (sampled.isChecked()) {
                showView(ratingwrapper, true);
                showView(showIfSampled, true);
            }

            if (beer_rating_integer) {
                // A rating below the minimum means unrated. Otherwise it is floored to match a
                // spinner entry, so 7.6 selects "7".
                if (rating < beer_ratingmin) {
                    setSpinnerSelection(ratingInteger, "not rated");
                } else {
                    setSpinnerSelection(ratingInteger, String.valueOf((int) Math.floor(rating)));
                }
                showView(ratingInteger, true);
                showView(ratingFloat, false);
            } else {
                // An unrated beer leaves the float box empty.
                if (rating >= beer_ratingmin)
                    ratingFloat.setText(String.format("%s", Float.toString(rating)));
                showView(ratingInteger, false);
                showView(ratingFloat, true);
            }

            if (show_beer_ud1) {
                String title = sharedPref.getString("beer_ud1_title", "");
                if (title.equals("")) {
                    title = "user-defined 1";
                }
                ud1wrapper.setHint(title);
            }
            if (show_beer_ud2) {
                String title = sharedPref.getString("beer_ud2_title", "");
                if (title.equals("")) {
                    title = "user-defined 2";
                }
                ud2wrapper.setHint(title);
            }
            if (show_beer_ud3) {
                String title = sharedPref.getString("beer_ud3_title", "");
                if (title.equals("")) {
                    title = "user-defined 3";
                }
                ud3wrapper.setHint(title);
            }
            if (show_beer_ud4) {
                String title = sharedPref.getString("beer_ud4_title", "");
                if (title.equals("")) {
                    title = "user-defined 4";
                }
                ud4wrapper.setHint(title);
            }
            // An empty colour hides all colour widgets. A value starting with "#" is a hex colour
            // shown on the icon. Any other value is a colour name put in the text fields, except
            // "undefined" in any case.
            if (beerColour.equals("")) {
                showView(colourName, false);
                showView(colourIcon, false);
                showView(colourClearButton, false);
            }
            if (beerColour.startsWith("#")) {
                showView(colourName, false);
                setEditColourIconColour(colourIcon, beerColour);
                showView(colourIcon, true);
                showView(colourClearButton, true);
            } else if (!beerColour.equals("")) {
                if (!beerColour.toLowerCase().equals("undefined")) {
                    colourName.setText(beerColour);
                    colourText.setText(beerColour);
                }
            }
            // This is reset on every open, so a photo taken in an earlier session is not treated
            // as new.
            newpicTaken = false;
            if (!photo_path.equals("")) {
                // photo_path is relative to the app's external files directory.
                image = new File(context.getExternalFilesDir(null), photo_path);
                photo.setImageBitmap(resizePhoto(image.getAbsolutePath(), 1, deviceWidth));
                showView(photo, true);
                showView(deletephotobutton, true);
                showView(rotateButtons, true);
            }

            showView(savebutton, !getTrimmed(name).equals(""));
            if (id > 0) {
                showView(deletebutton, true);
            }
            if (id == 0) {
                name.requestFocus();
            }
            editBeerDialogue.show();
            // commit() writes synchronously and returns only after the flag is stored.
            editor.putBoolean("beerEditor.Shown", true);
            editor.commit();
        }  // end prepare

        private void setNameFocusChangeListener() {
            // The duplicate check is only for new beers (id == 0). The flag stops a second
            // listener being attached when the editor is prepared again, and an existing beer has
            // its listener removed.
            if (!nameInputHasFocusChangeListener && id == 0) {
                name.setOnFocusChangeListener(
                        new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean gotFocus) {
                                if (!gotFocus) {
                                    String trim = getTrimmed(name);
                                    // on leaving the beer name, check whether the current brewery (or a collaboration
                                    // it is part of) already has a beer of that name, either as its name or in its aka list
                                    if (!trim.equals("")) {
                                        // Together with sql5 these patterns cover every place the
                                        // name can sit in a comma-separated aka list: first item,
                                        // middle item, last item, and the middle or last item
                                        // after ", ". For example, an aka of "Old Ale, OA" matches
                                        // "OA" through sql4 ("%, OA"). COLLATE NOCASE makes each
                                        // comparison ignore case.
                                        String sql = DatabaseUtils.sqlEscapeString(trim + ",%") + "COLLATE NOCASE";
                                        String sql1 = DatabaseUtils.sqlEscapeString("%," + trim + ",%") + "COLLATE NOCASE";
                                        String sql2 = DatabaseUtils.sqlEscapeString("%," + trim) + "COLLATE NOCASE";
                                        String sql3 = DatabaseUtils.sqlEscapeString("%, " + trim + ",%") + "COLLATE NOCASE";
                                        String sql4 = DatabaseUtils.sqlEscapeString("%, " + trim) + "COLLATE NOCASE";
                                        String sql5 = DatabaseUtils.sqlEscapeString(trim) + "COLLATE NOCASE";
                                        // breweryId is an int, so it is concatenated directly. The
                                        // beer name is only ever added through the escaped
                                        // literals above.
                                        Cursor cursor = dbh.rawQuery("select count(*) from beer where (breweryid=" + String.valueOf(breweryId) +
                                                " or collaboration1Id=" + String.valueOf(breweryId) + " or collaboration2Id=" + String.valueOf(breweryId) +
                                                ") and (name=" + sql5 + " or aka = " + sql5 + " or aka like " + sql + " or aka like " + sql1 +
                                                " or aka like " + sql2 + " or aka like " + sql3 + " or aka like " + sql4 + ")", null);
                                        // This only warns. "Yes" keeps the typed name and "No"
                                        // clears it, so a duplicate is never blocked here.
                                        if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(getText(R.string.queryDuplicateBeer))
                                                    .setMessage(getText(R.string.askAboutDuplicateBeer))
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            dialog.dismiss();
                                                            name.setText("");
                                                        }
                                                    }).setPositiveButton(R.string.yes, null)
                                                    .setIcon(R.drawable.warning)
                                                    .show();
                                        }
                                        cursor.close();
                                    }
                                }
                            }      //    onFocusChange
                        });                           // setOnFocusChangeListener
                nameInputHasFocusChangeListener = true;
            } else if (id != 0) {
                name.setOnFocusChangeListener(null);
                nameInputHasFocusChangeListener = false;
            }
        }

        /**
         * The sort-name mirroring is attached only when the sort name is empty or still equals the
         * name.
         */
        private void setSortListener() {
            String beerName = getTrimmed(name);
            String sortName = getTrimmed(sortname);
            if (sortName.equals("") || sortName.equals(beerName)) {
                // if user hasn't entered a separate sort name,
                // then as he types the main name copy it to the sort name box, so that he doesn't have to
                name.addTextChangedListener(new TextWatcher() {
                    String originalText = "";

                    public void afterTextChanged(Editable arg0) {
                    }

                    public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                        originalText = s.toString();
                    }

                    public void onTextChanged(CharSequence namePart2, int arg1, int arg2, int arg3) {
                        // originalText is the name as it was before this keystroke. The sort box
                        // follows the name only while it still equals that text. For example, with
                        // name and sort both "Abc", typing "d" makes both "Abcd". If the sort name
                        // is "Zed", it is left alone from then on.
                        if (sortname.getText().toString().equals(originalText))
                            sortname.setText(namePart2);
                        // This keeps the save button tied to a non-empty name, matching the rule
                        // applied when the editor opens.
                        if (namePart2.toString().equals(""))
                            showView(savebutton, false);
                        else
                            showView(savebutton, true);
                    }
                });
            }
        }

        private void toggleSampled(CheckBox cb, TextView minidate, LinearLayout mininotes, String addrInsert, LinearLayout ratingLayout,
                                   LinearLayout sampledlayout, AutoCompleteTextView whereSampledInput) {
            cb.requestFocus();
            if (cb.isChecked()) {
                showView(mininotes, true);
                // provide default date
                if (addrInsert.equals("")) {
                    // The default date is filled only when addrInsert is empty. dateSampledLong
                    // takes latestDateMillis to go with the displayed date.
                    minidate.setText(formatDay(""));
                    dateSampledLong = latestDateMillis;        // remember the long format of the date
                }
                // The GPS pub is used only when nothing has been typed in the place field.
                if (!gpsPub.equals("") && getTrimmed(wheresampled).equals("")) {
                    wheresampled.setText(gpsPub);
                    wheresampledwidget.setHint("Where sampled");
                }
            } else {
                showView(mininotes, false);
                // Unticking sampled clears the place.
                whereSampledInput.setText("");
            }
        }

        void setRegularity(String r) {
            regularity.setSelection(regularityAdapter.getPosition(r), false);
        }

        void setSediment(String s) {
            sediment.setSelection(sedimentAdapter.getPosition(s));
        }

        /**
         * cType selects slot 0 to 4, and any other value does nothing. Slot 0 uses
         * containerAdapter and slots 1 to 4 use containerAdapter2. "bottle conditioned" and "can"
         * show the sediment field, and nothing here hides it again.
         */
        void setContainer(String s, int cType) {
            // cType indicates which container slot we're dealing with and which widgets to show
            switch (cType) {
                case 0:
                    // this is the first container - if it can hold sediment, then show the sediment widget
                    container.setSelection(containerAdapter.getPosition(s));
                    if (s.equals("bottle conditioned") || s.equals("can"))
                        showView(sedimentwrapper, true);
                    break;
                case 1:
                    // this is the second container - set it and show it
                    container2.setSelection(containerAdapter2.getPosition(s));
                    showView(containerwrapper2, true);
                    if (s.equals("bottle conditioned") || s.equals("can"))
                        showView(sedimentwrapper, true);
                    break;
                case 2:
                    // this is the third container - set it and show it
                    container3.setSelection(containerAdapter2.getPosition(s));
                    showView(containerwrapper3, true);
                    if (s.equals("bottle conditioned") || s.equals("can"))
                        showView(sedimentwrapper, true);
                    break;
                case 3:
                    // this is the fourth container - set it and show it
                    container4.setSelection(containerAdapter2.getPosition(s));
                    showView(containerwrapper4, true);
                    if (s.equals("bottle conditioned") || s.equals("can"))
                        showView(sedimentwrapper, true);
                    break;
                case 4:
                    // this is the fifth container - set it and show it
                    container5.setSelection(containerAdapter2.getPosition(s));
                    showView(containerwrapper5, true);
                    if (s.equals("bottle conditioned") || s.equals("can"))
                        showView(sedimentwrapper, true);
                    break;
            }
        }   // end setContainer

        // show the chosen colour behind the themed glass icon
        private void setEditColourIconColour(ImageView icon, String resultString) {
            icon.setImageBitmap(setGlassBackgroundByTheme("editDialogue"));
            icon.setBackgroundColor(colourToInt(resultString));
        }

        private void beerColourPicker(final ImageView iconView, final TextView nameView) {
            String colourString;
            // Named colours and an empty colour start the picker at white.
            if (beerColour.equals("") || !beerColour.startsWith("#")) {
                colourString = "#ffffff";
            } else {
                colourString = beerColour;
            }
            final ColorPickerDialog colourDialogue = new ColorPickerDialog(context, colourToInt(colourString));
            colourDialogue.setAlphaSliderVisible(false);
            colourDialogue.setTitle("");
            // OK sits in the negative-button slot. It is the only button that stores the chosen
            // colour.
            colourDialogue.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    colourText.setText("");
                    showView(colourName, false);
                    showView(colourIcon, true);
                    // The first three characters are dropped. For example, "#ff336699" would
                    // become "#336699", keeping the RGB part.
                    beerColour = "#" + colorToHexString(colourDialogue.getColor()).substring(3); //remove alpha channel
                    setEditColourIconColour(colourIcon, beerColour);
                }
            });
            LinearLayout r1 = colourDialogue.getRow1();
            LinearLayout r2 = colourDialogue.getRow2();
            colourList = new ArrayList<>();
            colourButtons = new ArrayList<>();
            ArrayList<LinearLayout> wrappers = new ArrayList<>();
            // -1 means no swatch is ticked. The click handler tests for this before clearing the
            // old tick.
            selectedColour = -1;
            // The hex list is filled once and then reused.
            if (!hexlistPopulated)
                populateHexList("");

            int x = colourHexList.size();
            final int maxcolours = x;
            // j alternates the swatches between rows, so even indexes go to row 1 and odd ones to
            // row 2. With 5 colours, row 1 gets 0, 2 and 4, and row 2 gets 1 and 3.
            int j = 1;
            for (int i = 0; i < maxcolours; i++) {
                String thisColour = colourHexList.get(i).hex;
                wrappers.add((LinearLayout) LayoutInflater.from(context).inflate(R.layout.colourbutton, null).findViewById(R.id.wrapper));
                colourButtons.add((ImageButton) wrappers.get(i).findViewById(R.id.button));
                colourList.add(thisColour);
                colourButtons.get(i).setBackgroundColor(colourToInt(thisColour));
                // alternate the buttons between the two rows
                if (j != 0) {
                    r1.addView(wrappers.get(i));
                    j = 0;
                } else {
                    r2.addView(wrappers.get(i));
                    j = 1;
                }
                // Only hex entries can be preselected, and only when they exactly equal the stored
                // colour.
                if (thisColour.startsWith("#") && beerColour.equals(thisColour)) {
                    selectedColour = i;
                    colourButtons.get(i).setImageResource(R.drawable.ticksmall);
                    if (contrastColourDark(thisColour))
                        colourButtons.get(i).setColorFilter(colourToInt("#000000"));
                }
                // This is a final copy, so each click handler keeps its own index.
                final int ii = i;
                colourButtons.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedColour > -1)
                            colourButtons.get(selectedColour).setImageResource(R.drawable.ticknosmall);
                        // Clicking a swatch only moves the picker. beerColour changes only when OK
                        // is pressed.
                        colourDialogue.updateColour(colourToInt(colourList.get(ii)));
                        colourButtons.get(ii).setImageResource(R.drawable.ticksmall);
                        if (contrastColourDark(colourList.get(ii)))
                            colourButtons.get(ii).setColorFilter(colourToInt("#000000"));
                        selectedColour = ii;
                    }
                });
            }
            colourDialogue.show();
        }      // end beerColourPicker

        void setDeleteParms(int recyclerIndex) {
            this.recyclerIndex = recyclerIndex;
        }

        private void deleteBeer() {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getText(R.string.deleteBeerTitle))
                    .setMessage(getText(R.string.deleteBeerText))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            BeerEditor.this.hide();
                            // deleteBeers takes an array, so the single id is wrapped. The editor
                            // is hidden before the delete and the adapter row removal.
                            int[] idArray = new int[1];
                            idArray[0] = id;
                            deleteBeers(idArray);
                            beerAdapter.remove(recyclerIndex, breweryId);
                        }
                    })
                    .setIcon(R.drawable.warning)
                    .show();
        }

        // the save button redirects to this handler
        private void setSaveButtonTrigger() {
            savebutton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // close keyboard
                    View dialogueView = editBeerDialogue.getCurrentFocus();
                    // The keyboard is only closed when an EditText has focus.
                    if (dialogueView != null && (dialogueView instanceof EditText)) {
                        InputMethodManager imm = (InputMethodManager) dialogueView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dialogueView.getWindowToken(), 0);
                    }
                    // first check for a new brewery
                    String editedBreweryName = getTrimmed(newbreweryname);
                    // originalBreweryName holds the displayed text, which carries the "brewery: "
                    // prefix. The typed name is prefixed the same way before comparing, so "Foo"
                    // becomes "brewery: Foo".
                    String alteredBreweryName = "brewery: " + editedBreweryName;
                    // Only an existing beer can be moved to another brewery. The new name must be
                    // one already in breweries. Its id is taken from the same index in
                    // breweryIdList, so the two lists must stay parallel.
                    if (id != 0) {
                        if (!alteredBreweryName.equals(originalBreweryName)) {
                            // find the brewery whose name is being set without the prefix
                            int index = breweries.indexOf(editedBreweryName);
                            if (index == -1) {
                                // the name IS NOT in our list so complain and bomb
                                simpleDialogue(R.string.error, R.string.newBreweryNameError, R.string.ok, R.drawable.warning);
                                return;
                            } else {
                                newBreweryId = breweryIdList.get(index); // this is for the current beer being edited
                            }
                        }
                    }

                    String abvString = getTrimmed(abv);
                    if (!abvString.equals("")) {
                        if (decimalNumberMatcher == null)
                            setupDecimalNumberMatcher();
                        if (!decimalNumberMatcher.matcher(abvString).find()) {
                            errorPopup(R.string.abvMustBeDecimal, "");
                            return;
                        } else {
                            // High values on new beers need confirmation. "Yes" saves from the
                            // dialog and "No" leaves the editor open. The return below stops the
                            // save from also running straight away.
                            if (Double.parseDouble(abvString) > 10 && id == 0) {
                                // check if the user really wants to allow user-entry of a high value
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getText(R.string.abv))
                                        .setMessage(getText(R.string.abvHigh))
                                        .setNegativeButton(R.string.no, null)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                // proceed with the save
                                                BeerEditor.this.saveBeer();
                                            }
                                        }).setIcon(R.drawable.warning)
                                        .show();
                                return;
                            }
                        }
                    }
                    if (!beer_rating_integer && !ratingFloat.getText().toString().equals("")) {
                        // check the typed rating is within the permitted range
                        float y = Float.parseFloat(ratingFloat.getText().toString());
                        // Both ends of the range are allowed. With min 1 and max 10, 10.0 is
                        // accepted and 10.5 is rejected. Integer mode skips this check because the
                        // spinner only offers listed values.
                        if (y > beer_ratingmax || y < beer_ratingmin) {
                            String errorMsg = "Rating is out of range (permitted values are " +
                                    String.valueOf(beer_ratingmin) + " to " + String.valueOf(beer_ratingmax) + ")";
                            simpleDialogue(R.string.error, errorMsg, R.string.ok, R.drawable.warning);
                            ratingFloat.requestFocus();
                            return;
                        }
                    }

                    BeerEditor.this.saveBeer();
                }
            });
        }
    }   // end BeerEditor class
}
