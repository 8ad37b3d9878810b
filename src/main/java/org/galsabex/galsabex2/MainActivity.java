package org.galsabex.galsabex2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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

	AlertDialog a;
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

	boolean showStylesDropdown = true;
	boolean showBeerHazy = true;

	boolean deleteUnsampled = false;
	
	float[] ratingsRange = new float[] { 0, 0, 0, 0, 0, 0 };
	String FIRSTRATE = "";
	String SECONDRATE = "";

	int publistLastPosition = 0;

	List<BeerInfo> BEERLIST = null;
	List<BeerInfo> masterBeerList = null;
	List<PubInfo> masterPubList = null;
	List<Colour> colourHexList = null;

	int[] ratings = { 0, 0, 0, 0, 0 };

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
	int orientation = 0;

	int appTheme = R.style.Adaptive;

	// used to convert display sizes from pixels to dp
	float displayDensity = 0;

	// display width in dp
	int displayWidth = 0;

	int widthThreshold = 500;

	Display display = null;

	int gpsAccuracy = 1000;

	File image = null;

	String pubListFiltered = "";
	int rotation = 0;

	boolean includePicsInBackup = false;
	String gpsPub = "", appVersion = "";
	boolean needBackup = false;

	float lastRadius = 0;

	boolean pubAutoPopulated = false;

	boolean restartingGPS = false;

	AutoCompleteTextView whereSampledView = null;
	BeerAdapter beerAdapter = null;
	PubAdapter pubAdapter = null;
	BreweryTabs breweryTabs = null;
	SQLiteDatabase dbh = null;

	// days since the epoch
	int today = (int) (System.currentTimeMillis() / 60 / 60 / 24 / 1000);

	SharedPreferences sharedPref = null;

	SharedPreferences.Editor editor = null;

	LinearLayout contentWrapper = null;

	ScrollView breweryDetailLayout = null;

	ImageView azButtonLayout = null, exportButtonLayout = null,
			helpButtonLayout = null, importButtonLayout = null,
			mapButtonLayout = null, mapButton2 = null;
	FloatingActionButton addBeerFloater = null, addBreweryFloater = null;
	ImageView settingsButtonLayout = null;
	ImageView emailButtonLayout = null;
	ImageButton refreshWhereSampledButton = null;

	View dummyView = null;

	boolean isSetup = false;

	Dialog beerPopup = null, editBeerDialogue = null,
			editBreweryDialogue = null;
	BeerEditor beerEditor = null;
	boolean beerEditorInitialised = false;
	PackageInfo packageInfo = null;

	String exportType = "";
	boolean CSVHeaderProcessed = false;

	// for CSV Import
	String failedLines = "";
	int rejectedLines = 0, lineNumber = 0;
	String columns[] = null;

	List<String> breweryEntries = null;
	ArrayList<Long> breweryIds = null;

	ArrayList<String> countryList = null, colourList = null;
	List<ImageButton> colourButtons = null;
	ArrayList<String> publist = null;

	boolean countryListPopulated = false;

	LinearLayout tabBar = null;
	ArrayList<LinearLayout> tabList = null;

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
	 * Indexed by day of month 1 to 31, e.g. 22 gives "nd" and 11 gives "th"; index 0 is never a
	 * valid day.
	 */
	String[] dateSuffixes = new String[] { "th", "st", "nd", "rd", "th", "th",
			"th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
			"th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th",
			"th", "th", "th", "st" };

	File newpic = null;
	boolean newpicTaken = false;

	long latestDateMillis = 0;

	private GoogleApiClient mGoogleApiClient = null;

	Pattern oldDateMatcher = null, millisDateMatcher = null,
			decimalNumberMatcher = null;

	long dateSampledLong = 0;
	String date_sampled = "";

	boolean deletePhotoFlag = false;

	int deviceWidth = 0;

	boolean redirectBreweryListPopulated = false;

	TextView breweryNameView = null;

	int lastTabTapped = -1;

	ArrayList<String> colournames = new ArrayList<String>();
	ArrayList<String> containerList = null, containerList2 = null;
	ArrayList<String> styles = new ArrayList<String>();

	HorizontalScrollView tabStrip = null;
	Animation slideInFromLeft = null, slideInFromRight = null;

	String noteData = "";
	boolean noteIsHTML = false;

	List<Integer> breweryIdList = null;
	List<String> breweryNameList = null;

	boolean isFullscreen = false;

	String colour0 = "", colour1 = "", colour2 = "", colour3 = "", colour4 = "";

	boolean capitaliseStyles = false;

	boolean show_beer_sampled = false, sampledByDefault = false,
			beer_rating_integer = true, reratingWarningShown = true,
			show_beer_regularity = true;
	String regularity = "";

	boolean show_beer_container = true;
	String defaultContainer = "";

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

	String countryfilter = "";

	int beer_ratingmax = 10;

	boolean show_brewery_quaffale = false;

	int beer_ratingmin = 1;

	String BEER_RATINGMAX = "", BEER_RATINGMIN = "";

	ImageView notebutton = null;

	InputMethodManager imm = null;

	boolean noteShowing = false;

	boolean refreshHidden = true;

	String lastBitmapPath = "";

	int originalBitmapHeight = 0, originalBitmapWidth = 0;

	// column indices used when importing CSV files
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
		int newdensity = (int) (metrics.widthPixels / (displayDensity));

		if (newrotation != orientation) {
			orientation = newrotation;
			// re-lay out the brewery tabs when the width crosses the threshold
			if (breweryContext) {
				// Only a crossing of widthThreshold in either direction re-lays the tabs; a
				// rotation that stays on one side of it keeps the current layout.
				if ((displayWidth < widthThreshold && displayWidth != newdensity && newdensity > widthThreshold)|| (displayWidth > widthThreshold && displayWidth != newdensity && newdensity < widthThreshold)) {
					// Set before setActiveTab is called, so it runs with the new width.
					displayWidth = newdensity;
					breweryTabs.setActiveTab(lastTabTapped);
				}
			}
		}
		// Kept up to date even when the orientation has not changed.
		displayWidth = newdensity;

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
				position += 50;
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
				// empty slot is reached.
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
					editBrewery(Integer.parseInt(lastscreen[1]), true);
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
}
