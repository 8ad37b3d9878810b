package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This activity receives Google API connection callbacks and location updates through the
 * interfaces it implements.
 */
public class MainActivity extends Activity
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
		{

	boolean refreshSearchOpen = false;
	boolean showBeerHazy = true;

	/**
	 * This is restored by publist only when it is called with refresh set.
	 */
	int publistLastPosition = 0;

	List<PubInfo> masterPubList = null;

	boolean breweryContext = false;
	boolean newBeerShowing = true;

	ImageView refreshSearch = null;

	String pubListFiltered = "";

	PubAdapter pubAdapter = null;

	SQLiteDatabase dbh = null;

	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;

	LinearLayout contentWrapper = null;
	View dummyView = null;
	ArrayList<String> publist = null;
	ArrayList<TextView> azItems = null;
	LinearLayout headerLayout = null;
	LinearLayout openSearchResults = null;
	LinearLayout closedSearchResults = null;
	TextView searchResultCount = null;
	Dialog historyDialogue;

	String searchWhat = "";
	String brewerySearchSql = "";
	String placeSearchSql = "";
	String beerSearchSql = "";
	String beerListSql = "";

	EditText searchString = null;
	LinearLayout searchWrapper = null;
	LinearLayout headerMenuWrapper = null;
	boolean searchOpen = false;

	RecyclerView pubRecyclerView = null;

	EditText beerFilterBox = null;

	EditText filterBox = null;

	boolean searchFrameVisible = false;
    boolean show_beer_sampled = false;
    boolean show_beer_regularity = true;
    boolean show_beer_container = true;
    boolean show_brewery_currently_brewing = true;
    boolean separateCurrentAndFormerBreweries = true;
    boolean showRatingbar = true;
    boolean brewery_search_beginning = true;

    /**
     * The value "%" turns off the country filter in azList and showInitial.
     */
    String countryfilter = "";
    int beer_ratingmin = 1;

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
        	simpleDialogue(R.string.error, R.string.noPubs, R.string.ok, R.string.ok);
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
        	showView((View) findViewById(R.id.closedWrap),false);
        	showView((View) findViewById(R.id.openBreweriesHeader),false);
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
            		showView(((View) findViewById(R.id.openBreweriesHeader)),false);
            	}

            	if(closedBreweryCount == 0)
            	{
            		showView(((View) findViewById(R.id.closedBreweriesHeader)),false);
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
            	final int tags = azItems.size();
            	String filter = s.toString().toLowerCase();

            	if(brewery_search_beginning)
            	{
            		for(int i=0; i<tags; i++)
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
            		for(int i=0; i<tags; i++)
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
}
