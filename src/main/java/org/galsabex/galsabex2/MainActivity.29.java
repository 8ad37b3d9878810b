package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.List;

public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    int beerline;
    boolean ratingsFiltered = false;
    /**
     * Six band edges, one more than the five bands: band k filters between ratingsRange[k+1] and
     * ratingsRange[k].
     */
    float[] ratingsRange = {0, 0, 0, 0, 0, 0};

    List<BeerInfo> BEERLIST = null;
    List<BeerInfo> masterBeerList = null;

    /**
     * Counts per rating band, filled by calculateAverages: index 4 is the highest band and index 0
     * the lowest.
     */
    int[] ratings = {0, 0, 0, 0, 0};
    boolean tony = false;
    boolean byRating = false;
    int rotation = 0;

    BeerAdapter beerAdapter = null;
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;
    RecyclerView breweryBeerList = null;

    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    String regularity = "";
    boolean show_beer_container = true;
    boolean showRatingbar = true;

    /**
     * Rating scale bounds. The five rating bands are cut from the span
     * beer_ratingmin..beer_ratingmax.
     */
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;

    String BEER_RATINGMAX = "";

    /**
     * Binds beer rows. When hasHeader is set, position 0 is a counts header with a rating bar
     * instead of a beer row, but beerList still holds an entry at that position.
     */
    public class BeerAdapter extends
            RecyclerView.Adapter<BeerViewHolder> {
        private List<BeerInfo> beerList;
        protected BeerViewHolder firstCard;
        protected BeerViewHolder secondCard;
        private boolean context;
        protected boolean hasHeader;
        private boolean byRating;
        private int tabnumber;

        protected String countsString = "";

        /**
         * Rebuilds the shared ratings[] bands and the counts text. It reads masterBeerList, not
         * this adapter's beerList, so the header reflects the whole list even while a rating
         * filter is showing.
         */
        private void calculateAverages (TextView headercounts) {
            BeerInfo CI;

            countsString = "";
            // ratings[] is activity-wide and setCountsHeader reads it straight after this call, so
            // it must start from zero each time.
            ratings[0] = 0; ratings[1] = 0; ratings[2] = 0; ratings[3] = 0; ratings[4] = 0;

            int theSize = masterBeerList.size();
            int realSize = theSize;  // Doesn't include AKA beers
            float rating, ratingaccum = 0, ratinglimit4 = 0;
            int ratingnum4 = 0;
            int sampled = 0;
            // With max 10 and min 1 the span is 10 and each band is 2 wide, giving limits 8, 6, 4
            // and 2. The "- 1" keeps the span right when the minimum is not 1.
            float range = beer_ratingmax - (beer_ratingmin - 1);
            float interval = range / 5;
            float ratinglimit3, ratinglimit2, ratinglimit1;

            ratinglimit4 = beer_ratingmax - interval;
            ratinglimit3 = beer_ratingmax - interval * 2;
            ratinglimit2 = beer_ratingmax - interval * 3;
            ratinglimit1 = beer_ratingmax - interval * 4;

            for (int i = 0; i < theSize; i++) {
                CI = masterBeerList.get(i);
                // AKA entries are left out of the bands and the average, and are also taken off
                // the beer count in the header.
                if (CI.isAKA == 1) {
                    realSize--;  // Discard this one
                    continue;
                }
                if (show_beer_sampled) if (CI.sampled == 1) sampled++;
                rating = CI.rating;
                // A rating below the minimum counts as unrated: it is kept in the header's beer
                // count but not in the bands or the average.
                if (rating >= beer_ratingmin) {
                    // With sampled display on, only sampled beers feed the bands and the average.
                    if (!show_beer_sampled || CI.sampled == 1) {
                        ratingnum4++;
                        ratingaccum += rating;
                        // Upper edges are inclusive, so a rating exactly on a limit goes to the
                        // lower band: with limits 8, 6, 4 and 2, a rating of 8 goes to ratings[3]
                        // and anything at or below 2 goes to ratings[0].
                        if (rating > ratinglimit4)
                            ratings[4]++;
                        else if (rating <= ratinglimit4 && rating > ratinglimit3)
                            ratings[3]++;
                        else if (rating <= ratinglimit3 && rating > ratinglimit2)
                            ratings[2]++;
                        else if (rating <= ratinglimit2 && rating > ratinglimit1)
                            ratings[1]++;
                        else
                            ratings[0]++;
                    }
                }
            }

            if (show_beer_sampled) {
                if (sampled > 0) {
                    countsString = countsString + " (" + Integer.toString(sampled) + " sampled)";
                }
            }

            double average = ratingaccum / ratingnum4;  // NaN when nothing is rated, so not shown
            if (average > 0) {
                countsString = countsString + ", average rating " + String.format("%.1f", (float) (average + 0.005));
            }

            // The header text is written only when there is a sampled count or an average.
            // Otherwise the TextView keeps whatever it held before.
            if (!countsString.equals("") && headercounts != null) {
                String headerstring = Integer.toString(realSize) + " ";
                if (realSize == 1) headerstring = headerstring + "beer";
                else headerstring = headerstring + "beers";
                headercounts.setText(headerstring + " " + countsString);
                showView(headercounts, true);
            }
        }

        public void setTab(int tabnumber) {
            this.tabnumber = tabnumber;
        }

        public boolean isBreweryContext () {
            return context;
        }

        /**
         * index -1 means there is no row to update, so the brewery is shown again. Tabs 0 to 2
         * never drop rows.
         */
        public void removeItemIfNecessary(int index, String regularity, String requiredType,int backpos) {
            BeerInfo b;
            int size, i;
            if (index == -1) {
                showBrewery(backpos, 1, 0, 0);
                return;
            }
            size = beerList.size();
            // A beer is removed only when its regularity no longer matches the tab: tab 3 keeps
            // regular, tab 4 keeps irregular or seasonal, tab 5 keeps dead or unknown. Any higher
            // tab number always removes.
            if (tabnumber != 0 && tabnumber != 1 && tabnumber != 2 && (!(regularity.equals("regular") && tabnumber == 3) && !((regularity.equals("irregular") || regularity.equals("seasonal")) && tabnumber == 4) && !((regularity.equals("dead") || regularity.equals("unknown")) && tabnumber == 5))) {
                for (i = 0; i < size; i++) {
                    b = beerList.get(i);
                    // Matches on the stored BeerInfo.index field, not on the list position.
                    if (b.index == index) {
                        beerList.remove(i);  // This retrieves the correct beer, which is then removed
                        this.notifyItemRemoved(i);
                        break;
                    }
                }
                for (int j = i - 1; j < size - 1; j++) {  // Renumbers from the removed beer onwards
                    b = beerList.get(j);
                    b.index = b.index - 1;
                    beerList.set(j, b);
                }
            }
        }

        public BeerInfo get(int index) {
            return beerList.get(index);
        }

        public void set (int index, BeerInfo CI) {
            // Outside a brewery context, or with no row index, the brewery view is rebuilt instead
            // of patching one row.
            if (!context || index == -1) {
                showBrewery(CI.breweryid,1,0,0);
                return;
            }
            beerList.set(index,CI);
            this.notifyItemChanged(index);
            beerAdapter.notifyItemChanged(0);  // Update counts header
        }

        @Override
        public int getItemCount() {
            return beerList.size();
        }

        /**
         * Hides the rating bar when every band is empty. total counts how many bands are
         * non-empty, and band taps filter only when there are at least two, because with a single
         * band the filter would return the same list.
         */
        private void setCountsHeader(BeerViewHolder holder) {
            int total = 0;
            calculateAverages(holder.counts);
            if (ratings[0] <= 0 && ratings[1] <= 0 && ratings[2] <= 0 && ratings[3] <= 0 && ratings[4] <= 0) {
                showView(holder.removeableHeader, false);
            } else {
                for (int i = 0; i < 5; i++) if (ratings[i] > 0) total += 1; // count of whether each rating exists
                showView(holder.removeableHeader, true);
                float range = beer_ratingmax - (beer_ratingmin - 1);  // So I can handle minrating other than 1, and give a range
                float interval = range / 5;
                if (!showRatingbar) {
                    showView(holder.ratingbar, false);
                } else {
                    showView(holder.ratingbar, true);
                    if (ratings[4] > 0) {
                        holder.rating4.setText(Integer.toString(ratings[4]));
                        // The layout weight is the band's count, so each segment's width is in
                        // proportion to how many beers it holds.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[4]);
                        holder.rating4.setLayoutParams(params);
                        // Each segment is coloured by the top of its band: with max 10 and width 2
                        // that is 10, 8, 6, 4 and 2.
                        setColourByRating(holder.rating4, beer_ratingmax);
                        if (total > 1)
                            holder.rating4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[5], ratingsRange[4]);
                                }
                            });
                    }
                    if (ratings[3] > 0) {
                        holder.rating3.setText(Integer.toString(ratings[3]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[3]);
                        holder.rating3.setLayoutParams(params);
                        setColourByRating(holder.rating3, beer_ratingmax - interval);
                        if (total > 1)
                            holder.rating3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[4], ratingsRange[3]);
                                }
                            });
                    }
                    if (ratings[2] > 0) {
                        holder.rating2.setText(Integer.toString(ratings[2]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[2]);
                        holder.rating2.setLayoutParams(params);
                        setColourByRating(holder.rating2, beer_ratingmax - interval * 2);
                        if (total > 1)
                            holder.rating2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[3], ratingsRange[2]);
                                }
                            });
                    }
                    if (ratings[1] > 0) {
                        holder.rating1.setText(Integer.toString(ratings[1]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[1]);
                        holder.rating1.setLayoutParams(params);
                        setColourByRating(holder.rating1, beer_ratingmax - interval * 3);
                        if (total > 1)
                            holder.rating1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[2], ratingsRange[1]);
                                }
                            });
                    }
                    if (ratings[0] > 0) {
                        holder.rating0.setText(Integer.toString(ratings[0]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ratings[0]);
                        holder.rating0.setLayoutParams(params);
                        setColourByRating(holder.rating0, beer_ratingmax - interval * 4);
                        if (total > 1)
                            holder.rating0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    filterByRatings(ratingsRange[1], ratingsRange[0]);
                                }
                            });
                    }
                    // The reset segment is shown once per filter, because the flag is cleared
                    // here. Tapping it rebuilds the adapter from the full BEERLIST.
                    if (ratingsFiltered) {
                        showView(holder.rating5, true);
                        ratingsFiltered = false;
                        holder.rating5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
                                breweryBeerList.setAdapter(beerAdapter);
                            }
                        });
                    }
                    // The preference flag makes this tip appear only once; it is written as soon
                    // as the tip is shown.
                    if (total > 1 && sharedPref.getBoolean("ratingFilterTipShown", false) == false) {
                        simpleDialogue(R.string.tip, R.string.ratingFilterTip, R.string.gotit, R.drawable.info);
                        editor.putBoolean("ratingFilterTipShown", true);
                        editor.apply();
                    }
                }
            }
        }

        /**
         * firstCard is assigned only when position 0 is bound, so this must not run before the
         * header has been bound. The refresh happens only while the rating bar is visible.
         */
        public void setCountsHeader() {
            if (firstCard.removeableHeader.getVisibility() == View.VISIBLE ) {
                setCountsHeader(firstCard);
                this.notifyItemChanged(0);
                this.notifyItemChanged(1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasHeader) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(BeerViewHolder holder, int i) {
            int type = getItemViewType(i);

            BeerInfo CI = beerList.get(i);

            String[] colours = {"#ffffff", "#303030"};
            // Keeps the holders at positions 0 and 1 for later refreshes. Recycling can replace
            // them with whichever holder was bound last at those positions.
            if (i==1) secondCard = holder; else if (i==0) firstCard = holder;
            String container;

            if (type == 0) {
                setCountsHeader(holder);
            } else {
                // colours[0] is the background and colours[1] the text colour. Any text colour
                // other than white gets a black tint on the tick, photo and sediment icons below.
                holder.name.setBackgroundColor(colourToInt(colours[0]));
                if (showRatingbar) colours = setColourByRating(holder.name, CI.rating);
                holder.beerline.setBackgroundColor(colourToInt(colours[0]));
                String collaborationText = "";
                if (CI.collaboration1Name != "" || CI.collaboration2Name != "") {
                    collaborationText = " (collaboration with ";
                    if (CI.collaboration1Name != "") {
                        collaborationText = collaborationText + CI.collaboration1Name;
                        if (CI.collaboration2Name != "") collaborationText = collaborationText + "/";
                    }
                    if (CI.collaboration2Name != "") collaborationText = collaborationText + CI.collaboration2Name;
                    collaborationText = collaborationText + ")";
                }
                holder.name.setText(CI.name);
                holder.name.append(collaborationText);
                showView(holder.hazy, CI.hazy);
                // text and extratext are cached on the BeerInfo: they are built on the first bind
                // while still empty and reused after that, so they must be cleared for setting
                // changes to show.
                if (CI.text.equals("")) {
                    if (!CI.abv.equals("") && !byRating) {
                        // Values of 1000 or more are taken as original gravity: "1045" becomes "
                        // OG 1045" and "4.5" becomes " 4.5%". A non-numeric abv throws
                        // NumberFormatException here.
                        float ogtest = Float.parseFloat(CI.abv);
                        CI.text = CI.text + " ";
                        if (ogtest >= 1000) CI.text = CI.text + "OG ";
                        CI.text = CI.text + CI.abv;
                        if (ogtest < 1000) CI.text = CI.text + "%";
                    }
                    if (!byRating && CI.rating >= beer_ratingmin) {  // i.e. discard anything below the minimum rating
                        String ratingString;
                        // Integer display floors the rating, so 7.9 is shown as "7".
                        if (beer_rating_integer) ratingString = Integer.toString((int) Math.floor(CI.rating));
                        else ratingString = Float.toString(CI.rating);
                        // tony forces the "/10" suffix whatever the configured maximum is.
                        if (tony) CI.text = CI.text + " (" + ratingString + "/10)";
                        else CI.text = CI.text + " (" + ratingString + "/" + BEER_RATINGMAX + ")";
                    }
                }
                if (CI.extratext.equals("")) {
                    if (!CI.aka.equals("")) CI.extratext = CI.extratext + "AKA: " + CI.aka + ". ";
                    if (show_beer_regularity) { if (!CI.regularity.equals("")) CI.extratext = CI.extratext + " Regularity: " + CI.regularity + ". "; }
                    String styletest = CI.style.toLowerCase();
                    if (!styletest.equals("") && !styletest.equals("select") && !styletest.equals("undefined")) CI.extratext = CI.extratext + CI.style + " ";
                }
                if (!CI.text.equals("")) holder.name.append(CI.text);
                holder.extratext.setTextColor(colourToInt(colours[1]));
                holder.extratext.setText(CI.extratext);
                if (show_beer_sampled && CI.sampled > 0) {
                    showView(holder.tick, true);
                    if (!colours[1].equals("#ffffff")) holder.tick.setColorFilter(colourToInt("#000000"));
                } else showView(holder.tick, false);
                if (!CI.photoPath.equals("")) {
                    final String path = CI.photoPath;
                    final int thisrotation = CI.rotation;
                    if (!colours[1].equals("#ffffff")) {
                        holder.pic.setColorFilter(colourToInt("#000000"));
                    }
                    showView(holder.pic, true);
                    holder.pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        rotation = thisrotation;
                        showPhoto(path);
                        }
                    });
                } else showView(holder.pic, false);
                // thismuch decides whether the second line is shown. Regularity display, a colour
                // swatch or container display each turn it on. This code only ever shows the line
                // and never hides it again.
                boolean thismuch = show_beer_regularity;
                showView(holder.colour, false);
                if (!CI.colour.equals("")) {
                    if (CI.colour.startsWith("#")) {
                        holder.colour.setBackgroundColor(colourToInt(CI.colour));
                        // The glass image is recoloured with the row's background colour and
                        // placed over the beer's own colour.
                        Bitmap mutableBitmap = changeColour(BitmapFactory.decodeResource(getResources(), R.drawable.glass),colourToInt(colours[0]));
                        holder.colour.setImageBitmap(mutableBitmap);
                        showView(holder.colour, true);
                        thismuch = true;
                    }
                } else showView(holder.colour, false);
                // Holders are recycled, so every container icon is hidden first; otherwise icons
                // from the previous beer would stay visible.
                showView(holder.iconCask, false);
                showView(holder.iconBottle, false);
                showView(holder.iconKeg, false);
                showView(holder.iconKeyKeg, false);
                showView(holder.iconTinny, false);
                showView(holder.sediment, false);
                if (show_beer_container) {
                    // container has five slots, and each recognised value turns its own icon on. A
                    // can, or a bottle-conditioned entry, also shows the sediment icon for "yes",
                    // "either" or "no".
                    for (int j = 0; j < 5; j++) {
                        container = CI.container[j];
                        switch (container) {
                            case "cask":
                                showView(holder.iconCask, true);
                                break;
                            case "keg":
                                showView(holder.iconKeg, true);
                                break;
                            case "keykeg":
                                showView(holder.iconKeyKeg, true);
                                break;
                            case "can":
                                showView(holder.iconTinny, true);
                                switch (CI.sediment) {
                                    case "yes":
                                        holder.sediment.setImageResource(R.drawable.sedimentyes);
                                        showView(holder.sediment, true);
                                        break;
                                    case "either":
                                        holder.sediment.setImageResource(R.drawable.sedimenteither);
                                        showView(holder.sediment, true);
                                        break;
                                    case "no":
                                        holder.sediment.setImageResource(R.drawable.sedimentno);
                                        showView(holder.sediment, true);
                                        break;
                                }
                                break;
                            default:
                                if (CI.container[j].contains("bottle")) showView(holder.iconBottle, true);
                                if (CI.container[j].equals("bottle conditioned") || CI.container[1].equals("bottle conditioned") || CI.container[2].equals("bottle conditioned") || CI.container[3].equals("bottle conditioned") || CI.container[4].equals("bottle conditioned")) {
                                    if (!CI.sediment.equals("undefined")) {
                                        switch (CI.sediment) {
                                            case "yes":
                                                holder.sediment.setImageResource(R.drawable.sedimentyes);
                                                showView(holder.sediment, true);
                                                break;
                                            case "either":
                                                holder.sediment.setImageResource(R.drawable.sedimenteither);
                                                showView(holder.sediment, true);
                                                break;
                                            case "no":
                                                holder.sediment.setImageResource(R.drawable.sedimentno);
                                                showView(holder.sediment, true);
                                                break;
                                        }
                                    }
                                }
                        } // End of container switch
                        if (!colours[1].equals("#ffffff")) {
                            holder.sediment.setColorFilter(colourToInt("#000000"));
                        }
                    }
                    thismuch = true;
                }
                if (thismuch == true && beerline != R.layout.beerline3a)
                    showView(holder.secondLine, true);
                // The listeners capture this bind's CI and tabnumber. Each rebind replaces them.
                holder.beerline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBeer(CI.id, false, tabnumber, CI.index);
                    }
                });
                holder.beerline.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        boolean sampledtext = false;
                        if (CI.sampled == 1) sampledtext = true;
                        _editBeer(CI.breweryid, CI.id, sampledtext, tabnumber, CI.rating, CI.name, CI.index);
                        return true;
                    }
                });
            }
        }

        @Override
        public BeerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // View type 1 inflates the row layout held in the beerline field. Any other type
            // inflates the header layout.
            if (i == 1) return new BeerViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(beerline, viewGroup, false));
            else return new BeerViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.beerheader, viewGroup, false));
        }


    }

}
