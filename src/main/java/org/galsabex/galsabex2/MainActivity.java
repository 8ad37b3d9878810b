package org.galsabex.galsabex2;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	// for switchable debugging
	static boolean DEBUG;

	/**
	 * Logs at error level, and only when DEBUG is set.
	 */
	public static void debug(String message) {
		if (DEBUG) {
			Log.e("DEBUG:", message);
		}
	}

	private static Context mContext;

	AlertDialog noteDialogue;
	int beerline;
	String[] columnNames;

	// brewery editor views
	AutoCompleteTextView countryView;
	AutoCompleteTextView countyView;
	CheckBox currentlyBrewingView;
	EditText datesView;
	EditText emailView;
	Dialog historyDialogue;
	CheckBox isRedirect;
	// Global variables
	// Program configuration:
	AlertDialog minDialogue;
	EditText nameView;
	EditText notesView;
	EditText phoneView;
	EditText quaffaleView;
	EditText ratebeerView;
	AutoCompleteTextView redirectName;
	EditText sortView;
	Spinner sparklerView;
	AutoCompleteTextView townView;
	EditText ud1View;
	EditText ud2View;
	EditText ud3View;
	EditText ud4View;
	EditText websiteView;

	boolean refreshSearchOpen = false;
	boolean firstSearchClick = true;

	boolean ratingsFiltered = false;

    /**
     * When false, the editor neither refreshes nor fills the style suggestions.
     */
	boolean showStylesDropdown = true;
	boolean showBeerHazy = true;

	boolean deleteUnsampled = false;
	
    /**
     * Six band edges, one more than the five bands: band k filters between ratingsRange[k+1] and
     * ratingsRange[k]. calculateRatingBar reads only indices 1 to 4.
     */
	float[] ratingsRange = new float[] { 0, 0, 0, 0, 0, 0 };
	String FIRSTRATE = "";
	String SECONDRATE = "";

	/**
	 * This is restored by publist only when it is called with refresh set.
	 */
	int publistLastPosition = 0;

    /**
     * masterBeerList is loaded from the database once by populateBeerLines and stays non-null
     * after that; BEERLIST is rebuilt from it by filterBeerLines on every category change and
     * shares the same BeerInfo objects.
     * Holds the list from the last filteredBeerList call, and the filter box searches it.
     */
	List<BeerInfo> BEERLIST = null;
	List<BeerInfo> masterBeerList = null;
	List<PubInfo> masterPubList = null;
	List<Colour> colourHexList = null;

    /**
     * Counts per rating band, filled by calculateAverages: index 4 is the highest band and index 0
     * the lowest.
     */
	int[] ratings = { 0, 0, 0, 0, 0 };

	// some common global state
	// breweryContext: true if in a "subordinate" state below the main list
	// newBeerShowing: New Beer button shown on main list screen
	// tony: when set, beer ratings in the search list are shown out of 10.
	// importingDatabase: true from the start of an import until its result has been handled.
	boolean tony = false, coloursPopulated = false, containersPopulated = false,
			hexlistPopulated = false, importingDatabase = false,
			breweryContext = false, byRating = false, newBeerShowing = true;

	LocationManager locationManager = null;

	android.location.LocationListener locationListener = null;

	boolean locationServicesEnabled = false;

	Bitmap bitmapForResize, whitePotMap = null, blackPotMap = null;

	double gpsLongitude = 0;
	ImageView refreshSearch = null;
	CustomSpinner searchSpinner = null;
	double gpsLatitude = 0;
	boolean stylesPopulated = false;
	boolean publistPopulated = false;

	View flashView = null;

	// last display orientation seen by onConfigurationChanged()
	int orientation = 0; // for showing/resizing photos according to orientation

	int appTheme = R.style.Adaptive;

	// used to convert display sizes from pixels to dp
	float displayDensity = 0;

	// display width in dp
	int displayWidth = 0;

	int widthThreshold = 500;

	Display display = null;

    /**
     * The starting value of 1000 fails the "< 101" test in BeerEditor.saveBeer, so existing pubs
     * keep their coordinates until a real fix arrives.
     */
	int gpsAccuracy = 1000;

	File image = null;

	String pubListFiltered = "";
    // image rotation
	int rotation = 0; // to store rotation of currently-selected beer photo

	boolean includePicsInBackup = false;
    // GPS stuff
	String gpsPub = "", appVersion = "";
	boolean needBackup = false; // set when backup appears to need refreshing

	float lastRadius = 0;

	boolean pubAutoPopulated = false;

	boolean restartingGPS = false;

	AutoCompleteTextView whereSampledView = null;
	BeerAdapter beerAdapter = null;
	PubAdapter pubAdapter = null;
	BreweryTabs breweryTabs = null;
    // main database handle
	SQLiteDatabase dbh = null;

	/**
	 * Whole days since the Unix epoch in UTC, found by integer division by 86,400,000 ms per day.
	 * For example, 1,700,000,000,000 ms gives 19675. The value is computed once when the activity
	 * is created and does not advance while it stays alive.
	 */
	int today = (int) (System.currentTimeMillis() / 60 / 60 / 24 / 1000);

    /*************************************** SharedPreferences ****************************************/
	SharedPreferences sharedPref = null;

    /**
     * Shared editor: every put stays pending until the next apply(), whichever handler makes it.
     */
    // shared preferences editor
	SharedPreferences.Editor editor = null;

	LinearLayout contentWrapper = null;

	ScrollView breweryDetailLayout = null;

    /************************************** Main screen views *****************************************/
	ImageView azButtonLayout = null, exportButtonLayout = null,
			helpButtonLayout = null, importButtonLayout = null,
			mapButtonLayout = null, mapButton2 = null;
	FloatingActionButton addBeerFloater = null, addBreweryFloater = null;
	ImageView settingsButtonLayout = null;
	ImageView emailButtonLayout = null;
	ImageButton refreshWhereSampledButton = null;

    // views for the search
	View dummyView = null;

	boolean isSetup = false;

	// popup windows
	Dialog beerPopup = null, editBeerDialogue = null,
			editBreweryDialogue = null;
    // beer editor dialogue
	BeerEditor beerEditor = null;
	boolean beerEditorInitialised = false;
	PackageInfo packageInfo = null;

	// data import/export file handling
	String exportType = "";
	boolean CSVHeaderProcessed = false;

	// for CSV Import
	String failedLines = "";
	int rejectedLines = 0, lineNumber = 0;
	String columns[] = null;

	List<String> breweryEntries = null;
	ArrayList<Long> breweryIds = null;

	// country filter drop-down data
	ArrayList<String> countryList = null, colourList = null;
	List<ImageButton> colourButtons = null;
	ArrayList<String> publist = null;

	boolean countryListPopulated = false;

	// tab bar data
	LinearLayout tabBar = null;
	ArrayList<LinearLayout> tabList = null; // collect the tab buttons (inflatable layouts)

	TextView filterIndicator = null;

	ArrayList<TextView> azItems = null;

	int selectedColour = 0;
	List<LinearLayout> breweryBeerItems = null;
	List<String> breweryBeerNames = null;

	LinearLayout headerLayout = null;

	LinearLayout searchLayout = null;

	TextView openSearchTitle = null;
	TextView closedSearchTitle = null;

	LinearLayout openSearchResults = null;
	LinearLayout closedSearchResults = null;

	// show a count of search results
	TextView searchResultCount = null;

	String searchWhat = "";
	String brewerySearchSql = "";
	String placeSearchSql = "";
	String beerSearchSql = "";
	String beerListSql = "";

	EditText searchString = null;

	LinearLayout searchWrapper = null;

	LinearLayout headerMenuWrapper = null;

	// whether the search box is open
	boolean searchOpen = false;

	RecyclerView breweryBeerList = null, pubRecyclerView = null;

	EditText beerFilterBox = null, filterBox = null;

	boolean searchFrameVisible = false;

	ScrollView beerScroller = null;

	/**
	 * Ordinal suffixes indexed directly by day of month. The 32 entries leave index 0 unused, so
	 * the day number needs no offset.
	 */
	String[] dateSuffixes = new String[] { "th", "st", "nd", "rd", "th", "th",
			"th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
			"th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th",
			"th", "th", "th", "st" };

    //PICTURE HANDLING VARS
	File newpic = null;
	boolean newpicTaken = false;

    // dates
	/**
	 * Set by formatDay and checkDateFormat. Callers read it straight after one of those calls to
	 * get the parsed time.
	 */
	long latestDateMillis = 0; // millis of the latest date formatted or checked

	private GoogleApiClient mGoogleApiClient = null;

	Pattern oldDateMatcher = null, millisDateMatcher = null,
			decimalNumberMatcher = null;

	long dateSampledLong = 0;
	String date_sampled = "";

	boolean deletePhotoFlag = false;

	int deviceWidth = 0;

	boolean redirectBreweryListPopulated = false;

	TextView breweryNameView = null;

    /**
     * -1 means no tab is recorded as last tapped. Values 2 to 5 match the numbering used for
     * activeTab.
     */
	int lastTabTapped = -1;

	ArrayList<String> colournames = new ArrayList<String>();
    // containers
	ArrayList<String> containerList = null, containerList2 = null;
	ArrayList<String> styles = new ArrayList<String>();

	HorizontalScrollView tabStrip = null;
	Animation slideInFromLeft = null, slideInFromRight = null;

	String noteData = "";
	boolean noteIsHTML = false;

	List<Integer> breweryIdList = null;
	List<String> breweryNameList = null;

	// ***** user preferences variables *****
	boolean isFullscreen = false;

    /***************************************************************************************************************
     ********************************************** SETTINGS FOR APP ***********************************************
     **************************************************************************************************************/
    /************************************ Colours and ratebeer range **************************************/
	String colour0 = "", colour1 = "", colour2 = "", colour3 = "", colour4 = "";

    /************************************* Various stuff that's int or boolean *************************************/
    // whether to capitalise (upper case first letter of) style words
	boolean capitaliseStyles = false;

//user-configurable preferences
    /**
     * These mirror the preference keys written in configCheckboxClickHandler. Most keys match the
     * field name, except "sampled" (sampledByDefault), "ratingbar" (showRatingbar) and
     * "fullscreen" (isFullscreen).
     */
	// reratingWarningShown: starts true, so the rerating dialogs stay hidden until set to false.
	// show_beer_sampled: chooses which mode, 2 or 1, is passed to showBrewery from a result click.
	// beer_rating_integer: should beer ratings be shown as integers?
	// beer-related menu options. true=display in beer popup, false=ignore
	boolean show_beer_sampled = false, sampledByDefault = false,
			beer_rating_integer = true, reratingWarningShown = true,
			show_beer_regularity = true;
    /**
     * The outer regularity field is a String; inside BeerEditor, the Spinner of the same name
     * hides it.
     */
	String regularity = "";

	boolean show_beer_container = true;
	String defaultContainer = "";

    // pref defaults
    // main
    // userdefined
	// show_brewery_currently_brewing: show open/closed counts?
	// separateCurrentAndFormerBreweries: list closed ones in a separate section?
	// beer_search_beginning: beer_search_beginning false means search anywhere in string
	// brewery_search_beginning: see above
	// beer user defined fields
	boolean show_beer_ud1 = false, show_beer_ud2 = false,
			show_beer_ud3 = false, show_beer_ud4 = false, useGPS = true,
			show_brewery_currently_brewing = true,
			separateCurrentAndFormerBreweries = true,
			show_brewery_ratebeer = false, show_brewery_telephone = false,
			show_brewery_email = false, show_brewery_sparkler = false,
			show_brewery_updated = true, show_brewery_ud1 = false,
			show_brewery_ud2 = false, show_brewery_ud3 = false,
			show_brewery_ud4 = false, showRatingbar = true, backupwarning = true,
			brewery_search_beginning = true, beer_search_beginning = false;

    /**
     * "%" skips the country condition. Any other value must equal brewery.country exactly.
     */
	String countryfilter = ""; // "%" means show all countries

    /**
     * Rating scale bounds. The five rating bands are cut from the span
     * beer_ratingmin..beer_ratingmax. The picker listeners compare new values against them to tell
     * whether the range is being narrowed.
     */
	int beer_ratingmax = 10;

	boolean show_brewery_quaffale = false;

    /**
     * Ratings below this value are treated as un-rated.
     */
	int beer_ratingmin = 1;

    // rating scale
	String BEER_RATINGMAX = "", BEER_RATINGMIN = "";

	ImageView notebutton = null;

    // input method manager
	InputMethodManager imm = null;

	boolean noteShowing = false;

	boolean refreshHidden = true;

	String lastBitmapKey = "";

	int originalBitmapHeight = 0, originalBitmapWidth = 0;

	// column indices used when importing CSV files
	/**
	 * Column indexes stay at -1 when the header does not contain that column, and each check below
	 * is skipped in that case.
	 */
	int breweryColumn = -1, beerColumn = -1, abvColumn = -1,
			galsabexColumn = -1, quaffaleColumn = -1, ratebeerColumn = -1,
			brewingColumn = -1, sampledColumn = -1, ratingColumn = -1,
			regularityColumn = -1, containerColumn = -1, sedimentColumn = -1,
			townColumn = -1, countyColumn = -1, countryColumn = -1,
			numberOfColumns = -1;

	String lastLocation = "";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int newrotation = display.getOrientation();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Width in dp, e.g. 1080 px at density 2.75 gives 392.
		int newDisplayWidth = (int) (metrics.widthPixels / (displayDensity));

		if (newrotation != orientation) {
			orientation = newrotation;
			// re-lay out the brewery tabs when the width crosses the threshold
			if (breweryContext) {
				// Only a crossing of widthThreshold in either direction re-lays the tabs; a
				// rotation that stays on one side of it keeps the current layout.
				if ((displayWidth < widthThreshold && displayWidth != newDisplayWidth && newDisplayWidth > widthThreshold)|| (displayWidth > widthThreshold && displayWidth != newDisplayWidth && newDisplayWidth < widthThreshold)) {
					// Set before setActiveTab is called, so it runs with the new width.
					displayWidth = newDisplayWidth;
					breweryTabs.setActiveTab(lastTabTapped);
				}
			}
		}
		// Kept up to date even when the orientation has not changed.
		displayWidth = newDisplayWidth;

	}

	/**
	 * Walks back through the screen history kept in preferences as a ring of slots 0 to 50, each
	 * slot holding up to ten fields under "stack_<slot>,<field>"; field 0 names the screen and the
	 * rest are its arguments. With saved true it reopens the top entry, otherwise the one below
	 * it.
	 */
	void stackPull(boolean saved) {
		debug("stackPull");
		String lastscreen[] = new String[10];
		int position = sharedPref.getInt("stackPosition", 50);
		int loop = 0;
		if (saved) {
			for (loop = 0; loop < 10; loop++) {
				lastscreen[loop] = sharedPref.getString("stack_" + position + ","+ loop, "");
				editor.putString("stack_" + position + "," + loop, "");
			}
			position--;
			if (position < 0) {
				position = 50;
			}

			editor.putInt("stackPosition", position);
			editor.commit();

			if (lastscreen[0].equals("")) {
				lastscreen[0] = "stats";
			}

		} else {
			// The entry below the top; slot 0 wraps round to 50.
			int lastPosition = position - 1;
			if (lastPosition < 0) {
				lastPosition = 50;
			}

			for (loop = 0; loop < 10; loop++) {
				lastscreen[loop] = sharedPref.getString("stack_" + lastPosition + "," + loop, "");
				// Both the current screen's slot and the pulled slot are blanked, so the pulled
				// screen can be pushed again without matching a stale top entry.
				editor.putString("stack_" + position + "," + loop, "");
				editor.putString("stack_" + lastPosition + "," + loop, "");
			}

// move the current stack position back by two to take account of
// the current screen and the one being pulled

			position--;
			// For example, from position 5 slot 4 is read, slots 5 and 4 are cleared and 3 is
			// stored.
			position--;
			if (position < 0) {
// position is either -1 or -2
				position += 51;
			}

			editor.putInt("stackPosition", position);
			debug("saved stack position will be " + Integer.toString(position));
			editor.commit();

			// No earlier screen is recorded, so back leaves the activity, with "front" pushed as
			// the entry for the next start.
			if (lastscreen[0].equals("")) {
				stackPush("front", "0", "0");
				finish();
				return;
			}

		}

		switch (lastscreen[0]) {
		case "stats":
			front(0, 0);
			break;

		case "front":
			if (lastscreen[2].equals("")) {
				lastscreen[2] = "0";
			}
			// When restoring after recreation, fields 3 and 4 are reset so the front screen opens
			// at 0 rather than at the stored values.
			if (saved) {
				lastscreen[3] = "";
				lastscreen[4] = "";
			}
			if (lastscreen[3].equals("")) {
				lastscreen[3] = "0";
			}
			if (lastscreen[4].equals("")) {
				lastscreen[4] = "0";
			}
			// Field 1 has no default here and must already hold an integer, or parseInt throws.
			front(Integer.parseInt(lastscreen[1]),
					Integer.parseInt(lastscreen[2]),Integer.parseInt(lastscreen[3]),Integer.parseInt(lastscreen[4]));

			break;

		case "filteredBeerList":
			filteredBeerList(Float.parseFloat(lastscreen[1]), lastscreen[2]);
			break;

		case "showPubDetail":
			showPubDetail(lastscreen[1], lastscreen[2]);
			break;

		case "help":
			if (lastscreen[2].equals("")) {
				lastscreen[2] = "0";
			}
			_help(Integer.parseInt(lastscreen[1]), Integer.parseInt(lastscreen[2]));
			break;

		case "settings":
			_settings(Integer.parseInt(lastscreen[1]));
			break;

		case "showInitial":
			showInitial(lastscreen[1]);
			break;

		case "showBrewery":

			Cursor tempCursor = dbh.rawQuery("select count(*) from brewery where id=" + lastscreen[1], null);
			tempCursor.moveToFirst();

// the brewery no longer exists, so go back one screen further
			if (tempCursor.getInt(0) == 0) {
				// Recursion skips any number of deleted breweries until an existing screen or an
				// empty slot is reached; the blanked slot of the deleted brewery stands as the
				// current screen, so the one below it is read next.
				editor.putInt("stackPosition", (sharedPref.getInt("stackPosition", 50) + 1) % 51).commit();
				stackPull(false);
			}
			else {
				if (lastscreen[4].equals("")) {
					lastscreen[4] = "0";
				}

				dbh.execSQL("update brewery set count=count-1 where id=" + lastscreen[1]);
				showBrewery(Integer.parseInt(lastscreen[1]), Integer.parseInt(lastscreen[2]),Integer.parseInt(lastscreen[3]), Integer.parseInt(lastscreen[4]));

				// reopen an editor that was showing when the screen was left
				if (sharedPref.getBoolean("breweryEditor.shown", false)) {

					// The flag is cleared and committed before the editor reopens, so a later
					// restore does not reopen it a second time.
					editor.putBoolean("breweryEditor.shown", false);
					editor.commit();
					editBrewery(sharedPref.getInt("breweryEditor.id", Integer.parseInt(lastscreen[1])), true);
				}
				else if (sharedPref.getBoolean("beerEditor.shown", false)) {

					editor.putBoolean("beerEditor.shown", false);
					editor.commit();

					// The beer editor depends on the container and colour lists and on a
					// BeerEditor instance, which are built lazily here when the app restarts
					// straight into it.
					if (!containersPopulated) {
						populateContainers();
						populateHexList("");
					}

					if (!beerEditorInitialised) {

						beerEditor = new BeerEditor(MainActivity.this);
						beerEditor.populateColourNames();
						beerEditorInitialised = true;
					}
					editBeer(sharedPref.getInt("beerEditor.breweryID", 0), sharedPref.getInt("beerEditor.id", 0),
							sharedPref.getInt("beerEditor.tabnumber", 0), sharedPref.getInt("beerEditor.recyclerIndex", 0), true);
				}
			}
			tempCursor.close();

			break;
			
		case "editNote":
			editNote(dummyView);
			break;

		case "publist":
			publist(true);
			break;

		}
	}

	/**
	 * Records a screen as ten fields in the next ring slot; arguments past the tenth are dropped.
	 */
	void stackPush(String... lastscreen) {
		debug("stackPush");
		// Flushes pending edits so the reads below see the latest stack state.
		editor.commit();
		int position = sharedPref.getInt("stackPosition", 50);
		boolean diff = false;
		int loop = 0;

		// only push when the screen differs from the one on top of the stack
		for (String element : lastscreen) {
			// Only the first lastscreen.length fields are compared, so a call with fewer arguments
			// can match a top entry that has extra fields.
			if (!sharedPref.getString("stack_" + position + "," + loop, "").equals(lastscreen[loop])) {
				diff = true;
				break;
			}
				loop++;
		}

		if (diff) {
			position++;
			// Slot 50 wraps to 0, giving 51 slots in all.
			if (position == 51) {
				position = 0;
			}

			editor.putInt("stackPosition", position);

			for (loop = 0; loop < 10; loop++) {

				if (loop < lastscreen.length) {
					editor.putString("stack_" + position + "," + loop, lastscreen[loop]);
				} else {
					// Unused fields are blanked so values left in this slot from an older entry
					// are not read back.
					editor.putString("stack_" + position + "," + loop, "");
				}
			}

			// apply() updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
	}

	@Override
	public void onBackPressed() {
		debug("onBackPressed");

		// An open search takes the back press instead of the history.
		if (searchOpen) {
			closeSearch(dummyView);
			return;
		}

		// stackPull needs to know whether it's come from the back button or not.
		stackPull(false);
	}

	@Override
	protected void onStop() {
		debug("onStop");
		mGoogleApiClient.disconnect();

		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		debug("onCreate");
		Utils.onActivityCreateSetTheme(this);

		// A new instance starts with isSetup false, so setup() runs. setTheme only affects views
		// inflated after it, so it comes first.
		if (!isSetup) {
			sharedPref = getPreferences(MODE_PRIVATE);
			appTheme = sharedPref.getInt("appTheme", R.style.Adaptive);
			setTheme(appTheme);

			setup();

		} else {
			stackPull(true);
		}

		// getContext() returns null until this line has run once.
		mContext = this;

// delete leftover database files if present
		File oldmaster = new File(getExternalFilesDir(null), "galsabex.db.zip");
		if (oldmaster.exists()) {
			oldmaster.delete();
		}

		oldmaster = new File(getExternalFilesDir(null), "galsabex.db");
		if (oldmaster.exists()) {
			oldmaster.delete();
		}

		// File.delete() removes nothing and returns false if this is a non-empty directory.
		oldmaster = new File(getExternalFilesDir(null), "Galsabex");
		if (oldmaster.exists()) {
			oldmaster.delete();
		}

		// Create a new Google API Client with access to Google Play Services.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
		}

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	public static Context getContext() {
		debug("getContext");
		return mContext;
	}

	public void setRestartingGPS() {
		debug("setRestartingGPS");
		restartingGPS = true;
	}

	void popupLong(CharSequence text) {
		debug("popupMessage");
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	void popupMessage(CharSequence text) {
		debug("popupMessage");
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	void showNewBeer() {

		debug("in showNewBeer");
		if (!newBeerShowing) {
			newBeerShowing = true;
			showView(addBeerFloater, true);

			showView(addBeerFloater, true);
			// The null listener replaces the one set by hideNewBeer, so a finished fade-in never
			// hides the button.
			addBeerFloater.animate().alpha(1).setDuration(600).setListener(null);
		}
	}

	void hideNewBeer() {
		debug("in hideNewBeer");

		// The flag keeps repeated calls from restarting the fade.
		if (newBeerShowing) {
			debug("hiding");
			newBeerShowing = false;

			// The button stays visible while it fades over 600 ms and is hidden only when the fade
			// ends.
			addBeerFloater.animate().alpha(0).setDuration(600).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					showView(addBeerFloater, false);
				}
			});
		}
	}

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
        File dbFile = getDatabasePath("Galsabex");

        if (!dbFile.exists()) {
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
            int historyPosition = sharedPref.getInt("historyPosition", -1);

            if (historyPosition != -1) {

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
        // A database from before the note table has no note yet; dbRetrofit below creates the table.
        try {
            dbc = dbh.rawQuery("select note from note", null);
        } catch (android.database.sqlite.SQLiteException e) {
            dbc = dbh.rawQuery("select ''", null);
        }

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

        float ratingMax = beer_ratingmax;

        float breakpoint = (ratingMax - (beer_ratingmin - 1)) / 5;
        // The top bound sits 10 above the maximum, so every valid rating falls below it.
        ratingsRange[5] = ratingMax + 10;
        ratingsRange[4] = ratingMax - breakpoint;
        ratingsRange[3] = ratingMax - 2 * breakpoint;
        ratingsRange[2] = ratingMax - 3 * breakpoint;
        ratingsRange[1] = ratingMax - 4 * breakpoint;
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

	/**
	 * Brings an existing database up to the current schema and data rules. Each step checks before
	 * it changes anything, so running it again on an up-to-date database only repeats the rating
	 * checks and indexTables().
	 */
	void dbRetrofit(boolean afterImport) {
		//record the current app version in the database
		Cursor versionCursor=dbh.rawQuery("select version from appversion", null);
		float dbVersion;
		if (versionCursor.moveToFirst()) dbVersion=versionCursor.getFloat(0);
		else dbVersion=0;
		float appVersion=sharedPref.getFloat("currentVersion", 0);
		versionCursor.close();
		// Inserting the current version and then deleting every other value leaves exactly one row
		// in appversion. An empty table reads as version 0.
		if (dbVersion!=appVersion) {
			new ContentValues();
			dbh.execSQL("insert into appversion values("+String.valueOf(appVersion)+")");
			dbh.execSQL("delete from appversion where version != "+String.valueOf(appVersion));
		}
		//brewery indexes
		Cursor indexCursor=dbh.rawQuery("PRAGMA index_list('brewery')", null);
		boolean needTownIndex=true;
		boolean needCountyIndex=true;
		if (indexCursor.moveToFirst()) {
			do {
				if (indexCursor.getString(1).equals("townindex")) needTownIndex=false;
				if (indexCursor.getString(1).equals("countyindex")) needCountyIndex=false;
			} while (indexCursor.moveToNext());
		}
		if (needTownIndex) dbh.execSQL("CREATE INDEX IF NOT EXISTS townindex ON brewery(town COLLATE NOCASE)");
		if (needCountyIndex) dbh.execSQL("CREATE INDEX IF NOT EXISTS countyindex ON brewery(county COLLATE NOCASE)");
		//brewery columns
		Cursor breweryColumns=dbh.rawQuery("PRAGMA table_info('brewery')", null);
		boolean needFirstSampled=true;
		boolean needRatebeer=true;
		boolean needCount=true;
		if (breweryColumns.moveToFirst()) {
			do {
				breweryColumns.getString(1).equals("average_rating");
				if (breweryColumns.getString(1).equals("first_sampled")) needFirstSampled=false;
				if (breweryColumns.getString(1).equals("ratebeer")) needRatebeer=false;
				if (breweryColumns.getString(1).equals("count")) needCount=false;
			} while (breweryColumns.moveToNext());
		}
		if (needFirstSampled) dbh.execSQL("ALTER TABLE brewery ADD COLUMN first_sampled INT DEFAULT '0'");
		if (needRatebeer) dbh.execSQL("ALTER TABLE brewery ADD COLUMN ratebeer VARCHAR DEFAULT ''");
		if (needCount) dbh.execSQL("ALTER TABLE brewery ADD COLUMN count INT DEFAULT 0");
		//beer columns
		Cursor beerColumns=dbh.rawQuery("PRAGMA table_info('beer')", null);
		boolean needCollaboration2Name=true;
		boolean needCollaboration1Id=true;
		boolean needCollaboration2Id=true;
		boolean needWhereSampled=true;
		boolean needPictureRotation=true;
		boolean needHazy=true;
		boolean needCollaboration=true;
		boolean needCollaboration1Name=true;
		if (beerColumns.moveToFirst()) {
			do {
				if (beerColumns.getString(1).equals("hazy")) needHazy=false;
				if (beerColumns.getString(1).equals("picture_rotation")) needPictureRotation=false;
				if (beerColumns.getString(1).equals("where_sampled")) needWhereSampled=false;
				if (beerColumns.getString(1).equals("collaboration")) needCollaboration=false;
				if (beerColumns.getString(1).equals("collaboration1Name")) needCollaboration1Name=false;
				if (beerColumns.getString(1).equals("collaboration2Name")) needCollaboration2Name=false;
				if (beerColumns.getString(1).equals("collaboration1Id")) needCollaboration1Id=false;
				if (beerColumns.getString(1).equals("collaboration2Id")) needCollaboration2Id=false;
			} while (beerColumns.moveToNext());
		}
		beerColumns.close();
		if (needCollaboration) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration INTEGER DEFAULT ''");
		if (needCollaboration1Name) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration1Name VARCHAR DEFAULT ''");
		if (needCollaboration2Name) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration2Name VARCHAR DEFAULT ''");
		if (needCollaboration1Id) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration1Id INTEGER DEFAULT 0");
		if (needCollaboration2Id) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration2Id INTEGER DEFAULT 0");
		if (needHazy) dbh.execSQL("ALTER TABLE beer ADD COLUMN hazy INTEGER DEFAULT 0");
		if (needPictureRotation) dbh.execSQL("ALTER TABLE beer ADD COLUMN picture_rotation INTEGER DEFAULT 0");
		if (needWhereSampled) dbh.execSQL("ALTER TABLE beer ADD COLUMN where_sampled VARCHAR DEFAULT ''");
		//move the note from the preferences into its own table
		Cursor noteTable=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='note'", null);
		// This runs only while the note table does not exist. The preference is removed after it
		// is copied, so the note is moved only once.
		if (noteTable.moveToFirst() && noteTable.getInt(0)==0) {
			dbh.execSQL("CREATE TABLE IF NOT EXISTS note(note MEDIUMTEXT DEFAULT '')");
			if (!sharedPref.getString("note", "").equals("")) {
				ContentValues values=new ContentValues();
				values.put("note", sharedPref.getString("note", ""));
				dbh.insert("note", null, values);
				editor.remove("note");
				editor.commit();
			}
		}
		noteTable.close();
		//create publist and copy over the old pubs table
		Cursor pubTables=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='publist'", null);
		if (pubTables.moveToFirst()) {
			if (pubTables.getInt(0)==0) dbh.execSQL("CREATE TABLE IF NOT EXISTS publist(id INTEGER PRIMARY KEY,name VARCHAR NOT NULL COLLATE NOCASE,latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy INTEGER DEFAULT 100)");
			pubTables=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='pubs'", null);
			// The old pubs table is read by position: name, latitude, longitude. Dropping it in
			// the same transaction as the copy means the copy does not run twice.
			if (pubTables.moveToFirst() && pubTables.getInt(0)==1) {
				dbh.beginTransaction();
				pubTables=dbh.rawQuery("select * from pubs", null);
				if (pubTables.moveToFirst()) {
					do {
						ContentValues values=new ContentValues();
						values.put("name", pubTables.getString(0));
						values.put("latitude", pubTables.getString(1));
						values.put("longitude", pubTables.getString(2));
						dbh.insert("publist", null, values);
					} while (pubTables.moveToNext());
				}
				pubTables.close();
				dbh.execSQL("DROP TABLE IF EXISTS pubs");
				dbh.setTransactionSuccessful();
				dbh.endTransaction();
			}
		}
		pubTables.close();
		//rebuild publist if it has no id column
		Cursor publistCheck=dbh.rawQuery("select * from publist limit 1", null);
		int idColumn=publistCheck.getColumnIndex("id");
		publistCheck.close();
		// An old publist without an id column is copied into publistnew and then replaced. The
		// drop and the rename happen inside one transaction.
		if (idColumn==-1) {
			dbh.execSQL("CREATE TABLE IF NOT EXISTS publistnew(id INTEGER PRIMARY KEY,name VARCHAR NOT NULL COLLATE NOCASE,latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy INTEGER DEFAULT 100)");
			Cursor oldPubs=dbh.rawQuery("select * from publist", null);
			dbh.beginTransaction();
			if (oldPubs.moveToFirst()) {
				int columnName=oldPubs.getColumnIndex("name");
				int columnLatitude=oldPubs.getColumnIndex("latitude");
				int columnLongitude=oldPubs.getColumnIndex("longitude");
				int columnAccuracy=oldPubs.getColumnIndex("accuracy");
				do {
					ContentValues values=new ContentValues();
					values.put("name", oldPubs.getString(columnName));
					values.put("latitude", oldPubs.getString(columnLatitude));
					values.put("longitude", oldPubs.getString(columnLongitude));
					values.put("accuracy", oldPubs.getString(columnAccuracy));
					dbh.insert("publistnew", null, values);
				} while (oldPubs.moveToNext());
			}
			oldPubs.close();
			dbh.execSQL("DROP TABLE publist");
			dbh.execSQL("ALTER TABLE publistnew RENAME TO publist");
			dbh.setTransactionSuccessful();
			dbh.endTransaction();
		}
		//remove duplicate pubs, keeping the newest one that has a location
		Cursor pubNames=dbh.rawQuery("select name,count(*) from publist group by name order by count(*) desc", null);
		if (pubNames.moveToFirst() && pubNames.getInt(1) > 1) {
			do {
				Cursor pubRows=dbh.rawQuery("select * from publist where name=? order by id desc", new String[]{pubNames.getString(0)});
				if (pubRows.moveToFirst()) {
					boolean keptOne=false;
					do {
						// A row counts as located when its latitude (column 2) or longitude
						// (column 3) is neither "0" nor "0,0". The first located row by descending
						// id is kept, and every other row with that name is deleted, including
						// every row with no location.
						if (!pubRows.getString(2).equals("0") && !pubRows.getString(2).equals("0,0") || !pubRows.getString(3).equals("0") && !pubRows.getString(3).equals("0,0")) {
							if (!keptOne) keptOne=true;
							else dbh.execSQL("delete from publist where id=?", new String[]{pubRows.getString(0)});
						}
						else dbh.execSQL("delete from publist where id=?", new String[]{pubRows.getString(0)});
					} while (pubRows.moveToNext());
					pubRows.close();
				}
			} while (pubNames.moveToNext() && pubNames.getInt(1) > 1);
		}
		pubNames.close();
		// This is set only while it still reads "0", so the first recorded install time is kept.
		if (sharedPref.getString("installedDate", "0").equals("0")) {
			editor.putString("installedDate", Long.toString(System.currentTimeMillis()));
			editor.apply();
		}
		// Databases last written before 5.19, including those with no version row, also get
		// stripSpaces and retrofitFavourites started, once the columns and publist.id they use exist,
		// and before any calculateAllRatings, which needs the toprated column that the latter adds.
		if (dbVersion < 5.19f) {
			new stripSpaces().execute(new Integer[0]);
			new retrofitFavourites().execute(new Integer[0]);
		}
		if (!sharedPref.getBoolean("ratingsfixedAgain", false)) new calculateAllRatings().execute(new String[]{""});
		//blank ratings become unrated
		Cursor blankRated=dbh.rawQuery("select count(*) from beer where rating=''", null);
		blankRated.moveToFirst();
		if (blankRated.getInt(0) > 0) {
			// Empty-string ratings become the unrated marker.
			dbh.execSQL("update beer set rating=-1000000 where rating=''");
			new calculateAllRatings().execute(new String[]{""});
		}
		//ratings below the minimum
		Cursor lowRated=dbh.rawQuery("select count(*) from beer where rating < ? and rating != -1000000", new String[]{String.valueOf(beer_ratingmin)});
		lowRated.moveToFirst();
		int lowCount=lowRated.getInt(0);
		String plural="s";
		if (lowCount > 0) {
			String lowPlural=lowCount==1 ? "" : "s";
			minDialogue=new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.info).setTitle("alert")
					.setMessage("You have "+lowCount+" beer"+lowPlural+" in your import with a rating lower than your minimum ("+beer_ratingmin+"). What do you want to do about this?")
					.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new calculateAllRatings().execute(new String[]{""});
					try {
						// This waits a fixed 300 ms after starting the recalculation before
						// front() is called.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0, beer_ratingmin, 0);
				}
			}).setNegativeButton(R.string.automaticMinIncrease2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dbh.execSQL("update beer set rating="+String.valueOf(beer_ratingmin)+" where rating < "+beer_ratingmin);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).setNeutralButton(R.string.markUnrated, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// This marks the low ratings as unrated instead of raising them to the
					// minimum.
					dbh.execSQL("update beer set rating=-1000000 where rating < "+beer_ratingmin);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).show();
		}
		//ratings above the maximum
		Cursor highRated=dbh.rawQuery("select count(*) from beer where rating > ?", new String[]{String.valueOf(beer_ratingmax)});
		highRated.moveToFirst();
		int highCount=highRated.getInt(0);
		if (highCount > 0) {
			// This and the low-rating dialogue can both be shown. minDialogue then holds the later
			// one.
			String highPlural=highCount==1 ? "" : plural;
			minDialogue=new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.info).setTitle("alert")
					.setMessage("Your import has "+highCount+" beer"+highPlural+" with a rating higher than your maximum ("+beer_ratingmax+"). What do you want to do about this?")
					.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					reratingWarningShown=false;
					front(0, 0, 0, beer_ratingmax);
				}
			}).setNegativeButton(R.string.automaticMaxIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dbh.execSQL("update beer set rating="+String.valueOf(beer_ratingmax)+" where rating > "+beer_ratingmax);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).setNeutralButton(R.string.increaseMax, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Cursor maxRating=dbh.rawQuery("select max(rating) from beer", null);
					maxRating.moveToFirst();
					// This raises the maximum to the highest stored rating and saves it, so every
					// existing rating fits the range.
					beer_ratingmax=maxRating.getInt(0);
					editor.putInt("beer_ratingmax", beer_ratingmax);
					editor.commit();
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).show();
		}
		indexTables();
	}

	/**
	 * This returns a date as a millisecond string where it can. Placeholders ("not recorded", "",
	 * " ", "0"), unrecognised forms and unparsable text come back unchanged. latestDateMillis is
	 * reset to 0 and is set only when a conversion succeeds.
	 */
	String fixDate(String date) {
		debug("fixDate");
		if (!date.equals("not recorded") && !date.equals("") && !date.equals(" ") && !date.equals("0")) {
			latestDateMillis=0;
			//already stored as milliseconds
			if (millisDateMatcher.matcher(date).find()) return date;
			//dd/MM/yyyy form
			if (oldDateMatcher.matcher(date).find()) {
				Date parsed;
				try {
					Calendar cal=Calendar.getInstance();
					// This parses in the default time zone, so "12/03/2015" becomes the
					// millisecond value of local midnight on 12 March 2015.
					cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(date));
					parsed=cal.getTime();
				} catch (Exception e) {
					return date;
				}
				date=Long.toString(latestDateMillis=parsed.getTime());
				return date;
			}
			//long form: month name in the second word, day in the third, year in the fourth
			String[] parts=date.split(" ");
			if (parts.length < 4) return date;
			// For example, "Thursday March 12th 2015" gives day "12" (the non-digits are stripped
			// from "12th"), month "3" and year "2015", which is then parsed as "12/3/2015".
			String day=parts[2].replaceAll("\\D+", "");
			String monthName=parts[1];
			String year=parts[3];
			String month;
			switch (monthName) {
				case "January": month="1"; break;
				case "February": month="2"; break;
				case "March": month="3"; break;
				case "April": month="4"; break;
				case "May": month="5"; break;
				case "June": month="6"; break;
				case "July": month="7"; break;
				case "August": month="8"; break;
				case "September": month="9"; break;
				case "October": month="10"; break;
				case "November": month="11"; break;
				case "December": month="12"; break;
				default: month=monthName; break;
			}
			// An unknown month name leaves month equal to the name, and the input is returned
			// unchanged.
			if (month.equals(monthName)) return date;
			Date parsed;
			try {
				Calendar cal=Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(day+"/"+month+"/"+year));
				parsed=cal.getTime();
			} catch (Exception e) {
				return date;
			}
			date=Long.toString(latestDateMillis=parsed.getTime());
		}
		return date;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debug("onConnected");
	    // From API 23, location permission is granted at run time. Without fine or coarse
	    // permission this returns before locationServicesEnabled is set and before updates are
	    // requested.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
	    } else return;
	    }
	    locationServicesEnabled=true;
	    LocationRequest LR= new LocationRequest();
        // This asks for high-accuracy fixes every 250 ms.
        LR.setInterval(250); 
        LR.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LR, this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		debug("onLocationChanged");
		// Fixes are ignored while a database import is running.
		if (importingDatabase) return;
		float radius=location.getAccuracy();
		gpsAccuracy=Math.round(radius);
		gpsConfidenceIndicator();
		// Only fixes with an accuracy radius under 500 m are used. A poorer fix clears the
		// position and pub name and resets the accuracy to 1000, its starting value.
		if (radius < 500) {
			gpsLongitude=location.getLongitude();
			gpsLatitude=location.getLatitude();
			String oldPub=gpsPub;
			// A fix tighter than the last recorded radius records that radius and calls
			// findWhereSampled(false). Any other accepted fix calls findWhereSampled(true).
			if (radius < lastRadius) {
				lastRadius=radius;
				findWhereSampled(false);
			}
			else findWhereSampled(true);
			// The refresh button is shown only when gpsPub differs after findWhereSampled.
			if (refreshWhereSampledButton!=null) if (!oldPub.equals(gpsPub)) showView(refreshWhereSampledButton, true);
		}
		else {
			gpsLongitude=0;
			gpsLatitude=0;
			gpsPub="";
			gpsAccuracy=1000;
		}
	}
	void refreshBreweryFavourites(Integer breweryId){
		String id=String.valueOf(breweryId);	
		Cursor c2=null;
		// A beer counts for a brewery when the brewery is its main brewery or either collaborator.
		c2=dbh.rawQuery("select count(*) from beer where (breweryid=? or collaboration1id=? or collaboration2id=?) and rating > ?", new String[]{id,id,id,FIRSTRATE});
		if (c2.moveToFirst()) dbh.execSQL("update brewery set toprated=? where id=?", new String[]{c2.getString(0),id});
		else dbh.execSQL("update brewery set toprated=0 where id=?", new String[]{id});
		c2.close();
		// This counts ratings strictly between SECONDRATE and FIRSTRATE. A rating equal to
		// FIRSTRATE is counted in neither toprated nor secondrated.
		c2=dbh.rawQuery("select count(*) from beer where (breweryid=? or collaboration1id=? or collaboration2id=?) and rating > ? and rating < ?", new String[]{id,id,id,SECONDRATE,FIRSTRATE});
		if (c2.moveToFirst()) dbh.execSQL("update brewery set secondrated=? where id=?", new String[]{c2.getString(0),id});
		else dbh.execSQL("update brewery set secondrated=0 where id=?", new String[]{id});
		c2.close();
	}
	void refreshAllFavourites(){
		// Only breweries with redirect=0 are refreshed.
		Cursor breweries=dbh.rawQuery("select id from brewery where redirect=0", null);
		if (breweries.moveToFirst()) {
			do {
				refreshBreweryFavourites(breweries.getInt(0));
			} while (breweries.moveToNext());
		}

	}

	public void setupImportNoteButton(Button neg) {
		neg.setText("import note");
		showView(neg,true);
		neg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A newly imported note starts at the top.
				editor.putInt("noteScroll", 0);
				editor.apply();
				chooseNoteFile();
			}
		});
	}

	public void editNote(View button) {
		debug("editNote");
		// Any note dialog already open is dismissed before noteDialogue is replaced by the new one.
		if (noteShowing) {
			noteDialogue.dismiss();
		}

		// An empty noteData means the note has not been loaded yet. The table holds at most one
		// row, so the first row is the note.
		if (noteData.equals("")) {
			Cursor cr = dbh.rawQuery("select note from note", null);
			if (cr.moveToFirst()) {
				noteData = cr.getString(0);
			}
			cr.close();
		}
		breweryContext=false;

		// get view
		View view = getLayoutInflater().inflate(R.layout.note2, null);
		final EditText note = view.findViewById(R.id.note);

		note.setText(noteData);
		note.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editor.putInt("noteScroll",0);
				editor.commit();
				noteData=s.toString();
				// The delete and the insert are committed as one write, so the note table keeps a
				// single row that holds the whole text.
				dbh.beginTransaction();
				dbh.execSQL("delete from note");
				ContentValues values=new ContentValues();
				values.put("note",noteData);
				dbh.insert("note",null,values);
				dbh.setTransactionSuccessful();
				dbh.endTransaction();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		final ObservableWebView webview = view.findViewById(R.id.webview);

		// make & show dialog
		noteDialogue = new AlertDialog.Builder(this)
				.setPositiveButton("Clear note",null)
				.setNegativeButton("neg",null)
				.setNeutralButton("neut",null)
				.setView(view)
				.show();
		// The dialog is shown and then hidden because AlertDialog creates its buttons only when
		// shown, so getButton would return null before this. It is shown again at the end, once
		// every button is set up.
		noteDialogue.hide();

		noteShowing=true;

		// Back or an outside tap cancels the dialog. The note icon then shows a dot only when a
		// note exists, and the entry pushed by editNote is popped.
		noteDialogue.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (noteData.equals("")) {
					notebutton.setImageResource(R.drawable.note);
				} else {
					notebutton.setImageResource(R.drawable.notedot);
				}
				stackPull(false);
			}
		});

		// Setting a click listener directly on a dialog button replaces AlertDialog's own handler,
		// which would dismiss the dialog. So the note stays open after Clear, Edit, Save or import
		// is pressed.
		final Button btnpos = noteDialogue.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button neg = noteDialogue.getButton(AlertDialog.BUTTON_NEGATIVE);
		final Button neu = noteDialogue.getButton(AlertDialog.BUTTON_NEUTRAL);

		setupImportNoteButton(neg);

		btnpos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(getText(R.string.confirmClearNote))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								editor.putInt("noteScroll",0);
								editor.apply();
								if (noteIsHTML) {
									noteIsHTML=false;
									showView(note,true);
									showView(webview,false);
								}
								// Setting empty text fires the TextWatcher, which writes an empty
								// row. The delete that follows then leaves the note table with no
								// rows. editNote treats no row and an empty row alike.
								note.setText("");
								noteData="";
								dbh.execSQL("delete from note");
								webview.loadUrl("about:blank");
							}
						})
						.setNegativeButton(R.string.no, null)
						.setIcon(R.drawable.info)
						.show();
			}
		});

		neu.setVisibility(View.INVISIBLE);
		// The case-insensitive "<html" test decides how the note is shown. Such notes render
		// read-only in the WebView, and the neutral button switches to the text editor. Any other
		// note uses the plain editor, with the WebView hidden.
		if (noteData.toLowerCase().contains("<html")) {
			showView(webview,true);
			// This restores the saved scroll position. The callback records every scroll, so
			// reopening the note returns to the same place.
			webview.scrollTo(0, sharedPref.getInt("noteScroll",0));
			webview.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
				@Override
				public void onScroll(int l, int t) {
					editor.putInt("noteScroll",t);
					editor.apply();
				}
			});
			webview.loadDataWithBaseURL(null,noteData,"text/html","utf-8",null);
			showView(note,false);
			noteIsHTML=true;
			neu.setText(getText(R.string.edit));
			// Edit swaps to the text editor and turns the negative button into Save. Save only
			// re-renders noteData, which the TextWatcher has already stored on every keystroke,
			// and then restores the import action.
			neu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editor.putInt("noteScroll",0);
					editor.apply();
					showView(webview,false);
					showView(note,true);
					neg.setText(getText(R.string.save));
					neg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editor.putInt("noteScroll",0);
							editor.apply();
							showView(note,false);
							webview.loadDataWithBaseURL(null,noteData,"text/html","utf-8",null);
							showView(webview,true);
							showView(note,false);
							showView(neg,false);
							showView(neu,true);
							setupImportNoteButton(neg);
						}
					});
					showView(neg,true);
					showView(neu,false);
				}
			});
			showView(neu,true);
		} else {
			showView(webview,false);
			noteIsHTML=false;
		}

		noteDialogue.show();
		stackPush("editNote");
	}
	void chooseNoteFile() {
		debug("chooseNoteFile");
		// The warning appears only once. OK records that it was shown and calls chooseNoteFile
		// again, which then goes straight to the picker.
		if (!sharedPref.getBoolean("noteWarningShown",false)) {
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.info))
					.setMessage(getText(R.string.noteWarning))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							editor.putBoolean("noteWarningShown",true);
							editor.apply();
							chooseNoteFile();
						}
					})
					.setIcon(R.drawable.info)
					.show();
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/html");
			String[] mimetypes = {"text/plain", "text/html"};
			// setType alone would offer only HTML; the extra allows plain text as well.
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
			// request code 3: note file
			startActivityForResult(intent, 3);
		}
	}

	private void importNoteFile(Uri uri, String fileName, int filesize) {
		debug("importNoteFile");
		// Files over 30*1024 = 30720 bytes are refused, with a retry that reopens the picker. A
		// file of exactly 30720 bytes is accepted.
		if (filesize>30*1024) {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(getText(R.string.error))
					.setMessage(getText(R.string.noteFileTooBig))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							chooseNoteFile();
						}
					})
					.setIcon(R.drawable.warning)
					.show();
			return;
		}

		StringBuilder text=new StringBuilder();
		InputStream in;
		try {
			in = getContentResolver().openInputStream(uri);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;

			// readLine strips line terminators, so each line gets "\n" back. CRLF files come out
			// with LF only, and a final newline is added even when the file has none.
			while( (line=br.readLine()) != null) {
				text.append(line+"\n");
			}
			br.close();
			in.close();
			noteData=text.toString();
		} catch (FileNotFoundException e) {
			errorPopup(R.string.filenotfound,e.toString());
		} catch (IOException e) {
			errorPopup(R.string.ioError,e.toString());
		}

		dbh.beginTransaction();
		dbh.execSQL("delete from note");
		ContentValues values=new ContentValues();
		values.put("note",noteData);
		dbh.insert("note",null,values);
		dbh.setTransactionSuccessful();
		dbh.endTransaction();
		// This reopens the note dialog showing the imported text. editNote does not use its
		// argument.
		editNote(dummyView);
	}

	void setupDatabase() {
		// fresh installation
		// set up initial db format
		debug("setupDatabase");
		dbh.execSQL("CREATE TABLE IF NOT EXISTS appversion(version FLOAT)");
		dbh.execSQL("INSERT INTO appversion (version) values(?)", new Object[]{appVersion.split("RC")[0]});
		dbh.execSQL("CREATE TABLE IF NOT EXISTS ratings(rating REAL,count INTEGER)");
		dbh.execSQL("CREATE TABLE IF NOT EXISTS brewery(id INTEGER NOT NULL PRIMARY KEY,"+
				"name VARCHAR NOT NULL COLLATE NOCASE,sort VARCHAR COLLATE NOCASE DEFAULT '',"+
				"redirect INTEGER DEFAULT 0,town VARCHAR DEFAULT '',"+
				"county VARCHAR DEFAULT '',country VARCHAR DEFAULT '',website VARCHAR DEFAULT '',"+
				"notes MEDIUMTEXT DEFAULT '',galsabex INTEGER DEFAULT 0,"+
				"telephone VARCHAR DEFAULT '',email VARCHAR DEFAULT '',ud1 VARCHAR DEFAULT '',"+
				"ud2 VARCHAR DEFAULT '',ud3 VARCHAR DEFAULT '',ud4 VARCHAR DEFAULT '',"+
				"quaffale INTEGER DEFAULT 0,added VARCHAR DEFAULT '',updated VARCHAR DEFAULT '',"+
				"sparkler VARCHAR DEFAULT 'undefined',cyclops INTEGER DEFAULT 0,"+
				"currently_brewing BOOLEAN DEFAULT 1,average_rating REAL default 0.0,"+
				"first_sampled INTEGER DEFAULT 0,ratebeer VARCHAR DEFAULT '',count int default 0,"+
				"toprated int default 0,secondrated int default 0)");
		dbh.execSQL("CREATE TABLE IF NOT EXISTS stats(brewerycount INTEGER DEFAULT 0,"+
				"sampledbrewerycount INTEGER DEFAULT 0,beercount INTEGER DEFAULT 0,"+
				"sampledbeercount INTEGER DEFAULT 0)");
		dbh.execSQL("CREATE TABLE IF NOT EXISTS beer(id INTEGER NOT NULL PRIMARY KEY,"+
				"name VARCHAR NOT NULL COLLATE NOCASE,sort VARCHAR COLLATE NOCASE DEFAULT '',"+
				"aka VARCHAR DEFAULT '',abv REAL,breweryid INTEGER NOT NULL,"+
				"sampled BOOLEAN DEFAULT 0,rating REAL DEFAULT -1,regularity VARCHAR DEFAULT '',"+
				"notes MEDIUMTEXT DEFAULT '',colour VARCHAR DEFAULT '',style VARCHAR DEFAULT '',"+
				"date_sampled VARCHAR DEFAULT '',container VARCHAR DEFAULT '',"+
				"sediment VARCHAR DEFAULT 'undefined',added VARCHAR DEFAULT '',updated VARCHAR DEFAULT '',"+
				"photo_path VARCHAR DEFAULT '',ud1 VARCHAR DEFAULT '',ud2 VARCHAR DEFAULT '',"+
				"ud3 VARCHAR DEFAULT '',ud4 VARCHAR DEFAULT '', where_sampled VARCHAR DEFAULT '', " +
                "picture_rotation INTEGER DEFAULT 0," +
                "collaboration1Id INTEGER DEFAULT 0,collaboration2Id INTEGER DEFAULT 0," +
                "collaboration VARCHAR default 'no',collaboration1Name VARCHAR DEFAULT '',collaboration2Name VARCHAR DEFAULT '',"+
                "hazy INTEGER DEFAULT 0)");
		dbh.execSQL("CREATE TABLE IF NOT EXISTS publist(id INTEGER PRIMARY KEY,name VARCHAR NOT NULL COLLATE NOCASE,"+
				"latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy INTEGER DEFAULT 100)");
		// All statements use IF NOT EXISTS, so running them on an existing database changes
		// nothing that is already there.
		indexTables();
		dbh.execSQL("CREATE TABLE IF NOT EXISTS note(note MEDIUMTEXT DEFAULT '')");
	}

	void firstRunSetup() {
		debug("firstRunSetup");
		// Everything from "RC" on is dropped before parsing: "2.5RC3" splits into "2.5" and "3",
		// and 2.5f is stored. A version that does not start with a number throws
		// NumberFormatException.
		String[] versionParts=appVersion.split("RC");
		float versionf=Float.parseFloat(versionParts[0]);
		editor.putFloat("currentVersion",versionf);
		editor.putBoolean("fileExtensionMessageIssued",true);

		setupDatabase();

		simpleDialogue(R.string.tip,R.string.settingsTip,R.string.gotit,R.drawable.info);
		editor.putString("configured","yes");
		editor.putInt("lastBackup",today);
		editor.apply();
		needBackup=true;
	}

	void indexTables() {
		// create indices
		debug("indexTables");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS townindex ON brewery(town COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS countyindex ON brewery(county COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS breweryindex ON brewery(name COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beeraka ON beer(aka COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS sortindex ON brewery(sort COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS countryindex ON brewery(country COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beerindex ON beer(name COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beersortindex ON beer(sort COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS brewerysortindex ON brewery(sort COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beersampled ON beer(sampled)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS breweryid ON beer(breweryid)");
        dbh.execSQL("CREATE INDEX IF NOT EXISTS collab1 ON beer(collaboration1Id)");
        dbh.execSQL("CREATE INDEX IF NOT EXISTS collab2 ON beer(collaboration2Id)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beerdatesampled ON beer(date_sampled)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS pubnames ON publist(name COLLATE NOCASE)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS publatitudes ON publist(latitude)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS publongitudes ON publist(longitude)");
		dbh.execSQL("CREATE INDEX IF NOT EXISTS beeradded ON beer(added)");
	}

	private void enableViews(View view, boolean enabled) {
		// enable or disable all views
		debug("enableViews");
		// This recurses through ViewGroups and then sets the group itself, so every descendant
		// ends with the same enabled state.
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0, j = vg.getChildCount(); i < j; i++)
			{
				View child = vg.getChildAt(i);
				enableViews(child, enabled);
			}
		}
		view.setEnabled(enabled);
	}

	public void refreshSearch(View view) {
		debug("refreshSearch");
		// when the user clicks on the refresh search icon, display the search history list
		final String[] searchStrings={"","","","","","","","","","","","","","","","","","","","","","","","","",""};
		final String[] whats=new String[15];

		// get search history into an array
		ArrayList<String> arrayList = new ArrayList<>();
		// History slots 12 down to 0 are added in that order, so list position p holds slot 12-p.
		// whats is indexed by slot, which is why the listener reads whats[12-position]. Empty
		// slots appear as blank rows.
		for (int i=12; i>=0; i--) {
			String tempSearchString=sharedPref.getString("historySearchString_"+i,"");
			arrayList.add(tempSearchString);
			whats[i]=sharedPref.getString("historySearchWhat_"+i,"brewery");
			searchStrings[i]=tempSearchString;
		}

		//add to spinner
		ArrayAdapter<String> spinnerArrayAdapter=new ArrayAdapter<>(MainActivity.this, R.layout.simple_spinner_item, arrayList);
		searchSpinner.setAdapter(spinnerArrayAdapter);

		// needed to avoid spinner's onitemselected firing when activity first loads
		firstSearchClick=true;

		// when a user clicks on an entry, the search history spinner is replaced by the text box, and the correct search what item is selected
		searchSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
			@Override
			public void onSpinnerOpened(Spinner spin) {
			}

			@Override
			public void onSpinnerClosed(Spinner spin) {
				// However the dropdown closes, the text box replaces it.
				searchSpinner.setVisibility(View.GONE);
				searchString.setVisibility(View.VISIBLE);
			}
		});

		// transfer text from search history into search string
		searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (firstSearchClick) {
					// ignore the OnItemSelected that is triggered when the activity first loads
					firstSearchClick=false;
				} else {
					// user clicked on an entry in the dropped-down spinner, so capture chosen history 
					// search string and search what
					String selectedSearchString=parent.getItemAtPosition(position).toString();
					// the list holds the history in reverse order
					String selectedSearchWhat=whats[12-position];
					searchString.requestFocus();
					searchString.setText(selectedSearchString);
					RadioButton selectedRadioButton=(RadioButton) findViewById(R.id.searchbrewery);
					searchWhat="brewery";
					// Any stored value other than "beer" or "place" falls back to brewery.
					switch (selectedSearchWhat) {
						case "beer":
							selectedRadioButton=(RadioButton) findViewById(R.id.searchbeer);
							searchWhat="beer";
							break;
						case "place":
							selectedRadioButton=(RadioButton) findViewById(R.id.searchplace);
							searchWhat="place";
					}
					selectedRadioButton.setChecked(true);
					toggleSearchWhat(selectedRadioButton);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
			// pop up the search history spinner; when an item is selected, the onItemSelected
			// event is triggered
		searchSpinner.performClick();
		searchSpinner.setVisibility(View.VISIBLE);
		searchString.setVisibility(View.GONE);
	}

	public void openSearch(View view) {
		debug("openSearch");
		// show search string entry area
		searchSpinner.setVisibility(View.GONE);
		searchString.bringToFront();
		showView(headerMenuWrapper,false);
		// An empty slot 0 means there is no history, so the refresh icon stays hidden. The
		// slide-in plays only on the change from hidden to shown, and the tip is shown once.
		if (sharedPref.getString("historySearchString_0","").equals("")) {
			showView(refreshSearch,false);
			refreshHidden=true;
		} else if (refreshHidden) {
			refreshSearch.startAnimation(slideInFromLeft);
			showView(refreshSearch,true);
			refreshHidden=false;
			if (!sharedPref.getBoolean("searchHistoryTipShown", false)) {
				simpleDialogue(R.string.tip,R.string.searchTip,R.string.gotit,R.drawable.info);
				editor.putBoolean("searchHistoryTipShown", true);
				editor.apply();
			}
		}
		hideNewBeer();
		// While search is open, the header and content are disabled and dimmed to 0.3 and 0.5
		// alpha. searchOpen records this state.
		enableViews(headerLayout, false);
		showView(searchLayout,true);
		searchString.requestFocus();
		imm.showSoftInput(searchString, InputMethodManager.SHOW_IMPLICIT);
		// The search SQL is built on the first open only.
		if (brewerySearchSql.equals("")) {
			setupSql();
		}
		enableViews(contentWrapper, false);
		contentWrapper.setAlpha((float).5);
		headerLayout.setAlpha((float).3);
		searchOpen=true;
	}

    /**
     * The column order depends on the flags. Code reading these result sets by position must
     * follow the same flags, because each disabled flag shifts every later column left.
     */
    void setupSql()
    {
    	debug("setupSQL");

    	//======================================== SETUP BREWERY SQL
        brewerySearchSql = "select id,name,redirect";
        placeSearchSql = "select id,name,redirect";

        brewerySearchSql = brewerySearchSql + ",town";
        placeSearchSql = placeSearchSql + ",town";

        brewerySearchSql = brewerySearchSql + ",county";
        placeSearchSql = placeSearchSql + ",county";

        brewerySearchSql = brewerySearchSql + ",country";
        placeSearchSql = placeSearchSql + ",country";

        if(separateCurrentAndFormerBreweries)
        {
        	brewerySearchSql = brewerySearchSql + ",currently_brewing";
        	placeSearchSql = placeSearchSql + ",currently_brewing";
        }

        brewerySearchSql = brewerySearchSql + ",average_rating";
        placeSearchSql = placeSearchSql + ",average_rating";

        brewerySearchSql = brewerySearchSql + " from brewery where sort like ?";
        // This query takes two bound arguments, one for town and one for county. The brewery query
        // takes one.
        placeSearchSql = placeSearchSql + " from brewery where (town like ? or county like ?)";

        //======================================== END SETUP BREWERY SQL

        //======================================== START SETUP BEER SQL

        beerSearchSql = "select beer.id,";
    	beerSearchSql = beerSearchSql + "brewery.name as breweryname,beer.name";
        beerSearchSql = beerSearchSql + ",beer.sort";
    	beerSearchSql = beerSearchSql + ",beer.aka";
        beerSearchSql = beerSearchSql + ",beer.rating";

        if(separateCurrentAndFormerBreweries)
        {
            beerSearchSql = beerSearchSql + ",brewery.currently_brewing";
        }

        beerSearchSql = beerSearchSql + " from beer";
        beerSearchSql = beerSearchSql + " beer join brewery brewery on beer.breweryid = brewery.id ";

        beerSearchSql = beerSearchSql + " where (beer.sort like ?";
        // This needs two bound arguments, one for sort and one for aka. The empty check stops a
        // "%" pattern from matching every beer with no aka.
        beerSearchSql = beerSearchSql + " or (beer.aka != '' and beer.aka like ?)";
        beerSearchSql = beerSearchSql + ")";

        //======================================== END SETUP BEER SQL
        //======================================== START SETUP BEERLIST SQL

        beerListSql = "select id,breweryid,name,sort,collaboration1Id,collaboration2Id";

        if(showBeerHazy)
        {
        	beerListSql = beerListSql + ",hazy";
        }

        if(show_beer_regularity)
        {
        	beerListSql = beerListSql + ",regularity";
        }

        beerListSql = beerListSql + ",abv";
        beerListSql = beerListSql + ",rating";

        if(show_beer_sampled)
        {
        	beerListSql = beerListSql + ",sampled";
        }

		beerListSql = beerListSql + ",photo_path,picture_rotation";
        beerListSql = beerListSql + ",colour";

		if(show_beer_container)
		{
			beerListSql = beerListSql + ",container";
		}

        beerListSql = beerListSql + ",aka";
		beerListSql = beerListSql + ",style";
		beerListSql = beerListSql + ",sediment";

        //======================================== END SETUP BEERLIST SQL
    }

    public void closeSearch(View view)
    {
    	debug("closeSearch");

    	{
        	// The term is read before the search box is cleared below. Only non-empty terms go
        	// into the history, lowercased.
        	String searchTerm = getTrimmed(searchString).toLowerCase();

        	if(!searchTerm.equals(""))
            {
                addSearchHistory(searchWhat, searchTerm);
            }
    	}

    	if(refreshSearchOpen)
    	{
    		refreshSearch(dummyView);
    	}

		searchString.setText("");

    	if(historyDialogue!=null)
    	{
    		historyDialogue.dismiss();
    	}

    	dismissKeyboard();

    	showView(searchWrapper,false);

    	dismissKeyboard();

    	searchString.setText("");
    	searchResultCount.setText("");
    	showView(searchResultCount,false);

        if(openSearchResults.getChildCount() > 0)
        {
            openSearchResults.removeAllViews();
        }
        if(closedSearchResults.getChildCount() > 0)
        {
            closedSearchResults.removeAllViews();
        }

        showView(headerMenuWrapper,true);

        if(searchFrameVisible)
        {
            showView(beerFilterBox,true);
        }

        // Returning from a search in brewery context restores the new-beer view that was hidden.
        if(breweryContext && !newBeerShowing)
        {
            showNewBeer();
        }

        enableViews(contentWrapper,true);
        enableViews(headerLayout,true);

        searchOpen = false;

        // This undoes the dimming applied while the search was open.
        contentWrapper.setAlpha(1.0F);
        headerLayout.setAlpha(1.0F);
    }

    public void toggleSearchWhat(View view)
    {
    	debug("toggleSearchWhat");

    	searchResultCount.setText("");
    	showView(searchResultCount,false);

    	int id = view.getId();
    	// An unrecognised id leaves searchWhat as it was, but it is still saved and the search is
    	// run again.
    	switch(id)
    	{
    	case R.id.searchbeer:
    		searchWhat = "beer";
    		break;

    	case R.id.searchbrewery:
    		searchWhat = "brewery";
    		break;

    	case R.id.searchplace:
    		searchWhat = "place";
    		break;
    	}

    	// The choice is saved so the same search type is used next time.
    	editor.putString("searchWhat",searchWhat);
        editor.apply();

        doSearch(getTrimmed(searchString));
    }

    public void _publist(View view)
    {
    	debug("_publist");

    	publist(false);
    }

    public void publist(boolean refresh)
    {
    	debug("publist");

    	breweryContext = false;

        if (newBeerShowing)
        {
            hideNewBeer();
        }

        clearTabBar();

        masterPubList = new ArrayList<>();

        // Grouping with collate nocase merges pub names that differ only in case into one row with
        // a combined count.
        final String sql = "select where_sampled,count(*) from beer where where_sampled != '' group by where_sampled collate nocase";
        Cursor cursor = dbh.rawQuery(sql, null);

		int PUBCOUNT = 0;

        // If no beer has a where_sampled value, the error dialogue is shown even when the publist
        // table holds names.
        if (cursor.moveToFirst())
        {
            do
            {
                PubInfo pubinfo = new PubInfo();
                pubinfo.name = cursor.getString(0);
                pubinfo.beerCount = cursor.getString(1);
                masterPubList.add(pubinfo);

				// Only pubs with sampled beers are counted. Pubs added from the publist table with
				// a count of "0" are in the list but not in this total.
				PUBCOUNT += 1;
            }while(cursor.moveToNext());
            cursor.close();

            // Pubs in the pub list that have no sampled beers yet
            cursor = dbh.rawQuery("select name from publist where name not in (select distinct(where_sampled) from beer)",null);
            if (cursor.moveToFirst())
            {
                do
                {
                    PubInfo pubinfo = new PubInfo();
                    pubinfo.name = cursor.getString(0);
                    pubinfo.beerCount = "0";
                    masterPubList.add(pubinfo);
                }while(cursor.moveToNext());
            }
            cursor.close();

            Collections.sort(masterPubList,new CustomComparator());

            setLayout(R.layout.publist, R.id.publistLayout);

            pubRecyclerView = (RecyclerView)findViewById(R.id.pubList);
            pubRecyclerView.setHasFixedSize(true);

            LinearLayoutManager LLM = new LinearLayoutManager(this);
            LLM.setOrientation(LinearLayoutManager.VERTICAL);
            pubRecyclerView.setLayoutManager(LLM);

            pubAdapter = new PubAdapter(masterPubList);
            pubAdapter.setLayoutManager(LLM);
            pubRecyclerView.setAdapter(pubAdapter);

			showView(filterBox,true);

			final TextView title = (TextView) findViewById(R.id.title);
			// The title is pluralised except for exactly one, e.g. "1 Pub", "0 Pubs", "3 Pubs".
			title.setText(String.valueOf(PUBCOUNT) + " Pub" + ((PUBCOUNT==1)?"":"s"));

			// This is a final copy for the anonymous TextWatcher, since PUBCOUNT is changed in the
			// loop and cannot be captured.
			final int PUBCOUNT_2 = PUBCOUNT;

            filterBox.addTextChangedListener(new TextWatcher()
        	{
        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count)
        		{
                	PubAdapter searchAdapter;

                	String searchString = s.toString().toLowerCase().trim();

                	// An empty filter puts back the filter icon and the unfiltered title count.
                	if(searchString.equals(""))
                	{
                		filterBox.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.filter,0);
                		pubAdapter = new PubAdapter(masterPubList);
                		pubRecyclerView.setAdapter(pubAdapter);
                		pubAdapter.setLayoutManager(LLM);

                		pubListFiltered = "";

						title.setText(String.valueOf(PUBCOUNT_2) + " Pub" + ((PUBCOUNT_2==1)?"":"s"));
                	}
                	else
                	{
                		filterBox.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_clear,0);
                		List<PubInfo> filteredList = new ArrayList<>();

                    	pubListFiltered = searchString;

						int SEARCHCOUNT = 0;

                		// This is a case-insensitive substring match on the pub name. The filtered
                		// adapter becomes pubAdapter.
                		for(int i=0,j=masterPubList.size(); i<j; i++)
                		{
                			if(masterPubList.get(i).name.toLowerCase().contains(searchString))
                			{
                				filteredList.add(masterPubList.get(i));
								SEARCHCOUNT += 1;
                			}
                		}

                		searchAdapter = new PubAdapter(filteredList);
                		pubAdapter = searchAdapter;

                		pubRecyclerView.setAdapter(pubAdapter);
                		pubAdapter.setLayoutManager(LLM);

						title.setText(String.valueOf(SEARCHCOUNT) + " Pub" + ((SEARCHCOUNT==1)?"":"s"));
                	}
        		}

        		@Override
        		public void afterTextChanged(Editable s) {}

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	});
            // This runs after the watcher is attached, so the previous filter text is applied
            // again and the list reopens already filtered.
            filterBox.setText(pubListFiltered);
            filterBox.setOnTouchListener(new View.OnTouchListener()
            {
            	@Override
                public boolean onTouch(View v, MotionEvent event)
                {
                	// A tap on the right-hand drawable clears the filter
                	if (event.getAction() == MotionEvent.ACTION_UP)
                	{
                		// A release inside the right padding area, which holds the drawable,
                		// counts as a tap on the clear icon.
                		if(event.getRawX() >= (filterBox.getRight()-filterBox.getTotalPaddingRight()))
                        {
                			// setText("") fires the watcher's empty-text branch first. The full
                			// master list adapter set just below then replaces whatever that
                			// branch installed.
                			filterBox.setText("");
                			filterBox.requestFocus();
                			pubAdapter = new PubAdapter(masterPubList);
        		    		pubAdapter.setLayoutManager(LLM);
        		    		pubRecyclerView.setAdapter(pubAdapter);
                            return true;
                        }
                	}
                	return false;
                }
            });

            // The saved scroll position is used only on refresh. It is reset to 0 straight after,
            // so it applies once.
            if(refresh)
            {
				LLM.scrollToPosition(publistLastPosition);
            }

            publistLastPosition = 0;

            // The tip is shown once, then the flag is stored so it does not show again.
            if(!sharedPref.getBoolean("pubTipShown",false))
            {
            	simpleDialogue(R.string.tip, R.string.pubtip, R.string.gotit, R.drawable.info);

            	editor.putBoolean("pubTipShown",true);
                editor.apply();
            }

            stackPush("publist");
        }
        else
        {
        	cursor.close();
        	simpleDialogue(R.string.error, R.string.noPubs, R.string.ok, R.drawable.warning);
        }
    }

    public void _azList(View view)
    {
    	debug("_azList");

    	azList();
    }

    public void azList()
    {
    	debug("azList");

    	if(newBeerShowing)
    	{
    		hideNewBeer();
    	}

    	dismissKeyboard();

    	Cursor cursor;

    	// The value "%" means no country filter. Any other value is compared exactly with
    	// brewery.country.
    	if(this.countryfilter.equals("%"))
    	{
    		cursor = dbh.rawQuery("select distinct(upper(substr(sort,1,1))) from brewery order by sort COLLATE UNICODE",null);
    	}
    	else
    	{
    		cursor = dbh.rawQuery("select distinct(upper(substr(sort,1,1))) from brewery where country = ? order by sort COLLATE UNICODE",new String[] {this.countryfilter});
    	}

        ArrayList<String> initials= new ArrayList<>();

        View layout = getLayoutInflater().inflate(R.layout.selectinitial, null);

        final AlertDialog a = new AlertDialog.Builder(this)
        .setView(layout)
        .setNeutralButton(getText(R.string.cancel), null)
        .show();

        GridView gridview = (GridView)layout.findViewById(R.id.gridview1);

        if(cursor.moveToFirst())
        {
            do
            {
            	initials.add(cursor.getString(0));
            }
            while(cursor.moveToNext());
        }
        cursor.close();

        gridview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, initials));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// The dialogue closes before the brewery list for the chosen letter is built.
            	a.dismiss();
                showInitial(((TextView)view).getText().toString());
            }
        });
    }

    public void showInitial(String initial)
    {
    	debug("showInitial");

        breweryContext = false;

        if (newBeerShowing)
        {
            hideNewBeer();
        }

        clearTabBar();

        dismissKeyboard();

        editor.putString("lastInitial", initial);
        editor.apply();

        setLayout(R.layout.azdialogue, R.id.azLayout);

        filterBox.setText("");
        showView(filterBox,true);
        filterBox.requestFocus();
        setClearListener(filterBox);

        ((TextView) findViewById(R.id.title)).setText(String.format("%s %s", "Breweries starting with ",	initial));

        // The closed-breweries section is hidden when current and former breweries are not being
        // shown apart.
        if((!show_brewery_currently_brewing) || (!separateCurrentAndFormerBreweries))
        {
        	showView(findViewById(R.id.closedWrap),false);
        	showView(findViewById(R.id.openBreweriesHeader),false);
        }

        String sql = "select id,name,town";

        sql = sql + ",county";
        sql = sql + ",country";

        if(separateCurrentAndFormerBreweries)
        {
        	sql = sql + ",currently_brewing";
        }

        sql = sql + ",average_rating";

        // upper(sort) is matched against the initial, which comes from the upper-cased first
        // letters offered by azList.
        sql = sql + " from brewery where upper(sort) like ?";

        if(!this.countryfilter.equals("%"))
		{
			sql = sql + " and country = ?";
		}

		sql = sql + " order by ";
        sql = sql + "upper(sort)";

        Cursor cursor;

		if(this.countryfilter.equals("%"))
		{
			// The argument count must match the placeholders: one when countryfilter is "%", two
			// when the country clause was added. For example, initial "B" binds "B%" and matches
			// sorts starting with B.
			cursor = dbh.rawQuery(sql,new String[] {initial+"%"});
		}
		else
		{
			cursor = dbh.rawQuery(sql,new String[] {initial+"%",this.countryfilter});
		}

        LinearLayout openBreweriesLines = (LinearLayout)findViewById(R.id.openBreweriesLines);
        LinearLayout closedBreweriesLines = (LinearLayout)findViewById(R.id.closedBreweriesLines);

        azItems = new ArrayList<>();

        int index = 0;

        if(cursor.moveToFirst())
        {
        	// Columns are found by name, so the optional currently_brewing column does not disturb
        	// these indexes.
        	int idColumn = cursor.getColumnIndex("id");
        	int nameColumn = cursor.getColumnIndex("name");
        	int townColumn = cursor.getColumnIndex("town");
        	int countyColumn = cursor.getColumnIndex("county");
        	int countryColumn = cursor.getColumnIndex("country");
        	int avgRatingColumn = cursor.getColumnIndex("average_rating");

        	int openBreweryCount = 0;
        	int closedBreweryCount = 0;

            do
            {
                int breweryid = cursor.getInt(idColumn);

                String name = cursor.getString(nameColumn);

                // Town, county and country are appended only when non-empty, e.g. "Name, Town,
                // Country" when county is blank.
                if(!cursor.getString(townColumn).equals(""))
                {
                    name = name + ", " + cursor.getString(townColumn);
                }

                if(!cursor.getString(countyColumn).equals(""))
                {
                    name = name + ", " + cursor.getString(countyColumn);
                }

                if(!cursor.getString(countryColumn).equals(""))
                {
                    name = name + ", " + cursor.getString(countryColumn);
                }

                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.azline, null);

                TextView azline = (TextView) view.findViewById(R.id.azline);

                azItems.add(azline);

                // getFloat returns 0 for a NULL average, so an unrated brewery stays hidden while
                // beer_ratingmin is above 0.
                Float rating = cursor.getFloat(avgRatingColumn);
                if(rating != null)
                {
                	if(rating >= beer_ratingmin)
                	{
                		name += "\n(average rating " + String.format("%.2f", rating) + ")";

                		if(showRatingbar)
                		{
                			setColourByRating(azItems.get(index),rating);
                		}
                	}
                }
                azItems.get(index).setText(name);

                azItems.get(index).setOnClickListener(new View.OnClickListener()
                {
                	@Override
                	public void onClick(View theView)
                	{
                		if(show_beer_sampled)
                		{
                			// breweryid is declared inside the loop, so each click listener keeps
                			// its own id.
                			showBrewery(breweryid, 2, 0, 0);
                		}
                		else
                		{
                			showBrewery(breweryid, 1, 0, 0);
                		}
                	}
                });

                // The && short-circuits, so the currently_brewing column is only looked up when
                // the query selected it. Without that flag the column is absent and getColumnIndex
                // would give -1.
                if((separateCurrentAndFormerBreweries) && (cursor.getInt(cursor.getColumnIndex("currently_brewing")) == 0))
                {
                	closedBreweriesLines.addView(azItems.get(index));
                	closedBreweryCount += 1;
                }
                else
                {
                	openBreweriesLines.addView(azItems.get(index));
                	openBreweryCount += 1;
                }

                // index follows the position in azItems, so azItems.get(index) is the line just
                // added.
                index += 1;
            }while(cursor.moveToNext());

            // A section header is hidden when no brewery falls into that section.
            if(separateCurrentAndFormerBreweries)
            {
            	if(openBreweryCount==0)
            	{
            		showView(findViewById(R.id.openBreweriesHeader),false);
            	}

            	if(closedBreweryCount == 0)
            	{
            		showView(findViewById(R.id.closedBreweriesHeader),false);
            	}
            }
        }
        cursor.close();

    	filterBox.addTextChangedListener(new TextWatcher()
    	{
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count)
    		{
            	// The watcher reads the azItems field on each change, so it always filters the
            	// most recently built list. The match runs against the whole displayed text,
            	// including town, county, country and rating. An empty filter shows every line.
            	final int itemCount = azItems.size();
            	String filter = s.toString().toLowerCase();

            	if(brewery_search_beginning)
            	{
            		for(int i=0; i<itemCount; i++)
                    {
                        if(azItems.get(i).getText().toString().toLowerCase().startsWith(filter))
                        {
                            showView(azItems.get(i), true);
                        }
                        else
                        {
                            showView(azItems.get(i), false);
                        }
                    }
            	}
            	else
            	{
            		for(int i=0; i<itemCount; i++)
                    {
                        if(azItems.get(i).getText().toString().toLowerCase().contains(filter))
                        {
                            showView(azItems.get(i), true);
                        }
                        else
                        {
                            showView(azItems.get(i), false);
                        }
                    }
            	}
    		}

    		@Override
    		public void afterTextChanged(Editable s) {}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    	});

        stackPush("showInitial", initial);
    }

	/**
	 * Opens the brewery editor. An ID above 0 loads that row, and an ID of 0 starts a new brewery.
	 * When usePrefs is true, field values are taken from the "breweryEditor.*" preferences
	 * instead.
	 */
	void editBrewery(final int ID,boolean usePrefs) {
		debug("editBrewery");
		String bName="",redirectId="0";
		String bSort="",bTown="",bCountry="",bCounty="",bWebsite="",bNotes="",bDates="",bPhone="",bEmail="",bRatebeer="",bUd1="",bUd2="",bUd3="",bUd4="",quaffale="0",sparkler="undefined";
		boolean brewing=true;

		String idString=Integer.toString(ID);

		// edit existing

		if (ID>0) {
			final Cursor brewery=dbh.rawQuery("select * from brewery where id="+ID,null);
			if (brewery.moveToFirst()) {
				bName=brewery.getString(brewery.getColumnIndex("name"));
				bSort=brewery.getString(brewery.getColumnIndex("sort"));
				redirectId=brewery.getString(brewery.getColumnIndex("redirect"));
				bTown=brewery.getString(brewery.getColumnIndex("town"));
				bCounty=brewery.getString(brewery.getColumnIndex("county"));
				bCountry=brewery.getString(brewery.getColumnIndex("country"));
				bWebsite=brewery.getString(brewery.getColumnIndex("website"));
				bNotes=brewery.getString(brewery.getColumnIndex("notes"));
				bPhone=brewery.getString(brewery.getColumnIndex("telephone"));
				bEmail=brewery.getString(brewery.getColumnIndex("email"));

				bUd1=brewery.getString(brewery.getColumnIndex("ud1"));
				bUd2=brewery.getString(brewery.getColumnIndex("ud2"));
				bUd3=brewery.getString(brewery.getColumnIndex("ud3"));
				bUd4=brewery.getString(brewery.getColumnIndex("ud4"));

				quaffale=brewery.getString(brewery.getColumnIndex("quaffale"));
				bRatebeer=brewery.getString(brewery.getColumnIndex("ratebeer"));
				sparkler=brewery.getString(brewery.getColumnIndex("sparkler"));

				// Only a stored 1 counts as brewing; any other value is treated as closed.
				int currently_brewing=brewery.getInt(brewery.getColumnIndex("currently_brewing"));
				brewing=currently_brewing==1;

				if (tony) {
					brewery.getString(brewery.getColumnIndex("near"));
					bDates=brewery.getString(brewery.getColumnIndex("dates"));
				}
			}
			brewery.close();
		}

		// Saved editor values replace the database values, even for an existing ID. The redirect
		// is not among them, so it still comes from the row, or is "0" for a new brewery.
		if (usePrefs) {
			bName=sharedPref.getString("breweryEditor.name","");
			bSort=sharedPref.getString("breweryEditor.sort","");

			bTown=sharedPref.getString("breweryEditor.town","");
			bCounty=sharedPref.getString("breweryEditor.county","");
			bCountry=sharedPref.getString("breweryEditor.country","");
			bWebsite=sharedPref.getString("breweryEditor.website","");

			bNotes=sharedPref.getString("breweryEditor.notes","");
			bNotes=decodeMultilineText(bNotes);

			bPhone=sharedPref.getString("breweryEditor.phone","");
			bEmail=sharedPref.getString("breweryEditor.email","");

			bUd1=sharedPref.getString("breweryEditor.ud1","");
			bUd1=decodeMultilineText(bUd1);

			bUd2=sharedPref.getString("breweryEditor.ud2","");
			bUd2=decodeMultilineText(bUd2);

			bUd3=sharedPref.getString("breweryEditor.ud3","");
			bUd3=decodeMultilineText(bUd3);

			bUd4=sharedPref.getString("breweryEditor.ud4","");
			bUd4=decodeMultilineText(bUd4);

			quaffale=sharedPref.getString("breweryEditor.quaffale","");

			bRatebeer=sharedPref.getString("breweryEditor.ratebeer","");

			sparkler=sharedPref.getString("breweryEditor.sparkler","");

			brewing=sharedPref.getBoolean("breweryEditor.brewing",true);

			if (tony) {
				bDates=sharedPref.getString("breweryEditor.dates","");
			}
		}

		editBreweryDialogue=new Dialog(this,R.style.ThemeDialogue);
		// Every way of closing the dialogue clears the "shown" flag that is set after show()
		// below.
		editBreweryDialogue.setOnDismissListener(new Dialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				editor.putBoolean("breweryEditor.shown",false);
				editor.commit();
			}
		});
		editBreweryDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
		editBreweryDialogue.setContentView(R.layout.editbrewerylayout);

		if (isFullscreen) {
			editBreweryDialogue.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// delete button

		final ImageButton delbut=(ImageButton)editBreweryDialogue.findViewById(R.id.deleteButton);

		// save button

		final ImageButton savebut=(ImageButton)editBreweryDialogue.findViewById(R.id.savebutton);

		// Delete is offered only for an existing brewery. For a new one, save stays hidden until a
		// non-empty name is typed.
		if (ID>0) {
			showView(delbut,true);
			delbut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cursor beerCursor = dbh.rawQuery("select count(*) from beer where breweryid=" + idString, null);
					beerCursor.moveToFirst();
					String beerCount = beerCursor.getString(0);
					beerCursor.close();
					String message = String.valueOf(getText(R.string.deleteBreweryText));
					// The count is compared as text, giving no extra line for "0", singular
					// wording for "1" and the number otherwise.
					if (!beerCount.equals("0")) {
						if (beerCount.equals("1")) {
							message = message + "\n\none beer may also be deleted";
						} else {
							message = message + "\n\n" + beerCount + " beers may also be deleted";
						}
					}
					AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this)
							.setTitle(getText(R.string.deleteBrewery))
							.setMessage(message)
							.setNegativeButton(R.string.no, null)
                            // positive button
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
									clearClosedBreweryBeers(idString,false);
                                    dbh.beginTransaction();
                                    // The brewery and every brewery redirecting to it are removed
                                    // in one transaction.
                                    dbh.execSQL("delete from brewery where id=" + idString);
                                    dbh.execSQL("delete from brewery where redirect=" + idString);
                                    if (tony) {
                                        dbh.execSQL("insert into tony (type,id) values('brewery',"+idString+")");
                                    }
                                    dbh.setTransactionSuccessful();
                                    dbh.endTransaction();
                                    popupMessage("brewery deleted");
                                    editBreweryDialogue.dismiss();
									editor.putBoolean("breweryEditor.shown",false);
									editor.commit();
									recreateBeerEditor();

									// History slots run from 0 to 26 inclusive, 27 in all. Any
									// slot holding the deleted id keeps its place, but its name
									// becomes "-----".
									for (int n=0;n<=26;n++) {
										int id=sharedPref.getInt("breweryHistoryId_"+n,0);
										String historyId=String.valueOf(id);
										if (historyId.equals(idString)) {
											editor.putString("breweryHistoryName_"+String.valueOf(n),"-----");
											editor.apply();
										}
									}

									needBackup=true;

									front(0,0);
                                }
                            })
                            .setIcon(R.drawable.warning);
					adb.show();
				}
            });
        } else {
			showView(savebut,false);
        }

		final TextView title=(TextView)editBreweryDialogue.findViewById(R.id.title);

		nameView=(EditText)editBreweryDialogue.findViewById(R.id.name);
		// The clash check runs only for new breweries, when the name field loses focus. LIKE
		// matches ASCII letters regardless of case, and % or _ in the name act as wildcards. "No"
		// clears the name and refocuses it; "Yes" keeps it.
		if (ID==0) {

			// new brewery so look out for possible name clash

			title.setText("New\nbrewery");
			nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					// if we've lost focus

					if (!hasFocus) {
						final EditText viewer=(EditText)v;
						String name=viewer.getText().toString().trim();

						if (!name.equals("")) {
							Cursor b=dbh.rawQuery("select count(*) from brewery where name like ?",new String[] {name});
							if (b.moveToFirst()) {
								if (b.getInt(0)>0) {
									new AlertDialog.Builder(MainActivity.this)
											.setTitle(getText(R.string.Question))
											.setMessage(getText(R.string.breweryExists))
											.setNegativeButton(R.string.no,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															viewer.setText("");
															viewer.requestFocus();
														}
													})
											.setPositiveButton(R.string.yes, null)
											.setIcon(R.drawable.warning).show();
								}
								b.close();
							}
						}
					}
				}
			});
		} else {
			title.setText(bName);
		}
		nameView.setText(bName);

		sortView=(EditText)editBreweryDialogue.findViewById(R.id.sort);
		sortView.setText(bSort);

		// The sort name follows the name only if, when the dialogue opened, it was empty or equal
		// to the name. This is decided once, so editing the sort field afterwards does not stop
		// name edits from overwriting it. For example, sort "Old Mill" with name "Old Mill"
		// follows the name, but sort "Mill, Old" stays as it is.
		boolean WANTSORTCHANGE=bSort.equals("") || bSort.equals(bName);

		// deal with name changes

		final boolean finalWANTSORTCHANGE = WANTSORTCHANGE;
		nameView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			public void onTextChanged(CharSequence s,int start,int before,int count) {
				// An empty name hides save. The title falls back to "New\nbrewery" for a new
				// brewery and is blank for an existing one.
				String name=getTrimmed(nameView);
				if (name.equals("")) {
					showView(savebut,false);
					if (idString.equals("0")) {
						title.setText("New\nbrewery");
					} else {
						title.setText("");
					}
				} else {
					showView(savebut,true);
					title.setText(name);
				}

				// keep the sort name in step with the name

				if (finalWANTSORTCHANGE) {
					sortView.setText(name);
				}
			}
		});

		isRedirect=(CheckBox)editBreweryDialogue.findViewById(R.id.redirect);
		final TextInputLayout redirectYesWrapper=(TextInputLayout)editBreweryDialogue.findViewById(R.id.redirectYesWrapper);
		final LinearLayout redirectNoWrapper=(LinearLayout)editBreweryDialogue.findViewById(R.id.redirectNoWrapper);
		redirectName=(AutoCompleteTextView)editBreweryDialogue.findViewById(R.id.redirectName);
		// This is reset on each opening so the list is populated for the current dialogue's view.
		redirectBreweryListPopulated=false;
		// A redirect of "0" means none. The field shows "Name [id]", which the save handler parses
		// back to the id, so this format must match the save handler's pattern.
		if (!redirectId.equals("0")) {
			isRedirect.setChecked(true);
			showView(redirectYesWrapper,true);
			showView(redirectNoWrapper,false);
			Cursor c=dbh.rawQuery("select name from brewery where id="+redirectId,null);
			if (c.moveToFirst()) {
				redirectName.setText(String.format("%s [%s]",c.getString(0),redirectId));
			}
			c.close();
			populateRedirectBreweryList(redirectName);
		}
		isRedirect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox isRedirect=(CheckBox)v;

				if (isRedirect.isChecked()) {

					// make sure the auto-list is populated

					if (!redirectBreweryListPopulated) {
						populateRedirectBreweryList(MainActivity.this.redirectName);
					}
					showView(redirectYesWrapper,true);
					showView(redirectNoWrapper,false);
					MainActivity.this.redirectName.requestFocus();
				} else {
					 showView(redirectNoWrapper,true);
					 showView(redirectYesWrapper,false);
				}
			}
		});

		townView=(AutoCompleteTextView)editBreweryDialogue.findViewById(R.id.town);
		ArrayList<String> townList=new ArrayList<>();
		townView.setText(bTown);
		Cursor c=dbh.rawQuery("select distinct(town) from brewery where town != '' order by town COLLATE UNICODE",null);
		if (c.moveToFirst()) {
			do {
				townList.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		ArrayAdapter<String> townAdapter=new ArrayAdapter<>(this,R.layout.custom_dropdown,townList);
		// Suggestions appear after two typed characters. The lists hold distinct non-empty values
		// already stored.
		townView.setThreshold(2);
		townView.setAdapter(townAdapter);

		countyView=((AutoCompleteTextView)editBreweryDialogue.findViewById(R.id.county));
		LinearLayout countyWrapper=(LinearLayout)editBreweryDialogue.findViewById(R.id.countywrapper);
		countyView.setText(bCounty);
		c=dbh.rawQuery("select distinct(county) from brewery where county != '' order by county COLLATE UNICODE",null);
		ArrayList<String> countyList=new ArrayList<>();
		if (c.moveToFirst()) {
			do {
				countyList.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		ArrayAdapter<String> countyAdapter=new ArrayAdapter<>(this,R.layout.custom_dropdown,countyList);
		countyView.setThreshold(2);
		countyView.setAdapter(countyAdapter);
		showView(countyWrapper,true);
		// The county is filled in on focus only when it is empty, a town is given and that town
		// maps to exactly one distinct county. If the town is ambiguous or unknown, nothing is
		// filled in.
		countyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v,boolean focus) {
				if (focus) {
					String countyName=countyView.getText().toString();
					if (countyName.equals("")) {
						String townName=townView.getText().toString();

						// if we have a townname, get corresponding county and enter here automagically

						if (!townName.equals("")) {
							String[] params=new String[1];
							params[0]=townView.getText().toString().trim();
							Cursor c=dbh.rawQuery("select distinct (county) from brewery where town=?",params);
							if (c.getCount()==1) {
								if (c.moveToFirst()) {
									countyView.setText(c.getString(0));
								}
							}
							c.close();
						}
					}
				}
			}
		});

		countryView=(AutoCompleteTextView)editBreweryDialogue.findViewById(R.id.country);
		LinearLayout countryWrapper=(LinearLayout)editBreweryDialogue.findViewById(R.id.countrywrapper);
		countryView.setText(bCountry);
		c=dbh.rawQuery("select distinct(country) from brewery where country != '' order by country",null);
		ArrayList<String> countryList=new ArrayList<>();
		if (c.moveToFirst()) {
			do {
				countryList.add(c.getString(0));
			} while (c.moveToNext());
		}
		c.close();
		ArrayAdapter<String> countryAdapter=new ArrayAdapter<>(this,R.layout.custom_dropdown,countryList);
		countryView.setThreshold(2);
		countryView.setAdapter(countryAdapter);
		showView(countryWrapper,true);
		// This follows the same rule as the county: the country is filled in only when exactly one
		// distinct country is recorded for the entered county.
		countryView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			public void onFocusChange(View v,boolean focus) {
				if (focus) {
					String countryName = countryView.getText().toString();
					if (countryName.equals("")) {
						String countyName = countyView.getText().toString();

						if (!countyName.equals("")) {
							String[] params = new String[1];
							params[0] = countyView.getText().toString().trim();
							Cursor c = dbh.rawQuery("select distinct(country) from brewery where county=?", params);
							if (c.getCount() == 1) {
								if (c.moveToFirst()) {
									countryView.setText(c.getString(0));
								}
							}
							c.close();
						}
					}
				}
			}
		});

		websiteView=(EditText)editBreweryDialogue.findViewById(R.id.url);
		websiteView.setText(bWebsite);
		TextInputLayout urlWrapper=(TextInputLayout)editBreweryDialogue.findViewById(R.id.urlwrapper);
		showView(urlWrapper,true);

		phoneView=(EditText)editBreweryDialogue.findViewById(R.id.phone);
		if (show_brewery_telephone) {
			phoneView.setText(bPhone);
			View phoneWrapper=editBreweryDialogue.findViewById(R.id.phonewrapper);
			showView(phoneWrapper,true);
		}

		emailView=(EditText)editBreweryDialogue.findViewById(R.id.email);
		if (show_brewery_email) {
			emailView.setText(bEmail);
			View emailWrapper=editBreweryDialogue.findViewById(R.id.emailwrapper);
			showView(emailWrapper,true);
		}

		quaffaleView=(EditText)editBreweryDialogue.findViewById(R.id.quaffale);
		if (show_brewery_quaffale) {
			// A stored "0" is shown as an empty field. On save, an empty field is stored as "0"
			// again, so the value round-trips.
			if (!quaffale.equals("0")) {
				quaffaleView.setText(quaffale);
			}
			LinearLayout quaffaleWrapper=(LinearLayout)editBreweryDialogue.findViewById(R.id.quaffalewrapper);
			showView(quaffaleWrapper,true);

			ImageButton quaffaleButton=(ImageButton)editBreweryDialogue.findViewById(R.id.quaffalebutton);
			quaffaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					simpleDialogue(R.string.quaffaleTitle,R.string.quaffaleInfo,R.string.ok,R.drawable.helpblack);
				}
			});
		}

		ratebeerView=(EditText)editBreweryDialogue.findViewById(R.id.ratebeer);
		if (show_brewery_ratebeer) {
			if (!bRatebeer.equals("")) {
				ratebeerView.setText(bRatebeer);
			}

			LinearLayout ratebeerWrapper=(LinearLayout)editBreweryDialogue.findViewById(R.id.ratebeerwrapper);
			showView(ratebeerWrapper,true);

			ImageButton ratebeerButton=(ImageButton)editBreweryDialogue.findViewById(R.id.ratebeerbutton);
			ratebeerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					simpleDialogue(R.string.ratebeerTitle,R.string.ratebeerInfo,R.string.ok,R.drawable.helpblack);
				}
			});
		}

		currentlyBrewingView=(CheckBox)editBreweryDialogue.findViewById(R.id.currentlyBrewing);
		// Reset on each opening. The prompt below is attached only when the brewery is brewing,
		// sampled beers are shown and at least one beer is unsampled. "Yes" sets the flag, and
		// re-checking the box clears it.
		deleteUnsampled=false;
		if (show_brewery_currently_brewing) {
			currentlyBrewingView.setChecked(brewing);

			if (brewing) {
				if (show_beer_sampled) {
					// For a new brewery, idString is "0", so this counts beers with breweryid 0.
					Cursor unsampled=dbh.rawQuery("select count(*) from beer where breweryid=? and sampled=0",new String[] {idString});
					if (unsampled.moveToFirst()) {
						if (unsampled.getInt(0) > 0) {
							final int unsampledCount=unsampled.getInt(0);
							currentlyBrewingView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (!isChecked) {
										new AlertDialog.Builder(MainActivity.this)
												.setIcon(R.drawable.info)
												.setTitle(getText(R.string.Question))
												.setMessage(String.format("You have %d unsampled beers for this brewery. Do you want to delete them now it's closed?",unsampledCount))
												.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface d, int whichButton) {
														d.dismiss();
														deleteUnsampled=false;
													}
												})
												.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface d, int whichButton) {
														d.dismiss();
														deleteUnsampled=true;
													}
												}).show();
									} else {
										deleteUnsampled=false;
									}
								}
							});
						}
					}
					unsampled.close();
				}
			}
		} else {
			showView(currentlyBrewingView,false);
		}

		sparklerView=(Spinner)editBreweryDialogue.findViewById(R.id.sparkler);
		if (show_brewery_sparkler) {
			View wrapper=editBreweryDialogue.findViewById(R.id.sparklerwrapper);
			showView(wrapper,true);
			final ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(this,R.array.sparklerOptions,R.layout.simple_spinner_item);
			sparklerView.setAdapter(adapter);
			sparklerView.setSelection(adapter.getPosition(sparkler));
		}

		datesView=(EditText)editBreweryDialogue.findViewById(R.id.dates);
		if (tony) {
			datesView.setText(bDates);
		} else {
			View wrapper=editBreweryDialogue.findViewById(R.id.dateswrapper);
			showView(wrapper,false);
		}

		// fill in notes ...

		notesView=(EditText)editBreweryDialogue.findViewById(R.id.notes);
		notesView.setText(decodeMultilineText(bNotes));
		View notesWrapper=editBreweryDialogue.findViewById(R.id.noteswrapper);
		showView(notesWrapper,true);

		ud1View=(EditText)editBreweryDialogue.findViewById(R.id.ud1);
		if (show_brewery_ud1) {
			ud1View.setText(decodeMultilineText(bUd1));
			String ud1Title=sharedPref.getString("brewery_ud1_title","user-defined 1");
			TextInputLayout wrapper=(TextInputLayout)editBreweryDialogue.findViewById(R.id.ud1wrapper);
			showView(wrapper,true);
			wrapper.setHint(ud1Title);
		}

		ud2View=(EditText)editBreweryDialogue.findViewById(R.id.ud2);
		if (show_brewery_ud2) {
			ud2View.setText(decodeMultilineText(bUd2));
			View wrapper=editBreweryDialogue.findViewById(R.id.ud2wrapper);
			showView(wrapper,true);
			String ud2Title=sharedPref.getString("brewery_ud2_title","user-defined 2");
			TextInputLayout wrapper2=(TextInputLayout)editBreweryDialogue.findViewById(R.id.ud2wrapper);
			showView(wrapper2,true);
			wrapper2.setHint(ud2Title);
		}

		ud3View=(EditText)editBreweryDialogue.findViewById(R.id.ud3);
		if (show_brewery_ud3) {
			ud3View.setText(decodeMultilineText(bUd3));
			View wrapper=editBreweryDialogue.findViewById(R.id.ud3wrapper);
			showView(wrapper,true);
			String ud3Title=sharedPref.getString("brewery_ud3_title","user-defined 3");
			TextInputLayout wrapper2=(TextInputLayout)editBreweryDialogue.findViewById(R.id.ud3wrapper);
			showView(wrapper2,true);
			wrapper2.setHint(ud3Title);
		}

		ud4View=(EditText)editBreweryDialogue.findViewById(R.id.ud4);
		if (show_brewery_ud4) {
			ud4View.setText(decodeMultilineText(bUd4));
			View wrapper=editBreweryDialogue.findViewById(R.id.ud4wrapper);
			showView(wrapper,true);
			String ud4Title=sharedPref.getString("brewery_ud4_title","user-defined 4");
			TextInputLayout wrapper2=(TextInputLayout)editBreweryDialogue.findViewById(R.id.ud4wrapper);
			showView(wrapper2,true);
			wrapper2.setHint(ud4Title);
		}

		editBreweryDialogue.show();
		// The flag is set only after show(), so it is true only while the dialogue is actually up.
		editor.putBoolean("breweryEditor.shown",true);
		editor.putInt("breweryEditor.id",ID);
		editor.commit();

		nameView.requestFocus();
		editBreweryDialogue.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// This is the brewing state when the dialogue opened. Beers are marked dead only on a
		// change from brewing at open to unchecked at save, not on every save of a closed brewery.
		final boolean CURRENTLYBREWING=brewing;

		// save button

		((ImageButton)editBreweryDialogue.findViewById(R.id.savebutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name;
				long breweryId;

				// hide the soft keyboard if an EditText has focus
				View view=editBreweryDialogue.getCurrentFocus();
				if (view!=null && view instanceof EditText) {
					InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				ContentValues breweryData=new ContentValues();

				// Trims and collapses runs of spaces, so "  Old   Mill " becomes "Old Mill".
				name=nameView.getText().toString().trim().replaceAll(" +"," ");
				if (name.equals("")) {
					errorPopup(R.string.breweryNameError,"");
				} else {

					// if this is tony do T-capitalisation

					if (tony && name.startsWith("'T")) {
						name=name.replace("'T","'t");
					}

					// The "updated" and "added" values below use latestDateMillis as it stands
					// after this call.
					formatDay("");

					breweryData.put("name",name);
					breweryData.put("updated",Long.toString(latestDateMillis));
					// Only an update carries the id, and only an insert gets "added".
					if (!idString.equals("0")) {
						breweryData.put("id", idString);
					} else {
						breweryData.put("added",Long.toString(latestDateMillis));
					}

					if (tony) {
						breweryData.put("tony", "1");
					}

					String sortName=sortView.getText().toString().trim().replaceAll(" +"," ");
					// An empty sort name falls back to the cleaned name.
					if (sortName.equals("")) {
						breweryData.put("sort",name);
					} else {
						if (tony && sortName.startsWith("'T")) {
							sortName = sortName.replace("'T", "'t");
						}
						breweryData.put("sort",sortName);
					}

					if (isRedirect.isChecked()) {

						// we are a redirect so check for redirect id in the field

						if (redirectName.getText().toString().matches(".*\\[[0-9]+\\]$")) {

							// split on the brackets to get the id, which is the last piece, as the
							// name itself may hold brackets

							String[] items = redirectName.getText().toString().trim().split("\\[|\\]");
							breweryData.put("redirect", items[items.length - 1]);

							// we need to find the redirect brewery and copy the country and currently_brewing

							Cursor b = dbh.rawQuery("select country,currently_brewing from brewery where id=" + items[items.length - 1], null);
							if (b.moveToFirst()) {
								breweryData.put("country", b.getString(0).trim().replaceAll(" +", " "));
								breweryData.put("currently_brewing", b.getString(1));
							}
							b.close();

                            dbh.beginTransaction();

							if (idString.equals("0")) {
                                breweryId = dbh.insert("brewery", null, breweryData);

								// brewery table might have changed so reinitialise autocomplete list in beer editor

								recreateBeerEditor();

							} else {
                                breweryId = dbh.update("brewery", breweryData, "id=" + idString, null);
							}

							// insert returns the new row id, or -1 on failure, and update returns
							// the number of rows changed. A value above 0 means the row was
							// written.
							if (breweryId > 0) {
								if (idString.equals("0")) {
									// A new brewery is shown by the row id returned from the
									// insert.
									showBrewery((int) breweryId, 0, 0, 0);
								} else {
									showBrewery(Integer.parseInt(idString), 0, 0, 0);
								}
                                dbh.setTransactionSuccessful();
                                dbh.endTransaction();
								editBreweryDialogue.dismiss();
								editor.putBoolean("breweryEditor.shown",false);
								editor.commit();
							} else {
								dbh.endTransaction();
								errorPopup(R.string.breweryUpdateError, "");
							}
						} else {
							errorPopup(R.string.redirectError, "");
						}
					} else {
						// A non-redirect brewery always stores redirect "0", which clears any
						// earlier redirect on update.
						breweryData.put("redirect", "0");

						if (countryView.getText().toString().equals("")) {
							errorPopup(R.string.countryEmptyError, "");
						} else {
							if (websiteView.getText().toString().equals("http://")) {
								websiteView.setText("");
							}
							if (!websiteView.getText().toString().matches("^http://.+|^https://.+|^$")) {
								errorPopup(R.string.urlError, "");
							} else {

								breweryData.put("website", websiteView.getText().toString().trim());
								breweryData.put("town", townView.getText().toString().trim().replaceAll(" +", " "));

								if (tony) {
									breweryData.put("dates", datesView.getText().toString().trim().replaceAll(" +", " "));
								}

								breweryData.put("county", countyView.getText().toString().trim().replaceAll(" +", " "));
								breweryData.put("country", countryView.getText().toString().trim().replaceAll(" +", " "));

								if (show_brewery_telephone) {
									breweryData.put("telephone", phoneView.getText().toString().trim().replaceAll(" +", " "));
								}
								if (show_brewery_email) {
									breweryData.put("email", emailView.getText().toString().trim().replaceAll(" +", " "));
								}

								if (show_brewery_ratebeer) {
									breweryData.put("ratebeer", ratebeerView.getText().toString().trim());
								}

								if (show_brewery_quaffale) {
									String value = quaffaleView.getText().toString().trim();
									if (value.equals("")) {
										value = "0";
									}
									breweryData.put("quaffale", value);
								}

								// Fields behind a show_ flag are put only when shown. On an
								// update, hidden columns keep their stored values rather than
								// being blanked.
								if (show_brewery_currently_brewing) {
									String brewing = "1";
									if (!currentlyBrewingView.isChecked()) {
										brewing = "0";
									}
									breweryData.put("currently_brewing", brewing);

									// copy currently_brewing to redirects, and mark beers dead if the brewery has just closed

									if (!idString.equals("0")) {
										// Redirects to this brewery follow its brewing state. This
										// only applies to existing breweries, since a new one has
										// no redirects yet.
										dbh.execSQL("update brewery set currently_brewing=" + brewing + " where redirect=" + idString);
										if (brewing.equals("0") && CURRENTLYBREWING) {
											if (tony) {
												dbh.execSQL("update beer set regularity='dead',tony=1 where breweryid=" + idString);
											} else {
												dbh.execSQL("update beer set regularity='dead' where breweryid=" + idString);
											}
										}
									}
								}

								if (show_brewery_sparkler) {
									breweryData.put("sparkler", sparklerView.getSelectedItem().toString());
								}

								// Notes are trimmed but keep their inner spacing. The user-defined
								// fields below also have runs of spaces collapsed.
								breweryData.put("notes", encodeMultilineText(notesView.getText().toString().trim()));

								if (show_brewery_ud1) {
									breweryData.put("ud1", encodeMultilineText(ud1View.getText().toString().trim().replaceAll(" +", " ")));
								}

								if (show_brewery_ud2) {
									breweryData.put("ud2", encodeMultilineText(ud2View.getText().toString().trim().replaceAll(" +", " ")));
								}

								if (show_brewery_ud3) {
									breweryData.put("ud3", encodeMultilineText(ud3View.getText().toString().trim().replaceAll(" +", " ")));
								}

								if (show_brewery_ud4) {
									breweryData.put("ud4", encodeMultilineText(ud4View.getText().toString().trim().replaceAll(" +", " ")));
								}

                                dbh.beginTransaction();

								if (idString.equals("0")) {
                                    breweryId = dbh.insert("brewery", null, breweryData);

									// brewery table might have changed so reinitialise autocomplete list in beer editor

									recreateBeerEditor();

								} else {
                                    breweryId = dbh.update("brewery", breweryData, "id=" + idString, null);

									// brewery table might have changed so reinitialise autocomplete list in beer editor

									recreateBeerEditor();

									// The flag is acted on only when saving an existing,
									// non-redirect brewery, and it is cleared after use so a later
									// save does not repeat it.
									if (deleteUnsampled) {
										clearClosedBreweryBeers(idString,true);
										deleteUnsampled=false;
									}
								}

								if (breweryId > 0) {
									if (idString.equals("0")) {
										showBrewery((int) breweryId, 0, 0, 0);
									} else {
										showBrewery(Integer.parseInt(idString), 0, 0, 0);
									}
									dbh.setTransactionSuccessful();
									dbh.endTransaction();
									editBreweryDialogue.dismiss();
									editor.putBoolean("breweryEditor.shown",false);
									editor.commit();
								} else {
									dbh.endTransaction();
									errorPopup(R.string.breweryUpdateError, "");
								}
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Optional fields are written only while shown, so a hidden field keeps whatever value was
	 * stored before. commit() writes synchronously.
	 */
	void saveBrewerEditorState(){
		editor.putString("breweryEditor.name",nameView.getText().toString());
		editor.putString("breweryEditor.sort",sortView.getText().toString());
		editor.putString("breweryEditor.town",townView.getText().toString());
		editor.putString("breweryEditor.county",countyView.getText().toString());
		editor.putString("breweryEditor.country",countryView.getText().toString());
		editor.putString("breweryEditor.website",websiteView.getText().toString());
		if(show_brewery_telephone) editor.putString("breweryEditor.phone",phoneView.getText().toString());
		if(show_brewery_email) editor.putString("breweryEditor.email",emailView.getText().toString());
		if(show_brewery_quaffale) editor.putString("breweryEditor.quaffale",quaffaleView.getText().toString());
		if(show_brewery_ratebeer) editor.putString("breweryEditor.ratebeer",ratebeerView.getText().toString());
		if(show_brewery_currently_brewing) editor.putBoolean("breweryEditor.brewing",currentlyBrewingView.isChecked());
		if(show_brewery_sparkler) editor.putString("breweryEditor.sparkler",sparklerView.getSelectedItem().toString());
		if(tony) editor.putString("breweryEditor.dates",datesView.getText().toString());
		editor.putString("breweryEditor.notes",encodeMultilineText(notesView.getText().toString()));
		if(show_brewery_ud1) editor.putString("breweryEditor.ud1",encodeMultilineText(ud1View.getText().toString()));
		if(show_brewery_ud2) editor.putString("breweryEditor.ud2",encodeMultilineText(ud2View.getText().toString()));
		if(show_brewery_ud3) editor.putString("breweryEditor.ud3",encodeMultilineText(ud3View.getText().toString()));
		if(show_brewery_ud4) editor.putString("breweryEditor.ud4",encodeMultilineText(ud4View.getText().toString()));
		editor.commit();
		}
	
	/**
	 * Reverses encodeMultilineText. Any literal "||" in the stored text also comes back as a
	 * newline, so the round trip is exact only for text without "||".
	 */
	String decodeMultilineText(String s){
		debug("decodeMultilineText");
		return (s.replaceAll("\\|\\|","\n"));
	}
	
	/**
	 * Stored values are kept on one line by writing each newline as "||". For example "a\nb" is
	 * stored as "a||b". The replacement escapes the pipes so they are written literally.
	 */
	String encodeMultilineText(String s){
		debug("encodeMultilineText");
		return (s.replaceAll("\n","\\|\\|"));
	}
	
	/**
	 * Lists only breweries with redirect=0, sorted case-insensitively by name, town and country.
	 * Each entry reads "Name (Town,County,Country) [id]": empty parts are skipped and spaces in
	 * the location become underscores. For example name "Red Lion", town "Bar Hill", county "",
	 * country "England", id 12 gives "Red Lion (Bar_Hill,England) [12]".
	 */
	void populateRedirectBreweryList(AutoCompleteTextView acTextView){
		debug("populateRedirectBreweryList");
		Cursor c=dbh.rawQuery("select name,town,county,country,id from brewery where redirect=0 order by upper(name) COLLATE UNICODE,upper(town) COLLATE UNICODE,upper(country) COLLATE UNICODE",null);
		List<String> list=new ArrayList<String>();
	    if (c.moveToFirst()){
	         do{
	        	 String s=c.getString(0);
	        	 String loc="";
	        	 
	        	 if(!c.getString(1).equals(""))loc=c.getString(1);
	        	 if(!c.getString(2).equals("")){
	        		 if(loc.equals(""))loc=c.getString(2);
	        		 else loc+=","+c.getString(2);
	        	 }
	        	 if(!c.getString(3).equals("")){
	        		 if(loc.equals(""))loc=c.getString(3);
	        		 else loc+=","+c.getString(3);
	        	 }
	        	 // With no town, county or country, the parentheses are left out entirely.
	        	 if(!loc.equals("")) s+=" ("+loc.replace(" ","_")+")";
	        	 list.add(s+" ["+c.getString(4)+"]");
	        	
	         } while (c.moveToNext());
	       }

    	c.close(); 
    	
		ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this, R.layout.custom_dropdown, list);
		// Suggestions appear only after two characters have been typed.
		acTextView.setThreshold(2);
		acTextView.setAdapter(arrayAdapter);
		redirectBreweryListPopulated=true;
	}
	
	/**
	 * A breweryID of 0 means the brewery is looked up from the beer. It stays 0 if the beer row is
	 * missing.
	 */
	public void _editBeer(int breweryID, final int beerID, boolean alreadySampled, final int tabNum, final float rating, final String beerName, final int recyclerINDEX){
		debug("_editBeer");
		if(breweryID==0){ // look up the brewery from the beer
			Cursor c=dbh.rawQuery("select breweryid from beer where id="+Integer.toString(beerID),null);
			breweryID = (c.moveToFirst()) ? c.getInt(0) : breweryID;
			c.close();			
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getText(R.string.edit)+" "+beerName);
		alertDialog.setIcon(R.drawable.edit);
		// breweryID is reassigned above, so the listeners capture this final copy instead.
		final int thisbreweryid=breweryID;
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.rateBeer), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
				 rateBeer(thisbreweryid, beerID,tabNum, beerName,rating,recyclerINDEX);
			} 
		});
		// The sampled shortcut is offered only for beers not yet sampled, and only when the sampled
		// field is enabled.
		if(!alreadySampled && show_beer_sampled){
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.sampled), new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
				 	dialog.dismiss();
				 	tickBeer(thisbreweryid,beerID,tabNum,recyclerINDEX);
				} 
			});
		}
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.fullEdit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			 	dialog.dismiss();
			 	editBeer(thisbreweryid,beerID,tabNum,recyclerINDEX,false);
			} 
		});
		alertDialog.show();
	}
	
	/**
	 * Trims the ends and collapses runs of spaces, not tabs, to one. For example "  Best   Bitter
	 * " gives "Best Bitter".
	 */
	String getTrimmed(String s){
		return (s.trim().replaceAll(" +", " "));
	}
	
	String getTrimmed(EditText t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	String getTrimmed(AutoCompleteTextView t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	String getTrimmed(TextView t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	/**
	 * Loads a beer, or prepares a blank one when beerID is 0, into the shared BeerEditor, then
	 * optionally overlays saved editor state. Containers and the editor are built once and reused
	 * on later calls.
	 */
	void editBeer(int breweryID, int beerID, int tabNum, int recyclerINDEX, boolean restoreSaved){
		debug("editBeer");
		if(!containersPopulated) {
			populateContainers();
			populateHexList("");
		}
		if(!beerEditorInitialised){
		    beerEditor=new BeerEditor(this);
		    beerEditor.populateColourNames();
		    beerEditorInitialised=true;
		}
		
		// reset must come before any field is filled, because every edit reuses the same editor.
		beerEditor.reset(beerID,breweryID,deviceWidth);
		// The lists start fresh on every edit so earlier entries do not carry over.
		breweryIdList=new ArrayList<Integer>();
		breweryNameList=new ArrayList<String>();
		
		deletePhotoFlag=false;
		
		String thisbeerID=Integer.toString(beerID);

		boolean thisBeerSampled=sampledByDefault;
		regularity="unknown";
		date_sampled="";
		pubAutoPopulated=false;
		
		if(beerID==0){
			if(sampledByDefault){
				date_sampled=formatDay("");
				// The timestamp is taken from latestDateMillis right after formatDay, so the pair
				// has to stay together.
				dateSampledLong=latestDateMillis;
			}
		}
		
		String beerContainerDefault=defaultContainer;

		String beerName="";
		String notes="";
		String ud1="";
		String ud2="";
		
		float beer_ABV=0;
		float rating=0;
		String ud3="";
		String ud4="";
		String beerSediment="undefined";
		String sortName="";
		String wheresampled="";

		boolean beer_hazy=false;
		
		String akaName="";
		String beerColour="";
		String beerStyle="";
		String picPath="";
		
		rotation=0;
		Cursor c;
		String breweryName="";
		String sql="select name from brewery where id="+Integer.toString(breweryID);
		c=dbh.rawQuery(sql,null);
		if (c.moveToFirst()){
			breweryName=c.getString(0);
		}
		c.close();
		
		if(beerID>0){
			sql="select * from beer where id="+thisbeerID;		
			c=dbh.rawQuery(sql,null);
		
			if (c.moveToFirst()){
					beerName=c.getString(c.getColumnIndex("name"));
					sortName=c.getString(c.getColumnIndex("sort"));
					akaName=c.getString(c.getColumnIndex("aka"));
	
					beer_ABV=c.getFloat(c.getColumnIndex("abv"));
					rotation=c.getInt(c.getColumnIndex("picture_rotation"));
					thisBeerSampled=(c.getInt(c.getColumnIndex("sampled"))==1);
					beer_hazy=(c.getInt(c.getColumnIndex("hazy"))==1);
					rating=c.getFloat(c.getColumnIndex("rating"));
					
					regularity=c.getString(c.getColumnIndex("regularity"));
					// An empty stored regularity is shown as "unknown".
					if(regularity.equals("")) regularity="unknown";
					
					notes=decodeMultilineText(c.getString(c.getColumnIndex("notes")));
					
					beerColour=c.getString(c.getColumnIndex("colour"));
					
					beerStyle=c.getString(c.getColumnIndex("style"));
					wheresampled=c.getString(c.getColumnIndex("where_sampled"));
					// Placeholder styles "select" and "undefined", in any case, are shown as an
					// empty style.
					beerStyle=(beerStyle.toLowerCase().equals("select"))?"":beerStyle; 
					beerStyle=(beerStyle.toLowerCase().equals("undefined"))?"":beerStyle; 
					date_sampled=c.getString(c.getColumnIndex("date_sampled"));
					beerContainerDefault=c.getString(c.getColumnIndex("container"));
					beerSediment=c.getString(c.getColumnIndex("sediment"));
					
					picPath=c.getString(c.getColumnIndex("photo_path"));
									
					ud1=decodeMultilineText(c.getString(c.getColumnIndex("ud1")));
					ud2=decodeMultilineText(c.getString(c.getColumnIndex("ud2")));
					ud3=decodeMultilineText(c.getString(c.getColumnIndex("ud3")));
					ud4=decodeMultilineText(c.getString(c.getColumnIndex("ud4")));
					
					beerEditor.collaboration=c.getInt(c.getColumnIndex("collaboration"));
					if(beerEditor.collaboration==1){
						beerEditor.isCollab.setChecked(true);
						showView(beerEditor.collabWrapper,true);
					}else{
						beerEditor.isCollab.setChecked(false);
						showView(beerEditor.collabWrapper,false);
					}
					
					beerEditor.collaboration1Name=c.getString(c.getColumnIndex("collaboration1Name"));
					beerEditor.collaboration2Name=c.getString(c.getColumnIndex("collaboration2Name"));
					
					beerEditor.collaboration1.setText(beerEditor.collaboration1Name);
					beerEditor.collaboration2.setText(beerEditor.collaboration2Name);
					
					beerEditor.collaboration1Id=c.getInt(c.getColumnIndex("collaboration1Id"));
					beerEditor.oldCollaboration1Id=beerEditor.collaboration1Id;
					beerEditor.collaboration2Id=c.getInt(c.getColumnIndex("collaboration2Id"));
					beerEditor.oldCollaboration2Id=beerEditor.collaboration2Id;
			}
		}else{
			// For a new beer, a brewery whose country is not one of these regions starts with
			// "bottle (type unknown)" as its container. Only countries beginning "Ireland " with a
			// space match the Ireland test.
			if(tony){
				String country="";
				String sql1="select country from brewery where id="+Integer.toString(breweryID);		
				Cursor cc=dbh.rawQuery(sql1,null);
				if (cc.moveToFirst())country=cc.getString(0);
				cc.close();
				if(!(country.equals("England")||country.equals("Scotland")||country.startsWith("Ireland ")||country.equals("Wales")||country.equals("Isle of Man")||country.equals("Channel Islands")))
					beerContainerDefault="bottle (type unknown)";
			}
		}
		c.close();
	        
	    // An empty or "0" date means not sampled, and both the text and the millisecond value are
	    // cleared.
	    if (!date_sampled.equals("") && !date_sampled.equals("0")){    	
			date_sampled=checkDateFormat(date_sampled,beerID,"beer","date_sampled");
			// dateSampledLong is copied from latestDateMillis straight after the date call, so
			// these two lines must stay in this order.
			dateSampledLong=latestDateMillis;
	    }else{
			dateSampledLong=0;
			date_sampled="";
	    }
		
	    if(beerID!=0){
		    beerEditor.breweryname.setText(getText(R.string.brewery)+": "+breweryName);
		    beerEditor.newbreweryname.setText(breweryName);		    
			beerEditor.title.setText(String.format("%s %s",getText(R.string.editing),beerName));
	    }else{
			beerEditor.title.setText("New beer");
		    beerEditor.name.requestFocus();
	    }
	
		beerEditor.name.setText(beerName);
		beerEditor.sortname.setText(sortName);	
		beerEditor.wheresampled.setText(wheresampled);

		if(useGPS && gpsAccuracy==1001) getLastLocation();
		if(useGPS) gpsConfidenceIndicator();
		
		beerEditor.aka.setText(akaName);

		// A zero ABV leaves the field blank rather than showing "0.0".
		if(beerID>0 && beer_ABV!=0)
			beerEditor.abv.setText(String.format("%s",Float.toString(beer_ABV)));
		beerEditor.datesampled.setText(date_sampled);
		beerEditor.dateSampledLong=dateSampledLong;
		
		if(show_beer_sampled) beerEditor.sampled.setChecked(thisBeerSampled);
		if(showBeerHazy) beerEditor.hazy.setChecked(beer_hazy);

		if(show_beer_regularity) beerEditor.setRegularity(regularity);		
		if(show_beer_container){
			// Sediment can be chosen only for "bottle conditioned" or "can". The check uses the
			// whole stored string, so a multi-container value does not match.
			if(beerContainerDefault.equals("bottle conditioned")||beerContainerDefault.equals("can")){
				beerEditor.sedimentwrapper.setVisibility(View.VISIBLE);
			}else{
				beerEditor.sedimentwrapper.setVisibility(View.GONE);
			}
			
			beerEditor.setSediment(beerSediment);
		}else{
			beerEditor.sedimentwrapper.setVisibility(View.GONE);
		}

		if(show_beer_container){
			// several containers are stored joined by '¬'
			String[] containerParts=beerContainerDefault.split("¬");
			for (int j=0;j<containerParts.length;j++){
				beerEditor.setContainer(containerParts[j],j);
			}
		}
			
		beerEditor.notes.setText(notes);
		if(show_beer_ud1) beerEditor.ud1.setText(ud1);
		if(show_beer_ud2){
			showView(beerEditor.ud2wrapper,true);
			beerEditor.ud2.setText(ud2);
		}
		if(show_beer_ud3) beerEditor.ud3.setText(ud3);
		if(show_beer_ud4) beerEditor.ud4.setText(ud4);
		
		beerEditor.beerColour=beerColour;
		beerEditor.style.setText(beerStyle);
		
		// A new beer uses "0.new.jpeg" here, so unsaved new beers share one file name.
		newpic=new File(getExternalFilesDir(null),thisbeerID+".new.jpeg");
		
		beerEditor.setPhotoPath(picPath);
		
		// Runs after the database values are applied, so saved editor state overrides them field
		// by field.
		if(restoreSaved){
			
			beerEditor.name.setText(sharedPref.getString("beerEditor.name",""));
			rotation=sharedPref.getInt("beerEditor.picture_rotation",0);
			beerEditor.collaboration1.setText(sharedPref.getString("beerEditor.collaboration1Text",""));
			beerEditor.collaboration2.setText(sharedPref.getString("beerEditor.collaboration2Text",""));

			// && binds tighter than ||, so the collaboration box is ticked when the saved flag is
			// 1 and the first name is non-empty, or whenever the second name is non-empty
			// regardless of the flag.
			if((sharedPref.getInt("beerEditor.collaboration",0)==1) && !sharedPref.getString("beerEditor.collaboration1Text", "").equals("")||!sharedPref.getString("beerEditor.collaboration2Text", "").equals("")){
				beerEditor.isCollab.setChecked(true);
				showView(beerEditor.collabWrapper,true);
			}else{
				beerEditor.isCollab.setChecked(false);
				showView(beerEditor.collabWrapper,false);
			}
		
			// With no saved sort name, the saved beer name is used instead.
			beerEditor.sortname.setText(sharedPref.getString("beerEditor.sort",sharedPref.getString("beerEditor.name","")));
			beerEditor.abv.setText(sharedPref.getString("beerEditor.abv",""));
			beerEditor.wheresampled.setText(sharedPref.getString("beerEditor.whereSampled",""));
			beerEditor.aka.setText(sharedPref.getString("beerEditor.aka",""));
			if(sharedPref.getInt("beerEditor.hazy",0) ==1) beerEditor.hazy.setChecked(true);
			else beerEditor.hazy.setChecked(false);
			
			if(sharedPref.getInt("beerEditor.sampled",0)==1){ 
				beerEditor.sampled.setChecked(true);
				showView(beerEditor.showIfSampled,true);	
				beerEditor.datesampled.setText(sharedPref.getString("beerEditor.dateSampled",""));
				beerEditor.dateSampledLong=sharedPref.getLong("beerEditor.dateSampledLong",0);
			}else beerEditor.sampled.setChecked(false);	
			
			String newBreweryName=sharedPref.getString("beerEditor.newBreweryName","");
			if(!newBreweryName.equals("")){
				beerEditor.newbreweryname.setText(newBreweryName);
				beerEditor.breweryname.setText(newBreweryName);
			}
			
			// Gives -1 when no rating was saved.
			rating=sharedPref.getFloat("beerEditor.rating",-1);
			
			beerEditor.setRegularity(sharedPref.getString("beerEditor.regularity","unknown"));
			beerEditor.setSediment(sharedPref.getString("beerEditor.sediment","undefined"));
			beerEditor.setContainer(sharedPref.getString("beerEditor.container","choose container"),0);
			if(!sharedPref.getString("beerEditor.container2","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container2","choose container"),1);
			if(!sharedPref.getString("beerEditor.container3","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container3","choose container"),2);
			if(!sharedPref.getString("beerEditor.container4","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container4","choose container"),3);
			if(!sharedPref.getString("beerEditor.container5","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container5","choose container"),4);

			beerEditor.notes.setText(decodeMultilineText(sharedPref.getString("beerEditor.notes","")));
			beerEditor.ud1.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud1","")));
			beerEditor.ud2.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud2","")));
			beerEditor.ud3.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud3","")));
			beerEditor.ud4.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud4","")));
				
			// A value starting with "#" is treated as a hex colour and drawn on the icon. Anything
			// else is shown as a colour name.
			beerEditor.beerColour=sharedPref.getString("beerEditor.colour","#000000ff");

			if(beerEditor.beerColour.startsWith("#")){
				beerEditor.setEditColourIconColour(beerEditor.colourIcon,beerEditor.beerColour);
				beerEditor.colourName.setVisibility(View.GONE);
				showView(beerEditor.colourName,false);
			}else{  
				beerEditor.colourName.setText(beerEditor.beerColour);
				showView(beerEditor.colourIcon,false);
			}
			beerEditor.style.setText(sharedPref.getString("beerEditor.style",""));
			
			beerEditor.wheresampled.setText(sharedPref.getString("beerEditor.whereSampled",""));
		}
		
		// Delete parameters are set only for beers that already exist.
		if(beerID>0){
				beerEditor.setDeleteParms(recyclerINDEX);
		}

		beerEditor.setRating(rating);
				
		// prepare runs last, once every field has been filled.
		beerEditor.prepare(recyclerINDEX); 
	}

	void setFirstSampled(String breweryId, long timeInMs) {
		Cursor testC;
		if (show_beer_sampled) {
			testC = dbh.rawQuery("select count(*) from beer where sampled=1 and "
					+ "(breweryid=" + breweryId + " or collaboration1Id=" + breweryId + " or collaboration2Id=" + breweryId + ")", null);
		} else {
			testC = dbh.rawQuery("select count(*) from beer where (breweryid=" + breweryId + " or collaboration1Id=" + breweryId + " or collaboration2Id=" + breweryId + ")", null);
		}

		if (testC.moveToFirst()) {
			// The count includes collaborations and, when show_beer_sampled is set, only sampled
			// beers. A count of exactly 1 means this is the brewery's first such beer, so later
			// beers never overwrite the year.
			if (testC.getInt(0) == 1) {
				// only one matching beer for this brewery - so record the year from the timestamp
				String yearString = new SimpleDateFormat("yyyy").format(new Date(timeInMs));

				// A year of 2015 or earlier is never written, and first_sampled keeps its old
				// value.
				if (Integer.parseInt(yearString) > 2015) {
					dbh.execSQL("update brewery set first_sampled=" + yearString + " where id=" + breweryId);
				}
			}
		}

		testC.close();
	}

	public void errorPopup(int title, String message) {
		debug("errorPopup");

		// The title is a string resource id joined to the message, and the dialog itself gets an
		// empty title.
		simpleDialogue("", getString(title) + ": " + message, R.string.ok, R.drawable.warning);
	}

	/**
	 * Scale the bitmap down to a reasonable size, rotating it if needed
	 */
	Bitmap resizePhoto(String bitmapPath, float scale, int width) {
		debug("resizePhoto");

		int targetWidth = (int) (width * scale);

		// only decode the file again when a different picture, or a rewritten file, is asked for
		String bitmapKey = bitmapPath + ":" + new File(bitmapPath).lastModified();
		if (!lastBitmapKey.equals(bitmapKey)) {
			lastBitmapKey = bitmapKey;
			if (new File(bitmapPath).exists()) {
				bitmapForResize = BitmapFactory.decodeFile(bitmapPath);
			} else {
				// A missing file falls back to a bundled image, so the caller still gets a picture
				// and the size fields are still refreshed.
				bitmapForResize = BitmapFactory.decodeResource(getResources(), R.drawable.file_broken);
			}
			originalBitmapHeight = bitmapForResize.getHeight();
			originalBitmapWidth = bitmapForResize.getWidth();
		}

		int displayedWidth;
		// A quarter turn puts the stored height across the screen, so that side is the one that
		// must fit the target width.
		if (rotation != 90 && rotation != -90) {
			displayedWidth = originalBitmapWidth;
		} else {
			displayedWidth = originalBitmapHeight;
		}

		int divisor = 1;
		if (displayedWidth > targetWidth) {
			divisor = Math.round((float) displayedWidth / targetWidth);
		}

		// The same divisor is applied to both sides, so the aspect ratio is kept. Because it only
		// ever divides, a picture narrower than the target is never enlarged. For example,
		// 4000x3000 with a target of 1000 gives divisor 4 and 1000x750. A picture 1500 wide rounds
		// 1.5 up to divisor 2 and ends up 750 wide.
		int newHeight = originalBitmapHeight / divisor;
		int newWidth = originalBitmapWidth / divisor;

		Bitmap scaled = Bitmap.createScaledBitmap(bitmapForResize, newWidth, newHeight, false);

		// Rotation is done after scaling, so the matrix works on the smaller bitmap. The angle
		// comes from the rotation field at call time and is not part of the cache key, so one
		// cached picture can come back at different angles.
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);
		}

		return scaled;
	}

	/**
	 * Detect whether a colour is light, so that a dark contrasting colour is needed
	 */
	boolean contrastColourDark(String colour) {
		// Expects a leading '#' followed by three or six hex digits. A string shorter than four
		// characters fails in substring.
		debug("contrastColourDark");

		// expand short form (#rgb) to #rrggbb
		if (colour.length() < 7) {
			String red = colour.substring(1, 2);
			String green = colour.substring(2, 3);
			String blue = colour.substring(3, 4);
			colour = "#" + red + red + green + green + blue + blue;
		}

		long red = Long.parseLong(colour.substring(1, 3), 16);
		long green = Long.parseLong(colour.substring(3, 5), 16);
		long blue = Long.parseLong(colour.substring(5, 7), 16);

		// This inverts the weighted luminance, so a result under 0.5 means a light colour. For
		// example, "#fff" expands to "#ffffff", gives luminance 1.0 and 1 - 1.0 = 0, so true.
		// "#000080" gives about 1 - 0.057 = 0.943, so false.
		return 1.0 - (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0 < 0.5;
	}

	/**
	 * The main brewery tab/beer selection screen
	 *
	 * @param thisid       brewery id
	 * @param tabnumber    requested tab
	 * @param thisredirect brewery redirect
	 * @param sublist      sub list passed to the brewery tabs
	 **/
	void showBrewery(final int thisid, int tabnumber, final int thisredirect, final int sublist) {
		debug("showBrewery");

		dismissKeyboard();

		breweryContext = true;
		masterBeerList = null;

		// Resetting to -1 lets the programmatic click at the end run in full, without returning
		// early and without a slide animation.
		lastTabTapped = -1;

		final String THISID = Integer.toString(thisid);

		// The visit count is bumped before the redirect is followed, so both a redirected brewery
		// and its target are counted.
		dbh.execSQL("update brewery set count=count+1 where id=" + THISID);

		// Only a call with thisredirect of 0 follows redirects. The recursive call passes the
		// original id as thisredirect, so at most one hop is taken even if the target redirects
		// again.
		if (thisredirect == 0) {
			Cursor check = dbh.rawQuery("select redirect from brewery where id=?", new String[]{THISID});
			if (check.moveToNext()) {
				int BREWERY_REDIRECT = check.getInt(0);
				if (BREWERY_REDIRECT > 0) {
					check.close();
					showBrewery(BREWERY_REDIRECT, tabnumber, thisid, sublist);
					return;
				} else {
					check.close();
				}
			} else {
				check.close();
				// An unknown id leaves the current screen as it was.
				return;
			}
		}

		Cursor c;

		if (tony) {
			c = dbh.rawQuery("select name,currently_brewing,average_rating,dates from brewery where id=?", new String[]{THISID});
		} else {
			c = dbh.rawQuery("select name,currently_brewing,average_rating from brewery where id=?", new String[]{THISID});
		}

		final String breweryName;
		final boolean currently_brewing;
		final int tab;
		String breweryDates = "";

		if (c.moveToFirst()) {
			breweryName = c.getString(0);
			currently_brewing = c.getInt(1) != 0;
			breweryTabs = new BreweryTabs(thisid, sublist, currently_brewing, tabnumber);
			tab = breweryTabs.getActiveTab();

			storeHistory(breweryName, thisid);

			if (tony) {
				breweryDates = c.getString(3);
			}
		} else {
			c.close();
			return;
		}
		c.close();

		final String THISREDIRECT = Integer.toString(thisredirect);

		if (!newBeerShowing) {
			showNewBeer();
		}

		// The add button uses the tab that BreweryTabs reports as active, not the info tab forced
		// for a brewery with no beers.
		addBeerFloater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editBeer(thisid, 0, tab, -1, false);
			}
		});

		setLayout(R.layout.brewerybeerlist2, R.id.beerlistLayout);

		beerScroller = (ScrollView) findViewById(R.id.beerScroller);
		breweryBeerList = (RecyclerView) findViewById(R.id.beerList);

		breweryDetailLayout = (ScrollView) findViewById(R.id.breweryDetail);

		breweryBeerList.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
		breweryBeerList.setLayoutManager(mLayoutManager);

		// Ratings are worked out once per brewery and shared by every tab. With the rating bar
		// off, the tabs get five zeros.
		final int[] RATINGS = showRatingbar ? calculateRatingBar(thisid) : new int[5];

		// Built once and captured by every list tab. Each tab passes its own number to
		// populateBeerLines along with this query.
		final String sql = beerListSql + " from beer where breweryid=" + THISID + " " +
				"or collaboration1Id=" + THISID
				+ " or collaboration2Id=" + THISID
				+ " order by upper(sort) COLLATE UNICODE";

		if (tony && !breweryDates.equals("")) {
			breweryNameView.setText(String.format("%s (%s)", breweryName, breweryDates));
		} else {
			breweryNameView.setText(breweryName);
		}

		showView(breweryNameView, true);

		int tabToShow = tab;

		Cursor c2 = dbh.rawQuery("select count(*) from beer where breweryid=" + THISID + " or collaboration1Id=" + THISID + " " +
				"or collaboration2Id=" + THISID, null);
		// count(*) always returns one row, so a "0" here means the brewery has no beers of its own
		// and no collaborations.
		if (c2.moveToFirst() && c2.getString(0).equals("0")) {
			// a brewery with no beers opens on the info tab
			tabToShow = 0;
		}
		c2.close();

		breweryTabs.getTab("info").setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				if (lastTabTapped == 0) {
					return;
				}

				breweryTabs.setActiveTab("info");

				showView(filterBox, false);
				searchFrameVisible = false;

				showView(breweryBeerList, false);
				showView(breweryDetailLayout, true);

				showBreweryDetail(thisid, thisredirect);

				if (lastTabTapped > -1) {
					contentWrapper.startAnimation(slideInFromLeft);
				}

				lastTabTapped = 0;

				// The stack entry records the brewery, the tab number and the redirect, so going
				// back reopens this same tab.
				stackPush("showBrewery", THISID, "0", THISREDIRECT, "0");
			}
		});

		LinearLayout tabButton = breweryTabs.getTab("all");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				if (lastTabTapped == 1) {
					return;
				}

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);
				breweryTabs.setActiveTab("all");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}
				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 1, RATINGS, "all", breweryName);

				// Slide direction compares the previous tab number with this one. A value of -1
				// means no tab was showing before, so no animation plays.
				if (lastTabTapped > -1) {
					if (lastTabTapped < 1) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 1;

				stackPush("showBrewery", THISID, "1", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("sampled");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();
				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 2) {
					return;
				}

				breweryTabs.setActiveTab("sampled");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}
				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 2, RATINGS, "sampled", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 2) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 2;

				stackPush("showBrewery", THISID, "2", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("regular");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 3) {
					return;
				}

				breweryTabs.setActiveTab("regular");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 3, RATINGS, "regular", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 3) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 3;

				stackPush("showBrewery", THISID, "3", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("irregular");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 4) {
					return;
				}

				breweryTabs.setActiveTab("irregular");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 4, RATINGS, "irregular", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 4) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 4;

				stackPush("showBrewery", THISID, "4", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("other");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 5) {
					return;
				}

				breweryTabs.setActiveTab("other");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 5, RATINGS, "other", breweryName);

				if (lastTabTapped > -1) {
					contentWrapper.startAnimation(slideInFromRight);
				}

				lastTabTapped = 5;

				stackPush("showBrewery", THISID, "5", THISREDIRECT, "0");
			}
		});

		// performClick runs the matching listener above, which fills the view and pushes the stack
		// entry. A value outside 0 to 5 shows no tab.
		switch (tabToShow) {
			case 0:
				breweryTabs.getTab("info").performClick();
				break;
			case 1:
				breweryTabs.getTab("all").performClick();
				break;
			case 2:
				breweryTabs.getTab("sampled").performClick();
				break;
			case 3:
				breweryTabs.getTab("regular").performClick();
				break;
			case 4:
				breweryTabs.getTab("irregular").performClick();
				break;
			case 5:
				breweryTabs.getTab("other").performClick();
				break;
		}
	}

	void dismissKeyboard() {
		debug("dismissKeyboard");

		View view = getCurrentFocus();
		// The keyboard is only hidden when an EditText holds focus.
		if (view != null && view instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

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
            Button redirectButton=findViewById(R.id.editredirectbutton);
            showView(redirectButton,true);
            redirectButton.setOnClickListener(new View.OnClickListener() {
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
            TITLE.setText("");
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
        } else {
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
        if (!publistPopulated) populatePublist();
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
            c.close();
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

    // Filtering beers
    public void filterBeerLines(int breweryid, boolean currently_brewing, int tabnumber, int[] ratingCounts, String category){
        // Needs masterBeerList to be set. category should be "all", "sampled", "regular",
        // "irregular" or "other"; any other value gives an empty list. index is renumbered from 1
        // in the shared BeerInfo objects.
        BEERLIST = new ArrayList<>();
        int count=0;
        int beerlinessize = masterBeerList.size();
        for(int i=0; i< beerlinessize ; i++) {
            BeerInfo thisbeer = masterBeerList.get(i);
            // "irregular" also takes seasonal beers, and "other" takes dead and unknown ones. An
            // empty regularity is stored as "unknown" at load time, so such beers land under
            // "other".
            if(category.equals("all") || (category.equals("sampled") && thisbeer.sampled==1) || (category.equals("regular") && thisbeer.regularity.equals("regular")) || (category.equals("irregular") && (thisbeer.regularity.equals("irregular") || thisbeer.regularity.equals("seasonal"))) || (category.equals("other") && (thisbeer.regularity.equals("dead") || thisbeer.regularity.equals("unknown")))) {
                count++;
                thisbeer.index = count;
                BEERLIST.add(thisbeer);
            }
        }
        beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
        beerAdapter.setTab(tabnumber);
        breweryBeerList.setAdapter(beerAdapter);
        // prompt for using the filter box on large lists
        if(count > 6) {
            if (!sharedPref.getBoolean("beerTipShown", false)) {
                simpleDialogue(R.string.tip, R.string.beerTip, R.string.gotit, R.drawable.info);
                editor.putBoolean("beerTipShown", true);
                editor.apply();
                needBackup = true;
            }
        }
        // filter box unnecessary for short lists
        if(count > 24) {
            showView(filterBox, true);
            searchFrameVisible = true;
            filterBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release at or beyond the right-hand padding, where the compound
                        // drawable sits, counts as a tap on the clear icon.
                        if (event.getRawX() >= (filterBox.getRight() - filterBox.getTotalPaddingRight())) {
                            // clear the filter
                            filterBox.setText("");
                            // reset the list
                            if(!BEERLIST.get(0).isHeader) beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
                            breweryBeerList.setAdapter(beerAdapter);
                            return true;
                        }
                    }
                    return false;
                }
            });
            filterBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The watcher stays on the shared filter box after the brewery page is left,
                    // when BEERLIST may be empty (newList clears it, and the next brewery page
                    // clears the box before its list is built). There is then nothing to filter.
                    if(BEERLIST.isEmpty()) return;
                    // Lowercased and trimmed so it can be compared against lc, which holds the
                    // lowercased name.
                    String query = charSequence.toString().toLowerCase().trim();
                    if(query.equals("")){
                        filterBox.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.filter, 0);
                        if(breweryContext && !BEERLIST.get(0).isHeader) beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
                        breweryBeerList.setAdapter(beerAdapter);
                    } else {
                        filterBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                        List<BeerInfo> results = new ArrayList<>();
                        // A header row at position 0 is removed from BEERLIST itself, not from a
                        // copy. An empty BEERLIST returned above, so get(0) has an element.
                        if(BEERLIST.get(0).isHeader) BEERLIST.remove(0);
                        int size = BEERLIST.size();
                        int count = 0;
                        if (beer_search_beginning){
                            for(int j=0;j<size;j++) {
                                if (BEERLIST.get(j).lc.startsWith(query)) {
                                    BeerInfo thisBeer = BEERLIST.get(j);
                                    count++;
                                    thisBeer.index = count;
                                    results.add(thisBeer);
                                }
                            }
                        } else {
                            for(int j=0;j<size;j++) {
                                if (BEERLIST.get(j).lc.contains(query)) {
                                    BeerInfo thisBeer = BEERLIST.get(j);
                                    count++;
                                    thisBeer.index = count;
                                    results.add(thisBeer);
                                }
                            }
                        }
                        beerAdapter = new BeerAdapter(results, true, true, false);
                        breweryBeerList.setAdapter(beerAdapter);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        } else {
            showView(filterBox, false);
            searchFrameVisible = false;
        }
    }

    // Gets the items in the beer lists
    public void populateBeerLines(String query, int breweryid, boolean currently_brewing, int tabnumber, int[] ratingCounts, String category, String filler){
        // Only the first call reads the database. Later calls go straight to filterBeerLines, so
        // query and breweryid are then ignored. The query must select from "beer" for the alias
        // rewrite below to apply.
        debug("populateBeerLines");
        breweryBeerItems = new ArrayList<>();

        // if the master list is already set up, just use that
        if(masterBeerList != null){
            filterBeerLines(breweryid, currently_brewing, tabnumber, ratingCounts, category);
            return;
        }

        // first run, fill the master list
        masterBeerList = new ArrayList<>();

        boolean needsAlphanumSort = false;
        Cursor cursor, cursor2;
        int len;
        String bid = Integer.toString(breweryid);

        // aka adjustments
        cursor = dbh.rawQuery("select count(*) from beer where (breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid +") and aka !=''", null);
        int num_beers = 0;
        cursor2 = dbh.rawQuery("select count(*) from beer where breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid, null);
        if(cursor2.moveToFirst()) num_beers = cursor2.getInt(0);
        // Aliases are expanded only when at least one beer of this brewery or its collaborations
        // has an aka and there are more than 5 such beers in total.
        if(cursor.moveToFirst() && cursor.getInt(0)>0 && num_beers > 5) {
            String new_name, new_aka;
            // Adds the two marker columns and reads from the temporary table. This only matches "
            // from beer " with single spaces on both sides; otherwise the query is left unchanged,
            // and isaka and hasaka are absent from its result.
            query = query.replace(" from beer ", ",isaka,hasaka from beerholder ");
            String[] new_akas;
            String this_name;
            // The drop, create and alias inserts commit together, and the temporary table is
            // recreated on every load.
            dbh.beginTransaction();
            dbh.execSQL("drop table if exists beerholder");
            // This column list must match the ContentValues keys used for the alias rows below.
            dbh.execSQL("create temporary table beerholder as select id,name,sort,regularity,abv,rating,sampled,photo_path,picture_rotation,colour,container,aka,style,breweryid,sediment,hazy,collaboration1Id,collaboration2Id from beer where breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid);
            // Copied rows default to isaka=0; hasaka marks an original that has aliases.
            dbh.execSQL("alter table beerholder add column isaka int default 0");
            dbh.execSQL("alter table beerholder add column hasaka int default 0");
            cursor.close();
            cursor = dbh.rawQuery("select * from beerholder where aka != ''", null);
            if(cursor.moveToFirst()){
                int idCol = cursor.getColumnIndex("id");
                int nameCol = cursor.getColumnIndex("name");
                int regCol = cursor.getColumnIndex("regularity");
                int abvCol = cursor.getColumnIndex("abv");
                int ratCol = cursor.getColumnIndex("rating");
                int samCol = cursor.getColumnIndex("sampled");
                int picCol = cursor.getColumnIndex("photo_path");
                int roCol = cursor.getColumnIndex("picture_rotation");
                int colCol = cursor.getColumnIndex("colour");
                int contCol = cursor.getColumnIndex("container");
                int styleCol = cursor.getColumnIndex("style");
                int brewCol = cursor.getColumnIndex("breweryid");
                int sedCol = cursor.getColumnIndex("sediment");
                int akaCol = cursor.getColumnIndex("aka");
                int hazyCol = cursor.getColumnIndex("hazy");
                int col1Col = cursor.getColumnIndex("collaboration1Id");
                int col2Col = cursor.getColumnIndex("collaboration2Id");
                do{
                    this_name = cursor.getString(nameCol);
                    dbh.execSQL("update beerholder set hasaka=1 where id="+cursor.getString(idCol));
                    // Each alias becomes its own row, and the aka text of that row lists the real
                    // name in the alias's place. For example, name "A" with aka "B, C" gives a row
                    // named B with aka "A, C" and a row named C with aka "B, A".
                    new_akas = cursor.getString(akaCol).split(",");
                    len = new_akas.length;
                    for(int h=0;h<len;h++) new_akas[h] = new_akas[h].trim();
                    for(int j=0;j<len;j++){
                        new_name = new_akas[j];
                        new_aka = "";
                        for(int k=0;k<len;k++){
                            if(k>0) new_aka += ", ";
                            if(k==j){
                                new_aka += this_name;
                            } else {
                                new_aka += new_akas[k];
                            }
                        }
                        final ContentValues cv = new ContentValues();
                        // Alias rows keep the original id, so id is not unique in beerholder;
                        // isaka=1 is what tells the copies apart.
                        cv.put("id", cursor.getInt(idCol));
                        cv.put("name", new_name);
                        // The sort key is the alias, so each alias row sorts under its own name
                        // rather than beside the original.
                        cv.put("sort", new_name);
                        cv.put("regularity", cursor.getString(regCol));
                        cv.put("abv", cursor.getString(abvCol));
                        cv.put("rating", cursor.getFloat(ratCol));
                        cv.put("sampled", cursor.getInt(samCol));
                        cv.put("photo_path", cursor.getString(picCol));
                        cv.put("hazy", cursor.getInt(hazyCol));
                        cv.put("picture_rotation", cursor.getString(roCol));
                        cv.put("colour", cursor.getString(colCol));
                        cv.put("container", cursor.getString(contCol));
                        cv.put("aka", new_aka);
                        cv.put("style", cursor.getString(styleCol));
                        cv.put("breweryid", cursor.getInt(brewCol));
                        cv.put("sediment", cursor.getString(sedCol));
                        cv.put("collaboration1Id", cursor.getString(col1Col));
                        cv.put("collaboration2Id", cursor.getString(col2Col));
                        cv.put("isaka", "1");
                        dbh.insert("beerholder", null, cv);
                    }
                } while (cursor.moveToNext());
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        cursor.close();
        cursor2.close();
        cursor2 = dbh.rawQuery(query, null);
        // populate the master list
        if(cursor2.moveToFirst()){
            int nameCol = cursor2.getColumnIndex("name");
            int breweryCol = cursor2.getColumnIndex("breweryid");
            int regCol = cursor2.getColumnIndex("regularity");
            int abvCol = cursor2.getColumnIndex("abv");
            int ratCol = cursor2.getColumnIndex("rating");
            int samCol = cursor2.getColumnIndex("sampled");
            int picCol = cursor2.getColumnIndex("photo_path");
            int colCol = cursor2.getColumnIndex("colour");
            int contCol = cursor2.getColumnIndex("container");
            int akaCol = cursor2.getColumnIndex("aka");
            int styleCol = cursor2.getColumnIndex("style");
            int sedCol = cursor2.getColumnIndex("sediment");
            int idCol = cursor2.getColumnIndex("id");
            int roCol = cursor2.getColumnIndex("picture_rotation");
            int isakaCol = cursor2.getColumnIndex("isaka");
            int hasakaCol = cursor2.getColumnIndex("hasaka");
            int hazyCol = cursor2.getColumnIndex("hazy");
            int col1Col = cursor2.getColumnIndex("collaboration1Id");
            int col2Col = cursor2.getColumnIndex("collaboration2Id");
            int sortCol = cursor2.getColumnIndex("sort");
            BeerInfo thisbeer;
            do{
                thisbeer = new BeerInfo();
                // getColumnIndex returns -1 when the query was not rewritten to read beerholder,
                // and the flags then keep their BeerInfo defaults.
                if(isakaCol > -1) thisbeer.isAKA = cursor2.getInt(isakaCol);
                if(hasakaCol > -1) thisbeer.hasAKA = cursor2.getInt(hasakaCol);
                thisbeer.currently_brewing = currently_brewing;
                thisbeer.id = cursor2.getInt(idCol);
                thisbeer.breweryid = cursor2.getInt(breweryCol);
                thisbeer.tabnumber = tabnumber;
                thisbeer.name = cursor2.getString(nameCol);
                thisbeer.sort = cursor2.getString(sortCol);
                // A single name containing a digit makes the whole list be re-sorted with
                // AlphanumComparator, replacing the query's order.
                if(thisbeer.name.matches(".*\\d.*")) needsAlphanumSort = true;
                thisbeer.hazy = (cursor2.getInt(hazyCol)==1);
                thisbeer.lc = thisbeer.name.toLowerCase();
                int collaborationInt = cursor2.getInt(col1Col);
                // When this page's brewery is the collaborator, the beer's own brewery is named
                // instead, so the partner shown is always the other brewery.
                if(collaborationInt > 0){
                    if(collaborationInt == breweryid) cursor = dbh.rawQuery("select name from brewery where id="+ thisbeer.breweryid, null);
                    else cursor = dbh.rawQuery("select name from brewery where id="+ collaborationInt, null);
                    if(cursor.moveToFirst()){
                        thisbeer.collaboration1Name = cursor.getString(0);
                    }
                    cursor.close();
                }
                collaborationInt = cursor2.getInt(col2Col);
                thisbeer.thisBreweryid = breweryid;
                if(collaborationInt > 0){
                    if(collaborationInt == breweryid) cursor = dbh.rawQuery("select name from brewery where id="+ thisbeer.breweryid, null);
                    else cursor = dbh.rawQuery("select name from brewery where id="+ collaborationInt, null);
                    if(cursor.moveToFirst()){
                        thisbeer.collaboration2Name = cursor.getString(0);
                    }
                    cursor.close();
                }
                if(show_beer_regularity && regCol > -1){
                    thisbeer.regularity = cursor2.getString(regCol);
                    // An empty regularity becomes "unknown" so the "other" category can catch it.
                    // This happens only when show_beer_regularity is set.
                    if(thisbeer.regularity.equals("")) thisbeer.regularity = "unknown";
                }
                thisbeer.text = "";
                if(abvCol > -1) {
                    float abv = cursor2.getFloat(abvCol);
                    if (abv != 0) {
                        // Kept on the row too, since the adapter rebuilds the text from it once
                        // the text is cleared.
                        thisbeer.abv = Float.toString(abv);
                        // Values over 1000 are treated as original gravity, with no % sign. For
                        // example, 4.5 gives " 4.5%" and 1045 gives " OG  1045.0". A value of
                        // exactly 1000 gets neither mark, and 0 shows nothing.
                        if (abv > 1000) thisbeer.text += " OG ";
                        thisbeer.text += " " + Float.toString(abv);
                        if (abv < 1000) thisbeer.text += "%";
                    }
                }
                if(ratCol > -1) {
                    float rating = cursor2.getFloat(ratCol);
                    thisbeer.rating = rating;
                    // The rating is always stored, but it is shown only when it is at least
                    // beer_ratingmin. In integer mode it is floored, so 7.8 shows as "7". With
                    // tony set, the scale is /10 whatever BEER_RATINGMAX holds.
                    if (rating >= beer_ratingmin) {
                        String ratingout;
                        if (beer_rating_integer) ratingout = Integer.toString((int) Math.floor(rating));
                        else ratingout = Float.toString(rating);
                        if (tony) thisbeer.text += " (" + ratingout + "/10)";
                        else thisbeer.text += " (" + ratingout + "/" + BEER_RATINGMAX + ")";
                    }
                }
                // sampled is read only when show_beer_sampled is set, and the "sampled" category
                // depends on it.
                if(show_beer_sampled && samCol > -1) thisbeer.sampled = cursor2.getInt(samCol);
                if(picCol > -1) {
                    thisbeer.photoPath = cursor2.getString(picCol);
                    // The rotation column is assumed to exist whenever photo_path does.
                    thisbeer.rotation = cursor2.getInt(roCol);
                }
                if(colCol > -1) thisbeer.colour = cursor2.getString(colCol);
                if(show_beer_container && contCol > -1) {
                    String containerText = cursor2.getString(contCol);
                    // Several containers are stored in one column, separated by U+00AC.
                    // thisbeer.container needs at least as many slots as there are parts.
                    if(containerText.contains("\u00ac")) {
                        String[] containerParts = containerText.split("\u00ac");
                        len = containerParts.length;
                        for (int i = 0; i < len; i++) thisbeer.container[i] = containerParts[i];
                    } else {
                        thisbeer.container[0] = cursor2.getString(contCol);
                    }
                }
                if(akaCol > -1) thisbeer.aka = cursor2.getString(akaCol);
                if(styleCol > -1) thisbeer.style = cursor2.getString(styleCol);
                if(sedCol > -1) thisbeer.sediment = cursor2.getString(sedCol);
                masterBeerList.add(thisbeer);
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        if(needsAlphanumSort) Collections.sort(masterBeerList, new AlphanumComparator());
        filterBeerLines(breweryid, currently_brewing, tabnumber, ratingCounts, category);
    }

    /**
     * Returns a new bitmap with the same config. Pixels exactly equal to the colour from "#0000ff"
     * become imgColour, and pixels with any other value, including blended edge pixels, are kept.
     * The source bitmap is left unchanged. This uses width*height ints of working memory.
     */
    Bitmap changeColour(Bitmap srcBitmap, int imgColour){
        debug("changeColour");
        int[] rgbImage;
        int conColour = colourToInt("#0000ff");
        int conWidth = srcBitmap.getWidth();
        int conHeight = srcBitmap.getHeight();
        int conPixels = conWidth * conHeight;
        Bitmap destBitmap;

        rgbImage = new int[conPixels];

        // Convert image to recolour to int[]
        srcBitmap.getPixels(rgbImage, 0, conWidth, 0, 0, conWidth, conHeight);

        destBitmap = Bitmap.createBitmap(conWidth, conHeight, srcBitmap.getConfig());

        for(int y=0;y<conHeight;y++){
            for(int x=0;x<conWidth;x++) {
                // Row-major index with a stride of conWidth, matching the getPixels call.
                int pos = y*conWidth + x;
                if(rgbImage[pos] == conColour) rgbImage[pos] = imgColour;
            }
        }

        destBitmap.setPixels(rgbImage, 0, conWidth, 0, 0, conWidth, conHeight);

        return destBitmap;
    }

    public void export(View item) {
        debug("export");
        // Flushed first so that either export includes pending writes.
        dbFlush();
        if(newBeerShowing) hideNewBeer();
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.exportblack)
                .setTitle("Export beers & breweries")
                .setMessage("You have two backup options.\n\nFull database export: use this to take a security backup of your beers, breweries and settings. It can be used to restore the database on this device if something goes wrong, or to transfer it to another copy of Galsabex mobile on another device.\n\nCSV export: this extracts your beers and breweries to a CSV (comma separated value) file, which you can use to import your beers into another program, such as a spreadsheet.")
                .setPositiveButton("Take a backup of your database with a full database export", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chooseExportMethod();
                    }
                })
                .setNeutralButton(getText(R.string.cancel), null)
                .setNegativeButton("Export a CSV copy of your beers and breweries", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int hasPermission;
                        // Before API 23, permissions are granted at install, so the write check is
                        // treated as passed.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
                        } else {
                            hasPermission = PackageManager.PERMISSION_GRANTED;
                        }
                        if(hasPermission != PackageManager.PERMISSION_GRANTED){
                            // The permission is requested, after the rationale dialog if one is due, with
                            // request code 2, the same code the database export uses.
                            if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getText(R.string.permissionNeeded))
                                        .setMessage(getText(R.string.writeExternalReason))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                                            }
                                        })
                                        .setIcon(R.drawable.info)
                                        .show();
                            } else ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                        } else {
                            launchCSVExportPicker();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks where to send the full export. The checkbox decides whether pictures are included, and
     * it is read when either button is pressed.
     */
    void chooseExportMethod() {
        debug("chooseExportMethod");
        LayoutInflater inflater = getLayoutInflater();
        // A null parent is passed because the view is attached to the dialog by setView.
        @SuppressLint("InflateParams") final View checkboxLayout = inflater.inflate(R.layout.checkboxforexport, null);
        final CheckBox includePics = (CheckBox) checkboxLayout.findViewById(R.id.includePics);
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.exportTitle))
                .setMessage(getText(R.string.exportChoose))
                .setNeutralButton(getText(R.string.cancel), null)
                .setNegativeButton(R.string.saveToExternal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Stored before any permission prompt or export, so it reflects the box at
                        // the moment of the click.
                        includePicsInBackup = includePics.isChecked();
                        int hasPermission;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
                        } else {
                            hasPermission = PackageManager.PERMISSION_GRANTED;
                        }
                        if(hasPermission != PackageManager.PERMISSION_GRANTED){
                            if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getText(R.string.permissionNeeded))
                                        .setMessage(getText(R.string.writeExternalReason))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                                            }
                                        })
                                        .setIcon(R.drawable.warning)
                                        .show();
                            } else ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                        } else {
                            exportDBPicker();
                        }
                    }
                })
                .setPositiveButton(R.string.saveToEmail, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        includePicsInBackup =  includePics.isChecked();
                        // The email route goes ahead without the external storage permission
                        // check.
                        exportDBSend();
                    }
                })
                .setIcon(R.drawable.exportblack)
                .setView(checkboxLayout)
                .show();
    }

	void exportDBSend () {
		debug("exportDBSend");
		// backup to the app's external files directory, without a picker
		File f = new File(this.getExternalFilesDir(null), "galsabex.db.zip");
		String FName = f.getAbsolutePath();

		// Passed as text because every execute() argument here is a String.
		String fullBackup = includePicsInBackup ? "true" : "false";

        //write Shared Preferences to a temporary file
        File prefsFile = new File(this.getExternalFilesDir(null), "prefsFile");
        Map<String,?> allPrefs = sharedPref.getAll();
        if (allPrefs != null) {
            try {
                BufferedWriter prefsFileWriter = new BufferedWriter(new FileWriter(prefsFile));
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    // Writes one preference per line as key, then "¬¬¬", then the value's
                    // toString(). The value's type is not written, so anything reading this file
                    // gets only text.
                    prefsFileWriter.write(entry.getKey() + "¬¬¬" + entry.getValue().toString() + "\n");
                }
                prefsFileWriter.close();
            } catch (IOException e) {
            }
        }
		// Arguments in order are the target path, "true"/"false" for including pictures, the mode
		// tag, and the preferences file path.
		new ExportZip().execute(FName, fullBackup, "exportDBSend", prefsFile.getAbsolutePath() );

		// The backup day is recorded as soon as the task is started, not when it completes.
		editor.putInt("lastBackup", today);
		editor.apply();
    } // exportDBSend

	// get file name and size from the Uri characteristics
	String[] getUriMetadata (Uri uri) {
		// These defaults are returned when the cursor is null or empty. Callers then treat the
		// target as an empty, new file.
		String FileName = "";
		String FileSize = "0";
		Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
		if (returnCursor != null) {
			try {
				if (returnCursor.moveToFirst()) {
					int c = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					FileName = returnCursor.getString(c);
					int colIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					// A null SIZE column becomes the text "Unknown" instead of a number.
					if (!returnCursor.isNull(colIndex))
						FileSize = returnCursor.getString(colIndex);
					else
						FileSize = "Unknown";
				}
			} finally {
				returnCursor.close();
			}
		}
		String[] result = new String[2];
		result[0] = FileName;
		result[1] = FileSize;
		return result;
	} // getUriMetadata

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		debug ("onActivityResult");
		dismissKeyboard();

		// Any result other than RESULT_OK returns here before the request code is checked, and
		// that includes the camera request.
		if ( resultCode != Activity.RESULT_OK )
			// user cancelled the picker
			return;

		// The camera result is handled without reading a Uri from resultData, so it returns before
		// the Uri checks.
		if (requestCode == 123) { // use camera for pictures
			beerEditor.getImageFromCamera();
			return ;
		}

		Uri uri;
		// The result data contains a URI for the document or directory that
		// the user selected.
		if (resultData != null) {
			uri = resultData.getData();
		} else {
			return;
		}

		String[] fileDetails;

		switch (requestCode) {
			case 1: // dbExport
				fileDetails = getUriMetadata(uri);
				// Only a size of exactly "0" counts as a new file. That includes the default from
				// getUriMetadata when no row comes back. Any other value, including "Unknown",
				// brings up the overwrite prompt.
				if (!fileDetails[1].equals("0")) { // file already exists
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getText(R.string.warning))
							.setMessage("file " + fileDetails[0] + " already exists in this location.\n\n Over-write?")
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// Choosing "No" reopens the save picker so another name can be
									// chosen.
									launchDbExportPicker();
								}
							})
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									writeDbExport(uri, fileDetails[0]);
								}
							})
							.setIcon(R.drawable.warning)
							.show();
				} else
					writeDbExport(uri, fileDetails[0]);
				break;
			case 2: // ExportCSV
				fileDetails = getUriMetadata(uri);
				if (!fileDetails[1].equals("0")) { // file already exists
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getText(R.string.warning))
							.setMessage("file " + fileDetails[0] + " already exists in this location.\n\n Over-write?")
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									launchCSVExportPicker();
								}
							})
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									doExportCSV exportTask = new doExportCSV();
									exportTask.setOutfile(fileDetails[0]);
									exportTask.execute(uri);
								}
							})
							.setIcon(R.drawable.warning)
							.show();
				} else { // file did not previously exist
					doExportCSV exportTask = new doExportCSV();
					exportTask.setOutfile(fileDetails[0]);
					exportTask.execute(uri);
				}
				break;
			case 3: // note import
				fileDetails = getUriMetadata(uri);
				// The size parsed here comes from getUriMetadata's second field; a size the
				// provider does not report is passed as 0.
				importNoteFile(uri, fileDetails[0], fileDetails[1].equals("Unknown") ? 0 : Integer.parseInt(fileDetails[1]));
				break;
			case 4:
			case 5:
				// import CSV or ZIP file handler -- ensure expected file extension and warn if over-riding
				fileDetails = getUriMetadata(uri);
				// Only CSV import (code 4) checks the file name extension. ZIP import (code 5) is
				// passed on directly.
				if ((requestCode == 4) && !fileDetails[0].endsWith(".csv")) {
				    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getText(R.string.warning))
                            .setMessage(getText(R.string.shouldbecsv))
                            .setNegativeButton(R.string.rechoose, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    launchCSVImportPicker();
                                }
                            })
                            .setPositiveButton(R.string.sayContinue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    handleImportChosen(requestCode, uri);
                                }
                            })
                            .setIcon(R.drawable.warning)
                            .show();
                } else
				    handleImportChosen(requestCode, uri);
				break;
			case 6: // import beer pic
				beerEditor.importPic(uri);
		}
	} // onActivityResult

	// called directly after the file selection: zips the database and the
	// preferences into the user's chosen file. This is an async task.

	void writeDbExport (Uri uri, String Filename) {
		String fullBackup = includePicsInBackup? "true" : "false";

        //write Shared Preferences to a temporary file for include in the zip
        File prefsFile = new File(this.getExternalFilesDir(null), "prefsFile");
        Map<String,?> allPrefs = sharedPref.getAll();
        if (allPrefs != null) {
            try {
                BufferedWriter prefsFileWriter = new BufferedWriter(new FileWriter(prefsFile));
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    prefsFileWriter.write(entry.getKey()+"¬¬¬"+entry.getValue().toString() + "\n");
                }
                prefsFileWriter.close();
            } catch (IOException e) {
            }
        }

		// The database handle is closed before the zip task starts and reopened right after
		// execute() returns, so code that runs later finds dbh open again.
		dbh.close();
		// copy the file into the user's chosen file and then re-open the database
		ExportZip exportTask = new ExportZip();
		exportTask.setUri(uri);
		exportTask.execute(Filename, fullBackup, "exportDB", prefsFile.getAbsolutePath());
		dbh = openOrCreateDatabase("Galsabex", Context.MODE_PRIVATE, null);

		editor.putInt("lastBackup", today);
		editor.apply();
		needBackup = true;
	}

	// User is initiating a database backup
	void exportDBPicker() {
		debug ("exportDBPicker");
		// Check if we need to issue a warning
		if (!sharedPref.getBoolean("fileExtensionMessageIssued", false)) {
			// The flag is stored before the dialog is shown, so the message appears only once
			// however the dialog is closed. Pressing OK re-enters this method, which then takes
			// the else branch.
			editor.putBoolean("fileExtensionMessageIssued", true);
			editor.apply();

			new AlertDialog.Builder(MainActivity.this)
					.setTitle(getText(R.string.exportTitle))
					.setMessage(getText(R.string.fileExtensionMessage))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							exportDBPicker();
						}
					})
					.setIcon(R.drawable.exportblack)
					.show();
		} else {
			// exportType is set before the picker opens.
			exportType = "db";
			launchDbExportPicker();
		}
	}// exportDBPicker

    String formatDate () {
        // Uses the device's default time zone, so the suggested file name follows the local date.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime());
    }

    // launchCSVImportPicker, launchDBImportPicker, launchCSVExportPicker, launchDbExportPicker
    // use the Android storage picker system.


    void launchCSVImportPicker() {
        if (!sharedPref.getBoolean("pickerWarningIssued", false))
            pickerWarning(4); // code for this action, deferred until after warning is seen
        else {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickerIntent.setType("text/*");
            startActivityForResult(pickerIntent, 4);
        }
    }

    void launchDBImportPicker() {
        if (!sharedPref.getBoolean("pickerWarningIssued", false))
            pickerWarning(3); // code for this action, deferred until after warning is seen
        else {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickerIntent.setType("application/zip");
            startActivityForResult(pickerIntent, 5);
        }
    }

    void launchCSVExportPicker() {
		if (!sharedPref.getBoolean("pickerWarningIssued", false))
			pickerWarning(2); // code for this action, deferred until after warning is seen
		else {
			Intent pickerIntent = new Intent();
			pickerIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
			pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
			pickerIntent.setType("*/*");
			pickerIntent.putExtra(Intent.EXTRA_TITLE, "galsabex-" + formatDate() + ".csv");
			startActivityForResult(pickerIntent, 2);
		} // if we have seen the picker warning
    } // launchCSVExportPicker


    void launchDbExportPicker() {
        if (!sharedPref.getBoolean("pickerWarningIssued", false))
            pickerWarning(1); // code for this action, deferred until after warning is seen
        else {
            Intent pickerIntent = new Intent();
            pickerIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            pickerIntent.setType("application/zip");
            pickerIntent.putExtra(Intent.EXTRA_TITLE, "galsabex-" + formatDate() + ".db.zip");
            startActivityForResult(pickerIntent, 1);
        }
    } // launchDbExportPicker


	void pickerWarning (final int pickerType) {
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(getText(R.string.info))
				.setMessage(getText(R.string.pickerWarning))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The flag is saved before the picker is relaunched, so the launch call
						// skips the warning instead of showing this dialog again.
						editor.putBoolean("pickerWarningIssued", true);
						editor.apply();
						// pickerType uses its own codes. Code 3 launches the DB import picker,
						// which requests with code 5, so these codes are not request codes.
						switch (pickerType) {
                            case 1: launchDbExportPicker();
                                    break;
						    case 2: launchCSVExportPicker();
						            break;
						    case 3: launchDBImportPicker();
                                    break;
                            case 4: launchCSVImportPicker();
                                    break;
						}

					}
				})
				.setIcon(R.drawable.info)
				.show();
	} // pickerWarning

	public void help(View view) {
		debug ("help");
		_help(0,0);
	}

	/**
	 * activetab must be 0 to 4, one of the five tabs added below, or tabList.get() throws.
	 * tabscrollpos restores the horizontal scroll of the tab strip.
	 */
	public void _help(int activetab, int tabscrollpos) {
		debug ("_help");
		breweryContext = false;
		showView(filterBox, false); // used for the country filter while browsing, but help in not country-specific

		if (newBeerShowing)
			hideNewBeer();

		// This empties tabList, so the tabs added below sit at indexes 0 to 4. Those indexes are
		// used by get() and by activetab.
		clearTabBar();

		// We now need a new view from an inflated XML layout file, so get its id
		// separate instances for each tab open.
		this.tabList.add( (LinearLayout)((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
				inflate(R.layout.helpintrotab, null).findViewById(R.id.tabLayout) );
		this.tabBar.addView(this.tabList.get(0));

		this.tabList.add( (LinearLayout)((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
				inflate(R.layout.helpabouttab, null).findViewById(R.id.tabLayout) );
		this.tabBar.addView(this.tabList.get(1));

		this.tabList.add( (LinearLayout)((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
				inflate(R.layout.helpimporttab, null).findViewById(R.id.tabLayout) );
		this.tabBar.addView(this.tabList.get(2));

		this.tabList.add( (LinearLayout)((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
				inflate(R.layout.helpexporttab, null).findViewById(R.id.tabLayout) );
		this.tabBar.addView(this.tabList.get(3));

		this.tabList.add( (LinearLayout)((LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE))).
				inflate(R.layout.helpchangelogtab, null).findViewById(R.id.tabLayout) );
		this.tabBar.addView(this.tabList.get(4));

		this.tabStrip.scrollTo(tabscrollpos, 0);

		this.tabList.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTab(0);
				setLayout(R.layout.helpintrolayout, R.id.helpLayout);
				// Records the tab index and the current strip scroll as strings.
				stackPush("help", "0", Integer.toString(tabStrip.getScrollX()));
			}
		});
		this.tabList.get(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTab(1);
				setLayout(R.layout.helpaboutlayout, R.id.helpLayout);
				TextView tv = (TextView) findViewById(R.id.version);
				((TextView)findViewById(R.id.aboutText)).setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(String.format("Galsabex mobile version %s", appVersion));
				tv.append("\n(Build " + new BuildNumber().getBuildNumber() + ")" );
				stackPush("help", "1", Integer.toString(tabStrip.getScrollX()));
			}
		});
		this.tabList.get(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTab(2);
				setLayout(R.layout.helpimportlayout, R.id.helpLayout);
				stackPush("help", "2", Integer.toString(tabStrip.getScrollX()));
			}
		});
		this.tabList.get(3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTab(3);
				setLayout(R.layout.helpexportlayout, R.id.helpLayout);
				((TextView)findViewById(R.id.helpText)).setMovementMethod(LinkMovementMethod.getInstance());
				stackPush("help", "3", Integer.toString(tabStrip.getScrollX()));
			}
		});
		this.tabList.get(4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setActiveTab(4);
				setLayout(R.layout.changeloglayout, R.id.helpLayout);
				String[] changeLog = getResources().getStringArray(R.array.changelog);
				// show at most the first 10 changelog entries
				int length = changeLog.length;
				// Shows at most 10 changelog entries, with a blank line after each.
				if (length > 10)
					length = 10;
				String changeLogText = "";
				for (int i = 0; i < length; i++) {
					changeLogText = changeLogText + changeLog[i] + "\n\n";
				}
				TextView tv = (TextView) findViewById(R.id.changelog);
				tv.setText(changeLogText);
				stackPush("help", "4", Integer.toString(tabStrip.getScrollX()));
			}
		});

		// The click listener runs exactly as on a user tap, so the starting tab sets its layout
		// and pushes its stack entry the same way.
		this.tabList.get(activetab).performClick();

	} // _help()

	// For filtering purposes only -- search for beers of all breweries whose country field matches the string passed in
	// Brewery context will not apply in this case
	public void countryFilter (View v) {
		debug ("countryFilter");

		if (newBeerShowing)
			hideNewBeer();

		if (!countryListPopulated) {
			countryList = new ArrayList<>();
			// Empty and NULL countries are both excluded, because NULL != '' is not true in SQL.
			// DISTINCT compares values before trimming.
			Cursor cur = dbh.rawQuery("select distinct(country) from brewery where country != '' order by country", null);
			int index = 0;
			if (cur.moveToFirst()) {
				String country, countryLast = "";
				do {
					country = cur.getString(0).trim();
					// After trimming, names like " UK" and "UK" are merged only when they come
					// next to each other in the sorted results.
					if (!country.equals(countryLast)) {
						this.countryList.add(country);
						index++;
						countryLast = country;
					}
				} while (cur.moveToNext());
			}
			cur.close();
			// With no countries, the dialog is never built and the method returns early.
			if (index == 0) {
				popupMessage ("No countries defined");
				return;
			}
		}

		View filterBox = getLayoutInflater().inflate(R.layout.countryfilter, null);
		TextView currentFilter = (TextView)filterBox.findViewById(R.id.currentFilter);
		// "%" stands for no country filter.
		if (countryfilter.equals("%")) {
			currentFilter.setText(R.string.currentFilterAll);
		} else {
			currentFilter.setText(String.format("Current filter: %s", countryfilter));
		}
		AutoCompleteTextView autoComplete = (AutoCompleteTextView)filterBox.findViewById(R.id.autocomplete);
		ArrayAdapter<String> adapter =
				new ArrayAdapter<>(this, R.layout.custom_dropdown, this.countryList);
		// Suggestions appear from the first typed character.
		autoComplete.setThreshold(1);
		autoComplete.setAdapter(adapter);
		final AlertDialog a = new AlertDialog.Builder(MainActivity.this)
				.setTitle("Choose a country or\n \"all countries\"")
				.setIcon(R.drawable.countryfilterblack)
				.setNeutralButton(getText(R.string.cancel), null)
				.setView(filterBox)
				.create();
		// The positive button is added after create() and before show(), so it appears alongside
		// the Cancel button.
		a.setButton(DialogInterface.BUTTON_POSITIVE, "All countries", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				countryfilter = "%";
				editor.putString("countryfilter", "%");
				editor.apply();
				needBackup = true;
				MainActivity.this.showView(MainActivity.this.filterIndicator, false); // if it's not already showing
				stackPull(true);
			}
		});
		a.show();

		autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (final AdapterView<?> av, View v, final int position, long id) {
				a.dismiss();
				// This reads the text field rather than the adapter item at position. After an
				// item click, the field holds the chosen entry.
				countryfilter = autoComplete.getText().toString();
				editor.putString("countryfilter", countryfilter);
				editor.apply();
				needBackup = true;
				// An entry of "%" hides the indicator the same way "All countries" does.
				if (countryfilter.equals("%")) {
					MainActivity.this.showView(MainActivity.this.filterIndicator, false);
				} else {
					MainActivity.this.showView(MainActivity.this.filterIndicator, true);
					MainActivity.this.filterIndicator.setText(String.format("%s: %s", "Country filter ", countryfilter));
				}
				stackPull(true);
			} // onItemClick (autocompleted entry chosen)
		}); // setOnItemClickListener on autoComplete, set up above
	} // countryFilter popup

	public void clearTabBar() {
		debug ("clearTabBar");
		if (this.tabBar != null) {
			if (this.tabBar.getChildCount() > 0)
				// This zaps the views created from the inflatable layout. It may not be needed, but it's good practice.
				this.tabBar.removeAllViews();
			// tabList is cleared even when the bar has no child views, so it always matches the
			// bar.
			this.tabList.clear();
		}
		if (this.newBeerShowing)
			hideNewBeer();
	}

	public void settings (View view){
        debug ("settings");
        _settings(0);
    }

	/**
	 * Builds the three settings tabs (beer, brewery, general) and opens the one at index tab, 0 to
	 * 2. Each tab's click handler inflates its layout and fills the controls from the current
	 * fields. The get(0..2) calls assume tabList was empty before these adds.
	 */
	public void _settings(int tab) {
		debug("_settings");

		clearTabBar();

		// The settings screen is not a brewery context.
		breweryContext=false;

		// Hide the filterbox.
		showView(filterBox,false);

		// The new-beer panel is hidden so it does not show over the settings.
		if (newBeerShowing) {
			hideNewBeer();
		}

		// Populate the tabs.
		tabList.add((LinearLayout) (LayoutInflater.from(this))
				.inflate(R.layout.beersettingstab, null)
				.findViewById(R.id.tabLayout)
		);
		tabBar.addView(tabList.get(0));
		// Only tab 0 gets the active background here. The performClick at the end calls
		// setActiveTab for whichever tab is opened.
		tabList.get(0).setBackgroundResource(R.drawable.activetab);
		tabList.get(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveTab(0);

				setLayout(R.layout.beerpreferences, R.id.settingsLayout);

				((CheckBox)findViewById(R.id.useGPS)).setChecked(useGPS);

				((CheckBox)findViewById(R.id.show_beer_sampled)).setChecked(show_beer_sampled);
				CheckBox sampled= (CheckBox) findViewById(R.id.sampled);
				sampled.setChecked(sampledByDefault);

				((CheckBox)findViewById(R.id.showBeerHazy)).setChecked(showBeerHazy);

				// The sampled-by-default choice is greyed out while the sampled field is hidden.
				if (!show_beer_sampled) {
					sampled.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.beer_rating_integer)).setChecked(beer_rating_integer);
				final NumberPicker ratingminobj=(NumberPicker)findViewById(R.id.beer_ratingmin);
				final NumberPicker ratingmaxobj=(NumberPicker)findViewById(R.id.beer_ratingmax);

				TextView beer_ratingminTitle=(TextView)findViewById(R.id.beer_ratingminTitle);
				TextView beer_ratingmaxTitle=(TextView)findViewById(R.id.beer_ratingmaxTitle);
				TextView beer_ratingRangeTitle=(TextView)findViewById(R.id.beer_ratingRangeTitle);

					// The minimum runs 0 to 99 and the maximum 1 to 100. Wrapping is off, so
					// scrolling past an end stops there instead of jumping from 99 to 0.
					ratingminobj.setMaxValue(99);
					ratingminobj.setMinValue(0);
					ratingminobj.setWrapSelectorWheel(false);

					ratingmaxobj.setMaxValue(100);
					ratingmaxobj.setMinValue(1);
					ratingmaxobj.setWrapSelectorWheel(false);

					// The ranges are set first because NumberPicker clamps setValue into its
					// current min and max.
					ratingminobj.setValue(beer_ratingmin);
					ratingmaxobj.setValue(beer_ratingmax);


					ratingminobj.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						public void onValueChange(NumberPicker picker, int oldVal, final int NEWRATINGMIN) {
							// Only raising the minimum can leave existing ratings below it.
							// Lowering it, or no change, goes straight to setNewRatingMin.
							if (NEWRATINGMIN > beer_ratingmin) {
								// Reset the rerating warning flag.
								reratingWarningShown=false;

								// Count beers rated below the new minimum; if any exist, ask the user what to do.
								Cursor numrows = dbh.rawQuery("select count(*) from beer where rating < ?", new String[]{String.valueOf(NEWRATINGMIN)});
								numrows.moveToFirst();
								final int NUMROWS=numrows.getInt(0);
								numrows.close();
								if (NUMROWS > 0) {
									String PLURAL = (NUMROWS == 1) ? "" : "s";
									// Close previous dialog boxes.
									if (minDialogue != null) {minDialogue.dismiss();}
									// Not cancelable, so the user must choose one of the three
									// buttons. The stored minimum is not changed until a button
									// decides it.
									minDialogue = new AlertDialog.Builder(MainActivity.this).setCancelable(false)
											.setIcon(R.drawable.info)
											.setTitle("alert")
											.setMessage("You have " + NUMROWS + " beer" + PLURAL + " with a rating lower than your new minimum (" + NEWRATINGMIN + "). What do you want to do about this?")
											.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// The picker keeps the new value, but
													// setNewRatingMin is not called here. beer_ratingmin
													// still holds the old minimum.
													front(0, 0, NEWRATINGMIN, 0);
												}
											})
											.setNegativeButton(R.string.automaticMinIncrease, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// Only ratings from the old minimum up to, but not
													// including, the new one are raised. With old min 1
													// and new min 5, ratings 1 to 4 become 5, while a 0
													// stays 0.
													dbh.execSQL("update beer set rating="+String.valueOf(NEWRATINGMIN)+" where rating < "+NEWRATINGMIN+" and rating >= "+beer_ratingmin);
													setNewRatingMin(NEWRATINGMIN, beer_ratingmin, ratingmaxobj);
												}
											})
											.setNeutralButton(R.string.cancelChange, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// This puts the picker back to the stored minimum,
													// which this dialog never changed.
													ratingminobj.setValue(beer_ratingmin);
												}
											})
											.show();
								} else {
									setNewRatingMin(NEWRATINGMIN, beer_ratingmin, ratingmaxobj);
								}
							} else {
								setNewRatingMin(NEWRATINGMIN, beer_ratingmin, ratingmaxobj);
							}
						}
					});

					// Same for max.
					ratingmaxobj.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						public void onValueChange(NumberPicker picker, int oldVal, final int NEWRATINGMAX) {
							// Only lowering the maximum can leave existing ratings above it.
							if (NEWRATINGMAX < beer_ratingmax) {
								reratingWarningShown=false;
								Cursor numrows = dbh.rawQuery("select count(*) from beer where rating > ?", new String[]{String.valueOf(NEWRATINGMAX)});
								numrows.moveToFirst();
								final int NUMROWS=numrows.getInt(0);
								numrows.close();
								if (NUMROWS > 0) {
									String PLURAL = (NUMROWS == 1) ? "" : "s";
									// Close previous dialog boxes.
									if (minDialogue != null) {minDialogue.dismiss();}
									minDialogue = new AlertDialog.Builder(MainActivity.this).setCancelable(false)
											.setIcon(R.drawable.info)
											.setTitle("alert")
											.setMessage("You have " + NUMROWS + " beer" + PLURAL + " with a rating higher than your new maximum (" + NEWRATINGMAX + "). What do you want to do about this?")
											.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// beer_ratingmax still holds the old maximum here,
													// because setNewRatingMax is not called on this
													// path.
													front(0, 0, 0, NEWRATINGMAX);
												}
											})
											.setNegativeButton(R.string.automaticMaxIncrease, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// Unlike the minimum case, every rating above the
													// new maximum is lowered, with no bound taken from
													// the old maximum. With new max 8, ratings 9 and 10
													// both become 8.
													dbh.execSQL("update beer set rating="+String.valueOf(NEWRATINGMAX)+" where rating > "+NEWRATINGMAX);
													setNewRatingMax(NEWRATINGMAX, beer_ratingmax, ratingminobj);
												}
											})
											.setNeutralButton(R.string.cancelChange, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													// Cancelling restores the stored maximum, which is
													// still unchanged at this point.
													ratingmaxobj.setValue(beer_ratingmax);
												}
											})
											.show();
								} else {
									setNewRatingMax(NEWRATINGMAX, beer_ratingmax, ratingminobj);
								}
							} else {
								setNewRatingMax(NEWRATINGMAX, beer_ratingmax, ratingminobj);
							}
						}
					});


				((CheckBox)findViewById(R.id.show_beer_regularity)).setChecked(show_beer_regularity);

				((CheckBox)findViewById(R.id.showStylesDropdown)).setChecked(showStylesDropdown);

				CheckBox capitaliseStylesObj= (CheckBox) findViewById(R.id.capitaliseStyles);
				capitaliseStylesObj.setChecked(capitaliseStyles);
				capitaliseStylesObj.setEnabled(true);

				((CheckBox)findViewById(R.id.show_beer_container)).setChecked(show_beer_container);

				// Container spinner.
				final Spinner containerObj= (Spinner) findViewById(R.id.container);
				ArrayAdapter<String> myAdap = populateContainerSpinner();
				containerObj.setAdapter(myAdap);
				containerObj.setSelection(myAdap.getPosition(defaultContainer));
				// The default container can only be chosen while the container field is shown.
				if (!show_beer_container) {
					containerObj.setEnabled(false);
					((TextView)findViewById(R.id.containerText)).setEnabled(false);
				}

				containerObj.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					// Each selection is saved to preferences at once and flags that a backup is
					// needed.
					public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
						defaultContainer = parent.getItemAtPosition(pos).toString();
						editor.putString("container", defaultContainer);
						editor.apply();
						needBackup=true;
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				// User defined fields
				((CheckBox)findViewById(R.id.show_beer_ud1)).setChecked(show_beer_ud1);
				final EditText beer_ud1_title= (EditText) findViewById(R.id.beer_ud1_title);
				beer_ud1_title.setText(sharedPref.getString("beer_ud1_title", ""));
				// The title and its save button are only editable while the user-defined field is
				// shown. The same rule applies to ud2 to ud4 and to the brewery fields.
				if (!show_beer_ud1) {
					TextView ud1TitleView=(TextView)findViewById(R.id.ud1TitleView);
					Button saveBeerUd1=(Button)findViewById(R.id.saveBeerUd1);
					beer_ud1_title.setEnabled(false);
					ud1TitleView.setEnabled(false);
					saveBeerUd1.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_beer_ud2)).setChecked(show_beer_ud2);
				final EditText beer_ud2_title= (EditText) findViewById(R.id.beer_ud2_title);
				beer_ud2_title.setText(sharedPref.getString("beer_ud2_title", ""));
				if (!show_beer_ud2) {
					TextView ud2TitleView=(TextView)findViewById(R.id.ud2TitleView);
					Button saveBeerUd2=(Button)findViewById(R.id.saveBeerUd2);
					beer_ud2_title.setEnabled(false);
					ud2TitleView.setEnabled(false);
					saveBeerUd2.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_beer_ud3)).setChecked(show_beer_ud3);
				final EditText beer_ud3_title= (EditText) findViewById(R.id.beer_ud3_title);
				beer_ud3_title.setText(sharedPref.getString("beer_ud3_title", ""));
				if (!show_beer_ud3) {
					TextView ud3TitleView=(TextView)findViewById(R.id.ud3TitleView);
					Button saveBeerUd3=(Button)findViewById(R.id.saveBeerUd3);
					beer_ud3_title.setEnabled(false);
					ud3TitleView.setEnabled(false);
					saveBeerUd3.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_beer_ud4)).setChecked(show_beer_ud4);
				final EditText beer_ud4_title= (EditText) findViewById(R.id.beer_ud4_title);
				beer_ud4_title.setText(sharedPref.getString("beer_ud4_title", ""));
				if (!sharedPref.getBoolean("show_beer_ud4", false)) {
					TextView ud4TitleView=(TextView)findViewById(R.id.ud4TitleView);
					Button saveBeerUd4=(Button)findViewById(R.id.saveBeerUd4);
					beer_ud4_title.setEnabled(false);
					ud4TitleView.setEnabled(false);
					saveBeerUd4.setEnabled(false);
				}

				// Records this tab's index as a string, the same index _settings takes.
				stackPush("settings","0");
			}
		});

		tabList.add((LinearLayout) (LayoutInflater.from(this))
				.inflate(R.layout.brewerysettingstab, null)
				.findViewById(R.id.tabLayout)
		);
		tabBar.addView(tabList.get(1));
		tabList.get(1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveTab(1);

				setLayout(R.layout.brewerypreferences, R.id.settingsLayout);

				((CheckBox)findViewById(R.id.show_brewery_currently_brewing)).setChecked(show_brewery_currently_brewing);

				CheckBox separateCurrentAndFormerBreweriesObj=(CheckBox)findViewById(R.id.separateCurrentAndFormerBreweries);

				separateCurrentAndFormerBreweriesObj.setChecked(separateCurrentAndFormerBreweries);

				// Splitting current and former breweries is only offered while the
				// currently-brewing field is shown.
				if (!show_brewery_currently_brewing) {
					separateCurrentAndFormerBreweriesObj.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_brewery_quaffale)).setChecked(show_brewery_quaffale);

				((CheckBox)findViewById(R.id.show_brewery_ratebeer)).setChecked(show_brewery_ratebeer);

				((CheckBox)findViewById(R.id.show_brewery_telephone)).setChecked(show_brewery_telephone);

				((CheckBox)findViewById(R.id.show_brewery_email)).setChecked(show_brewery_email);

				((CheckBox)findViewById(R.id.show_brewery_sparkler)).setChecked(show_brewery_sparkler);

				((CheckBox)findViewById(R.id.show_brewery_updated)).setChecked(show_brewery_updated);

				// User defined fields
				((CheckBox)findViewById(R.id.show_brewery_ud1)).setChecked(show_brewery_ud1);
				final EditText brewery_ud1_title= (EditText) findViewById(R.id.brewery_ud1_title);
				brewery_ud1_title.setText(sharedPref.getString("brewery_ud1_title", ""));
				if (!show_brewery_ud1) {
					TextView ud1TitleView=(TextView)findViewById(R.id.ud1TitleView);
					Button saveBreweryUd1=(Button)findViewById(R.id.saveBreweryUd1);
					brewery_ud1_title.setEnabled(false);
					ud1TitleView.setEnabled(false);
					saveBreweryUd1.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_brewery_ud2)).setChecked(show_brewery_ud2);
				final EditText brewery_ud2_title= (EditText) findViewById(R.id.brewery_ud2_title);
				brewery_ud2_title.setText(sharedPref.getString("brewery_ud2_title", ""));
				if (!show_brewery_ud2) {
					TextView ud2TitleView=(TextView)findViewById(R.id.ud2TitleView);
					Button saveBreweryUd2=(Button)findViewById(R.id.saveBreweryUd2);
					brewery_ud2_title.setEnabled(false);
					ud2TitleView.setEnabled(false);
					saveBreweryUd2.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_brewery_ud3)).setChecked(show_brewery_ud3);
				final EditText brewery_ud3_title= (EditText) findViewById(R.id.brewery_ud3_title);
				brewery_ud3_title.setText(sharedPref.getString("brewery_ud3_title", ""));
				if (!show_brewery_ud3) {
					TextView ud3TitleView=(TextView)findViewById(R.id.ud3TitleView);
					Button saveBreweryUd3=(Button)findViewById(R.id.saveBreweryUd3);
					brewery_ud3_title.setEnabled(false);
					ud3TitleView.setEnabled(false);
					saveBreweryUd3.setEnabled(false);
				}

				((CheckBox)findViewById(R.id.show_brewery_ud4)).setChecked(show_brewery_ud4);
				final EditText brewery_ud4_title= (EditText) findViewById(R.id.brewery_ud4_title);
				brewery_ud4_title.setText(sharedPref.getString("brewery_ud4_title", ""));
				if (!show_brewery_ud4) {
					TextView ud4TitleView=(TextView)findViewById(R.id.ud4TitleView);
					Button saveBreweryUd4=(Button)findViewById(R.id.saveBreweryUd4);
					brewery_ud4_title.setEnabled(false);
					ud4TitleView.setEnabled(false);
					saveBreweryUd4.setEnabled(false);
				}

				// Records the brewery tab, index 1.
				stackPush("settings","1");
			}
		});

		// General tab.
		tabList.add((LinearLayout) (LayoutInflater.from(this))
				.inflate(R.layout.generalsettingstab, null)
				.findViewById(R.id.tabLayout)
		);
		tabBar.addView(tabList.get(2));
		tabList.get(2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setActiveTab(2);

				setLayout(R.layout.generalpreferences, R.id.settingsLayout);

				((CheckBox)findViewById(R.id.fullscreen)).setChecked(isFullscreen);

				((CheckBox)findViewById(R.id.ratingbar)).setChecked(showRatingbar);

				TextView colour4Obj=(TextView)findViewById(R.id.colour4);
				colour4Obj.setBackgroundColor(colourToInt(colour4));

				TextView colour3Obj=(TextView)findViewById(R.id.colour3);
				colour3Obj.setBackgroundColor(colourToInt(colour3));

				TextView colour2Obj=(TextView)findViewById(R.id.colour2);
				colour2Obj.setBackgroundColor(colourToInt(colour2));

				TextView colour1Obj=(TextView)findViewById(R.id.colour1);
				colour1Obj.setBackgroundColor(colourToInt(colour1));

				TextView colour0Obj=(TextView)findViewById(R.id.colour0);
				colour0Obj.setBackgroundColor(colourToInt(colour0));

				CheckBox backupwarningObj=(CheckBox)findViewById(R.id.backupwarning);

				// The five rating colours only apply to the rating bar, so they are greyed out
				// while it is hidden.
				if (!showRatingbar) {
					colour4Obj.setEnabled(false);
					colour3Obj.setEnabled(false);
					colour2Obj.setEnabled(false);
					colour1Obj.setEnabled(false);
					colour0Obj.setEnabled(false);

					((TextView)findViewById(R.id.colourTitle)).setEnabled(false);
					((TextView)findViewById(R.id.colour0Title)).setEnabled(false);
					((TextView)findViewById(R.id.colour1Title)).setEnabled(false);
					((TextView)findViewById(R.id.colour2Title)).setEnabled(false);
					((TextView)findViewById(R.id.colour3Title)).setEnabled(false);
					((TextView)findViewById(R.id.colour4Title)).setEnabled(false);
				}

				// This is read from preferences with a default of true.
				backupwarningObj.setChecked(sharedPref.getBoolean("backupwarning", true));

				((CheckBox)findViewById(R.id.brewery_search_beginning)).setChecked(brewery_search_beginning);
				((CheckBox)findViewById(R.id.beer_search_beginning)).setChecked(beer_search_beginning);

				// Any theme other than Adaptive or Dark is shown as Light.
				if (appTheme==R.style.Adaptive) {
					((RadioButton)findViewById(R.id.adaptiveRadio)).setChecked(true);
				} else if (appTheme==R.style.Dark) {
					((RadioButton)findViewById(R.id.darkRadio)).setChecked(true);
				} else {
					((RadioButton)findViewById(R.id.lightRadio)).setChecked(true);
				}

				// Records the general tab, index 2.
				stackPush("settings","2");
			}
		});

		// Show the tab defined by context.
		tabList.get(tab).performClick();

	}

	/**
	 * Stores the new minimum, and if it now exceeds the old maximum, raises the maximum shown on
	 * the picker passed in. For example, with a maximum of 10, a new minimum of 11 sets the
	 * maximum to 12. A minimum equal to the maximum is left as it is.
	 */
	void setNewRatingMin(int newrating, int oldratingmax, NumberPicker myNumberPicker)
	{
		editor.putInt("beer_ratingmin", newrating);
		beer_ratingmin = newrating;
		BEER_RATINGMIN = Integer.toString(newrating);
		if (newrating > oldratingmax) {
			// Automatically set the maximum rating to be higher:
			if (myNumberPicker.getValue() <= newrating) {
				int newRatingMax = newrating + 1;
				myNumberPicker.setValue(newRatingMax);
				editor.putInt("beer_ratingmax", newRatingMax);
				beer_ratingmax = newRatingMax;
				BEER_RATINGMAX = Integer.toString(newRatingMax);
			}
		}
		// The editor's list is refilled once both bounds are settled.
		if (beerEditor != null) {
			beerEditor.populateRatingSpinner(beer_ratingmin, beer_ratingmax);
		}
		// One apply() after the optional change to the maximum writes both rating keys in the same
		// batch.
		editor.apply();
		calculateQuintiles();
		needBackup = true;
	}

	/**
	 * The mirror of setNewRatingMin. For example, with a minimum of 5, a new maximum of 4 lowers
	 * the minimum to 3. A maximum equal to the minimum is left alone.
	 */
	void setNewRatingMax(int newrating, int oldratingmin, NumberPicker myNumberPicker)
	{
		editor.putInt("beer_ratingmax", newrating);
		beer_ratingmax = newrating;
		BEER_RATINGMAX = Integer.toString(newrating);
		if (newrating < oldratingmin) { // NB less than, NOT <=.
			// Automatically set the minimum rating to be lower:
			if (myNumberPicker.getValue() >= newrating) {	// NB >=, not >.
				int newRatingMin = newrating - 1;
				myNumberPicker.setValue(newRatingMin);
				editor.putInt("beer_ratingmin", newRatingMin);
				beer_ratingmin = newRatingMin;
				BEER_RATINGMIN = Integer.toString(newRatingMin);
			}
		}
		if (beerEditor != null) {
			beerEditor.populateRatingSpinner(beer_ratingmin, beer_ratingmax);
		}
		editor.apply();
		calculateQuintiles();
		needBackup = true;
	}

	/**
	 * Both the radio being checked and the one being unchecked can arrive here. Only a checked
	 * button changes appTheme, so the unchecked call falls through with no change.
	 */
	public void handleThemeChangeButton(View view) {
		int oldAppTheme = appTheme;
		boolean checked = ((RadioButton) view).isChecked();
		// Check which radio button was clicked:
		int id = view.getId();
		if (id == R.id.darkRadio) {
			if (checked) {
				appTheme = R.style.Dark;
			}
		} else if (id == R.id.lightRadio) {
			if (checked) {
				appTheme = R.style.Light;
			}
		} else if (id == R.id.adaptiveRadio) {
			if (checked) {
				appTheme = R.style.Adaptive;
			}
		}
		if (appTheme != oldAppTheme) {
			editor.putInt("appTheme", appTheme);
			// commit() is synchronous, so the new theme is stored before Utils.changeToTheme runs.
			editor.commit();
			Utils.changeToTheme(this, appTheme);
		}
	}

	ArrayAdapter<String> populateContainerSpinner() {
		debug("populateContainerSpinner");
		ArrayList<String> allcontainers = new ArrayList<>();
		// These are the built-in container types. Use an
		// ordered arraylist, not a sorted arraylist.
		allcontainers.add("bottle (type unknown)");
		allcontainers.add("bottle conditioned");
		allcontainers.add("keg");
		allcontainers.add("keykeg");
		allcontainers.add("can");
		allcontainers.add("cask");
		allcontainers.add("filtered bottle");
		Cursor c = dbh.rawQuery("select distinct(container) from beer where " +
				"container not like '%\u00ac%' and " +
				"container not in('bottle (type unknown)','bottle conditioned'," +
				"'keykeg','keg','cask','filtered bottle','can')", null);
		if (c.moveToFirst())
		{
			do {
				allcontainers.add(c.getString(0).trim());
			} while(c.moveToNext());
		}
		c.close();
		// duplicates are removed:
		allcontainers = removeDuplicates(allcontainers, true);
		String[] mycontainers = new String[allcontainers.size()];
		mycontainers = allcontainers.toArray(mycontainers);
		return new ArrayAdapter<>(this,
				R.layout.custom_spinner,
				mycontainers);
	}

	/**
	 * Exactly one tab gets the active background. An index outside the list leaves every tab
	 * inactive.
	 */
	public void setActiveTab(int myTabNum) {
		debug("setActiveTab");
		int tcount = tabList.size();
		for (int i=0; i < tcount; i++){
			if (i == myTabNum) {
				tabList.get(i).setBackgroundResource(R.drawable.activetab);
			}
			else {
				tabList.get(i).setBackgroundResource(R.drawable.inactivetab);
			}
		}
	}

	/**
	 * Takes a View so it can be bound as a click handler. Opens the first tab with no scroll and
	 * rating bounds of 0.
	 */
	public void _front(View v) {
		debug("_front");
		front(0, 0, 0, 0);
	}

	public void front(int tab, int scrollto) {
		front(tab, scrollto, 0, 0);
	}

	public void front(final int tab, final int scrollto, final int NEWRATINGMIN, final int NEWRATINGMAX) {
		debug("front");
		// The performClick() at the end then runs with lastTabTapped at -1, so the opening tab
		// appears without a slide.
		lastTabTapped = -1; // This has the effect to prevent animations happening
		int mytab = 0;
		clearTabBar();
		// tabList.get(mytab) relies on clearTabBar leaving tabList empty, so that each index is
		// the view just added.
		tabList.add((LinearLayout) LayoutInflater.from(MainActivity.this)
				.inflate(R.layout.statstab, null)
				.findViewById(R.id.tabLayout));
		tabBar.addView(tabList.get(mytab));
		tabList.get(mytab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				int mytab = 0;
				setActiveTab(mytab);
				stats(NEWRATINGMIN, NEWRATINGMAX);
				if (lastTabTapped > -1) contentWrapper.startAnimation(slideInFromLeft);
				lastTabTapped = mytab;
				// Only this tab pushes the rating bounds, so returning to it restores the same
				// stats range.
				stackPush("front", Integer.toString(mytab), Integer.toString(tabStrip.getScrollX()), String.valueOf(NEWRATINGMIN), String.valueOf(NEWRATINGMAX));
			}
		});
		mytab++; // mytab == 1.
		tabList.add((LinearLayout) LayoutInflater.from(MainActivity.this)
				.inflate(R.layout.yearlisttab, null)
				.findViewById(R.id.tabLayout));
		tabBar.addView(tabList.get(mytab));
		tabList.get(mytab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				int mytab = 1;
				setActiveTab(mytab);
				yearList();
				if (lastTabTapped > -1) {
					if (lastTabTapped < mytab){
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}
				lastTabTapped = mytab;
				stackPush("front", Integer.toString(mytab), Integer.toString(tabStrip.getScrollX()));
			}
		});
		// Tab indices depend on this flag. The beer and brewery tabs are 2 and 3 without it, or 3
		// and 4 with it, so the tab argument must match the current set.
		if (show_beer_sampled) {
			mytab++; // mytab == 2.
			tabList.add((LinearLayout) LayoutInflater.from(MainActivity.this)
					.inflate(R.layout.recenttickstab, null)
					.findViewById(R.id.tabLayout));
			tabBar.addView(tabList.get(mytab));
			tabList.get(mytab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int mytab = 2;
					setActiveTab(mytab);
					newList("ticks");
					if (lastTabTapped > -1) {
						if (lastTabTapped < mytab) {
							contentWrapper.startAnimation(slideInFromRight);
						} else {
							contentWrapper.startAnimation(slideInFromLeft);
						}
					}
					lastTabTapped = mytab;
					stackPush("front", Integer.toString(mytab), Integer.toString(tabStrip.getScrollX()));
				}
			});
		}
		mytab++;
		// Copied into a final so the listener sees the index this tab had when it was built.
		final int beertab = mytab;
		tabList.add((LinearLayout) LayoutInflater.from(MainActivity.this)
				.inflate(R.layout.newbeertab, null)
				.findViewById(R.id.tabLayout));
		tabBar.addView(tabList.get(mytab));
		tabList.get(mytab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				setActiveTab(beertab);
				newList("beers");
				if (lastTabTapped > -1) {
					// Moving to a tab further right slides the content in from the right, and
					// moving left slides it in from the left.
					if (lastTabTapped < beertab){
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}
				lastTabTapped = beertab;
				stackPush("front", Integer.toString(beertab), Integer.toString(tabStrip.getScrollX()));
			}
		});
		mytab++;
		final int brewerytab = mytab;
		tabList.add((LinearLayout) LayoutInflater.from(MainActivity.this)
				.inflate(R.layout.newbrewerytab, null)
				.findViewById(R.id.tabLayout));
		tabBar.addView(tabList.get(mytab));
		tabList.get(mytab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				setActiveTab(brewerytab);
				newList("breweries");
				if (lastTabTapped > -1) {
					if (lastTabTapped < brewerytab){
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}
				lastTabTapped = brewerytab;
				stackPush("front", Integer.toString(brewerytab), Integer.toString(tabStrip.getScrollX()));
			}
		});
		tabStrip.scrollTo(scrollto,0);
		// tab must be a valid index for the current set or get() throws.
		tabList.get(tab).performClick();
	}

	void yearList()
	{
		debug("yearList");
		breweryContext = false;
		if (newBeerShowing) {
			hideNewBeer();
		}
		showView(filterBox, false);
		setLayout(R.layout.countsline, R.id.listLayout);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("Annual totals");
		TextView myListView = (TextView) findViewById(R.id.text);
		Cursor cf;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy:H:m");
		// The last space-separated token of formatDay's result is parsed as the current year.
		String mydate = formatDay("");
		String mydatearray[] = mydate.split(" ");
		int items = mydatearray.length;
		int currentYear = Integer.parseInt(mydatearray[items - 1]);
		// A filter of "%" means all countries. Any other value is bound as an exact country.
		boolean filtered = !countryfilter.equals("%");
		String args[] = new String[1];
		args[0] = countryfilter;
		if (filtered) {
			cf = dbh.rawQuery("select min(date_sampled) from beer where date_sampled not like '% %' and date_sampled not like '%/%' and date_sampled not in ('',' ','0') and breweryid in(select id from brewery where country=?)", args);
		}
		else {
			cf = dbh.rawQuery("select min(date_sampled) from beer where date_sampled not like '% %' and date_sampled not like '%/%' and date_sampled not in ('',' ','0')", null);
		}
		// "99999" is above any real year, so it loses the comparison below whenever a date was
		// found.
		String dberadate = "99999";
		if (cf.moveToFirst()) {
			mydate = cf.getString(0);
			if (mydate != null) {
				if (!mydate.equals("") && !mydate.equals(" ")) {
					mydate = formatDay(mydate);
					mydatearray = mydate.split(" ");
					int max = mydatearray.length - 1;
					if (max >= 0) {
						dberadate = mydatearray[max];
					}
				}
			}
		}
		cf.close();
		if (filtered) {
			cf = dbh.rawQuery("select min(added) from beer where added not like '% %' and added not like '%/%' and breweryid in (select id from brewery where country=?)", args);
		}
		else {
			cf = dbh.rawQuery("select min(added) from beer where added not like '% %' and added not like '%/%'", null);
		}
		String dberaddate = "99999";
		if (cf.moveToFirst()) {
			mydate = cf.getString(0);
			if (mydate != null) {
				if (!mydate.equals("") && !mydate.equals(" ")) {
					mydate = formatDay(mydate);
					mydatearray = mydate.split(" ");
					int max = mydatearray.length - 1;
					if (max >= 0) {
						dberaddate = mydatearray[max];
					}
				}
			}
		}
		cf.close();
		int i_dberadate = Integer.parseInt(dberadate);
		int i_dberaddate = Integer.parseInt(dberaddate);
		if (i_dberaddate < i_dberadate){
			dberadate = dberaddate;
		}
		// Neither sampled nor added dates exist, so the method returns before any text is set.
		if (dberadate.equals("99999")){
			return;
		}
		String yearTotalsText = "";
		int i_dberadate2 = Integer.parseInt(dberadate);
		int brewery_counter = 0;
		// Walks years from the current one down to the earliest year with a sampled or added date.
		for(int a = currentYear; a >= i_dberadate2; a--) {
			brewery_counter = 0;
			// First-sampled brewery counts are only taken for years after 2015.
			if(a > 2015) {
				String year = Integer.toString(a);
				if (filtered) {
					cf = dbh.rawQuery("select count(*) from brewery where first_sampled=" + year + " and country=?", args);
				}
				else {
					cf = dbh.rawQuery("select count(*) from brewery where first_sampled=" + year, null);
				}
				if (cf.moveToFirst()) {
					brewery_counter += cf.getInt(0);
				}
				cf.close();
			}
			long tickstartepoch = 0;
			long tickendepoch = 0;
			dberadate = Integer.toString(a);
			try {
				// The year runs from 1 Jan 00:00 to 31 Dec 23:59:00.000 local time, with both ends
				// inclusive. If parsing fails, both bounds stay 0.
				cal.setTime(format.parse("31/12/" + dberadate + ":23:59"));
				tickendepoch = cal.getTime().getTime();
				cal.setTime(format.parse("01/01/" + dberadate + ":0:0"));
				tickstartepoch = cal.getTime().getTime();
			}
			catch (Exception e) {
				// Not a problem.
			}
			int bcount = 0;
			int rcount = 0;
			int bcount_beersampled = 0;
			int brcount_beersampled = 0;
			if (filtered) {
				cf = dbh.rawQuery("select count(*) from beer where added >= ? and added <= ? and added not like '%/%' and breweryid in(select id from brewery where country=?)", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
			}
			else {
				cf = dbh.rawQuery("select count(*) from beer where added >= ? and added <= ? and added not like '%/%'", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch)});
			}
			if (cf.moveToFirst()) {
				bcount = 0 + cf.getInt(0);
			}
			cf.close();
			if (filtered) {
				cf = dbh.rawQuery("select count(*) from brewery where added >= ? and added <= ? and redirect=0 and added not like '%/%' and country=?", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
			}
			else {
				cf = dbh.rawQuery("select count(*) from brewery where added >= ? and added <= ? and redirect=0 and added not like '%/%'", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch)});
			}
			if (cf.moveToFirst()) {
				rcount = 0 + cf.getInt(0);
			}
			cf.close();
			// With sampling shown, "new beers" counts by date_sampled. Otherwise it counts by
			// added, the same as bcount.
			if (show_beer_sampled) {
				if (filtered) {
					cf = dbh.rawQuery("select count(*) from beer where date_sampled >= ? and date_sampled <= ? and date_sampled not like '%/%' and breweryid in(select id from brewery where country=?)", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
				}
				else {
					cf = dbh.rawQuery("select count(*) from beer where date_sampled >= ? and date_sampled <= ? and date_sampled not like '%/%'", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch)});
				}
			}
			else {
				if (filtered) {
					cf = dbh.rawQuery("select count(*) from beer where added >= ? and added <= ? and added not like '%/%' and breweryid in(select id from brewery where country=?)", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
				}
				else {
					cf = dbh.rawQuery("select count(*) from beer where added >= ? and added <= ? and added not like '%/%'", new String[] {Long.toString(tickstartepoch), Long.toString(tickendepoch)});
				}
			}
			if (cf.moveToFirst()) {
				bcount_beersampled = 0 + cf.getInt(0);
			}
			cf.close();
			if (show_beer_sampled) {
				if (filtered) {
					cf = dbh.rawQuery("select count(distinct(breweryid)) from beer where date_sampled >= ? and date_sampled <= ? and date_sampled not like '%/%' and breweryid in(select id from brewery where country=?)", new String[]{Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
				} else {
					cf = dbh.rawQuery("select count(distinct(breweryid)) from beer where date_sampled >= ? and date_sampled <= ? and date_sampled not like '%/%'", new String[]{Long.toString(tickstartepoch), Long.toString(tickendepoch)});
				}
			} else {
				if (filtered) {
					cf = dbh.rawQuery("select count(distinct(breweryid)) from beer where added >= ? and added <= ? and added not like '%/%' and breweryid in(select id from brewery where country=?)", new String[]{Long.toString(tickstartepoch), Long.toString(tickendepoch), countryfilter});
				} else {
					cf = dbh.rawQuery("select count(distinct(breweryid)) from beer where added >= ? and added <= ? and added not like '%/%'", new String[]{Long.toString(tickstartepoch), Long.toString(tickendepoch)});
				}
			}
			if (cf.moveToFirst()) {
				brcount_beersampled = 0 + cf.getInt(0);
			}
			cf.close();
			// A year with every count at zero adds no text at all.
			if (bcount_beersampled > 0 || brcount_beersampled > 0 || bcount > 0 || rcount > 0) {
				yearTotalsText += Integer.toString(a) + ": ";
				// The note is only added when the sampled-date preference is off.
				if ((a == 2019) && (!sharedPref.getBoolean("show_beer_date_sampled", true))){
					yearTotalsText += "\n(If you were not previously recording the sampled date, only beers sampled since version 5.00 of this app will be counted.)\n";
				}
				if (bcount_beersampled > 0){
					yearTotalsText += "sampled " + bcount_beersampled + " new beer";
					if (bcount_beersampled > 1) yearTotalsText += "s";
				}
				if (a == currentYear){
					// The current year also shows how many days it covers so far. For example, 1
					// gives "1 day" and 45 gives "45 days".
					int dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					String daysSuffix = "";
					if (dayOfYear != 1) {
						daysSuffix = "s";
					}
					yearTotalsText += " (in " + Integer.toString(dayOfYear) + " day" +daysSuffix+  ") ";
				}
				if (bcount_beersampled > 0) yearTotalsText += ".\n";
				if (brewery_counter > 0){
					String breweryWord = "brewery";
					if (brewery_counter > 1){
						breweryWord = "breweries";
					}
					yearTotalsText += Integer.toString(brewery_counter)+" new "+breweryWord+" sampled.\n";
				}
				if (brcount_beersampled > 0) {
					if (brcount_beersampled > 1) {
						yearTotalsText += "Sampled new beers from " + brcount_beersampled + " different breweries in total.\n";
					}
					else {
						yearTotalsText += "Sampled new beers from " + brcount_beersampled + " brewery.\n";
					}
				}
				if (bcount > 0 || rcount > 0) {
					yearTotalsText += "Added ";
				}
				if (bcount > 0) {
					String beers = (bcount > 1 ? "s" : "");
					yearTotalsText += bcount + " new beer" + beers;
					if (rcount > 0) {
						yearTotalsText += " and ";
					}
					else {
						yearTotalsText += ".\n";
					}
				}
				if (rcount > 0) {
					String s = "";
					if (rcount > 1) {
						s = "s";
					}
					// Gives "1 new brewery" or "3 new breweries".
					yearTotalsText += rcount + " new brewer" + (s.equals("s") ? "ies" : "y") + ".\n";
				}
				yearTotalsText += "\n";
			}
			// The text is set on every pass, so the view ends up holding all years from newest to
			// oldest.
			myListView.setText(yearTotalsText);
		}
	}

    void newList(String which) {
		debug("newList");
        showView(filterBox,false);
        BEERLIST = new ArrayList<BeerInfo>(); // clear it
        breweryContext = false;
        if(newBeerShowing) hideNewBeer();
        
        // Safety measure - no beer list should exceed 500 records
        String beerListQuery = "";
        String[] countryArgs = null;
        if(!which.equals("breweries")) {
        	beerListQuery = "select beer.id as id,brewery.name||' '||beer.name as name,'' as sort";
        	if(show_beer_regularity) beerListQuery += ",beer.regularity as regularity";
        	beerListQuery += ",beer.abv as abv";
        	beerListQuery += ",beer.rating as rating";
        	if(show_beer_sampled) beerListQuery += ",beer.sampled as sampled";        	
        	beerListQuery += ",beer.photo_path as photo_path";
        	beerListQuery += ",beer.colour as colour";
        	if(show_beer_container) beerListQuery += ",beer.container as container";
        	beerListQuery += ",beer.aka as aka";
        	beerListQuery += ",beer.style as style";
        	beerListQuery += ",beer.aka as aka";
        	beerListQuery += ",beer.sediment as sediment";
        	beerListQuery += ",beer.picture_rotation";
        	if(which.equals("ticks")) beerListQuery += ",beer.date_sampled as date"; else beerListQuery += ",beer.added as date";
        	beerListQuery += ",beer.breweryid,collaboration1Id,collaboration2Id from beer beer join brewery brewery on beer.breweryid=brewery.id";
        	// The country test is appended to the join's ON clause, so the "ticks" query can add
        	// more "and" terms and "beers" can add only an order clause. "%" means no country
        	// filter, and countryArgs then stays null.
        	if(!countryfilter.equals("%")) {
        		beerListQuery += " and brewery.country = ?";
        		countryArgs = new String[] { countryfilter };
        	}
        }
        Cursor cursor = null;
        SimpleDateFormat sdf = null;
        switch(which) {
        case "breweries":
            setLayout(R.layout.newlist,R.id.listLayout);
            LinearLayout linearLayout = findViewById(R.id.lines);
            TextView recyclerTitle = findViewById(R.id.title);
            String countryClause = "";
            if(!countryfilter.equals("%")) {
                countryClause = " country=? and ";
                countryArgs = new String[] { countryfilter };
            }
            cursor = dbh.rawQuery("select id,name,town,county,country,added from brewery where " + countryClause + "redirect = 0 order by id desc limit 500",countryArgs);
            recyclerTitle.setText("Recently added breweries");
            if(millisDateMatcher == null) setupMillisDateMatcher();
            sdf = new SimpleDateFormat("dd/MM/y");
            azItems = new ArrayList<TextView>();
            if(cursor.moveToFirst()) {
                int row=0;
                do {
                    // This is final so the click listener below can capture this row's brewery id.
                    final int thisid = cursor.getInt(cursor.getColumnIndex("id"));
                    String lineText = cursor.getString(cursor.getColumnIndex("added"));
                    String bAdded = "";
                    // Only a value matching millisDateMatcher is parsed as epoch milliseconds and
                    // shown as " [dd/MM/y]". Anything else leaves the date suffix empty.
                    Matcher m = millisDateMatcher.matcher(lineText);
                    if(m.find()) {
                        Date d = new Date(Long.parseLong(lineText));
                        bAdded = " [" + sdf.format(d) + "]";
                    }
                    lineText = cursor.getString(cursor.getColumnIndex("name"));
                    if(!cursor.getString(cursor.getColumnIndex("town")).equals("")) lineText += ", " + cursor.getString(cursor.getColumnIndex("town"));
                    if(!cursor.getString(cursor.getColumnIndex("county")).equals("")) lineText += ", " + cursor.getString(cursor.getColumnIndex("county"));
                    if(!cursor.getString(cursor.getColumnIndex("country")).equals("")) lineText += ", " + cursor.getString(cursor.getColumnIndex("country"));
                    lineText += bAdded;
                    final View azRowView = LayoutInflater.from(this).inflate(R.layout.azline,null);
                    azItems.add((TextView)azRowView.findViewById(R.id.azline));
                    azItems.get(row).setText(lineText);
                        azItems.get(row).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                              showBrewery(thisid,2,0,0);
                            }
                        });
                    linearLayout.addView(azItems.get(row));
                    row++;
                } while(cursor.moveToNext());
            }
            cursor.close();
            return;
        case "beers":
				cursor = dbh.rawQuery(String.format("%s order by beer.id desc limit 500",beerListQuery),countryArgs);
            break;
        case "ticks":
            // Only sampled dates with no '/' or space are listed, and never '' or '0', so each
            // remaining value is a single token that the millis matcher can try.
            cursor = dbh.rawQuery(beerListQuery + " and beer.date_sampled not in ('','0') and beer.date_sampled not like '%/%' and beer.date_sampled not like '% %' order by beer.date_sampled desc limit 500",countryArgs);
            break;
        }

        if(cursor.moveToFirst()) {
            float abv = 0;
            String container = "";
            String aka = "";
            String style = "";
			String dateValue = "";
            String regularity = "";
			String collabBrewer1 = "";
			String collabBrewer2 = "";
			// getColumnIndex returns -1 for a column the query did not select. That is why the
			// optional columns below are guarded with "> -1".
			int
			ix_name = cursor.getColumnIndex("name"),
            ix_regularity = cursor.getColumnIndex("regularity"),
            ix_abv = cursor.getColumnIndex("abv"),
            ix_rating = cursor.getColumnIndex("rating"),
            ix_sampled = cursor.getColumnIndex("sampled"),
            ix_photoPath = cursor.getColumnIndex("photo_path"),
            ix_colour = cursor.getColumnIndex("colour"),
            ix_container = cursor.getColumnIndex("container"),
            ix_aka = cursor.getColumnIndex("aka"),
            ix_style = cursor.getColumnIndex("style"),
            ix_sediment = cursor.getColumnIndex("sediment"),
            ix_id = cursor.getColumnIndex("id"),
			ix_breweryid = cursor.getColumnIndex("breweryid"),
            ix_bAdded = cursor.getColumnIndex("date"),
            ix_pictureRotation = cursor.getColumnIndex("picture_rotation"),
			ix_brewery1 = cursor.getColumnIndex("collaboration1Id"),
			ix_brewery2 = cursor.getColumnIndex("collaboration2Id")
            ;
            if(millisDateMatcher == null) setupMillisDateMatcher();
            sdf = new SimpleDateFormat("dd/MM/y");
			Cursor beerBrewerCursor;
            do {
                dateValue = cursor.getString(ix_bAdded);
                String bAdded = "";
                Matcher m = millisDateMatcher.matcher(dateValue);
                if(m.find()) {
                    Date d = new Date(Long.parseLong(dateValue));
                    bAdded = " [" + sdf.format(d) + "]" + " ";
                }
                BeerInfo el = new BeerInfo();
                el.breweryid = cursor.getInt(ix_breweryid);
				el.extratext = "";
                el.id = cursor.getInt(ix_id);
				if(show_beer_regularity && ix_regularity > -1) {
					regularity = cursor.getString(ix_regularity);
					if(regularity.equals("")) regularity = "unknown";
					el.extratext += "regularity: " + regularity + ". ";
				}
				el.extratext+=bAdded;
                el.text = "";
                if(ix_pictureRotation > -1) el.rotation = cursor.getInt(ix_pictureRotation);
                // An ABV of 0 is not shown. Values of 1000 or more are shown as original gravity
                // with no percent sign. For example, 4.5 gives " 4.5%" and 1045 gives " OG
                // 1045.0".
                if(ix_abv > -1) {
					abv = cursor.getFloat(ix_abv);
					if(abv!=0) {
						if(abv>=1000) el.text += " OG ";
						el.text += " " + Float.toString(abv);
						if(abv<1000) el.text += "%";
					}
				}
                if(ix_rating > -1) {
                    float rat = cursor.getFloat(ix_rating);
                    el.rating = rat;
					// Ratings below beer_ratingmin get no label. In integer mode the rating is
					// floored, so 7.6 becomes "7". When tony is set, the label is always "/10"
					// whatever BEER_RATINGMAX holds.
					if(rat>=beer_ratingmin) {
						String ratstring = "";
						if(beer_rating_integer) ratstring = Integer.toString((int) Math.floor(rat)); else ratstring = Float.toString(rat);
						if(tony) el.text += " (" + ratstring + "/" + "10)"; else el.text += " (" + ratstring + "/" + BEER_RATINGMAX + ")";
					}
				}
				if(show_beer_sampled && ix_sampled > -1) {
					el.sampled = cursor.getInt(ix_sampled);
				}
				if(ix_photoPath > -1) {
                    el.photoPath = cursor.getString(ix_photoPath);
				}
                if(ix_colour > -1) {
                    el.colour = cursor.getString(ix_colour);
				}
				if(show_beer_container && ix_container > -1) {
					container = cursor.getString(ix_container);
					// Several containers are stored in one column separated by "¬". Each part goes
					// into its own el.container slot in order.
					if(container.contains("¬")) {
						String[] containers = container.split("¬");
						for(int c = 0; c < containers.length; c++) el.container[c] = containers[c];
					} else el.container[0] = container;
				}
				if(ix_aka > -1) {
                    aka = cursor.getString(ix_aka);
					if(!aka.equals("")) el.extratext += "AKA: " + aka + ". ";
				}
				if(ix_style > -1) {
                    style = cursor.getString(ix_style);
					// "Select" and "undefined" are placeholder styles and are skipped like an
					// empty one.
					if(!style.equals("") && !style.equals("Select") && !style.equals("undefined")) el.extratext += style + " ";
				}
				if(ix_sediment > -1) el.sediment = cursor.getString(ix_sediment);
                el.id = cursor.getInt(ix_id);
                el.name = cursor.getString(ix_name);
				collabBrewer1 = cursor.getString(ix_brewery1);
				collabBrewer2 = cursor.getString(ix_brewery2);
				// A collaboration id of "0" means there is no collaborator. Each name found is put
				// in front, so with both set the name reads "collab2/collab1/brewery beer".
				if(!collabBrewer1.equals("0")) {
					beerBrewerCursor = dbh.rawQuery("select name from brewery where id=" + collabBrewer1,null);
					if(beerBrewerCursor.moveToFirst()) el.name = beerBrewerCursor.getString(0) + "/" + el.name;
					beerBrewerCursor.close();
				}
				if(!collabBrewer2.equals("0")) {
					beerBrewerCursor = dbh.rawQuery("select name from brewery where id=" + collabBrewer2,null);
					if(beerBrewerCursor.moveToFirst()) el.name = beerBrewerCursor.getString(0) + "/" + el.name;
					beerBrewerCursor.close();
				}
				// A lowercased copy of the full display name is kept next to it.
				el.lc = el.name.toLowerCase();
                BEERLIST.add(el);
            } while(cursor.moveToNext());
            cursor.close();
            setLayout(R.layout.brewerybeerlist2,R.id.beerlistLayout);
            TextView recyclerTitle = (TextView)findViewById(R.id.title);
            showView(recyclerTitle,true);
            switch(which) {
            case "ticks": recyclerTitle.setText("Recently sampled beers"); break;
            case "beers": recyclerTitle.setText("Recently added beers"); break;
            }
            breweryBeerList = (RecyclerView)findViewById(R.id.beerList);
            breweryBeerList.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            breweryBeerList.setLayoutManager(llm);
            beerAdapter = new BeerAdapter(BEERLIST,false,false,false);
            breweryBeerList.setAdapter(beerAdapter);
        }
        else {
            cursor.close();
            setLayout(R.layout.newlist,R.id.listLayout);
            TextView recyclerTitle = (TextView)findViewById(R.id.title);
            switch(which) {
            case "ticks": recyclerTitle.setText("Recently sampled beers"); break;
            case "beers": recyclerTitle.setText("Recently added beers"); break;
            case "breweries": recyclerTitle.setText("Recently added breweries"); break;
            }
        }
    }
    /**
     * Shows database totals and a count of beers per rating. A non-zero minBelow limits the rating
     * counts to beer_ratingmin <= rating < minBelow. maxAbove only decides whether the second info
     * dialog is shown.
     */
    public void stats(int minBelow,int maxAbove) {
    	debug("stats");
        breweryContext = false;
        showView(filterBox,false);
        String statsString = "";
        if(newBeerShowing) hideNewBeer();
        int brewers = 0;
        int intBeers = 0;
        boolean noBreweries = false;
        Cursor cursor = dbh.rawQuery("select count(*) from brewery where redirect=0",null);
        if(cursor.moveToFirst()) { brewers = cursor.getInt(0); noBreweries = (brewers == 0); } else { brewers = 0; }
        // With no live (redirect=0) breweries, only the no-data dialog is shown and nothing else
        // is built.
        if(noBreweries) {
            cursor.close();
            noDataDialogue();
        }
        else {
            cursor.close();
            // This recount replaces the unfiltered brewery total when a country is selected.
            if(!countryfilter.equals("%")) {
                cursor = dbh.rawQuery("select count(*) from brewery where country=? and redirect=0",new String[] { countryfilter });
                if(cursor.moveToFirst()) brewers = cursor.getInt(0);
                cursor.close();
            }
            setLayout(R.layout.stats2,R.id.statsLayout);
            if(countryfilter.equals("%")) cursor = dbh.rawQuery("select count(*) from beer",null);
            else cursor = dbh.rawQuery("select count(*) from beer beer join brewery brewery on brewery.id=beer.breweryid and brewery.country=?",new String[] { countryfilter });
            if(cursor.moveToFirst()) intBeers = cursor.getInt(0); else { intBeers = 0; }
            cursor.close();

            if(show_beer_sampled) {
                String sampledBeersString = "";
                int sampledBeers = 0;
                int sampledBreweries = 0;
                if(countryfilter.equals("%"))
                    cursor = dbh.rawQuery("select count(*) from beer where sampled = 1",null);
                else
                    cursor = dbh.rawQuery("select count(*) from beer beer join brewery brewery on beer.sampled = 1 and brewery.id=beer.breweryid and brewery.country=?",new String[] { countryfilter });
                if(cursor.moveToFirst()) sampledBeers = cursor.getInt(0); else { sampledBeers = 0; }
                cursor.close();
                if(countryfilter.equals("%"))
                    cursor = dbh.rawQuery("select count(distinct(breweryid)) from beer where sampled = 1",null);
                else 
                    cursor = dbh.rawQuery("select count(distinct(beer.breweryid)) from beer beer join brewery brewery on beer.sampled = 1 and brewery.id=beer.breweryid and brewery.country=?",new String[] { countryfilter });
                if(cursor.moveToFirst()) sampledBreweries = cursor.getInt(0); else { sampledBreweries = 0; }
                cursor.close();
                // A count of exactly 1 takes the singular noun, and any other count, including 0,
                // takes the plural.
                sampledBeersString = "beers"; if(sampledBeers == 1) sampledBeersString = "beer";
                String sampledBrewersString = "breweries"; if(sampledBreweries == 1) sampledBrewersString = "brewery";
                statsString += String.format("Sampled %s %s %s %s %s\n\n",Integer.toString(sampledBeers),sampledBeersString,"from",Integer.toString(sampledBreweries),sampledBrewersString);
            }

            String beersString = "beers";
            if(intBeers == 1) beersString = "beer";
            String breweriesString = "breweries";
            if(brewers == 1) breweriesString = "brewery";
            statsString += "Database contains " + Integer.toString(intBeers) + " " + beersString + " and " + Integer.toString(brewers) + " " + breweriesString;

            String reratingQueryA = "";
            String reratingQueryB = "";
            // Variant A continues a query that already has a where clause, and variant B starts
            // one.
            if(minBelow!=0) {
                reratingQueryA = " and rating >= " + String.valueOf(beer_ratingmin) + " and rating < " + String.valueOf(minBelow);
                reratingQueryB = " where rating >= " + String.valueOf(beer_ratingmin) + " and rating < " + String.valueOf(minBelow);
            }

            if(countryfilter.equals("%")) {
                if(show_beer_sampled) cursor = dbh.rawQuery("select count(*),rating from beer where sampled=1" + reratingQueryA + " group by rating order by rating desc",null);
                else cursor = dbh.rawQuery("select count(*),rating from beer" + reratingQueryB + " group by rating order by rating desc",null);
            }
            else {
                if(show_beer_sampled) cursor = dbh.rawQuery("select count(*),rating from beer where sampled=1" + reratingQueryA + " and breweryid in (select id from brewery where country=?) group by rating order by rating desc",new String[] { countryfilter });
                else cursor = dbh.rawQuery("select count(*),rating from beer where breweryid in (select id from brewery where country=?)" + reratingQueryA + " group by rating order by rating desc",new String[] { countryfilter });
            }

            String ratingmax = BEER_RATINGMAX;
            if(tony) ratingmax = "10";
            RecyclerView statsListView = (RecyclerView)findViewById(R.id.statsLines);
            statsListView.setHasFixedSize(true);
            LinearLayoutManager statsListLayoutManager = new LinearLayoutManager(this);
            statsListLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            statsListView.setLayoutManager(statsListLayoutManager);
            List<StatsInfo> statsLines = new ArrayList<StatsInfo>();
            // The first entry is a placeholder. The summary text reaches the adapter through
            // setLine1 instead.
            StatsInfo statsLine = new StatsInfo();
            statsLine.line = "header record";
            statsLines.add(statsLine);
            if(cursor.moveToFirst()) {
                do {
                    statsLine = new StatsInfo();
                    String beerCount = cursor.getString(0);
                    String beerNoun = "beers";
                    if(beerCount.equals("1")) beerNoun = "beer";
                    String rating = "un-rated";
                    float floatRating = cursor.getFloat(1);
                    if(beer_rating_integer) {
                        // In integer mode the rating is truncated by the cast. A rating below
                        // beer_ratingmin, such as 0 with a minimum of 1, is labelled "un-rated".
                        int intRating = (int) floatRating;
                        if(intRating >= beer_ratingmin) rating = Integer.toString(intRating) + "/" + ratingmax;
                    }
                    else {
                        if(!(floatRating < beer_ratingmin)) rating = String.valueOf(floatRating) + "/" + ratingmax;
                    }
                    statsLine.line = rating + ": " + beerCount + " " + beerNoun;
                    statsLine.rating = floatRating;
                    statsLines.add(statsLine);
                } while(cursor.moveToNext());
            }
            cursor.close();
            StatsAdapter statsAdapter = new StatsAdapter(statsLines);
            statsAdapter.setLine1(statsString);
			statsListView.setAdapter(statsAdapter);
			// If maxAbove/minBelow are non-zero, warn the user that they can now re-rate (if applicable)
			if(minBelow!=0 && !reratingWarningShown) {
				reratingWarningShown = true;
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.info)
					.setTitle(getText(R.string.info))
					.setMessage("You can edit beers that are below your new minimum rating, then return to the configuration view and change to your new minimum.\n" +
								"Tip: use your back button to return here after editing each beer.")
					.setNegativeButton(R.string.ok,null)
					.show();
			}
			if(maxAbove!=0 && !reratingWarningShown) {
				reratingWarningShown = true;
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.info).setTitle(getText(R.string.info))
					.setMessage("You can edit beers that are above your new maximum rating, then return to the configuration view and change to your new maximum.\n" +
								"Tip: use your back button to return here after editing each beer.")
					.setNegativeButton(R.string.ok,null)
					.show();
			}
        }
    }

    // Takes a TextView object and applies an appropriate background colour based on the provided rating
	// Returns two-slot string (background colour, text colour)
	String[] setColourByRating(TextView view,float rating) {
		debug("setColourByRating");
        // These locals shadow the fields with the same names and hold their current values.
        String colour0 = this.colour0;
        String colour1 = this.colour1;
        String colour2 = this.colour2;
        String colour3 = this.colour3;
        String colour4 = this.colour4;
		String colourString[] = new String[]{"#ffffff","#111111"};
        // Unrated beers, or any beer when the rating bar is off, get a white background. The
        // returned pair then keeps its defaults.
        if(rating < beer_ratingmin || !showRatingbar) { 
			view.setBackgroundColor(colourToInt("#ffffff"));
			view.setTextColor(colourToInt("#303030"));
		}
		else {
			String textcolour = "#303030";
			String finalcolour = colour1;
		    // With min 1 and max 10, range = (10 - 0) / 5 = 2. The bands are then >8 colour4, >6
		    // colour3, >4 colour2, >2 colour1, and otherwise colour0.
		    float range = (beer_ratingmax-(beer_ratingmin-1));
            range = range / 5; // five equal rating bands

			if(rating > ((beer_ratingmax - range))) finalcolour = colour4;
			else if(rating > beer_ratingmax-2.0*range) finalcolour = colour3;
			else if(rating > beer_ratingmax-3.0*range) finalcolour = colour2;
			else if(rating > beer_ratingmax-4.0*range) finalcolour = colour1;
			else finalcolour = colour0;

            view.setBackgroundColor(colourToInt(finalcolour));
            colourString[0] = finalcolour;
			if(contrastColourDark(finalcolour)) {
				textcolour = "#303030";
				view.setTextColor(colourToInt(textcolour));
				colourString[1] = textcolour;
			}
			else {
				textcolour = "#ffffff";
				view.setTextColor(colourToInt(textcolour));
				colourString[1] = textcolour;
			}
		}
		return colourString;
	}

void filteredBeerList(Float rating, String where)
  {
  debug("filteredBeerList");
  breweryContext = false;

  if (newBeerShowing) hideNewBeer();
  byRating = true;

  // A non-empty place switches the query from "beers with this rating" to "beers sampled at this
  // place". The rating argument is then used only for the history entry.
  if (!where.equals("")) byRating = false;

  String ratingstr = new String("");


  // Integer ratings are floored, so 7.6 shows as "7/10" when tony is set, otherwise as "7/"
  // followed by BEER_RATINGMAX. Non-integer mode shows 7.5 as "7.5/" followed by BEER_RATINGMAX.
  if (beer_rating_integer)
    {
    if (tony)
      {
      ratingstr = Integer.toString((int)Math.floor(rating)) + "/10";
      }
    else
      {
      ratingstr = Integer.toString((int)Math.floor(rating)) + "/" + BEER_RATINGMAX;
      }
    }
  else
    {
    ratingstr = Double.toString(rating) + "/" + BEER_RATINGMAX;
    }

  clearTabBar();

  String sql = "select beer.id,brewery.name as breweryname,beer.name,beer.abv as abv";

  sql += ",beer.aka as aka";

  if (show_beer_container)
    {
    sql += ",beer.container as container";
    }

  sql += ",beer.photo_path as photo_path,beer.picture_rotation as picture_rotation";

  sql += ",beer.colour as colour";

  if (show_beer_regularity)
    {
    sql += ",beer.regularity as regularity";
    }

  if (byRating)
    {
    // The ON clause is built in pieces. Later filters and the breweryid join are appended with
    // "and", so they must be added before the order by and limit clauses.
    sql += " from beer beer join brewery brewery on rating=" + Float.toString(rating);
    }
  else
    {
    // Single quotes are doubled so a place name such as "King's Arms" stays inside the SQL string
    // literal. Only this branch selects the rating column, so the rating is read per row here.
    sql += ",rating from beer beer join brewery brewery on where_sampled='" + where.replace("'","''") + "'";
    }

  if (show_beer_sampled)
    {
    sql += " and beer.sampled=1 ";
    }

  // If a country has been specified, filter the search
  if (!countryfilter.equals("%"))
    {
    sql += " and brewery.country='" + countryfilter.replace("'","''") + "'";
    }

  sql += " and beer.breweryid=brewery.id order by upper(brewery.sort) COLLATE UNICODE,upper(beer.sort) COLLATE UNICODE";

  int maxBeers = 1000;
  sql += " limit " + maxBeers;

  Cursor f = dbh.rawQuery(sql,null);

  String bName = "", beerName = "";

  BEERLIST = new ArrayList<>();

  // With no rows, the layout and heading are left as they were. The cursor is still closed and the
  // history entry still pushed below.
  if (f.moveToFirst())
    {
    int resultCount = 0;

    // getColumnIndex returns -1 for a column the query did not select. That happens to container
    // and regularity when their preferences are off, and the guards below check for it.
    int idIndex = f.getColumnIndex("id");
    int breweryNameIndex = f.getColumnIndex("breweryname");
    int nameIndex = f.getColumnIndex("name");
    int abvIndex = f.getColumnIndex("abv");
    int akaIndex = f.getColumnIndex("aka");
    int containerIndex = f.getColumnIndex("container");
    int photoIndex = f.getColumnIndex("photo_path");
    int rotationIndex = f.getColumnIndex("picture_rotation");
    int colourIndex = f.getColumnIndex("colour");
    int regularityIndex = f.getColumnIndex("regularity");
    int ratingIndex = f.getColumnIndex("rating");

    boolean gotResults = true;

    do
      {
      BeerInfo binfo = new BeerInfo();
      // In rating mode no rating column is selected and ratingIndex is -1, so every row takes the
      // rating that was asked for.
      if (byRating)
        {
        binfo.rating = rating;
        }
      else
        {
        binfo.rating = f.getFloat(ratingIndex);
        }

      // Set the sampled flag
      binfo.sampled = 1;
      binfo.id = f.getInt(idIndex);
      bName = f.getString(breweryNameIndex);
      beerName = f.getString(nameIndex);

      binfo.name = bName + " " + beerName;
      binfo.lc = binfo.name.toLowerCase();
      binfo.text = "";

      if (abvIndex > -1)
        {
        binfo.abv = String.valueOf(f.getFloat(abvIndex));
        }

      // This is guarded by the same flag that added regularity to the select, so the index is
      // valid whenever it is read.
      if (show_beer_regularity)
        {
        binfo.regularity = f.getString(regularityIndex);
        }

      if (photoIndex > -1)
        {
        binfo.photoPath = f.getString(photoIndex);
        binfo.rotation = f.getInt(rotationIndex);
        }

      if (colourIndex > -1)
        {
        binfo.colour = f.getString(colourIndex);
        }

      if (show_beer_container && containerIndex > -1)
        {
        String temp = f.getString(containerIndex);
        // A container value may hold several entries separated by "¬". Each part fills the next
        // slot in order, and a value without the separator fills slot 0 only.
        if (temp.contains("\u00AC"))
          {
          String[] cont = temp.split("\u00AC");
          int cLen = cont.length;
          for (int i=0;i<cLen;i++)
            {
            binfo.container[i] = cont[i];
            }
          }
        else
          {
          binfo.container[0] = temp;
          }
        }

      // An empty AKA adds nothing, so no stray "AKA: . " appears.
      if (akaIndex > -1 && !f.getString(akaIndex).equals(""))
        {
        binfo.extratext += "AKA: " + f.getString(akaIndex) + ". ";
        }

      BEERLIST.add(binfo);
      resultCount++;
      gotResults = f.moveToNext();
      }
    while (gotResults);

    setLayout(R.layout.brewerybeerlist2,R.id.beerlistLayout);
    TextView heading = (TextView)findViewById(R.id.title);
    showView(heading,true);
    if (byRating)
      {
      // Ratings below beer_ratingmin are shown as un-rated rather than as a score.
      if (rating>=beer_ratingmin)
        {
        heading.setText(String.format("Beers rated at %s", ratingstr));
        }
      else
        {
        heading.setText("Un-rated beers");
        }
      }
    else
      {
      heading.setText("Beers sampled at " + where);
      }

    breweryBeerList = findViewById(R.id.beerList);
    breweryBeerList.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    breweryBeerList.setLayoutManager(llm);

    beerAdapter = new BeerAdapter(BEERLIST,false,false,byRating);
    breweryBeerList.setAdapter(beerAdapter);

    // The filter box appears only when there are more than 24 results. Each keystroke builds a new
    // adapter from BEERLIST, so the full list is never changed.
    if (resultCount > 24)
      {
      showView(filterBox,true);
      searchFrameVisible = true;

      filterBox.addTextChangedListener(new TextWatcher()
        {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
          {
          }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
          {
          String text = s.toString();
          text = text.toLowerCase();

          // Clearing the text restores the whole list.
          if (text.equals(""))
            {
            beerAdapter = new BeerAdapter(BEERLIST,false,false,byRating);
            breweryBeerList.setAdapter(beerAdapter);
            return;
            }

          List<BeerInfo> ltemp = new ArrayList<>();

          int lSize = BEERLIST.size();
          // Matching uses the lower-cased name. It is a prefix match when beer_search_beginning is
          // set and a substring match otherwise.
          if (beer_search_beginning)
            {
            for (int i = 0; i < lSize; i++)
              {
              if (BEERLIST.get(i).lc.startsWith(text))
                {
                ltemp.add(BEERLIST.get(i));
                }
              }
            }
          else
            {
            for (int i = 0; i < lSize; i++)
              {
              if (BEERLIST.get(i).lc.contains(text))
                {
                ltemp.add(BEERLIST.get(i));
                }
              }
            }

          beerAdapter = new BeerAdapter(ltemp,false,false,byRating);
          breweryBeerList.setAdapter(beerAdapter);
          }

        @Override
        public void afterTextChanged(Editable s)
          {
          }
        });

      setClearListener(filterBox);
      }
    else
      {
      searchFrameVisible = false;
      }
    }

  f.close();
  // The rating is recorded as a Double string together with the place, so this view can be rebuilt
  // later.
  stackPush("filteredBeerList",Double.toString(rating),where);

  }

public void feedback(View v)
  {
  debug("feedback");

  if (newBeerShowing) 
    {
    breweryContext = false;
    hideNewBeer();
    }

  String body = "Please do not delete the lines below as they provide debug information which may help me fix any problem you may have.\n\n";
  body += "Debug info:\n";
  body += "App version: ";
  body += packageInfo.versionName;
  body += "\nDevice: ";
  body += android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
  body += "\nAndroid version: ";
  body += android.os.Build.VERSION.RELEASE;

  DisplayMetrics dm = getResources().getDisplayMetrics();
  Float dens = dm.density;

  body += "\nDevice density: ";
  // Density maps to the standard bucket names. For example, 1.5 reports hdpi, 2.0 reports xhdpi
  // and 3.0 reports xxhdpi.
  if (dens < 1) body += "ldpi";
  else if (dens < 1.5) body += "mdpi";
  else if (dens < 2.0) body += "hdpi";
  else if (dens < 3.0) body += "xhdpi";
  else if (dens < 4.0) body += "xxhdpi";
  else body += "xxxhdpi";
  body += "\n";

  // All good with permissions?  Yes if older than Marshmallow
  int hasWPerm = PackageManager.PERMISSION_GRANTED;

  // hasWPerm starts as PERMISSION_GRANTED, so devices below Marshmallow skip the request.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    hasWPerm = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

  // Not good with permissions so inform the user
  if (hasWPerm != PackageManager.PERMISSION_GRANTED)
    {
    // Show an explanation if required
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
      new AlertDialog.Builder(this)
        .setTitle(getText(R.string.permissionNeeded))
        .setMessage(getText(R.string.writeExternalReason2))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
          public void onClick(DialogInterface dialog, int which)
            {
            dialog.dismiss();
            // Request code 4 makes onRequestPermissionsResult call feedback again once permission
            // is granted.
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
            }
          })
          .setIcon(R.drawable.info)
          .show();
      }
    else
      {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
      }

    // Exit prematurely
    return;
    }
  
  // If the app has the necessary permissions to write to device storage copy the config file from internal
  // storage to device storage to aid diagnosis
  
  boolean configCopied = false;
  
  // Access config file in internal storage
  File src = new File(getFilesDir().getParentFile().getAbsolutePath() + "/shared_prefs/MainActivity.xml");
  // File reference for configuration file
  File dest = new File(Environment.getExternalStorageDirectory(),"MainActivity.xml");

  // Copy the contents of the source to the destination file
  try
    {
    // If the copy fails, the email is still sent, just without the attachment.
    copy(src,dest);
    configCopied = true;
    }
  catch (IOException e)
    {
    // Catching and ignoring
    }

  Intent message = new Intent(android.content.Intent.ACTION_SEND);
  final Intent chooser = Intent.createChooser(message,getContext().getResources().getString(R.string.chooseSend));
  message.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
  message.putExtra(android.content.Intent.EXTRA_SUBJECT,"Galsabex mobile: feedback");
  message.putExtra(android.content.Intent.EXTRA_TEXT,body);
  
  // If the config file has been copied to device storage add it as an email attachment
  if (configCopied)
    {
    message.setType("file/*");
    // The authority must match the one the FileProvider is declared with, or getUriForFile throws.
    message.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.galsabex.galsabex2.provider", dest));

    new AlertDialog.Builder(this)
      .setTitle(getText(R.string.info))
      .setMessage(getText(R.string.emailWarn))
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which)
          {
          dialog.dismiss();
          // The chooser starts only after the user acknowledges the attachment warning.
          startActivity(chooser);
          }
        })
      .setIcon(R.drawable.mailblack)
      .show();
    }
  else
    {
    // Without an attachment the message is plain text; a send intent with no type finds no app.
    message.setType("text/plain");
    startActivity(Intent.createChooser(message,getContext().getResources().getString(R.string.chooseSend)));
    }
  }

void setLayout(int layout,int layoutholder)
  {
  debug("setLayout");

  // Each layout change starts these per-screen lists afresh, so views from the previous screen are
  // not kept.
  azItems = new ArrayList<>();
  breweryBeerItems = new ArrayList<>();
  breweryBeerNames = new ArrayList<>();
  colourList = new ArrayList<>();
  colourButtons = new ArrayList<>();

  // If the brewery name was visible, hide it
  showView(breweryNameView,false);

  View inflatedLayout = LayoutInflater.from(this).inflate(layout,null);
  LinearLayout newLayout = inflatedLayout.findViewById(layoutholder);

  // Reset the content wrapper
  if (contentWrapper.getChildCount() > 0)
    {
    contentWrapper.removeAllViews();
    }

  colourButtons = new ArrayList<>();
    
  // Finally, display the new layout
  
  contentWrapper.addView(newLayout);
  }

void noDataDialogue()
  {
  debug("noDataDialogue");

  // Remove buttons from the tab bar
  this.clearTabBar();

  breweryContext = false;
  if (newBeerShowing) hideNewBeer();

  // The filter box only makes sense over a result list, so it is hidden on the empty-data screen.
  showView(filterBox,false);

  setLayout(R.layout.nodata,R.id.noDataLayout);
  }

@Override
public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
  {
  debug("onRequestPermissionsResult");

  // These request codes match the ones passed to requestPermissions elsewhere. On grant, the
  // original action runs again, and unknown codes are ignored.
  switch (requestCode)
    {
    // For importing beers from device storage
    case 1:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so do the import
        importBeers(dummyView);
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to import beers from your device storage as you have refused permission.");
        }
      break;
      }

    // For exporting beers to device storage
    case 2:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so do the export
        export(dummyView);
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to export beers to your device storage as you have refused permission.");
        }
      break;
      }

    // For logging the user's location
    case 3:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so enable GPS
        useGPS = true;
        editor.putBoolean("useGPS", true);
        gpsEnable();
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to use GPS as you have refused permission.");
        }
      break;
      }

    // For sending the configuration as an email attachment
    case 4:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so send the feedback
        feedback(dummyView);
        }
      else
        {
        // permission was not granted.
        popupLong("Sorry, it is not possible to email the developer as you have denied this app permission to write to your device storage.  This is needed to send your configuration file to aid diagnosis.");
        }
      break;
      }
    }
  }

public void importBeers(View view)
  {
  debug("importBeers");

  if (newBeerShowing) hideNewBeer();

  int hasWPerm = PackageManager.PERMISSION_GRANTED;

  // First, check for permission to write
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    hasWPerm = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

  // Request code 1 brings the result back to case 1 of onRequestPermissionsResult, which calls
  // importBeers again.
  if (hasWPerm != PackageManager.PERMISSION_GRANTED)
    {
    // Show an explanation if required
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
      new AlertDialog.Builder(MainActivity.this)
        .setTitle(getText(R.string.permissionNeeded))
        .setMessage(getText(R.string.readExternalReason))

        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
          public void onClick(DialogInterface dialog, int which)
            {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
          })
        .setIcon(R.drawable.info)
        .show();
      }
    else
      {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
      }

    // Exit prematurely if we do not have permission to read files
    return;
    }

  View layout = getLayoutInflater().inflate(R.layout.importbeers2,null);

  new AlertDialog.Builder(this)
    .setView(layout)
    .setIcon(R.drawable.importblack)
    .setTitle("Import beers & breweries")
    .setNeutralButton(getString(R.string.cancel), null)
    .setPositiveButton("Database import", new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        MainActivity.this.launchDBImportPicker();
        }
      })
    .setNegativeButton("CSV import", new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        MainActivity.this.launchCSVImportPicker();
        }
      })
    .show();
  }
    /**
     * The first call reads the header and later calls read data rows. It returns "" on success,
     * "error" for a rejected row (with the reason appended to failedLines), "fatal.1" for an
     * unquoted header and "fatal.2" when the header lacks a name or brewery column.
     */
    String processCSVLine(String line) {
        debug("processCSVLine");
        int t,breweryIndex;
        String cols[],newBrewery;
        ContentValues values;

        if (CSVHeaderProcessed) {
            if (!line.startsWith("\"") || !line.endsWith("\"")) {
                failedLines += "Line " + lineNumber + " [Not quoted correctly]: " + line + "\n\n";
                return "error";
            }
            // Fields are split on the three characters quote-comma-quote. Only the first field
            // keeps a leading quote and only the last keeps a trailing one, and these are stripped
            // below. For example "A","B" gives A and B.
            cols = line.split("(\",\")");
            // Every data row must have exactly as many fields as the header, including columns
            // tagged "ignore".
            if (cols.length != numberOfColumns) {
                failedLines += "Line " + lineNumber + " [Incorrect column count]: " + line + "\n\n";

                return "error";
            }
            cols[0] = cols[0].substring(1);
            cols[cols.length - 1] = cols[cols.length - 1].substring(0, cols[cols.length - 1].length() - 1);

            // Brewery and beer names must not be empty
            if (cols[breweryColumn].equals("")) {
                // line incorrectly specified - error
                failedLines += "Line " + lineNumber + " [Brewery name blank]: " + line + "\n\n";
                return "error";
            }
            if (cols[beerColumn].equals("")) {
                failedLines += "Line " + lineNumber + " [Beer name blank]: " + line + "\n\n";
                // line incorrectly specified - error
                return "error";
            }

            if (abvColumn > -1) {
                // An empty value is allowed. Otherwise the value needs digits with an optional
                // leading minus and an optional fractional part: "4.5" and "-1" pass, while ".5"
                // and "4." are rejected.
                if (!cols[abvColumn].equals("") && !cols[abvColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric ABV]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (ratingColumn > -1) {
                if (!cols[ratingColumn].equals("") && !cols[ratingColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric rating]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (galsabexColumn > -1) {
                if (!cols[galsabexColumn].equals("") && !cols[galsabexColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric Galsabex ID]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (quaffaleColumn > -1) {
                if (!cols[quaffaleColumn].equals("") && !cols[quaffaleColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric Quaffale ID]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (brewingColumn > -1) {
                // "1" and "0" are rewritten to "yes" and "no" before the check. Any capitalisation
                // of yes/no is accepted and stored in lower case, for the yes/no fix-up after the import.
                if (cols[brewingColumn].equals("1")) {
                    cols[brewingColumn] = "yes";
                } else if (cols[brewingColumn].equals("0")) {
                    cols[brewingColumn] = "no";
                }
                cols[brewingColumn] = cols[brewingColumn].toLowerCase();
                if (!cols[brewingColumn].toLowerCase().equals("yes") &&
                        !cols[brewingColumn].toLowerCase().equals("no")) {
                    failedLines += "Line " + lineNumber + " [currently brewing not \"yes\" or \"no\"]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (regularityColumn > -1) {
                String regularity = cols[regularityColumn].toLowerCase();
                // A blank regularity falls to the default branch and is rejected, unlike sediment,
                // which allows blank.
                switch (regularity) {
                    case "regular":
                    case "seasonal":
                    case "irregular":
                    case "dead":
                    case "unknown":
                        break;
                    default:
                        failedLines += "Line " + lineNumber + " [invalid value for regularity]: " + line + "\n\n";
                        return "error";
                }
            }

            if (sedimentColumn > -1) {
                if (!cols[sedimentColumn].equals("")) {
                    String sediment = cols[sedimentColumn].toLowerCase();
                    switch (sediment) {
                        case "yes":
                        case "no":
                        case "either":
                        case "undefined":
                            break;
                        default:
                            failedLines += "Line " + lineNumber + " [invalid value for sediment]: " + line + "\n\n";
                            return "error";
                    }
                }
            }

            if (sampledColumn > -1) {
                if (cols[sampledColumn].equals("1")) {
                    cols[sampledColumn] = "yes";
                } else if (cols[sampledColumn].equals("0")) {
                    cols[sampledColumn] = "no";
                }
                cols[sampledColumn] = cols[sampledColumn].toLowerCase();
                if (!cols[sampledColumn].toLowerCase().equals("yes") &&
                        !cols[sampledColumn].toLowerCase().equals("no")) {
                    failedLines += "Line " + lineNumber + " [beer sampled not \"yes\" or \"no\"]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            // Replace missing beer containers with the default value
            if (containerColumn > -1) {
                if (cols[containerColumn].equals("")) {
                    cols[containerColumn] = defaultContainer;
                }
            }

            // Check to see if we have this brewery - if not, create it
            newBrewery = cols[breweryColumn] + ",";
            if (townColumn > -1) {
                newBrewery += cols[townColumn];
            }
            newBrewery += ",";
            if (countyColumn > -1) {
                newBrewery += cols[countyColumn];
            }
            newBrewery += ",";
            if (countryColumn > -1) {
                newBrewery += cols[countryColumn];
            }

			long currentBreweryId=0;
			// breweryEntries and breweryIds are parallel lists, so the key at index i belongs to
			// the id at index i. Both must always be appended together or the lookup returns the
			// wrong brewery.
			breweryIndex = breweryEntries.indexOf(newBrewery);
			// If not, create it
			if (breweryIndex == -1) {
				// Only columns the header tagged "brewery" go into the new brewery row.
				values = new ContentValues();
				for (t = 0; t < numberOfColumns; t++) {
					if (columns[t].equals("brewery")) {
						values.put(columnNames[t], cols[t]);
					}
				}
				currentBreweryId=dbh.insert("brewery",null,values);
				breweryEntries.add(newBrewery);
				breweryIds.add(currentBreweryId);
			}
			else {
			    // Identify the correct brewery ID
                currentBreweryId=breweryIds.get(breweryIndex);
            }

			// Add the new beer
			values = new ContentValues();

            // Links the beer to the brewery found or created above.
            values.put("breweryid",currentBreweryId);

			for (t = 0; t < numberOfColumns; t++) {

				if (columns[t].equals("beer")) {
					values.put(columnNames[t],cols[t]);
				}
			}

			dbh.insert("beer",null,values);

        } else {
            // Header check - we should see the CSV column headers
            if (!line.startsWith("\"") || !line.endsWith("\"")) {
                return "fatal.1";
            }

            // This is the header line
            columnNames = new String[100];
            cols = line.toLowerCase().split("(\",\")");
            numberOfColumns = cols.length;
            cols[0] = cols[0].substring(1);
            cols[cols.length - 1] = cols[cols.length - 1].substring(0, cols[cols.length - 1].length() - 1);
            boolean foundBeer = false;
            boolean foundBrewery = false;

            for (t = 0; t < cols.length; t++) {
                cols[t] = cols[t].toLowerCase();
                // Each recognised header maps to a target table tag and a database column name.
                // Beer "name" and brewery "brewery" both land in a column called "name" in their
                // own table. Unrecognised headers are tagged "ignore" and never inserted.
                switch (cols[t]) {
                    case "name":
                        columns[t] = "beer";
                        beerColumn = t;
                        columnNames[t] = "name";
                        foundBeer = true;
                        break;

                    case "style":
                        columns[t] = "beer";
                        columnNames[t] = "style";
                        break;
                    case "abv":
                        columns[t] = "beer";
						abvColumn = t;
                        columnNames[t] = "abv";
                        break;
                    case "galsabex":
                        columns[t] = "brewery";
                        galsabexColumn = t;
                        columnNames[t] = "galsabex";
                        break;
                    case "quaffale":
                        columns[t] = "brewery";
						quaffaleColumn = t;
                        columnNames[t] = "quaffale";
                        break;
					case "sediment":
					case "with sediment":
                        columns[t] = "beer";
                        sedimentColumn = t;
                        columnNames[t] = "sediment";
                        break;
					case "regularity":
						columns[t] = "beer";
                        regularityColumn = t;
                        columnNames[t] = "regularity";
                        break;
                    case "colour":
                        columns[t] = "beer";
                        columnNames[t] = "colour";
                        break;
                    case "user 1":
                        columns[t] = "beer";
                        columnNames[t] = "ud1";
                        break;
                    case "user 2":
                        columns[t] = "beer";
                        columnNames[t] = "ud2";
                        break;
                    case "user 3":
                        columns[t] = "beer";
                        columnNames[t] = "ud3";
                        break;
                    case "user 4":
                        columns[t] = "beer";
                        columnNames[t] = "ud4";
                        break;
                    case "notes":
                        columns[t] = "beer";
                        columnNames[t] = "notes";
                        break;
                    case "rating":
                        columns[t] = "beer";
                        ratingColumn = t;
                        columnNames[t] = "rating";
                        break;
                    case "container":
                        columns[t] = "beer";
						containerColumn = t;
                        columnNames[t] = "container";
                        break;
					case "date":
					case "date sampled":
                        columns[t] = "beer";
						columnNames[t] = "date_sampled";
                        break;
					case "sampled":
						columns[t] = "beer";
						sampledColumn = t;
                        columnNames[t] = "sampled";
                        break;
					case "aka":
						columns[t] = "beer";
                        columnNames[t] = "aka";
                        break;
					case "brewery":
						columns[t] = "brewery";
						breweryColumn=t;
						columnNames[t] = "name";
						foundBrewery = true;
                        break;
					case "town":
						columns[t] = "brewery";
						townColumn=t;
                        columnNames[t] = "town";
                        break;
					case "country":
						columns[t] = "brewery";
						countryColumn=t;
                        columnNames[t] = "country";
                        break;
					case "telephone":
						columns[t] = "brewery";
                        columnNames[t] = "telephone";
                        break;
					case "email":
						columns[t] = "brewery";
                        columnNames[t] = "email";
                        break;
					case "website":
						columns[t] = "brewery";
                        columnNames[t] = "website";
                        break;
					case "ratebeer":
						columns[t] = "brewery";
						ratebeerColumn=t;
                        columnNames[t] = "ratebeer";
                        break;
					case "brewing":
						columns[t] = "brewery";
						brewingColumn=t;
						columnNames[t] = "currently_brewing";
                        break;
					case "brewerynotes":
						columns[t] = "brewery";
                        columnNames[t] = "notes";
                        break;
					case "county":
						columns[t] = "brewery";
						countyColumn=t;
                        columnNames[t] = "county";
                        break;
					case "breweryuser 1":
						columns[t] = "brewery";
                        columnNames[t] = "ud1";
                        break;
					case "breweryuser 2":
						columns[t] = "brewery";
                        columnNames[t] = "ud2";
                        break;
					case "breweryuser 3":
						columns[t] = "brewery";
                        columnNames[t] = "ud3";
                        break;
					case "breweryuser 4":
						columns[t] = "brewery";
                        columnNames[t] = "ud4";
                        break;

                    default:
                        columns[t] = "ignore";
                }
            }

            // The header is marked processed even when fatal.2 is returned below, so a caller that
            // keeps feeding lines after a fatal result would have them read as data rows.
            CSVHeaderProcessed = true;

            if (!foundBeer || !foundBrewery) {
                return "fatal.2";
            }

        }

        return "";
    }


    // This function checks a database file is valid and, if so, makes it the live database
    String importDatabaseFile(File newDbFile) {

        debug("importDatabaseFile");

        SQLiteDatabase newDb;
        Cursor crs;
        String dbName=this.getDatabasePath("Galsabex").getAbsolutePath();
        File newFileName=new File(dbName+".new");
        File realName=new File(dbName);
        File bkupName=new File(dbName+".bak");

        // Copy the new database file to a .new extension
        try {
            copy(newDbFile,newFileName);
        } catch ( IOException e) {
            return "fail";
        }

        // Now open the copied file to check it
        newDb=this.openOrCreateDatabase("Galsabex.new",MODE_PRIVATE,null);
        // The file counts as a valid database only if all four expected table names appear in
        // sqlite_master.
        crs=newDb.rawQuery("select count(distinct(tbl_name)) from sqlite_master where tbl_name in('ratings','brewery','stats','beer')",null);

        if (crs.moveToFirst()) {
            if (crs.getInt(0)!=4) {
                return "fail"; // Database schema is wrong
            }
            else {
                // Database looks OK - so back up the current database, and copy the new one over it
                crs.close();
                // The live database is backed up before it is overwritten, so the backup can be
                // restored if the second copy fails.
                try {
                    copy(realName,bkupName);
                }
                catch (IOException e) {
                    return "fail";
                }
                try {
                    copy(newFileName,realName);
                }
                catch (IOException e) {
                    // Failed to make new database live - so recover backup
                    try {
                        copy(bkupName,realName);
                    }
                    catch (IOException f) {
                        return "fail";
                    }
                    return "fail";
                }
                // Delete backup and temporary DB files
                bkupName.delete();
                newFileName.delete();
                crs.close();
                return "OK";
            }
        }
        else {
            crs.close();
            return "fail";
        }
    }

    /**
     * dst is truncated and overwritten. The loop stops when read returns -1 at end of file.
     */
    public void copy(File src, File dst) throws IOException {
        debug("copy");
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns {beer count, brewery count}. A count stays 0 if its query returns no row.
     */
    int[] countBeersAndBreweries() {
        int counts[];
        counts=new int[2];
        debug("countBeersAndBreweries");

        Cursor crs;
        crs=dbh.rawQuery("select count(*) from beer",null);
        if (crs.moveToFirst()) {
            counts[0]=crs.getInt(0);
        }
        crs=dbh.rawQuery("select count(*) from brewery",null);
        if (crs.moveToFirst()) {
            counts[1]=crs.getInt(0);
        }
        crs.close();

        return counts;
    }

    /**
     * Maps a save button to its edit field and preference key. An unknown button shows
     * "unhandled", leaves editId at 0 and saves nothing.
     */
    public void udSet(View view) {

        debug("udSet");
        int editId=0;
        String preferenceId="";
        switch(view.getId()) {
            case (R.id.saveBeerUd1):
                editId=R.id.beer_ud1_title;
                preferenceId = "beer_ud1_title";
               break;
            case (R.id.saveBeerUd2):
                editId=R.id.beer_ud2_title;
                preferenceId = "beer_ud2_title";
                break;
            case (R.id.saveBeerUd3):
                editId=R.id.beer_ud3_title;
                preferenceId = "beer_ud3_title";
                break;
            case (R.id.saveBeerUd4):
                editId=R.id.beer_ud4_title;
                preferenceId = "beer_ud4_title";
                break;
            case (R.id.saveBreweryUd1):
                editId=R.id.brewery_ud1_title;
                preferenceId = "brewery_ud1_title";
                break;
            case (R.id.saveBreweryUd2):
                editId=R.id.brewery_ud2_title;
                preferenceId = "brewery_ud2_title";
                break;
            case (R.id.saveBreweryUd3):
                editId=R.id.brewery_ud3_title;
                preferenceId = "brewery_ud3_title";
                break;
            case (R.id.saveBreweryUd4):
                editId=R.id.brewery_ud4_title;
                preferenceId = "brewery_ud4_title";
                break;
            default:
                this.popupMessage("unhandled");
        }
        if (editId>0) {
            EditText te=(EditText)findViewById(editId);
            editor.putString(preferenceId, te.getText().toString());
            // apply writes asynchronously. needBackup then marks that settings have changed.
            editor.apply();
            needBackup=true;
            popupMessage("saved");
        }
    }

// End of configuration settings

    class ConfigFlasher extends AsyncTask<String, Integer, String> {
        /**
         * Background colour saved before the flash. It stays 0 (fully transparent) if the view's
         * background is not a ColorDrawable, or is the yellow of a flash still running, so such a
         * view ends up transparent afterwards.
         */
        int originalColor = 0;

        /** Invoked on the UI thread before the task is executed.
         * This step is normally used to setup the task, for instance by showing
         * a progress bar in the user interface.
         */
        @Override
        protected void onPreExecute()  {
            // Runs on the UI thread, so reading and changing the view here is allowed.
            Drawable background = flashView.getBackground();
            // A second tap inside the flash finds the yellow still up, which is not the colour to
            // restore.
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() != Integer.parseInt("e7c711", 16) + -0x1000000) {
                originalColor = ((ColorDrawable) background).getColor();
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
            flashView.setBackgroundColor(originalColor);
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
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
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
                // Capitalisation is changed in the editor, if one exists yet, before the style list
                // is refreshed.
                if (beerEditor != null) beerEditor.changeStyleCapitalisation();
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

        // With nothing stored, the picker starts at the colour the swatch shows (setup's default).
        String colorString = sharedPref.getString(pref, String.format("#%06X", ((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF));
        int initialColour = colourToInt(colorString);
        final ColorPickerDialog colourDialogue = new ColorPickerDialog(MainActivity.this, initialColour);
        // Only RRGGBB is stored, so alpha is not offered. The picker starts from an opaque colour.
        colourDialogue.setAlphaSliderVisible(false);
        colourDialogue.setTitle("");
        // pref is reassigned after its initializer, so the anonymous listener needs this final
        // copy.
        final String pref2 = pref;
        colourDialogue.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                v.setBackgroundColor(colourDialogue.getColor());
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

    // searching and counting and listing
    void doSearch(String string) {

        debug ("doSearch");

        // Everything is hidden first, so the empty-text return and the no-result paths leave no
        // stale section visible.
        showView(openSearchTitle, false);
        showView(closedSearchTitle, false);
        showView(openSearchResults, false);
        showView(closedSearchResults, false);

        // Empty text clears and hides the count. Old result rows are left in the layouts but stay
        // hidden.
        if (string.equals("")) {
            searchResultCount.setText("");  // if stuff got deleted to empty string
            showView(searchResultCount, false);
            return;
        }

        // remove previous search results
        if (openSearchResults.getChildCount() > 0) {
            openSearchResults.removeAllViews();
        }
        if (closedSearchResults.getChildCount() > 0) {
            closedSearchResults.removeAllViews();
        }

        Cursor searchCursor;
        Cursor countCursor;
        String searchstring;
        int totalCount;
        int openCount;
        int closedCount;

        // Any searchWhat other than "brewery" or "place" runs the beer search.
        if (searchWhat.equals("brewery")) {

            if (brewery_search_beginning) {
                searchstring = string + "%";
            } else {
                searchstring = "%" + string + "%";
            }
            if (countryfilter.equals("%")) {
                // Returns one row per currently_brewing value. A value of 0 counts as closed and
                // any other value as open.
                searchCursor = dbh.rawQuery ("select currently_brewing,count(*) from brewery where sort like ?" +
                                " group by currently_brewing", new String[]{searchstring});
                // No wildcards are added here, so LIKE matches the whole sort value only, ignoring
                // ASCII case. This count is what lets a search with more than 200 results still
                // list exact hits.
                countCursor = dbh.rawQuery ("select count(*) from brewery where sort like ?",
                        new String[]{string});
            } else {
                searchCursor = dbh.rawQuery ("select currently_brewing,count(*) from brewery where sort like ?" +
                                " and country = ? group by currently_brewing", new String[]{searchstring,countryfilter});
                countCursor = dbh.rawQuery ("select count(*) from brewery where sort like ?" +
                                " and country = ?", new String[]{string,countryfilter});
            }
            if (searchCursor.moveToFirst()) {
                countCursor.moveToFirst();
                closedCount = 0;
                openCount = 0;
                do {
                    if (searchCursor.getInt(0) == 0) {
                        closedCount = searchCursor.getInt(1);
                    } else {
                        openCount = searchCursor.getInt(1);
                    }
                } while (searchCursor.moveToNext());
                totalCount = openCount + closedCount;
                String currentResultCount = searchResultCount.getText().toString();
                String newResultCount ;

                if (!show_brewery_currently_brewing) {
                    newResultCount = String.format("found %d", totalCount);
                } else {
                    newResultCount = String.format("found %d (%d open, %d closed)", totalCount, openCount, closedCount);
                }
                searchResultCount.setText(newResultCount);
                showView(searchResultCount, true);
                // only do the following list dreckfest if wanted!!
                // That's 1 to 200 results, an exact match, or number of results unchanged
                // AND not just added a space to end of text
                // exactMatchesOnly: only exact matches get listed, so the count is redone from them
                Boolean exactMatchesOnly = false ;
                // The result list is built when the full count is 1 to 200, when some row matches
                // the typed text exactly (countCursor), or when the count equals the text already
                // shown and the text does not end in a space. && binds tighter than ||, so the
                // last two tests form one clause. A count that is unchanged with no trailing space
                // lists every prefix match, even over 200. The substring call cannot fail because
                // empty text returned earlier.
                if (totalCount > 0 && totalCount < 201 || countCursor.getInt(0) > 0 || newResultCount.equals(currentResultCount) && ! string.substring(string.length() - 1).equals(" ")) {
                    if (countryfilter.equals("%")) {
                        // Over 200 results with a changed count, or with a trailing space, the
                        // list query gets the bare text instead of the pattern, so only exact
                        // matches are listed. For example, a short prefix matching 350 breweries,
                        // one of them named exactly that text, lists just that one, and
                        // exactMatchesOnly then rewrites the count to describe it.
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(sort) COLLATE UNICODE",brewerySearchSql),new String[]{string});
                            exactMatchesOnly = true ;
                        } else {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(sort) COLLATE UNICODE",brewerySearchSql),new String[]{searchstring});
                        }
                    } else {
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh.rawQuery(String.format ("%s and country = ? order by upper(sort) COLLATE UNICODE",brewerySearchSql), new String[]{string,countryfilter});
                            exactMatchesOnly = true ;
                        } else {
                            searchCursor = dbh.rawQuery(String.format ("%s and country = ? order by upper(sort) COLLATE UNICODE",brewerySearchSql), new String[]{searchstring, countryfilter});
                        }
                    }
                    int line_count = 0;
                    ArrayList <TextView> searchLine = new ArrayList<>();
                    float currentRating;

                    if (searchCursor.moveToFirst()) {

                        int redirectIndex = searchCursor.getColumnIndex ("redirect");
                        int idIndex = searchCursor.getColumnIndex ("id");
                        int nameIndex = searchCursor.getColumnIndex ("name");
                        int townIndex = searchCursor.getColumnIndex ("town");
                        int countyIndex = searchCursor.getColumnIndex ("county");
                        int countryIndex = searchCursor.getColumnIndex ("country");
                        int currentlyBrewingIndex = -1;
                        if (show_brewery_currently_brewing) {
                            currentlyBrewingIndex = searchCursor.getColumnIndex ("currently_brewing");
                        }
                        int ratingIndex = searchCursor.getColumnIndex ("average_rating");

                        openCount = 0;
                        closedCount = 0;

                        do {
                            // Captured by the click listener, so it must be final. Each row gets
                            // its own copy.
                            final int thisid = searchCursor.getInt(idIndex);  // so anonymous inner class doesn't complain!
                            String resultLine = searchCursor.getString(nameIndex);
                            // suppress other fields if it's a redirect (not a real brewery)
                            if (searchCursor.getInt(redirectIndex) == 0) {
                                // Brewery lines read name, town, county, country. Empty fields are
                                // skipped, and a redirect shows only name and country.
                                if (!searchCursor.getString(townIndex).equals("")) {
                                    resultLine += ", " + searchCursor.getString(townIndex);
                                }
                                if (!searchCursor.getString(countyIndex).equals("")) {
                                    resultLine += ", " + searchCursor.getString(countyIndex);
                                }
                            }
                            if (!searchCursor.getString(countryIndex).equals("")) {
                                resultLine += ", " + searchCursor.getString(countryIndex);
                            }
                            Float average_rating;
                            if (searchCursor.getInt(redirectIndex) == 0) {
                                average_rating = searchCursor.getFloat(ratingIndex);
                            } else {
                                // a redirect takes the rating of the brewery it points to
                                Cursor realresult = dbh.rawQuery("select average_rating from brewery where id="+searchCursor.getInt(redirectIndex),null);
                                realresult.moveToFirst();
                                average_rating = realresult.getFloat(0);
                            }

                            if (average_rating != null && average_rating >= beer_ratingmin) {
                                resultLine += "\n(average rating " + String.format("%.1f", average_rating) + ")";
                                currentRating = average_rating;
                            } else {
                                // beer_ratingmin - 1 stands for no rating. It fails the >=
                                // beer_ratingmin test below, so the line gets no colour. With the
                                // default minimum of 1 this is 0.
                                currentRating = beer_ratingmin-1;  // below the minimum, so no rating colour
                            }

                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                            View searchLineView = layoutInflater.inflate(R.layout.searchline, null);
                            searchLine.add((TextView) searchLineView.findViewById(R.id.searchLine));
                            searchLine.get(line_count).setText(resultLine);
                            // colour only rated lines
                            if (currentRating >= beer_ratingmin && showRatingbar) {
                                setColourByRating (searchLine.get(line_count),currentRating);
                            }

                            searchLine.get(line_count).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // The search is closed before the brewery is shown. The second
                                    // argument is 2 when show_beer_sampled is set and 1 otherwise.
                                    closeSearch(dummyView);  // reset search for next time
                                    if (show_beer_sampled) {
                                        showBrewery (thisid, 2, 0, 0);
                                    } else {
                                        showBrewery (thisid, 1, 0, 0);
                                    }
                                }
                            });

                            // Closed breweries go to their own section only when both flags are
                            // set. Otherwise every row goes to the open list and is counted as
                            // open.
                            if (show_brewery_currently_brewing && separateCurrentAndFormerBreweries) {
                                if (searchCursor.getInt(currentlyBrewingIndex) == 0) {
                                    closedSearchResults.addView(searchLine.get(line_count));
                                    closedCount++;
                                } else {
                                    openSearchResults.addView(searchLine.get(line_count));
                                    openCount++;
                                }
                            } else {
                                openSearchResults.addView (searchLine.get(line_count));
                                openCount++;
                            }

                            line_count++;
                        } while (searchCursor.moveToNext());


                        // Each section, and each title when sections are separated, is shown only
                        // if at least one row went into it.
                        if (openCount > 0) {
                            showView (openSearchResults, true);
                        }
                        if (closedCount > 0) {
                            showView (closedSearchResults, true);
                        }

                        if (separateCurrentAndFormerBreweries) {
                            if (openCount > 0) {
                                showView(openSearchTitle, true);
                            }
                            if (closedCount > 0) {
                                showView(closedSearchTitle, true);
                            }
                        }
                    } else {
                        // An empty list query leaves both counts at zero, so an exact-match search
                        // that lists nothing reports found 0.
                        openCount = 0;
                        closedCount = 0;
                    } // of results list loop
                }
                // Set only in exact-match mode. The count is redone from the lines actually
                // listed, so the text stops reporting every prefix match and agrees with the list.
                if (exactMatchesOnly) {
                    totalCount = openCount+closedCount;
                    if (!show_brewery_currently_brewing) {
                        newResultCount = String.format("found %d", totalCount);
                    } else {
                        newResultCount = String.format("found %d (%d open, %d closed)", totalCount, openCount, closedCount);
                    }
                    searchResultCount.setText(newResultCount);
                }
            } else {  // no breweries found
                showView(searchResultCount,false);
            }
            countCursor.close();
            searchCursor.close();
        } else if (searchWhat.equals("place")) {
            // Note the redundancy in this code;
            // when switching code, compare including the "incremental number" code,
            // and be sure to change everywhere!
            searchstring = string + "%";

            // Place search always matches the start of town or county, whatever the
            // beginning-of-string flags say.
            if (countryfilter.equals("%")) {
                searchCursor = dbh.rawQuery ("select currently_brewing,count(*) from brewery where " +
                        "town like ? or county like ? group by currently_brewing", new String[]{searchstring,searchstring});
                countCursor = dbh.rawQuery ("select count(*) from brewery where " +
                        "town like ? or county like ?", new String[]{string,string});
            } else {
                searchCursor = dbh.rawQuery ("select currently_brewing,count(*) from brewery where " +
                                "(town like ? or county like ?) and country = ? " +
                                "group by currently_brewing",
                        new String[]{searchstring,searchstring,countryfilter});
                countCursor = dbh.rawQuery ("select count(*) from brewery where " +
                                "(town like ? or county like ?) and country = ?",
                        new String[]{string,string,countryfilter});
            }
            // dealt with exception if no breweries found
            if (searchCursor.moveToFirst()) {
                countCursor.moveToFirst();
                closedCount = 0;
                openCount = 0;
                do {
                    if (searchCursor.getInt(0) == 0) {
                        closedCount = searchCursor.getInt(1); // column 2
                    } else {
                        openCount = searchCursor.getInt(1);
                    }
                } while (searchCursor.moveToNext());
                totalCount = openCount + closedCount;
                String currentResultCount = searchResultCount.getText().toString();
                String newResultCount ;

                if (!show_brewery_currently_brewing) {
                    newResultCount = String.format("found %d", totalCount);
                } else {
                    newResultCount = String.format("found %d (%d open, %d closed)", totalCount, openCount, closedCount);
                }
                searchResultCount.setText(newResultCount);
                showView(searchResultCount,true);
                // only do the following list dreckfest if wanted!!
                // That's 1 to 200 results, an exact match, or number of results unchanged
                // AND not just added a space to end of text
                if (totalCount > 0 && totalCount < 201 || countCursor.getInt(0) > 0 || newResultCount.equals(currentResultCount) && ! string.substring(string.length() - 1).equals(" ")) {

                    if (countryfilter.equals("%")) {
                        // The place search has no exactMatchesOnly step, so in exact-match mode the
                        // count still shows every prefix match while the list holds only exact ones.
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(town) COLLATE UNICODE,upper(county) COLLATE UNICODE",placeSearchSql),new String[]{string,string});
                        } else {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(town) COLLATE UNICODE,upper(county) COLLATE UNICODE",placeSearchSql),new String[]{searchstring,searchstring});
                        }
                    } else {
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh
                                    .rawQuery(String.format("%s and country = ? order by upper(town) COLLATE UNICODE,upper(county) COLLATE UNICODE",
                                            placeSearchSql), new String[]{string, string, countryfilter});
                        } else {
                            searchCursor = dbh.rawQuery(String.format ("%s and country = ? order by upper(town) COLLATE UNICODE,upper(county) COLLATE UNICODE",placeSearchSql), new String[]{searchstring, searchstring, countryfilter});
                        }
                    }
                    int line_count = 0;
                    ArrayList <TextView> searchLine = new ArrayList<>();
                    float currentRating;

                    if (searchCursor.moveToFirst()) {
                        int redirectIndex = searchCursor.getColumnIndex ("redirect");
                        int idIndex = searchCursor.getColumnIndex ("id");
                        int nameIndex = searchCursor.getColumnIndex ("name");
                        int townIndex = searchCursor.getColumnIndex ("town");
                        int countyIndex = searchCursor.getColumnIndex ("county");
                        int countryIndex = searchCursor.getColumnIndex ("country");
                        int currentlyBrewingIndex = -1;
                        if (show_brewery_currently_brewing) {
                            currentlyBrewingIndex = searchCursor.getColumnIndex ("currently_brewing");
                        }
                        int ratingIndex = searchCursor.getColumnIndex ("average_rating");

                        openCount = 0;
                        closedCount = 0;


                        do {
                            final int thisid = searchCursor.getInt(idIndex);  // so anonymous inner class doesn't complain!
                            String resultLine = searchCursor.getString(nameIndex);

                            // always add country
                            if (!searchCursor.getString(countryIndex).equals("")) {
                                // Fields are prepended, so country goes on first and town last.
                                // Name X, town T, county C and country K give "T, C, K, X", and a
                                // redirect gives "K, X".
                                resultLine = searchCursor.getString (countryIndex) + ", " + resultLine;
                            }

                            // suppress other fields if it's a redirect (not a real brewery)
                            if (searchCursor.getInt(redirectIndex) == 0) {
                                if (!searchCursor.getString(countyIndex).equals("")) {
                                    resultLine = searchCursor.getString(countyIndex) + ", " + resultLine;
                                }
                                if (!searchCursor.getString(townIndex).equals("")) {
                                    resultLine = searchCursor.getString(townIndex) + ", " + resultLine;
                                }
                            }

                            currentRating = beer_ratingmin-1;  // below the minimum, so no rating colour

                            Float average_rating = searchCursor.getFloat(ratingIndex);
                            if (average_rating != null && average_rating >= beer_ratingmin) {
                                resultLine += "\n(average rating " + String.format("%.1f", average_rating) + ")";
                                currentRating = average_rating;
                            }

                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                            View searchLineView = layoutInflater.inflate(R.layout.searchline, null);
                            searchLine.add((TextView) searchLineView.findViewById(R.id.searchLine));
                            searchLine.get(line_count).setText(resultLine);
                            // colour only rated lines
                            if (currentRating >= beer_ratingmin && showRatingbar) {
                                setColourByRating (searchLine.get(line_count),currentRating);
                            }

                            searchLine.get(line_count).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    closeSearch(dummyView);  // reset search for next time
                                    addSearchHistory(searchWhat,string);
                                    if (show_beer_sampled) {
                                        showBrewery (thisid, 2, 0, 0);
                                    } else {
                                        showBrewery (thisid, 1, 0, 0);
                                    }
                                }
                            });

                            if (show_brewery_currently_brewing && separateCurrentAndFormerBreweries) {
                                if (searchCursor.getInt(currentlyBrewingIndex) == 0) {
                                    closedSearchResults.addView (searchLine.get(line_count));
                                    closedCount++;
                                } else {
                                    openSearchResults.addView (searchLine.get(line_count));
                                    openCount++;
                                }
                            } else {
                                openSearchResults.addView (searchLine.get(line_count));
                                openCount++;
                            }

                            line_count++;
                        } while (searchCursor.moveToNext());


                        if (openCount > 0) {
                            showView (openSearchResults, true);
                        }
                        if (closedCount > 0) {
                            showView (closedSearchResults, true);
                        }

                        if (separateCurrentAndFormerBreweries) {
                            if (openCount > 0) {
                                showView(openSearchTitle, true);
                            }
                            if (closedCount > 0) {
                                showView(closedSearchTitle, true);
                            }
                        }
                    }
                }
            } else {
                showView(searchResultCount,false);
            }
            searchCursor.close();
            countCursor.close();

        } else { // search for beers

            if (beer_search_beginning) {
                searchstring = string + "%";
            } else {
                searchstring = "%" + string + "%";
            }
            if (countryfilter.equals("%")) {
                searchCursor = dbh.rawQuery ("select count(*) from beer where " +
                                "sort like ? or aka like ?",
                        new String[]{searchstring,searchstring});
            } else {
                // Country is stored on brewery, so a country-filtered beer count joins each beer
                // to its brewery through breweryid.
                searchCursor = dbh.rawQuery ("select count(*) from beer beer" +
                                " join brewery brewery on (beer.sort like ? " +
                                "or beer.aka like ?) and brewery.country = ? " +
                                "and beer.breweryid=brewery.id", new String[]{searchstring,searchstring,countryfilter});
            }
            if (searchCursor.moveToFirst()) {
                searchResultCount.setText(String.format("found %d", searchCursor.getInt(0)));
                showView(searchResultCount,true);
                // only show beer list if manageable amount of results
                if (searchCursor.getInt(0) > 0 && searchCursor.getInt(0) < 101) {
                    if (countryfilter.equals("%")) {
                        searchCursor = dbh.rawQuery(String.format ("%s order by upper(beer.sort) COLLATE UNICODE",beerSearchSql),new String[]{searchstring,searchstring});
                    } else {
                        searchCursor = dbh.rawQuery(String.format ("%s and country = ? order by upper(beer.sort) COLLATE UNICODE",beerSearchSql),new String[]{searchstring, searchstring, countryfilter});
                    }
                    int line_count = 0;
                    ArrayList<TextView> searchLine = new ArrayList<>();


                    if (searchCursor.moveToFirst()) {


                        int idIndex = searchCursor.getColumnIndex ("id");
                        int breweryNameIndex = searchCursor.getColumnIndex ("breweryname");
                        int nameIndex = searchCursor.getColumnIndex ("name");
                        int ratingIndex = searchCursor.getColumnIndex ("rating");
                        int currentlyBrewingIndex = -1;
                        if (show_brewery_currently_brewing) {
                            currentlyBrewingIndex = searchCursor.getColumnIndex ("currently_brewing");
                        }
                        int akaIndex = searchCursor.getColumnIndex ("aka");

                        openCount = 0;
                        closedCount = 0;

                        do {
                            final int thisid = searchCursor.getInt(idIndex);  // so can be referenced in anonymous inner class
                            String resultLine = searchCursor.getString(nameIndex);
                            String aka = searchCursor.getString(akaIndex);
                            Float rating = searchCursor.getFloat(ratingIndex);
                            // The alias is appended only when the lowercased alias contains the
                            // search text as typed.
                            if (aka.toLowerCase().contains(string)) {
                                resultLine += " AKA " + searchCursor.getString(akaIndex);
                            }
                            resultLine += " (" + searchCursor.getString(breweryNameIndex) + ")";
                            if (rating >= beer_ratingmin) {
                                resultLine += " ";
                                // An integer rating is floored, so 7.8 shows as "7" before the
                                // scale.
                                if (beer_rating_integer) {
                                    resultLine += Integer.toString((int) Math.floor(rating));
                                } else {
                                    resultLine += rating;
                                }
                                resultLine += "/";
                                // When tony is set, the scale always reads "/10", whatever
                                // beer_ratingmax holds.
                                if (tony) {
                                    resultLine += "10";
                                } else {
                                    resultLine += String.valueOf(beer_ratingmax);
                                }
                            }


                            LayoutInflater layoutInflater = LayoutInflater.from(this);
                            View searchLineView = layoutInflater.inflate(R.layout.searchline, null);
                            searchLine.add((TextView) searchLineView.findViewById(R.id.searchLine));
                            searchLine.get(line_count).setText(resultLine);
                            setColourByRating(searchLine.get(line_count), rating);

                            searchLine.get(line_count).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    closeSearch(dummyView);  // reset search for next time
                                    addSearchHistory(searchWhat,string);
                                    showBeer(thisid,true,2,-1);  // -1: no recycler index
                                }
                            });


                            if (show_brewery_currently_brewing && separateCurrentAndFormerBreweries && searchCursor.getInt(currentlyBrewingIndex) == 0) {
                                closedSearchResults.addView(searchLine.get(line_count));
                                closedCount++;
                            } else {
                                openSearchResults.addView(searchLine.get(line_count));
                                openCount++;
                            }
                            line_count++;
                        } while (searchCursor.moveToNext());

                        if (openCount > 0) {
                            showView (openSearchResults, true);
                        }
                        if (closedCount > 0) {
                            showView (closedSearchResults, true);
                        }

                        if (separateCurrentAndFormerBreweries) {
                            if (openCount > 0) {
                                showView(openSearchTitle, true);
                            }
                            if (closedCount > 0) {
                                showView(closedSearchTitle, true);
                            }
                        }

                    } // of results list loop
                }
            } // of search results nonempty loop
            searchCursor.close();

        } // of search if loop

    } // of doSearch

    /**
     * Keeps recent search texts newest first under numbered keys, reading slots 0 to 18. The new
     * text takes slot 0, older ones shift down, and any earlier copy of the same text is dropped.
     * For example, "a", "b", "a" followed by adding "a" becomes "a", "b", then the rest.
     */
    void addSearchHistory (String what, String string) {
        String history[] = {"","","","","","","","","","","","","","","","","","",""};
        for (int i = 0 ; i < 19 ; i++) {
            history[i] = sharedPref.getString ("historySearchString_"+i,"");
        }
        HashMap <String,String> map = new HashMap<String,String>();
        for (int i = 0 ; i < 19 ; i++) {
            map.put(history[i],sharedPref.getString ("historySearchWhat_"+i,""));
        }
        editor.putString ("historySearchString_"+0,string);
        editor.putString ("historySearchWhat_"+0,what);
        // shift the older entries down, dropping any repeat of the new one
        int count = 1;
        int i = 0;
        // count trails i by the number of repeats skipped, so each kept entry moves down one slot.
        // With no repeat, entries 0 to 18 land in slots 1 to 19.
        while (i < 19) {
            if (string.equals(history[i])) {
                i++;
            } else {
                editor.putString("historySearchString_" + count, history[i]);
                editor.putString("historySearchWhat_" + count, map.get(history[i]));
                count++;
                i++;
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

	void showBeer(final int thisid, boolean showsave, final int tabnum, final int recyclerINDEX)
	{
		debug("showBeer");
		float abv,rating;
		String name,aka,colour,style,dateSampled,container,whereSampled,photoPath,notes;
		String ud1,ud2,ud3,ud4;
		String breweryname,collaboration1,collaboration2;
		boolean hazy;
		final int thisbreweryid;

		Cursor cu1 = dbh.rawQuery(
				"select brewery.name as breweryname,"
						+ "brewery.currently_brewing,"
						+ "beer.* from brewery brewery join beer beer on beer.id=" + Integer.toString(thisid)
						+ " and brewery.id=beer.breweryid", null);
		// When no beer with this id has a matching brewery, nothing is shown and the cursor is
		// just closed.
		if (cu1.moveToFirst())
		{
			// Kept in the field so later photo handling can use the selected beer's rotation.
			rotation = cu1.getInt(cu1.getColumnIndex("picture_rotation"));
			breweryname = cu1.getString(cu1.getColumnIndex("breweryname"));
			int currentlyBrewing = cu1.getInt(cu1.getColumnIndex("currently_brewing"));
			name = cu1.getString(cu1.getColumnIndex("name"));
			aka = cu1.getString(cu1.getColumnIndex("aka"));
			hazy = cu1.getInt(cu1.getColumnIndex("hazy")) == 1;
			abv = cu1.getFloat(cu1.getColumnIndex("abv"));
			thisbreweryid = cu1.getInt(cu1.getColumnIndex("breweryid"));
			int sampled = cu1.getInt(cu1.getColumnIndex("sampled")) == 1 ? 1 : 0;
			rating = cu1.getFloat(cu1.getColumnIndex("rating"));
			collaboration1 = cu1.getString(cu1.getColumnIndex("collaboration"));
			int collaboration1Id = cu1.getInt(cu1.getColumnIndex("collaboration1Id"));
			// Collaborator names come from the brewery table by id, replacing the text read from
			// the collaboration column. A missing or zero id gives an empty name.
			if (collaboration1Id > 0) {
				Cursor coCu1 = dbh.rawQuery("select name from brewery where id="+collaboration1Id, null);
				if (coCu1.moveToFirst())
					collaboration1 = coCu1.getString(0);
				else
					collaboration1 = "";
				coCu1.close();
			} else {
				collaboration1 = "";
			}
			int collaboration2Id = cu1.getInt(cu1.getColumnIndex("collaboration2Id"));
			if (collaboration2Id > 0) {
				Cursor coCu2 = dbh.rawQuery("select name from brewery where id="+collaboration2Id, null);
				if (coCu2.moveToFirst())
					collaboration2 = coCu2.getString(0);
				else
					collaboration2 = "";
				coCu2.close();
			} else {
				collaboration2 = "";
			}

			regularity = cu1.getString(cu1.getColumnIndex("regularity"));
			// An empty regularity is shown as "unknown". This field is shared with the rest of the
			// activity.
			if (regularity.equals("")) regularity = "unknown";

			notes = cu1.getString(cu1.getColumnIndex("notes"));
			notes = decodeMultilineText(notes);
			colour = cu1.getString(cu1.getColumnIndex("colour"));
			// "undefined", in any case, is treated as no value. Style is handled the same way
			// below.
			if (colour.toLowerCase().equals("undefined")) colour="";
			style = cu1.getString(cu1.getColumnIndex("style"));
			if (style.toLowerCase().equals("undefined")) style = "";
			dateSampled = cu1.getString(cu1.getColumnIndex("date_sampled"));
			// "0" is stored when there is no sampled date. It would otherwise match the
			// digits-only pattern and be shown as the epoch start.
			if (!dateSampled.equals("0"))
			{
				dateSampled = checkDateFormat(cu1.getString(cu1.getColumnIndex("date_sampled")),thisid,"beer","date_sampled");
			}
			else { dateSampled = ""; }
			// Containers are stored separated by "¬". After conversion to ", ", the same separator
			// is used for splitting below and for the text shown.
			container = cu1.getString(cu1.getColumnIndex("container")).replaceAll("¬",", ");
			String sediment = cu1.getString(cu1.getColumnIndex("sediment"));
			String added = checkDateFormat(cu1.getString(cu1.getColumnIndex("added")),thisid,"beer","added");
			if (added.equals("")) added = "not recorded";
			String updated = checkDateFormat(cu1.getString(cu1.getColumnIndex("updated")),thisid,"beer","updated");
			if (updated.equals("")) updated = "not recorded";
			photoPath = cu1.getString(cu1.getColumnIndex("photo_path"));
			whereSampled = cu1.getString(cu1.getColumnIndex("where_sampled"));
			ud1 = decodeMultilineText(cu1.getString(cu1.getColumnIndex("ud1")));
			ud2 = decodeMultilineText(cu1.getString(cu1.getColumnIndex("ud2")));
			ud3 = decodeMultilineText(cu1.getString(cu1.getColumnIndex("ud3")));
			ud4 = decodeMultilineText(cu1.getString(cu1.getColumnIndex("ud4")));

			beerPopup = new Dialog(this);
			beerPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			beerPopup.setContentView(R.layout.beerpopup);
			if (isFullscreen)
			{
				beerPopup.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			showView(beerPopup.findViewById(R.id.hazy),hazy);

			// photo and hint
			final ImageView photoView = (ImageView) beerPopup.findViewById(R.id.photo);
			if (!photoPath.equals(""))
			{
				// photoPath is relative to the app's external files directory.
				final File photoFile = new File(getExternalFilesDir(null), photoPath); // app photo folder
				// A sideways rotation (90 or 270 degrees) scales the thumbnail to 0.1; any other
				// value scales it to 0.3.
				if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)
				{
					photoView.setImageBitmap(resizePhoto(photoFile.getAbsolutePath(), 0.1F, deviceWidth));
				} else {
					photoView.setImageBitmap(resizePhoto(photoFile.getAbsolutePath(), 0.3F, deviceWidth));
				}
				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showPhoto(photoPath);
					}
				});
				showView(photoView, true);
				showView(beerPopup.findViewById(R.id.photohint), true);
			}

			if (show_beer_container)
			{
				// Several containers may be listed. Any entry containing "bottle" shows the bottle
				// icon, whatever its size or conditioning text.
				for (String thisContainer: container.split(", "))
				{
					switch(thisContainer)
					{
						case "keykeg":
							showView(beerPopup.findViewById(R.id.iconKeyKeg),true);
							break;
						case "can":
							showView(beerPopup.findViewById(R.id.icontinny),true);
							break;
						case "keg":
							showView(beerPopup.findViewById(R.id.iconKeg),true);
							break;
						case "cask":
							showView(beerPopup.findViewById(R.id.iconCask),true);
							break;
						default:	// bottle size/conditioning
							if (thisContainer.contains("bottle"))
							{
								showView(beerPopup.findViewById(R.id.iconBottle),true);
							}
							break;
					}
				}
			}

			if (collaboration1!="") breweryname = breweryname + " / " + collaboration1;
			(((TextView)beerPopup.findViewById(R.id.title))).setText(
					String.format("%s %s",
							collaboration2!=""? (breweryname + " / " + collaboration2) : breweryname,
							name
					));

			// button
			ImageButton editbutton=(ImageButton) beerPopup.findViewById(R.id.editbutton);
			editbutton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					beerPopup.dismiss();
					editBeer(thisbreweryid,thisid,tabnum,recyclerINDEX,false);
				}
			});

			// beer info
			if (!aka.equals(""))
			{
				EditText akaText = (EditText) beerPopup.findViewById(R.id.akaText);
				akaText.setText("    " + aka);
				if (aka.contains(","))
				{	// plural
					((TextInputLayout) beerPopup.findViewById(R.id.akawrapper)).setHint(
							getText(R.string.alternativeNames));
				}
			} else
			{
				showView(beerPopup.findViewById(R.id.akawrapper),false);
			}

			if (abv != 0)
			{
				EditText abvText = (EditText) beerPopup.findViewById(R.id.abvText);
				abvText.setText("    " + String.format("%s", Float.toString(abv)));
				// Values of 1000 and above are shown bare with the hint "OG". Smaller values get a
				// percent sign.
				if (abv<1000)
					abvText.append("%");
				else
					((TextInputLayout) beerPopup.findViewById(R.id.abvwrapper)).setHint("OG");
			} else
			{
				showView(beerPopup.findViewById(R.id.abvwrapper),false);
			}

			if (show_beer_sampled)
			{
				EditText sampledText = (EditText) beerPopup.findViewById(R.id.sampledText);
				if (sampled != 0) {
					sampledText.setText("    yes");
				} else {
					sampledText.setText("    no");
				}
			} else
				showView(beerPopup.findViewById(R.id.sampledwrapper),false);

			if (sampled != 0)
			{
				EditText ratingText = (EditText) beerPopup.findViewById(R.id.ratingText);
				// A rating below the configured minimum counts as unrated.
				if (rating < beer_ratingmin)
				{
					ratingText.setText("    not rated");
				} else if (beer_rating_integer)
				{	// integers only
					// With tony set, the scale is shown as 10 instead of BEER_RATINGMAX.
					if (tony)
						ratingText.setText(String.format("    %s / 10",
								Integer.toString((int) Math.floor(rating))));
					else	// no tony
						ratingText.setText(String.format("    %s / %s",
								Integer.toString((int) Math.floor(rating)), BEER_RATINGMAX));
				} else
				{
					ratingText.setText(String.format("    %s / %s", Float.toString(rating), BEER_RATINGMAX));
				}
			} else
				showView(beerPopup.findViewById(R.id.ratingwrapper),false);

			if (show_beer_regularity)
			{
				showView(beerPopup.findViewById(R.id.regularitywrapper),true);
				EditText regularityText = (EditText) beerPopup.findViewById(R.id.regularityText);
				if (currentlyBrewing == 1) {
					regularityText.setText("    " + regularity);
				} else {
					regularityText.setText("    " + getText(R.string.dead));
				}
			} else
				showView(beerPopup.findViewById(R.id.regularitywrapper),false);

			if (!style.equals("") && !style.toLowerCase().equals("select"))
			{
				((EditText) beerPopup.findViewById(R.id.styleText)).setText("    " + style);
			} else
				showView(beerPopup.findViewById(R.id.stylewrapper),false);

			ImageView colouricon = (ImageView) beerPopup.findViewById(R.id.colouricon);
			if (!colour.equals(""))
			{
				// Expects "#" followed by six hex digits. substring throws on anything shorter.
				if (colour.startsWith("#")) // hex colour
				{
					Bitmap mybitmap;
					Long tempLong = 0l;
					tempLong = Long.parseLong(colour.substring(1, 3), 16);
					Long _red = tempLong;
					tempLong = Long.parseLong(colour.substring(3, 5), 16);
					Long _green = tempLong;
					tempLong = Long.parseLong(colour.substring(5, 7), 16);
					Long _blue = tempLong;
					mybitmap = setGlassBackgroundByTheme("showBeer");
					colouricon.setBackgroundColor(colourToInt(colour));
					colouricon.setImageBitmap(mybitmap);
				}
				else
				{
					showView(beerPopup.findViewById(R.id.colourwrapper), true);
					EditText colourText = (EditText) beerPopup.findViewById(R.id.colourText);
					showView(colourText, true);
					colourText.setText("    " + colour);
				}
			} else
			{
				showView(colouricon,false);
			}

			// normal events
			if (!dateSampled.equals(""))
			{
				((EditText) beerPopup.findViewById(R.id.dateSampledText)).setText("     " + dateSampled);
			} else
				showView(beerPopup.findViewById(R.id.datesampledwrapper),false);
			if (!whereSampled.equals(""))
			{
				((EditText) beerPopup.findViewById(R.id.whereSampledText)).setText("    " + whereSampled);
			} else
				showView(beerPopup.findViewById(R.id.wheresampledwrapper),false);
			if (show_beer_container)
			{
				((EditText) beerPopup.findViewById(R.id.containerText)).setText("    " + container);
			} else
				showView(beerPopup.findViewById(R.id.containerwrapper),false);

			// Compares the whole container string, so sediment shows only when that is the single
			// container. It also needs the beer to be sampled, unless sampled status is hidden.
			if ((container.equals("bottle conditioned") ||
					container.equals("can")) &&
					(sampled != 0 || !show_beer_sampled))
			{
				((EditText) beerPopup.findViewById(R.id.sedimentText)).setText("    " + sediment);
			} else
				showView(beerPopup.findViewById(R.id.sedimentwrapper),false);

			((EditText) beerPopup.findViewById(R.id.addedText)).setText("    " + added);
			((EditText) beerPopup.findViewById(R.id.updatedText)).setText("    " + updated);
			if (!notes.equals(""))
			{
				((EditText) beerPopup.findViewById(R.id.notesText)).setText(notes);
			} else
				showView(beerPopup.findViewById(R.id.noteswrapper),false);

			// user defined fields
			if (show_beer_ud1 && !ud1.equals(""))
			{
				TextInputLayout ud1Wrap = (TextInputLayout) beerPopup.findViewById(R.id.ud1wrapper);
				TextView ud1TV = (TextView) beerPopup.findViewById(R.id.ud1Text);
				ud1TV.setHint(sharedPref.getString("beer_ud1_title",""));
				ud1Wrap.setHint(sharedPref.getString("beer_ud1_title",""));
				ud1TV.setText("    " + ud1);
				showView(ud1Wrap,true);
			}
			if (show_beer_ud2 && !ud2.equals(""))
			{
				// With tony set, the second user field is hidden for any container mentioning
				// "bottle".
				if (!tony || !container.contains("bottle"))
				{
					TextInputLayout ud2Wrap = (TextInputLayout) beerPopup.findViewById(R.id.ud2wrapper);
					TextView ud2TV = (TextView) beerPopup.findViewById(R.id.ud2Text);
					ud2TV.setHint(sharedPref.getString("beer_ud2_title",""));
					ud2Wrap.setHint(sharedPref.getString("beer_ud2_title",""));
					ud2TV.setText("    " + ud2);
					showView(ud2Wrap,true);
				}
			}
			if (show_beer_ud3 && !ud3.equals(""))
			{
				TextInputLayout ud3Wrap = (TextInputLayout) beerPopup.findViewById(R.id.ud3wrapper);
				TextView ud3TV = (TextView) beerPopup.findViewById(R.id.ud3Text);
				ud3TV.setHint(sharedPref.getString("beer_ud3_title",""));
				ud3Wrap.setHint(sharedPref.getString("beer_ud3_title",""));
				ud3TV.setText("    " + ud3);
				showView(ud3Wrap,true);
			}
			if (show_beer_ud4 && !ud4.equals(""))
			{
				TextInputLayout ud4Wrap = (TextInputLayout) beerPopup.findViewById(R.id.ud4wrapper);
				TextView ud4TV = (TextView) beerPopup.findViewById(R.id.ud4Text);
				ud4TV.setHint(sharedPref.getString("beer_ud4_title",""));
				ud4Wrap.setHint(sharedPref.getString("beer_ud4_title",""));
				ud4TV.setText("    " + ud4);
				showView(ud4Wrap,true);
			}
			beerPopup.show();
			// The brewery view is opened after the beer popup has been shown.
			if (showsave) { showBrewery(thisbreweryid, 2, 0, 0); }
		}
		cu1.close();
		return;
	}

	/**
	 * Builds the glass icon over a background matching the dialog. The "showBeer" form gets
	 * slightly different shades from other forms. Adaptive follows the system night mode, and any
	 * other theme keeps the light shades.
	 */
	Bitmap setGlassBackgroundByTheme(String form) {
		Bitmap mybitmap;
		int _background = form.equals("showBeer")? colourToInt("#fffeff") : colourToInt("#fafafa");
		if (appTheme == R.style.Dark)
			_background = form.equals("showBeer")?
					colourToInt("#414141"):
					colourToInt("#2e2e2e");
		else if (appTheme == R.style.Adaptive)
		{
			int mode = getResources().getConfiguration()
					.uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if (mode == Configuration.UI_MODE_NIGHT_YES)
				_background = form.equals("showBeer")?
						colourToInt("#414141"):
						colourToInt("#2e2e2e");
			else
				_background = form.equals("showBeer")?
						colourToInt("#fffeff"):
						colourToInt("#fafafa");
		}
		mybitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glass);
		mybitmap = changeColour(mybitmap, _background);
		return mybitmap;
	}

	public void showPhoto(String photoPath)
	{
		debug("showPhoto");
		final Dialog photoPopup = new Dialog(this);
		photoPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		photoPopup.setContentView(R.layout.photopopup);

		final File photoFile = new File(getExternalFilesDir(null), photoPath);
		final ImageView imageview = (ImageView)photoPopup.findViewById(R.id.photo);
		imageview.setImageBitmap(resizePhoto(photoFile.getAbsolutePath(),0.9F,deviceWidth));
		photoPopup.show();

		// share
		View shareButton = photoPopup.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				// The authority string must match the FileProvider declared for the app, or
				// getUriForFile throws.
				Uri imageUri = FileProvider.getUriForFile(
						MainActivity.this,
						"org.galsabex.galsabex2.provider",
						photoFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				shareIntent.setType("image/*");
				startActivity(Intent.createChooser(shareIntent, "Share photo"));
			}
		});
	}

	public void tickBeer(final int breweryID, final int ID, final int tabno, final int recyclerINDEX)
	{
		// mark this beer as sampled today, then ask for its rating
		debug("tickBeer");
		// Only filled in when the adapter is in brewery context; it marks the list row as sampled
		// without reloading it.
		BeerInfo beerInfo = null;
		if (beerAdapter.isBreweryContext())
		{
			beerInfo = beerAdapter.get(recyclerINDEX);
			int sampled = beerInfo.sampled;
			beerInfo.sampled = 1;
			// updateRating then sees the row as sampled already, so the Sampled tab counts it here.
			if (sampled != 1) breweryTabs.increment("sampled");
		}
		String localID = Integer.toString(ID);
		// Must run before quickdate is read, because formatDay("") sets latestDateMillis to the
		// current time. Every timestamp written below comes from that one value.
		formatDay("");	// also sets latestDateMillis
		String quickdate = String.valueOf(latestDateMillis);
		// The sampled flag, both dates and the brewery's first-sampled date are committed together
		// or not at all.
		dbh.beginTransaction();
		dbh.execSQL("update beer set sampled=1 where id=" + localID);
		dbh.execSQL("update beer set updated='" + quickdate + "' where id=" + localID);
		dbh.execSQL("update beer set date_sampled='" + quickdate + "' where id=" + localID);
		if (tony) dbh.execSQL("update beer set tony=1 where id=" + localID);
		setFirstSampled(Integer.toString(breweryID), latestDateMillis);
		dbh.setTransactionSuccessful();
		dbh.endTransaction();

		String beerName = "";
		float rating = 0;
		int collaboration1=0, collaboration2=0;
		Cursor cu1 = dbh.rawQuery("select name,rating,collaboration1Id,collaboration2Id from beer where id="+
				localID,null);
		if (cu1.moveToFirst())
		{
			beerName = cu1.getString(0);
			rating = cu1.getFloat(1);
			// The rating prompt is started before the collaborators' first-sampled dates are set.
			rateBeer(breweryID,ID,tabno,beerName,rating,recyclerINDEX);

			collaboration1 = cu1.getInt(2);
			if (collaboration1>0) {
				// The collaborator id is passed as a string, matching the brewery id given to
				// setFirstSampled above.
				setFirstSampled(cu1.getString(2),latestDateMillis);
			}
			collaboration2 = cu1.getInt(3);
			if (collaboration2>0) {
				setFirstSampled(cu1.getString(3),latestDateMillis);
			}
		}
		cu1.close();
	}

	// read date from database and display in long format
	String formatDay(String thisDate)
	{
		boolean fail = false;
		final SimpleDateFormat sdformat = new SimpleDateFormat("EEEE MMMM d");
		final SimpleDateFormat dayformat = new SimpleDateFormat("d");
		final SimpleDateFormat yearformat = new SimpleDateFormat(", y");
		String formattedDate;
		debug("formatDay");
		// Reset first so a date that fails to parse leaves latestDateMillis at 0 rather than the
		// value from an earlier call.
		latestDateMillis=0;
		// Patterns are compiled on first use and then reused.
		if (millisDateMatcher == null) setupMillisDateMatcher();
		Date d = null;
		if (thisDate.equals(""))
		{
			d = new Date();
		} else
		{
			// A string of digits only is taken as epoch milliseconds. Anything else is tried as
			// dd/MM/yyyy, and if that fails too, the input comes back unchanged.
			if (millisDateMatcher.matcher(thisDate).find())
			{
				d = new Date(Long.parseLong(thisDate));
			} else
			{
				// date stored as dd/MM/yyyy
				try
				{
					final Calendar cal = Calendar.getInstance();
					final SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
					cal.setTime(myFormat.parse(thisDate));
					d = cal.getTime();
				} catch (final Exception e)
				{
					formattedDate = thisDate;
					fail = true;
				}
			}
		}
		if (!fail)
		{
			latestDateMillis = d.getTime();
			// The suffix table is indexed by day of month, 1 to 31, so index 0 is never used. Day
			// 22 gives "nd" and day 11 gives "th".
			final int dayOfMonth = Integer.parseInt(dayformat.format(d));
			String s = dateSuffixes[dayOfMonth];
			formattedDate = sdformat.format(d) + s + yearformat.format(d);
			return formattedDate;
		}
		return thisDate;
	}

	/**
	 * Returns the display form of a stored date. Digit-only values are formatted directly. Values
	 * matching d/M/yyyy are formatted and the row's field is rewritten in milliseconds, so each
	 * old date is converted at most once. Other values are returned as stored. latestDateMillis is
	 * left holding the parsed time for callers to read.
	 */
	String checkDateFormat(String thisDate, int rowId, String tableName, String field)
	{
		debug("checkDateFormat");
		String date;
		String localID = Integer.toString(rowId);
		if (millisDateMatcher == null) setupMillisDateMatcher();
		if (millisDateMatcher.matcher(thisDate).find())
		{
			// Assigned here as well, although formatDay resets it and then sets it again from the
			// same value.
			latestDateMillis = Long.parseLong(thisDate);
			date = formatDay(thisDate);
		} else
		{	// old date format
			if (oldDateMatcher == null) setupOldDateMatcher();
			// find() is unanchored, so a d/M/yyyy date anywhere in the string counts as the old
			// format.
			if (oldDateMatcher.matcher(thisDate).find())
			{
				thisDate = formatDay(thisDate);
				// now upgrade the database to the new date format
				dbh.execSQL(
						"update "+tableName+" set "+field+"='" + latestDateMillis + "' where id=" + localID);
			}
			date = thisDate;
		}
		return date;
	}

	void setupOldDateMatcher()
	{
		debug("setupOldDateMatcher");
		// Accepts one- or two-digit day and month and a four-digit year.
		oldDateMatcher = Pattern.compile("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}");
		return;
	}

	void setupMillisDateMatcher()
	{
		debug("setupMillisDateMatcher");
		// Anchored, so only a string made entirely of digits matches. The empty string does not.
		millisDateMatcher = Pattern.compile("^[0-9]+$");
		return;
	}

	void setupDecimalNumberMatcher()
	{
		debug("setupDecimalNumberMatcher");
		// Both parts are optional, so "", "." and "12." all match, but a second dot does not.
		decimalNumberMatcher = Pattern.compile("^[0-9]*\\.?[0-9]*$");
		return;
	}

    /**
     * Opens the rating dialog for one beer. Integer ratings use a spinner and other ratings use
     * free text. Either way, "unrated" is stored as -1000000, which is below any valid minimum.
     */
    public void rateBeer(final int breweryID, final int ID, final int tabno, final String NAME, final float RATING, final int recyclerINDEX) {
        debug("rateBeer");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.star)
                .setTitle(String.format("%s %s",getText(R.string.rateBeer),NAME))
                .setNegativeButton("Cancel", null);
        final AlertDialog a = builder.create();

        // The list runs from max down to min, so rating i sits at index beer_ratingmax - i. For
        // example, with max 10 and min 1 a rating of 7 is at index 3, and "not rated" is at index
        // 10.
        if(beer_rating_integer) {
            final View view = getLayoutInflater().inflate(R.layout.ratingsetterint, null);
            a.setView(view);
            final Spinner p = view.findViewById(R.id.rating);
            List<String> list = new ArrayList<>();
            int value = -1;
            int j;
            for (int i = beer_ratingmax; i >= beer_ratingmin; i--) {
                list.add(Integer.toString(i));
                if (RATING == i) {
                    value = beer_ratingmax - i;
                }
            }
            // "not rated" is always the last entry, so any rating below the minimum (including
            // -1000000) selects it.
            list.add("not rated");
            if (RATING < beer_ratingmin) {
                j = list.size() - 1;
            } else {
                j = value;
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            p.setAdapter(dataAdapter);
            p.setSelection(j);
            a.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String ratingString = p.getSelectedItem().toString();
                            // Maps "not rated" back to the -1000000 sentinel so it is stored the
                            // same way as a blank entry in the float dialog.
                            float newrating = ratingString.equals("not rated") ? -1000000 : Float.parseFloat(ratingString);
                            updateRating(newrating, breweryID, ID, tabno, recyclerINDEX);
                        }
                    });
        } else {
            @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.ratingsetterfloat,null);
            a.setView(view);
            final EditText rt = view.findViewById(R.id.rating);
            final TextView t = view.findViewById(R.id.range);
            t.setText(String.format("minimum %s, maximum %s (blank for un-rated)", BEER_RATINGMIN,BEER_RATINGMAX));
            // Unrated beers start with an empty box, so pressing Set unchanged keeps them unrated.
            if(RATING >= beer_ratingmin) {
                rt.setText(String.format("%s", Float.toString(RATING)));
            }
            a.setButton(DialogInterface.BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    float newrating;
                    String ratingString = rt.getText().toString();
                    // The pattern is built lazily, on the first use of this dialog.
                    if (decimalNumberMatcher == null) setupDecimalNumberMatcher();
                    // A blank box means un-rated. It is turned into the sentinel before
                    // validation, so it passes the explicit sentinel test below.
                    if (ratingString.equals("")) ratingString = "-1000000";
                    if (decimalNumberMatcher.matcher(ratingString).find() || ratingString.equals("-1000000")) {
                        newrating = Float.parseFloat(ratingString);
                        // && binds tighter than ||, so only the lower-bound check exempts the
                        // sentinel. Any value above beer_ratingmax is always rejected.
                        if (newrating > beer_ratingmax || newrating < beer_ratingmin && newrating != -1000000) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(R.drawable.warning)
                                    .setTitle(getText(R.string.error))
                                    .setMessage(ratingString + " is out of range (min: " + String.valueOf(beer_ratingmin) + ", max: " + String.valueOf(beer_ratingmax) + ")")
                                    .setPositiveButton("Redo", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Redo reopens the dialog with the original RATING,
                                            // not the rejected text.
                                            rateBeer(breweryID, ID, tabno, NAME, RATING, recyclerINDEX);
                                        }
                                    })
                                    .show();
                            // Closes the rating dialog behind the error, because Redo builds a
                            // fresh one.
                            a.dismiss();
                        }
                        else {
                            dialog.dismiss();
                            updateRating(newrating, breweryID, ID, tabno, recyclerINDEX);
                        }
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                                .setIcon(R.drawable.warning)
                                .setTitle(getText(R.string.error))
                                .setMessage(ratingString + " is not a valid number")
                                .setPositiveButton("Redo", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        rateBeer(breweryID, ID, tabno, NAME, RATING, recyclerINDEX);
                                    }
                                })
                                .show();
                        a.dismiss();
                    }
                }
            });
        }
        a.show();
    }


    /**
     * Recomputes a brewery's average over sampled beers it brewed or collaborated on. The rating
     * >= BEER_RATINGMIN clause keeps the -1000000 sentinel out of the average.
     */
    void updateBreweryAverage(final int breweryid) {
        debug("updateBreweryAverage");
        Cursor c;
        String idstring = Integer.toString(breweryid);
        String s = "select avg(rating) from beer where sampled = 1 and rating >= " + BEER_RATINGMIN + " and (breweryid=" + idstring + " or collaboration1Id=" + idstring + " or collaboration2Id=" + idstring + ")";
        c = dbh.rawQuery(s, null);
        // With no matching beers avg() yields NULL. The Java concatenation then writes the literal
        // null, clearing the stored average.
        if(c.moveToFirst()) dbh.execSQL("update brewery set average_rating=" + c.getString(0) + " where id=" + idstring);
        c.close();
        refreshBreweryFavourites(breweryid);
    }

    /**
     * Saves a new rating and updates the open brewery list in place where possible. beer is only
     * non-null when the adapter is in brewery context.
     */
    public void updateRating(float newrating, final int breweryid, final int ID, final int tabno, final int recyclerINDEX) {
        debug("updateRating");
        BeerInfo beer = null;
        int postCheckSampled = 0;
        if(beerAdapter.isBreweryContext()) {
            beer = beerAdapter.get(recyclerINDEX);
            // The in-memory row is updated first, so the cheap refresh below shows the new rating
            // without reloading.
            beer.rating = newrating;
        }
        String s = Integer.toString(ID);
        String TODAY = formatDay("");
        // Rating, tony flag, sampling state and updated date are committed together.
        dbh.beginTransaction();
        dbh.execSQL("update beer set rating=" + Float.toString(newrating) + " where id=" + s);
        if(tony) {
            dbh.execSQL("update beer set tony=" + 1 + " where id=" + s);
        }
        Cursor c;
        // Recorded before beer.sampled is forced to 1 below, so the sampled counter only grows on
        // a beer's first sampling.
        if(beerAdapter.isBreweryContext() && beer.sampled != 1) postCheckSampled = 1;  // if already sampled won't have changed
        // Read before any update in this transaction, so sampled reflects the state before this
        // rating.
        c = dbh.rawQuery("select date_sampled,sampled,aka from beer where id=" + s,null);
        if(show_beer_sampled) {
            if(beerAdapter.isBreweryContext()) beer.sampled = 1;
            if (c.moveToFirst()) {
                // Only the first rating sets the sampled date. Later re-ratings keep the original
                // date_sampled.
                if (c.getString(0).equals("")) {
                    dbh.execSQL("update beer set sampled=1,date_sampled='" + Long.toString(latestDateMillis) + "' where id=" + s);
                }
                // The pub prompt appears only when the beer had not been sampled before, and only
                // when a GPS pub name is known.
                if(c.getString(1).equals("0")) {
                    if (useGPS && !gpsPub.equals("")) {
                        locationPrompt(s);
                    }
                }
            }
        }
        String aka = "";
        if(c.moveToFirst()) {
            aka = c.getString(2);
        }
        c.close();
        dbh.execSQL("update beer set updated='" + TODAY + "' where id=" + s);
        dbh.setTransactionSuccessful();
        dbh.endTransaction();
        // Runs after the transaction ends so the average sees the committed rating.
        updateBreweryAverage(breweryid);
        // Beers with an aka, calls from outside brewery context, and recyclerINDEX -1 all fall
        // through to a full showBrewery redraw.
        if(recyclerINDEX != -1 && beerAdapter.isBreweryContext() && aka.equals("")) {
            beer.text = "";
            beer.extratext = "";
            beerAdapter.set(recyclerINDEX,beer); // cheaper than refreshing whole list
            beerAdapter.notifyItemChanged(0);
            if(postCheckSampled == 1) {
                breweryTabs.increment("sampled");
            }
            beerAdapter.setCountsHeader();
        }
        else {
            showBrewery(breweryid, tabno, 0, 0);
        }
    }

    /**
     * Offers to record the current GPS pub as where the beer was sampled. gpsPub is read when Yes
     * is pressed, not when the prompt opens.
     */
    void locationPrompt(final String ID) {
        debug("locationPrompt");
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.setPubTitle))
                .setMessage(getText(R.string.setPubText) + " " + gpsPub + "?")
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Bound arguments keep pub names containing quotes intact.
                        dbh.execSQL("update beer set where_sampled=? where id=?", new String[]{gpsPub, ID});
                    }
                })
                .setIcon(R.drawable.location)
                .show();
    }

    /**
     * History is a ring of 26 slots (0..25) in shared preferences, and historyPosition points at
     * the newest one. The default of 25 makes the first entry wrap to slot 0.
     */
    void storeHistory(String breweryname, int breweryid) {
        debug("storeHistory");
        int n = sharedPref.getInt("historyPosition",25);
        // same brewery as the latest entry: nothing to store
        if (sharedPref.getString("breweryHistoryName_" + Integer.toString(n),"").equals(breweryname)) return;
        n += 1;
        // Wraps after slot 25, overwriting the oldest entry.
        if (n == 26) n = 0;
        String s = Integer.toString(n);
        editor.putInt("historyPosition",n);
        editor.putInt("breweryHistoryId_" + s,breweryid);
        editor.putString("breweryHistoryName_" + s,breweryname);
        editor.apply();
        // Slot 6 can be reached again after wrapping, so historyTipShown keeps the tip to a single
        // showing.
        if(n == 6 && !sharedPref.getBoolean("historyTipShown",false)) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.tip))
                    .setMessage(getText(R.string.titleTip))
                    .setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.info)
                    .show();
            editor.putBoolean("historyTipShown",true);
            editor.apply();
            needBackup = true;
        }
    }

    /**
     * Builds the history menu. Each option is hidden when it would list nothing.
     */
    void historyPopup() {
        debug("historyPopup");
        historyDialogue = new Dialog(this);
        historyDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        historyDialogue.setContentView(R.layout.historymenu);
        // -1 here means no history has ever been stored. storeHistory always writes a position of
        // 0..25.
        if(sharedPref.getInt("historyPosition", -1) == -1) {
                historyDialogue.findViewById(R.id.recent).setVisibility(View.GONE);
        }
        else {
            historyDialogue.findViewById(R.id.recent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyDialogue.dismiss();
                    historyPopup("recent");
                }
            });
        }
        int count;
        Cursor c = dbh.rawQuery("select count(*) from brewery where count > 0",null);
        if(c.moveToFirst()) {
            count = c.getInt(0);
            if (count == 0) {
                historyDialogue.findViewById(R.id.viewed).setVisibility(View.GONE);
            }
            else {
                historyDialogue.findViewById(R.id.viewed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        historyDialogue.dismiss();
                        historyPopup("viewed");
                    }
                });
            }
        }
        c.close();
        c = dbh.rawQuery("select count(*) from brewery where toprated > 0 or secondrated > 0",null);
        if(c.moveToFirst()) {
            count = c.getInt(0);
            if (count == 0) {
                historyDialogue.findViewById(R.id.favourites).setVisibility(View.GONE);
            }
            else {
                historyDialogue.findViewById(R.id.favourites).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        historyDialogue.dismiss();
                        historyPopup("favourites");
                    }
                });
            }
        }
        c.close();
        historyDialogue.show();
        historyDialogue.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Fills up to 26 rows. That matches the 26 history slots, and the database lists are limited
     * to 25.
     */
    void historyPopup(String which) {  // framework for recent, favourites, viewed
        historyDialogue = new Dialog(this);
        historyDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        historyDialogue.setContentView(R.layout.historypopup);
        TextView heading = historyDialogue.findViewById(R.id.headerText);

        // The click handlers capture this dialog, because historyDialogue may be replaced before
        // they run.
        final Dialog dialog = historyDialogue;
        dialog.getWindow().setGravity(Gravity.CENTER);
        final TextView t[] = {
                historyDialogue.findViewById(R.id.text0),
                historyDialogue.findViewById(R.id.text1),
                historyDialogue.findViewById(R.id.text2),
                historyDialogue.findViewById(R.id.text3),
                historyDialogue.findViewById(R.id.text4),
                historyDialogue.findViewById(R.id.text5),
                historyDialogue.findViewById(R.id.text6),
                historyDialogue.findViewById(R.id.text7),
                historyDialogue.findViewById(R.id.text8),
                historyDialogue.findViewById(R.id.text9),
                historyDialogue.findViewById(R.id.text10),
                historyDialogue.findViewById(R.id.text11),
                historyDialogue.findViewById(R.id.text12),
                historyDialogue.findViewById(R.id.text13),
                historyDialogue.findViewById(R.id.text14),
                historyDialogue.findViewById(R.id.text15),
                historyDialogue.findViewById(R.id.text16),
                historyDialogue.findViewById(R.id.text17),
                historyDialogue.findViewById(R.id.text18),
                historyDialogue.findViewById(R.id.text19),
                historyDialogue.findViewById(R.id.text20),
                historyDialogue.findViewById(R.id.text21),
                historyDialogue.findViewById(R.id.text22),
                historyDialogue.findViewById(R.id.text23),
                historyDialogue.findViewById(R.id.text24),
                historyDialogue.findViewById(R.id.text25)
        };
        int i,j,k;
        Cursor c;

        // Walks newest to oldest: first from start down to 0, then from 25 down to start + 1,
        // which follows the ring across its wrap point.
        if(which.equals("recent")) {
            int start = sharedPref.getInt("historyPosition", -1);
            String s;
            heading.setText("Recently viewed breweries");
            ArrayList<String> already = new ArrayList<>();
            i = 0;
            for (j = start; j >= 0; j--) {
                s = Integer.toString(j);
                String breweryname = sharedPref.getString("breweryHistoryName_" + s, "");
                // An empty name is a slot never written, so nothing older exists in this pass.
                if (breweryname.equals("")) break;
                boolean alreadyListed = false;
                for (String x : already) {
                    if (breweryname.equals(x)) alreadyListed = true;
                }
                // Each brewery is listed once at its most recent position, and "-----" entries are
                // never shown.
                if (!alreadyListed && !breweryname.equals("-----")) {
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.recent, 0, 0, 0);
                    final int breweryid = sharedPref.getInt("breweryHistoryId_" + s, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2, 0, 0);
                        }
                    });
                    already.add(breweryname);
                    i += 1;
                }
            }
            for (j = 25; j > start; j--) {
                s = Integer.toString(j);
                String breweryname = sharedPref.getString("breweryHistoryName_" + s, "");
                if (breweryname.equals("")) break;
                boolean alreadyListed = false;
                for (String x : already) {
                    if (breweryname.equals(x)) alreadyListed = true;
                }
                if (!alreadyListed && !breweryname.equals("-----")) {
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.recent, 0, 0, 0);
                    final int breweryid = sharedPref.getInt("breweryHistoryId_" + s, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2, 0, 0);
                        }
                    });
                    already.add(breweryname);
                    i += 1;
                }
            }
            // Rows left unfilled are hidden.
            for (j = i; j < 26; j++) {
                showView(t[j], false);
            }
        }

        else if(which.equals("viewed")) {
            heading.setText("Most viewed breweries");
            i = 0;
            c = dbh.rawQuery("select name,id from brewery where count > 0 order by count desc limit 25",null);
            if (c.moveToFirst()) {
                do {
                    String breweryname = c.getString(0);
                    final int breweryid = c.getInt(1);
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.viewed, 0, 0, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2,0,0);
                        }
                    });
                    i += 1;
                } while (c.moveToNext());
            }
            c.close();
            for (k = i; k < 26; k++) {
                showView(t[k], false);
            }
        }

        else if(which.equals("favourites")) {
            String s;
            // A countryfilter of "%" means all countries, so no country clause is used.
            if(countryfilter.equals("%")) {
                heading.setText("Highest rated breweries");
                // Ordered by toprated, then secondrated as the tie-breaker.
                s = "select name,id from brewery where toprated > 0 or secondrated > 0 order by toprated desc,secondrated desc limit 25";
                c = dbh.rawQuery(s, null);
            }
            else {
                heading.setText("Highest rated breweries (" + countryfilter + ")");
                s = "select name,id from brewery where (toprated > 0 or secondrated > 0) and country=? order by toprated desc,secondrated desc limit 25";
                c = dbh.rawQuery(s, new String[]{countryfilter});
            }
            i = 0;
            if (c.moveToFirst()) {
                do {
                    String breweryname = c.getString(0);
                    final int breweryid = c.getInt(1);
                    // Pads ranks 1-9 so single-digit numbers line up with two-digit ones.
                    if(i < 9) {
                        breweryname = "   " + String.valueOf(i + 1) + ": " + breweryname;
                    }
                    else {
                        breweryname = String.valueOf(i + 1) + ": " + breweryname;
                    }
                    t[i].setText(breweryname);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2,0,0);
                        }
                    });
                    i += 1;
                } while (c.moveToNext());
            }
            c.close();
            for (k = i; k < 26; k++) {
                showView(t[k], false);
            }
        }
        historyDialogue.show();
    }

    /**
     * Starts an import. If beers or breweries already exist, the user must confirm first; what ==
     * 4 selects which warning text is shown.
     */
    private void handleImportChosen(final int what, final Uri uri) {
        debug("handleImportChosen");
        int[] stats = countBeersAndBreweries();
        int beers = stats[0];
        int breweries = stats[1];
        if (beers > 0 || breweries > 0)
        {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.importExistsHeader))
                    .setMessage(getText(what == 4 ? R.string.importExistsText1 : R.string.importExistsText2))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final ImportBeersAsync task = new ImportBeersAsync();
                            task.setType(what);
                            task.execute(uri);
                        }
                    })
                    .setIcon(R.drawable.helpblack)
                    .create();
            d.show();
        }
        else {
            // With an empty database, any prefsFile left in the external files directory is
            // deleted before importing.
            File file = new File(getExternalFilesDir(null), "prefsFile");
            if(file.exists()) file.delete();
            final ImportBeersAsync task = new ImportBeersAsync();
            task.setType(what);
            task.execute(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debug("onResume");
        // Runs on every resume so location updates restart after the activity returns to the
        // foreground.
        if(useGPS) {
            gpsEnable();
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts a permission
     * request and returns false, so callers must try again once the result arrives.
     */
    boolean gpsPermitted() {
        debug("gpsPermitted");
        // Before Android M permissions are granted at install time, so those versions skip the
        // request.
        int permission = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown first when the user has already declined once. The
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.permissionNeeded))
                        .setMessage(getText(R.string.gpsPermissionReason))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Request code 3 identifies this request when its result is
                                // delivered back to the activity.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                            }
                        })
                        .setIcon(R.drawable.info)
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        3);
            }
            return false;
        }
        return true;
    }

	boolean gpsEnable() {
		debug("gpsEnable");

		// Without location permission, GPS is switched off and that choice is put in the
		// preferences editor; it is written when onPause commits.
		if (!gpsPermitted()) {
			editor.putBoolean("useGPS", false);
			useGPS = false;
			return false;
		}

		// 1001 is just over the 1000 cap in gpsConfidenceIndicator, so the indicator shows the
		// over-1000 state until a usable fix arrives.
		lastRadius = 1001;
		gpsAccuracy = 1001;

		locationManager =
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With neither provider on, the method still returns true. It returns false only when
		// permission is missing.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationServicesEnabled = false;
		} else {
			if (restartingGPS && editBeerDialogue != null && whereSampledView != null) {
				whereSampledView.setText(R.string.findingLocation);
				showView(editBeerDialogue.findViewById(R.id.gpsgonewrapper), false);
			}

			// From API 23 permissions are granted at runtime; either fine or coarse location is
			// enough.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

			if (useGPS) { getLastLocation(); }

			locationServicesEnabled = true;
			mGoogleApiClient.connect();
		}

		return true;
	}

	void dbFlush() {
		debug("dbFlush");
		dbh.close();
		dbh = openOrCreateDatabase("Galsabex", MODE_PRIVATE, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		debug("onPause");

		// Editor state is saved before commit() so it goes out in the same write. The backup is
		// requested only after the commit and the database reopen.
		if (sharedPref.getBoolean("beerEditor.shown", false)) {
			beerEditor.saveBeerEditorState();
		} else if (sharedPref.getBoolean("breweryEditor.shown", false)) {
			saveBrewerEditorState();
		}

		editor.commit();

		dbFlush();

		// needBackup is cleared so that each pause asks for at most one backup.
		if (needBackup) { requestBackup(); needBackup = false; }

		if (locationManager != null && locationListener != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			stopLocationUpdates();
		}
	}

	protected void stopLocationUpdates() {
		debug("stopLocationUpdates");
		// The fused location API needs a connected client, so removal is skipped until connect()
		// has finished.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
		}
	}

	public void getLastLocation() {
		debug("getLastLocation");

		// 10000 * 100000 is computed as the int 1,000,000,000 and then widened to float. That is
		// larger than any real accuracy, so the first timestamped fix always wins.
		float accuracy, bestAccuracy = 10000 * 100000;
		long t, bestTime = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		Location out = null, l;
		List<String> matchingProviders = locationManager.getAllProviders();

		for (String provider: matchingProviders) {
			l = locationManager.getLastKnownLocation(provider);

			if (l != null) {
				accuracy = l.getAccuracy();
				t = l.getTime();

				// Fixes timestamped above 999999999 compete on accuracy alone, so a smaller
				// getAccuracy() wins whichever provider gave it.
				if (t > 999999999 && accuracy < bestAccuracy) { // location with 9-s timestamp being more accurate...
					out = l;
					bestAccuracy = accuracy;
					bestTime = t;
				} else if (t < 999999999 && bestAccuracy == Float.MAX_VALUE && t > bestTime) { // or with no accuracy being the newest
					out = l;
					bestTime = t;
				}
			}
		}

		if (out != null) {
			accuracy = out.getAccuracy();
			// gpsAccuracy is reset to 1001 whatever the accuracy of the chosen fix.
			gpsAccuracy = 1001;

			// Only fixes better than 100 m are used for the pub lookup. Otherwise the coordinates
			// go back to 0,0, which makes findWhereSampled return at once.
			if (accuracy < 100) {
				gpsLongitude = out.getLongitude();
				gpsLatitude = out.getLatitude();
				findWhereSampled(false); // search for closest pub
			} else {
				gpsLongitude = 0.0;
				gpsLatitude = 0.0;
				gpsPub = "";
			}
		}
	}

	void webview(String url) {
		debug("webview");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	void gpsConfidenceIndicator() {
		if (!beerEditorInitialised || beerEditor.confidenceText == null) return;
		final MainActivity.BeerEditor be = beerEditor;
		showView(be.confidenceWrapper, true);
		be.confidenceText.setText(String.format("%sm", Integer.toString(gpsAccuracy)));

		if (gpsAccuracy > 1000) {
			be.confidenceText.setText(R.string.over1000);
		} else {
			be.confidenceText.setText(String.format("%sm", Integer.toString(gpsAccuracy)));
		}

		LinearLayout.LayoutParams padding = (LinearLayout.LayoutParams) be.confidencePadding.getLayoutParams();
		LinearLayout.LayoutParams bar = (LinearLayout.LayoutParams) be.confidenceBar.getLayoutParams();
		// The bar and padding weights add up to 1000, so the bar fills gpsAccuracy/1000 of the
		// row. For example, 250 m gives bar 250 and padding 750, a quarter of the row.
		bar.weight = gpsAccuracy;
		be.confidenceBar.setLayoutParams(bar);
		padding.weight = 1000 - gpsAccuracy;
		be.confidencePadding.setLayoutParams(padding);

		// Above 500 m the bar is red, below 75 m green, and amber in between.
		if (gpsAccuracy > 500) {
			be.confidenceBar.setBackgroundColor(colourToInt("#ff0000"));
		} else {
			if (gpsAccuracy < 75) {
				be.confidenceBar.setBackgroundColor(colourToInt("#00ff00"));
			} else {
				be.confidenceBar.setBackgroundColor(colourToInt("#ffbf00"));
			}
		}
	}

	void findWhereSampled(boolean disable) {
		debug("findWhereSampled");
		// Nothing is looked up during an import, or while the coordinates are 0,0, which marks no
		// usable fix.
		if (importingDatabase) return;

		if (gpsLatitude == 0.0 && gpsLongitude == 0.0) return;

		String lat, latmin, lon, lonmin, pub;
		double curlat, curlon, distance, bestdistance = 99999;
		Cursor c;

		boolean found = false;

		// The search box half-width runs 0.00001, 0.00003, … up to 0.00079 degrees, about 40
		// passes. The loop stops at the first box that holds any pub.
		for (double diff = 0.00001; diff < 0.0008; diff += 0.00002) { // widen the search box until a pub is found
			lat = Double.toString(gpsLatitude + diff);
			latmin = Double.toString(gpsLatitude - diff);
			lon = Double.toString(gpsLongitude + diff);
			lonmin = Double.toString(gpsLongitude - diff);

			c = dbh.rawQuery("select name,latitude,longitude from " +
				"publist where (latitude not in('','0.0') and longitude not in ('','0.0')) and " +
				"latitude < ? and latitude > ? and longitude < ? and longitude > ?", new String[]{lat, latmin, lon, lonmin});

			if (c.moveToFirst()) {
				do {
					pub = c.getString(0);
					curlat = c.getDouble(1);
					curlon = c.getDouble(2);

					// This is the squared distance in degrees with no square root, which is enough
					// for comparing. bestdistance starts at 99999, above any value a box this
					// small can give.
					distance =
						Math.abs(curlon - gpsLongitude) * Math.abs(curlon - gpsLongitude) +
							Math.abs(curlat - gpsLatitude) * Math.abs(curlat - gpsLatitude);

					if (distance < bestdistance) {
						bestdistance = distance;
						gpsPub = pub;
					}
				} while (c.moveToNext());

				c.close();

				if (beerEditorInitialised && beerEditor.wheresampled != null) {
					String w = getTrimmed(beerEditor.wheresampled);
					if (w.equals("")) { lastLocation = ""; }

					beerEditor.wheresampledwidget.setHint("Where sampled");

					// The field is filled only while it has focus, and only when it is empty or
					// differs from the last name filled in here.
					if (beerEditor.wheresampled.isFocused() && (w.equals("") || !w.equals(lastLocation))) {
						beerEditor.wheresampled.setText(gpsPub);
						lastLocation = gpsPub;
						showView(beerEditor.refreshwheresampledbutton, false);
					}
				}

				found = true;
				break;
			}
			c.close();
		}

		if (beerEditorInitialised && beerEditor.wheresampled != null) {
			beerEditor.wheresampled.setHint("");

			// The not-found hint is shown only on a GPS restart; otherwise the hint is left empty.
			if (restartingGPS && !found) {
				beerEditor.wheresampled.setHint(R.string.pubNotFound);
			}
		}

		// Cleared after every search that gets past the early returns.
		restartingGPS = false;
		if (disable) { stopLocationUpdates(); }
	}

	// get styles for use with auto-completion
	void refreshStyles() {
		// The list is cleared and marked populated even when the dropdown is off, so it stays
		// empty then.
		styles.clear();
		stylesPopulated = true;
		if (!showStylesDropdown) return;

		String style;
		StringBuilder sb;

		// Styles come back lowercased, so any capitals are rebuilt below.
		Cursor c = dbh.rawQuery("select distinct(lower(style)) from beer " +
			"where style != '' order by lower(style) COLLATE UNICODE", null);

		if (c.moveToFirst()) {
			do {
				sb = new StringBuilder(c.getString(0).trim());
				int i = 0;

				if (capitaliseStyles) {
					// Upper-cases the first character and each one after a space. The loop ends
					// when indexOf finds no further space (i becomes 0) or the space is the last
					// character. For example, "india pale ale" becomes "India Pale Ale".
					do {
						sb.replace(i, i + 1, sb.substring(i, i + 1).toUpperCase());
						i = sb.indexOf(" ", i) + 1;
					} while (i > 0 && i < sb.length());
				}

				style = sb.toString();

				if (!capitaliseStyles) {
					// These are plain substring replacements that match inside words too, so
					// "german" also turns "germanic" into "Germanic".
					style = style.replace("belgian", "Belgian");
					style = style.replace("czech", "Czech");
					style = style.replace("irish", "Irish");
					style = style.replace("bavarian", "Bavarian");
					style = style.replace("burton", "Burton");
					style = style.replace("ipa", "IPA");
					style = style.replace("Ipa", "IPA");
					style = style.replace("new zealand", "New Zealand");
					style = style.replace("esb", "ESB");
					style = style.replace("Esb", "ESB");
					style = style.replace("scottish", "Scottish");
					style = style.replace("flemish", "Flemish");
					style = style.replace("kentish", "Kentish");
					style = style.replace("india", "India");
					style = style.replace("baltic", "Baltic");
					style = style.replace("german", "German");
					style = style.replace("dutch", "Dutch");
					style = style.replace("american", "American");
					style = style.replace("pacific", "Pacific");
					style = style.replace("london", "London");
					style = style.replace("russian", "Russian");
					style = style.replace("yorkshire", "Yorkshire");
					style = style.replace("vienna", "Vienna");
				}

				styles.add(style);
			} while (c.moveToNext());

			// Recasing and trimming can make equal entries. The SQL order is kept, with no further
			// sort.
			styles = removeDuplicates(styles, false);
		}

		c.close();
	}

	void populatePublist() {
		publist = new ArrayList<>();

		Cursor c = dbh.rawQuery("select distinct(name) from publist", null);

		if (c.moveToFirst()) {
			do {
				if (!("").toLowerCase().equals(c.getString(0).toLowerCase())) { publist.add(c.getString(0).trim()); }
			} while (c.moveToNext());

			publist = removeDuplicates(publist, true);
		}

		c.close();
		publistPopulated = true;
	}

	// get possible colours for use with auto-completion
	void populateColours() {
		// Only named colours go here, since hex values starting with # belong to colourHexList.
		// Entries are appended to the existing list rather than replacing it.
		final Cursor c = dbh.rawQuery("select distinct(colour) from beer where colour not like '#%' and colour not in('','undefined','UNDEFINED')", null);

		if (c.moveToFirst()) {
			do {
				colournames.add(c.getString(0).trim());
			} while (c.moveToNext());

			colournames = removeDuplicates(colournames, true);
		}

		c.close();
		coloursPopulated = true;
	}

	void populateContainers() {
		containerList = new ArrayList<>();
		containerList2 = new ArrayList<>();

		// The built-in container names are excluded so they are not listed twice.
		Cursor c = dbh.rawQuery("select distinct(container) from beer where container not in('','cask','keg','bottle (type unknown)','bottle conditioned','filtered bottle','keykeg','can') and container not like '%¬%'", null);

		// list for drop-down #1
		containerList.add("cask");
		containerList.add("keg");
		containerList.add("keykeg");
		containerList.add("can");
		containerList.add("bottle conditioned");
		containerList.add("filtered bottle");
		containerList.add("bottle (type unknown)");

		// list for drop-down #2, led by a prompt
		containerList2.add("choose container");
		containerList2.add("cask");
		containerList2.add("keg");
		containerList2.add("keykeg");
		containerList2.add("can");
		containerList2.add("bottle conditioned");
		containerList2.add("filtered bottle");
		containerList2.add("bottle (type unknown)");

		if (c.moveToFirst()) {
			do {
				containerList.add(c.getString(0));
				containerList2.add(c.getString(0));
			} while (c.moveToNext());
		}

		c.close();

		// No sort, so the fixed entries keep their order at the front. "other container" is added
		// after de-duplication so it always comes last.
		containerList = removeDuplicates(containerList, false);
		containerList.add("other container");

		containerList2 = removeDuplicates(containerList2, false);
		containerList2.add("other container");

		containersPopulated = true;
	}

	/**
	 * A non-empty save that is already in colourHexList leaves the list untouched. Otherwise the
	 * list is rebuilt, with save included only if it starts with #.
	 */
	void populateHexList(String save) {
		if (!save.equals("")) {
			int jl = colourHexList.size();

			for (int i = 0; i < jl; i++) {
				if (colourHexList.get(i).hex.equals(save)) {
					return;
				}
			}
		}

		colourHexList = new ArrayList<>();
		Cursor c = dbh.rawQuery("select distinct(colour) from beer where colour like '#%'", null);

		// The colour being saved counts before it is in the database, so the first one becomes a
		// swatch straight away.
		if (c.moveToFirst() || save.startsWith("#")) {
			List<Colour> tmp = new ArrayList<>();
			float lastval = 10000000;

			if (!save.equals("") && save.startsWith("#")) { tmp.add(new Colour(save)); }

			if (c.getCount() > 0) {
				do {
					tmp.add(new Colour(c.getString(0)));
				} while (c.moveToNext());
			}

			// sort by ascending colour
			Collections.sort(tmp, new ColourComparator());

			int jl = tmp.size();

			// only add to list if clearly different to the previous colour
			for (int i = 0; i < jl; i++) {
				// 10000000 marks that no colour has been seen yet, so the first sorted colour is
				// always kept.
				if (lastval == 10000000) {
					lastval = tmp.get(i).value;
					colourHexList.add(tmp.get(i));
				} else {
					// Gaps are measured from the previous item, not the last one kept. For
					// example, values 10, 11 and 12.5 keep 10 and 12.5.
					if ((tmp.get(i).value - lastval) > 1.25f) {
						colourHexList.add(tmp.get(i));
					}
					lastval = tmp.get(i).value;
				}
			}
		}

		c.close();
		hexlistPopulated = true;
	}

	ArrayList<String> removeDuplicates(ArrayList<String> in, boolean sort) {
		debug("removeDuplicates");
		// LinkedHashSet keeps the first occurrence in input order. Matching is exact and
		// case-sensitive.
		Set<String> tmpSet = new LinkedHashSet<>(in);
		ArrayList<String> tmpList = new ArrayList<>(tmpSet);

		if (sort) { Collections.sort(tmpList); }

		return tmpList;
	}

	void requestBackup() {
		debug("requestBackup");
		BackupManager bm = new BackupManager(this);
		bm.dataChanged();
	}

	/**
	 * Unpacks every entry under targetDirectory, overwriting existing files and creating parent
	 * directories as needed. Entries written before a failure stay on disk.
	 */
	void unzip(Uri uri, File targetDirectory) throws Exception {
		ZipInputStream zi = new ZipInputStream(getContentResolver().openInputStream(uri));
		ZipEntry ze;
		FileOutputStream fos;
		File f;

		try {
			int bytesRead, buffersize = 8192;
			byte[] buffer = new byte[buffersize];
			String targetPath = targetDirectory.getCanonicalPath();

			while ((ze = zi.getNextEntry()) != null) {
				String path = targetDirectory.getPath() + "/" + ze.getName();
				f = new File(path);

				// refuse entries that would land outside the target directory
				String entryPath = f.getCanonicalPath();
				// An entry must resolve to the target directory itself or to a path beneath it;
				// anything else throws and stops the unpacking.
				if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
					throw new SecurityException("Zip entry outside target directory: " + ze.getName());

				File dir = ze.isDirectory() ? f : f.getParentFile();

				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

				if (ze.isDirectory()) continue;

				fos = new FileOutputStream(f);

				try {
					while ((bytesRead = zi.read(buffer)) != -1) { fos.write(buffer, 0, bytesRead); }
				} finally {
					// we must always close the output stream
					fos.close();
				}
			}
		} finally {
			// we must always close the zip file
			zi.close();
		}
	}

	private boolean checkPlayServices() {
		debug("checkPlayServices");
		GoogleApiAvailability g = GoogleApiAvailability.getInstance();

		int resultCode = g.isGooglePlayServicesAvailable(this);

		// Any result other than SUCCESS turns GPS off and stores that. The dialogue appears only
		// when the user can resolve the problem.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (g.isUserResolvableError(resultCode)) {
				simpleDialogue(R.string.warning, R.string.noPlayText, R.string.ok, R.drawable.warning);
			}

			useGPS = false;
			editor.putBoolean("useGPS", false);
			return false;
		}

		return true;
	}

	void setClearListener(final EditText edittext) {
		edittext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release at or to the right of the right padding, where the clear icon
					// sits, clears the field and consumes the event.
					if (event.getRawX() >= (edittext.getRight() - edittext.getTotalPaddingRight())) {
						// The date field also resets both stored copies of the sampled date.
						if (beerEditor != null && v == beerEditor.datesampled) {
							edittext.setText("");
							dateSampledLong = 0;
							beerEditor.dateSampledLong = 0;
							date_sampled = "";
						} else {
							edittext.setText("");
							edittext.requestFocus();
						}

						return true;
					}
				}

				return false;
			}
		});
	}

	void setClearListener(final AutoCompleteTextView edittext) {
		edittext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getRawX() >= (edittext.getRight() - edittext.getTotalPaddingRight())) {
						edittext.setText("");
						edittext.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
	}

	void recreateBeerEditor() {
		// null it
		beerEditor = null;

		// re-setup
		populateContainers();
		populateHexList("");
		beerEditor = new MainActivity.BeerEditor(MainActivity.this);
		beerEditor.populateColourNames();
	}

	void setSpinnerSelection(android.widget.Spinner which, String setto) {
		int i = ((ArrayAdapter) which.getAdapter()).getPosition(setto);
		which.setSelection(i);
	}

	private String getSpinnerSelection(android.widget.Spinner which) {
		return which.getSelectedItem().toString();
	}

	void showViewInverted(View v, boolean tohide) {
		v.setVisibility(tohide ? View.GONE : View.VISIBLE);
	}

	// show view set in preferences
	void showView(View v, String pref) {
		// A preference that was never set shows the view.
		boolean show = sharedPref.getBoolean(pref, true);
		showView(v, show);
	}

	// show view, or hide it
	void showView(View v, boolean show) {
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the display name for content URIs. Otherwise, or when no row comes back, it returns
	 * the last segment of the path.
	 */
	public String getFileName(Uri uri) {
		debug("getFileName");

		String result = null;

		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}

		return result;
	}

	void filterByRatings(Float max, Float min) {
		debug("filterByRatings");
		List<BeerInfo> filteredList = new ArrayList<>();
		// The header row is removed from BEERLIST itself, not only from the filtered copy.
		if (BEERLIST.get(0).isHeader) { BEERLIST.remove(0); }
		int jl = BEERLIST.size();
		BeerInfo bi;
		int j = 0;

		for (int i = 0; i < jl; i++) {
			// max is inclusive and min exclusive. With min 3 and max 4, a rating of 4.0 is kept
			// and 3.0 is not.
			if (BEERLIST.get(i).rating <= max && BEERLIST.get(i).rating > min) {
				bi = BEERLIST.get(i);
				j++;
				// Renumbers the shared BeerInfo objects 1..n in list order, so their index values
				// change in BEERLIST too.
				bi.index = j;
				filteredList.add(bi);
			}
		}

		beerAdapter = new MainActivity.BeerAdapter(filteredList, true, true, false);
		breweryBeerList.setAdapter(beerAdapter);
		ratingsFiltered = true;
	}

	void simpleDialogue(String title, int message, int ok, int icon) {
		simpleDialogue(title, getString(message), ok, icon);
	}

	void simpleDialogue(int title, String message, int ok, int icon) {
		simpleDialogue(getString(title), message, ok, icon);
	}

	void simpleDialogue(int title, int message, int ok, int icon) {
		simpleDialogue(getString(title), getString(message), ok, icon);
	}

	void simpleDialogue(String title, String message, int ok, int icon) {
		new AlertDialog.Builder(this)
			.setTitle(title).setMessage(message)
			.setPositiveButton(getString(ok), null)
			.setIcon(icon)
			.show();
	}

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
                        nameCursor.close();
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
        cursor.close();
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
        String      beerIdStr;
        String      photo_path;

        // This local list shadows the activity field of the same name. It is filled with every
        // brewery touched by the deleted beers, duplicates included.
        List<Integer> breweryIdList = new ArrayList<>();

        for(int beerId:beerIds)
        {
            beerIdStr = String.valueOf(beerId);
            Cursor cursor = dbh.rawQuery("select photo_path,collaboration1Id,collaboration2Id,breweryId from beer where id=" + beerIdStr, null);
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
            sql = "delete from beer where id=" + beerIdStr;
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
        /**
         * This shadows MainActivity.dateSampledLong, so code inside BeerEditor reads and writes
         * this copy, not the activity's.
         */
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
        /**
         * This shadows MainActivity.editBeerDialogue; the constructor fills this copy only.
         */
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
                style.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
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
                    // An empty field opens the picker on today; otherwise it opens on the beer's
                    // dateSampledLong.
                    if (getTrimmed(datesampled).equals(""))
                        d2 = new Date();
                    else
                        d2 = new Date(dateSampledLong);
                    final SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    String dayOfMonth = sdf.format(d2);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
                    String thismonth = sdf2.format(d2);
                    // DatePicker months are zero-based while "MM" is one-based, so "03" becomes 2.
                    int monthIndex = Integer.parseInt(thismonth) - 1;
                    SimpleDateFormat sdf3 = new SimpleDateFormat("y");
                    String thisyear = sdf3.format(d2);
                    View layout = inflater.inflate(R.layout.datepicker, null);
                    final DatePicker dp = (DatePicker) layout.findViewById(R.id.newdatepicker);
                    dp.init(Integer.parseInt(thisyear), monthIndex, Integer.parseInt(dayOfMonth), null);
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

        // copies brewery table data into ArrayLists for populating autocompletetextview drop-down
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
                style.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);   // capitalise 1st letter of each word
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
                myBitmap = resizePhoto(newpic.getAbsolutePath(), 1, deviceWidth);
            } else {
                myBitmap = resizePhoto(image.getAbsolutePath(), 1, deviceWidth);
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
                // In decimal-rating mode the text field is parsed directly; an empty field, or an
                // incomplete number such as ".", is stored as -1, like "not rated" above.
                editor.putFloat("beerEditor.rating", getTypedRating(-1));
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

        /**
         * The decimal rating as typed, or unparsed when the field is empty or holds an incomplete
         * number such as ".".
         */
        private float getTypedRating(float unparsed) {
            try {
                return Float.parseFloat(ratingFloat.getText().toString());
            } catch (NumberFormatException e) {
                return unparsed;
            }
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
            // This tests wheresampled once it is cleared, not the text left from the previous
            // edit. It also overrides the plain hide of gpsgonewrapper above.
            showView(gpsgonewrapper, (useGPS && !locationServicesEnabled && getTrimmed(wheresampled).equals("")));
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
            String[] names = colournames.toArray(new String[colournames.size()]);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_dropdown, names);
            colourText.setThreshold(1);
            colourText.setAdapter(adapter);
        }

        private void populateStyleSpinner() {
            String[] names = styles.toArray(new String[styles.size()]);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.custom_dropdown, names);
            // Style suggestions wait for two characters, while colours and places start after one.
            style.setThreshold(2);
            style.setAdapter(adapter);
        }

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

        private void toggleSampled(CheckBox cb, TextView minidate, LinearLayout sampledSection, String dateText, LinearLayout ratingLayout,
                                   LinearLayout sampledlayout, AutoCompleteTextView whereSampledInput) {
            cb.requestFocus();
            if (cb.isChecked()) {
                showView(sampledSection, true);
                // provide default date
                if (dateText.equals("")) {
                    // The default date is filled only when dateText is empty. dateSampledLong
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
                showView(sampledSection, false);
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

            final int maxcolours = colourHexList.size();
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
                    View focusedView = editBeerDialogue.getCurrentFocus();
                    // The keyboard is only closed when an EditText has focus.
                    if (focusedView != null && (focusedView instanceof EditText)) {
                        InputMethodManager imm = (InputMethodManager) focusedView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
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
                        // An incomplete number such as "." gets the same error as one out of range.
                        float typedRating = getTypedRating(Float.NaN);
                        // Both ends of the range are allowed. With min 1 and max 10, 10.0 is
                        // accepted and 10.5 is rejected. Integer mode skips this check because the
                        // spinner only offers listed values.
                        if (typedRating > beer_ratingmax || typedRating < beer_ratingmin || Float.isNaN(typedRating)) {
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

        /**
         * Saves the form as a new beer when id is 0, otherwise updates row id. It also keeps the
         * pub, colour, style and container lists and the photo files in step with the saved row.
         */
        private void saveBeer() {
            boolean brewery_changed = false;
            int oldBreweryId = breweryId;
            // Only a positive, different newBreweryId counts as a brewery change. breweryId is
            // overwritten here; the old id stays in oldBreweryId for its average.
            if ((newBreweryId > 0) && (breweryId != newBreweryId)) {
                brewery_changed = true;
                breweryId = newBreweryId;
            }
            int collaboration1Id = 0;
            int collaboration2Id = 0;
            int oldSampled = 0;
            String oldRegularity = "dead";
            BeerInfo item;
            ContentValues values = new ContentValues();
            if (tony)
                values.put("tony", "1");
            // A recyclerIndex of -1 means there is no row on screen to edit. In that case the
            // defaults oldSampled 0 and oldRegularity "dead" are what the tab counters compare
            // against later.
            if (recyclerIndex > -1) {
                item = beerAdapter.get(recyclerIndex);
                oldSampled = item.sampled;
                oldRegularity = item.regularity;
            } else
                item = new BeerInfo();
            formatDay("");
            values.put("updated", Long.toString(latestDateMillis));
            values.put("picture_rotation", rotation);
            item.rotation = rotation;
            // id 0 means an insert, so "added" is set only once, here. The focus listener on the
            // name field is removed if that field still has focus.
            if (id == 0) {
                if (name.isFocused()) {
                    name.setOnFocusChangeListener(null);
                    nameInputHasFocusChangeListener = false;
                }
                values.put("added", Long.toString(latestDateMillis));
            }
            String collab1Text = getTrimmed(collaboration1);
            String collab2Text = getTrimmed(collaboration2);

            // The beer counts as a collaboration only when the box is checked and at least one
            // name is filled in. Otherwise all collaboration columns are reset.
            if (isCollab.isChecked() && (!collab1Text.equals("") || !collab2Text.equals(""))) {
                values.put("collaboration", "1");
                item.collaboration = 1;

                if (!collab1Text.equals("")) {
                    // breweries and breweryIdList are parallel lists, so the index of the exact
                    // name gives its id. An unknown name stores id 0 and an empty name, and it
                    // also zeroes the old id, so no average is recomputed for the previous
                    // collaborator.
                    int pos = breweries.indexOf(collab1Text);
                    if (pos > -1) {
                        collaboration1Id = breweryIdList.get(pos);
                        collaboration1Name = collab1Text;
                    } else {
                        collaboration1Id = 0;
                        oldCollaboration1Id = 0;
                        collaboration1Name = "";
                    }
                    // new collaboration
                    values.put("collaboration1Id", collaboration1Id);
                    values.put("collaboration1Name", collaboration1Name);

                    // If the collaborator is this beer's own brewery, the display name is read
                    // from the brewery table. Otherwise the text is cut at the last comma, for
                    // example "Name, Place" becomes "Name".
                    if (item.thisBreweryid == collaboration1Id) {
                        Cursor c;
                        c = dbh.rawQuery("select name from brewery where id=" + item.breweryid, null);
                        if (c.moveToFirst()) {
                            item.collaboration1Name = c.getString(0);
                        }
                        c.close();
                    } else {
                        int lastComma = collaboration1Name.lastIndexOf(",");
                        item.collaboration1Name = lastComma > -1 ? collaboration1Name.substring(0, lastComma) : collaboration1Name;
                    }
                } else {
                    values.put("collaboration1Id", "0");
                    values.put("collaboration1Name", "");
                }

                if (!collab2Text.equals("")) {
                    int pos = breweries.indexOf(collab2Text);
                    if (pos > -1) {
                        collaboration2Id = breweryIdList.get(pos);
                        collaboration2Name = collab2Text;
                    } else {
                        collaboration2Id = 0;
                        oldCollaboration2Id = 0;
                        collaboration2Name = "";
                    }
                    // new collaboration
                    values.put("collaboration2Id", collaboration2Id);
                    values.put("collaboration2Name", collaboration2Name);

                    if (item.thisBreweryid == collaboration2Id) {
                        Cursor c;
                        c = dbh.rawQuery("select name from brewery where id=" + item.breweryid, null);
                        if (c.moveToFirst()) {
                            item.collaboration2Name = c.getString(0);
                        }
                        c.close();
                    } else {
                        int lastComma = collaboration2Name.lastIndexOf(",");
                        item.collaboration2Name = lastComma > -1 ? collaboration2Name.substring(0, lastComma) : collaboration2Name;
                    }
                } else {
                    values.put("collaboration2Id", "0");
                    values.put("collaboration2Name", "");
                }

            } else {
                // no collaboration
                values.put("collaboration", "0");
                values.put("collaboration1Id", "0");
                values.put("collaboration1Name", "");
                values.put("collaboration2Id", "0");
                values.put("collaboration2Name", "");

                item.collaboration1Name = "";
                item.collaboration2Name = "";
                item.collaboration = 0;
            }
            item.name = getTrimmed(name);
            item.lc = item.name.toLowerCase();
            // An empty name aborts before any database write, but the collaboration fields already
            // set on item above stay changed.
            if (item.name.isEmpty()) {
                errorPopup(R.string.beerNameError, "");
                return;
            }
            values.put("name", item.name);
// sort name
            if (getTrimmed(sortname).equals(""))
                values.put("sort", item.name);
            else
                values.put("sort", getTrimmed(sortname));
            values.put("breweryid", String.valueOf(breweryId));
            item.breweryid = breweryId;
            String tmp = getTrimmed(abv);
            if (!tmp.equals(""))
                values.put("abv", tmp);
            else
                values.put("abv", "0.0");
            String whereString = getTrimmed(wheresampled);
            // The location placeholder text is treated as no pub entered.
            if (whereString.equals("Attempting to find location"))
                whereString = "";
            boolean whereSelected = inthispub.isChecked();
            values.put("where_sampled", whereString);
            if (!whereString.equals("")) {
                Cursor c = dbh.rawQuery("select * from publist where name=?", new String[]{whereString});
                if (c.moveToFirst()) {
                    // update location of existing pub
                    if ((useGPS) && (((gpsAccuracy < 101) && (gpsAccuracy < c.getInt(4)) || (resetcoords.isChecked())) && whereSelected)) {
                        // use new coords if the beer was sampled in this pub
                        dbh.execSQL("update publist set latitude=? ,longitude=?,accuracy=? where id=?", new String[]{Double.toString(gpsLatitude), Double.toString(gpsLongitude), Integer.toString(gpsAccuracy), c.getString(0)});
                        gpsPub = whereString;
                    }
                } else {
                    ContentValues vals = new ContentValues();
                    vals.put("name", whereString);
                    if ((useGPS) && (whereSelected)) {
                        vals.put("latitude", Double.toString(gpsLatitude));
                        vals.put("longitude", Double.toString(gpsLongitude));
                        vals.put("accuracy", Integer.toString(gpsAccuracy));
                        gpsPub = whereString;
                    } else {
                        vals.put("latitude", "0.0");
                        vals.put("longitude", "0.0");
                        // A pub saved without a fix gets accuracy 100, so a later fix only
                        // replaces it when it is 100 or less. For example, 100 passes "< 101" but
                        // not "< 100", so 99 is needed.
                        vals.put("accuracy", "100");
                    }
                    dbh.insert("publist", null, vals);
                    publist.add(whereString);
                    populateWhereSampledSpinner();
                }
                c.close();
            }
            values.put("aka", getTrimmed(aka));

            if (dateSampledLong > 0)
                values.put("date_sampled", Long.toString(dateSampledLong));

            if (showBeerHazy) {
                tmp = "0";
                if (hazy.isChecked())
                    tmp = "1";
                values.put("hazy", tmp);
            }
            // An unsampled beer stores the rating sentinel -1000000 and an empty date_sampled.
            // ratingNull skips the rating and date steps below.
            boolean ratingNull = false;
            if (show_beer_sampled) {
                if (sampled.isChecked()) {
                    values.put("sampled", "1");
                    item.sampled = 1;
                } else {
                    values.put("sampled", "0");
                    item.sampled = 0;
                    values.put("rating", "-1000000");
                    item.rating = -1000000f;
                    ratingNull = true;
                    values.put("date_sampled", "");
                }
            } else {
                values.put("sampled", "1");
                item.sampled = 1;
            }
            if (!ratingNull) {
                if (beer_rating_integer) {
                    String t = getSpinnerSelection(ratingInteger);
                    if (t.equals("not rated")) {
                        values.put("rating", "-1000000");
                        item.rating = -1000000f;
                    } else {
                        values.put("rating", t);
                        item.rating = Float.parseFloat(t);
                    }
                } else {
                    // An empty field, or text that is not a number, maps to the -1000000 sentinel.
                    if (ratingFloat.getText().toString().equals("")) {
                        item.rating = -1000000f;
                    } else {
                        item.rating = getTypedRating(-1000000f);
                    }
                    values.put("rating", item.rating);
                }
            }
            // This replaces the date_sampled put above, so the column is written even when
            // dateSampledLong is 0.
            if (!ratingNull) {// clear date sampled if not sampled
                if (show_beer_sampled && !sampled.isChecked())
                    values.put("date_sampled", "");
                else
                    values.put("date_sampled", dateSampledLong);
            }

            if (show_beer_regularity) {
                item.regularity = getSpinnerSelection(regularity);
                values.put("regularity", item.regularity);

            }
            if (show_beer_container) {
                item.sediment = getSpinnerSelection(sediment);
                values.put("sediment", item.sediment);

            }

// container
            if (show_beer_container) {

                Spinner s;
                EditText e;
                String containers = "";
                for (int in = 0; in < 5; ++in) {
                    switch (in) {
                        case 0:
                            s = container;
                            e = otherContainer;
                            break;
                        case 1:
                            s = container2;
                            e = otherContainer2;
                            break;
                        case 2:
                            s = container3;
                            e = otherContainer3;
                            break;
                        case 3:
                            s = container4;
                            e = otherContainer4;
                            break;
                        default:
                            s = container5;
                            e = otherContainer5;
                            break;
                    }

                    tmp = getSpinnerSelection(s);
                    // store custom container
                    if (tmp.equals("other container")) {
                        tmp = getTrimmed(e);
                        if (!containerList.contains(tmp))
                            containerList.add(tmp);
                    }

                    if (!tmp.equals("choose container")) {
                        if (containers.equals(""))
                            containers = tmp;
                        else
                            containers = containers + "\u00AC" + tmp;
                        item.container[in] = tmp;
                    } else
                        item.container[in] = "";
                }

                values.put("container", containers);
            }

            values.put("notes", encodeMultilineText(getTrimmed(notes)));


            if (show_beer_ud1)
                values.put("ud1", encodeMultilineText(getTrimmed(ud1)));
            if (show_beer_ud2)
                values.put("ud2", encodeMultilineText(getTrimmed(ud2)));
            if (show_beer_ud3)
                values.put("ud3", encodeMultilineText(getTrimmed(ud3)));

            if (show_beer_ud4)
                values.put("ud4", encodeMultilineText(getTrimmed(ud4)));

// beer colour
            if (colourName.getVisibility() == View.GONE) {
                values.put("colour", beerColour);
                item.colour=beerColour;
                populateHexList(beerColour); // change selected hex colour to that of current beer
            } else {
                String bcol=getTrimmed(colourName);
                values.put("colour", bcol);
                item.colour = bcol;
                String newcol=bcol.trim();
                if (!colournames.contains(newcol)) {
                    // add new colour to colour spinner
                    colournames.add(newcol);
                    // sort the list
                    Collections.sort(colournames);
                    populateColourNames();
                }
            }
// style
            String stylestring = getTrimmed(style);
            values.put("style", stylestring);
            // A style is added to the dropdown only when the dropdown is shown and the text is not
            // empty.
            if (showStylesDropdown&& !styles.contains(stylestring)){
                // new style
                if (!stylestring.equals("")) {
                    styles.add(stylestring);
                    // sort the list
                    Collections.sort(styles);
                    populateStyleSpinner();
                }
            }

// photo path
            String photoName = "";
            // With deletePhotoFlag alone, photoName stays empty, so photo_path is cleared.
            if (newpicTaken || deletePhotoFlag) {
                if (newpicTaken) {
                    // a new photo was taken or selected
                    photoName = newpic.getName().replace(".new.", ".");
                }
                item.photoPath = photoName;

                values.put("photo_path", photoName);
            }

// transaction

            dbh.beginTransaction();
// in case we have added a new pub
            tmp = whereString;
            values.put("where_sampled", tmp);
            if (!tmp.equals("")) {
                if (publist.indexOf(tmp) == -1) {
                    // new where sampled, add to list
                    publist.add(tmp);
                    Collections.sort(publist);
                }
            }
            long ret = 1;
            if (id == 0) {
                ret = dbh.insert("beer", null, values);
                if (newpicTaken) {
                    // For a new beer, "0." in the temporary file name becomes the new row id and
                    // ".new." is dropped. For example, with ret 57, "0.new.jpg" becomes "57.jpg".
                    photoName = newpic.getName().replace("0.", Long.toString(ret) + ".").replace(".new.", ".");
                }
            } else
                ret = dbh.update("beer", values, "id=?", new String[]{String.valueOf(id)});
            // insert returns -1 on failure and update returns the number of rows changed, so any
            // value of 0 or less is treated as a failure.
            if (ret > 0) {
                // success!
                dbh.setTransactionSuccessful();
                dbh.endTransaction();

                // Averages are recomputed only after the commit. A previous collaborator is
                // recomputed only when its id differs from the current one.
                updateBreweryAverage(breweryId);
                if (brewery_changed)
                    updateBreweryAverage(oldBreweryId);
                if (collaboration1Id != 0) {
                    updateBreweryAverage(collaboration1Id);
                }
                if (collaboration2Id != 0) {
                    updateBreweryAverage(collaboration2Id);
                }
                if (collaboration1Id != oldCollaboration1Id) {
                    updateBreweryAverage(oldCollaboration1Id);
                }
                if (collaboration2Id != oldCollaboration2Id) {
                    updateBreweryAverage(oldCollaboration2Id);
                }
                hide();
                // Order matters: the old photo is deleted, then the temporary file is renamed to
                // its final name. This happens before CleanupPhotosAsync runs below, so the kept
                // photo no longer contains ".new." and survives the cleanup.
                if (newpicTaken) {
// delete old photo
                    if (!photoName.equals(originalPhoto)) {
                        File f = new File(context.getExternalFilesDir(null), originalPhoto);
                        f.delete();
                    }

                    if (!photoName.equals(newpic.getName())) {
                        File f = new File(context.getExternalFilesDir(null), photoName);
                        newpic.renameTo(f);
                    }

                    if (id == 0) {
                        // new beer, update new photo path
                        dbh.execSQL("update beer set photo_path='" + photoName + "' where id=" + Long.toString(ret));
                    }
                } else if (deletePhotoFlag) {
                    // just delete original photo
                    File f = new File(context.getExternalFilesDir(null), originalPhoto);
                    f.delete();
                }
                // first-sampled is updated for the brewery and for each collaborator with a
                // positive id.
                setFirstSampled(Integer.toString(breweryId), dateSampledLong);
                if (collaboration1Id > 0) {
                    setFirstSampled(String.valueOf(collaboration1Id), dateSampledLong);

                }
                if (collaboration2Id > 0) {
                    setFirstSampled(String.valueOf(collaboration2Id), dateSampledLong);
                }
                // The list row is patched in place only for an existing beer that kept its brewery
                // and has no AKA link. Every other case reloads the brewery view, on tab 2 if
                // sampled and tab 1 otherwise.
                if ((id != 0) && !brewery_changed && (item.isAKA != 1) && (item.hasAKA != 1)) {
                    // just update this beer on list, if possible
                    if (beerAdapter.isBreweryContext()) {
                        item.text = "";
                        item.extratext = "";
                        item.abv = getTrimmed(abv);
                        item.aka = getTrimmed(aka);
                        item.style = getTrimmed(style);
                        beerAdapter.set(item.index, item);
                        // seasonal and irregular share the "irregular" tab, and any other value
                        // counts as "other". The new tab is incremented before the old one is
                        // decremented. When a decrement returns false, the adapter may drop the
                        // row.
                        if (!oldRegularity.equals(item.regularity)) {
                            switch (item.regularity) {
                                case "regular":
                                    breweryTabs.increment("regular");
                                    break;
                                case "seasonal":
                                case "irregular":
                                    breweryTabs.increment("irregular");
                                    break;
                                default:
                                    breweryTabs.increment("other");
                            }
                            switch (oldRegularity) {
                                case "regular":
                                    if (!breweryTabs.decrement("regular"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                                    break;
                                case "seasonal":
                                case "irregular":
                                    if (!breweryTabs.decrement("irregular"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                                    break;
                                default:
                                    if (!breweryTabs.decrement("other"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                            }
                        }
                        // change sampled tabs if necessary
                        if ((oldSampled == 0) && (item.sampled == 1)) {
                            breweryTabs.increment("sampled");
                        } else if ((oldSampled == 1) && (item.sampled == 0)) {
                            breweryTabs.decrement("sampled");
                        }
                    } else {
                        // we're in beer context, switch to brewery
                        showBrewery(breweryId, 1, 0, 0);
                    }
                } else {
                    int tab = 1;
                    if (sampled.isChecked())
                        tab = 2;
                    if (brewery_changed)
                        showBrewery(newBreweryId, tab, 0, 0);
                    else
                        showBrewery(breweryId, tab, 0, 0);
                }
            } else {
                // something went wrong with beer insert/update
                dbh.endTransaction();
                errorPopup(R.string.beerUpdateError, "");
            }

            // The tony flag also adds a "tony" column to the saved row above.
            if (tony)
                dbFlush();

            // delete unused photos

            CleanupPhotosAsync cp = new CleanupPhotosAsync();
            cp.execute();

        }
        /**
         * Copies the image at uri into newpic, which must already point to a writable file. It
         * then shows the photo and its controls.
         */
        void importPic(Uri uri){
            // Copy the picked image into newpic
            try {
              InputStream in= getContentResolver().openInputStream(uri);
              FileOutputStream out = new FileOutputStream(newpic);
              byte[] buf = new byte[8192];
              int len;
              while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
              }
              out.close();
              in.close();
            }catch(IOException e){
                // On a copy error the method returns before newpicTaken is set, so the previous
                // photo state stays as it was.
                simpleDialogue(R.string.error,R.string.importPhotoError,R.string.ok,R.drawable.warning);
                return;
            }
            // This is set only after the whole image has been copied, so a partial copy is never
            // flagged as a new picture.
            newpicTaken=true;
            // The copy is shown upright, so it is saved upright, not at the previous photo's angle.
            rotation=0;
            showView(rotateButtons,true);
            showView(deletephotobutton,true);
            showView(photo,true);
            // The bitmap is decoded from the local copy, not the picked uri, so what is shown
            // matches what is saved.
            Bitmap bitmap=BitmapFactory.decodeFile(newpic.getAbsolutePath());

            photo.setImageBitmap(bitmap);
            // The height is fixed at 1000 pixels. Layout parameters are in pixels, not
            // density-independent units.
            photo.getLayoutParams().height = 1000;
            photo.requestLayout();
            // Importing a photo cancels any pending request to delete the previous one.
            deletePhotoFlag=false;
        }
    }


    /**
     * Deletes every file in the app's external files directory whose name contains ".new.",
     * meaning temporary photos that were never renamed to a final name.
     */
    class CleanupPhotosAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... unused) {
            File path = new File(getExternalFilesDir(null), "/");
            File[] files = path.listFiles();
            for (File aFile : files) {
                if (aFile.getName().contains(".new.")) {
                    //noinspection ResultOfMethodCallIgnored
                    aFile.delete();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    class ImportBeersAsync extends AsyncTask<Uri, Integer, String> {
        String type;
        ProgressDialog progress;
        boolean progressStarted=false;
        boolean isZip=false;

        void setType(int type){
            // A type of 4 selects CSV import. Every other value is treated as a database import.
            if (type==4) this.type=".csv";
            else this.type=".db";
        }

        @Override
        protected void onPreExecute() {
            importingDatabase=true;
            progress = new ProgressDialog(MainActivity.this);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            progress.setCancelable(false);
            // This first message covers zip extraction. onProgressUpdate replaces it as the import
            // moves on.
            progress.setMessage("Extracting files from zip archive.");
            progress.show();
            // For a .db import the open handle is closed first, so the database file can be
            // replaced while the task runs. onPostExecute reopens it whatever the outcome.
            if(type.equals(".db")) dbh.close();
        }

        @Override
        protected void onPostExecute(String outcome){
            // This reopens by name on every outcome, including failure, so dbh is always usable
            // again afterwards.
            dbh=openOrCreateDatabase("Galsabex",MODE_PRIVATE,null);
            // A "Failed..." outcome is handled here for both types and returns early. On this path
            // setup and front are not called.
            if(outcome.startsWith("Failed")){
                progress.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getText(R.string.error))
                        .setMessage(getText(R.string.importFailDB)+"\n"+outcome)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int whichButton) {
                                d.dismiss();
                            }
                        })
                        .setIcon(R.drawable.warning)
                        .show();
                importingDatabase=false;
                return;
            }
            switch(type){
                case(".db"):
                    // The exact "fail" differs from the "Failed" prefix handled above. Here the
                    // error dialog is shown, and dbRetrofit still runs below.
                    if(outcome.equals("fail")){
                        simpleDialogue(R.string.error, R.string.importFailDB, R.string.ok, R.drawable.warning);
                    }else{
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getText(R.string.importSuccessTitle))
                                .setMessage(getText(R.string.importSuccessText))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int whichButton) {
                                        d.dismiss();
                                        // Preferences are offered for restore only when a
                                        // prefsFile sits in the app's external files directory.
                                        // Otherwise the success dialog just closes.
                                        File settings=new File(getExternalFilesDir(null),"prefsFile");
                                        if(settings.exists()){
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(getText(R.string.pleaseChoose))
                                                    .setCancelable(false)
                                                    .setMessage(getText(R.string.prefsAvailable))
                                                    .setNegativeButton(R.string.keep,new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int whichButton) {
                                                            d.dismiss();
                                                            // "Keep" leaves the current preferences untouched
                                                            // and only updates the database and returns to the
                                                            // front screen.
                                                            dbRetrofit(true);
                                                            front(0,0);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.use, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int whichButton) {
                                                            d.dismiss();
                                                            try {
                                                                FileInputStream fis = new FileInputStream(settings);
                                                                InputStreamReader isr = new InputStreamReader(fis);
                                                                BufferedReader bufferedReader = new BufferedReader(isr);
                                                                String line;
                                                                // Each line holds a preference as key¬¬¬value
                                                                while ((line = bufferedReader.readLine()) != null) {
                                                                    // String.split drops trailing empty strings, so a
                                                                    // line like "key¬¬¬" would give a one-element array.
                                                                    // The appended space keeps pair[1] present, and the
                                                                    // trim on the next line removes it again.
                                                                    line+=" ";
                                                                    String pair [] =line.split("¬¬¬");
                                                                    pair[1]=pair[1].trim();
                                                                    String firstCheck=pair[0];
                                                                    // Keys are grouped by the text before their first
                                                                    // underscore, so "beer_rating" is handled under
                                                                    // "beer" and "brewery_ud1_title" under "brewery".
                                                                    // Keys without an underscore are matched whole.
                                                                    if(pair[0].contains("_")) firstCheck=pair[0].split("_")[0];
                                                                    switch(firstCheck){
                                                                        case("stack"):
                                                                        case("breweryHistoryName"):
                                                                        case("installedDate"):
                                                                        case("countryfilter"):
                                                                        case("colour0"):
                                                                        case("colour1"):
                                                                        case("colour2"):
                                                                        case("colour3"):
                                                                        case("colour4"):
                                                                        case("regularity"):
                                                                        case("container"):
                                                                        case("defaultContainer"):
                                                                        case("lastInitial"):
                                                                        case("configured"):
                                                                        case("searchWhat"):
                                                                            editor.putString(pair[0],pair[1]);
                                                                            break;
                                                                        case("currentVersion"):
                                                                            editor.putFloat(pair[0],Float.parseFloat(pair[1]));
                                                                            break;
                                                                        case("lastRotation"):
                                                                        case("stackPosition"):
                                                                        case("breweryHistoryId"):
                                                                        case("noteScroll"):
                                                                        case("sampledWarning"):
                                                                        case("historyPosition"):
                                                                            editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                            break;
                                                                        // Matching is case-sensitive, so "lastBackup" is
                                                                        // skipped here while "lastbackup" below is restored
                                                                        // as a long.
                                                                        case("lastBackup"):
                                                                            //don't restore this one
                                                                            break;
                                                                        case("lastbackup"):
                                                                            editor.putLong(pair[0],Long.parseLong(pair[1]));
                                                                            break;
                                                                        case("beer"):
                                                                            switch(pair[0]){
                                                                                case("beer_ud1_title"):
                                                                                case("beer_ud2_title"):
                                                                                case("beer_ud3_title"):
                                                                                case("beer_ud4_title"):
                                                                                    editor.putString(pair[0],pair[1]);
                                                                                    break;
                                                                                case("beer_ratingmin"):
                                                                                case("beer_ratingmax"):
                                                                                case("beer_rating"):
                                                                                    editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                                    break;
                                                                                case("beer_display_compact"):
                                                                                case("beer_rating_integer"):
                                                                                case("beer_search_beginning"):
                                                                                    editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);

                                                                                    break;
                                                                                default:
                                                                            }
                                                                        case("brewery"):
                                                                            switch(pair[0]){
                                                                                case("brewery_search_beginning"):
                                                                                    editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);
                                                                                    break;
                                                                                case("brewery_ud1_title"):
                                                                                case("brewery_ud2_title"):
                                                                                case("brewery_ud3_title"):
                                                                                case("brewery_ud4_title"):
                                                                                    editor.putString(pair[0],pair[1]);
                                                                                    break;
                                                                                default:
                                                                            }
                                                                            if(pair[0].contains("breweryHistoryName")) {editor.putString(pair[0],pair[1]); break;}
                                                                            if(pair[0].contains("breweryHistoryId")) editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                            break;
                                                                        // Unlisted keys are restored only when their value
                                                                        // is literally "true" or "false". Any other unlisted
                                                                        // value is dropped.
                                                                        default:
                                                                            if(pair[1].equals("true")||pair[1].equals("false")) editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);
                                                                    }
                                                                }
                                                                // Restored values reach SharedPreferences only after
                                                                // the whole file has been read. setup then reloads
                                                                // from the new values.
                                                                fis.close();
                                                                editor.apply();
                                                                editor.commit();
                                                                setup();
                                                                dbRetrofit(true);
                                                                front(0,0);
                                                            }catch (IOException e){
                                                            }
                                                        }
                                                    })
                                                    .setIcon(R.drawable.info)
                                                    .show();
                                        }
                                    }
                                })
                                .setIcon(R.drawable.done)
                                .show();
                    }
                    // This runs as soon as the success dialog is shown, before the user answers
                    // it. The dialog's buttons call dbRetrofit again after their choice.
                    dbRetrofit(true);
                    importingDatabase=false;
                    break;
                case(".csv"):
                    // CSV outcomes: "fatal.1" and "fatal.2" mean a bad header, and "fatal.3" means
                    // too many bad lines. "false" means success with no rejects, and "rejects"
                    // means success with some lines listed in failedLines.
                    if(outcome.startsWith("fatal")) {
                        switch (outcome) {
                            case("fatal.1"):
                            case("fatal.2"):
                                simpleDialogue(R.string.error, R.string.csvDuffHeader, R.string.ok, R.drawable.warning);
                                break;
                            case("fatal.3"):
                                simpleDialogue(R.string.error, getText(R.string.csvTooManyErrors) + failedLines, R.string.ok, R.drawable.warning);

                                default:
                        }
                    }else if(outcome.equals("false")){
                        simpleDialogue(R.string.importSuccessTitle,R.string.importSuccessText,R.string.ok,R.drawable.done);
                    }else if(outcome.equals("rejects")){
                        simpleDialogue(R.string.importSuccessTitle,getText(R.string.importRejects) + failedLines,R.string.ok,R.drawable.done);
                    }
                    // importingDatabase is cleared inside each type's case, not after the switch.
                    importingDatabase = false;
            }
            progress.dismiss();
            setup();
            front(0, 0);
        }

        @Override
        protected void onProgressUpdate(Integer... counted) {
            // -1000 is a signal for the preparation phase, not a count. The first real count
            // switches the message once, and progressStarted stops it being set again.
            if(counted[0]==-1000){
                progress.setMessage("Preparing import");
            }else if(!progressStarted){
                progress.setMessage("Importing beers & breweries.");
                progressStarted=true;
            }
        }
		
        @Override
        protected String doInBackground(Uri... args) {
        
        	Uri uri = args[0];

        	String filename = getFileName(uri);

        	int dot = filename.lastIndexOf(".");

        	// The suffix keeps its dot. A name with no dot gives "" and is then rejected as not
        	// ".csv".
        	String suffix = dot >= 0 ? filename.substring(dot) : "";
        	
        	// Both .zip and .db go through unzip into the app's external files directory, and the
        	// extracted "Galsabex" file is then imported.
        	if (suffix.equals(".zip") || suffix.equals(".db")) {
        		
        		isZip=true;
        		
        		try {
        			File zipdir = new File(getExternalFilesDir(null), "");
        			unzip(uri, zipdir);

        		} catch (Exception e) {
        			
        			return "Failed to import. Error is:\n\n" + e.toString(); 
        			
        		}

                File internalDB = new File(getExternalFilesDir(null), "Galsabex");
        		
        		type=".db";
			
                publishProgress(2); 

                String result = importDatabaseFile(internalDB);
                 
                publishProgress(1); 
                  	
        		return(result);
        	}
        	
        	if (!suffix.equals(".csv")) {
        		
        		return("false"); 	
        	}
        	 
        	 
        	type=".csv";

        	breweryEntries = new ArrayList<String>();
        	breweryIds = new ArrayList<Long>();
        
        	InputStream inputStream = null; 
    	
        	BufferedReader in= null;		

        	try {
        		
            	// count no. of rows so we can handle progress bar

            	publishProgress(-1000);
            	
            	// The stream is opened again for the import below because this counting pass
            	// consumes it.
            	inputStream = getContentResolver().openInputStream(uri); 

            	in = new BufferedReader(new InputStreamReader(inputStream));

                LineNumberReader reader = new LineNumberReader(in);

                // Skipping to the end makes the reader count line terminators. A file of three
                // newline-terminated lines reports 3, and a final line without a newline is not
                // counted.
                reader.skip(Long.MAX_VALUE);
                publishProgress(reader.getLineNumber());  
        		        
                reader.close();              
        		
        	} catch (final IOException e) {
        		
        		// A failure while counting only shows a popup, and the import still goes on. The
        		// popup is shown on the UI thread, as this runs in the background.
        		runOnUiThread(new Runnable() {
        			public void run() {
        				errorPopup(R.string.ioError, e.toString());
        			}
        		});
        	}	

    		// brewery info

    		Cursor cur = dbh.rawQuery("Select id,name,town,county,country from brewery", null);

    		// breweryEntries and breweryIds are filled in step, so the same index refers to the
    		// same brewery in both. Entries read name,town,county,country.
    		if (cur.moveToFirst()) {

    			do  {

    				breweryEntries.add(cur.getString(1)+","+cur.getString(2)+","+cur.getString(3)+","+cur.getString(4));
    				breweryIds.add(cur.getLong(0));

    			} while (cur.moveToNext());

    		}

    		cur.close();
    		
            publishProgress(1);       
    	
    		// import 		
    		
    		try {
    		            		
    			lineNumber=0;
            	failedLines="";
            	rejectedLines=0;

            	// Each import starts with 50 fresh column slots.
            	columns = new String[50];
            		            				                		
        		inputStream = getContentResolver().openInputStream(uri);

        		in = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // All inserts share one transaction. Any return before setTransactionSuccessful,
                // including a fatal line or the 51st rejected line, leaves the finally block's
                // endTransaction to roll back the whole import.
                dbh.beginTransaction();


                if (inputStream != null) {
               	
                	CSVHeaderProcessed = false;
                	            	
                	while ( (line=in.readLine())!=null ) {
		                publishProgress(1);
		                   	
		                lineNumber++;

                		
		                String response = processCSVLine(line);

                		if (response.startsWith("fatal")) {
                			
                			return response;
                		}
                		
            			if (response.equals("error")) {

            				rejectedLines++;

            				// At most 50 rejected lines are tolerated. The 51st aborts with
            				// "fatal.3" and nothing is kept.
            				if (rejectedLines > 50) {

            					inputStream.close();

            					return "fatal.3";
            				}
            			}
                		
                	}
                	
                	inputStream.close();
                	
            		// These run inside the same transaction after all lines. Blank sort keys fall
            		// back to the name and yes/no flags become 1/0, the reverse of the mapping the
            		// CSV export does.
            		dbh.execSQL("update beer set sort=name where sort=''");
            		dbh.execSQL("update brewery set sort=name where sort=''");
            		dbh.execSQL("update beer set sampled='1' where sampled='yes'");
            		dbh.execSQL("update beer set sampled='0' where sampled='no'");
            		dbh.execSQL("update brewery set currently_brewing='0' where currently_brewing='no'");
            		dbh.execSQL("update brewery set currently_brewing='1' where currently_brewing='yes'");
                		            		

                	dbh.setTransactionSuccessful();

                } else {
                	
                	return("false");
        		
                }
        	
        
        	} catch (Exception e) {
        	
        		// Nothing is kept, so the import is reported as failed, not as a success.
        		return "Failed to import. Error is:\n\n" + e.toString();

        	} finally {
        		
        		try {
        			
        			// Both are still null when the file could not be opened.
        			if (in != null) in.close();
        			if (inputStream != null) inputStream.close();
        			
        		} catch (IOException e) {
        			
        			
        		}
        		        		
        		// No transaction was begun when the file could not be opened.
        		if (dbh.inTransaction()) dbh.endTransaction();
        	} 

        	// When between 1 and 50 lines were rejected, the rest is committed and "rejects" is
        	// reported.
        	if (rejectedLines > 0) {
        		
        		return "rejects";
        		
        	}
        	
        	                	
        	// "false" is returned both for a clean import and for an unsupported suffix.
        	return("false");   
        }
    }
	
	
	public class StatsAdapter extends RecyclerView.Adapter<StatsViewHolder> {
	    private List<StatsInfo> statsList;
	    private String statsNumbers;
	    
	    public StatsAdapter(List<StatsInfo> statsList) {
	        this.statsList = statsList;
	    }
	    
	    public void setLine1(String statsNumbers) {

	    	this.statsNumbers = statsNumbers;	    	
	    }
	    

	    @Override
	    public int getItemCount() {
	        return statsList.size();
	    }

	    @Override
	    public void onBindViewHolder(final StatsViewHolder statsViewHolder, int i) {
	        final StatsInfo si = statsList.get(i);
	        
	        TextView hdr = null;
	        
        	if (si.line.equals("header record")) {
        		     		
        		// Recycled holders keep their views. statWrapper has one child for a plain line
        		// and two once the header view is inserted at index 0, so the header is only added
        		// once.
        		if (statsViewHolder.statWrapper.getChildCount() == 1) {

        			View inflated = getLayoutInflater().inflate(R.layout.statsheader,null);

        			statsViewHolder.statWrapper.addView(inflated, 0);
        			
        			hdr = (TextView) inflated.findViewById(R.id.statsHeader);
        		
        		} else {

        			hdr = (TextView) statsViewHolder.statWrapper.findViewById(R.id.statsHeader);

        		}
        		
        		showView(statsViewHolder.statline, false);
        		
        		// The text comes from the last setLine1 call.
        		hdr.setText(statsNumbers);        		
        		return;        		
        	}
        	
	        // A holder that last showed the header gets that view removed and its stats line shown
	        // again.
	        if (statsViewHolder.statWrapper.getChildCount() == 2) {
        			        		
        		statsViewHolder.statWrapper.removeViewAt(0);
        		
        		showView(statsViewHolder.statline, true);        		
        	}
	        
	        statsViewHolder.statline.setText(si.line);
	        
	        if (showRatingbar) {
	        	setColourByRating(statsViewHolder.statline, si.rating);
	        }
	        
	        // The rating is copied into a final local so the click handler filters by this row's
	        // rating.
	        final Float rating = si.rating;
        	
        	statsViewHolder.statline.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
		
    				filteredBeerList(rating, "");    	    		
    			}
        		
    		});
	        			
	    }

	    @Override
	    public StatsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	        View itemView = LayoutInflater.
	                from(viewGroup.getContext()).
	                inflate(R.layout.statsline2, viewGroup, false);
	        
	        return new StatsViewHolder(itemView);
	    }
	}           


	class doExportCSV extends AsyncTask<Uri, Integer, String> {

		String outfile;
		ProgressDialog progress;
		Uri uri;

		void setOutfile(String outfile) {

			this.outfile = outfile;
		}

		@Override
		protected void onPreExecute() {

			int[] counts = countBeersAndBreweries();

			progress = new ProgressDialog(MainActivity.this);
			progress.setMessage("Exporting beers & breweries");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			// Progress ticks once after the SQL is built, once when the first row is found and
			// once per row written.
			progress.setMax(counts[0] + 1);
			progress.show();
		}

		@Override
		protected void onPostExecute(String result) {

			progress.dismiss();

			// The temp table is dropped here as well, whether the export finished or failed.
			dbh.execSQL("drop table if exists brewerytemp");

			// An empty result means success. Otherwise it holds the IOException text.
			if (result.equals("")) {

				simpleDialogue(R.string.importSuccessTitle, R.string.exportCSVSuccessText, R.string.ok, R.drawable.done);

			} else {

				simpleDialogue(R.string.error, getString(R.string.exportCSVFail) + result, R.string.ok, R.drawable.warning);
			}
		}

		@Override
		protected void onProgressUpdate( Integer... progressParams ) {

			progress.incrementProgressBy(1);
		}

		@Override
		protected String doInBackground(Uri... args) {

			uri = args[0];

			// copy of the breweries with yes/no instead of 1/0
			dbh.execSQL("drop table if exists brewerytemp");
			// A temporary table exists only on this database connection. currently_brewing is
			// turned back into yes/no for the file.
			dbh.execSQL("create temporary table brewerytemp as select * from brewery");
			dbh.execSQL("update brewerytemp set currently_brewing='yes' where currently_brewing='1'");
			dbh.execSQL("update brewerytemp set currently_brewing='no' where currently_brewing='0'");

			// header line, and a query that builds each CSV line in SQLite

			String header = "\"breweryid\",\"brewery\",\"town\"" + ",\"county\"";
			// Each row is built as one quoted CSV string inside SQLite, so brewery 7 named Foo
			// starts as "7","Foo". Every optional column must be added to header and query
			// together and in the same order, or the header no longer matches the data. SQLite's
			// || gives NULL when either side is NULL, so every concatenated column needs a value.
			String query = "select '\"'||brewerytemp.id||'\",\"'||brewerytemp.name||'\",\"'||brewerytemp.town||'\"" + ",\"'||brewerytemp.county||'\"";

			header += ",\"country\"";
			query += ",\"'||brewerytemp.country||'\"";
			header += ",\"website\"";
			query += ",\"'||brewerytemp.website||'\"";
			header += ",\"brewerynotes\"";
			query += ",\"'||brewerytemp.notes||'\"";

			if (show_brewery_currently_brewing) {
				header += ",\"brewing\"";
				query += ",\"'||brewerytemp.currently_brewing||'\"";
			}
			if (show_brewery_quaffale) {
				header += ",\"quaffale\"";
				query += ",\"'||brewerytemp.quaffale||'\"";
			}
			if (show_brewery_ratebeer) {
				header += ",\"ratebeer\"";
				query += ",\"'||brewerytemp.ratebeer||'\"";
			}
			if (show_brewery_telephone) {
				header += ",\"telephone\"";
				query += ",\"'||brewerytemp.telephone||'\"";
			}
			if (show_brewery_email) {
				header += ",\"email\"";
				query += ",\"'||brewerytemp.email||'\"";
			}
			if (show_brewery_ud1) {
				header += ",\"" + sharedPref.getString("brewery_ud1_title", "") + "\"";
				query += ",\"'||brewerytemp.ud1||'\"";
			}
			if (show_brewery_ud2) {
				header += ",\"" + sharedPref.getString("brewery_ud2_title", "") + "\"";
				query += ",\"'||brewerytemp.ud2||'\"";
			}
			if (show_brewery_ud3) {
				header += ",\"" + sharedPref.getString("brewery_ud3_title", "") + "\"";
				query += ",\"'||brewerytemp.ud3||'\"";
			}
			if (show_brewery_ud4) {
				header += ",\"" + sharedPref.getString("brewery_ud4_title", "") + "\"";
				query += ",\"'||brewerytemp.ud4||'\"";
			}

			header += ",\"added\"";
			query += ",\"'||brewerytemp.added||'\"";

			if (show_brewery_updated) {
				header += ",\"updated\"";
				query += ",\"'||brewerytemp.updated||'\"";
			}
			if (show_brewery_sparkler) {
				header += ",\"sparkler\"";
				query += ",\"'||brewerytemp.sparkler||'\"";
			}

			header += ",\"beer id\"";
			query += ",\"'||beer.id||'\"";
			header += ",\"name\"";
			query += ",\"'||beer.name||'\"";
			header += ",\"ABV\"";
			query += ",\"'||ifnull(beer.abv,'')||'\"";
			header += ",\"colour\"";
			query += ",\"'||beer.colour||'\"";

			if (show_beer_sampled) {
				header += ",\"sampled\"";
				query += ",\"'||beer.sampled||'\"";
			}

			header += ",\"rating\"";
			query += ",\"'||beer.rating||'\"";
			header += ",\"aka\"";
			query += ",\"'||beer.aka||'\"";

			if (show_beer_regularity) {
				header += ",\"regularity\"";
				query += ",\"'||beer.regularity||'\"";
			}

			header += ",\"notes\"";
			query += ",\"'||beer.notes||'\"";
			header += ",\"style\"";
			query += ",\"'||beer.style||'\"";

			if (show_beer_container) {
				header += ",\"container\"";
				query += ",\"'||beer.container||'\"";
			}

			header += ",\"with sediment\"";
			query += ",\"'||beer.sediment||'\"";

			if (show_beer_ud1) {
				header += ",\"" + sharedPref.getString("beer_ud1_title", "") + "\"";
				query += ",\"'||beer.ud1||'\"";
			}
			if (show_beer_ud2) {
				header += ",\"" + sharedPref.getString("beer_ud2_title", "") + "\"";
				query += ",\"'||beer.ud2||'\"";
			}
			if (show_beer_ud3) {
				header += ",\"" + sharedPref.getString("beer_ud3_title", "") + "\"";
				query += ",\"'||beer.ud3||'\"";
			}
			if (show_beer_ud4) {
				header += ",\"" + sharedPref.getString("beer_ud4_title", "") + "\"";
				query += ",\"'||beer.ud4||'\"";
			}

			header += ",\"date added\"";
			query += ",\"'||beer.added||'\"";
			header += ",\"last updated\"";
			query += ",\"'||beer.updated||'\"";
			header += ",\"date sampled\"";
			query += ",\"'||beer.date_sampled||'\"";

			// sampled again as the last column, turned into yes/no below
			if (show_beer_sampled) {
				// Sampled is repeated as the last column so the loop below can rewrite it by
				// looking only at the end of each line. The earlier sampled column keeps its 1/0
				// value.
				header += ",\"sampled\"";
				query += ",\"'||beer.sampled||'\"";
			}

			// The inner join leaves out breweries that have no beers. Rows come out ordered by
			// brewery name, then beer name.
			String sql = query + "' from brewerytemp brewerytemp join beer beer on beer.breweryid=brewerytemp.id order by brewerytemp.name,beer.name";

			publishProgress(1);

			try {

				ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");

				BufferedWriter writer = new BufferedWriter(new FileWriter(pfd.getFileDescriptor()));

				writer.write(header + "\n");

				Cursor cur = dbh.rawQuery(sql, null);

				if (cur.moveToFirst()) {

					publishProgress(1);

					do {

						// Newlines inside values become spaces so every record stays on one line.
						String line = cur.getString(0).replace("\n", " ");

						if (show_beer_sampled) {

							if (line.endsWith("1\"")) {

								// This drops the final two characters, the digit and its closing
								// quote. A line ending ,"1" becomes ,"yes" and any other last
								// value becomes "no".
								line = line.substring(0, line.length() - 2) + "yes\"";

							} else {

								line = line.substring(0, line.length() - 2) + "no\"";
							}
						}

						writer.write(line + "\n");

						publishProgress(1);

					} while (cur.moveToNext());
				}

				cur.close();
				writer.close();
				pfd.close();

				return "";

			} catch (IOException e) {

				return e.toString();
			}
		}
	}
	
    public class BeerAdapter extends RecyclerView.Adapter<BeerViewHolder>{
        private List<BeerInfo> beerList;
        
        private boolean context;
        private boolean byRating;
        
        private int tabnumber;
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        
        protected BeerViewHolder firstCard;
        protected BeerViewHolder secondCard; 
        
        protected boolean hasHeader;
        protected String countsString = "";
        
        public void remove(int offset, int breweryid) {

        	// An offset of -1 redisplays the whole brewery instead of removing a single card.
        	if (offset == -1) {
        		
        		showBrewery(breweryid, 1, 0, 0);
        		
        		return;
        	}
        	
        	int size = beerList.size();
        	
        	int pos = 0, cardid = 0;
        	
        	//delete the card from the list

        	for (pos = 0; pos < size; pos++) {
        		
        		// Cards are matched on their index field, not on their list position. The beer id
        		// is kept so the same beer can be dropped from masterBeerList.
        		if (beerList.get(pos).index==offset) {
        			
        			cardid = beerList.get(pos).id;
        			
        			beerList.remove(pos);
        			  
        			notifyItemRemoved(pos);
        			
        			break;
        		}        	
        	}
        	
    		updateBreweryAverage(breweryid);

    		setCountsHeader();
    		
			pos = pos == 0 ? pos + 1 : pos;
    			
			for (int i = pos, lim = size - 1; i < lim; i++) {
    				
    			BeerInfo bi = beerList.get(i);
    			
    			bi.index--;
    			
    			beerList.set(i, bi);        			        				
    		}
			
			size = masterBeerList.size();
			
			for(pos = 0; pos < size; pos++) {
				
				if(masterBeerList.get(pos).id == cardid) {
					
					masterBeerList.remove(pos);
					
					break;
				}
			}

        }
 
        public BeerAdapter(List<BeerInfo> beerList, boolean context, boolean hasHeader, boolean byRating) {
        	
            this.beerList = beerList;
            this.context = context;  
            this.hasHeader = hasHeader;
            this.byRating = byRating;
            
        	// Screens wider than widthThreshold (500) get the beerline3a layout. This sets the
        	// activity's beerline field, not a field of this adapter.
        	if (displayWidth > widthThreshold) {
        		
        		beerline = R.layout.beerline3a;
        		
        	} else {
        		
        		beerline = R.layout.beerline2a;
        	}
                        
            // The header placeholder goes into the caller's list itself, so position 0 of that
            // list is then not a beer.
            if (hasHeader) {
            	
            	BeerInfo bi = new BeerInfo();
            	bi.isHeader = true;
            	
            	beerList.add(0, bi);
            	// Each beer's index is its row, which the editor and tickBeer use as the position.
            	for (int i = 1; i < beerList.size(); i++) beerList.get(i).index = i;
            }
    		
        }

        /**
         * Rebuilds the shared ratings[] bands and the counts text. It reads masterBeerList, not
         * this adapter's beerList, so the header reflects the whole list even while a rating
         * filter is showing.
         */
        private void calculateAverages (TextView headercounts) {
            BeerInfo CI;

            countsString = "";
            // ratings[] is activity-wide and setCountsHeader reads it straight after this call, so
            // it must start from zero each time.
            ratings[0] = 0; ratings[1] = 0; ratings[2] = 0; ratings[3] = 0; ratings[4] = 0;

            int theSize = masterBeerList.size();
            int realSize = theSize;  // Doesn't include AKA beers
            float rating, ratingaccum = 0, ratinglimit4 = 0;
            int ratedCount = 0;
            int sampled = 0;
            // With max 10 and min 1 the span is 10 and each band is 2 wide, giving limits 8, 6, 4
            // and 2. The "- 1" keeps the span right when the minimum is not 1.
            float range = beer_ratingmax - (beer_ratingmin - 1);
            float interval = range / 5;
            float ratinglimit3, ratinglimit2, ratinglimit1;

            ratinglimit4 = beer_ratingmax - interval;
            ratinglimit3 = beer_ratingmax - interval * 2;
            ratinglimit2 = beer_ratingmax - interval * 3;
            ratinglimit1 = beer_ratingmax - interval * 4;

            for (int i = 0; i < theSize; i++) {
                CI = masterBeerList.get(i);
                // AKA entries are left out of the bands and the average, and are also taken off
                // the beer count in the header.
                if (CI.isAKA == 1) {
                    realSize--;  // Discard this one
                    continue;
                }
                if (show_beer_sampled) if (CI.sampled == 1) sampled++;
                rating = CI.rating;
                // A rating below the minimum counts as unrated: it is kept in the header's beer
                // count but not in the bands or the average.
                if (rating >= beer_ratingmin) {
                    // With sampled display on, only sampled beers feed the bands and the average.
                    if (!show_beer_sampled || CI.sampled == 1) {
                        ratedCount++;
                        ratingaccum += rating;
                        // Upper edges are inclusive, so a rating exactly on a limit goes to the
                        // lower band: with limits 8, 6, 4 and 2, a rating of 8 goes to ratings[3]
                        // and anything at or below 2 goes to ratings[0].
                        if (rating > ratinglimit4)
                            ratings[4]++;
                        else if (rating <= ratinglimit4 && rating > ratinglimit3)
                            ratings[3]++;
                        else if (rating <= ratinglimit3 && rating > ratinglimit2)
                            ratings[2]++;
                        else if (rating <= ratinglimit2 && rating > ratinglimit1)
                            ratings[1]++;
                        else
                            ratings[0]++;
                    }
                }
            }

            if (show_beer_sampled) {
                if (sampled > 0) {
                    countsString = countsString + " (" + Integer.toString(sampled) + " sampled)";
                }
            }

            double average = ratingaccum / ratedCount;  // NaN when nothing is rated, so not shown
            if (average > 0) {
                countsString = countsString + ", average rating " + String.format("%.1f", (float) (average + 0.005));
            }

            // The header text is written only when there is a sampled count or an average.
            // Otherwise the TextView keeps whatever it held before.
            if (!countsString.equals("") && headercounts != null) {
                String headerstring = Integer.toString(realSize) + " ";
                if (realSize == 1) headerstring = headerstring + "beer";
                else headerstring = headerstring + "beers";
                headercounts.setText(headerstring + " " + countsString);
                showView(headercounts, true);
            }
        }

        public void setTab(int tabnumber) {
            this.tabnumber = tabnumber;
        }

        public boolean isBreweryContext () {
            return context;
        }

        /**
         * index -1 means there is no row to update, so the brewery is shown again. Tabs 0 to 2
         * never drop rows.
         */
        public void removeItemIfNecessary(int index, String regularity, String oldRegularity,int breweryId) {
            BeerInfo b;
            int size, i;
            if (index == -1) {
                showBrewery(breweryId, 1, 0, 0);
                return;
            }
            size = beerList.size();
            // A beer is removed only when its regularity no longer matches the tab: tab 3 keeps
            // regular, tab 4 keeps irregular or seasonal, tab 5 keeps dead or unknown. Any higher
            // tab number always removes.
            if (tabnumber != 0 && tabnumber != 1 && tabnumber != 2 && (!(regularity.equals("regular") && tabnumber == 3) && !((regularity.equals("irregular") || regularity.equals("seasonal")) && tabnumber == 4) && !((regularity.equals("dead") || regularity.equals("unknown")) && tabnumber == 5))) {
                for (i = 0; i < size; i++) {
                    b = beerList.get(i);
                    // Matches on the stored BeerInfo.index field, not on the list position.
                    if (b.index == index) {
                        beerList.remove(i);  // This retrieves the correct beer, which is then removed
                        this.notifyItemRemoved(i);
                        break;
                    }
                }
                for (int j = i; j < size - 1; j++) {  // Renumbers from the removed beer onwards
                    b = beerList.get(j);
                    b.index = b.index - 1;
                    beerList.set(j, b);
                }
            }
        }

        public BeerInfo get(int index) {
            return beerList.get(index);
        }

        public void set (int index, BeerInfo CI) {
            // Outside a brewery context, or with no row index, the brewery view is rebuilt instead
            // of patching one row.
            if (!context || index == -1) {
                showBrewery(CI.breweryid,1,0,0);
                return;
            }
            beerList.set(index,CI);
            this.notifyItemChanged(index);
            beerAdapter.notifyItemChanged(0);  // Update counts header
        }

        @Override
        public int getItemCount() {
            return beerList.size();
        }

        /**
         * Hides the rating bar when every band is empty. total counts how many bands are
         * non-empty, and band taps filter only when there are at least two, because with a single
         * band the filter would return the same list.
         */
        private void setCountsHeader(BeerViewHolder holder) {
            int total = 0;
            calculateAverages(holder.counts);
            if (ratings[0] <= 0 && ratings[1] <= 0 && ratings[2] <= 0 && ratings[3] <= 0 && ratings[4] <= 0) {
                showView(holder.removeableHeader, false);
            } else {
                for (int i = 0; i < 5; i++) if (ratings[i] > 0) total += 1; // count of whether each rating exists
                showView(holder.removeableHeader, true);
                float range = beer_ratingmax - (beer_ratingmin - 1);  // So I can handle minrating other than 1, and give a range
                float interval = range / 5;
                if (!showRatingbar) {
                    showView(holder.ratingbar, false);
                } else {
                    showView(holder.ratingbar, true);
                    if (ratings[4] > 0) {
                        holder.rating4.setText(Integer.toString(ratings[4]));
                        // The layout weight is the band's count, so each segment's width is in
                        // proportion to how many beers it holds.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[4]);
                        holder.rating4.setLayoutParams(params);
                        // Each segment is coloured by the top of its band: with max 10 and width 2
                        // that is 10, 8, 6, 4 and 2.
                        setColourByRating(holder.rating4, beer_ratingmax);
                        if (total > 1)
                            holder.rating4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[5], ratingsRange[4]);
                                }
                            });
                    }
                    if (ratings[3] > 0) {
                        holder.rating3.setText(Integer.toString(ratings[3]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[3]);
                        holder.rating3.setLayoutParams(params);
                        setColourByRating(holder.rating3, beer_ratingmax - interval);
                        if (total > 1)
                            holder.rating3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[4], ratingsRange[3]);
                                }
                            });
                    }
                    if (ratings[2] > 0) {
                        holder.rating2.setText(Integer.toString(ratings[2]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[2]);
                        holder.rating2.setLayoutParams(params);
                        setColourByRating(holder.rating2, beer_ratingmax - interval * 2);
                        if (total > 1)
                            holder.rating2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[3], ratingsRange[2]);
                                }
                            });
                    }
                    if (ratings[1] > 0) {
                        holder.rating1.setText(Integer.toString(ratings[1]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[1]);
                        holder.rating1.setLayoutParams(params);
                        setColourByRating(holder.rating1, beer_ratingmax - interval * 3);
                        if (total > 1)
                            holder.rating1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[2], ratingsRange[1]);
                                }
                            });
                    }
                    if (ratings[0] > 0) {
                        holder.rating0.setText(Integer.toString(ratings[0]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[0]);
                        holder.rating0.setLayoutParams(params);
                        setColourByRating(holder.rating0, beer_ratingmax - interval * 4);
                        if (total > 1)
                            holder.rating0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[1], ratingsRange[0]);
                                }
                            });
                    }
                    // The reset segment is shown once per filter, because the flag is cleared
                    // here. Tapping it rebuilds the adapter from the full BEERLIST.
                    if (ratingsFiltered) {
                        showView(holder.rating5, true);
                        ratingsFiltered = false;
                        holder.rating5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
                                breweryBeerList.setAdapter(beerAdapter);
                            }
                        });
                    }
                    // The preference flag makes this tip appear only once; it is written as soon
                    // as the tip is shown.
                    if (total > 1 && sharedPref.getBoolean("ratingFilterTipShown", false) == false) {
                        simpleDialogue(R.string.tip, R.string.ratingFilterTip, R.string.gotit, R.drawable.info);
                        editor.putBoolean("ratingFilterTipShown", true);
                        editor.apply();
                    }
                }
            }
        }

        /**
         * firstCard is assigned only when position 0 is bound, so this must not run before the
         * header has been bound. The refresh happens only while the rating bar is visible.
         */
        public void setCountsHeader() {
            if (firstCard.removeableHeader.getVisibility() == View.VISIBLE ) {
                setCountsHeader(firstCard);
                this.notifyItemChanged(0);
                this.notifyItemChanged(1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasHeader) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(BeerViewHolder holder, int i) {
            int type = getItemViewType(i);

            BeerInfo CI = beerList.get(i);

            String[] colours = {"#ffffff", "#303030"};
            // Keeps the holders at positions 0 and 1 for later refreshes. Recycling can replace
            // them with whichever holder was bound last at those positions.
            if (i==1) secondCard = holder; else if (i==0) firstCard = holder;
            String container;

            if (type == TYPE_HEADER) {
                setCountsHeader(holder);
            } else {
                // colours[0] is the background and colours[1] the text colour. Any text colour
                // other than white gets a black tint on the tick, photo and sediment icons below.
                holder.name.setBackgroundColor(colourToInt(colours[0]));
                if (showRatingbar) colours = setColourByRating(holder.name, CI.rating);
                holder.beerline.setBackgroundColor(colourToInt(colours[0]));
                String collaborationText = "";
                if (!CI.collaboration1Name.equals("") || !CI.collaboration2Name.equals("")) {
                    collaborationText = " (collaboration with ";
                    if (!CI.collaboration1Name.equals("")) {
                        collaborationText = collaborationText + CI.collaboration1Name;
                        if (!CI.collaboration2Name.equals("")) collaborationText = collaborationText + "/";
                    }
                    if (!CI.collaboration2Name.equals("")) collaborationText = collaborationText + CI.collaboration2Name;
                    collaborationText = collaborationText + ")";
                }
                holder.name.setText(CI.name);
                holder.name.append(collaborationText);
                showView(holder.hazy, CI.hazy);
                // text and extratext are cached on the BeerInfo: they are built on the first bind
                // while still empty and reused after that, so they must be cleared for setting
                // changes to show.
                if (CI.text.equals("")) {
                    if (!CI.abv.equals("") && !byRating) {
                        // Values of 1000 or more are taken as original gravity: "1045" becomes "
                        // OG 1045" and "4.5" becomes " 4.5%". A non-numeric abv throws
                        // NumberFormatException here.
                        float ogtest = Float.parseFloat(CI.abv);
                        CI.text = CI.text + " ";
                        if (ogtest >= 1000) CI.text = CI.text + "OG ";
                        CI.text = CI.text + CI.abv;
                        if (ogtest < 1000) CI.text = CI.text + "%";
                    }
                    if (!byRating && CI.rating >= beer_ratingmin) {  // i.e. discard anything below the minimum rating
                        String ratingString;
                        // Integer display floors the rating, so 7.9 is shown as "7".
                        if (beer_rating_integer) ratingString = Integer.toString((int) Math.floor(CI.rating));
                        else ratingString = Float.toString(CI.rating);
                        // tony forces the "/10" suffix whatever the configured maximum is.
                        if (tony) CI.text = CI.text + " (" + ratingString + "/10)";
                        else CI.text = CI.text + " (" + ratingString + "/" + BEER_RATINGMAX + ")";
                    }
                }
                if (CI.extratext.equals("")) {
                    if (!CI.aka.equals("")) CI.extratext = CI.extratext + "AKA: " + CI.aka + ". ";
                    if (show_beer_regularity) { if (!CI.regularity.equals("")) CI.extratext = CI.extratext + " Regularity: " + CI.regularity + ". "; }
                    String styletest = CI.style.toLowerCase();
                    if (!styletest.equals("") && !styletest.equals("select") && !styletest.equals("undefined")) CI.extratext = CI.extratext + CI.style + " ";
                }
                if (!CI.text.equals("")) holder.name.append(CI.text);
                holder.extratext.setTextColor(colourToInt(colours[1]));
                holder.extratext.setText(CI.extratext);
                if (show_beer_sampled && CI.sampled > 0) {
                    showView(holder.tick, true);
                    if (!colours[1].equals("#ffffff")) holder.tick.setColorFilter(colourToInt("#000000"));
                    else holder.tick.clearColorFilter();
                } else showView(holder.tick, false);
                if (!CI.photoPath.equals("")) {
                    final String path = CI.photoPath;
                    final int thisrotation = CI.rotation;
                    if (!colours[1].equals("#ffffff")) {
                        holder.pic.setColorFilter(colourToInt("#000000"));
                    } else {
                        holder.pic.clearColorFilter();
                    }
                    showView(holder.pic, true);
                    holder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        rotation = thisrotation;
                        showPhoto(path);
                        }
                    });
                } else showView(holder.pic, false);
                // showSecondLine decides whether the second line is shown. Regularity display, a
                // colour swatch or container display each turn it on. This code only ever shows the
                // line and never hides it again.
                boolean showSecondLine = show_beer_regularity;
                showView(holder.colour, false);
                if (!CI.colour.equals("")) {
                    if (CI.colour.startsWith("#")) {
                        holder.colour.setBackgroundColor(colourToInt(CI.colour));
                        // The glass image is recoloured with the row's background colour and
                        // placed over the beer's own colour.
                        Bitmap mutableBitmap = changeColour(BitmapFactory.decodeResource(getResources(), R.drawable.glass),colourToInt(colours[0]));
                        holder.colour.setImageBitmap(mutableBitmap);
                        showView(holder.colour, true);
                        showSecondLine = true;
                    }
                } else showView(holder.colour, false);
                // Holders are recycled, so every container icon is hidden first; otherwise icons
                // from the previous beer would stay visible.
                showView(holder.iconCask, false);
                showView(holder.iconBottle, false);
                showView(holder.iconKeg, false);
                showView(holder.iconKeyKeg, false);
                showView(holder.iconTinny, false);
                showView(holder.sediment, false);
                if (show_beer_container) {
                    // container has five slots, and each recognised value turns its own icon on. A
                    // can, or a bottle-conditioned entry, also shows the sediment icon for "yes",
                    // "either" or "no".
                    for (int j = 0; j < 5; j++) {
                        container = CI.container[j];
                        switch (container) {
                            case "cask":
                                showView(holder.iconCask, true);
                                break;
                            case "keg":
                                showView(holder.iconKeg, true);
                                break;
                            case "keykeg":
                                showView(holder.iconKeyKeg, true);
                                break;
                            case "can":
                                showView(holder.iconTinny, true);
                                switch (CI.sediment) {
                                    case "yes":
                                        holder.sediment.setImageResource(R.drawable.sedimentyes);
                                        showView(holder.sediment, true);
                                        break;
                                    case "either":
                                        holder.sediment.setImageResource(R.drawable.sedimenteither);
                                        showView(holder.sediment, true);
                                        break;
                                    case "no":
                                        holder.sediment.setImageResource(R.drawable.sedimentno);
                                        showView(holder.sediment, true);
                                        break;
                                }
                                break;
                            default:
                                if (CI.container[j].contains("bottle")) showView(holder.iconBottle, true);
                                if (CI.container[j].equals("bottle conditioned") || CI.container[1].equals("bottle conditioned") || CI.container[2].equals("bottle conditioned") || CI.container[3].equals("bottle conditioned") || CI.container[4].equals("bottle conditioned")) {
                                    if (!CI.sediment.equals("undefined")) {
                                        switch (CI.sediment) {
                                            case "yes":
                                                holder.sediment.setImageResource(R.drawable.sedimentyes);
                                                showView(holder.sediment, true);
                                                break;
                                            case "either":
                                                holder.sediment.setImageResource(R.drawable.sedimenteither);
                                                showView(holder.sediment, true);
                                                break;
                                            case "no":
                                                holder.sediment.setImageResource(R.drawable.sedimentno);
                                                showView(holder.sediment, true);
                                                break;
                                        }
                                    }
                                }
                        } // End of container switch
                        if (!colours[1].equals("#ffffff")) {
                            holder.sediment.setColorFilter(colourToInt("#000000"));
                        } else {
                            holder.sediment.clearColorFilter();
                        }
                    }
                    showSecondLine = true;
                }
                if (showSecondLine == true && beerline != R.layout.beerline3a)
                    showView(holder.secondLine, true);
                // The listeners capture this bind's CI and tabnumber. Each rebind replaces them.
                holder.beerline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBeer(CI.id, false, tabnumber, CI.index);
                    }
                });
                holder.beerline.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        boolean alreadySampled = false;
                        if (CI.sampled == 1) alreadySampled = true;
                        _editBeer(CI.breweryid, CI.id, alreadySampled, tabnumber, CI.rating, CI.name, CI.index);
                        return true;
                    }
                });
            }
        }

        @Override
        public BeerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // TYPE_ITEM inflates the row layout held in the beerline field. Any other type
            // inflates the header layout.
            if (viewType == TYPE_ITEM) return new BeerViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(beerline, viewGroup, false));
            else return new BeerViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.beerheader, viewGroup, false));
        }
    }


    public class PubAdapter extends RecyclerView.Adapter<PubViewHolder> {

        private List<PubInfo> pubInfo;
        private LinearLayoutManager lm;

        public PubAdapter(List<PubInfo> pubInfo){
            this.pubInfo = pubInfo;
        }

        public int getItemCount(){
            return pubInfo.size();
        }

        public void setLayoutManager(LinearLayoutManager lm){
            this.lm = lm;
        }

        public void onBindViewHolder(PubViewHolder pubViewHolder, int i){
            final PubInfo info = pubInfo.get(i);
            pubViewHolder.pub.setText(info.name);
            pubViewHolder.beerCount.setText(info.beerCount);
            pubViewHolder.pub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first fully visible row is saved before leaving the list. This must run
                    // after setLayoutManager, or lm is null. RecyclerView returns NO_POSITION (-1)
                    // when no row is fully visible.
                    publistLastPosition = lm.findFirstCompletelyVisibleItemPosition();
                    showPubDetail(info.name, info.beerCount);
                }
            });
            pubViewHolder.beerCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    publistLastPosition = lm.findFirstCompletelyVisibleItemPosition();
                    showPubBeers(info.name);
                }
            });
        }

        public PubViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.publine, viewGroup, false);
            return new PubViewHolder(v);
        }
    }

    class calculateAllRatings extends AsyncTask<String, String, String> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("One-off calculation of brewery averages. This should only take a few seconds, please wait.");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the number of non-redirected breweries. Each brewery processed
            // in doInBackground advances it by one.
            Cursor cursor = dbh.rawQuery("select count(*) from brewery where redirect=0", null);
            if (cursor.moveToFirst()){
                progress.setMax(cursor.getInt(0));
            }
            cursor.close();
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            //calculate average rating
            int breweryId;
            // All updates share one transaction, so they are committed together. It is marked
            // successful before endTransaction; without that, endTransaction rolls every update
            // back.
            dbh.beginTransaction();

            Cursor cursor = dbh.rawQuery("select id from brewery where redirect=0", null);
            if (cursor.moveToFirst()) {
                do {
                    breweryId = cursor.getInt(0);
                    updateBreweryAverage(breweryId);
                    // The value is ignored; each call only moves the bar on by one.
                    publishProgress("");
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbh.setTransactionSuccessful();
            dbh.endTransaction();

            return "";
        }

        protected void onProgressUpdate(String... values) {
            progress.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(String result) {
            // Both flags are only staged on the shared editor. They are stored once that editor is
            // committed or applied.
            editor.putBoolean("ratingsfixed", true);
            editor.putBoolean("ratingsfixedAgain", true);
            progress.dismiss();
        }
    }

    class stripSpaces extends AsyncTask<Integer, Integer, Integer> {
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("One-off clean up of multiple spaces in names.\n\nThis should only take a few moments.");
            progress.show();
        }

        protected void onPostExecute(Integer result) {
            progress.dismiss();
        }

        @Override
        protected Integer doInBackground(Integer ...nothing) {
            ContentValues values;

            // This selects rows where any listed column contains two consecutive spaces. Every
            // listed column is then written back through getTrimmed, not only the one that
            // matched.
            Cursor cursor = dbh.rawQuery("select id,name,town,county,country,sort from brewery where name like '%  %' or town like '%  %' or county like '%  %' or country like '%  %' or sort like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    values.put("town", getTrimmed(cursor.getString(2)));
                    values.put("county", getTrimmed(cursor.getString(3)));
                    values.put("country", getTrimmed(cursor.getString(4)));
                    values.put("sort", getTrimmed(cursor.getString(5)));
                    // The id is passed as a selection argument, not concatenated into the SQL.
                    dbh.update("brewery", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dbh.rawQuery("select id,name,aka,style,where_sampled,collaboration1name,collaboration2name,sort from beer where name like '%  %' or aka like '%  %' or style like '%  %' or where_sampled like '%  %' or collaboration1name like '%  %' or collaboration2name like '%  %' or sort like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    values.put("aka", getTrimmed(cursor.getString(2)));
                    values.put("style", getTrimmed(cursor.getString(3)));
                    values.put("where_sampled", getTrimmed(cursor.getString(4)));
                    values.put("collaboration1name", getTrimmed(cursor.getString(5)));
                    values.put("collaboration2name", getTrimmed(cursor.getString(6)));
                    values.put("sort", getTrimmed(cursor.getString(7)));
                    dbh.update("beer", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dbh.rawQuery("select id,name from publist where name like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    dbh.update("publist", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer ... newValue) {
        }
    }


    class retrofitFavourites extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Integer ...nothing) {
        }

        @Override
        protected Integer doInBackground(Integer ...nothing) {

            Cursor cursor = dbh.rawQuery("PRAGMA table_info('brewery')", null);
            boolean addToprated = true;
            boolean addSecondrated = true;
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals("toprated")){
                        addToprated = false;
                    }
                    if (cursor.getString(1).equals("secondrated")){
                        addSecondrated = false;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            if (addToprated){
                dbh.execSQL("alter table brewery add column toprated int default 0");
            }
            if (addSecondrated){
                dbh.execSQL("alter table brewery add column secondrated int default 0");
            }
            // This runs after both columns are known to exist.
            refreshAllFavourites();
            return(0);
        }

        protected void onProgressUpdate() {
        }
    }




    class BreweryTabs{

        LinearLayout infoTab, sampledTab, allTab, regularTab, irregularTab, otherTab;
        TextView infoText, sampledText, allText, regularText, irregularText, otherText;
        int activeTab;
        boolean currently_brewing;

        /**
         * The counts start at zero and only accumulate while the grouped rows are read.
         */
        int allCount = 0, undefinedCount = 0, sampledCount = 0, regularCount = 0, irregularCount = 0, otherCount = 0;

        String incrementedTab = "";

        /**
         * Tabs are added to tabBar after clearTabBar, in the order that the numbers 0 to 5 in
         * activeTab and lastTabTapped rely on. The scroll position is restored only after all six
         * are in place.
         */
        public BreweryTabs(int breweryId, int scrollPos, boolean brewing, int nowActive){
            LayoutInflater m_inflater;
            Cursor cursor;
            activeTab = nowActive;
            currently_brewing = brewing;

            clearTabBar();

            m_inflater = LayoutInflater.from(MainActivity.this);
            infoTab = (LinearLayout)m_inflater.inflate(R.layout.infotab,null).findViewById(R.id.tabLayout);
            infoText = (TextView) infoTab.findViewById(R.id.tabText);
            tabBar.addView(infoTab);
            allTab = (LinearLayout)m_inflater.inflate(R.layout.allbeerstab,null).findViewById(R.id.tabLayout);
            allText = (TextView) allTab.findViewById(R.id.tabText);
            tabBar.addView(allTab);
            sampledTab = (LinearLayout)m_inflater.inflate(R.layout.sampledbeerstab,null).findViewById(R.id.tabLayout);
            sampledText = (TextView) sampledTab.findViewById(R.id.tabText);
            tabBar.addView(sampledTab);
            regularTab = (LinearLayout)m_inflater.inflate(R.layout.regularbeerstab,null).findViewById(R.id.tabLayout);
            regularText = (TextView) regularTab.findViewById(R.id.tabText);
            tabBar.addView(regularTab);
            irregularTab = (LinearLayout)m_inflater.inflate(R.layout.seasonalbeerstab,null).findViewById(R.id.tabLayout);
            irregularText = (TextView) irregularTab.findViewById(R.id.tabText);
            tabBar.addView(irregularTab);
            otherTab = (LinearLayout)m_inflater.inflate(R.layout.otherbeerstab,null).findViewById(R.id.tabLayout);
            otherText = (TextView) otherTab.findViewById(R.id.tabText);
            tabBar.addView(otherTab);
            if (scrollPos > 0){
                tabStrip.smoothScrollTo(scrollPos, 0);
            }

            //get the beer counts per tab
            String strId = Integer.toString(breweryId);

            // A beer counts for this brewery if it is the main brewery or either collaboration.
            // The id comes from an int, so only digits are inserted into the SQL.
            if (show_beer_sampled) {
                cursor = dbh.rawQuery("select count(*) from beer where (breweryid=" + strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId + ") and sampled=1", null);
                if (cursor.moveToFirst()) {
                    sampledCount = cursor.getInt(0);
                    setTab("sampled", sampledCount);
                }
                cursor.close();
            }

            if (show_beer_regularity) {

                cursor = dbh.rawQuery("select regularity,count(*) from beer where (breweryid=" + strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId + ") group by regularity", null);
                if (cursor.moveToFirst()) {
                    do {
                        // A "dead" row counts toward both all and other here. The switch below has
                        // no "dead" case, so the row is not counted twice. A regularity value not
                        // named here or in the switch counts toward no tab.
                        if (cursor.getString(0).equals("dead")) {
                            allCount = allCount + cursor.getInt(1);
                            otherCount = otherCount + cursor.getInt(1);
                        }
                        switch (cursor.getString(0)) {
                            case "":
                                allCount = allCount + cursor.getInt(1);
                                undefinedCount = undefinedCount + cursor.getInt(1);
                                otherCount = otherCount + cursor.getInt(1);
                                break;
                            case "seasonal":
                                allCount = allCount + cursor.getInt(1);
                                irregularCount = irregularCount + cursor.getInt(1);
                                break;
                            case "irregular":
                                allCount = allCount + cursor.getInt(1);
                                irregularCount = irregularCount + cursor.getInt(1);
                                break;
                            case "regular":
                                allCount = allCount + cursor.getInt(1);
                                // The query groups by regularity, so "regular" comes back as one
                                // row at most, and assigning it gives the same result as adding.
                                regularCount = cursor.getInt(1);
                                break;
                            case "unknown":
                                allCount = allCount + cursor.getInt(1);
                                otherCount = otherCount + cursor.getInt(1);
                                break;
                        }
                    } while (cursor.moveToNext());
                    // The other tab appears only when other is not the whole list. For example,
                    // all=4 and other=4 would make it a copy of the all tab, so it is not set.
                    if (otherCount > 0) {
                        if (allCount != otherCount) {
                            setTab("other", otherCount);
                        }
                    }
                    if (irregularCount > 0) {
                        setTab("irregular", irregularCount);
                    }
                    if (regularCount > 0) {
                        setTab("regular", regularCount);
                    }
                    // The all tab is skipped when every beer has an empty regularity or every beer
                    // is sampled. For example, all=3 and undefined=3 shows no all tab. When
                    // show_beer_sampled is off, sampledCount stays 0, so only the first two checks
                    // matter.
                    if (allCount > 0) {
                        if (allCount != undefinedCount) {
                            if (allCount != sampledCount) {
                                setTab("all", allCount);
                            }
                        }
                    }
                }
                cursor.close();

            }else{
                // Without regularity, only the total is counted, and the all tab is set only when
                // it is above zero.
                cursor = dbh.rawQuery("select count(*) from beer where breweryid="+strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId, null);
                if (cursor.moveToFirst()){
                    if (cursor.getInt(0) > 0){
                        allCount = cursor.getInt(0);
                        setTab("all", allCount);
                    }
                }
                cursor.close();
            }
            // Tab numbers follow the order the tabs were added: 0 info, 1 all, 2 sampled, 3
            // regular, 4 irregular, 5 other. If there are no beers at all, the info tab is used.
            // If the requested tab has no beers, it falls back to all.
            if (allCount == 0){
                //can't have an empty tab open
                activeTab = 0;
            }else {
                // activeTab holds one value, so at most one of these fallbacks applies.
                if (activeTab == 2 && sampledCount == 0) {
                    activeTab = 1;
                }
                else {
                    if (activeTab == 3 && regularCount == 0) {
                        activeTab = 1;
                    }
                    else {
                        if (activeTab == 4 && irregularCount == 0) {
                            activeTab = 1;
                        }
                        else {
                            if (activeTab == 5 && otherCount == 0) {
                                activeTab = 1;
                            }
                        }
                    }
                }
            }

        }

        /**
         * "" maps to the all tab, which lets jumpToIncremented work before any increment. An
         * unrecognised name returns null.
         */
        public LinearLayout getTab(String tab){
            switch (tab) {
                case "info":
                    return infoTab;
                case "sampled":
                    return sampledTab;
                case "all":
                case "":
                    return allTab;
                case "regular":
                    return regularTab;
                case "irregular":
                    return irregularTab;
                case "other":
                    return otherTab;
            }
            return null;

        }

        public int getActiveTab(){
            return(activeTab);
        }


        private void jumpToIncremented(){
            getTab(incrementedTab).performClick();
        }

        /**
         * The tab name is recorded even when it matches no case here, and decrement later jumps to
         * it. Only "sampled", "regular", "irregular" and "other" change a count.
         */
        public void increment(String tab){
            incrementedTab = tab;
            switch (tab) {
                case "sampled":
                    setTab("sampled", ++sampledCount);
                    break;
                case "regular":
                    setTab("regular", ++regularCount);
                    break;
                case "irregular":
                    setTab("irregular", ++irregularCount);
                    break;
                case "other":
                    setTab("other", ++otherCount);
                    break;
            }
        }

        /**
         * Returns true only when the tab just emptied was the last one tapped. In that case it has
         * already clicked the tab recorded by the last increment. If increment has not been
         * called, incrementedTab is still "", which getTab maps to the all tab.
         */
        public boolean decrement(String tab){
            switch (tab) {
                case "sampled":
                    setTab("sampled", --sampledCount);
                    if (sampledCount == 0){
                        if (lastTabTapped == 2){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "regular":
                    setTab("regular", --regularCount);
                    if (regularCount == 0){
                        if (lastTabTapped == 3){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "irregular":
                    setTab("irregular", --irregularCount);
                    if (irregularCount == 0){
                        if (lastTabTapped == 4){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "other":
                    setTab("other", --otherCount);
                    if (otherCount == 0){
                        if (lastTabTapped == 5){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * The info tab is always clicked first, whatever number is passed. A value of 0, or any
         * number outside 1 to 5, leaves the info tab selected.
         */
        public void setActiveTab(int tab){
            //always select the info tab before selecting another one
            getTab("info").performClick();
            // The reset comes after the info click, so whatever that click leaves in lastTabTapped
            // is discarded.
            lastTabTapped = -1;
            switch(tab){
                case 1:
                    getTab("all").performClick();
                    break;
                case 2:
                    getTab("sampled").performClick();
                    break;
                case 3:
                    getTab("regular").performClick();
                    break;
                case 4:
                    getTab("irregular").performClick();
                    break;
                case 5:
                    getTab("other").performClick();
                    break;
            }
        }

        public void setActiveTab(String tab){
            switch (tab){
                case "info":
                    infoTab.setBackgroundResource(R.drawable.activetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "all":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.activetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "sampled":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.activetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "regular":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.activetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "irregular":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.activetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "other":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.activetab);
                    break;
            }

        }

        /**
         * The sampled tab is updated only when show_beer_sampled is on. The regular, seasonal and
         * other tabs are updated only for a brewery that is currently brewing with regularity
         * shown; otherwise this returns without touching the view. The all tab is always updated,
         * and a count below 1 hides it.
         */
        private void setTab(String tab, int beerCount){
            TextView text = null;
            LinearLayout layout = null;
            String label = "";
            switch (tab){
                case "sampled":
                    if (show_beer_sampled) {
                        layout = sampledTab;
                        text = sampledText;
                        label = "Sampled";
                    }else{
                        return;
                    }
                    break;
                case "regular":
                    if (currently_brewing && show_beer_regularity) {
                        layout = regularTab;
                        text = regularText;
                        label = "Regular";
                    }else{
                        return;
                    }
                    break;
                // The "irregular" tab is labelled Seasonal, and its count covers both "seasonal"
                // and "irregular" beers.
                case "irregular":
                    if (currently_brewing && show_beer_regularity) {
                        layout = irregularTab;
                        text = irregularText;
                        label = "Seasonal";
                    }else{
                        return;
                    }
                    break;
                case "other":
                    if (currently_brewing && show_beer_regularity) {
                        layout = otherTab;
                        text = otherText;
                        label = "Other beers";
                    }else{
                        return;
                    }
                    break;
                case "all":
                    layout = allTab;
                    text = allText;
                    label = "All beers";
            }
            if (beerCount < 1){
                showView(layout,false);
            }else{
                text.setText(label + " (" + String.valueOf(beerCount)+ ")");
                showView(layout,true);
            }
        }
    }
}
