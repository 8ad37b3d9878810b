package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	boolean deleteUnsampled=false;

	boolean tony=false;
	boolean needBackup=false;

	SQLiteDatabase dbh=null;

	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;

	Dialog editBreweryDialogue=null;

	long latestDateMillis=0;
	EditText nameView,websiteView,notesView,phoneView,emailView,ratebeerView,quaffaleView,ud1View,ud2View,ud3View,ud4View;
	AutoCompleteTextView countryView,countyView,townView;
	EditText datesView,sortView;
	CheckBox isRedirect,currentlyBrewingView;
	boolean redirectBreweryListPopulated=false;
	AutoCompleteTextView redirectName;
	boolean isFullscreen=false;

	boolean show_beer_sampled=false;

	boolean show_brewery_currently_brewing=true;
	boolean show_brewery_ratebeer=false;
	boolean show_brewery_telephone=false;
	boolean show_brewery_email=false;
	boolean show_brewery_sparkler=false;
	boolean show_brewery_ud1=false;
	boolean show_brewery_ud2=false;
	boolean show_brewery_ud3=false;
	boolean show_brewery_ud4=false;
	boolean show_brewery_quaffale=false;
	Spinner sparklerView;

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

							// split on the brackets to get the id

							String[] items = redirectName.getText().toString().trim().split("\\[|\\]");
							breweryData.put("redirect", items[1]);

							// we need to find the redirect brewery and copy the country and currently_brewing

							Cursor b = dbh.rawQuery("select country,currently_brewing from brewery where id=" + items[1], null);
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
									errorPopup(R.string.breweryUpdateError, "");
								}
							}
						}
					}
				}
			}
		});
	}

}
