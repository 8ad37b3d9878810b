/*
 * Drives the running app through AppDriver against a SQLite database seeded with raw SQL, and
 * checks what the front screen shows and where its taps lead. Each test taps the home button to
 * reach the front screen, then reads the visible TextViews back with texts, find and lines.
 * activeTab reads which tab carries the active background, and tab taps one and returns the slide
 * animation it set. The later tests chain quick-list popups and back presses, so each step depends
 * on the screens opened before it.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The front screen (stats, year list, new lists), the empty screen, quick lists and back navigation. */
@RunWith(RobolectricTestRunner.class)
public class FrontTest {

    /** Two breweries and three beers: Alpha Ale rated 9 and Beta Bitter rated 3 sampled, Beta Stout not. */
    private static AppDriver seeded() {
        AppDriver app = new AppDriver().start();
        long now = System.currentTimeMillis();
        // Both stamps are epoch milliseconds stored as text, an hour apart. Beta and Stout are
        // added at t2, so they are the newest brewery and the newest beer.
        String t1 = Long.toString(now - 3600000), t2 = Long.toString(now);
        app.db().execSQL("insert into brewery(id,name,sort,town,added) values(1,'Alpha Brewery','Alpha Brewery','Leeds',?),(2,'Beta Brewing','Beta Brewing','York',?)", new Object[] {t1, t2});
        // Ale was sampled at t2 and Bitter at t1, so Ale heads the sampled list. Stout has sampled
        // 0, rating -1 and an empty date_sampled.
        app.db().execSQL("insert into beer(id,name,sort,abv,breweryid,sampled,rating,date_sampled,added) values"
                + "(1,'Ale','Ale',4.5,1,1,9,?,?),(2,'Bitter','Bitter',3.8,2,1,3,?,?),(3,'Stout','Stout',5,2,0,-1,'',?)",
                new Object[] {t2, t1, t1, t1, t2});
        return app;
    }

