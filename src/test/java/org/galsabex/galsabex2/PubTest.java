/*
 * Drives the app through Robolectric to check its pub screens: the pub list with beer counts and a
 * text filter, a pub's detail page with edit, rename, map and delete, the list of beers sampled at
 * a pub, and where-sampled filled from a GPS fix. Each test starts a fresh AppDriver and writes
 * rows straight into the database with seed. It then taps views and checks both the shown text and
 * the stored rows through SQL queries. List rows come in name order, so the names seed uses fix
 * the index each pub lands on.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pubs: the pub list, a pub's detail and beers, and where-sampled from the location. */
@RunWith(RobolectricTestRunner.class)
public class PubTest {

    /** A brewery with three beers at two pubs, and a third pub with no beers yet. */
    private static void seed(AppDriver app) {
        android.database.sqlite.SQLiteDatabase db = app.db();
        db.execSQL("insert into brewery(id,name,sort) values(1,'Acme','Acme')");
        // Each pair is a beer name and the pub it was sampled at. Two beers at The Crown and one
        // at Red Lion give the counts 2 and 1. Red Lion gets no publist row, so it exists only
        // through its beer.
        String[][] beers = {{"Bitter", "The Crown"}, {"Mild", "The Crown"}, {"Stout", "Red Lion"}};
        for (String[] b : beers)
            db.execSQL("insert into beer(name,sort,breweryid,sampled,where_sampled) values(?,?,1,1,?)", new Object[] {b[0], b[0], b[1]});
        // Only The Crown and Anchor are saved pubs. Anchor sits at 0,0 with accuracy 100, which
        // later hides its map button.
        db.execSQL("insert into publist(name,latitude,longitude,accuracy) values('The Crown',51.5,-0.1,20),('Anchor',0.0,0.0,100)");
        db.close();
    }

    /** The rows of the shown RecyclerView, laid out. */
    private static RecyclerView rows(AppDriver app, int id) {
        RecyclerView rv = app.view(id);
        // Measuring and laying out at a fixed 1000 by 4000 size makes the RecyclerView create its
        // child rows, so getChildAt can reach them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    /**
     * Finds the view with the given id inside the i-th laid-out child, so it only works after rows
     * has laid the list out.
     */
    private static TextView row(RecyclerView rv, int i, int id) {
        return rv.getChildAt(i).findViewById(id);
    }

    @Test
    public void pubListShowsCountsFiltersAndNoPubsMessage() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.pubsbutton);
        // With no pubs yet, the pubs button shows the no-pubs warning, with the warning icon,
        // instead of a list. The test dismisses it with its positive button.
        AlertDialog none = AppDriver.dialog(app.activity().getString(R.string.noPubs));
        assertEquals(R.drawable.warning, shadowOf(none).getIconId());
        AppDriver.press(none, AlertDialog.BUTTON_POSITIVE);

