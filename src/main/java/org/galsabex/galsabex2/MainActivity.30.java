package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.List;

public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    int publistLastPosition = 0;
    SQLiteDatabase dbh = null;
    SharedPreferences.Editor editor = null;
    LinearLayout tabBar = null;

    /**
     * -1 means no tab is recorded as last tapped. Values 2 to 5 match the numbering used for
     * activeTab.
     */
    int lastTabTapped = -1;
    HorizontalScrollView tabStrip = null;

    boolean show_beer_sampled = false;
    boolean show_beer_regularity = true;


    public class PubAdapter extends RecyclerView.Adapter<PubViewHolder> {

        private List<PubInfo> pubInfo;
        private LinearLayoutManager lm;

        public PubAdapter(List<PubInfo> pubInfo){
            this.pubInfo = pubInfo;
        }

        public int getItemCount(){
            return pubInfo.size();
        }

        public void setLayoutManager(LinearLayoutManager lm){
            this.lm = lm;
        }

        public void onBindViewHolder(PubViewHolder pubViewHolder, int i){
            final PubInfo info = pubInfo.get(i);
            pubViewHolder.pub.setText(info.name);
            pubViewHolder.beerCount.setText(info.beerCount);
            pubViewHolder.pub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first fully visible row is saved before leaving the list. This must run
                    // after setLayoutManager, or lm is null. RecyclerView returns NO_POSITION (-1)
                    // when no row is fully visible.
                    publistLastPosition = lm.findFirstCompletelyVisibleItemPosition();
                    showPubDetail(info.name, info.beerCount);
                }
            });
            pubViewHolder.beerCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    publistLastPosition = lm.findFirstCompletelyVisibleItemPosition();
                    showPubBeers(info.name);
                }
            });
        }

        public PubViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.publine, viewGroup, false);
            return new PubViewHolder(v);
        }
    }

    class CleanupPhotosAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... f_url) {
            File directory = new File(getExternalFilesDir(null),"/");
            File[] files = directory.listFiles();

            for (File file: files){
                // Any file with ".new." anywhere in its name is deleted, for example
                // "pub.new.jpg". The result of delete is not checked.
                if (file.getName().contains(".new.")){
                    file.delete();
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    class calculateAllRatings extends AsyncTask<String, String, String> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("One-off calculation of brewery averages. This should only take a few seconds, please wait.");
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the number of non-redirected breweries. Each brewery processed
            // in doInBackground advances it by one.
            Cursor cursor = dbh.rawQuery("select count(*) from brewery where redirect=0", null);
            if (cursor.moveToFirst()){
                progress.setMax(cursor.getInt(0));
            }
            cursor.close();
            progress.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            //calculate average rating
            int breweryId;
            // All updates share one transaction, so they are committed together. It is marked
            // successful before endTransaction; without that, endTransaction rolls every update
            // back.
            dbh.beginTransaction();

            Cursor cursor = dbh.rawQuery("select distinct(breweryid) from beer where collaboration=1", null);
            if (cursor.moveToFirst()) {
                do {
                    breweryId = cursor.getInt(0);
                    updateBreweryAverage(breweryId);
                    // The value is ignored; each call only moves the bar on by one.
                    publishProgress("");
                } while (cursor.moveToNext());
            }
            cursor.close();
            dbh.setTransactionSuccessful();
            dbh.endTransaction();

            return "";
        }

        protected void onProgressUpdate(String... progress_url) {
            progress.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Both flags are only staged on the shared editor. They are stored once that editor is
            // committed or applied.
            editor.putBoolean("ratingsfixed", true);
            editor.putBoolean("ratingsfixedAgain", true);
            progress.dismiss();
        }
    }

    class stripSpaces extends AsyncTask<Integer, Integer, Integer> {
        ProgressDialog progress;
        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(MainActivity.this);
            progress.setMessage("One-off clean up of multiple spaces in names.\n\nThis should only take a few moments.");
            progress.show();
        }

        protected void onPostExecute(Integer result) {
            progress.dismiss();
        }

        @Override
        protected Integer doInBackground(Integer ...nothing) {
            ContentValues values;

            // This selects rows where any listed column contains two consecutive spaces. Every
            // listed column is then written back through getTrimmed, not only the one that
            // matched.
            Cursor cursor = dbh.rawQuery("select id,name,town,county,country,sort from brewery where name like '%  %' or town like '%  %' or county like '%  %' or country like '%  %' or sort like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    values.put("town", getTrimmed(cursor.getString(2)));
                    values.put("county", getTrimmed(cursor.getString(3)));
                    values.put("country", getTrimmed(cursor.getString(4)));
                    values.put("sort", getTrimmed(cursor.getString(5)));
                    // The id is passed as a selection argument, not concatenated into the SQL.
                    dbh.update("brewery", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dbh.rawQuery("select id,name,aka,style,where_sampled,collaboration1name,collaboration2name,sort from beer where name like '%  %' or aka like '%  %' or style like '%  %' or where_sampled like '%  %' or collaboration1name like '%  %' or collaboration2name like '%  %' or sort like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    values.put("aka", getTrimmed(cursor.getString(2)));
                    values.put("style", getTrimmed(cursor.getString(3)));
                    values.put("where_sampled", getTrimmed(cursor.getString(4)));
                    values.put("collaboration1name", getTrimmed(cursor.getString(5)));
                    values.put("collaboration2name", getTrimmed(cursor.getString(6)));
                    values.put("sort", getTrimmed(cursor.getString(7)));
                    dbh.update("beer", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();

            cursor = dbh.rawQuery("select id,name from publist where name like '%  %'", null);
            if (cursor.moveToFirst()) {
                do {
                    values = new ContentValues();
                    values.put("name", getTrimmed(cursor.getString(1)));
                    dbh.update("publist", values, "id=?", new String[]{cursor.getString(0)});
                } while (cursor.moveToNext());
            }
            cursor.close();
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer ... newValue) {
        }

    }


    class retrofitFavourites extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
        }

        protected void onPostExecute(Integer ...nothing) {
        }

        @Override
        protected Integer doInBackground(Integer ...nothing) {

            Cursor cursor = dbh.rawQuery("PRAGMA table_info('brewery')", null);
            boolean addToprated = true;
            boolean addSecondrated = true;
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals("toprated")){
                        addToprated = false;
                    }
                    if (cursor.getString(1).equals("secondrated")){
                        addSecondrated = false;
                    }
                } while (cursor.moveToNext());
            }
            if (addToprated){
                dbh.execSQL("alter table brewery add column toprated int default 0");
            }
            if (addSecondrated){
                dbh.execSQL("alter table brewery add column secondrated int default 0");
            }
            // This runs after both columns are known to exist.
            refreshAllFavourites();
            return(0);
        }

        protected void onProgressUpdate() {
        }
    }




    class BreweryTabs{

        LinearLayout infoTab, sampledTab, allTab, regularTab, irregularTab, otherTab;
        TextView infoText, sampledText, allText, regularText, irregularText, otherText;
        int activeTab;
        boolean currently_brewing;

        /**
         * The counts start at zero and only accumulate while the grouped rows are read.
         */
        int allCount = 0, undefinedCount = 0, sampledCount = 0, regularCount = 0, irregularCount = 0, otherCount = 0;

        String incrementedTab = "";

        /**
         * Tabs are added to tabBar after clearTabBar, in the order that the numbers 0 to 5 in
         * activeTab and lastTabTapped rely on. The scroll position is restored only after all six
         * are in place.
         */
        public BreweryTabs(int breweryId, int scrollPos, boolean brewing, int nowActive){
            int id;
            LayoutInflater m_inflater;
            Cursor cursor;
            activeTab = nowActive;
            currently_brewing = brewing;

            clearTabBar();

            m_inflater = LayoutInflater.from(MainActivity.this);
            infoTab = (LinearLayout)m_inflater.inflate(R.layout.infotab,null).findViewById(R.id.tabLayout);
            infoText = (TextView) infoTab.findViewById(R.id.tabText);
            tabBar.addView(infoTab);
            allTab = (LinearLayout)m_inflater.inflate(R.layout.allbeerstab,null).findViewById(R.id.tabLayout);
            allText = (TextView) allTab.findViewById(R.id.tabText);
            tabBar.addView(allTab);
            sampledTab = (LinearLayout)m_inflater.inflate(R.layout.sampledbeerstab,null).findViewById(R.id.tabLayout);
            sampledText = (TextView) sampledTab.findViewById(R.id.tabText);
            tabBar.addView(sampledTab);
            regularTab = (LinearLayout)m_inflater.inflate(R.layout.regularbeerstab,null).findViewById(R.id.tabLayout);
            regularText = (TextView) regularTab.findViewById(R.id.tabText);
            tabBar.addView(regularTab);
            irregularTab = (LinearLayout)m_inflater.inflate(R.layout.seasonalbeerstab,null).findViewById(R.id.tabLayout);
            irregularText = (TextView) irregularTab.findViewById(R.id.tabText);
            tabBar.addView(irregularTab);
            otherTab = (LinearLayout)m_inflater.inflate(R.layout.otherbeerstab,null).findViewById(R.id.tabLayout);
            otherText = (TextView) otherTab.findViewById(R.id.tabText);
            tabBar.addView(otherTab);
            if (scrollPos > 0){
                tabStrip.smoothScrollTo(scrollPos, 0);
            }

            //get the beer counts per tab
            id = breweryId;

            String strId = Integer.toString(id);

            // A beer counts for this brewery if it is the main brewery or either collaboration.
            // The id comes from an int, so only digits are inserted into the SQL.
            if (show_beer_sampled) {
                cursor = dbh.rawQuery("select count(*) from beer where (breweryid=" + strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId + ") and sampled=1", null);
                if (cursor.moveToFirst()) {
                    sampledCount = cursor.getInt(0);
                    setTab("sampled", sampledCount);
                }
                cursor.close();
            }

            if (show_beer_regularity) {

                cursor = dbh.rawQuery("select regularity,count(*) from beer where (breweryid=" + strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId + ") group by regularity", null);
                if (cursor.moveToFirst()) {
                    do {
                        // A "dead" row counts toward both all and other here. The switch below has
                        // no "dead" case, so the row is not counted twice. A regularity value not
                        // named here or in the switch counts toward no tab.
                        if (cursor.getString(0).equals("dead")) {
                            allCount = allCount + cursor.getInt(1);
                            otherCount = otherCount + cursor.getInt(1);
                        }
                        switch (cursor.getString(0)) {
                            case "":
                                allCount = allCount + cursor.getInt(1);
                                undefinedCount = undefinedCount + cursor.getInt(1);
                                break;
                            case "seasonal":
                                allCount = allCount + cursor.getInt(1);
                                irregularCount = irregularCount + cursor.getInt(1);
                                break;
                            case "irregular":
                                allCount = allCount + cursor.getInt(1);
                                irregularCount = irregularCount + cursor.getInt(1);
                                break;
                            case "regular":
                                allCount = allCount + cursor.getInt(1);
                                // The query groups by regularity, so "regular" comes back as one
                                // row at most, and assigning it gives the same result as adding.
                                regularCount = cursor.getInt(1);
                                break;
                            case "unknown":
                                allCount = allCount + cursor.getInt(1);
                                otherCount = otherCount + cursor.getInt(1);
                                break;
                        }
                    } while (cursor.moveToNext());
                    // The other tab appears only when other is not the whole list. For example,
                    // all=4 and other=4 would make it a copy of the all tab, so it is not set.
                    if (otherCount > 0) {
                        if (allCount != otherCount) {
                            setTab("other", otherCount);
                        }
                    }
                    if (irregularCount > 0) {
                        setTab("irregular", irregularCount);
                    }
                    if (regularCount > 0) {
                        setTab("regular", regularCount);
                    }
                    // The all tab is skipped when every beer has an empty regularity or every beer
                    // is sampled. For example, all=3 and undefined=3 shows no all tab. When
                    // show_beer_sampled is off, sampledCount stays 0, so only the first two checks
                    // matter.
                    if (allCount > 0) {
                        if (allCount != undefinedCount) {
                            if (allCount != sampledCount) {
                                setTab("all", allCount);
                            }
                        }
                    }
                }
                cursor.close();

            }else{
                // Without regularity, only the total is counted, and the all tab is set only when
                // it is above zero.
                cursor = dbh.rawQuery("select count(*) from beer where breweryid="+strId + " or collaboration1Id=" + strId + " or collaboration2Id=" + strId, null);
                if (cursor.moveToFirst()){
                    if (cursor.getInt(0) > 0){
                        allCount = cursor.getInt(0);
                        setTab("all", allCount);
                    }
                }
                cursor.close();
            }
            // Tab numbers follow the order the tabs were added: 0 info, 1 all, 2 sampled, 3
            // regular, 4 irregular, 5 other. If there are no beers at all, the info tab is used.
            // If the requested tab has no beers, it falls back to all.
            if (allCount == 0){
                //can't have an empty tab open
                activeTab = 0;
            }else {
                // activeTab holds one value, so at most one of these fallbacks applies.
                if (activeTab == 2 && sampledCount == 0) {
                    activeTab = 1;
                }
                else {
                    if (activeTab == 3 && regularCount == 0) {
                        activeTab = 1;
                    }
                    else {
                        if (activeTab == 4 && irregularCount == 0) {
                            activeTab = 1;
                        }
                        else {
                            if (activeTab == 5 && otherCount == 0) {
                                activeTab = 1;
                            }
                        }
                    }
                }
            }

        }

        /**
         * "" maps to the all tab, which lets jumpToIncremented work before any increment. An
         * unrecognised name returns null.
         */
        public LinearLayout getTab(String tab){
            switch (tab) {
                case "info":
                    return infoTab;
                case "sampled":
                    return sampledTab;
                case "all":
                case "":
                    return allTab;
                case "regular":
                    return regularTab;
                case "irregular":
                    return irregularTab;
                case "other":
                    return otherTab;
            }
            return null;

        }

        public int getActiveTab(){
            return(activeTab);
        }


        private void jumpToIncremented(){
            getTab(incrementedTab).performClick();
        }

        /**
         * The tab name is recorded even when it matches no case here, and decrement later jumps to
         * it. Only "sampled", "regular", "irregular" and "other" change a count.
         */
        public void increment(String tab){
            incrementedTab = tab;
            switch (tab) {
                case "sampled":
                    setTab("sampled", ++sampledCount);
                    break;
                case "regular":
                    setTab("regular", ++regularCount);
                    break;
                case "irregular":
                    setTab("irregular", ++irregularCount);
                    break;
                case "other":
                    setTab("other", ++otherCount);
                    break;
            }
        }

        /**
         * Returns true only when the tab just emptied was the last one tapped. In that case it has
         * already clicked the tab recorded by the last increment. If increment has not been
         * called, incrementedTab is still "", which getTab maps to the all tab.
         */
        public boolean decrement(String tab){
            switch (tab) {
                case "sampled":
                    setTab("sampled", --sampledCount);
                    if (sampledCount == 0){
                        if (lastTabTapped == 2){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "regular":
                    setTab("regular", --regularCount);
                    if (regularCount == 0){
                        if (lastTabTapped == 3){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "irregular":
                    setTab("irregular", --irregularCount);
                    if (irregularCount == 0){
                        if (lastTabTapped == 4){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
                case "other":
                    setTab("other", --otherCount);
                    if (otherCount == 0){
                        if (lastTabTapped == 5){
                            jumpToIncremented();
                            return true;
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * The info tab is always clicked first, whatever number is passed. A value of 0, or any
         * number outside 1 to 5, leaves the info tab selected.
         */
        public void setActiveTab(int tab){
            //always select the info tab before selecting another one
            getTab("info").performClick();
            // The reset comes after the info click, so whatever that click leaves in lastTabTapped
            // is discarded.
            lastTabTapped = -1;
            switch(tab){
                case 1:
                    getTab("all").performClick();
                    break;
                case 2:
                    getTab("sampled").performClick();
                    break;
                case 3:
                    getTab("regular").performClick();
                    break;
                case 4:
                    getTab("irregular").performClick();
                    break;
                case 5:
                    getTab("other").performClick();
                    break;
            }
        }

        public void setActiveTab(String tab){
            switch (tab){
                case "info":
                    infoTab.setBackgroundResource(R.drawable.activetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "all":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.activetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "sampled":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.activetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "regular":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.activetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "irregular":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.activetab);
                    otherTab.setBackgroundResource(R.drawable.inactivetab);
                    break;
                case "other":
                    infoTab.setBackgroundResource(R.drawable.inactivetab);
                    allTab.setBackgroundResource(R.drawable.inactivetab);
                    sampledTab.setBackgroundResource(R.drawable.inactivetab);
                    regularTab.setBackgroundResource(R.drawable.inactivetab);
                    irregularTab.setBackgroundResource(R.drawable.inactivetab);
                    otherTab.setBackgroundResource(R.drawable.activetab);
                    break;
            }

        }

        /**
         * The sampled tab is updated only when show_beer_sampled is on. The regular, seasonal and
         * other tabs are updated only for a brewery that is currently brewing with regularity
         * shown; otherwise this returns without touching the view. The all tab is always updated,
         * and a count below 1 hides it.
         */
        private void setTab(String tab, int beerCount){
            TextView text = null;
            LinearLayout layout = null;
            String label = "";
            switch (tab){
                case "sampled":
                    if (show_beer_sampled) {
                        layout = sampledTab;
                        text = sampledText;
                        label = "Sampled";
                    }else{
                        return;
                    }
                    break;
                case "regular":
                    if (currently_brewing && show_beer_regularity) {
                        layout = regularTab;
                        text = regularText;
                        label = "Regular";
                    }else{
                        return;
                    }
                    break;
                // The "irregular" tab is labelled Seasonal, and its count covers both "seasonal"
                // and "irregular" beers.
                case "irregular":
                    if (currently_brewing && show_beer_regularity) {
                        layout = irregularTab;
                        text = irregularText;
                        label = "Seasonal";
                    }else{
                        return;
                    }
                    break;
                case "other":
                    if (currently_brewing && show_beer_regularity) {
                        layout = otherTab;
                        text = otherText;
                        label = "Other beers";
                    }else{
                        return;
                    }
                    break;
                case "all":
                    layout = allTab;
                    text = allText;
                    label = "All beers";
            }
            if (beerCount < 1){
                showView(layout,false);
            }else{
                text.setText(label + " (" + String.valueOf(beerCount)+ ")");
                showView(layout,true);
            }
        }

    }

}