    private static List<TextView> texts(View v, List<TextView> found) {
        // The walk is pre-order, so found follows layout order. Only each TextView's own
        // visibility is checked, so a visible TextView inside a hidden group is still collected.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) found.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** The visible text view under root whose text contains part. */
    private static TextView find(View root, String part) {
        // Returns the first match in that order, or null when there is none; the assertNull checks
        // rely on the null.
        for (TextView t : texts(root, new ArrayList<>())) if (t.getText().toString().contains(part)) return t;
        return null;
    }

    /** The beer row holding this text. */
    private static View row(TextView t) {
        // Precondition: t must sit inside a view with id beerline. The loop climbs through the
        // parents until it reaches that view.
        View v = t;
        while (v.getId() != R.id.beerline) v = (View) v.getParent();
        return v;
    }

    private static View content(AppDriver app) {
        return app.view(R.id.contentWrapper);
    }

    private static int activeTab(AppDriver app) {
        LinearLayout bar = app.view(R.id.tabWrapper);
        int active = -1;
        for (int i = 0; i < bar.getChildCount(); i++) {
            // A tab counts as active when its background was inflated from R.drawable.activetab.
            if (shadowOf(bar.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.activetab) {
                // Fails if a second tab is active too. When no tab is active the result stays -1.
                assertEquals(-1, active);
                active = i;
            }
        }
        return active;
    }

    private static String dialogTitle() {
        Dialog d = AppDriver.topDialog();
        // A dialog must be showing; its title view is read as plain text.
        assertNotNull(d);
        return ((TextView) d.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void statsShowCountsAndRatingBandsThatOpenTheirBeers() {
        AppDriver app = seeded();
        app.tap(R.id.homeButton);
        // Five tabs are built when sampling is shown. Tabs 0 to 4 are tapped below in this order:
        // stats, annual totals, recently sampled, recently added beers and recently added
        // breweries.
        assertEquals(5, ((LinearLayout) app.view(R.id.tabWrapper)).getChildCount());
        assertEquals(0, activeTab(app));
        assertNotNull(find(content(app), "Sampled 2 beers from 2 breweries"));
        assertNotNull(find(content(app), "Database contains 3 beers and 2 breweries"));
        TextView band = find(content(app), "9/10: 1 beer");
        assertNotNull(band);
        // The 9/10 band must have a ColorDrawable background of this colour. The colour is
        // converted with the activity's own colourToInt, so both sides use the same parsing.
        assertEquals(app.activity().colourToInt("#ffbe01"), ((android.graphics.drawable.ColorDrawable) band.getBackground()).getColor());
        assertNotNull(find(content(app), "3/10: 1 beer"));

        // A rating band can be tapped and opens the beers with that rating. The row tap then opens
        // a dialog for the chosen beer.
        AppDriver.tap(band);
        assertEquals("Beers rated at 9/10", app.text(R.id.title));
        AppDriver.tap(row(find(content(app), "Alpha Brewery Ale")));
        assertTrue(dialogTitle().contains("Ale"));
    }

    /** Taps tab i; gives the animation the content starts with. */
    private static Animation tab(AppDriver app, int i) {
        ((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(i).performClick();
        // Read before idling, so the result is the animation the click set on the content.
        Animation slide = content(app).getAnimation();
        AppDriver.idle();
        return slide;
    }

    /** The visible texts of the content in screen order, from the first that contains start. */
    private static String lines(AppDriver app) {
        StringBuilder b = new StringBuilder();
        // Every visible text is joined with '|'. The tests compare indexOf positions in this
        // string to check row order.
        for (TextView t : texts(content(app), new ArrayList<>())) b.append(t.getText()).append('|');
        return b.toString();
    }

    @Test
    public void yearListAndNewListsShowNewestFirstAndOpenTheirRows() {
        AppDriver app = seeded();
        app.tap(R.id.homeButton);
        MainActivity a = app.activity();
        // Moving from tab 0 to a higher tab slides the content in from the right.
        assertEquals(a.slideInFromRight, tab(app, 1));
        assertEquals(1, activeTab(app));
        assertEquals("Annual totals", app.text(R.id.title));
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        String text = app.text(R.id.text);
        // The totals begin with the current calendar year, since both seeded stamps lie close to
        // the current time.
        assertTrue(text, text.startsWith(year + ": sampled 2 new beers"));
        // Three beers and two breweries were added, but only two beers were sampled.
        assertTrue(text, text.contains("Sampled new beers from 2 different breweries in total.\nAdded 3 new beers and 2 new breweries."));

        tab(app, 2);
        assertEquals("Recently sampled beers", app.text(R.id.title));
        String l = lines(app);
        assertTrue(l, l.indexOf("Alpha Brewery Ale") < l.indexOf("Beta Brewing Bitter"));
        // Stout was never sampled, so it must not appear in this list at all.
        assertNull(find(content(app), "Stout"));
        // tapping the same tab again slides it in from the left
        assertEquals(a.slideInFromLeft, tab(app, 2));
        AppDriver.tap(row(find(content(app), "Beta Brewing Bitter")));
        assertTrue(dialogTitle().contains("Bitter"));
        AppDriver.closeDialogs();

        tab(app, 3);
        assertEquals("Recently added beers", app.text(R.id.title));
        l = lines(app);
        // Stout was added at t2 and comes first. Bitter and Ale share t1, and the test expects
        // Bitter ahead of Ale.
        assertTrue(l, l.indexOf("Stout") < l.indexOf("Bitter") && l.indexOf("Bitter") < l.indexOf("Ale"));

        tab(app, 4);
        assertEquals(4, activeTab(app));
        assertEquals("Recently added breweries", app.text(R.id.title));
        l = lines(app);
        // Brewery rows show the name, the town and an opening bracket. Beta was added later, so it
        // comes first.
        assertTrue(l, l.indexOf("Beta Brewing, York [") < l.indexOf("Alpha Brewery, Leeds ["));
        AppDriver.tap(find(content(app), "Beta Brewing"));
        // Tapping a brewery row opens that brewery's screen.
        assertEquals("Beta Brewing", app.text(R.id.breweryName));
    }

    @Test
    public void emptyDatabaseShowsTheNoDataScreen() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.homeButton);
        // With no data the no-data layout is shown and no tabs are built.
        assertNotNull(app.activity().findViewById(R.id.noDataLayout));
        assertEquals(0, ((LinearLayout) app.view(R.id.tabWrapper)).getChildCount());
        // nothing viewed or rated yet: the quick-list menu offers nothing
        app.view(R.id.homeButton).performLongClick();
        for (int id : new int[] {R.id.recent, R.id.viewed, R.id.favourites}) assertEquals(View.GONE, AppDriver.in(AppDriver.topDialog(), id).getVisibility());
    }

    @Test
    public void withoutSampledTheTicksTabIsLeftOutAndStatsCountEveryBeer() {
        // The preference is committed through the first activity and read by a fresh launch, so
        // the front screen is built without its sampled parts.
        seeded().activity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("show_beer_sampled", false).commit();
        AppDriver app = new AppDriver().launch();
        app.tap(R.id.homeButton);
        // There is one tab fewer, so the indices shift and the breweries list becomes tab 3.
        assertEquals(4, ((LinearLayout) app.view(R.id.tabWrapper)).getChildCount());
        // No visible text containing "Sampled" may remain in the content.
        assertNull(find(content(app), "Sampled"));
        tab(app, 3);
        assertEquals(3, activeTab(app));
        assertEquals("Recently added breweries", app.text(R.id.title));
        tab(app, 0);
        // Stout, rated -1, makes up the un-rated band, and tapping the band lists it.
        AppDriver.tap(find(content(app), "un-rated: 1 beer"));
        assertEquals("Un-rated beers", app.text(R.id.title));
        assertNotNull(find(content(app), "Beta Brewing Stout"));
    }

    @Test
    public void quickListsOpenRecentMostViewedAndTopRatedBreweries() {
        AppDriver app = seeded();
        // Alpha gets a top rating of 9 for the favourites list, and Beta a view count of 7 for the
        // most-viewed list.
        app.db().execSQL("update brewery set toprated=9 where id=1");
        app.db().execSQL("update brewery set count=7 where id=2");
        app.tap(R.id.homeButton);
        tab(app, 4);
        // Opening Beta once puts it in the recently viewed list used below.
        AppDriver.tap(find(content(app), "Beta Brewing"));

        // A long press on the home button opens the quick-list menu. Later steps open the same
        // menu from headerMenuWrapper and searchbutton.
        app.view(R.id.homeButton).performLongClick();
        Dialog menu = AppDriver.topDialog();
        AppDriver.tap(AppDriver.in(menu, R.id.recent));
        Dialog popup = AppDriver.topDialog();
        assertEquals("Recently viewed breweries", ((TextView) AppDriver.in(popup, R.id.headerText)).getText().toString());
        assertEquals("Beta Brewing", ((TextView) AppDriver.in(popup, R.id.text0)).getText().toString());
        // Only one brewery has been viewed, so the second slot is hidden.
        assertEquals(View.GONE, AppDriver.in(popup, R.id.text1).getVisibility());

        app.view(R.id.headerMenuWrapper).performLongClick();
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.favourites));
        popup = AppDriver.topDialog();
        // Favourite entries are numbered, with leading spaces before the brewery name.
        assertEquals("   1: Alpha Brewery", ((TextView) AppDriver.in(popup, R.id.text0)).getText().toString());
        AppDriver.tap(AppDriver.in(popup, R.id.text0));
        assertEquals("Alpha Brewery", app.text(R.id.breweryName));
        // Choosing an entry opens that brewery and dismisses the popup.
        assertTrue(!popup.isShowing());

        app.view(R.id.searchbutton).performLongClick();
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.viewed));
        popup = AppDriver.topDialog();
        assertEquals("Most viewed breweries", ((TextView) AppDriver.in(popup, R.id.headerText)).getText().toString());
        AppDriver.tap(AppDriver.in(popup, R.id.text0));
        // Beta's count of 7 puts it first in the most-viewed list.
        assertEquals("Beta Brewing", app.text(R.id.breweryName));
    }

