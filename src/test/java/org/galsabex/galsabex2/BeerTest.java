/*
 * Exercises beers on a brewery page from end to end through AppDriver. Each test starts a fresh
 * install, seeds rows with raw SQL through the activity's dbh and opens the first brewery from the
 * A-Z dialog. It then acts through the beer editor, the beer popup and the long-press quick
 * actions. Results are checked on screen and by querying the database directly, including brewery
 * aggregates that the app recomputes after each change, such as average_rating, first_sampled and
 * toprated. Helpers find the editor by its views, pick spinner items by their text and lay out the
 * RecyclerView so that its rows exist before they are searched.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Beers on a brewery page: editor, popup, photo, rating and sampling. */
@RunWith(RobolectricTestRunner.class)
public class BeerTest {
    /**
     * Both are reassigned when a test relaunches the activity, so the helpers always read the
     * current instance.
     */
    AppDriver app;
    MainActivity a;

    /** A fresh install with two breweries; the first one's page is opened through the A-Z list. */
    private void breweryPage(String... sql) {
        // start() accepts the first-run theme dialog and closes the rest, so the A-Z tap below
        // finds no stray dialogs.
        app = new AppDriver().start();
        a = app.activity();
        // Seeded before openBrewery so the A-Z dialog lists them; the extra statements run after
        // this insert, so they can refer to brewery ids 1 and 2.
        a.dbh.execSQL("insert into brewery(id,name,sort) values(1,'Bree Brewery','Bree Brewery'),(2,'Other Ales','Other Ales')");
        for (String s : sql) a.dbh.execSQL(s);
        openBrewery();
    }

    private void openBrewery() {
        app.tap(R.id.azbutton);
        GridView grid = AppDriver.topDialog().findViewById(R.id.gridview1);
        // Without layout the GridView has no item views; populateItems builds them so that
        // performItemClick has a view to click.
        shadowOf(grid).populateItems();
        shadowOf(grid).performItemClick(0);
        AppDriver.idle();
        // azItems is read only after the letter click has filled it; entry 0 is the first brewery
        // line shown.
        AppDriver.tap(a.azItems.get(0));
    }

