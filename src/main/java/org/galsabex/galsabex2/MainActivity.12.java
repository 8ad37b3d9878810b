package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;

/**
 * Besides the settings screen shown here, this activity receives Google API connection callbacks
 * and location updates.
 */
public class MainActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	// Global variables
	// Program configuration:
	AlertDialog minDialogue;
	boolean showStylesDropdown = true;
	boolean showBeerHazy = true;
	boolean breweryContext = false;
	boolean newBeerShowing = true;
	int appTheme = R.style.Adaptive;
	boolean needBackup = false;
	SQLiteDatabase dbh = null;
	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;
	LinearLayout tabBar = null;
	ArrayList<LinearLayout> tabList = null;
	EditText filterBox = null;
	boolean isFullscreen = false;
	String colour0 = "";
	String colour1 = "";
	String colour2 = "";
	String colour3 = "";
	String colour4 = "";
	boolean capitaliseStyles = false;
	boolean show_beer_sampled = false;
	boolean sampledByDefault = false;
	boolean beer_rating_integer = true;
	boolean reratingWarningShown = true;
	boolean show_beer_regularity = true;
	boolean show_beer_container = true;
	String defaultContainer = "";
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
	/**
	 * beer_ratingmin and beer_ratingmax hold the stored rating range. The picker listeners compare
	 * new values against them to tell whether the range is being narrowed.
	 */
	int beer_ratingmax = 10;
	boolean show_brewery_quaffale = false;
	int beer_ratingmin = 1;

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

}
