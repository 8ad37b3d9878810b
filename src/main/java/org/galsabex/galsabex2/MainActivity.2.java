package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    boolean showStylesDropdown = true;
    boolean showBeerHazy = true;
    float[] ratingsRange = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    String FIRSTRATE = "";
    String SECONDRATE = "";
    boolean tony = false;
    ImageView refreshSearch = null;
    CustomSpinner searchSpinner = null;
    int orientation = 0;

    int appTheme = R.style.Adaptive;

    float displayDensity = 0;
    int displayWidth = 0, deviceWidth = 0;
    Display display = null;
    boolean needBackup = false;
    String appVersion = "";
    SQLiteDatabase dbh = null;

    /**
     * Whole days since the Unix epoch in UTC. Integer division drops the time of day, so backup
     * ages are compared in days.
     */
    int today = (int)(System.currentTimeMillis() / 86400000L);

    /*************************************** SharedPreferences ****************************************/
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;

    /************************************** Main screen views *****************************************/
    ImageView azButtonLayout = null, exportButtonLayout = null, helpButtonLayout = null,
            importButtonLayout = null, mapButtonLayout = null, mapButton2 = null,
            settingsButtonLayout = null, emailButtonLayout = null;
    FloatingActionButton addBeerFloater = null, addBreweryFloater = null;
    LinearLayout contentWrapper = null;
    View dummyView = null;

    boolean isSetup = false;
    PackageInfo packageInfo = null;

    LinearLayout tabBar = null;
    ArrayList<LinearLayout> tabList = null;
    TextView filterIndicator = null;
    LinearLayout headerLayout = null;
    LinearLayout searchLayout = null;
    TextView openSearchTitle = null, closedSearchTitle = null;
    LinearLayout openSearchResults = null, closedSearchResults = null;
    TextView searchResultCount = null;
    String searchWhat = "";
    EditText searchString = null;
    LinearLayout searchWrapper = null;
    LinearLayout headerMenuWrapper = null;
    EditText beerFilterBox = null;
    EditText filterBox = null;
    TextView breweryNameView = null;
    HorizontalScrollView tabStrip = null;
    Animation slideInFromLeft = null, slideInFromRight = null;
    boolean isFullscreen = false;

    /***************************************************************************************************************
     ********************************************** SETTINGS FOR APP ***********************************************
     **************************************************************************************************************/

    /************************************ Colours and ratebeer range **************************************/
    String colour0 = "";
    String colour1 = "";
    String colour2 = "";
    String colour3 = "";
    String colour4 = "";

    /************************************* Various stuff that's int or boolean *************************************/
    boolean capitaliseStyles = false;
    boolean show_beer_sampled = false;
    boolean sampledByDefault = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    String regularity = "";
    boolean show_beer_container = true;
    String defaultContainer = "";
    boolean show_beer_ud1 = false;
    boolean show_beer_ud2 = false;
    boolean show_beer_ud3 = false;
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

    boolean show_beer_ud4 = false;
    boolean useGPS = true;

    boolean showRatingbar = true;
    boolean backupwarning = true;

    boolean brewery_search_beginning = true;
    boolean beer_search_beginning = false;
    String countryfilter = "";

    int beer_ratingmax = 10;
    boolean show_brewery_quaffale = false;
    int beer_ratingmin = 1;
    String BEER_RATINGMAX = "";
    String BEER_RATINGMIN = "";

    ImageView notebutton = null;

    void setup() {
        debug("setup");

        new Date().getTime();

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int dhp = dm.widthPixels, dvp = dm.heightPixels;

        // deviceWidth is the shorter screen side in pixels, whatever the current orientation.
        if (dhp < dvp) {
            deviceWidth = dhp;
        } else {
            deviceWidth = dvp;
        }

        displayDensity = dm.density;
        // Width in density-independent pixels, e.g. 1080 px at density 2.625 gives 411.
        displayWidth = (int)(dm.widthPixels / displayDensity);

        orientation = display.getOrientation();

        setContentView(R.layout.main);

        boolean newInstall = false;
        // Must be checked before openOrCreateDatabase, which creates the file, or every start
        // would look like an existing install.
        File dbExists = getDatabasePath("Galsabex");

        if (!dbExists.exists()) {
            newInstall = true;
        }

        dbh = openOrCreateDatabase("Galsabex", MODE_PRIVATE, null);
        PackageManager manager = this.getPackageManager();

        try {

            packageInfo = manager.getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {}

        // sharedPref must already be assigned when setup runs; every settings read below depends
        // on it.
        boolean themeSelected = sharedPref.getBoolean("themeSelected", false);

        if (!themeSelected) {

            themePicker();
        }

        // The theme dialog's Save handler uses editor, but it only runs on a later click, after
        // this assignment.
        editor = sharedPref.edit();
        appVersion = packageInfo.versionName;

        if (newInstall) {
            setupDatabase();
        }

        // tony is true only when a table with that name exists. With a hardware QWERTY keyboard it
        // changes the default container to "can".
        Cursor dbc = dbh.rawQuery("select name from sqlite_master where type='table' and name='tony'", null);

        if (dbc.moveToFirst()) {
            tony = true;
        }

        dbc.close();

        /********************************************** SETTINGS FROM XML FILE *******************************************/

        showBeerHazy = sharedPref.getBoolean("showBeerHazy", true);
        searchWhat = sharedPref.getString("searchWhat", "brewery");
        show_beer_sampled = sharedPref.getBoolean("show_beer_sampled", true);
        show_brewery_quaffale = sharedPref.getBoolean("show_brewery_quaffale", true);
        sampledByDefault = sharedPref.getBoolean("sampled", false);
        capitaliseStyles = sharedPref.getBoolean("capitaliseStyles", true);
        beer_rating_integer = sharedPref.getBoolean("beer_rating_integer", true);
        show_beer_regularity = sharedPref.getBoolean("show_beer_regularity", true);
        regularity = sharedPref.getString("regularity", "");
        showStylesDropdown = sharedPref.getBoolean("showStylesDropdown", true);

        // With the sampled field hidden there is no way to tick it, so beers default to sampled.
        if (!show_beer_sampled) {
            sampledByDefault = true;
        }

        show_beer_container = sharedPref.getBoolean("show_beer_container", true);
        defaultContainer = sharedPref.getString("container", "cask");

        if (tony) {

            Configuration config = getResources().getConfiguration();

            if (config.keyboard == Configuration.KEYBOARD_QWERTY) {
                defaultContainer = "can";
            }
        }

        show_beer_ud1 = sharedPref.getBoolean("show_beer_ud1", false);
        show_beer_ud2 = sharedPref.getBoolean("show_beer_ud2", false);

        show_beer_ud3 = sharedPref.getBoolean("show_beer_ud3", false);
        show_beer_ud4 = sharedPref.getBoolean("show_beer_ud4", false);

        useGPS = sharedPref.getBoolean("useGPS", true);

        // The Play Services check runs at most once. The flag is only put here; it reaches storage
        // with the next commit or apply on editor.
        if (useGPS && !sharedPref.getBoolean("play_services_checked", false)) {

            checkPlayServices();
            editor.putBoolean("play_services_checked", true);
        }

        show_brewery_currently_brewing = sharedPref.getBoolean("show_brewery_currently_brewing", true);
        // Current and former breweries are only separated when the currently-brewing field is
        // shown.
        separateCurrentAndFormerBreweries = show_brewery_currently_brewing && sharedPref.getBoolean("separateCurrentAndFormerBreweries", true);
        show_brewery_ratebeer = sharedPref.getBoolean("show_brewery_ratebeer", false);
        show_brewery_telephone = sharedPref.getBoolean("show_brewery_telephone", true);
        show_brewery_email = sharedPref.getBoolean("show_brewery_email", true);
        show_brewery_sparkler = sharedPref.getBoolean("show_brewery_sparkler", true);
        show_brewery_updated = sharedPref.getBoolean("show_brewery_updated", true);
        show_brewery_ud1 = sharedPref.getBoolean("show_brewery_ud1", false);
        show_brewery_ud2 = sharedPref.getBoolean("show_brewery_ud2", false);
        show_brewery_ud3 = sharedPref.getBoolean("show_brewery_ud3", false);
        show_brewery_ud4 = sharedPref.getBoolean("show_brewery_ud4", false);
        showRatingbar = sharedPref.getBoolean("ratingbar", true);
        backupwarning = sharedPref.getBoolean("backupwarning", true);

        addBeerFloater = findViewById(R.id.addBeerFloater);

        addBreweryFloater = findViewById(R.id.addBreweryFloater);

        addBreweryFloater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closeSearch(dummyView);
                editBrewery(0,false);

            }
        });

        if (backupwarning) {

            // Defaulting to today makes the gap 0 when no backup has been recorded, so a fresh
            // install gets no warning. The warning shows once the gap exceeds 30 days, e.g.
            // lastBackup 19000 and today 19031.
            int lastBackup = sharedPref.getInt("lastBackup", today);

            if (today - lastBackup > 30) {

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getText(R.string.backupwarningTitle))
                        .setMessage(getText(R.string.backupwarningText))
                        .setNegativeButton(R.string.later, null)
                        .setPositiveButton(R.string.backupNow, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                exportDBPicker();

                            }
                        }).setIcon(R.drawable.warning).show();
            }
        }


        beerFilterBox = (EditText) findViewById(R.id.filter);

        /***********************************************************************
         ********************************************** APP SETTINGS ***********
         ***********************************************************************/

        brewery_search_beginning = sharedPref.getBoolean("brewery_search_beginning", false);
        beer_search_beginning = sharedPref.getBoolean("beer_search_beginning", false);

        // "%" is the SQL LIKE wildcard that matches every country, meaning no filter; the
        // indicator is hidden in that case.
        countryfilter = sharedPref.getString("countryfilter", "%");

        beer_ratingmax = sharedPref.getInt("beer_ratingmax", 10);
        BEER_RATINGMAX = Integer.toString(beer_ratingmax);

        beer_ratingmin = sharedPref.getInt("beer_ratingmin", 1);
        BEER_RATINGMIN = Integer.toString(beer_ratingmin);

        /********************** Colours *******************************************************************************/

        colour0 = sharedPref.getString("colour0", "#c42525");
        colour1 = sharedPref.getString("colour1", "#dc0000");
        colour2 = sharedPref.getString("colour2", "#4F8A98");
        colour3 = sharedPref.getString("colour3", "#12eb12");
        colour4 = sharedPref.getString("colour4", "#ffbe01");

        /********************** Calculate quintiles *******************************************************************/

        calculateQuintiles();

        // First-run setup repeats on each start while "configured" is still "no".
        if (sharedPref.getString("configured", "no").equals("no")) {

            firstRunSetup();
        }

        headerLayout = (LinearLayout) findViewById(R.id.header);
        breweryNameView = (TextView) findViewById(R.id.breweryName);
        filterBox = (EditText) findViewById(R.id.filter);

        /********************************** SQL SETUP ********************************************************************/
        setupSql();

        tabBar = (LinearLayout) findViewById(R.id.tabWrapper);
        tabStrip = (HorizontalScrollView) findViewById(R.id.tabStrip);
        tabList = new ArrayList<>();
        contentWrapper = (LinearLayout) findViewById(R.id.contentWrapper);
        searchLayout = (LinearLayout) findViewById(R.id.searchWrapper);
        openSearchResults = (LinearLayout) findViewById(R.id.openSearchResults);
        closedSearchResults = (LinearLayout) findViewById(R.id.closedSearchResults);
        openSearchTitle = (TextView) findViewById(R.id.openSearchResultsTitle);
        closedSearchTitle = (TextView) findViewById(R.id.closedSearchResultsTitle);
        searchResultCount = (TextView) findViewById(R.id.searchResultCount);
        searchWrapper = (LinearLayout) findViewById(R.id.searchWrapper);
        searchString = (EditText) findViewById(R.id.searchString);

        setClearListener(searchString);

        searchString.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    closeSearch(dummyView);
                }

                // Returning false leaves the action unconsumed, so the default handling for Done
                // still runs.
                return false;
            }
        });

        slideInFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_left);
        slideInFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);

        searchString.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The term is trimmed and lowercased before saving and searching. An empty term is
                // not saved as lastSearch, but still runs doSearch so the results reset, and it
                // swaps the clear icon for the search icon.
                String term = getTrimmed(searchString).toLowerCase();

                if (!term.equals("")) {

                    editor.putString("lastSearch", term);
                    editor.commit();

                    searchString.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);

                    doSearch(term);

                } else {

                    searchString.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.searchblack, 0);

                    doSearch(term);
                }
            }
        });

        filterIndicator = (TextView) findViewById(R.id.filterIndicator);

        if (countryfilter.equals("%")) {

            showView(filterIndicator, false);

        } else {

            showView(filterIndicator, true);
            filterIndicator.setText(String.format("%s%s", "Country filter ", countryfilter));
        }

        /************************************ LONG PRESS LISTENERS **********************************************/
        findViewById(R.id.searchbutton).setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                // Returning true consumes the long press, so the normal click doesn't also fire.
                // Every bottom icon opens the same quick-list popup.
                return true;
            }
        });

        findViewById(R.id.pubsbutton).setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        headerMenuWrapper = (LinearLayout) findViewById(R.id.headerMenuWrapper);

        headerMenuWrapper.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        findViewById(R.id.homeButton).setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        azButtonLayout = (ImageView) findViewById(R.id.azbutton);

        azButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                historyPopup();
                return true;
            }
        });

        exportButtonLayout = (ImageView) findViewById(R.id.exportbutton);

        exportButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                historyPopup();
                return true;
            }
        });

        emailButtonLayout = (ImageView) findViewById(R.id.emailbutton);

        emailButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                historyPopup();
                return true;
            }
        });

        helpButtonLayout = (ImageView) findViewById(R.id.helpbutton);

        helpButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        mapButtonLayout = (ImageView) findViewById(R.id.mapbutton);
        mapButton2 = (ImageView) findViewById(R.id.mapbutton2);

        mapButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        notebutton = (ImageView)findViewById(R.id.notebutton);
        notebutton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {

                historyPopup();
                return true;
            }
        });

        settingsButtonLayout = (ImageView) findViewById(R.id.settingsbutton);
        settingsButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                historyPopup();
                return true;
            }
        });

        importButtonLayout = (ImageView) findViewById(R.id.importbutton);
        importButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                historyPopup();
                return true;
            }
        });

        // Fullscreen is applied after the content view is set and is recorded in isFullscreen.
        if (sharedPref.getBoolean("fullscreen", false)) {
            isFullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        refreshSearch = (ImageView) findViewById(R.id.refreshSearch);

        searchSpinner = (CustomSpinner) findViewById(R.id.searchSpinner);
        // Starts on the brewery button, so a searchWhat that matches no case still leaves a radio
        // button to check.
        RadioButton searchRadio = (RadioButton) findViewById(R.id.searchbrewery);

        switch (searchWhat) {

            case "brewery": {
                searchRadio = (RadioButton) findViewById(R.id.searchbrewery);
                break;
            }
            case "beer": {
                searchRadio = (RadioButton) findViewById(R.id.searchbeer);
                break;
            }
            case "place": {
                searchRadio = (RadioButton) findViewById(R.id.searchplace);
                break;
            }
        }

        searchRadio.setChecked(true);

        /************************************* First time we look at favourites *******************************/
        boolean favouritesTipShown = sharedPref.getBoolean("favouritesTipShown", false);

        if (!favouritesTipShown) {

            // -1 means no history has been recorded. The tip is only shown to users who already
            // have history, and it is then marked as shown.
            int stackPosition = sharedPref.getInt("historyPosition", -1);

            if (stackPosition != -1) {

                simpleDialogue("New feature", "Long press on the icons at the bottom of the app for brewery quick-lists\n\n" +
                               "* Recent breweries: the most recent breweries you've viewed.\n" +
                               "* Most viewed: the breweries you most often view.\n" +
                               "* Highest rated breweries: the breweries you've given the most high beer ratings to. (This will only appear once you have rated some beers above the middle of your rating range).", R.string.ok, R.drawable.info);


                editor.putBoolean("favouritesTipShown", true);
                editor.commit();
                needBackup = true;
            }
        }

        // Marks the views and settings above as ready.
        isSetup = true;

        /********************************* Delete any leftover galsabex.db in the external files directory *****************************/

        File old = new File(getExternalFilesDir(null), "galsabex.db");

        if (old.exists()){

            old.delete();
        }

        /****************************************************** It's possible the user will not have any breweries at all **************/
        dbc = dbh.rawQuery("select count(*) from brewery where redirect = 0", null);

        if (dbc.moveToFirst()) {

            int numBreweries = dbc.getInt(0);

            if (numBreweries == 0) {

                noDataDialogue();
            }
        }

        dbc.close();

        /*************************** If there's a note then button is dot ********************************************************/
        dbc = dbh.rawQuery("select note from note", null);

        if (dbc.moveToFirst()) {

            String note = dbc.getString(0);

            if (!note.equals("")) {

                notebutton.setImageResource(R.drawable.notedot);
            }
        }

        dbc.close();

        /*************************************** Version check -  most new users won't have sharedPref set *****************************/
        float oldVersion, currentVersion = Float.parseFloat(appVersion.split("RC")[0]);

        // With no stored value, the default equals currentVersion, so the upgrade branch is
        // skipped and the history stack is restored instead.
        oldVersion = sharedPref.getFloat("currentVersion", currentVersion);

        // On an upgrade: store the version, show the floater tip once, retrofit the database, show
        // help and flag a backup as needed.
        if (oldVersion < currentVersion) {

            editor.putFloat("currentVersion",currentVersion);

            if (!sharedPref.getBoolean("floaterTipShown", false)) {

                simpleDialogue(R.string.tip, R.string.floaterTip, R.string.gotit, R.drawable.info);
                editor.putBoolean("floaterTipShown", true);
            }

            // apply stores the new version and tip flag before the retrofit runs; the commit below
            // writes anything put on editor after that.
            editor.apply();

            dbRetrofit(false);

            _help(4, 4);
            editor.commit();
            needBackup = true;

        } else {

            stackPull(true);
        }

    }

    /**
     * Splits the rating scale into five equal bands. breakpoint = (max - (min - 1)) / 5, so max 10
     * and min 1 give 2, and the bounds become 0.8, 2, 4, 6, 8 and 20; max 5 and min 1 give 0.8, 2,
     * 3, 4 and 15 (ranges 1 to 4 are max minus 4, 3, 2 and 1 breakpoints).
     */
    void calculateQuintiles() {

        float brma = beer_ratingmax;

        float breakpoint = (brma - (beer_ratingmin - 1)) / 5;
        // The top bound sits 10 above the maximum, so every valid rating falls below it.
        ratingsRange[5] = brma + 10;
        ratingsRange[4] = brma - breakpoint;
        ratingsRange[3] = brma - 2 * breakpoint;
        ratingsRange[2] = brma - 3 * breakpoint;
        ratingsRange[1] = brma - 4 * breakpoint;
        // The bottom bound sits 0.2 below the minimum, so a rating equal to the minimum is still
        // above it.
        ratingsRange[0] = beer_ratingmin - 0.2f;

        // String.valueOf on a float always keeps a decimal, e.g. "8.0" and "6.0" for a 1 to 10
        // scale.
        FIRSTRATE = String.valueOf(ratingsRange[4]);
        SECONDRATE = String.valueOf(ratingsRange[3]);

    }

    /**
     * The dialog can't be cancelled, so Save is the only way out. Save records themeSelected, so
     * setup does not show the picker again. The pre-checked radio button reflects appTheme.
     */
    public void themePicker() {

        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false)
            .setIcon(R.drawable.info)
            .setTitle("Choose theme")
            .setMessage("Please choose which theme you wish to use - light, dark or adaptive.\n\nThe adaptive theme will follow your device's configuration and will change according to day/night settings and/or battery saving settings if supported by your device.\n\nYou can change this at any time in the app settings.")
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    editor.putBoolean("themeSelected", true);
                    editor.commit();
                }
            }).create();

        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.themepicker, null);

        alertDialog.setView(dialogLayout);

        if (appTheme == R.style.Adaptive) {
        	
        	RadioButton adaptiveRadio = (RadioButton) dialogLayout.findViewById(R.id.adaptiveRadio);
        	adaptiveRadio.setChecked(true);
        
        } else if (appTheme == R.style.Light) {
        	
        	RadioButton lightRadio = (RadioButton) dialogLayout.findViewById(R.id.lightRadio);
        	lightRadio.setChecked(true);
        
        } else if (appTheme == R.style.Dark) {
        	
        	RadioButton darkRadio = (RadioButton) dialogLayout.findViewById(R.id.darkRadio);
        	darkRadio.setChecked(true);
        }

        alertDialog.show();
    }
}
