package org.galsabex.galsabex2;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

/**
 * Also receives Google API client connection and location callbacks, while holding the
 * configuration flags below.
 */
public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    boolean showStylesDropdown = true;
    boolean showBeerHazy = true;
    LocationManager locationManager = null;
    android.location.LocationListener locationListener = null;
    View flashView = null;
    boolean needBackup = false;
    SharedPreferences sharedPref = null;
    /**
     * Shared editor: every put stays pending until the next apply(), whichever handler makes it.
     */
    SharedPreferences.Editor editor = null;
    BeerEditor beerEditor = null;
    boolean isFullscreen = false;
    String colour0 = "";
    String colour1 = "";
    String colour2 = "";
    String colour3 = "";
    String colour4 = "";
    boolean capitaliseStyles = false;

    /**
     * These mirror the preference keys written in configCheckboxClickHandler. Most keys match the
     * field name, except "sampled" (sampledByDefault), "ratingbar" (showRatingbar) and
     * "fullscreen" (isFullscreen).
     */
    boolean show_beer_sampled = false;
    boolean sampledByDefault = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    boolean show_beer_container = true;
    boolean show_beer_ud1 = false;
    boolean show_beer_ud2 = false;
    boolean show_beer_ud3 = false;
    boolean show_beer_ud4 = false;
    boolean useGPS = true;
    boolean show_brewery_currently_brewing = true;
    boolean separateCurrentAndFormerBreweries = true;
    boolean show_brewery_ratebeer = false;
    boolean show_brewery_telephone = false;
    boolean show_brewery_email = false;
    boolean show_brewery_sparkler = false;
    boolean show_brewery_updated = true;
    boolean show_brewery_ud1 = false;
    boolean show_brewery_ud2 = false;
    boolean show_brewery_ud3 = false;
    boolean show_brewery_ud4 = false;
    boolean showRatingbar = true;
    boolean backupwarning = true;
    boolean brewery_search_beginning = true;
    boolean beer_search_beginning = false;
    boolean show_brewery_quaffale = false;

