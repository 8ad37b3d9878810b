/*
 * Drives the app's settings, help, note and feedback screens through taps, typing and dialog
 * buttons, and checks each result in up to three places: the widgets, the activity's private
 * preferences, and the SQLite tables, which it reads back with queries. Each test starts its own
 * app with AppDriver, and several then launch a second one to show that the stored values survive
 * a restart. The private helpers keep the steps short: prefs and tab read state and find tabs,
 * pick turns a NumberPicker as a user would, and file and result hand the note import a document
 * as the system picker would.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import androidx.core.content.FileProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, theme, help, the note and feedback, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Activity.getPreferences names its file after the activity class, so this is the same store
     * the app's settings write to, and the same file that feedback later mails as
     * MainActivity.xml.
     */
    private SharedPreferences prefs(AppDriver app) {
        return app.activity().getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Returns the nth tab, counted from 0, of whichever screen is showing; the settings and help
     * screens both keep their tabs in tabWrapper, so the index is only meaningful for the screen
     * that was opened last.
     */
    private LinearLayout tab(AppDriver app, int n) {
        return (LinearLayout) ((LinearLayout) app.view(R.id.tabWrapper)).getChildAt(n);
    }

    @Test
    public void beerAndBreweryCheckboxesStoreAndEnableTheirControls() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.settingsbutton);
        Spinner containers = app.view(R.id.container);
        // Spinner position 2 must store the value "can", so reordering the container list changes
        // what this test expects.
        containers.setSelection(2);
        AppDriver.idle();
        assertEquals("can", prefs(app).getString("container", null));
        CheckBox container = app.view(R.id.show_beer_container);
        assertTrue(container.isChecked());
        assertTrue(app.view(R.id.container).isEnabled());
        AppDriver.tap(container);
        // Unticking recolours the checkbox's background, and the colour is checked on the
        // ColorDrawable that the code sets.
        assertEquals(0xFFE7C711, ((ColorDrawable) container.getBackground()).getColor());
        // Unticking must reach three places: the stored preference, the activity's live field, and
        // the enabled state of both the spinner and its label.
        assertFalse(prefs(app).getBoolean("show_beer_container", true));
        assertFalse(app.activity().show_beer_container);
        assertFalse(app.view(R.id.container).isEnabled());
        assertFalse(app.view(R.id.containerText).isEnabled());

        // a ud field: tick it, name it, save; the editor then shows it under that title
        AppDriver.tap(tab(app, 1));
        // The save button stays disabled until the ud2 box is ticked, so the title cannot be saved
        // for a field that is hidden.
        assertFalse(app.view(R.id.saveBreweryUd2).isEnabled());
        app.tap(R.id.show_brewery_ud2);
        assertTrue(app.view(R.id.saveBreweryUd2).isEnabled());
        AppDriver.type(app.view(R.id.brewery_ud2_title), "Founded");
        app.tap(R.id.saveBreweryUd2);
        assertEquals("Founded", prefs(app).getString("brewery_ud2_title", null));
        app.tap(R.id.addBreweryFloater);
        // The brewery editor is the dialog on top, and its ud2 wrapper must be visible and use the
        // saved title as its hint.
        com.google.android.material.textfield.TextInputLayout ud2 =
                AppDriver.in(AppDriver.topDialog(), R.id.ud2wrapper);
        assertEquals(View.VISIBLE, ud2.getVisibility());
        assertEquals("Founded", ud2.getHint().toString());
        AppDriver.closeDialogs();

        // capitaliseStyles before any beer editor exists
        app.tap(R.id.settingsbutton);
        app.tap(R.id.capitaliseStyles);
        assertFalse(prefs(app).getBoolean("capitaliseStyles", true));

        // settings reopen with the stored values
        AppDriver again = new AppDriver().launch();
        again.tap(R.id.settingsbutton);
        assertFalse(((CheckBox) again.view(R.id.show_beer_container)).isChecked());
        assertFalse(((CheckBox) again.view(R.id.capitaliseStyles)).isChecked());
    }

    @Test
    public void ratingRangeAsksAboutBeersOutsideIt() {
        AppDriver app = new AppDriver().start();
        app.db().execSQL("insert into brewery(id,name,sort) values(1,'B','B')");
        // Beer 1 is rated 2, below the new minimum of 4 picked later, and beer 2 is rated 9, above
        // the new maximum of 8, so each range change has exactly one beer to ask about.
        app.db().execSQL("insert into beer(id,name,sort,breweryid,rating) values(1,'X','X',1,2),(2,'Y','Y',1,9)");
        app.activity().editBeer(1, 0, 0, -1, false); // a beer editor opened earlier keeps its rating list
        AppDriver.closeDialogs();
        app.tap(R.id.settingsbutton);
        NumberPicker min = app.view(R.id.beer_ratingmin);
        NumberPicker max = app.view(R.id.beer_ratingmax);
        // The pickers open on the default range of 1 to 10.
        assertEquals(1, min.getValue());
        assertEquals(10, max.getValue());

        pick(min, 4);
        AlertDialog ask = AppDriver.dialog("lower than your new minimum (4)");
        // The neutral button backs out: the picker returns to 1 and beer 1 keeps its rating of 2.
        AppDriver.press(ask, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, min.getValue());
        assertEquals("2", app.query("select cast(rating as int) from beer where id=1"));
        pick(min, 4);
        // The positive button leaves the ratings alone and only shows a hint about editing low
        // beers, while the activity keeps its minimum at 1.
        AppDriver.press(AppDriver.dialog("lower than your new minimum (4)"), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(AppDriver.dialog("You can edit beers that are below your new minimum"));
        assertEquals(1, app.activity().beer_ratingmin);
        AppDriver.closeDialogs();

        app.tap(R.id.settingsbutton);
        min = app.view(R.id.beer_ratingmin);
        max = app.view(R.id.beer_ratingmax);
        pick(min, 4);
        // The negative button raises every beer below the new minimum to it, so beer 1 goes from 2
        // to 4, and the minimum of 4 is stored.
        AppDriver.press(AppDriver.dialog("lower than your new minimum (4)"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("4", app.query("select cast(rating as int) from beer where id=1"));
        assertEquals(4, prefs(app).getInt("beer_ratingmin", 0));

        pick(max, 8);
        // In the same way, beer 2 is lowered from 9 to the new maximum of 8.
        AppDriver.press(AppDriver.dialog("higher than your new maximum (8)"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("8", app.query("select cast(rating as int) from beer where id=2"));
        assertEquals(8, prefs(app).getInt("beer_ratingmax", 0));

        // a maximum below the minimum pulls the minimum down
        app.db().execSQL("delete from beer");
        // Picking a maximum of 3 below the minimum of 4 sets the minimum to one under the maximum,
        // 3 - 1 = 2, in the preferences and in the min picker.
        pick(max, 3);
        assertEquals(3, prefs(app).getInt("beer_ratingmax", 0));
        assertEquals(2, prefs(app).getInt("beer_ratingmin", 0));
        assertEquals(2, min.getValue());
        Spinner ratings = null;
        // Finds the rating spinner of the beer editor opened earlier; its list must now run from
        // the new maximum 3 down to the new minimum 2, then end with "not rated".
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.ratingInteger) != null) ratings = d.findViewById(R.id.ratingInteger);
        assertEquals("3|2|not rated", ratings.getItemAtPosition(0) + "|" + ratings.getItemAtPosition(1) + "|" + ratings.getItemAtPosition(2));
    }

    /**
     * NumberPicker.setValue does not notify the value-change listener, so the helper calls that
     * listener itself, through the Robolectric shadow, with the old and new values, just as a
     * user's turn would, and then lets queued work run.
     */
    private static void pick(NumberPicker p, int value) {
        int old = p.getValue();
        p.setValue(value);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value);
        AppDriver.idle();
    }

    @Test
    public void ratingColoursArePickedAndRatingbarTogglesThem() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.settingsbutton);
        AppDriver.tap(tab(app, 2));
        TextView swatch = app.view(R.id.colour2);
        app.tap(R.id.colour2Title);
        // The picker must open on the stored colour2 before any change is made.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(0xFF4F8A98, picker.getColor());
        picker.updateColour(0xFF123456);
        // The chosen colour is saved as "#RRGGBB" text in the preferences and in the activity
        // field, and it is painted on the swatch.
        AppDriver.press(picker, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("#123456", prefs(app).getString("colour2", null));
        assertEquals("#123456", app.activity().colour2);
        assertEquals(0xFF123456, ((ColorDrawable) swatch.getBackground()).getColor());

        // Turning the rating bar off disables the colour swatches and their titles.
        app.tap(R.id.ratingbar);
        assertFalse(prefs(app).getBoolean("ratingbar", true));
        assertFalse(swatch.isEnabled());
        assertFalse(app.view(R.id.colour4Title).isEnabled());
    }

    @Test
    public void themeFromGeneralSettingsRestartsAndStays() {
        AppDriver app = new AppDriver().start();
        MainActivity first = app.activity();
        app.tap(R.id.settingsbutton);
        AppDriver.tap(tab(app, 2));
        assertTrue(((RadioButton) app.view(R.id.adaptiveRadio)).isChecked());
        // Choosing a theme recreates the activity, so app.activity() must return a new instance,
        // and the new one must both use the theme and show its radio as checked.
        app.tap(R.id.lightRadio);
        assertTrue(app.activity() != first);
        assertEquals(R.style.Light, prefs(app).getInt("appTheme", 0));
        assertTrue(isLight(app.activity()));
        assertTrue(((RadioButton) app.view(R.id.lightRadio)).isChecked());

        app.tap(R.id.darkRadio);
        assertFalse(isLight(app.activity()));
        // A fresh launch reads the stored Dark theme rather than the default.
        AppDriver later = new AppDriver().launch();
        assertEquals(R.style.Dark, prefs(later).getInt("appTheme", 0));
        assertFalse(isLight(later.activity()));
    }

    /**
     * Resolves isLightTheme in the activity's current theme; a true boolean attribute resolves to
     * non-zero data, a false one to 0.
     */
    private static boolean isLight(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true);
        return v.data != 0;
    }

    @Test
    public void helpShowsVersionAndChangelog() {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.helpbutton);
        // The help screen has five tabs, indices 0 to 4, used below.
        assertEquals(5, ((LinearLayout) app.view(R.id.tabWrapper)).getChildCount());
        AppDriver.tap(tab(app, 1));
        assertEquals("Galsabex mobile version 5.26\n(Build 2022-08.7)", app.text(R.id.version));
        AppDriver.tap(tab(app, 4));
        String[] log = app.activity().getResources().getStringArray(R.array.changelog);
        // The changelog view joins the string-array entries with a blank line between them, so its
        // text starts with the first two entries in order.
        assertTrue(app.text(R.id.changelog).startsWith(log[0] + "\n\n" + log[1] + "\n\n"));
        AppDriver.tap(tab(app, 3));
        assertNotNull(app.activity().findViewById(R.id.helpText));
    }

    @Test
    public void noteIsWrittenKeptAndCleared() {
        AppDriver app = new AppDriver().start();
        ImageView icon = app.view(R.id.notebutton);
        app.tap(R.id.notebutton);
        AlertDialog d = (AlertDialog) AppDriver.topDialog();
        AppDriver.type(AppDriver.in(d, R.id.note), "Try the porter");
        // The note is written to the note table while it is typed, before the dialog closes.
        assertEquals("Try the porter", app.query("select note from note"));
        d.cancel();
        AppDriver.idle();
        // Closing the dialog with a note saved swaps the toolbar icon to notedot; the check reads
        // the resource the drawable was made from.
        assertEquals(R.drawable.notedot, shadowOf(icon.getDrawable()).getCreatedFromResId());

        app.tap(R.id.notebutton);
        d = (AlertDialog) AppDriver.topDialog();
        assertEquals("Try the porter", ((EditText) AppDriver.in(d, R.id.note)).getText().toString());
        // The positive button asks for confirmation first, and only confirming deletes the note
        // row and empties the field, which also returns the icon to the plain note drawable.
        AppDriver.press(d, AlertDialog.BUTTON_POSITIVE);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.confirmClearNote)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", app.query("select count(*) from note"));
        assertEquals("", ((EditText) AppDriver.in(d, R.id.note)).getText().toString());
        d.cancel();
        AppDriver.idle();
        assertEquals(R.drawable.note, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noteImportsHtmlKeepsScrollAndRefusesBigFiles() throws Exception {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.notebutton);
        AlertDialog d = (AlertDialog) AppDriver.topDialog();
        // The negative button starts an import: a warning is shown first, and only after it is
        // accepted does the activity launch an ACTION_OPEN_DOCUMENT picker for a result.
        AppDriver.press(d, AlertDialog.BUTTON_NEGATIVE);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.noteWarning)), AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        String html = "<html><body><h1>Wants</h1></body></html>";
        // The imported note is stored with a trailing newline that the file lacks, and because it
        // holds HTML it is shown in the web view instead of the text field.
        result(app, Uri.fromFile(file("wants.html", html)));
        assertEquals(html + "\n", app.query("select note from note"));
        d = (AlertDialog) AppDriver.topDialog();
        ObservableWebView web = AppDriver.in(d, R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, AppDriver.in(d, R.id.note).getVisibility());
        // Scrolling the web view stores its offset as noteScroll, and reopening the note restores
        // that offset.
        web.scrollTo(0, 120);
        assertEquals(120, prefs(app).getInt("noteScroll", 0));
        d.cancel();
        AppDriver.idle();
        app.tap(R.id.notebutton);
        assertEquals(120, ((View) AppDriver.in(AppDriver.topDialog(), R.id.webview)).getScrollY());

        // larger than 30 KB: refused, the note stays
        AppDriver.press((AlertDialog) AppDriver.topDialog(), AlertDialog.BUTTON_NEGATIVE);
        // 31 * 1024 = 31744 characters of 'x', above the limit of 30 * 1024 = 30720 bytes; the
        // file goes through the FileProvider, whose query reports a size, so the import can refuse
        // it and leave the note as it was.
        File big = file("big.txt", new String(new char[31 * 1024]).replace('\0', 'x'));
        result(app, FileProvider.getUriForFile(app.activity(), "org.galsabex.galsabex2.provider", big));
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.noteFileTooBig)));
        assertEquals(html + "\n", app.query("select note from note"));

        // a provider that does not report the file's size
        Robolectric.setupContentProvider(NoSizeProvider.class, "test.nosize");
        Uri unsized = Uri.parse("content://test.nosize/wants.txt");
        // NoSizeProvider cannot open files, so the resolver's shadow supplies the content; with no
        // size reported, the file is still read and replaces the note.
        shadowOf(app.activity().getContentResolver()).registerInputStream(unsized, new ByteArrayInputStream("Mild".getBytes()));
        result(app, unsized);
        assertEquals("Mild\n", app.query("select note from note"));
    }

    /** Names a document but gives no size, as some document providers do. */
    public static class NoSizeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), null});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes the text to a file in the root of external storage, replacing any file of that name.
     */
    private static File file(String name, String text) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /**
     * Hands the URI straight to onActivityResult as an OK result, just as the document picker
     * would, then lets the import finish before the test checks it.
     */
    private static void result(AppDriver app, Uri uri) {
        app.activity().onActivityResult(3, Activity.RESULT_OK, new Intent().setData(uri));
        AppDriver.idle();
    }

    @Test
    public void feedbackMailsTheSettingsFile() throws Exception {
        AppDriver app = new AppDriver().start();
        app.tap(R.id.emailbutton);
        // Without the storage permission, the first tap only asks for it; Robolectric records that
        // request as a started activity.
        assertTrue(shadowOf(app.activity()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.tap(R.id.emailbutton);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.emailWarn)), AlertDialog.BUTTON_POSITIVE);
        // The mail goes out through a chooser, with the ACTION_SEND intent inside EXTRA_INTENT and
        // the settings file attached through the app's FileProvider.
        Intent chooser = shadowOf(app.activity()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri att = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.galsabex.galsabex2.provider", att.getAuthority());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MainActivity.xml").length() > 0);

        // when the settings file can't be copied, the message goes as plain text
        File dest = new File(Environment.getExternalStorageDirectory(), "MainActivity.xml");
        // With a directory in place of MainActivity.xml, the copy cannot be written, so the mail
        // falls back to a text/plain message.
        assertTrue(dest.delete() && dest.mkdir());
        app.tap(R.id.emailbutton);
        mail = shadowOf(app.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());
    }
}
