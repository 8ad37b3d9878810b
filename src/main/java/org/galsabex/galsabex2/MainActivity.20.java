package org.galsabex.galsabex2;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MainActivity extends Activity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    boolean tony = false;
    String gpsPub = "";
    boolean needBackup = false;
    BeerAdapter beerAdapter = null;
    BreweryTabs breweryTabs = null;
    SQLiteDatabase dbh = null;
    SharedPreferences sharedPref = null;
    SharedPreferences.Editor editor = null;
    long latestDateMillis = 0L;
    Pattern decimalNumberMatcher = null;
    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean useGPS = true;
    String countryfilter = "";
    int beer_ratingmax = 10;
    int beer_ratingmin = 1;
    String BEER_RATINGMAX = "";
    String BEER_RATINGMIN = "";

    /**
     * Opens the rating dialog for one beer. Integer ratings use a spinner and other ratings use
     * free text. Either way, "unrated" is stored as -1000000, which is below any valid minimum.
     */
    public void rateBeer(final int breweryID, final int ID, final int tabno, final String NAME, final float RATING, final int recyclerINDEX) {
        debug("rateBeer");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.star)
                .setTitle(String.format("%s %s",getText(R.string.rateBeer),NAME))
                .setNegativeButton("Cancel", null);
        final AlertDialog a = builder.create();

        // The list runs from max down to min, so rating i sits at index beer_ratingmax - i. For
        // example, with max 10 and min 1 a rating of 7 is at index 3, and "not rated" is at index
        // 10.
        if(beer_rating_integer) {
            final View view = getLayoutInflater().inflate(R.layout.ratingsetterint, null);
            a.setView(view);
            final Spinner p = view.findViewById(R.id.rating);
            List<String> list = new ArrayList<>();
            int value = -1;
            int j;
            for (int i = beer_ratingmax; i >= beer_ratingmin; i--) {
                list.add(Integer.toString(i));
                if (RATING == i) {
                    value = beer_ratingmax - i;
                }
            }
            // "not rated" is always the last entry, so any rating below the minimum (including
            // -1000000) selects it.
            list.add("not rated");
            if (RATING < beer_ratingmin) {
                j = list.size() - 1;
            } else {
                j = value;
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            p.setAdapter(dataAdapter);
            p.setSelection(j);
            a.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String ratingString = p.getSelectedItem().toString();
                            // Maps "not rated" back to the -1000000 sentinel so it is stored the
                            // same way as a blank entry in the float dialog.
                            float newrating = ratingString.equals("not rated") ? -1000000 : Float.parseFloat(ratingString);
                            updateRating(newrating, breweryID, ID, tabno, recyclerINDEX);
                        }
                    });
        } else {
            @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.ratingsetterfloat,null);
            a.setView(view);
            final EditText rt = view.findViewById(R.id.rating);
            final TextView t = view.findViewById(R.id.range);
            t.setText(String.format("minimum %s, maximum %s (blank for un-rated)", BEER_RATINGMIN,BEER_RATINGMAX));
            // Unrated beers start with an empty box, so pressing Set unchanged keeps them unrated.
            if(RATING >= beer_ratingmin) {
                rt.setText(String.format("%s", Float.toString(RATING)));
            }
            a.setButton(DialogInterface.BUTTON_POSITIVE, "Set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    float newrating;
                    String ratingString = rt.getText().toString();
                    // The pattern is built lazily, on the first use of this dialog.
                    if (decimalNumberMatcher == null) setupDecimalNumberMatcher();
                    // A blank box means un-rated. It is turned into the sentinel before
                    // validation, so it passes the explicit sentinel test below.
                    if (ratingString.equals("")) ratingString = "-1000000";
                    if (decimalNumberMatcher.matcher(ratingString).find() || ratingString.equals("-1000000")) {
                        newrating = Float.parseFloat(ratingString);
                        // && binds tighter than ||, so only the lower-bound check exempts the
                        // sentinel. Any value above beer_ratingmax is always rejected.
                        if (newrating > beer_ratingmax || newrating < beer_ratingmin && newrating != -1000000) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(R.drawable.warning)
                                    .setTitle(getText(R.string.error))
                                    .setMessage(ratingString + " is out of range (min: " + String.valueOf(beer_ratingmin) + ", max: " + String.valueOf(beer_ratingmax) + ")")
                                    .setPositiveButton("Redo", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Redo reopens the dialog with the original RATING,
                                            // not the rejected text.
                                            rateBeer(breweryID, ID, tabno, NAME, RATING, recyclerINDEX);
                                        }
                                    })
                                    .show();
                            // Closes the rating dialog behind the error, because Redo builds a
                            // fresh one.
                            a.dismiss();
                        }
                        else {
                            dialog.dismiss();
                            updateRating(newrating, breweryID, ID, tabno, recyclerINDEX);
                        }
                    } else {
                        new AlertDialog.Builder(MainActivity.this)
                                .setIcon(R.drawable.warning)
                                .setTitle(getText(R.string.error))
                                .setMessage(ratingString + " is not a valid number")
                                .setPositiveButton("Redo", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        rateBeer(breweryID, ID, tabno, NAME, RATING, recyclerINDEX);
                                    }
                                })
                                .show();
                        a.dismiss();
                    }
                }
            });
        }
        a.show();
    }


    /**
     * Recomputes a brewery's average over sampled beers it brewed or collaborated on. The rating
     * >= BEER_RATINGMIN clause keeps the -1000000 sentinel out of the average.
     */
    void updateBreweryAverage(final int breweryid) {
        debug("updateBreweryAverage");
        Cursor c;
        String idstring = Integer.toString(breweryid);
        String s = "select avg(rating) from beer where sampled = 1 and rating >= " + BEER_RATINGMIN + " and (breweryid=" + idstring + " or collaboration1Id=" + idstring + " or collaboration2Id=" + idstring + ")";
        c = dbh.rawQuery(s, null);
        // With no matching beers avg() yields NULL. The Java concatenation then writes the literal
        // null, clearing the stored average.
        if(c.moveToFirst()) dbh.execSQL("update brewery set average_rating=" + c.getString(0) + " where id=" + idstring);
        c.close();
        refreshBreweryFavourites(breweryid);
    }

    /**
     * Saves a new rating and updates the open brewery list in place where possible. beer is only
     * non-null when the adapter is in brewery context.
     */
    public void updateRating(float newrating, final int breweryid, final int ID, final int tabno, final int recyclerINDEX) {
        debug("updateRating");
        BeerInfo beer = null;
        int postCheckSampled = 0;
        if(beerAdapter.isBreweryContext()) {
            beer = beerAdapter.get(recyclerINDEX);
            // The in-memory row is updated first, so the cheap refresh below shows the new rating
            // without reloading.
            beer.rating = newrating;
        }
        String s = Integer.toString(ID);
        String TODAY = formatDay("");
        // Rating, tony flag, sampling state and updated date are committed together.
        dbh.beginTransaction();
        dbh.execSQL("update beer set rating=" + Float.toString(newrating) + " where id=" + s);
        if(tony) {
            dbh.execSQL("update beer set tony=" + 1 + " where id=" + s);
        }
        Cursor c;
        // Recorded before beer.sampled is forced to 1 below, so the sampled counter only grows on
        // a beer's first sampling.
        if(beerAdapter.isBreweryContext() && beer.sampled != 1) postCheckSampled = 1;  // if already sampled won't have changed
        // Read before any update in this transaction, so sampled reflects the state before this
        // rating.
        c = dbh.rawQuery("select date_sampled,sampled,aka from beer where id=" + s,null);
        if(show_beer_sampled) {
            if(beerAdapter.isBreweryContext()) beer.sampled = 1;
            if (c.moveToFirst()) {
                // Only the first rating sets the sampled date. Later re-ratings keep the original
                // date_sampled.
                if (c.getString(0).equals("")) {
                    dbh.execSQL("update beer set sampled=1,date_sampled='" + Long.toString(latestDateMillis) + "' where id=" + s);
                }
                // The pub prompt appears only when the beer had not been sampled before, and only
                // when a GPS pub name is known.
                if(c.getString(1).equals("0")) {
                    if (useGPS && !gpsPub.equals("")) {
                        locationPrompt(s);
                    }
                }
            }
        }
        String aka = "";
        if(c.moveToFirst()) {
            aka = c.getString(2);
        }
        c.close();
        dbh.execSQL("update beer set updated='" + TODAY + "' where id=" + s);
        dbh.setTransactionSuccessful();
        dbh.endTransaction();
        // Runs after the transaction ends so the average sees the committed rating.
        updateBreweryAverage(breweryid);
        // Beers with an aka, calls from outside brewery context, and recyclerINDEX -1 all fall
        // through to a full showBrewery redraw.
        if(recyclerINDEX != -1 && beerAdapter.isBreweryContext() && aka.equals("")) {
            beer.text = "";
            beer.extratext = "";
            beerAdapter.set(recyclerINDEX,beer); // cheaper than refreshing whole list
            beerAdapter.notifyItemChanged(0);
            if(postCheckSampled == 1) {
                breweryTabs.increment("sampled");
            }
            beerAdapter.setCountsHeader();
        }
        else {
            showBrewery(breweryid, tabno, 0, 0);
        }
    }

    /**
     * Offers to record the current GPS pub as where the beer was sampled. gpsPub is read when Yes
     * is pressed, not when the prompt opens.
     */
    void locationPrompt(final String ID) {
        debug("locationPrompt");
        new AlertDialog.Builder(this)
                .setTitle(getText(R.string.setPubTitle))
                .setMessage(getText(R.string.setPubText) + " " + gpsPub + "?")
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Bound arguments keep pub names containing quotes intact.
                        dbh.execSQL("update beer set where_sampled=? where id=?", new String[]{gpsPub, ID});
                    }
                })
                .setIcon(R.drawable.location)
                .show();
    }

    Dialog historyDialogue;

    /**
     * History is a ring of 26 slots (0..25) in shared preferences, and historyPosition points at
     * the newest one. The default of 25 makes the first entry wrap to slot 0.
     */
    void storeHistory(String breweryname, int breweryid) {
        debug("storeHistory");
        int n = sharedPref.getInt("historyPosition",25);
        // same brewery as the latest entry: nothing to store
        if (sharedPref.getString("breweryHistoryName_" + Integer.toString(n),"").equals(breweryname)) return;
        n += 1;
        // Wraps after slot 25, overwriting the oldest entry.
        if (n == 26) n = 0;
        String s = Integer.toString(n);
        editor.putInt("historyPosition",n);
        editor.putInt("breweryHistoryId_" + s,breweryid);
        editor.putString("breweryHistoryName_" + s,breweryname);
        editor.apply();
        // Slot 6 can be reached again after wrapping, so historyTipShown keeps the tip to a single
        // showing.
        if(n == 6 && !sharedPref.getBoolean("historyTipShown",false)) {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.tip))
                    .setMessage(getText(R.string.titleTip))
                    .setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.drawable.info)
                    .show();
            editor.putBoolean("historyTipShown",true);
            editor.apply();
            needBackup = true;
        }
    }

    /**
     * Builds the history menu. Each option is hidden when it would list nothing.
     */
    void historyPopup() {
        debug("historyPopup");
        historyDialogue = new Dialog(this);
        historyDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        historyDialogue.setContentView(R.layout.historymenu);
        // -1 here means no history has ever been stored. storeHistory always writes a position of
        // 0..25.
        if(sharedPref.getInt("historyPosition", -1) == -1) {
                historyDialogue.findViewById(R.id.recent).setVisibility(View.GONE);
        }
        else {
            historyDialogue.findViewById(R.id.recent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    historyDialogue.dismiss();
                    historyPopup("recent");
                }
            });
        }
        int count;
        Cursor c = dbh.rawQuery("select count(*) from brewery where count > 0",null);
        if(c.moveToFirst()) {
            count = c.getInt(0);
            if (count == 0) {
                historyDialogue.findViewById(R.id.viewed).setVisibility(View.GONE);
            }
            else {
                historyDialogue.findViewById(R.id.viewed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        historyDialogue.dismiss();
                        historyPopup("viewed");
                    }
                });
            }
        }
        c.close();
        c = dbh.rawQuery("select count(*) from brewery where toprated > 0 or secondrated > 0",null);
        if(c.moveToFirst()) {
            count = c.getInt(0);
            if (count == 0) {
                historyDialogue.findViewById(R.id.favourites).setVisibility(View.GONE);
            }
            else {
                historyDialogue.findViewById(R.id.favourites).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        historyDialogue.dismiss();
                        historyPopup("favourites");
                    }
                });
            }
        }
        c.close();
        historyDialogue.show();
        historyDialogue.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Fills up to 26 rows. That matches the 26 history slots, and the database lists are limited
     * to 25.
     */
    void historyPopup(String which) {  // framework for recent, favourites, viewed
        historyDialogue = new Dialog(this);
        historyDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
        historyDialogue.setContentView(R.layout.historypopup);
        TextView heading = historyDialogue.findViewById(R.id.headerText);

        // The click handlers capture this dialog, because historyDialogue may be replaced before
        // they run.
        final Dialog dialog = historyDialogue;
        dialog.getWindow().setGravity(Gravity.CENTER);
        final TextView t[] = {
                historyDialogue.findViewById(R.id.text0),
                historyDialogue.findViewById(R.id.text1),
                historyDialogue.findViewById(R.id.text2),
                historyDialogue.findViewById(R.id.text3),
                historyDialogue.findViewById(R.id.text4),
                historyDialogue.findViewById(R.id.text5),
                historyDialogue.findViewById(R.id.text6),
                historyDialogue.findViewById(R.id.text7),
                historyDialogue.findViewById(R.id.text8),
                historyDialogue.findViewById(R.id.text9),
                historyDialogue.findViewById(R.id.text10),
                historyDialogue.findViewById(R.id.text11),
                historyDialogue.findViewById(R.id.text12),
                historyDialogue.findViewById(R.id.text13),
                historyDialogue.findViewById(R.id.text14),
                historyDialogue.findViewById(R.id.text15),
                historyDialogue.findViewById(R.id.text16),
                historyDialogue.findViewById(R.id.text17),
                historyDialogue.findViewById(R.id.text18),
                historyDialogue.findViewById(R.id.text19),
                historyDialogue.findViewById(R.id.text20),
                historyDialogue.findViewById(R.id.text21),
                historyDialogue.findViewById(R.id.text22),
                historyDialogue.findViewById(R.id.text23),
                historyDialogue.findViewById(R.id.text24),
                historyDialogue.findViewById(R.id.text25)
        };
        int i,j,k;
        Cursor c;

        // Walks newest to oldest: first from start down to 0, then from 25 down to start + 1,
        // which follows the ring across its wrap point.
        if(which.equals("recent")) {
            int start = sharedPref.getInt("historyPosition", -1);
            String s;
            heading.setText("Recently viewed breweries");
            ArrayList<String> already = new ArrayList<>();
            i = 0;
            for (j = start; j >= 0; j--) {
                s = Integer.toString(j);
                String breweryname = sharedPref.getString("breweryHistoryName_" + s, "");
                // An empty name is a slot never written, so nothing older exists in this pass.
                if (breweryname.equals("")) break;
                boolean flag = false;
                for (String x : already) {
                    if (breweryname.equals(x)) flag = true;
                }
                // Each brewery is listed once at its most recent position, and "-----" entries are
                // never shown.
                if (!flag && !breweryname.equals("-----")) {
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.recent, 0, 0, 0);
                    final int breweryid = sharedPref.getInt("breweryHistoryId_" + s, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2, 0, 0);
                        }
                    });
                    already.add(breweryname);
                    i += 1;
                }
            }
            for (j = 25; j > start; j--) {
                s = Integer.toString(j);
                String breweryname = sharedPref.getString("breweryHistoryName_" + s, "");
                if (breweryname.equals("")) break;
                boolean flag = false;
                for (String x : already) {
                    if (breweryname.equals(x)) flag = true;
                }
                if (!flag && !breweryname.equals("-----")) {
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.recent, 0, 0, 0);
                    final int breweryid = sharedPref.getInt("breweryHistoryId_" + s, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2, 0, 0);
                        }
                    });
                    already.add(breweryname);
                    i += 1;
                }
            }
            // Rows left unfilled are hidden.
            for (j = i; j < 26; j++) {
                showView(t[j], false);
            }
        }

        else if(which.equals("viewed")) {
            heading.setText("Most viewed breweries");
            i = 0;
            c = dbh.rawQuery("select name,id from brewery where count > 0 order by count desc limit 25",null);
            if (c.moveToFirst()) {
                do {
                    String breweryname = c.getString(0);
                    final int breweryid = c.getInt(1);
                    t[i].setText(breweryname);
                    t[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.viewed, 0, 0, 0);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2,0,0);
                        }
                    });
                    i += 1;
                } while (c.moveToNext());
            }
            for (k = i; k < 26; k++) {
                showView(t[k], false);
            }
        }

        else if(which.equals("favourites")) {
            String s;
            // A countryfilter of "%" means all countries, so no country clause is used.
            if(countryfilter.equals("%")) {
                heading.setText("Highest rated breweries");
                // Ordered by toprated, then secondrated as the tie-breaker.
                s = "select name,id from brewery where toprated > 0 or secondrated > 0 order by toprated desc,secondrated desc limit 25";
                c = dbh.rawQuery(s, null);
            }
            else {
                heading.setText("Highest rated breweries (" + countryfilter + ")");
                s = "select name,id from brewery where (toprated > 0 or secondrated > 0) and country=? order by toprated desc,secondrated desc limit 25";
                c = dbh.rawQuery(s, new String[]{countryfilter});
            }
            i = 0;
            if (c.moveToFirst()) {
                do {
                    String breweryname = c.getString(0);
                    final int breweryid = c.getInt(1);
                    // Pads ranks 1-9 so single-digit numbers line up with two-digit ones.
                    if(i < 9) {
                        breweryname = "   " + String.valueOf(i + 1) + ": " + breweryname;
                    }
                    else {
                        breweryname = String.valueOf(i + 1) + ": " + breweryname;
                    }
                    t[i].setText(breweryname);
                    t[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            showBrewery(breweryid, 2,0,0);
                        }
                    });
                    i += 1;
                } while (c.moveToNext());
            }
            for (k = i; k < 26; k++) {
                showView(t[k], false);
            }
        }
        historyDialogue.show();
    }

    /**
     * Starts an import. If beers or breweries already exist, the user must confirm first; what ==
     * 4 selects which warning text is shown.
     */
    private void handleImportChosen(final int what, final Uri uri) {
        debug("handleImportChosen");
        int[] stats = countBeersAndBreweries();
        int beers = stats[0];
        int breweries = stats[1];
        if (beers > 0 || breweries > 0)
        {
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.importExistsHeader))
                    .setMessage(getText(what == 4 ? R.string.importExistsText1 : R.string.importExistsText2))
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final ImportBeersAsync task = new ImportBeersAsync();
                            task.setType(what);
                            task.execute(uri);
                        }
                    })
                    .setIcon(R.drawable.helpblack)
                    .create();
            d.show();
        }
        else {
            // With an empty database, any prefsFile left in the external files directory is
            // deleted before importing.
            final String s = "prefsFile";
            File file = new File(getExternalFilesDir(null), s);
            if(file.exists()) file.delete();
            final ImportBeersAsync task = new ImportBeersAsync();
            task.setType(what);
            task.execute(uri);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debug("onResume");
        // Runs on every resume so location updates restart after the activity returns to the
        // foreground.
        if(useGPS) {
            gpsEnable();
        }
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it starts a permission
     * request and returns false, so callers must try again once the result arrives.
     */
    boolean gpsPermitted() {
        debug("gpsPermitted");
        // Before Android M permissions are granted at install time. 0 equals PERMISSION_GRANTED,
        // so those versions skip the request.
        int permission = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown first when the user has already declined once. The
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.permissionNeeded))
                        .setMessage(getText(R.string.gpsPermissionReason))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Request code 3 identifies this request when its result is
                                // delivered back to the activity.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                            }
                        })
                        .setIcon(R.drawable.info)
                        .show();
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        3);
            }
            return false;
        }
        return true;
    }
}
