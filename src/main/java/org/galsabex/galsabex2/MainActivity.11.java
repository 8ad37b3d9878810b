package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	// some common global state
	boolean breweryContext = false; // true if in a "subordinate" state below the main list
	boolean newBeerShowing = true;  // New Beer button shown on main list screen
	boolean includePicsInBackup = false;
	boolean needBackup = false;     // set when backup appears to need refreshing
	String appVersion = "";
	SQLiteDatabase dbh = null;
	/**
	 * Whole days since the Unix epoch in UTC, found by integer division by 86,400,000 ms per day.
	 * For example, 1,700,000,000,000 ms gives 19675. The value is computed once when the activity
	 * is created and does not advance while it stays alive.
	 */
	int today = (int)(System.currentTimeMillis() / 86400000l);

	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;

	// popup windows
	BeerEditor beerEditor = null;

	// data import/export file handling
	String exportType = "";

	// country filter drop-down data
	ArrayList<String> countryList = null;
	boolean countryListPopulated = false;

	// tab bar data
	LinearLayout tabBar = null;
	ArrayList<LinearLayout> tabList = null; // collect the tab buttons (inflatable layouts)
	TextView filterIndicator = null;
	EditText filterBox = null;
	HorizontalScrollView tabStrip = null;

	// current country filter
	String countryfilter = "";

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
	} // getUriMetadata from MainActivity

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
			case 3: // dbImport
				fileDetails = getUriMetadata(uri);
				// The size parsed here comes from getUriMetadata's second field.
				importNoteFile(uri, fileDetails[0], Integer.parseInt(fileDetails[1]));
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
				String clArrayRE = "";
				for (int i = 0; i < length; i++) {
					clArrayRE = clArrayRE + changeLog[i] + "\n\n";
				}
				TextView tv = (TextView) findViewById(R.id.changelog);
				tv.setText(clArrayRE);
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
		final AutoCompleteTextView textView = autoComplete; // "final" is because it's referenced from the next method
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
				countryfilter = textView.getText().toString();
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
		}); // setOnItemClickListener to the "textView" set up above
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

}// class MainActivity