        seed(app);
        app.tap(R.id.pubsbutton);
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.pubtip)));
        AppDriver.closeDialogs();
        // The title counts the saved pubs, The Crown and Anchor, while the list also holds Red
        // Lion from its beer. So "2 Pubs" sits beside 3 rows.
        assertEquals("2 Pubs", app.text(R.id.title));
        RecyclerView rv = rows(app, R.id.pubList);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Rows come as Anchor, Red Lion, The Crown. Anchor shows 0 beers and The Crown, at index
        // 2, shows its 2.
        assertEquals("Anchor", row(rv, 0, R.id.pub).getText().toString());
        assertEquals("0", row(rv, 0, R.id.beerCount).getText().toString());
        assertEquals("Red Lion", row(rv, 1, R.id.pub).getText().toString());
        assertEquals("2", row(rv, 2, R.id.beerCount).getText().toString());

        // "cro" matches only The Crown, so both the title and the list drop to one.
        AppDriver.type(app.view(R.id.filter), "cro");
        assertEquals("1 Pub", app.text(R.id.title));
        rv = rows(app, R.id.pubList);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("The Crown", row(rv, 0, R.id.pub).getText().toString());

        // the tip shows once; the filter is kept when the list is shown again
        app.tap(R.id.homeButton);
        app.tap(R.id.pubsbutton);
        assertNull(AppDriver.dialog(app.activity().getString(R.string.pubtip)));
        assertEquals("1 Pub", app.text(R.id.title));
        // deleting the filter text lists every pub again
        AppDriver.type(app.view(R.id.filter), "");
        assertEquals("2 Pubs", app.text(R.id.title));
        assertEquals(3, rows(app, R.id.pubList).getAdapter().getItemCount());

        // a big brewery's page, then the recently added breweries: the pub filter still works
        android.database.sqlite.SQLiteDatabase db = app.db();
        // These 27 extra beers for brewery 1 give it a long beer list before its page is opened.
        for (int i = 0; i < 27; i++) db.execSQL("insert into beer(name,sort,breweryid) values(?,?,1)", new Object[] {"Ale " + i, "Ale " + i});
        db.close();
        app.activity().showBrewery(1, 1, 0, 0);
        AppDriver.idle();
        app.tap(R.id.homeButton);
        // The fifth child of the tab wrapper opens the recently added breweries view, as the title
        // check confirms.
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(4));
        assertEquals("Recently added breweries", app.text(R.id.title));
        app.tap(R.id.pubsbutton);
        AppDriver.type(app.view(R.id.filter), "c");
        // "c" matches Anchor and The Crown but not Red Lion, so two rows remain even after the
        // brewery page and the tab view.
        assertEquals(2, rows(app, R.id.pubList).getAdapter().getItemCount());
        AppDriver.type(app.view(R.id.filter), "");
        assertEquals(3, rows(app, R.id.pubList).getAdapter().getItemCount());
        // the brewery page opens again and lists its beers
        app.activity().showBrewery(1, 1, 0, 0);
        AppDriver.idle();
        assertEquals(View.VISIBLE, app.view(R.id.filter).getVisibility());
        // Coming from the pub list, the brewery page shows its filter again and its beer list is
        // filled.
        assertEquals(31, ((RecyclerView) app.view(R.id.beerList)).getAdapter().getItemCount());
    }

    @Test
    public void pubDetailRenamesMovesEditsMapsAndDeletes() {
        AppDriver app = new AppDriver().start();
        seed(app);
        app.tap(R.id.pubsbutton);
        AppDriver.closeDialogs();
        // Index 2 is The Crown in name order.
        AppDriver.tap(row(rows(app, R.id.pubList), 2, R.id.pub));
        assertEquals("The Crown", app.text(R.id.name));
        assertEquals("51.5", app.text(R.id.latitude));
        assertEquals("Best GPS confidence radius: 20m", app.text(R.id.confidence));
        // The count covers both seeded beers whose where_sampled is The Crown.
        assertEquals("2 beers first sampled here. (tap to view)", app.text(R.id.pubs));

        app.tap(R.id.mapButton);
        Intent map = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI whose query repeats the stored coordinates and labels them
        // with the pub name.
        assertEquals("geo:51.5,-0.1?q=51.5,-0.1(saved location for The Crown)", map.getData().toString());

        app.tap(R.id.editButton);
        AppDriver.type(app.view(R.id.name), "Crown Inn");
        // Changing the name shows the changeBeers option. When it is left alone, saving also
        // renames the beers' where-sampled, as the count of 2 for Crown Inn shows.
        assertEquals(View.VISIBLE, app.view(R.id.changeBeers).getVisibility());
        AppDriver.type(app.view(R.id.latitude), "51.6");
        app.tap(R.id.saveButton);
        assertEquals("Crown Inn|51.6|-0.1", app.query("select name||'|'||latitude||'|'||longitude from publist where name!='Anchor'"));
        assertEquals("2", app.query("select count(*) from beer where where_sampled='Crown Inn'"));
        assertEquals("2 Pubs", app.text(R.id.title));

        // renaming without moving the beers asks first; Anchor has no location, so no map
        AppDriver.tap(row(rows(app, R.id.pubList), 0, R.id.pub));
        assertEquals(View.GONE, app.view(R.id.mapButton).getVisibility());
        app.tap(R.id.editButton);
        AppDriver.type(app.view(R.id.name), "Anchor Inn");
        app.tap(R.id.changeBeers);
        // Here changeBeers is tapped before saving, and saving then needs the rename warning
        // confirmed before the publist row changes.
        app.tap(R.id.saveButton);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.pubNameChangeWarning)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", app.query("select count(*) from publist where name='Anchor Inn'"));

        // Anchor Inn still sorts first, ahead of Crown Inn and Red Lion.
        AppDriver.tap(row(rows(app, R.id.pubList), 0, R.id.pub));
        assertEquals("Anchor Inn", app.text(R.id.name));
        app.tap(R.id.deleteButton);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.pubDelWarning)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", app.query("select count(*) from publist where name='Anchor Inn'"));
        // Only Crown Inn remains saved, because Red Lion still has no publist row.
        assertEquals("1", app.query("select count(*) from publist"));
    }

    @Test
    public void pubCountShowsItsBeers() {
        AppDriver app = new AppDriver().start();
        seed(app);
        app.tap(R.id.pubsbutton);
        AppDriver.closeDialogs();
        // Tapping The Crown's count rather than its name opens the list of beers sampled there.
        AppDriver.tap(row(rows(app, R.id.pubList), 2, R.id.beerCount));
        assertEquals("Beers sampled at The Crown", app.text(R.id.title));
        RecyclerView rv = app.view(R.id.beerList);
        assertEquals(2, rv.getAdapter().getItemCount());
        // back returns to the pub list
        app.activity().onBackPressed();
        AppDriver.idle();
        assertEquals("2 Pubs", app.text(R.id.title));
        assertEquals(3, rows(app, R.id.pubList).getAdapter().getItemCount());
    }

    @Test
    public void unsavedPubGetsARowAndARenameMergesWithTheSameName() {
        AppDriver app = new AppDriver().start();
        seed(app);
        app.tap(R.id.pubsbutton);
        AppDriver.closeDialogs();
        // Red Lion is only in its beer's where-sampled: no delete, no map; saving inserts it
        AppDriver.tap(row(rows(app, R.id.pubList), 1, R.id.pub));
        assertEquals(View.GONE, app.view(R.id.deleteButton).getVisibility());
        assertEquals(View.GONE, app.view(R.id.mapButton).getVisibility());
        app.tap(R.id.editButton);
        AppDriver.type(app.view(R.id.latitude), "51.7");
        AppDriver.type(app.view(R.id.longitude), "-0.2");
        app.tap(R.id.saveButton);
        // Coordinates typed by hand are stored with accuracy 10000, a far larger radius than the
        // seeded 20 and 100.
        assertEquals("51.7|-0.2|10000", app.query("select latitude||'|'||longitude||'|'||accuracy from publist where name='Red Lion'"));

        // The Crown renamed to Red Lion at its own place: the other Red Lion row goes, its beers join
        AppDriver.tap(row(rows(app, R.id.pubList), 2, R.id.pub));
        app.tap(R.id.editButton);
        AppDriver.type(app.view(R.id.name), "Red Lion");
        app.tap(R.id.saveButton);
        // Only one Red Lion row is left, and it keeps The Crown's latitude 51.5. The beers total
        // 3: the one Red Lion beer plus The Crown's two.
        assertEquals("51.5|1", app.query("select latitude||'|'||count(*) from publist where name='Red Lion'"));
        assertEquals("3", app.query("select count(*) from beer where where_sampled='Red Lion'"));
    }

    /** The app after a first start, with Play services found on a first run as on a phone. */
    private static AppDriver gpsApp() {
        // The flag is committed to the MainActivity preferences before start, so the first start
        // finds it already set.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("play_services_checked", true).commit();
        return new AppDriver().start();
    }

    private static void fix(AppDriver app, double lat, double lon, float accuracy) {
        LocationManager lm = (LocationManager) app.activity().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled first. The fix is then set as its last known location,
        // stamped with the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void locationFillsWhereSampledAndSavingStoresThePub() {
        AppDriver app = gpsApp();
        MainActivity act = app.activity();
        // the first resume asks for the location permission; GPS waits for the answer
        assertEquals(3, shadowOf(act).getLastRequestedPermission().requestCode);
        assertFalse(act.useGPS);
        seed(app);
        // This fix lies about a metre from The Crown at 51.5,-0.1, with 15 m accuracy, and is in
        // place before permission is granted.
        fix(app, 51.50001, -0.10001, 15);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppDriver.idle();
        assertTrue(act.useGPS);

        act.showBrewery(1, 0, 0, 0);
        AppDriver.idle();
        app.tap(R.id.addBeerFloater);
        Dialog ed = AppDriver.topDialog();
        EditText where = AppDriver.in(ed, R.id.wheresampled);
        where.requestFocus();
        AppDriver.idle();
        assertEquals("The Crown", where.getText().toString());
        assertTrue(((CheckBox) AppDriver.in(ed, R.id.inthispub)).isChecked());
        assertEquals(View.VISIBLE, AppDriver.in(ed, R.id.confidenceWrapper).getVisibility());

        // a new pub, sampled "in this pub", is stored at the fix
        AppDriver.type(AppDriver.in(ed, R.id.name), "Pale");
        AppDriver.type(where, "New Pub");
        // After the new pub name is typed, in-this-pub is tapped before saving. The stored publist
        // row then carries the fix's coordinates.
        AppDriver.tap(AppDriver.in(ed, R.id.inthispub));
        AppDriver.tap(AppDriver.in(ed, R.id.savebutton));
        assertEquals("New Pub", app.query("select where_sampled from beer where name='Pale'"));
        assertEquals("51.50001|-0.10001", app.query("select latitude||'|'||longitude from publist where name='New Pub'"));

        // "reset coordinates" moves it to a later fix
        fix(app, 52.0, -0.10001, 15);
        // Pausing and resuming lets the activity pick up the new last known fix at 52.0.
        app.controller.pause().resume();
        AppDriver.idle();
        app.tap(R.id.addBeerFloater);
        ed = AppDriver.topDialog();
        AppDriver.type(AppDriver.in(ed, R.id.name), "Porter");
        AppDriver.type(AppDriver.in(ed, R.id.wheresampled), "New Pub");
        // For an existing pub, tapping resetCoOrds before saving replaces its stored coordinates
        // with the current fix.
        AppDriver.tap(AppDriver.in(ed, R.id.resetCoOrds));
        AppDriver.tap(AppDriver.in(ed, R.id.savebutton));
        assertEquals("52.0|-0.10001", app.query("select latitude||'|'||longitude from publist where name='New Pub'"));
    }

    @Test
    public void onlyAGoodFixNearASavedPubFindsIt() {
        AppDriver app = gpsApp();
        seed(app);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity act = app.activity();
        // a fix of 100 m or worse is not used
        fix(app, 51.50001, -0.10001, 100);
        act.onRequestPermissionsResult(3, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("", act.gpsPub);
        // a good fix about 110 m from the only located pub finds none
        fix(app, 51.501, -0.1, 10);
        app.controller.pause().resume();
        assertEquals("", act.gpsPub);
        // 0.0005 degrees is about 56 m, close enough to find The Crown.
        fix(app, 51.5005, -0.1, 10);
        app.controller.pause().resume();
        assertEquals("The Crown", act.gpsPub);
    }
}
