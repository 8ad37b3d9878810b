package org.galsabex.galsabex2;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	boolean breweryContext = false;
	boolean newBeerShowing = true;
	int appTheme = R.style.Adaptive;
	boolean needBackup = false;
	SQLiteDatabase dbh = null;
	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;
	LinearLayout contentWrapper = null;
	BeerEditor beerEditor = null;
	LinearLayout tabBar = null;
	ArrayList<LinearLayout> tabList = null;
	EditText filterBox = null;
	int lastTabTapped = -1;
	HorizontalScrollView tabStrip = null;
	Animation slideInFromLeft = null;
	Animation slideInFromRight = null;
	boolean show_beer_sampled = false;
	String countryfilter = "";
	int beer_ratingmax = 10;
	int beer_ratingmin = 1;
	String BEER_RATINGMAX = "";
	String BEER_RATINGMIN = "";

	/**
	 * Stores the new minimum, and if it now exceeds the old maximum, raises the maximum shown on
	 * the picker passed in. For example, with a maximum of 10, a new minimum of 11 sets the
	 * maximum to 12. A minimum equal to the maximum is left as it is.
	 */
	void setNewRatingMin(int newrating, int oldratingmax, NumberPicker myNumberPicker)
	{
		editor.putInt("beer_ratingmin", newrating);
		beer_ratingmin = newrating;
		if (beerEditor != null) {
			beerEditor.populateRatingSpinner(newrating, beer_ratingmax);
		}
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
		if (beerEditor != null) {
			beerEditor.populateRatingSpinner(beer_ratingmin, newrating);
		}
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
		boolean addedOrRemoved = ((RadioButton) view).isChecked();
		// Check which radio button was clicked:
		int id = view.getId();
		if (id == R.id.darkRadio) {
			if (addedOrRemoved) {
				appTheme = R.style.Dark;
			}
		} else if (id == R.id.lightRadio) {
			if (addedOrRemoved) {
				appTheme = R.style.Light;
			}
		} else if (id == R.id.adaptiveRadio) {
			if (addedOrRemoved) {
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
					lastTabTapped = 1;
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
		int i_mytoday = Integer.parseInt(mydatearray[items - 1]);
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
		int i_dberadate = Integer.parseInt(dberadate);
		int i_dberaddate = Integer.parseInt(dberaddate);
		if (i_dberaddate < i_dberadate){
			dberadate = dberaddate;
		}
		// Neither sampled nor added dates exist, so the method returns before any text is set.
		if (dberadate.equals("99999")){
			return;
		}
		String banana = "";
		int i_dberadate2 = Integer.parseInt(dberadate);
		int brewery_counter = 0;
		// Walks years from the current one down to the earliest year with a sampled or added date.
		for(int a = i_mytoday; a >= i_dberadate2; a--) {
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
				banana += Integer.toString(a) + ": ";
				// The note is only added when the sampled-date preference is off.
				if ((a == 2019) && (!sharedPref.getBoolean("show_beer_date_sampled", true))){
					banana += "\n(If you were not previously recording the sampled date, only beers sampled since version 5.00 of this app will be counted.)\n";
				}
				if (bcount_beersampled > 0){
					banana += "sampled " + bcount_beersampled + " new beer";
					if (bcount_beersampled > 1) banana += "s";
				}
				if (a == i_mytoday){
					// The current year also shows how many days it covers so far. For example, 1
					// gives "1 day" and 45 gives "45 days".
					int diet = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
					String phat = "";
					if (diet != 1) {
						phat = "s";
					}
					banana += " (in " + Integer.toString(diet) + " day" +phat+  ") ";
				}
				if (bcount_beersampled > 0) banana += ".\n";
				if (brewery_counter > 0){
					String matrix = "brewery";
					if (brewery_counter > 1){
						matrix = "breweries";
					}
					banana += Integer.toString(brewery_counter)+" new "+matrix+" sampled.\n";
				}
				if (brcount_beersampled > 0) {
					if (brcount_beersampled > 1) {
						banana += "Sampled new beers from " + brcount_beersampled + " different breweries in total.\n";
					}
					else {
						banana += "Sampled new beers from " + brcount_beersampled + " brewery.\n";
					}
				}
				if (bcount > 0 || rcount > 0) {
					banana += "Added ";
				}
				if (bcount > 0) {
					int Bcount = bcount;
					String beers = (Bcount > 1 ? "s" : "");
					banana += Bcount + " new beer" + beers;
					if (rcount > 0) {
						banana += " and ";
					}
					else {
						banana += ".\n";
					}
				}
				if (rcount > 0) {
					int Rcount = rcount;
					String s = "";
					if (Rcount > 1) {
						s = "s";
					}
					// Gives "1 new brewery" or "3 new breweries".
					banana += Rcount + " new brewer" + (s.equals("s") ? "ies" : "y") + ".\n";
				}
				banana += "\n";
			}
			// The text is set on every pass, so the view ends up holding all years from newest to
			// oldest.
			myListView.setText(banana);
		}
	}
}
