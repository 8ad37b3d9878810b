package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pubs: the pub list, a pub's detail and beers, and where-sampled from the location. */
@RunWith(RobolectricTestRunner.class)
public class PubTest {

    /** A brewery with three beers at two pubs, and a third pub with no beers yet. */
    private static void seed(AppDriver app) {
        android.database.sqlite.SQLiteDatabase db = app.db();
        db.execSQL("insert into brewery(id,name,sort) values(1,'Acme','Acme')");
        String[][] beers = {{"Bitter", "The Crown"}, {"Mild", "The Crown"}, {"Stout", "Red Lion"}};
        for (String[] b : beers)
            db.execSQL("insert into beer(name,sort,breweryid,sampled,where_sampled) values(?,?,1,1,?)", new Object[] {b[0], b[0], b[1]});
        db.execSQL("insert into publist(name,latitude,longitude,accuracy) values('The Crown',51.5,-0.1,20),('Anchor',0.0,0.0,100)");
        db.close();
    }

    /** The rows of the shown RecyclerView, laid out. */
    private static RecyclerView rows(AppDriver app, int id) {
        RecyclerView rv = app.view(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv;
    }

    private static TextView row(RecyclerView rv, int i, int id) {
        return rv.getChildAt(i).findViewById(id);
    }

    @Test
    public void pubListShowsCountsFiltersAndNoPubsMessage() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.pubsbutton);
        AlertDialog none = AppDriver.dialog(app.activity().getString(R.string.noPubs));
        assertNotNull(none);
        AppDriver.press(none, AlertDialog.BUTTON_POSITIVE);

        seed(app);
        app.tap(R.id.pubsbutton);
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.pubtip)));
        AppDriver.closeDialogs();
        assertEquals("2 Pubs", app.text(R.id.title));
        RecyclerView rv = rows(app, R.id.pubList);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Anchor", row(rv, 0, R.id.pub).getText().toString());
        assertEquals("0", row(rv, 0, R.id.beerCount).getText().toString());
        assertEquals("Red Lion", row(rv, 1, R.id.pub).getText().toString());
        assertEquals("2", row(rv, 2, R.id.beerCount).getText().toString());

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
    }

    @Test
    public void pubDetailRenamesMovesEditsMapsAndDeletes() {
        AppDriver app = new AppDriver().start();
        seed(app);
        app.tap(R.id.pubsbutton);
        AppDriver.closeDialogs();
        AppDriver.tap(row(rows(app, R.id.pubList), 2, R.id.pub));
        assertEquals("The Crown", app.text(R.id.name));
        assertEquals("51.5", app.text(R.id.latitude));
        assertEquals("Best GPS confidence radius: 20m", app.text(R.id.confidence));
        assertEquals("2 beers first sampled here. (tap to view)", app.text(R.id.pubs));

        app.tap(R.id.mapButton);
        Intent map = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:51.5,-0.1?q=51.5,-0.1(saved location for The Crown)", map.getData().toString());

        app.tap(R.id.editButton);
        AppDriver.type(app.view(R.id.name), "Crown Inn");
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
        app.tap(R.id.saveButton);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.pubNameChangeWarning)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", app.query("select count(*) from publist where name='Anchor Inn'"));

        AppDriver.tap(row(rows(app, R.id.pubList), 0, R.id.pub));
        assertEquals("Anchor Inn", app.text(R.id.name));
        app.tap(R.id.deleteButton);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.pubDelWarning)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", app.query("select count(*) from publist where name='Anchor Inn'"));
        assertEquals("1", app.query("select count(*) from publist"));
    }

    @Test
    public void pubCountShowsItsBeers() {
        AppDriver app = new AppDriver().start();
        seed(app);
        app.tap(R.id.pubsbutton);
        AppDriver.closeDialogs();
        AppDriver.tap(row(rows(app, R.id.pubList), 2, R.id.beerCount));
        assertEquals("Beers sampled at The Crown", app.text(R.id.title));
        RecyclerView rv = app.view(R.id.beerList);
        assertEquals(3, rv.getAdapter().getItemCount()); // a header and the two beers
    }
}