// End of configuration settings

    class ConfigFlasher extends AsyncTask<String, Integer, String> {
        /**
         * Background colour saved before the flash. It stays 0 (fully transparent) if the view's
         * background is not a ColorDrawable, so such a view ends up transparent afterwards.
         */
        int c = 0;

        /** Invoked on the UI thread before the task is executed.
         * This step is normally used to setup the task, for instance by showing
         * a progress bar in the user interface.
         */
        @Override
        protected void onPreExecute()  {
            // Runs on the UI thread, so reading and changing the view here is allowed.
            Drawable background = flashView.getBackground();
            if (background instanceof ColorDrawable) {
                c = ((ColorDrawable) background).getColor();
            }
            // 0xE7C711 - 0x1000000 wraps to 0xFFE7C711, the same RGB with an opaque alpha byte.
            flashView.setBackgroundColor(Integer.parseInt("e7c711", 16) + -0x1000000);  // yellow
        }

        /** Invoked on the UI thread after the background computation finishes.
         * The result of the background computation is passed to this step
         * as a parameter.
         */
        @Override
        protected void onPostExecute(String result) {
            // Restores the colour captured in onPreExecute, 300 ms after the flash began.
            flashView.setBackgroundColor(c);
        }

        /**
         * Override this method to perform a computation on a background thread.
         */
        @Override
        protected String doInBackground(String... t) {
            try {
                // An interrupt only shortens the flash; the restore in onPostExecute still runs.
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            return "";
        }
    }

    /**
     * Click handler for the configuration checkboxes. It flashes the clicked box, stores its state
     * under a preference key, updates the matching field, then enables or disables the controls
     * that depend on it.
     */
    public void configCheckboxClickHandler(View view) {
        debug("configCheckboxClickHandler");

        // Must be set before execute(), because onPreExecute runs inside execute() and reads
        // flashView.
        flashView = view;
        new ConfigFlasher().execute();

        // Every view routed here must be a CheckBox, or this cast throws.
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.show_beer_sampled:
                editor.putBoolean("show_beer_sampled", checked);
                show_beer_sampled = checked;
                // Only the options that call setupSql here and below rerun it when toggled.
                setupSql();
                break;
            case R.id.sampled:
                editor.putBoolean("sampled", checked);
                sampledByDefault = checked;
                break;
            case R.id.beer_rating_integer:
                editor.putBoolean("beer_rating_integer", checked);
                beer_rating_integer = checked;
                break;
            case R.id.show_beer_regularity:
                editor.putBoolean("show_beer_regularity", checked);
                show_beer_regularity = checked;
                setupSql();
                break;
            case R.id.show_beer_container:
                editor.putBoolean("show_beer_container", checked);
                show_beer_container = checked;
                setupSql();
                break;
            case R.id.show_beer_ud1:
                editor.putBoolean("show_beer_ud1", checked);
                show_beer_ud1 = checked;
                break;
            case R.id.show_beer_ud2:
                editor.putBoolean("show_beer_ud2", checked);
                show_beer_ud2 = checked;
                break;
            case R.id.show_beer_ud3:
                editor.putBoolean("show_beer_ud3", checked);
                show_beer_ud3 = checked;
                break;
            case R.id.show_beer_ud4:
                editor.putBoolean("show_beer_ud4", checked);
                show_beer_ud4 = checked;
                break;
            case R.id.useGPS:
                // Check Google Play Services are installed if required
                if (checked && !checkPlayServices()) {
                     ((CheckBox) findViewById(R.id.useGPS)).setChecked(false);
                     checked = false;
                }
                editor.putBoolean("useGPS", checked);
                useGPS = checked;
                if (checked) {
                    if (!gpsEnable()) {
                        ((CheckBox) findViewById(R.id.useGPS)).setChecked(false);
                    }
                } else {
                    if (locationManager != null && locationListener != null) {
                        // Before API 23, location permissions are granted at install, so only
                        // newer versions need the runtime check. removeUpdates is skipped when
                        // neither permission is held.
                        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            // Returning here skips editor.apply(), needBackup and the
                            // dependent-control updates below. The useGPS=false put stays pending
                            // in the shared editor until the next apply().
                            return;
                        }
                        locationManager.removeUpdates(locationListener);
                    }
                }
                break;
            case R.id.backupwarning:
                editor.putBoolean("backupwarning", checked);
                backupwarning = checked;
                break;
            case R.id.show_brewery_currently_brewing:
                editor.putBoolean("show_brewery_currently_brewing", checked);
                show_brewery_currently_brewing = checked;
                break;
            case R.id.separateCurrentAndFormerBreweries:
                editor.putBoolean("separateCurrentAndFormerBreweries", checked);
                separateCurrentAndFormerBreweries = checked;
                break;
            case R.id.show_brewery_ratebeer:
                editor.putBoolean("show_brewery_ratebeer", checked);
                show_brewery_ratebeer = checked;
                break;
            case R.id.show_brewery_quaffale:
                editor.putBoolean("show_brewery_quaffale", checked);
                show_brewery_quaffale = checked;
                break;
            case R.id.show_brewery_telephone:
                editor.putBoolean("show_brewery_telephone", checked);
                show_brewery_telephone = checked;
                break;
            case R.id.show_brewery_email:
                editor.putBoolean("show_brewery_email", checked);
                show_brewery_email = checked;
                break;
            case R.id.show_brewery_sparkler:
                editor.putBoolean("show_brewery_sparkler", checked);
                show_brewery_sparkler = checked;
                break;
            case R.id.show_brewery_updated:
                editor.putBoolean("show_brewery_updated", checked);
                show_brewery_updated = checked;
                break;
            case R.id.show_brewery_ud1:
                editor.putBoolean("show_brewery_ud1", checked);
                show_brewery_ud1 = checked;
                break;
            case R.id.show_brewery_ud2:
                editor.putBoolean("show_brewery_ud2", checked);
                show_brewery_ud2 = checked;
                break;
            case R.id.show_brewery_ud3:
                editor.putBoolean("show_brewery_ud3", checked);
                show_brewery_ud3 = checked;
                break;
            case R.id.show_brewery_ud4:
                editor.putBoolean("show_brewery_ud4", checked);
                show_brewery_ud4 = checked;
                break;
            case R.id.fullscreen:
                editor.putBoolean("fullscreen", checked);
                if (checked) {
                    isFullscreen = true;
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    isFullscreen = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                break;
            case R.id.brewery_search_beginning:
                editor.putBoolean("brewery_search_beginning", checked);
                brewery_search_beginning = checked;
                break;
            case R.id.beer_search_beginning:
                editor.putBoolean("beer_search_beginning", checked);
                beer_search_beginning = checked;
                break;
            case R.id.ratingbar:
                editor.putBoolean("ratingbar", checked);
                showRatingbar = checked;
                break;
            case R.id.showBeerHazy:
                editor.putBoolean("showBeerHazy", checked);
                showBeerHazy = checked;
                break;
            case R.id.showStylesDropdown:
                editor.putBoolean("showStylesDropdown", checked);
                showStylesDropdown = checked;
                // Capitalising styles only applies to the dropdown, so that box follows this one.
                findViewById(R.id.capitaliseStyles).setEnabled(checked);
                recreateBeerEditor();
                break;
            case R.id.capitaliseStyles:
                editor.putBoolean("capitaliseStyles", checked);
                capitaliseStyles = checked;
                // Capitalisation is changed in the editor before the style list is refreshed from
                // it.
                beerEditor.changeStyleCapitalisation();
                refreshStyles();
                break;
            default:
                // Even an unknown id falls through to apply() and marks a backup as needed.
                popupMessage("un-handled");
                break;
        }
        // One apply() commits whichever key the case above put.
        editor.apply();
        needBackup = true;

        // Enable/disable related options
        if (view.getId() == R.id.separateCurrentAndFormerBreweries) {
            // Rerun after apply() so it sees the committed preference.
            setupSql();
        } else if (view.getId() == R.id.show_beer_sampled) {
            // The default-sampled option only matters when the sampled field is shown.
            CheckBox sampled = (CheckBox) findViewById(R.id.sampled);
            if (checked) {
                sampled.setEnabled(true);
            } else {
                sampled.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_beer_container) {
            TextView containerText = (TextView) findViewById(R.id.containerText);
            Spinner container = (Spinner) findViewById(R.id.container);
            if (checked) {
                containerText.setEnabled(true);
                container.setEnabled(true);
            } else {
                containerText.setEnabled(false);
                container.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_beer_ud1) {
            TextView titleView = (TextView) findViewById(R.id.ud1TitleView);
            EditText title = (EditText) findViewById(R.id.beer_ud1_title);
            Button button = (Button) findViewById(R.id.saveBeerUd1);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_beer_ud2) {
            TextView titleView = (TextView) findViewById(R.id.ud2TitleView);
            EditText title = (EditText) findViewById(R.id.beer_ud2_title);
            Button button = (Button) findViewById(R.id.saveBeerUd2);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_beer_ud3) {
            TextView titleView = (TextView) findViewById(R.id.ud3TitleView);
            EditText title = (EditText) findViewById(R.id.beer_ud3_title);
            Button button = (Button) findViewById(R.id.saveBeerUd3);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_beer_ud4) {
            TextView titleView = (TextView) findViewById(R.id.ud4TitleView);
            EditText title = (EditText) findViewById(R.id.beer_ud4_title);
            Button button = (Button) findViewById(R.id.saveBeerUd4);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_brewery_ud1) {
            // The title views ud1TitleView to ud4TitleView are the same ones the beer options
            // toggle. Whichever option was toggled last decides whether they are enabled.
            TextView titleView = (TextView) findViewById(R.id.ud1TitleView);
            EditText title = (EditText) findViewById(R.id.brewery_ud1_title);
            Button button = (Button) findViewById(R.id.saveBreweryUd1);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_brewery_ud2) {
            TextView titleView = (TextView) findViewById(R.id.ud2TitleView);
            EditText title = (EditText) findViewById(R.id.brewery_ud2_title);
            Button button = (Button) findViewById(R.id.saveBreweryUd2);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_brewery_ud3) {
            TextView titleView = (TextView) findViewById(R.id.ud3TitleView);
            EditText title = (EditText) findViewById(R.id.brewery_ud3_title);
            Button button = (Button) findViewById(R.id.saveBreweryUd3);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_brewery_ud4) {
            TextView titleView = (TextView) findViewById(R.id.ud4TitleView);
            EditText title = (EditText) findViewById(R.id.brewery_ud4_title);
            Button button = (Button) findViewById(R.id.saveBreweryUd4);
            if (checked) {
                titleView.setEnabled(true);
                title.setEnabled(true);
                button.setEnabled(true);
            } else {
                titleView.setEnabled(false);
                title.setEnabled(false);
                button.setEnabled(false);
            }
        } else if (view.getId() == R.id.show_brewery_currently_brewing) {
            CheckBox box = (CheckBox) findViewById(R.id.separateCurrentAndFormerBreweries);
            if (checked) {
                box.setEnabled(true);
            } else {
                box.setEnabled(false);
                // Only the in-memory flag is cleared. The stored preference and the checkbox's
                // checked state are left as they were; the box is just disabled.
                separateCurrentAndFormerBreweries = false;
            }
        } else if (view.getId() == R.id.ratingbar) {
            // These colour controls only affect the rating bar, so they follow its checkbox.
            TextView colourTitle = (TextView) findViewById(R.id.colourTitle);
            TextView colour4Title = (TextView) findViewById(R.id.colour4Title);
            TextView colour3Title = (TextView) findViewById(R.id.colour3Title);
            TextView colour2Title = (TextView) findViewById(R.id.colour2Title);
            TextView colour1Title = (TextView) findViewById(R.id.colour1Title);
            TextView colour0Title = (TextView) findViewById(R.id.colour0Title);
            TextView colour4 = (TextView) findViewById(R.id.colour4);
            TextView colour3 = (TextView) findViewById(R.id.colour3);
            TextView colour2 = (TextView) findViewById(R.id.colour2);
            TextView colour1 = (TextView) findViewById(R.id.colour1);
            TextView colour0 = (TextView) findViewById(R.id.colour0);
            if (checked) {
                colourTitle.setEnabled(true);
                colour0Title.setEnabled(true);
                colour1Title.setEnabled(true);
                colour2Title.setEnabled(true);
                colour3Title.setEnabled(true);
                colour4Title.setEnabled(true);
                colour0.setEnabled(true);
                colour1.setEnabled(true);
                colour2.setEnabled(true);
                colour3.setEnabled(true);
                colour4.setEnabled(true);
            } else {
                colourTitle.setEnabled(false);
                colour0Title.setEnabled(false);
                colour1Title.setEnabled(false);
                colour2Title.setEnabled(false);
                colour3Title.setEnabled(false);
                colour4Title.setEnabled(false);
                colour0.setEnabled(false);
                colour1.setEnabled(false);
                colour2.setEnabled(false);
                colour3.setEnabled(false);
                colour4.setEnabled(false);
            }
        }
    }

    /**
     * Opens a colour picker for one of the five colour preferences. Either the swatch or its title
     * selects the same preference. The picker starts at the stored colour and, on OK, stores the
     * choice as "#RRGGBB".
     */
    public void colourPicker (View view) {
        debug("colourPicker");
        String pref = "";
        View v;

        switch (view.getId()) {
            case R.id.colour0:
            case R.id.colour0Title:
                pref = "colour0";
                v = findViewById(R.id.colour0);
                break;
            case R.id.colour1:
            case R.id.colour1Title:
                pref = "colour1";
                v = findViewById(R.id.colour1);
                break;
            case R.id.colour2:
            case R.id.colour2Title:
                pref = "colour2";
                v = findViewById(R.id.colour2);
                break;
            case R.id.colour3:
            case R.id.colour3Title:
                pref = "colour3";
                v = findViewById(R.id.colour3);
                break;
            case R.id.colour4:
            case R.id.colour4Title:
                pref = "colour4";
                v = findViewById(R.id.colour4);
                break;
            default:
                popupMessage("unhandled");
                v = null;
        }

        // With nothing stored, the picker starts at "#000000", which becomes 0xFF000000 (opaque
        // black).
        String colorString = sharedPref.getString(pref, "#000000");
        int initialColour = colourToInt(colorString);
        final ColorPickerDialog colourDialogue = new ColorPickerDialog(MainActivity.this, initialColour);
        // Only RRGGBB is stored, so alpha is not offered. The picker starts from an opaque colour.
        colourDialogue.setAlphaSliderVisible(false);
        colourDialogue.setTitle("");
        View finalV = v;
        // pref is reassigned after its initializer, so the anonymous listener needs this final
        // copy.
        final String pref2 = pref;
        colourDialogue.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finalV.setBackgroundColor(colourDialogue.getColor());
                // Drop "#" and the alpha byte, keeping RRGGBB
                String newColour = colorToHexString(colourDialogue.getColor()).substring(3);
                // Stored as "#RRGGBB", the form colourToInt reads back.
                editor.putString(pref2, "#" + newColour);
                editor.apply();
                needBackup = true;
                // Keeps the in-memory colour field equal to the value just stored.
                switch (pref2) {
                    case "colour0":
                        colour0 = "#" + newColour;
                        break;
                    case "colour1":
                        colour1 = "#" + newColour;
                        break;
                    case "colour2":
                        colour2 = "#" + newColour;
                        break;
                    case "colour3":
                        colour3 = "#" + newColour;
                        break;
                    case "colour4":
                        colour4 = "#" + newColour;
                        break;
                }
            }
        });
        colourDialogue.show();
    }

    /**
     * For opaque colours, which are negative ints, %X prints all eight two's-complement digits,
     * e.g. 0xFFFCEE33 gives "#FFFCEE33". The 06 width only pads values below 0x1000000.
     */
    String colorToHexString(int c) {
        debug("colorToHexString");

        // Alpha is included, e.g. "#FFRRGGBB" for an opaque colour
        return String.format("#%06X", c);
    }

    int colourToInt(String hexColour) {
        // Convert a hex string such as "#fcee33" to an opaque colour int
        debug("colourToInt");

        // Expects one prefix character followed by exactly six hex digits. Eight digits such as
        // "FFRRGGBB" exceed int range and parseInt throws. Example: 0xFCEE33 - 0x1000000 wraps to
        // 0xFFFCEE33.
        return Integer.parseInt(hexColour.substring(1), 16) - 0x1000000;
    }

}