    @Test
    public void backReturnsThroughScreensSkippingDeletedBreweriesAndRecreateRestores() {
        AppDriver app = seeded();
        app.tap(R.id.homeButton);
        tab(app, 4);
        AppDriver.tap(find(content(app), "Beta Brewing"));
        app.view(R.id.homeButton).performLongClick();
        // This recent popup is opened, but nothing in it is chosen.
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.recent));
        // Alpha's count is raised to 5 so that it heads the most-viewed list opened next.
        app.db().execSQL("update brewery set count=5 where id=1");
        app.view(R.id.homeButton).performLongClick();
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.viewed));
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.text0));
        assertEquals("Alpha Brewery", app.text(R.id.breweryName));

        // an open search takes the first back
        app.tap(R.id.searchbutton);
        // Back is pressed on the activity directly, not through a key event.
        app.activity().onBackPressed();
        AppDriver.idle();
        assertEquals(View.GONE, app.view(R.id.searchWrapper).getVisibility());
        assertEquals("Alpha Brewery", app.text(R.id.breweryName));

        // Beta, deleted since, is skipped: back lands on the brewery tab of the front screen
        app.db().execSQL("delete from brewery where id=2");
        app.activity().onBackPressed();
        AppDriver.idle();
        assertEquals(4, activeTab(app));
        assertEquals("Recently added breweries", app.text(R.id.title));

        // Recreating the activity must bring back the same tab and title, so the front screen
        // state has to survive recreation.
        app.controller.recreate();
        AppDriver.idle();
        assertEquals(4, activeTab(app));
        assertEquals("Recently added breweries", app.text(R.id.title));

        app.activity().onBackPressed();
        AppDriver.idle();
        // Back from a non-zero tab first returns to tab 0, and only the next back finishes the
        // activity.
        assertEquals(0, activeTab(app));
        app.activity().onBackPressed();
        AppDriver.idle();
        assertTrue(app.activity().isFinishing());
    }
}
