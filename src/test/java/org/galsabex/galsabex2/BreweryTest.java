/*
 * Exercises breweries through AppDriver on an app freshly started for each test instance. Rows are
 * inserted straight into the database with ContentValues. The tests then drive and check the A-Z
 * dialog, the brewery editor, the brewery page tabs and beer list, the details tab and the country
 * filter. names() renders the beer adapter's rows that are not headers as a name followed by an
 * index, so one string checks both order and numbering. Some tests set activity fields or add a
 * database trigger to reach branches that normal input can't reach.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Breweries: A–Z list, brewery editor, brewery page, details and country filter. */
@RunWith(RobolectricTestRunner.class)
public class BreweryTest {

    /**
     * Made once per test, since JUnit creates a new instance for each test method.
     */
    private final AppDriver app = new AppDriver().start();

    private long brewery(String name, String country, int brewing) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("sort", name);
        v.put("country", country);
        v.put("currently_brewing", brewing);
        // Returns the new row id, or -1 if the insert fails; the tests pass it on to show() and to
        // queries.
        return app.db().insert("brewery", null, v);
    }

    private void beer(long breweryId, String name, String regularity, int sampled, float rating) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("sort", name);
        v.put("breweryid", breweryId);
        v.put("regularity", regularity);
        v.put("sampled", sampled);
        // The rating is stored as given; the tests pass -1 for unrated beers.
        v.put("rating", rating);
        app.db().insert("beer", null, v);
    }

    private MainActivity.BeerAdapter adapter() {
        return (MainActivity.BeerAdapter) ((RecyclerView) app.view(R.id.beerList)).getAdapter();
    }

    private String names() {
        StringBuilder s = new StringBuilder();
        MainActivity.BeerAdapter a = adapter();
        // Headers are skipped, and each beer adds its name directly followed by its index, so
        // 'Beer 9' at index 1 gives 'Beer 91;'.
        for (int i = 0; i < a.getItemCount(); i++) if (!a.get(i).isHeader) s.append(a.get(i).name).append(a.get(i).index).append(';');
        return s.toString();
    }

    private String tab(int n) {
        View t = ((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(n);
        // A hidden tab reads as '-', so a missing tab still gives a string that can be compared.
        return t.getVisibility() == View.VISIBLE ? ((TextView) t.findViewById(R.id.tabText)).getText().toString() : "-";
    }

    private void show(long id) {
        // Opens the brewery page directly, with the three trailing arguments as zeros.
        app.activity().showBrewery((int) id, 0, 0, 0);
        AppDriver.idle();
    }

    @Test
    public void azListSeparatesOpenAndClosedFiltersAndOpensBrewery() {
        brewery("Bath Ales", "UK", 0);
        brewery("Butcombe", "UK", 1);
        brewery("Cotleigh", "UK", 1);
        app.tap(R.id.azbutton);
        GridView grid = AppDriver.topDialog().findViewById(R.id.gridview1);
        // The grid has one cell per starting letter, here B and C.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("B", grid.getAdapter().getItem(0));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppDriver.idle();
        LinearLayout open = app.view(R.id.openBreweriesLines), closed = app.view(R.id.closedBreweriesLines);
        assertEquals(1, open.getChildCount());
        assertEquals(1, closed.getChildCount());
        // Lines read 'name, country'; Bath Ales, which isn't brewing, is listed among the closed
        // breweries.
        assertEquals("Butcombe, UK", ((TextView) open.getChildAt(0)).getText().toString());
        AppDriver.type(app.view(R.id.filter), "bath");
        // The filter text 'bath' hides lines that don't match, in both lists.
        assertEquals(View.GONE, open.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, closed.getChildAt(0).getVisibility());
        AppDriver.tap(closed.getChildAt(0));
        // Tapping a line opens that brewery's page.
        assertEquals("Bath Ales", app.text(R.id.breweryName));
    }

    @Test
    public void addBreweryChecksFieldsThenSavesAndOpensIt() {
        brewery("Otter", "UK", 1);
        app.tap(R.id.addBreweryFloater);
        Dialog d = AppDriver.topDialog();
        AppDriver.type(AppDriver.in(d, R.id.name), "Otter");
        // Moving focus off the name runs the duplicate check, which finds the existing Otter.
        AppDriver.in(d, R.id.town).requestFocus();
        AppDriver.idle();
        // Declining the existing-brewery question clears the name field.
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.breweryExists)), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", ((TextView) AppDriver.in(d, R.id.name)).getText().toString());
        AppDriver.type(AppDriver.in(d, R.id.name), "  New   Mill ");
        // The title is the name trimmed, with runs of spaces collapsed to one.
        assertEquals("New Mill", ((TextView) AppDriver.in(d, R.id.title)).getText().toString());
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        // Each failed check shows its own dialog and leaves the editor open: first an empty
        // country, then a URL without a scheme.
        AppDriver.dialog(app.activity().getString(R.string.countryEmptyError)).dismiss();
        AppDriver.type(AppDriver.in(d, R.id.country), "UK");
        AppDriver.type(AppDriver.in(d, R.id.url), "www.mill.example");
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        AppDriver.dialog(app.activity().getString(R.string.urlError)).dismiss();
        AppDriver.type(AppDriver.in(d, R.id.url), "https://mill.example");
        AppDriver.type(AppDriver.in(d, R.id.town), "Totnes");
        AppDriver.type(AppDriver.in(d, R.id.phone), "0123");
        // The trigger makes every brewery insert abort, forcing the save's error path: no row is
        // written, an error dialog shows and no transaction is left open.
        app.db().execSQL("create trigger fail before insert on brewery begin select raise(abort,'full'); end");
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        assertEquals("0", app.query("select count(*) from brewery where sort=?", "New Mill"));
        AppDriver.dialog(app.activity().getString(R.string.breweryUpdateError)).dismiss();
        assertTrue(!app.activity().dbh.inTransaction());
        app.db().execSQL("drop trigger fail");
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        assertTrue(!d.isShowing());
        // The saved row has count 1, and the page then shows the new brewery.
        assertEquals("New Mill|Totnes|UK|https://mill.example|0123|1",
                app.query("select name||'|'||town||'|'||country||'|'||website||'|'||telephone||'|'||count from brewery where sort='New Mill'"));
        assertEquals("New Mill", app.text(R.id.breweryName));
    }

    @Test
    public void editClosesRedirectsAndDeletesBrewery() {
        long other = brewery("Other", "UK", 1);
        long id = brewery("Closing", "UK", 1);
        beer(id, "Kept", "regular", 1, 3f);
        beer(id, "Unsampled", "regular", 0, -1f);
        show(id);
        app.tap(R.id.editbrewerybutton);
        Dialog d = AppDriver.topDialog();
        AppDriver.type(AppDriver.in(d, R.id.notes), "line one\nline two");
        // Unticking currently brewing asks a question first; accepting it marks the sampled beer
        // dead and drops the unsampled one, as the query below shows.
        AppDriver.tap(AppDriver.in(d, R.id.currentlyBrewing));
        AppDriver.press(AppDriver.dialog("Question"), AlertDialog.BUTTON_POSITIVE);
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        // Line breaks in notes are stored as '||'.
        assertEquals("0|line one||line two", app.query("select currently_brewing||'|'||notes from brewery where id=?", "" + id));
        assertEquals("Kept dead", app.query("select group_concat(name||' '||regularity) from beer where breweryid=?", "" + id));

        app.tap(R.id.editbrewerybutton);
        d = AppDriver.topDialog();
        AppDriver.tap(AppDriver.in(d, R.id.redirect));
        AutoCompleteTextView target = AppDriver.in(d, R.id.redirectName);
        // Redirect suggestions read 'name (country) [id]', and item 1 is Other.
        assertEquals("Other (UK) [" + other + "]", target.getAdapter().getItem(1));
        AppDriver.type(target, (String) target.getAdapter().getItem(1));
        AppDriver.tap(AppDriver.in(d, R.id.savebutton));
        assertEquals("" + other, app.query("select redirect from brewery where id=?", "" + id));
        // Saving a redirect moves the page to the target brewery.
        assertEquals("Other", app.text(R.id.breweryName));

        app.activity().editBrewery((int) id, false); // the redirect button on the target's info tab
        d = AppDriver.topDialog();
        AppDriver.tap(AppDriver.in(d, R.id.deleteButton));
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.deleteBrewery)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", app.query("select count(*) from brewery where id=?", "" + id));
        // Deleting a brewery removes its beers as well.
        assertEquals("0", app.query("select count(*) from beer where breweryid=?", "" + id));
    }

    @Test
    public void breweryPageTabsListAndRatingFilter() {
        long id = brewery("Tabs", "UK", 1);
        beer(id, "Beer 10", "regular", 1, 9f);
        beer(id, "Beer 9", "regular", 1, 2f);
        beer(id, "Winter", "seasonal", 0, -1f);
        beer(id, "Gone", "dead", 0, -1f);
        beer(id, "Blank", "", 0, -1f);
        show(id);
        assertEquals("1", app.query("select count from brewery where id=?", "" + id));
        assertEquals("All beers (5)", tab(1));
        assertEquals("Sampled (2)", tab(2));
        assertEquals("Regular (2)", tab(3));
        assertEquals("Seasonal (1)", tab(4));
        // A beer with a blank regularity and a dead beer both fall under Other beers.
        assertEquals("Other beers (2)", tab(5));
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(1));
        // Indexes count from 1 within the selected tab.
        assertEquals("Beer 91;Beer 102;Blank3;Gone4;Winter5;", names());
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(5));
        assertEquals("Blank1;Gone2;", names());
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(2));
        RecyclerView rv = app.view(R.id.beerList);
        // Measure and layout make the RecyclerView create its first row, which holds the rating
        // filter buttons.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // rating4 keeps only Beer 10, rated 9; tapping rating5 afterwards brings back Beer 9,
        // rated 2.
        AppDriver.tap(rv.getChildAt(0).findViewById(R.id.rating4));
        assertEquals("Beer 101;", names());
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        AppDriver.tap(rv.getChildAt(0).findViewById(R.id.rating5));
        assertEquals("Beer 91;Beer 102;", names());
    }

    @Test
    public void beerFilterBoxNumbersMatchesAndResets() {
        long id = brewery("Many", "UK", 1);
        for (int i = 0; i < 26; i++) beer(id, "Ale " + (char) ('a' + i), "regular", 0, -1f);
        show(id);
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(3));
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(1));
        // Matching only at the start of names, so 'ale c' matches just 'Ale c'.
        app.activity().beer_search_beginning = true;
        AppDriver.type(app.view(R.id.filter), "ale c");
        assertEquals("Ale c1;", names());
        // Two items: the header and the single match.
        assertEquals(2, adapter().getItemCount());
        AppDriver.type(app.view(R.id.filter), "");
        // An empty filter restores all 26 beers plus one header.
        assertEquals(27, adapter().getItemCount());
        assertEquals(3, adapter().get(3).index);
        // Removing the beer at position 2 renumbers the rows after it, so the indexes stay
        // consecutive.
        app.activity().beerAdapter.remove(2, (int) id);
        assertEquals(1, adapter().get(1).index);
        assertEquals(2, adapter().get(2).index);
    }

    @Test
    public void breweryDetailsShowFieldsAndOpenLinks() {
        long id = brewery("Linked", "", 1);
        app.db().execSQL("update brewery set website='https://linked.example',telephone='0123',email='a@b.example',quaffale=42,ud1='x||y' where id=?", new Object[] {id});
        app.db().execSQL("update brewery set ratebeer='https://rb.example/1' where id=?", new Object[] {id});
        // Enables the optional ud1 and ratebeer rows on the details tab.
        app.activity().show_brewery_ud1 = true;
        app.activity().show_brewery_ratebeer = true;
        show(id);
        String first = app.text(R.id.firstDetails);
        assertTrue(first, first.contains("currently brewing: yes"));
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(0));
        // With lastTabTapped set, tapping tab 0 again must still show the same details text.
        app.activity().lastTabTapped = 1;
        AppDriver.tap(((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(0));
        assertEquals(first, app.text(R.id.firstDetails));
        assertEquals("x\ny", app.text(R.id.ud1text));
        app.tap(R.id.link);
        Intent i = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://linked.example", i.getAction() + " " + i.getData());
        app.tap(R.id.quaffale);
        // The quaffale id 42 is appended to a fixed address.
        assertEquals("http://quaffale.org.uk/php/brewery/42", shadowOf(app.activity()).getNextStartedActivity().getData().toString());
        app.tap(R.id.ratebeer);
        assertEquals("https://rb.example/1", shadowOf(app.activity()).getNextStartedActivity().getData().toString());
        app.tap(R.id.callLink);
        i = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:0123", i.getAction() + " " + i.getData());
        app.tap(R.id.emailLink);
        i = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:a@b.example", i.getAction() + " " + i.getData());
    }

    @Test
    public void countryFilterLimitsListsAndClears() {
        brewery("Alpha", "UK", 1);
        brewery("Bravo", "Belgium", 1);
        app.tap(R.id.mapbutton);
        AlertDialog d = (AlertDialog) AppDriver.topDialog();
        AutoCompleteTextView ac = d.findViewById(R.id.autocomplete);
        assertEquals(2, ac.getAdapter().getCount());
        ac.setText("Belgium");
        // Calls the listener directly with position 0; the text set just before decides the
        // country.
        ac.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppDriver.idle();
        // The choice is kept in the activity preference countryfilter.
        assertEquals("Belgium", app.activity().getPreferences(Context.MODE_PRIVATE).getString("countryfilter", ""));
        assertEquals(View.VISIBLE, app.view(R.id.filterIndicator).getVisibility());
        assertTrue(app.text(R.id.filterIndicator).contains("Belgium"));
        app.tap(R.id.azbutton);
        GridView grid = AppDriver.topDialog().findViewById(R.id.gridview1);
        assertEquals(1, grid.getAdapter().getCount());
        // With the filter on Belgium, only the B cell remains.
        assertEquals("B", grid.getAdapter().getItem(0));
        AppDriver.closeDialogs();
        app.tap(R.id.mapbutton);
        // The positive button clears the filter, which is then stored as '%'.
        AppDriver.press((AlertDialog) AppDriver.topDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("%", app.activity().getPreferences(Context.MODE_PRIVATE).getString("countryfilter", ""));
        assertEquals(View.GONE, app.view(R.id.filterIndicator).getVisibility());
    }

    @Test
    public void editorDraftIsRestoredOntoItsOwnBrewery() {
        long shown = brewery("Shown", "UK", 1);
        show(shown);
        app.tap(R.id.addBreweryFloater);
        AppDriver.type(AppDriver.in(AppDriver.topDialog(), R.id.name), "Draft");
        // The activity is paused and stopped but not destroyed; a second launch must restore the
        // draft into a new-brewery editor, which shows no delete button.
        app.controller.pause().stop();
        new AppDriver().launch();
        Dialog d = AppDriver.topDialog();
        assertEquals("Draft", ((TextView) AppDriver.in(d, R.id.name)).getText().toString());
        assertEquals(View.GONE, AppDriver.in(d, R.id.deleteButton).getVisibility());
    }
}
