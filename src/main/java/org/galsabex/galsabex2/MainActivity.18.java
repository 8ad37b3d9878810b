package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * When set, beer ratings in the search list are shown out of 10.
     */
    boolean tony = false;

    SQLiteDatabase dbh = null;

    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;

    // views for the search
    View dummyView = null;
    TextView openSearchTitle = null;
    TextView closedSearchTitle = null;
    LinearLayout openSearchResults = null;
    LinearLayout closedSearchResults = null;
    TextView searchResultCount = null;


    String searchWhat = "";
    String brewerySearchSql = "";
    String placeSearchSql = "";
    String beerSearchSql = "";

    /**
     * Chooses which mode, 2 or 1, is passed to showBrewery from a result click.
     */
    boolean show_beer_sampled = false;
    boolean show_brewery_currently_brewing = true;  // show open/closed counts?
    boolean separateCurrentAndFormerBreweries = true;  // list closed ones in a separate section?
    boolean beer_rating_integer = true;  // should beer ratings be shown as integers?
    boolean showRatingbar = true;

    boolean beer_search_beginning = false;  // beer_search_beginning false means search anywhere in string
    boolean brewery_search_beginning = true;  // see above

    /**
     * Ratings below beer_ratingmin count as unrated and are neither shown nor coloured in brewery
     * and place lines.
     */
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;

    /**
     * "%" skips the country condition. Any other value must equal brewery.country exactly.
     */
    String countryfilter = "" ; // "%" means show all countries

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
                // doit: only exact matches get listed, so the count is redone from the list
                Boolean doit = false ;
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
                        // one of them named exactly that text, lists just that one, and doit then
                        // rewrites the count to describe it.
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(sort) COLLATE UNICODE",brewerySearchSql),new String[]{string});
                            doit = true ;
                        } else {
                            searchCursor = dbh.rawQuery(String.format ("%s order by upper(sort) COLLATE UNICODE",brewerySearchSql),new String[]{searchstring});
                        }
                    } else {
                        if (totalCount >= 201 && (!newResultCount.equals(currentResultCount) || string.substring(string.length() - 1).equals(" "))) {
                            searchCursor = dbh.rawQuery(String.format ("%s and country = ? order by upper(sort) COLLATE UNICODE",brewerySearchSql), new String[]{string,countryfilter});
                            doit = true ;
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
                            Float average_rating = Float.valueOf(beer_ratingmin) ;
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
                if (doit) {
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
                        // The place search has no doit step, so in exact-match mode the count
                        // still shows every prefix match while the list holds only exact ones.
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

                            Float average_rating = Float.valueOf(beer_ratingmin) ;
                            average_rating = searchCursor.getFloat(ratingIndex);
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


                            if (separateCurrentAndFormerBreweries && searchCursor.getInt(currentlyBrewingIndex) == 0) {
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
        editor.putString ("historySearchWhat",what);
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
                editor.putString("historySearchWhat", what);
                count++;
                i++;
            }
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

} // of MainActivity class