    private Dialog editor() {
        // The editor must hold both views, so a dialog with only a save button doesn't match; null
        // means the editor has closed.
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
        // Every matching position is selected, so the last duplicate wins; the assertion fails the
        // test when no item has that text.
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
        // Without an explicit measure and layout the RecyclerView has no children under
        // Robolectric; 1080 by 4000 pixels leaves room for every row these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView n = rv.getChildAt(i).findViewById(R.id.name);
            // Matches on a substring because the name view also carries ABV and rating, as in
            // 'Mild 3.2% (9/10)'; the clickable beerline view is returned, not the row itself.
            if (n != null && n.getText().toString().contains(name)) return rv.getChildAt(i).findViewById(R.id.beerline);
        }
        return null;
    }

    // Beers carry a container: Robolectric's spinner calls onItemSelected for setSelection(-1),
    // which an empty container would give (a device ignores it).
    static final String MILD = "insert into beer(id,name,sort,aka,breweryid,abv,sampled,rating,date_sampled,container) values(5,'Mild','Mild','Old M',1,3.2,1,7,'','cask')";
    /**
     * Bitter is unsampled, with ABV 0 and the rating -1000000 that the app stores for not rated,
     * so its popup hides the ABV and rating rows.
     */
    static final String BITTER = "insert into beer(id,name,sort,breweryid,abv,sampled,rating,date_sampled,container,added) values(6,'Bitter','Bitter',1,0,0,-1000000,'','cask','1700000000000')";

    private static void jpeg(OutputStream out) throws Exception {
        // A small real JPEG; the stream is closed here so the whole file is on disk before the app
        // reads it.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Long-press a row, then press one of the quick-action buttons. */
    private void quick(String beer, int button) {
        // In these tests the long-press buttons work as follows: positive marks the beer sampled,
        // negative opens the editor and neutral opens the rating dialog.
        row(beer).performLongClick();
        AppDriver.idle();
        AppDriver.press((AlertDialog) AppDriver.topDialog(), button);
    }

    @Test
    public void addBeerWithEveryFieldSavesAndShowsIt() {
        breweryPage();
        // Turns on the user-defined field so that the editor has its ud1 input.
        a.show_beer_ud1 = true;
        app.tap(R.id.addBeerFloater);
        // The save button starts hidden, and it is tapped later only after a name has been
        // entered.
        assertNotEquals(View.VISIBLE, ed(R.id.savebutton).getVisibility());
        set(R.id.name, "Gold Star");
        // The sort name follows the typed name until it is edited by hand.
        assertEquals("Gold Star", ((TextView) ed(R.id.sortname)).getText().toString());
        set(R.id.sortname, "Star, Gold");
        set(R.id.abv, "4.5");
        set(R.id.aka, "GS");
        set(R.id.style, "Golden Ale");
        pick(ed(R.id.regularity), "regular");
        // Choosing 'bottle conditioned' reveals the sediment question.
        pick(ed(R.id.container), "bottle conditioned");
        assertEquals(View.VISIBLE, ed(R.id.sedimentwrapper).getVisibility());
        pick(ed(R.id.sediment), "yes");
        // Adds a second container row; choosing 'other container' there reveals a text box whose
        // entry replaces the choice in the saved value.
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
        // first_sampled holds the year of the brewery's earliest sampling date.
        assertEquals("2024", q("select first_sampled from brewery where id=1"));
        assertNotNull(row("Gold Star"));
        // The Sampled tab counter updates after the save without leaving the page.
        assertEquals("Sampled (1)", a.breweryTabs.sampledText.getText().toString());
    }

    @Test
    public void editMoveAndDeleteBeer() throws Exception {
        // photo_path is relative to getExternalFilesDir, as the file made next shows; deleting the
        // beer must remove that file too.
        breweryPage(MILD, "update beer set photo_path='5.jpeg' where id=5");
        File pic = new File(a.getExternalFilesDir(null), "5.jpeg");
        jpeg(new FileOutputStream(pic));
        AppDriver.tap(row("Mild"));
        // The popup's edit button opens the same editor as the negative quick action.
        AppDriver.tap(AppDriver.in(AppDriver.topDialog(), R.id.editbutton));
        assertEquals("3.2", ((TextView) ed(R.id.abv)).getText().toString());
        set(R.id.name, "Dark Mild");
        AppDriver.tap(ed(R.id.savebutton));
        assertEquals("Dark Mild", q("select name from beer where id=5"));
        assertNotNull(row("Dark Mild"));

        quick("Dark Mild", AlertDialog.BUTTON_NEGATIVE);
        // Moving to another brewery: an unknown name is refused with an error dialog, then a known
        // name with a trailing comma is accepted.
        AppDriver.tap(ed(R.id.changeBreweryButton));
        set(R.id.newBreweryName, "Nowhere");
        AppDriver.tap(ed(R.id.savebutton));
        AppDriver.press(AppDriver.dialog(a.getString(R.string.newBreweryNameError)), AlertDialog.BUTTON_POSITIVE);
        set(R.id.newBreweryName, "Other Ales,");
        AppDriver.tap(ed(R.id.savebutton));
        assertEquals("2", q("select breweryid from beer where id=5"));
        // The moved beer's rating of 7 now counts toward brewery 2, and brewery 1, left with no
        // rated beers, has a null average.
        assertEquals(7.0, Double.parseDouble(q("select average_rating from brewery where id=2")), 0);
        assertNull(q("select average_rating from brewery where id=1"));

        quick("Dark Mild", AlertDialog.BUTTON_NEGATIVE);
        AppDriver.tap(ed(R.id.deleteButton));
        AppDriver.press(AppDriver.dialog(a.getString(R.string.deleteBeerTitle)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", q("select count(*) from beer"));
        assertFalse(pic.exists());
        assertNull(row("Dark Mild"));
    }

    @Test
    public void editorRefusesBadAbvAndAsksAboutHighAbvAndDuplicates() {
        breweryPage(MILD);
        app.tap(R.id.addBeerFloater);
        EditText name = ed(R.id.name);
        // Moving focus from the name to the ABV runs the duplicate check, which ignores case and
        // also compares akas: 'old m' matches Mild's aka 'Old M'.
        name.requestFocus();
        set(R.id.name, "old m");
        ed(R.id.abv).requestFocus();
        // Answering no clears the typed name.
        AppDriver.press(AppDriver.dialog(a.getString(R.string.queryDuplicateBeer)), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", name.getText().toString());
        set(R.id.name, "Strong");
        set(R.id.abv, "4.x");
        AppDriver.tap(ed(R.id.savebutton));
        // The error message starts with the abvMustBeDecimal text followed by ': '.
        AppDriver.press(AppDriver.dialog(a.getString(R.string.abvMustBeDecimal) + ": "), AlertDialog.BUTTON_POSITIVE);
        set(R.id.abv, "12");
        AppDriver.tap(ed(R.id.savebutton));
        // An ABV of 12 asks for confirmation; declining keeps the editor open and saves nothing.
        AppDriver.press(AppDriver.dialog(a.getString(R.string.abvHigh)), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(editor());
        assertEquals("1", q("select count(*) from beer"));
        // the high-ABV confirmation saves an incomplete decimal rating as not rated, and the
        // location placeholder as no pub
        a.beer_rating_integer = false;
        AppDriver.tap(ed(R.id.sampled));
        set(R.id.ratingFloat, ".");
        set(R.id.wheresampled, "Attempting to find location");
        AppDriver.tap(ed(R.id.savebutton));
        AppDriver.press(AppDriver.dialog(a.getString(R.string.abvHigh)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(12.0, Double.parseDouble(q("select abv from beer where name='Strong'")), 0);
        assertEquals(-1000000.0, Double.parseDouble(q("select rating from beer where name='Strong'")), 0);
        assertEquals("", q("select where_sampled from beer where name='Strong'"));
    }

    @Test
    public void photoTakenRotatedSharedImportedAndDeleted() throws Exception {
        // AsyncTask work runs inline, so background tasks the editor starts finish within the tap
        // that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        breweryPage(MILD);
        // A stale '.new' file for another beer, which the save below must remove.
        File leftover = new File(a.getExternalFilesDir(null), "9.new.jpeg");
        jpeg(new FileOutputStream(leftover));
        quick("Mild", AlertDialog.BUTTON_NEGATIVE);
        AppDriver.tap(ed(R.id.takePhotoButton));
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        // 123 is the request code of the camera request; the result is delivered with the same
        // intent below.
        assertEquals(123, cam.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.galsabex.galsabex2.provider", out.getAuthority());
        assertEquals("files", out.getPathSegments().get(0)); // external-files-path in res/xml/file_paths.xml
        // Stands in for the camera by writing a JPEG to the file that the output URI names in the
        // external files folder.
        jpeg(new FileOutputStream(new File(a.getExternalFilesDir(null), out.getLastPathSegment())));
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertEquals(View.VISIBLE, ed(R.id.photo).getVisibility());
        AppDriver.tap(ed(R.id.rotateRight));
        AppDriver.tap(ed(R.id.savebutton));
        // rotateRight adds 90 degrees, and the saved photo is named after the beer id.
        assertEquals("5.jpeg|90", q("select photo_path||'|'||picture_rotation from beer where id=5"));
        File pic = new File(a.getExternalFilesDir(null), "5.jpeg");
        assertTrue(pic.exists());
        assertFalse(leftover.exists());
        // The temporary '.new' file for this beer no longer exists once the save has finished.
        assertFalse(new File(a.getExternalFilesDir(null), "5.new.jpeg").exists());

        AppDriver.tap(row("Mild"));
        Dialog pop = AppDriver.topDialog();
        AppDriver.tap(AppDriver.in(pop, R.id.photo));
        Dialog full = AppDriver.topDialog();
        // Tapping the photo opens a separate full-size dialog on top of the popup.
        assertNotSame(pop, full);
        AppDriver.tap(AppDriver.in(full, R.id.shareButton));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, and the actual SEND intent is its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Dismissing the full view leaves the popup showing, so its edit button can still be
        // reached.
        full.dismiss();
        AppDriver.tap(AppDriver.in(pop, R.id.editbutton));

        AppDriver.tap(ed(R.id.importPhoto));
        ShadowActivity.IntentForResult doc = shadowOf(a).getNextStartedActivityForResult();
        // 6 is the request code of the document pick.
        assertEquals(6, doc.requestCode);
        File src = new File(a.getCacheDir(), "picked.jpeg");
        Bitmap.createBitmap(6, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(src));
        // The picked file is 6 by 12 pixels, so the popup image height of 12 checked later shows
        // that the new picture is displayed.
        shadowOf(a).receiveResult(doc.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
        AppDriver.idle();
        // The import copies the picked bytes unchanged into the beer's '.new' file.
        assertEquals(src.length(), new File(a.getExternalFilesDir(null), "5.new.jpeg").length());
        // the imported photo is saved upright, and the popup shows it, not the cached old picture
        AppDriver.tap(ed(R.id.savebutton));
        // Saving an imported photo resets picture_rotation from 90 to 0.
        assertEquals("0", q("select picture_rotation from beer where id=5"));
        AppDriver.tap(row("Mild"));
        pop = AppDriver.topDialog();
        assertEquals(12, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) AppDriver.in(pop, R.id.photo)).getDrawable()).getBitmap().getHeight());
        AppDriver.tap(AppDriver.in(pop, R.id.editbutton));

        AppDriver.tap(ed(R.id.deletePhotoButton));
        AppDriver.press(AppDriver.dialog(a.getString(R.string.confirmDeletePhoto)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, ed(R.id.photo).getVisibility());
        AppDriver.tap(ed(R.id.savebutton));
        assertEquals("", q("select photo_path from beer where id=5"));
        assertFalse(pic.exists());
    }

    @Test
    public void beerPopupShowsRecordedFieldsAndHidesUnsetOnes() {
        breweryPage(MILD, BITTER, "update beer set colour='#c08040',container='cask\u00ACbottle conditioned',where_sampled='The Crown',style='Mild',notes='Dark' where id=5");
        AppDriver.tap(row("Mild"));
        Dialog pop = AppDriver.topDialog();
        assertEquals("Bree Brewery Mild", ((TextView) AppDriver.in(pop, R.id.title)).getText().toString());
        // Every field except the notes is indented by four spaces, and the rating reads as 'n /
        // 10'.
        assertEquals("    Old M|    3.2%|    yes|    7 / 10|    Mild|    The Crown|    cask, bottle conditioned|Dark",
                String.join("|", txt(pop, R.id.akaText), txt(pop, R.id.abvText), txt(pop, R.id.sampledText), txt(pop, R.id.ratingText),
                        txt(pop, R.id.styleText), txt(pop, R.id.whereSampledText), txt(pop, R.id.containerText), txt(pop, R.id.notesText)));
        for (int id : new int[] {R.id.colouricon, R.id.iconCask, R.id.iconBottle}) assertEquals(View.VISIBLE, pop.findViewById(id).getVisibility());
        for (int id : new int[] {R.id.iconKeg, R.id.photo}) assertNotEquals(View.VISIBLE, pop.findViewById(id).getVisibility());
        pop.dismiss();

        // Switches to the All tab, where the unsampled Bitter is listed.
        AppDriver.tap(a.breweryTabs.allTab);
        AppDriver.tap(row("Bitter"));
        pop = AppDriver.topDialog();
        // Unset fields hide their whole wrapper rather than showing empty text.
        for (int id : new int[] {R.id.abvwrapper, R.id.akawrapper, R.id.ratingwrapper, R.id.stylewrapper, R.id.colouricon, R.id.wheresampledwrapper, R.id.noteswrapper})
            assertEquals(View.GONE, pop.findViewById(id).getVisibility());
        AppDriver.tap(AppDriver.in(pop, R.id.editbutton));
        assertEquals("Bitter", ((TextView) ed(R.id.name)).getText().toString());
    }

    private static String txt(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void rateBeerByListAndByDecimalWithinRange() {
        breweryPage(MILD, "update beer set aka='' where id=5"); // a beer with no aka keeps its row, which is updated in place
        quick("Mild", AlertDialog.BUTTON_NEUTRAL);
        AlertDialog rate = AppDriver.dialog("Rate Mild");
        Spinner sp = rate.findViewById(R.id.rating);
        // The integer rating spinner opens on the stored rating of 7.
        assertEquals("7", sp.getSelectedItem().toString());
        pick(sp, "9");
        AppDriver.press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals(9.0, Double.parseDouble(q("select rating from beer where id=5")), 0);
        // The row label is rebuilt from the name, ABV and rating out of 10.
        assertEquals("Mild 3.2% (9/10)", ((TextView) row("Mild").findViewById(R.id.name)).getText().toString());
        assertEquals(9.0, Double.parseDouble(q("select average_rating from brewery where id=1")), 0);
        // toprated is 1 with a rating of 9 and goes back to 0 once the rating drops to 6.5 below.
        assertEquals("1", q("select toprated from brewery where id=1"));

        a.beer_rating_integer = false;
        quick("Mild", AlertDialog.BUTTON_NEUTRAL);
        rate = AppDriver.dialog("Rate Mild");
        // The decimal field shows the stored rating with one decimal place.
        assertEquals("9.0", ((TextView) rate.findViewById(R.id.rating)).getText().toString());
        AppDriver.type(rate.findViewById(R.id.rating), "11");
        AppDriver.press(rate, AlertDialog.BUTTON_POSITIVE);
        // A rating of 11 is refused with a dialog and nothing is written; the rating dialog is
        // still available for another try.
        AppDriver.press(AppDriver.dialog("out of range"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(9.0, Double.parseDouble(q("select rating from beer where id=5")), 0);
        rate = AppDriver.dialog("Rate Mild");
        AppDriver.type(rate.findViewById(R.id.rating), "6.5");
        AppDriver.press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("6.5", q("select rating from beer where id=5"));
        assertEquals("0", q("select toprated from brewery where id=1"));
    }

    @Test
    public void sampledQuickActionSetsDateFirstSampledAndAsksRating() {
        breweryPage(BITTER);
        // The positive quick action marks the beer sampled, stamps date_sampled with the current
        // time and sets first_sampled to the current year.
        quick("Bitter", AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", q("select sampled from beer where id=6"));
        assertTrue(Math.abs(Long.parseLong(q("select date_sampled from beer where id=6")) - System.currentTimeMillis()) < 60000);
        assertEquals(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), q("select first_sampled from brewery where id=1"));
        AlertDialog rate = AppDriver.dialog("Rate Bitter");
        // A beer with no stored rating opens the spinner on 'not rated'.
        assertEquals("not rated", ((Spinner) rate.findViewById(R.id.rating)).getSelectedItem().toString());
        pick(rate.findViewById(R.id.rating), "6");
        AppDriver.press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals(6.0, Double.parseDouble(q("select average_rating from brewery where id=1")), 0);
        assertEquals("Sampled (1)", a.breweryTabs.sampledText.getText().toString());
        // The Sampled tab is visible now that it has one entry.
        assertEquals(View.VISIBLE, a.breweryTabs.sampledTab.getVisibility());
    }

    @Test
    public void ratingAnUnsampledBeerOffersTheCurrentPub() {
        breweryPage(BITTER);
        // With GPS on and a current pub known, rating an unsampled beer asks whether to record
        // that pub; accepting stores the pub and marks the beer sampled.
        a.gpsPub = "The Crown";
        a.useGPS = true;
        quick("Bitter", AlertDialog.BUTTON_NEUTRAL);
        AppDriver.press(AppDriver.dialog("Rate Bitter"), AlertDialog.BUTTON_POSITIVE);
        AppDriver.press(AppDriver.dialog(a.getString(R.string.setPubTitle)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("The Crown|1", q("select where_sampled||'|'||sampled from beer where id=6"));
    }

    @Test
    public void sampledQuickActionFromTheNewBeersList() {
        breweryPage(BITTER);
        // Opens the list of newly added beers, where the long-press quick actions must work too.
        a.newList("beers");
        AppDriver.idle();
        quick("Bitter", AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", q("select sampled from beer where id=6"));
        assertNotNull(AppDriver.dialog("Rate Bitter"));
    }

    @Test
    public void editorStateSurvivesARestart() {
        breweryPage(MILD);
        quick("Mild", AlertDialog.BUTTON_NEGATIVE);
        set(R.id.name, "Mild Ale");
        pick(ed(R.id.container), "cask");
        AppDriver.tap(ed(R.id.newContainer));
        pick(ed(R.id.container2), "keg");
        AppDriver.tap(ed(R.id.newContainer2));
        pick(ed(R.id.container3), "can");
        pick(ed(R.id.ratingInteger), "8");
        // Pauses, stops and destroys the activity, then launches a fresh one; the editor's name,
        // container rows and rating must come back from what was stored on pause.
        app.controller.pause().stop();
        app.controller.destroy();
        app = new AppDriver().launch();
        a = app.activity();
        assertEquals("Mild Ale", ((TextView) ed(R.id.name)).getText().toString());
        assertEquals("cask|keg|can", ((Spinner) ed(R.id.container)).getSelectedItem() + "|" + ((Spinner) ed(R.id.container2)).getSelectedItem()
                + "|" + ((Spinner) ed(R.id.container3)).getSelectedItem());
        // The third container row is visible again after the restart.
        assertEquals(View.VISIBLE, ed(R.id.containerwrapper3).getVisibility());
        assertEquals("8", ((Spinner) ed(R.id.ratingInteger)).getSelectedItem().toString());
        AppDriver.tap(ed(R.id.savebutton));
        assertEquals("Mild Ale|cask\u00ACkeg\u00ACcan|8.0", q("select name||'|'||container||'|'||rating from beer where id=5"));
    }

    @Test
    public void decimalRatingEditorPausesEmptyAndRefusesAnOutOfRangeRating() {
        breweryPage(BITTER);
        a.beer_rating_integer = false;
        quick("Bitter", AlertDialog.BUTTON_NEGATIVE);
        app.controller.pause();
        // A decimal-mode editor opened on an unrated beer stores -1 as the paused rating.
        assertEquals(-1f, a.getPreferences(0).getFloat("beerEditor.rating", 0), 0);
        app.controller.resume();
        AppDriver.tap(ed(R.id.sampled));
        set(R.id.ratingFloat, "11");
        AppDriver.tap(ed(R.id.savebutton));
        // The save is refused, the editor stays open and the beer stays unsampled.
        AppDriver.press(AppDriver.dialog("Rating is out of range (permitted values are 1 to 10)"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(editor());
        assertEquals("0", q("select sampled from beer where id=6"));
        // an incomplete number pauses as not rated and is refused on save
        set(R.id.ratingFloat, ".");
        app.controller.pause();
        assertEquals(-1f, a.getPreferences(0).getFloat("beerEditor.rating", 0), 0);
        app.controller.resume();
        set(R.id.ratingFloat, ".");
        AppDriver.tap(ed(R.id.savebutton));
        AppDriver.press(AppDriver.dialog("Rating is out of range (permitted values are 1 to 10)"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", q("select sampled from beer where id=6"));
    }

    @Test
    public void colourPickerOffersUsedColoursAndStylesFollowTheCapitalisationSetting() {
        breweryPage(MILD);
        // the first colour saved from the picker becomes a swatch straight away
        quick("Mild", AlertDialog.BUTTON_NEGATIVE);
        AppDriver.tap(ed(R.id.colourPickerButton));
        ((ColorPickerDialog) AppDriver.topDialog()).updateColour(0xffc08040);
        AppDriver.press((AlertDialog) AppDriver.topDialog(), AlertDialog.BUTTON_NEGATIVE);
        AppDriver.tap(ed(R.id.savebutton));
        // Opens settings and taps capitalise-styles twice; the style input then asks for capitals
        // at word starts, as checked below.
        a._settings(0);
        app.tap(R.id.capitaliseStyles);
        app.tap(R.id.capitaliseStyles);
        openBrewery();
        app.tap(R.id.addBeerFloater);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, ((EditText) ed(R.id.style)).getInputType());
        set(R.id.name, "Ruby");
        AppDriver.tap(ed(R.id.colourPickerButton));
        ColorPickerDialog picker = (ColorPickerDialog) AppDriver.topDialog();
        // The first swatch in row 1 is the colour saved for Mild, the only colour used so far.
        AppDriver.tap(picker.getRow1().getChildAt(0).findViewById(R.id.button));
        AppDriver.press(picker, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, ed(R.id.colourIcon).getVisibility());
        AppDriver.tap(ed(R.id.savebutton));
        // Compared in lower case, so the case of the stored hex letters doesn't matter.
        assertEquals("#c08040", q("select lower(colour) from beer where name='Ruby'"));
    }

    @Test
    public void datePickerOpensOnTheBeersDateAfterAPause() {
        // The pause and resume before the tap must not change the date that the picker opens on.
        breweryPage(MILD, "update beer set date_sampled='1709640000000' where id=5");
        quick("Mild", AlertDialog.BUTTON_NEGATIVE);
        app.controller.pause().resume();
        AppDriver.tap(ed(R.id.datesampled));
        assertEquals(2024, ((DatePicker) AppDriver.dialog("Set date sampled").findViewById(R.id.newdatepicker)).getYear());
    }
}
