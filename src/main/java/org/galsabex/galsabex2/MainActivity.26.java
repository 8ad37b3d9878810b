package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    boolean tony = false;


    /**
     * Deletes every file in the app's external files directory whose name contains ".new.",
     * meaning temporary photos that were never renamed to a final name.
     */
    class CleanupPhotosAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... unused) {
            File path = new File(getExternalFilesDir(null), "/");
            File[] files = path.listFiles();
            for (File aFile : files) {
                if (aFile.getName().contains(".new.")) {
                    //noinspection ResultOfMethodCallIgnored
                    aFile.delete();
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }


    ArrayList<String> publist = null;

    /**
     * Holds the state of the beer edit form and writes it to the beer table, the list adapter and
     * the brewery tabs.
     */
    class BeerEditor {
        private CheckBox resetcoords;
        boolean nameInputHasFocusChangeListener = false;
        int id;
        ArrayList<Integer> breweryIdList;
        ArrayList<String> breweries;
        EditText name;
        private CheckBox isCollab;
        private AutoCompleteTextView collaboration1;
        String collaboration1Name;
        private AutoCompleteTextView collaboration2;
        String collaboration2Name;
        int collaboration;
        EditText sortname;
        AutoCompleteTextView style;
        EditText abv;
        EditText aka;
        AutoCompleteTextView wheresampled;
        private CheckBox inthispub;
        private CheckBox hazy;
        CheckBox sampled;
        private Spinner regularity;
        Spinner container, container2, container3, container4, container5;
        private EditText otherContainer, otherContainer2, otherContainer3, otherContainer4, otherContainer5;
        private Spinner ratingInteger;
        private EditText ratingFloat;
        private int breweryId;
        private int newBreweryId;
        private int oldCollaboration1Id;
        private int oldCollaboration2Id;
        private String originalPhoto;
        private Context context;
        private TextView colourName;
        String beerColour;
        EditText notes, ud1, ud2, ud3, ud4;
        private Spinner sediment;
        long dateSampledLong;
        private int recyclerIndex;
        private float rating;

        /**
         * Saves the form as a new beer when id is 0, otherwise updates row id. It also keeps the
         * pub, colour, style and container lists and the photo files in step with the saved row.
         */
        private void saveBeer() {
            boolean brewery_changed = false;
            // Only a positive, different newBreweryId counts as a brewery change. breweryId is
            // overwritten here, so the old id is not kept.
            if ((newBreweryId > 0) && (breweryId != newBreweryId)) {
                brewery_changed = true;
                breweryId = newBreweryId;
            }
            int collaboration1Id = 0;
            int collaboration2Id = 0;
            int oldSampled = 0;
            String oldRegularity = "dead";
            BeerInfo item;
            ContentValues values = new ContentValues();
            if (tony)
                values.put("tony", "1");
            // A recyclerIndex of -1 means there is no row on screen to edit. In that case the
            // defaults oldSampled 0 and oldRegularity "dead" are what the tab counters compare
            // against later.
            if (recyclerIndex > -1) {
                item = beerAdapter.get(recyclerIndex);
                oldSampled = item.sampled;
                oldRegularity = item.regularity;
            } else
                item = new BeerInfo();
            formatDay("");
            values.put("updated", Long.toString(latestDateMillis));
            values.put("picture_rotation", rotation);
            item.rotation = rotation;
            // id 0 means an insert, so "added" is set only once, here. The focus listener on the
            // name field is removed if that field still has focus.
            if (id == 0) {
                if (name.isFocused()) {
                    name.setOnFocusChangeListener(null);
                    nameInputHasFocusChangeListener = false;
                }
                values.put("added", Long.toString(latestDateMillis));
            }
            String extra_breweries = getTrimmed(collaboration1);
            String extra2_breweries = getTrimmed(collaboration2);

            // The beer counts as a collaboration only when the box is checked and at least one
            // name is filled in. Otherwise all collaboration columns are reset.
            if (isCollab.isChecked() && (!extra_breweries.equals("") || !extra2_breweries.equals(""))) {
                values.put("collaboration", "1");
                item.collaboration = 1;

                if (!extra_breweries.equals("")) {
                    // breweries and breweryIdList are parallel lists, so the index of the exact
                    // name gives its id. An unknown name stores id 0 and an empty name, and it
                    // also zeroes the old id, so no average is recomputed for the previous
                    // collaborator.
                    int pos = breweries.indexOf(extra_breweries);
                    if (pos > -1) {
                        collaboration1Id = breweryIdList.get(pos);
                        collaboration1Name = extra_breweries;
                    } else {
                        collaboration1Id = 0;
                        oldCollaboration1Id = 0;
                        collaboration1Name = "";
                    }
                    // new collaboration
                    values.put("collaboration1Id", collaboration1Id);
                    values.put("collaboration1Name", collaboration1Name);

                    // If the collaborator is this beer's own brewery, the display name is read
                    // from the brewery table. Otherwise the text is cut at the last comma, for
                    // example "Name, Place" becomes "Name".
                    if (item.thisBreweryid == collaboration1Id) {
                        Cursor c;
                        c = dbh.rawQuery("select name from brewery where id=" + item.breweryid, null);
                        if (c.moveToFirst()) {
                            item.collaboration1Name = c.getString(0);
                        }
                        c.close();
                    } else {
                        int from = collaboration1Name.lastIndexOf(",");
                        item.collaboration1Name = from > -1 ? collaboration1Name.substring(0, from) : collaboration1Name;
                    }
                } else {
                    values.put("collaboration1Id", "0");
                    values.put("collaboration1Name", "");
                }

                if (!extra2_breweries.equals("")) {
                    int pos = breweries.indexOf(extra2_breweries);
                    if (pos > -1) {
                        collaboration2Id = breweryIdList.get(pos);
                        collaboration2Name = extra2_breweries;
                    } else {
                        collaboration2Id = 0;
                        oldCollaboration2Id = 0;
                        collaboration2Name = "";
                    }
                    // new collaboration
                    values.put("collaboration2Id", collaboration2Id);
                    values.put("collaboration2Name", collaboration2Name);

                    if (item.thisBreweryid == collaboration2Id) {
                        Cursor c;
                        c = dbh.rawQuery("select name from brewery where id=" + item.breweryid, null);
                        if (c.moveToFirst()) {
                            item.collaboration2Name = c.getString(0);
                        }
                        c.close();
                    } else {
                        int from = collaboration2Name.lastIndexOf(",");
                        item.collaboration2Name = from > -1 ? collaboration2Name.substring(0, from) : collaboration2Name;
                    }
                } else {
                    values.put("collaboration2Id", "0");
                    values.put("collaboration2Name", "");
                }

            } else {
                // no collaboration
                values.put("collaboration", "0");
                values.put("collaboration1Id", "0");
                values.put("collaboration1Name", "");
                values.put("collaboration2Id", "0");
                values.put("collaboration2Name", "");

                item.collaboration1Name = "";
                item.collaboration2Name = "";
                item.collaboration = 0;
            }
            item.name = getTrimmed(name);
            item.lc = item.name.toLowerCase();
            // An empty name aborts before any database write, but the collaboration fields already
            // set on item above stay changed.
            if (item.name.isEmpty()) {
                errorPopup(R.string.beerNameError, "");
                return;
            }
            values.put("name", item.name);
// sort name
            if (getTrimmed(sortname).equals(""))
                values.put("sort", item.name);
            else
                values.put("sort", getTrimmed(sortname));
            values.put("breweryid", String.valueOf(breweryId));
            item.breweryid = breweryId;
            String tmp = getTrimmed(abv);
            if (!tmp.equals(""))
                values.put("abv", tmp);
            else
                values.put("abv", "0.0");
            String whereString = getTrimmed(wheresampled);
            // The location placeholder text is treated as no pub entered.
            if (whereString.equals("Attempting to find location"))
                whereString = "";
            boolean whereSelected = inthispub.isChecked();
            values.put("where_sampled", whereString);
            if (!whereString.equals("")) {
                Cursor c = dbh.rawQuery("select * from publist where name=?", new String[]{whereString});
                if (c.moveToFirst()) {
                    // update location of existing pub
                    if ((useGPS) && (((gpsAccuracy < 101) && (gpsAccuracy < c.getInt(4)) || (resetcoords.isChecked())) && whereSelected)) {
                        // use new coords if the beer was sampled in this pub
                        dbh.execSQL("update publist set latitude=? ,longitude=?,accuracy=? where id=?", new String[]{Double.toString(gpsLatitude), Double.toString(gpsLongitude), Integer.toString(gpsAccuracy), c.getString(0)});
                        gpsPub = whereString;
                    }
                } else {
                    ContentValues vals = new ContentValues();
                    vals.put("name", whereString);
                    if ((useGPS) && (whereSelected)) {
                        vals.put("latitude", Double.toString(gpsLatitude));
                        vals.put("longitude", Double.toString(gpsLongitude));
                        vals.put("accuracy", Integer.toString(gpsAccuracy));
                        gpsPub = whereString;
                    } else {
                        vals.put("latitude", "0.0");
                        vals.put("longitude", "0.0");
                        // A pub saved without a fix gets accuracy 100, so a later fix only
                        // replaces it when it is 100 or less. For example, 100 passes "< 101" but
                        // not "< 100", so 99 is needed.
                        vals.put("accuracy", "100");
                    }
                    dbh.insert("publist", null, vals);
                    publist.add(whereString);
                    populateWhereSampledSpinner();
                }
                c.close();
            }
            values.put("aka", getTrimmed(aka));

            if (dateSampledLong > 0)
                values.put("date_sampled", Long.toString(dateSampledLong));

            if (showBeerHazy) {
                tmp = "0";
                if (hazy.isChecked())
                    tmp = "1";
                values.put("hazy", tmp);
            }
            // An unsampled beer stores the rating sentinel -1000000 and an empty date_sampled.
            // ratingNull skips the rating and date steps below.
            boolean ratingNull = false;
            if (show_beer_sampled) {
                if (sampled.isChecked()) {
                    values.put("sampled", "1");
                    item.sampled = 1;
                } else {
                    values.put("sampled", "0");
                    item.sampled = 0;
                    values.put("rating", "-1000000");
                    item.rating = -1000000f;
                    ratingNull = true;
                    values.put("date_sampled", "");
                }
            } else {
                values.put("sampled", "1");
                item.sampled = 1;
            }
            if (!ratingNull) {
                if (beer_rating_integer) {
                    String t = getSpinnerSelection(ratingInteger);
                    if (t.equals("not rated")) {
                        values.put("rating", "-1000000");
                        item.rating = -1000000f;
                    } else {
                        values.put("rating", t);
                        item.rating = Float.parseFloat(t);
                    }
                } else {
                    // An empty field maps to the -1000000 sentinel. Any other text must parse as a
                    // float, or parseFloat throws NumberFormatException.
                    if (ratingFloat.getText().toString().equals("")) {
                        item.rating = -1000000f;
                    } else {
                        item.rating = Float.parseFloat(ratingFloat.getText().toString());
                    }
                    values.put("rating", item.rating);
                }
            }
            // This replaces the date_sampled put at 265, so the column is written even when
            // dateSampledLong is 0.
            if (!ratingNull) {// clear date sampled if not sampled
                if (show_beer_sampled && !sampled.isChecked())
                    values.put("date_sampled", "");
                else
                    values.put("date_sampled", dateSampledLong);
            }

            if (show_beer_regularity) {
                item.regularity = getSpinnerSelection(regularity);
                values.put("regularity", item.regularity);

            }
            if (show_beer_container) {
                item.sediment = getSpinnerSelection(sediment);
                values.put("sediment", item.sediment);

            }

// container
            if (show_beer_container) {

                Spinner s;
                EditText e;
                String containers = "";
                for (int in = 0; in < 5; ++in) {
                    switch (in) {
                        case 0:
                            s = container;
                            e = otherContainer;
                            break;
                        case 1:
                            s = container2;
                            e = otherContainer2;
                            break;
                        case 2:
                            s = container3;
                            e = otherContainer3;
                            break;
                        case 3:
                            s = container4;
                            e = otherContainer4;
                            break;
                        default:
                            s = container5;
                            e = otherContainer5;
                            break;
                    }

                    tmp = getSpinnerSelection(s);
                    // store custom container
                    if (tmp.equals("other container")) {
                        tmp = getTrimmed(e);
                        if (!containerList.contains(tmp))
                            containerList.add(tmp);
                    }

                    if (!tmp.equals("choose container")) {
                        if (containers.equals(""))
                            containers = tmp;
                        else
                            containers = containers + "\u00AC" + tmp;
                        item.container[in] = tmp;
                    } else
                        item.container[in] = "";
                }

                values.put("container", containers);
            }

            values.put("notes", encodeMultilineText(getTrimmed(notes)));


            if (show_beer_ud1)
                values.put("ud1", encodeMultilineText(getTrimmed(ud1)));
            if (show_beer_ud2)
                values.put("ud2", encodeMultilineText(getTrimmed(ud2)));
            if (show_beer_ud3)
                values.put("ud3", encodeMultilineText(getTrimmed(ud3)));

            if (show_beer_ud4)
                values.put("ud4", encodeMultilineText(getTrimmed(ud4)));

// beer colour
            if (colourName.getVisibility() == View.GONE) {
                values.put("colour", beerColour);
                item.colour=beerColour;
                populateHexList(beerColour); // change selected hex colour to that of current beer
            } else {
                String bcol=getTrimmed(colourName);
                values.put("colour", bcol);
                item.colour = bcol;
                String newcol=bcol.trim();
                if (!colournames.contains(newcol)) {
                    // add new colour to colour spinner
                    colournames.add(newcol);
                    // sort the list
                    Collections.sort(colournames);
                    populateColourNames();
                }
            }
// style
            String stylestring = getTrimmed(style);
            values.put("style", stylestring);
            // A style is added to the dropdown only when the dropdown is shown and the text is not
            // empty.
            if (showStylesDropdown&& !styles.contains(stylestring)){
                // new style
                if (!stylestring.equals("")) {
                    styles.add(stylestring);
                    // sort the list
                    Collections.sort(styles);
                    populateStyleSpinner();
                }
            }

// photo path
            String photoName = "";
            // With deletePhotoFlag alone, photoName stays empty, so photo_path is cleared.
            if (newpicTaken || deletePhotoFlag) {
                if (newpicTaken) {
                    // a new photo was taken or selected
                    photoName = newpic.getName().replace(".new.", ".");
                }
                item.photoPath = photoName;

                values.put("photo_path", photoName);
            }

// transaction

            dbh.beginTransaction();
// in case we have added a new pub
            tmp = getTrimmed(wheresampled);
            values.put("where_sampled", tmp);
            if (!tmp.equals("")) {
                if (publist.indexOf(tmp) == -1) {
                    // new where sampled, add to list
                    publist.add(tmp);
                    Collections.sort(publist);
                }
            }
            long ret = 1;
            if (id == 0) {
                ret = dbh.insert("beer", null, values);
                if (newpicTaken) {
                    // For a new beer, "0." in the temporary file name becomes the new row id and
                    // ".new." is dropped. For example, with ret 57, "0.new.jpg" becomes "57.jpg".
                    photoName = newpic.getName().replace("0.", Long.toString(ret) + ".").replace(".new.", ".");
                }
            } else
                ret = dbh.update("beer", values, "id=?", new String[]{String.valueOf(id)});
            // insert returns -1 on failure and update returns the number of rows changed, so any
            // value of 0 or less is treated as a failure.
            if (ret > 0) {
                // success!
                dbh.setTransactionSuccessful();
                dbh.endTransaction();

                // Averages are recomputed only after the commit. A previous collaborator is
                // recomputed only when its id differs from the current one.
                updateBreweryAverage(breweryId);
                if (brewery_changed)
                    updateBreweryAverage(newBreweryId);
                if (collaboration1Id != 0) {
                    updateBreweryAverage(collaboration1Id);
                }
                if (collaboration2Id != 0) {
                    updateBreweryAverage(collaboration2Id);
                }
                if (collaboration1Id != oldCollaboration1Id) {
                    updateBreweryAverage(oldCollaboration1Id);
                }
                if (collaboration2Id != oldCollaboration2Id) {
                    updateBreweryAverage(oldCollaboration2Id);
                }
                hide();
                // Order matters: the old photo is deleted, then the temporary file is renamed to
                // its final name. This happens before CleanupPhotosAsync runs at 572, so the kept
                // photo no longer contains ".new." and survives the cleanup.
                if (newpicTaken) {
// delete old photo
                    if (!photoName.equals(originalPhoto)) {
                        File f = new File(context.getExternalFilesDir(null), originalPhoto);
                        f.delete();
                    }

                    if (!photoName.equals(newpic.getName())) {
                        File f = new File(context.getExternalFilesDir(null), photoName);
                        newpic.renameTo(f);
                    }

                    if (id == 0) {
                        // new beer, update new photo path
                        dbh.execSQL("update beer set photo_path='" + photoName + "' where id=" + Long.toString(ret));
                    }
                } else if (deletePhotoFlag) {
                    // just delete original photo
                    File f = new File(context.getExternalFilesDir(null), originalPhoto);
                    f.delete();
                }
                // first-sampled is updated for the brewery and for each collaborator with a
                // positive id.
                setFirstSampled(Integer.toString(breweryId), dateSampledLong);
                if (collaboration1Id > 0) {
                    setFirstSampled(String.valueOf(collaboration1Id), dateSampledLong);

                }
                if (collaboration2Id > 0) {
                    setFirstSampled(String.valueOf(collaboration2Id), dateSampledLong);
                }
                // The list row is patched in place only for an existing beer that kept its brewery
                // and has no AKA link. Every other case reloads the brewery view, on tab 2 if
                // sampled and tab 1 otherwise.
                if ((id != 0) && !brewery_changed && (item.isAKA != 1) && (item.hasAKA != 1)) {
                    // just update this beer on list, if possible
                    if (beerAdapter.isBreweryContext()) {
                        item.text = "";
                        item.extratext = "";
                        item.abv = getTrimmed(abv);
                        item.aka = getTrimmed(aka);
                        item.style = getTrimmed(style);
                        beerAdapter.set(item.index, item);
                        // seasonal and irregular share the "irregular" tab, and any other value
                        // counts as "other". The new tab is incremented before the old one is
                        // decremented. When a decrement returns false, the adapter may drop the
                        // row.
                        if (!oldRegularity.equals(item.regularity)) {
                            switch (item.regularity) {
                                case "regular":
                                    breweryTabs.increment("regular");
                                    break;
                                case "seasonal":
                                case "irregular":
                                    breweryTabs.increment("irregular");
                                    break;
                                default:
                                    breweryTabs.increment("other");
                            }
                            switch (oldRegularity) {
                                case "regular":
                                    if (!breweryTabs.decrement("regular"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                                    break;
                                case "seasonal":
                                case "irregular":
                                    if (!breweryTabs.decrement("irregular"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                                    break;
                                default:
                                    if (!breweryTabs.decrement("other"))
                                        beerAdapter.removeItemIfNecessary(item.index, item.regularity, oldRegularity, breweryId);
                            }
                        }
                        // change sampled tabs if necessary
                        if ((oldSampled == 0) && (item.sampled == 1)) {
                            breweryTabs.increment("sampled");
                        } else if ((oldSampled == 1) && (item.sampled == 0)) {
                            breweryTabs.decrement("sampled");
                        }
                    } else {
                        // we're in beer context, switch to brewery
                        showBrewery(breweryId, 1, 0, 0);
                    }
                } else {
                    int tab = 1;
                    if (sampled.isChecked())
                        tab = 2;
                    if (brewery_changed)
                        showBrewery(newBreweryId, tab, 0, 0);
                    else
                        showBrewery(breweryId, tab, 0, 0);
                }
            } else {
                // something went wrong with beer insert/update
                dbh.endTransaction();
                errorPopup(R.string.beerUpdateError, "");
            }

            // The tony flag also adds a "tony" column to the saved row at 112.
            if (tony)
                dbFlush();

            // delete unused photos

            CleanupPhotosAsync cp = new CleanupPhotosAsync();
            cp.execute();

        }
    }


    boolean showStylesDropdown = true;
    boolean showBeerHazy = true;
    double gpsLongitude = 0.0;
    double gpsLatitude = 0.0;
    /**
     * The starting value of 1000 fails the "< 101" test at 238, so existing pubs keep their
     * coordinates until a real fix arrives.
     */
    int gpsAccuracy = 1000;
    int rotation = 0;
    String gpsPub = "";
    BeerAdapter beerAdapter = null;
    BreweryTabs breweryTabs = null;
    SQLiteDatabase dbh = null;
    File newpic = null;
    boolean newpicTaken = false;
    long latestDateMillis = 0;
    long dateSampledLong = 0;
    boolean deletePhotoFlag = false;
    ArrayList<String> colournames = new ArrayList<>();
    ArrayList<String> containerList = null;
    ArrayList<String> styles = new ArrayList<>();
    List<Integer> breweryIdList = null;
    boolean show_beer_sampled = false;
    boolean beer_rating_integer = true;
    boolean show_beer_regularity = true;

    String regularity = "";
    boolean show_beer_container = true;
    boolean show_beer_ud1 = false;
    boolean show_beer_ud2 = false;
    boolean show_beer_ud3 = false;
    boolean show_beer_ud4 = false;


    boolean useGPS = true;
}
