/*
 * Checks the search panel through Robolectric: searching breweries, beers or places, and splitting
 * brewery results into open and closed. It also covers start-of-name matching when the preferences
 * ask for it, closing the panel in several ways, and rerunning a past search from the history
 * spinner. Each test seeds breweries and beers straight into the database. The search helper then
 * opens the panel, closes any dialogs, picks the kind and types the text.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching breweries, beers and places, and picking a past search from the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Alpha Brewery (Leeds, open), Old Alpha Works (Alphington, closed), Beta Brewing (York) with Alphabet Stout. */
    private static AppDriver seeded(AppDriver app) {
        // currently_brewing 0 puts Old Alpha Works among the closed results, and the other two
        // breweries are open.
        app.db().execSQL("insert into brewery(id,name,sort,town,currently_brewing) values(1,'Alpha Brewery','Alpha Brewery','Leeds',1),"
                + "(2,'Old Alpha Works','Old Alpha Works','Alphington',0),(3,'Beta Brewing','Beta Brewing','York',1)");
        // Alphabet Stout's rating 8 is what results show as 8/10.
        app.db().execSQL("insert into beer(id,name,sort,abv,breweryid,rating) values(1,'Ale','Ale',4.5,1,-1),(2,'Alphabet Stout','Alphabet Stout',5,3,8)");
        return app;
    }

    private static String child(AppDriver app, int list, int i) {
        return ((TextView) ((LinearLayout) app.view(list)).getChildAt(i)).getText().toString();
    }

    private static int count(AppDriver app, int list) {
        LinearLayout l = app.view(list);
        // A hidden result list counts as empty, whatever children it still holds.
        return l.getVisibility() == View.VISIBLE ? l.getChildCount() : 0;
    }

    private static void search(AppDriver app, int radio, String text) {
        app.tap(R.id.searchbutton);
        AppDriver.closeDialogs();
        app.tap(radio);
        AppDriver.type(app.view(R.id.searchString), text);
    }

    private static void assertClosed(AppDriver app) {
        // Closed means the panel is hidden, the header menu is back, the header is fully opaque
        // and the filter is enabled again, the reverse of what opening sets.
        assertEquals(View.GONE, app.view(R.id.searchWrapper).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.headerMenuWrapper).getVisibility());
        assertEquals(1f, app.view(R.id.header).getAlpha(), 0);
        assertTrue(app.view(R.id.filter).isEnabled());
    }

    @Test
    public void searchListsOpenAndClosedBreweriesBeersAndPlacesAndOpensThem() {
        AppDriver app = seeded(new AppDriver().start());
        app.tap(R.id.searchbutton);
        assertEquals(View.VISIBLE, app.view(R.id.searchWrapper).getVisibility());
        assertEquals(View.GONE, app.view(R.id.headerMenuWrapper).getVisibility());
        assertFalse(app.view(R.id.filter).isEnabled());
        // Opening dims the header to 0.3 and the content to 0.5, and disables the filter while the
        // panel is up.
        assertEquals(0.3f, app.view(R.id.header).getAlpha(), 0.01);
        assertEquals(0.5f, app.view(R.id.contentWrapper).getAlpha(), 0.01);

        AppDriver.type(app.view(R.id.searchString), "alpha");
        // "alpha" matches both breweries with Alpha anywhere in their name, and Old Alpha Works is
        // counted as closed.
        assertEquals("found 2 (1 open, 1 closed)", app.text(R.id.searchResultCount));
        assertEquals("Alpha Brewery, Leeds", child(app, R.id.openSearchResults, 0));
        assertEquals("Old Alpha Works, Alphington", child(app, R.id.closedSearchResults, 0));
        assertEquals(View.VISIBLE, app.view(R.id.closedSearchResultsTitle).getVisibility());
        AppDriver.tap(((LinearLayout) app.view(R.id.openSearchResults)).getChildAt(0));
        assertClosed(app);
        assertEquals("Alpha Brewery", app.text(R.id.breweryName));

        // The helper reopens the panel from the brewery page and switches to beers, where only
        // Alphabet Stout matches.
        search(app, R.id.searchbeer, "alpha");
        assertEquals("found 1", app.text(R.id.searchResultCount));
        assertEquals("Alphabet Stout (Beta Brewing) 8/10", child(app, R.id.openSearchResults, 0));
        AppDriver.tap(((LinearLayout) app.view(R.id.openSearchResults)).getChildAt(0));
        assertClosed(app);
        Dialog beer = AppDriver.topDialog();
        assertEquals("Beta Brewing Alphabet Stout", ((TextView) beer.findViewById(R.id.title)).getText().toString());
        beer.dismiss();

        search(app, R.id.searchplace, "yor");
        assertEquals("York, Beta Brewing", child(app, R.id.openSearchResults, 0));
        AppDriver.tap(((LinearLayout) app.view(R.id.openSearchResults)).getChildAt(0));
        assertEquals("Beta Brewing", app.text(R.id.breweryName));
        // The last kind used is kept in preferences under searchWhat, here "place".
        assertEquals("place", app.activity().getPreferences(Context.MODE_PRIVATE).getString("searchWhat", ""));
    }

    @Test
    public void searchMatchesFromTheStartWhenSetAndDoneBackOrCloseIconCloseIt() {
        AppDriver app = seeded(new AppDriver().start());
        app.activity().getPreferences(Context.MODE_PRIVATE).edit()
                .putBoolean("brewery_search_beginning", true).putBoolean("beer_search_beginning", true).commit();
        // A new driver is launched after the flags are committed, and the searches below match
        // only from the start of a name.
        app = new AppDriver().launch();
        search(app, R.id.searchbrewery, "alpha");
        // "alpha" now matches Alpha Brewery only, since Old Alpha Works begins with Old.
        assertEquals("found 1 (1 open, 0 closed)", app.text(R.id.searchResultCount));
        assertEquals(0, count(app, R.id.closedSearchResults));
        ((EditText) app.view(R.id.searchString)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idle();
        assertClosed(app);

        search(app, R.id.searchbeer, "stout");
        // "stout" is inside Alphabet Stout but not at its start, so no beer is found.
        assertEquals("found 0", app.text(R.id.searchResultCount));
        assertEquals(0, count(app, R.id.openSearchResults));
        app.activity().onBackPressed();
        AppDriver.idle();
        assertClosed(app);

        search(app, R.id.searchbeer, "alpha");
        assertEquals(1, count(app, R.id.openSearchResults));
        ArrayList<View> close = new ArrayList<>();
        // The close icon is found by its content description. Tapping it also empties the search
        // box.
        app.view(R.id.searchWrapper).findViewsWithText(close, "Close search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        AppDriver.tap(close.get(0));
        assertClosed(app);
        assertEquals("", app.text(R.id.searchString));
    }

    @Test
    public void pickingAPastSearchFillsTheBoxSelectsItsKindAndRunsIt() {
        AppDriver app = seeded(new AppDriver().start());
        search(app, R.id.searchbeer, "alpha");
        app.activity().onBackPressed();
        search(app, R.id.searchbrewery, "beta");
        app.activity().onBackPressed();
        AppDriver.idle();

        // The two searches above, each closed by back, leave history to choose from.
        app.tap(R.id.searchbutton);
        AppDriver.closeDialogs();
        assertEquals(View.VISIBLE, app.view(R.id.refreshSearch).getVisibility());
        app.tap(R.id.refreshSearch);
        Spinner spinner = app.view(R.id.searchSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, app.view(R.id.searchString).getVisibility());
        // oldest first: the newest search is the last row
        assertEquals("beta", spinner.getItemAtPosition(12));
        assertEquals("alpha", spinner.getItemAtPosition(11));
        // Choosing the "alpha" entry refills the box, re-checks the beer kind that search used and
        // reruns it.
        spinner.setSelection(11);
        AppDriver.idle();
        // The window focus change is sent by hand, and after it the spinner is hidden and the text
        // box is back.
        spinner.onWindowFocusChanged(true);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("alpha", app.text(R.id.searchString));
        assertTrue(((RadioButton) app.view(R.id.searchbeer)).isChecked());
        assertEquals("Alphabet Stout (Beta Brewing) 8/10", child(app, R.id.openSearchResults, 0));
    }
}
