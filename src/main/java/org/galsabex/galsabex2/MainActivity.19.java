package org.galsabex.galsabex2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.textfield.TextInputLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
{
	boolean tony = false;
	int orientation = 0; // for showing/resizing photos according to orientation
	int appTheme = R.style.Adaptive;
	int rotation = 0; // to store rotation of currently-selected beer photo

	BeerAdapter beerAdapter = null;
	SQLiteDatabase dbh = null;
	SharedPreferences sharedPref = null;
	Dialog beerPopup = null;
	/**
	 * Ordinal suffixes indexed directly by day of month. The 32 entries leave index 0 unused, so
	 * the day number needs no offset.
	 */
	String[] dateSuffixes = {
			"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
			"th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
			"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
			"th", "st"};
	/**
	 * Set by formatDay and checkDateFormat. Callers read it straight after one of those calls to
	 * get the parsed time.
	 */
	long latestDateMillis = 0; // millis of the latest date formatted or checked
	Pattern oldDateMatcher = null;
	Pattern millisDateMatcher = null;
	Pattern decimalNumberMatcher = null;
	int deviceWidth = 0;

	// ***** user preferences variables *****
	boolean isFullscreen = false;
	// beer-related menu options. true=display in beer popup, false=ignore
	boolean show_beer_sampled = false;
	boolean beer_rating_integer = true;
	boolean show_beer_regularity = true;
	String regularity = "";
	boolean show_beer_container = true;
	// beer user defined fields
	boolean show_beer_ud1 = false;
	boolean show_beer_ud2 = false;
	boolean show_beer_ud3 = false;
	boolean show_beer_ud4 = false;
	int beer_ratingmin = 1;
	String BEER_RATINGMAX = "";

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
				// Orientation 1 or 3 scales the thumbnail to 0.1; any other value scales it to
				// 0.3.
				if (orientation == 1 || orientation == 3)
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
				showView(beerPopup.findViewById(R.id.abvwrapper),true);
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
					showView((TextInputLayout) beerPopup.findViewById(R.id.colourwrapper), true);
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
		}
		String localID = Integer.toString(ID);
		// Must run before quickdate is read, because formatDay("") sets latestDateMillis to the
		// current time. Every timestamp written below comes from that one value.
		String thisDate = formatDay("");	// also sets latestDateMillis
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
				String.valueOf(beerInfo.id),null);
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
			final int inp = Integer.parseInt(dayformat.format(d));
			String s = dateSuffixes[inp];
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
	String checkDateFormat(String thisDate, int beerID, String tableName, String field)
	{
		debug("checkDateFormat");
		String date;
		String localID = Integer.toString(beerID);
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
}
