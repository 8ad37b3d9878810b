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
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainActivity extends Activity implements
						GoogleApiClient.ConnectionCallbacks,
						GoogleApiClient.OnConnectionFailedListener,
						LocationListener
{
	AlertDialog a;
	boolean firstSearchClick=true;

	boolean breweryContext=false;

	ImageView refreshSearch=null;

	CustomSpinner searchSpinner=null;

	boolean needBackup=false;

	String appVersion="";

	SQLiteDatabase dbh=null;

	/**
	 * This is whole days since the Unix epoch in UTC, at 86400000 ms per day. For example,
	 * 1700000000000 ms gives day 19675.
	 */
	int today=(int) (System.currentTimeMillis()/86400000);

	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;

	LinearLayout contentWrapper=null;

	View dummyView=null;

	LinearLayout headerLayout=null;

	LinearLayout searchLayout=null;

	String searchWhat="";

	String brewerySearchSql="";

	EditText searchString=null;

	LinearLayout headerMenuWrapper=null;

	boolean searchOpen=false;

	Animation slideInFromLeft = null;

	String noteData="";

	boolean noteIsHTML=false;

	ImageView notebutton=null;

	InputMethodManager imm=null;

	boolean noteShowing=false;

	boolean refreshHidden=true;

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
		// Any note dialog already open is dismissed before field a is replaced by the new one.
		if (noteShowing) {
			a.dismiss();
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
		a = new AlertDialog.Builder(this)
				.setPositiveButton("Clear note",null)
				.setNegativeButton("neg",null)
				.setNeutralButton("neut",null)
				.setView(view)
				.show();
		// The dialog is shown and then hidden because AlertDialog creates its buttons only when
		// shown, so getButton would return null before this. It is shown again at the end, once
		// every button is set up.
		a.hide();

		noteShowing=true;

		// Back or an outside tap cancels the dialog. The note icon then shows a dot only when a
		// note exists, and the entry pushed by editNote is popped.
		a.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
		final Button btnpos = a.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button neg = a.getButton(AlertDialog.BUTTON_NEGATIVE);
		final Button neu = a.getButton(AlertDialog.BUTTON_NEUTRAL);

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

		a.show();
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

	private void importNoteFile(Uri uri, String extension, int filesize) {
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
		dbh.execSQL(String.format("INSERT INTO appversion (version) values(%s)",appVersion));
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
		dbh.execSQL("CREATE TABLE IF NOT EXISTS publist(name VARCHAR NOT NULL COLLATE NOCASE,"+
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
		String[] aVersionp=appVersion.split("RC");
		float versionf=Float.parseFloat(aVersionp[0]);
		editor.putFloat("currentVersion",versionf);
		editor.putBoolean("fileExtensionMessageIssued",true);

		setupDatabase();

		simpleDialogue(R.string.tip,R.string.settingsTip,R.string.gotit,R.string.info);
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

}
