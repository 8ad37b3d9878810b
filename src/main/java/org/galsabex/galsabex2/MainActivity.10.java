package org.galsabex.galsabex2;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that shows a brewery's beers with a filterable list and offers database and CSV
 * exports; it also receives Google API connection callbacks and location updates.
 */
public class MainActivity
        extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * masterBeerList is loaded from the database once by populateBeerLines and stays non-null
     * after that; BEERLIST is rebuilt from it by filterBeerLines on every category change and
     * shares the same BeerInfo objects.
     */
    List<BeerInfo> BEERLIST = null, masterBeerList = null;
    boolean tony = false;
    boolean newBeerShowing = true;
    boolean includePicsInBackup = false;
    boolean needBackup = false;
    BeerAdapter beerAdapter = null;
    SQLiteDatabase dbh = null;
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;
    List<LinearLayout> breweryBeerItems = null;
    RecyclerView breweryBeerList = null;
    EditText filterBox = null;
    boolean searchFrameVisible = false;

    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;
    String regularity = "";
    boolean show_beer_container = true;
    boolean beer_search_beginning = false;
    int beer_ratingmin = 1;
    String BEER_RATINGMAX = "";

    // Filtering beers
    public void filterBeerLines(int breweryid, boolean currently_brewing, int tabnumber, int[] outlook, String category){
        // Needs masterBeerList to be set. category should be "all", "sampled", "regular",
        // "irregular" or "other"; any other value gives an empty list. index is renumbered from 1
        // in the shared BeerInfo objects.
        BEERLIST = new ArrayList<>();
        int count=0;
        int beerlinessize = masterBeerList.size();
        for(int i=0; i< beerlinessize ; i++) {
            BeerInfo thisbeer = masterBeerList.get(i);
            // "irregular" also takes seasonal beers, and "other" takes dead and unknown ones. An
            // empty regularity is stored as "unknown" at load time, so such beers land under
            // "other".
            if(category.equals("all") || (category.equals("sampled") && thisbeer.sampled==1) || (category.equals("regular") && thisbeer.regularity.equals("regular")) || (category.equals("irregular") && (thisbeer.regularity.equals("irregular") || thisbeer.regularity.equals("seasonal"))) || (category.equals("other") && (thisbeer.regularity.equals("dead") || thisbeer.regularity.equals("unknown")))) {
                count++;
                thisbeer.index = count;
                BEERLIST.add(thisbeer);
            }
        }
        beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
        beerAdapter.setTab(tabnumber);
        breweryBeerList.setAdapter(beerAdapter);
        // prompt for using the filter box on large lists
        if(count > 6) {
            if (!sharedPref.getBoolean("beerTipShown", false)) {
                simpleDialogue(R.string.tip, R.string.beerTip, R.string.gotit, R.drawable.info);
                editor.putBoolean("beerTipShown", true);
                editor.apply();
                needBackup = true;
            }
        }
        // filter box unnecessary for short lists
        if(count > 24) {
            showView(filterBox, true);
            searchFrameVisible = true;
            filterBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release at or beyond the right-hand padding, where the compound
                        // drawable sits, counts as a tap on the clear icon.
                        if (event.getRawX() >= (filterBox.getRight() - filterBox.getTotalPaddingRight())) {
                            // clear the filter
                            filterBox.setText("");
                            // reset the list
                            beerAdapter = new BeerAdapter(BEERLIST, true, true, false);
                            breweryBeerList.setAdapter(beerAdapter);
                            return true;
                        }
                    }
                    return false;
                }
            });
            filterBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Lowercased and trimmed so it can be compared against lc, which holds the
                    // lowercased name.
                    String query = charSequence.toString().toLowerCase().trim();
                    if(query.equals("")){
                        filterBox.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.filter, 0);
                        breweryBeerList.setAdapter(beerAdapter);
                    } else {
                        filterBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear, 0);
                        List<BeerInfo> results = new ArrayList<>();
                        // A header row at position 0 is removed from BEERLIST itself, not from a
                        // copy. The list held more than 24 entries when this listener was
                        // attached, so get(0) has an element.
                        if(BEERLIST.get(0).isHeader) BEERLIST.remove(0);
                        int size = BEERLIST.size();
                        int count = 0;
                        if (beer_search_beginning){
                            for(int i6=0;i6<size;i6++) {
                                if (BEERLIST.get(i6).lc.startsWith(query)) {
                                    BeerInfo thisBeer = BEERLIST.get(i6);
                                    thisBeer.index = count;
                                    count++;
                                    results.add(thisBeer);
                                }
                            }
                        } else {
                            for(int i6=0;i6<size;i6++) {
                                if (BEERLIST.get(i6).lc.contains(query)) {
                                    BeerInfo thisBeer = BEERLIST.get(i6);
                                    count++;
                                    thisBeer.index = count;
                                    results.add(thisBeer);
                                }
                            }
                        }
                        beerAdapter = new BeerAdapter(results, true, true, false);
                        breweryBeerList.setAdapter(beerAdapter);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        } else {
            showView(filterBox, false);
            searchFrameVisible = false;
        }
    }

    // Gets the items in the beer lists
    public void populateBeerLines(String query, int breweryid, boolean currently_brewing, int tabnumber, int[] outlook, String category, String filler){
        // Only the first call reads the database. Later calls go straight to filterBeerLines, so
        // query and breweryid are then ignored. The query must select from "beer" for the alias
        // rewrite below to apply.
        debug("populateBeerLines");
        breweryBeerItems = new ArrayList<>();

        // if the master list is already set up, just use that
        if(masterBeerList != null){
            filterBeerLines(breweryid, currently_brewing, tabnumber, outlook, category);
            return;
        }

        // first run, fill the master list
        masterBeerList = new ArrayList<>();

        boolean distinct = false;
        Cursor cursor, cursor2;
        int len;
        String bid = Integer.toString(breweryid);

        // aka adjustments
        cursor = dbh.rawQuery("select count(*) from beer where (breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid +") and aka !=''", null);
        int num_beers = 0;
        cursor2 = dbh.rawQuery("select count(*) from beer where breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid, null);
        if(cursor2.moveToFirst()) num_beers = cursor2.getInt(0);
        // Aliases are expanded only when at least one beer of this brewery or its collaborations
        // has an aka and there are more than 5 such beers in total.
        if(cursor.moveToFirst() && cursor.getInt(0)>0 && num_beers > 5) {
            String new_name, new_aka;
            // Adds the two marker columns and reads from the temporary table. This only matches "
            // from beer " with single spaces on both sides; otherwise the query is left unchanged,
            // and isaka and hasaka are absent from its result.
            query = query.replace(" from beer ", ",isaka,hasaka from beerholder ");
            String[] new_akas;
            String this_name;
            // The drop, create and alias inserts commit together, and the temporary table is
            // recreated on every load.
            dbh.beginTransaction();
            dbh.execSQL("drop table if exists beerholder");
            // This column list must match the ContentValues keys used for the alias rows below.
            dbh.execSQL("create temporary table beerholder as select id,name,sort,regularity,abv,rating,sampled,photo_path,picture_rotation,colour,container,aka,style,breweryid,sediment,hazy,collaboration1Id,collaboration2Id from beer where breweryid="+ bid +" or collaboration1Id="+ bid +" or collaboration2Id="+ bid);
            // Copied rows default to isaka=0; hasaka marks an original that has aliases.
            dbh.execSQL("alter table beerholder add column isaka int default 0");
            dbh.execSQL("alter table beerholder add column hasaka int default 0");
            cursor = dbh.rawQuery("select * from beerholder where aka != ''", null);
            if(cursor.moveToFirst()){
                int idCol = cursor.getColumnIndex("id");
                int nameCol = cursor.getColumnIndex("name");
                int regCol = cursor.getColumnIndex("regularity");
                int abvCol = cursor.getColumnIndex("abv");
                int ratCol = cursor.getColumnIndex("rating");
                int samCol = cursor.getColumnIndex("sampled");
                int picCol = cursor.getColumnIndex("photo_path");
                int roCol = cursor.getColumnIndex("picture_rotation");
                int colCol = cursor.getColumnIndex("colour");
                int contCol = cursor.getColumnIndex("container");
                int styleCol = cursor.getColumnIndex("style");
                int brewCol = cursor.getColumnIndex("breweryid");
                int sedCol = cursor.getColumnIndex("sediment");
                int akaCol = cursor.getColumnIndex("aka");
                int hazyCol = cursor.getColumnIndex("hazy");
                int col1Col = cursor.getColumnIndex("collaboration1Id");
                int col2Col = cursor.getColumnIndex("collaboration2Id");
                do{
                    this_name = cursor.getString(nameCol);
                    dbh.execSQL("update beerholder set hasaka=1 where id="+cursor.getString(idCol));
                    // Each alias becomes its own row, and the aka text of that row lists the real
                    // name in the alias's place. For example, name "A" with aka "B, C" gives a row
                    // named B with aka "A, C" and a row named C with aka "B, A".
                    new_akas = cursor.getString(akaCol).split(",");
                    len = new_akas.length;
                    for(int h=0;h<len;h++) new_akas[h] = new_akas[h].trim();
                    for(int j=0;j<len;j++){
                        new_name = new_akas[j];
                        new_aka = "";
                        for(int k=0;k<len;k++){
                            if(k>0) new_aka += ", ";
                            if(k==j){
                                new_aka += this_name;
                            } else {
                                new_aka += new_akas[k];
                            }
                        }
                        final ContentValues cv = new ContentValues();
                        // Alias rows keep the original id, so id is not unique in beerholder;
                        // isaka=1 is what tells the copies apart.
                        cv.put("id", cursor.getInt(idCol));
                        cv.put("name", new_name);
                        // The sort key is the alias, so each alias row sorts under its own name
                        // rather than beside the original.
                        cv.put("sort", new_name);
                        cv.put("regularity", cursor.getString(regCol));
                        cv.put("abv", cursor.getString(abvCol));
                        cv.put("rating", cursor.getFloat(ratCol));
                        cv.put("sampled", cursor.getInt(samCol));
                        cv.put("photo_path", cursor.getString(picCol));
                        cv.put("hazy", cursor.getInt(hazyCol));
                        cv.put("picture_rotation", cursor.getString(roCol));
                        cv.put("colour", cursor.getString(colCol));
                        cv.put("container", cursor.getString(contCol));
                        cv.put("aka", new_aka);
                        cv.put("style", cursor.getString(styleCol));
                        cv.put("breweryid", cursor.getInt(brewCol));
                        cv.put("sediment", cursor.getString(sedCol));
                        cv.put("collaboration1Id", cursor.getString(col1Col));
                        cv.put("collaboration2Id", cursor.getString(col2Col));
                        cv.put("isaka", "1");
                        dbh.insert("beerholder", null, cv);
                    }
                } while (cursor.moveToNext());
            }
            dbh.setTransactionSuccessful();
            dbh.endTransaction();
        }
        cursor.close();
        cursor2 = dbh.rawQuery(query, null);
        // populate the master list
        if(cursor2.moveToFirst()){
            int nameCol = cursor2.getColumnIndex("name");
            int breweryCol = cursor2.getColumnIndex("breweryid");
            int regCol = cursor2.getColumnIndex("regularity");
            int abvCol = cursor2.getColumnIndex("abv");
            int ratCol = cursor2.getColumnIndex("rating");
            int samCol = cursor2.getColumnIndex("sampled");
            int picCol = cursor2.getColumnIndex("photo_path");
            int colCol = cursor2.getColumnIndex("colour");
            int contCol = cursor2.getColumnIndex("container");
            int akaCol = cursor2.getColumnIndex("aka");
            int styleCol = cursor2.getColumnIndex("style");
            int sedCol = cursor2.getColumnIndex("sediment");
            int idCol = cursor2.getColumnIndex("id");
            int roCol = cursor2.getColumnIndex("picture_rotation");
            int isakaCol = cursor2.getColumnIndex("isaka");
            int hasakaCol = cursor2.getColumnIndex("hasaka");
            int hazyCol = cursor2.getColumnIndex("hazy");
            int col1Col = cursor2.getColumnIndex("collaboration1Id");
            int col2Col = cursor2.getColumnIndex("collaboration2Id");
            int sortCol = cursor2.getColumnIndex("sort");
            BeerInfo thisbeer;
            do{
                thisbeer = new BeerInfo();
                // getColumnIndex returns -1 when the query was not rewritten to read beerholder,
                // and the flags then keep their BeerInfo defaults.
                if(isakaCol > -1) thisbeer.isAKA = cursor2.getInt(isakaCol);
                if(hasakaCol > -1) thisbeer.hasAKA = cursor2.getInt(hasakaCol);
                thisbeer.currently_brewing = currently_brewing;
                thisbeer.id = cursor2.getInt(idCol);
                thisbeer.breweryid = cursor2.getInt(breweryCol);
                thisbeer.tabnumber = tabnumber;
                thisbeer.name = cursor2.getString(nameCol);
                thisbeer.sort = cursor2.getString(sortCol);
                // A single name containing a digit makes the whole list be re-sorted with
                // AlphanumComparator, replacing the query's order.
                if(thisbeer.name.matches(".*\\d.*")) distinct = true;
                thisbeer.hazy = (cursor2.getInt(hazyCol)==1);
                thisbeer.lc = thisbeer.name.toLowerCase();
                int collaborationInt = cursor2.getInt(col1Col);
                // When this page's brewery is the collaborator, the beer's own brewery is named
                // instead, so the partner shown is always the other brewery.
                if(collaborationInt > 0){
                    if(collaborationInt == breweryid) cursor = dbh.rawQuery("select name from brewery where id="+ thisbeer.breweryid, null);
                    else cursor = dbh.rawQuery("select name from brewery where id="+ collaborationInt, null);
                    if(cursor.moveToFirst()){
                        thisbeer.collaboration1Name = cursor.getString(0);
                    }
                    cursor.close();
                }
                collaborationInt = cursor2.getInt(col2Col);
                thisbeer.thisBreweryid = breweryid;
                if(collaborationInt > 0){
                    if(collaborationInt == breweryid) cursor = dbh.rawQuery("select name from brewery where id="+ thisbeer.breweryid, null);
                    else cursor = dbh.rawQuery("select name from brewery where id="+ collaborationInt, null);
                    if(cursor.moveToFirst()){
                        thisbeer.collaboration2Name = cursor.getString(0);
                    }
                    cursor.close();
                }
                if(show_beer_regularity && regCol > -1){
                    thisbeer.regularity = cursor2.getString(regCol);
                    // An empty regularity becomes "unknown" so the "other" category can catch it.
                    // This happens only when show_beer_regularity is set.
                    if(thisbeer.regularity.equals("")) thisbeer.regularity = "unknown";
                }
                thisbeer.text = "";
                if(abvCol > -1) {
                    float abv = cursor2.getFloat(abvCol);
                    if (abv != 0) {
                        // Values over 1000 are treated as original gravity, with no % sign. For
                        // example, 4.5 gives " 4.5%" and 1045 gives " OG  1045.0". A value of
                        // exactly 1000 gets neither mark, and 0 shows nothing.
                        if (abv > 1000) thisbeer.text += " OG ";
                        thisbeer.text += " " + Float.toString(abv);
                        if (abv < 1000) thisbeer.text += "%";
                    }
                }
                if(ratCol > -1) {
                    float rating = cursor2.getFloat(ratCol);
                    thisbeer.rating = rating;
                    // The rating is always stored, but it is shown only when it is at least
                    // beer_ratingmin. In integer mode it is floored, so 7.8 shows as "7". With
                    // tony set, the scale is /10 whatever BEER_RATINGMAX holds.
                    if (rating >= beer_ratingmin) {
                        String ratingout;
                        if (beer_rating_integer) ratingout = Integer.toString((int) Math.floor(rating));
                        else ratingout = Float.toString(rating);
                        if (tony) thisbeer.text += " (" + ratingout + "/10)";
                        else thisbeer.text += " (" + ratingout + "/" + BEER_RATINGMAX + ")";
                    }
                }
                // sampled is read only when show_beer_sampled is set, and the "sampled" category
                // depends on it.
                if(show_beer_sampled && samCol > -1) thisbeer.sampled = cursor2.getInt(samCol);
                if(picCol > -1) {
                    thisbeer.photoPath = cursor2.getString(picCol);
                    // The rotation column is assumed to exist whenever photo_path does.
                    thisbeer.rotation = cursor2.getInt(roCol);
                }
                if(colCol > -1) thisbeer.colour = cursor2.getString(colCol);
                if(show_beer_container && contCol > -1) {
                    String contout = cursor2.getString(contCol);
                    // Several containers are stored in one column, separated by U+00AC.
                    // thisbeer.container needs at least as many slots as there are parts.
                    if(contout.contains("\u00ac")) {
                        String[] contzs = contout.split("\u00ac");
                        len = contzs.length;
                        for (int i = 0; i < len; i++) thisbeer.container[i] = contzs[i];
                    } else {
                        thisbeer.container[0] = cursor2.getString(contCol);
                    }
                }
                if(akaCol > -1) thisbeer.aka = cursor2.getString(akaCol);
                if(styleCol > -1) thisbeer.style = cursor2.getString(styleCol);
                if(sedCol > -1) thisbeer.sediment = cursor2.getString(sedCol);
                masterBeerList.add(thisbeer);
            } while (cursor2.moveToNext());
        }
        cursor2.close();
        if(distinct) Collections.sort(masterBeerList, new AlphanumComparator());
        filterBeerLines(breweryid, currently_brewing, tabnumber, outlook, category);
    }

    /**
     * Returns a new bitmap with the same config. Pixels exactly equal to the colour from "#0000ff"
     * become imgColour, and pixels with any other value, including blended edge pixels, are kept.
     * The source bitmap is left unchanged. This uses width*height ints of working memory.
     */
    Bitmap changeColour(Bitmap srcBitmap, int imgColour){
        debug("changeColour");
        int[] rgbImage;
        int conColour = colourToInt("#0000ff");
        int conWidth = srcBitmap.getWidth();
        int conHeight = srcBitmap.getHeight();
        int conPixels = conWidth * conHeight;
        Bitmap destBitmap;

        rgbImage = new int[conPixels];

        // Convert image to recolour to int[]
        srcBitmap.getPixels(rgbImage, 0, conWidth, 0, 0, conWidth, conHeight);

        destBitmap = Bitmap.createBitmap(conWidth, conHeight, srcBitmap.getConfig());

        for(int y=0;y<conHeight;y++){
            for(int x=0;x<conWidth;x++) {
                // Row-major index with a stride of conWidth, matching the getPixels call.
                int pos = y*conWidth + x;
                if(rgbImage[pos] == conColour) rgbImage[pos] = imgColour;
            }
        }

        destBitmap.setPixels(rgbImage, 0, conWidth, 0, 0, conWidth, conHeight);

        return destBitmap;
    }

    public void export(View item) {
        debug("export");
        // Flushed first so that either export includes pending writes.
        dbFlush();
        if(newBeerShowing) hideNewBeer();
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.exportblack)
                .setTitle("Export beers & breweries")
                .setMessage("You have two backup options.\n\nFull database export: use this to take a security backup of your beers, breweries and settings. It can be used to restore the database on this device if something goes wrong, or to transfer it to another copy of Galsabex mobile on another device.\n\nCSV export: this extracts your beers and breweries to a CSV (comma separated value) file, which you can use to import your beers into another program, such as a spreadsheet.")
                .setPositiveButton("Take a backup of your database with a full database export", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chooseExportMethod();
                    }
                })
                .setNeutralButton(getText(R.string.cancel), null)
                .setNegativeButton("Export a CSV copy of your beers and breweries", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int hasPermission;
                        // Before API 23, permissions are granted at install, so the write check is
                        // treated as passed.
                        if(Build.VERSION.SDK_INT >= 23) {
                            hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
                        } else {
                            hasPermission = PackageManager.PERMISSION_GRANTED;
                        }
                        if(hasPermission != PackageManager.PERMISSION_GRANTED){
                            // The permission is requested only from the rationale dialog, with
                            // request code 2, the same code the database export uses.
                            if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getText(R.string.permissionNeeded))
                                        .setMessage(getText(R.string.writeExternalReason))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                                            }
                                        })
                                        .setIcon(R.drawable.info)
                                        .show();
                            }
                        } else {
                            launchCSVExportPicker();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks where to send the full export. The checkbox decides whether pictures are included, and
     * it is read when either button is pressed.
     */
    void chooseExportMethod() {
        debug("chooseExportMethod");
        LayoutInflater inflater = getLayoutInflater();
        // A null parent is passed because the view is attached to the dialog by setView.
        @SuppressLint("InflateParams") final View checkboxLayout = inflater.inflate(R.layout.checkboxforexport, null);
        final CheckBox includePics = (CheckBox) checkboxLayout.findViewById(R.id.includePics);
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.exportTitle))
                .setMessage(getText(R.string.exportChoose))
                .setNeutralButton(getText(R.string.cancel), null)
                .setNegativeButton(R.string.saveToExternal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Stored before any permission prompt or export, so it reflects the box at
                        // the moment of the click.
                        includePicsInBackup = includePics.isChecked();
                        int hasPermission;
                        if(Build.VERSION.SDK_INT >= 23) {
                            hasPermission = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE");
                        } else {
                            hasPermission = PackageManager.PERMISSION_GRANTED;
                        }
                        if(hasPermission != PackageManager.PERMISSION_GRANTED){
                            if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getText(R.string.permissionNeeded))
                                        .setMessage(getText(R.string.writeExternalReason))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                                            }
                                        })
                                        .setIcon(R.drawable.warning)
                                        .show();
                            }
                        } else {
                            exportDBPicker();
                        }
                    }
                })
                .setPositiveButton(R.string.saveToEmail, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        includePicsInBackup =  includePics.isChecked();
                        // The email route goes ahead without the external storage permission
                        // check.
                        exportDBSend();
                    }
                })
                .setIcon(R.drawable.exportblack)
                .setView(checkboxLayout)
                .show();
    }

}
