package org.galsabex.galsabex2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Beers on a brewery page: editor, popup, photo, rating and sampling. */
@RunWith(RobolectricTestRunner.class)
public class BeerTest {
    AppDriver app;
    MainActivity a;

    /** A fresh install with two breweries; the first one's page is opened through the A-Z list. */
    private void breweryPage() {
        app = new AppDriver().start();
        a = app.activity();
        a.dbh.execSQL("insert into brewery(id,name,sort) values(1,'Bree Brewery','Bree Brewery'),(2,'Other Ales','Other Ales')");
        app.tap(R.id.azbutton);
        GridView grid = AppDriver.topDialog().findViewById(R.id.gridview1);
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        AppDriver.idle();
        AppDriver.tap(a.azItems.get(0));
    }

    private Dialog editor() {
        for (Dialog d : AppDriver.dialogs()) if (d.findViewById(R.id.abvwrapper) != null && d.findViewById(R.id.savebutton) != null) return d;
        return null;
    }

    private <T extends View> T ed(int id) {
        return AppDriver.in(editor(), id);
    }

    private void set(int id, String text) {
        AppDriver.type(ed(id), text);
    }

    private static void pick(Spinner s, String item) {
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).toString().equals(item)) s.setSelection(i);
        assertEquals(item, s.getSelectedItem().toString());
        AppDriver.idle();
    }

    private String q(String sql, String... args) {
        return app.query(sql, args);
    }

    /** The list row showing this beer name on the brewery page. */
    private View row(String name) {
        RecyclerView rv = a.findViewById(R.id.beerList);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView n = rv.getChildAt(i).findViewById(R.id.name);
            if (n != null && n.getText().toString().contains(name)) return rv.getChildAt(i).findViewById(R.id.beerline);
        }
        return null;
    }

    @Test
    public void addBeerWithEveryFieldSavesAndShowsIt() {
        breweryPage();
        a.show_beer_ud1 = true;
        app.tap(R.id.addBeerFloater);
        assertNotEquals(View.VISIBLE, ed(R.id.savebutton).getVisibility());
        set(R.id.name, "Gold Star");
        assertEquals("Gold Star", ((TextView) ed(R.id.sortname)).getText().toString());
        set(R.id.sortname, "Star, Gold");
        set(R.id.abv, "4.5");
        set(R.id.aka, "GS");
        set(R.id.style, "Golden Ale");
        pick(ed(R.id.regularity), "regular");
        pick(ed(R.id.container), "bottle conditioned");
        assertEquals(View.VISIBLE, ed(R.id.sedimentwrapper).getVisibility());
        pick(ed(R.id.sediment), "yes");
        AppDriver.tap(ed(R.id.newContainer));
        assertEquals(View.VISIBLE, ed(R.id.containerwrapper2).getVisibility());
        pick(ed(R.id.container2), "other container");
        assertEquals(View.VISIBLE, ed(R.id.otherContainer2).getVisibility());
        set(R.id.otherContainer2, "firkin");
        set(R.id.colourText, "amber");
        AppDriver.tap(ed(R.id.hazy));
        AppDriver.tap(ed(R.id.sampled));
        assertEquals(View.VISIBLE, ed(R.id.showIfSampled).getVisibility());
        AppDriver.tap(ed(R.id.datesampled));
        AlertDialog picker = AppDriver.dialog("Set date sampled");
        ((DatePicker) picker.findViewById(R.id.newdatepicker)).updateDate(2024, 2, 5);
        AppDriver.press(picker, AlertDialog.BUTTON_POSITIVE);
        assertTrue(((TextView) ed(R.id.datesampled)).getText().toString().contains("March 5th, 2024"));
        pick(ed(R.id.ratingInteger), "8");
        set(R.id.wheresampled, "The Crown");
        set(R.id.notes, "Nice");
        set(R.id.ud1, "extra");
        AppDriver.tap(ed(R.id.isCollab));
        set(R.id.collaboration1, "Other Ales,");
        AppDriver.tap(ed(R.id.savebutton));
        assertNull(editor());

        assertEquals("Gold Star|Star, Gold|4.5|GS|Golden Ale|regular|bottle conditioned\u00ACfirkin|yes|amber|1|1|8.0|The Crown|Nice|extra|2",
                q("select name||'|'||sort||'|'||abv||'|'||aka||'|'||style||'|'||regularity||'|'||container||'|'||sediment||'|'||colour"
                        + "||'|'||hazy||'|'||sampled||'|'||rating||'|'||where_sampled||'|'||notes||'|'||ud1||'|'||collaboration1Id from beer"));
        assertTrue(q("select date_sampled from beer").startsWith("1709"));
        assertEquals(8.0, Double.parseDouble(q("select average_rating from brewery where id=1")), 0);
        assertEquals(8.0, Double.parseDouble(q("select average_rating from brewery where id=2")), 0);
        assertEquals("2024", q("select first_sampled from brewery where id=1"));
        assertNotNull(row("Gold Star"));
        assertEquals("Sampled (1)", a.breweryTabs.sampledText.getText().toString());
    }
}
