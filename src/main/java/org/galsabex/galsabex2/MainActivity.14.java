package org.galsabex.galsabex2;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity
    implements GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener,
               LocationListener
{
    boolean tony = false;
    boolean breweryContext = false;
    boolean newBeerShowing = true;
    int rotation = 0;
    SQLiteDatabase dbh = null;
    ArrayList<TextView> azItems = null;
    RecyclerView breweryBeerList = null;
    EditText filterBox = null;
    Pattern millisDateMatcher = null;
    String colour0 = "";
    String colour1 = "";
    String colour2 = "";
    String colour3 = "";
    String colour4 = "";
    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    boolean show_beer_container = true;
    boolean showRatingbar = true;
    String countryfilter = "";
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;
    String BEER_RATINGMAX = "";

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
                    String thingy = cursor.getString(cursor.getColumnIndex("added"));
                    String bAdded = "";
                    // Only a value matching millisDateMatcher is parsed as epoch milliseconds and
                    // shown as " [dd/MM/y]". Anything else leaves the date suffix empty.
                    Matcher m = millisDateMatcher.matcher(thingy);
                    if(m.find()) {
                        Date d = new Date(Long.parseLong(thingy));
                        bAdded = " [" + sdf.format(d) + "]";
                    }
                    thingy = cursor.getString(cursor.getColumnIndex("name"));
                    if(!cursor.getString(cursor.getColumnIndex("town")).equals("")) thingy += ", " + cursor.getString(cursor.getColumnIndex("town"));
                    if(!cursor.getString(cursor.getColumnIndex("county")).equals("")) thingy += ", " + cursor.getString(cursor.getColumnIndex("county"));
                    if(!cursor.getString(cursor.getColumnIndex("country")).equals("")) thingy += ", " + cursor.getString(cursor.getColumnIndex("country"));
                    thingy += bAdded;
                    final View azRowView = LayoutInflater.from(this).inflate(R.layout.azline,null);
                    azItems.add((TextView)azRowView.findViewById(R.id.azline));
                    azItems.get(row).setText(thingy);
                        azItems.get(row).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                              showBrewery(thisid,2,0,0);
                            }
                        });
                    linearLayout.addView(azItems.get(row));
                    row++;
                } while(cursor.moveToNext());
            }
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
			String thingy = "";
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
                thingy = cursor.getString(ix_bAdded);
                String bAdded = "";
                Matcher m = millisDateMatcher.matcher(thingy);
                if(m.find()) {
                    Date d = new Date(Long.parseLong(thingy));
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
            setLayout(R.layout.newlist,R.id.listLayout);
            TextView recyclerTitle = (TextView)findViewById(R.id.title);
            switch(which) {
            case "ticks": recyclerTitle.setText("Recently sampled beers"); break;
            case "beers": recyclerTitle.setText("Recently added beers"); break;
            case "breweries": recyclerTitle.setText("Recently added breweries"); break;
            }
        }
    }

    List<BeerInfo> BEERLIST = null;
    BeerAdapter beerAdapter = null;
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
                    String maybe = cursor.getString(0);
                    String starCount = "beers";
                    if(maybe.equals("1")) starCount = "beer";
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
                    statsLine.line = rating + ": " + maybe + " " + starCount;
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

    /**
     * This starts true, so the rerating dialogs stay hidden until it is set to false.
     */
    boolean reratingWarningShown = true;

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
			else if(rating > (double) beer_ratingmax-2.0*range) finalcolour = colour3;
			else if(rating > (double) beer_ratingmax-3.0*range) finalcolour = colour2;
			else if(rating > (double) beer_ratingmax-4.0*range) finalcolour = colour1;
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
}
