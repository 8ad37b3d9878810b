/*
 * Runs export and import end to end through the activity's buttons and dialogs. Each flow presses
 * its dialogs in order. pick then answers the pending picker request with a file in the cache
 * directory, calling onActivityResult with the request code that flow uses. AsyncTasks run inline
 * and the write permission is granted before every test, so the results and dialogs are ready as
 * soon as the picker answer is handled. Outcomes are checked through dialogs found by title,
 * queries through app.query and the files that were written.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Export (database zip, share, CSV), import (zip, CSV), the upgrade retrofit and the backup warning. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    @Before
    public void runTasksInline() {
        // AsyncTask work runs on the calling thread, so an export or import has finished by the
        // time the picker answer is handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted by default so that export reaches the picker; the last test denies it to reach
        // the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
    }

    private AppDriver startWithData() {
        AppDriver app = new AppDriver().start();
        SQLiteDatabase db = app.db();
        // Brewery 1 carries an email and notes, so CSV export and re-import have those columns to
        // carry.
        db.execSQL("insert into brewery(id,name,town,county,country,email,notes) values(1,'Abbey Ales','Bath','Somerset','England','a@b.c','old abbey')");
        db.execSQL("insert into beer(name,breweryid,abv,sampled,rating,style,notes,sediment,regularity,container) values('Bellringer',1,4.2,1,8,'bitter','nice','yes','regular','cask')");
        // The second beer is unsampled with rating -1000000. Together the two rows give the beer
        // count of 2 that the refused imports must leave unchanged.
        db.execSQL("insert into beer(name,breweryid,sampled,rating,regularity) values('Twelfth Night',1,0,-1000000,'unknown')");
        return app;
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** Answers the latest request for a document with this file, as the picker would. */
    private static void pick(AppDriver app, int requestCode, File f) {
        // Asserts that a picker request was started. The result is then delivered with the
        // caller's requestCode, which is not compared with that request.
        Intent asked = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertNotNull(asked);
        app.activity().onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        AppDriver.idle();
    }

    private static void pressPickerWarning(AppDriver app) {
        AlertDialog w = AppDriver.dialog(app.activity().getString(R.string.pickerWarning));
        // The picker warning may or may not appear, so it is pressed only when it is found.
        if (w != null) AppDriver.press(w, AlertDialog.BUTTON_POSITIVE);
    }

    private static List<String> zipEntries(File f) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(f)) {
            // Entry names are kept in zip order with duplicates, so a repeated entry can be
            // counted.
            for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
        }
        return names;
    }

    private File exportDb(AppDriver app, boolean photos) {
        app.tap(R.id.exportbutton);
        // On this first dialog, positive chooses the database export and negative the CSV export.
        AppDriver.press(AppDriver.dialog("Export beers & breweries"), AlertDialog.BUTTON_POSITIVE);
        AlertDialog how = AppDriver.dialog(app.activity().getString(R.string.exportTitle));
        ((android.widget.CheckBox) AppDriver.in(how, R.id.includePics)).setChecked(photos);
        // Negative saves through the picker with request code 1. Positive shares instead, as the
        // first test shows.
        AppDriver.press(how, AlertDialog.BUTTON_NEGATIVE);
        pressPickerWarning(app);
        File zip = file(photos ? "full.db.zip" : "backup.db.zip");
        pick(app, 1, zip);
        return zip;
    }

    private File exportCsv(AppDriver app) throws Exception {
        app.tap(R.id.exportbutton);
        AppDriver.press(AppDriver.dialog("Export beers & breweries"), AlertDialog.BUTTON_NEGATIVE);
        pressPickerWarning(app);
        File csv = file("out.csv");
        // CSV export answers request code 2.
        pick(app, 2, csv);
        return csv;
    }

    private void importFile(AppDriver app, boolean database, File f) {
        app.tap(R.id.importbutton);
        AppDriver.press(AppDriver.dialog("Import beers & breweries"), database ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        pressPickerWarning(app);
        // Database import answers request code 5 and CSV import request code 4.
        pick(app, database ? 5 : 4, f);
        // a file: Uri has no display name, so the CSV name check asks first
        AlertDialog notCsv = AppDriver.dialog(app.activity().getString(R.string.shouldbecsv));
        if (notCsv != null) AppDriver.press(notCsv, AlertDialog.BUTTON_POSITIVE);
        AlertDialog ask = AppDriver.dialog(app.activity().getString(R.string.importExistsHeader));
        // When the import asks about existing data, the question is accepted.
        if (ask != null) AppDriver.press(ask, AlertDialog.BUTTON_POSITIVE);
    }

    private static File write(String name, String text) throws Exception {
        File f = file(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String shown() {
        StringBuilder b = new StringBuilder();
        // Gives the title and message of every showing AlertDialog, one per line. It is passed as
        // the assertion message, so a failed lookup reports what was on screen.
        for (android.app.Dialog d : AppDriver.dialogs()) if (d instanceof AlertDialog) b.append(shadowOf((AlertDialog) d).getTitle()).append(": ").append(shadowOf((AlertDialog) d).getMessage()).append("\n");
        return b.toString();
    }

    private static boolean onScreen(android.view.View v, String text) {
        // isShown also requires every ancestor to be visible, unlike a check of the view's own
        // visibility alone.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (onScreen(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void exportDatabaseSavesZipAndSendsIt() throws Exception {
        AppDriver app = startWithData();
        MainActivity a = app.activity();
        // lastBackup is set to zero so the test can see the successful export set it to today.
        a.getPreferences(Context.MODE_PRIVATE).edit().putInt("lastBackup", 0).commit();
        File zip = exportDb(app, false);
        assertNotNull(shown(), AppDriver.dialog(a.getString(R.string.exportDBSuccessText)));
        List<String> names = zipEntries(zip);
        // A database zip holds the database under "Galsabex" and the preferences under
        // "prefsFile".
        assertTrue(names.toString(), names.contains("Galsabex") && names.contains("prefsFile"));
        assertEquals(a.today, a.getPreferences(Context.MODE_PRIVATE).getInt("lastBackup", 0));
        AppDriver.closeDialogs();

        app.tap(R.id.exportbutton);
        AppDriver.press(AppDriver.dialog("Export beers & breweries"), AlertDialog.BUTTON_POSITIVE);
        // Positive on the second dialog shares: a chooser wraps an ACTION_SEND, and the zip is
        // written to the external files directory.
        AppDriver.press(AppDriver.dialog(a.getString(R.string.exportTitle)), AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(zipEntries(new File(a.getExternalFilesDir(null), "galsabex.db.zip")).contains("Galsabex"));
    }

    @Test
    public void exportCsvWritesHeaderAndEveryBeer() throws Exception {
        AppDriver app = startWithData();
        File csv = exportCsv(app);
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.exportCSVSuccessText)));
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header line plus one line per beer.
        assertEquals(lines.toString(), 3, lines.size());
        // Every field is quoted, and the header starts with the brewery columns.
        assertTrue(lines.get(0), lines.get(0).startsWith("\"breweryid\",\"brewery\",\"town\""));
        assertTrue(lines.get(1), lines.get(1).contains("\"Abbey Ales\",\"Bath\"") && lines.get(1).contains("\"Bellringer\",\"4.2\""));
        // The two rows end in "yes" and "no"; only Bellringer was sampled.
        assertTrue(lines.get(1), lines.get(1).endsWith("\"yes\""));
        assertTrue(lines.get(2), lines.get(2).contains("Twelfth Night") && lines.get(2).endsWith("\"no\""));
    }

    @Test
    public void importDatabaseBackupRestoresExportedData() throws Exception {
        AppDriver app = startWithData();
        SharedPreferences prefs = app.activity().getPreferences(Context.MODE_PRIVATE);
        // Set to false before the export so the exported preferences carry false. It is set to
        // true afterwards to show that the import puts it back.
        prefs.edit().putBoolean("show_brewery_email", false).commit();
        app.db().execSQL("insert into publist(name,latitude,longitude) values('The Tolling Bell',0,0)");
        File zip = exportDb(app, false);
        AppDriver.closeDialogs();
        prefs.edit().putBoolean("show_brewery_email", true).commit();
        // A row is added and another removed after the export. Both changes must be undone, which
        // shows that the import replaces the database rather than merging into it.
        app.db().execSQL("insert into brewery(id,name) values(2,'Later Brewery')");
        app.db().execSQL("delete from beer where name='Twelfth Night'");

        importFile(app, true, zip);
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.importSuccessText)), AlertDialog.BUTTON_POSITIVE);
        // Accepting the offer of imported preferences restores show_brewery_email to false.
        AppDriver.press(AppDriver.dialog(app.activity().getString(R.string.prefsAvailable)), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("show_brewery_email", true));
        // The front screen is refreshed after the import and shows one sampled beer from one
        // brewery.
        assertTrue(onScreen(app.activity().getWindow().getDecorView(), "Sampled 1 beer from 1 brewery"));
        assertEquals("1", app.query("select count(*) from brewery"));
        assertEquals("2", app.query("select count(*) from beer where breweryid=1"));
        assertEquals("Abbey Ales", app.query("select name from brewery"));
        // The pub list travels in the database zip too.
        assertEquals("The Tolling Bell", app.query("select name from publist"));
        // an export with photos straight after the import packs the database once
        AppDriver.closeDialogs();
        List<String> names = zipEntries(exportDb(app, true));
        assertNotNull(shown(), AppDriver.dialog(app.activity().getString(R.string.exportDBSuccessText)));
        // Counted with frequency because a duplicate "Galsabex" entry would still pass a contains
        // check.
        assertEquals(names.toString(), 1, java.util.Collections.frequency(names, "Galsabex"));
    }

    @Test
    public void importCsvAddsBreweriesAndBeersAndReportsBadLines() throws Exception {
        AppDriver app = new AppDriver().start();
        // These header names differ in case and order from the export's own header.
        File csv = write("beers.csv", "\"Brewery\",\"Town\",\"Name\",\"ABV\",\"Sampled\",\"email\"\n"
                + "\"Hop Co\",\"Leeds\",\"Pale\",\"3.8\",\"Yes\",\"hop@co.uk\"\n"
                + "\"Hop Co\",\"Leeds\",\"Dark\",\"x\",\"no\",\"\"\n"
                + "\"Hop Co\",\"Leeds\",\"Stout\",\"5\",\"no\",\"\"\n");
        importFile(app, false, csv);
        AlertDialog done = AppDriver.dialog(app.activity().getString(R.string.importSuccessTitle));
        assertNotNull(shown(), done);
        assertTrue(shadowOf(done).getMessage().toString().contains("Line 3 [non-numeric ABV]"));
        // All three rows name the same brewery and town, so only one brewery is created.
        assertEquals("1", app.query("select count(*) from brewery where name='Hop Co' and town='Leeds'"));
        // The email comes from the first row; the later rows leave it empty.
        assertEquals("hop@co.uk", app.query("select email from brewery"));
        assertEquals("2", app.query("select count(*) from beer"));
        // "Yes" in the Sampled column is stored as 1.
        assertEquals("1", app.query("select sampled from beer where name='Pale'"));
        assertTrue(onScreen(app.activity().getWindow().getDecorView(), "Sampled 1 beer from 1 brewery"));

        // a picked file that can no longer be opened is reported as a failure
        AppDriver.closeDialogs();
        // gone.csv is never written, so opening the picked file fails.
        importFile(app, false, file("gone.csv"));
        assertNull(shown(), AppDriver.dialog(app.activity().getString(R.string.importSuccessTitle)));
        // The failure dialog's title is importFailDB followed by a newline, and the beer count
        // stays at 2.
        assertNotNull(shown(), AppDriver.dialog(app.activity().getString(R.string.importFailDB) + "\n"));
        assertEquals("2", app.query("select count(*) from beer"));
    }

    @Test
    public void exportedCsvImportsBack() throws Exception {
        AppDriver app = startWithData();
        File csv = exportCsv(app);
        AppDriver.closeDialogs();
        // Both tables are emptied, so every value checked below must come from the CSV.
        app.db().execSQL("delete from beer");
        app.db().execSQL("delete from brewery");
        importFile(app, false, csv);
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.importSuccessText)));
        assertEquals("Bath", app.query("select town from brewery where name='Abbey Ales'"));
        // Brewery notes, beer notes, sediment and sampled all survive the round trip.
        assertEquals("old abbey", app.query("select notes from brewery"));
        assertEquals("nice", app.query("select notes from beer where name='Bellringer'"));
        assertEquals("yes", app.query("select sediment from beer where name='Bellringer'"));
        assertEquals("1", app.query("select sampled from beer where name='Bellringer'"));
        assertEquals("0", app.query("select sampled from beer where name='Twelfth Night'"));
    }

    @Test
    public void upgradeRetrofitsOldDatabaseAndShowsChangelog() {
        Context c = RuntimeEnvironment.getApplication();
        // Builds an old-format database by hand under the app's database name; the app is launched
        // on it below.
        SQLiteDatabase db = c.openOrCreateDatabase("Galsabex", Context.MODE_PRIVATE, null);
        db.execSQL("create table appversion(version FLOAT)");
        // Version 5.0, both here and in currentVersion, marks the data as coming from an older
        // release.
        db.execSQL("insert into appversion values(5.0)");
        db.execSQL("create table ratings(rating REAL,count INTEGER)");
        db.execSQL("create table stats(brewerycount INTEGER)");
        db.execSQL("create table brewery(id INTEGER NOT NULL PRIMARY KEY,name VARCHAR NOT NULL,sort VARCHAR DEFAULT '',redirect INTEGER DEFAULT 0,"
                + "town VARCHAR DEFAULT '',county VARCHAR DEFAULT '',country VARCHAR DEFAULT '',website VARCHAR DEFAULT '',notes MEDIUMTEXT DEFAULT '',"
                + "currently_brewing BOOLEAN DEFAULT 1,average_rating REAL default 0.0)");
        db.execSQL("create table beer(id INTEGER NOT NULL PRIMARY KEY,name VARCHAR NOT NULL,sort VARCHAR DEFAULT '',aka VARCHAR DEFAULT '',abv REAL,"
                + "breweryid INTEGER NOT NULL,sampled BOOLEAN DEFAULT 0,rating REAL DEFAULT -1,regularity VARCHAR DEFAULT '',notes MEDIUMTEXT DEFAULT '',"
                + "colour VARCHAR DEFAULT '',style VARCHAR DEFAULT '',date_sampled VARCHAR DEFAULT '',container VARCHAR DEFAULT '',"
                + "sediment VARCHAR DEFAULT 'undefined',added VARCHAR DEFAULT '',updated VARCHAR DEFAULT '',photo_path VARCHAR DEFAULT '')");
        db.execSQL("create table pubs(name VARCHAR, latitude REAL, longitude REAL)");
        db.execSQL("insert into pubs values('Crown',51.5,-2.1)");
        // There are two rows named Crown with different coordinates, plus a Swan. The upgrade
        // keeps one of each name in publist.
        db.execSQL("insert into pubs values('Crown',0,0)");
        db.execSQL("insert into pubs values('Swan',0,0)");
        // The double space in the name is collapsed to a single space by the upgrade.
        db.execSQL("insert into brewery(id,name,town) values(1,'Old  Brewery','Wells')");
        // Blank's rating is an empty string, which the upgrade turns into -1000000.
        db.execSQL("insert into beer(name,breweryid,rating,sampled) values('Mild',1,7,1),('Porter',1,9,1),('Blank',1,'',0)");
        // Closed so that the app opens the file itself on launch.
        db.close();
        // Activity.getPreferences reads a file named after the activity class, so writing
        // "MainActivity" seeds the preferences the app reads. The upgrade moves "note" into a note
        // table.
        c.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("configured", "yes").putBoolean("themeSelected", true)
                .putFloat("currentVersion", 5.0f).putString("note", "remember").commit();

        AppDriver app = new AppDriver().launch();
        assertNull(shown(), AppDriver.dialog("higher than your maximum"));
        AppDriver.closeDialogs();
        MainActivity a = app.activity();
        assertEquals("-1000000", app.query("select cast(rating as int) from beer where name='Blank'"));
        // 8.0 is the mean of the two rated beers, (7 + 9) / 2; Blank is left out.
        assertEquals(8.0, Double.parseDouble(app.query("select average_rating from brewery")), 0);
        assertEquals(5.26f, a.getPreferences(Context.MODE_PRIVATE).getFloat("currentVersion", 0), 0.001);
        assertTrue(((TextView) app.view(R.id.changelog)).getText().length() > 0);
        assertEquals("Old Brewery", app.query("select name from brewery"));
        // The added brewery columns must be filled for every row, not left null.
        assertEquals("0", app.query("select count(*) from brewery where first_sampled is null or ratebeer is null or toprated is null"));
        assertEquals("0", app.query("select hazy from beer"));
        assertEquals("remember", app.query("select note from note"));
        assertEquals("1", app.query("select count(*) from publist where name='Crown'"));
        assertEquals("1", app.query("select count(*) from publist where name='Swan'"));
        // Both the preference and the appversion table are raised to 5.26.
        assertEquals("5.26", app.query("select version from appversion"));
    }

    @Test
    public void overdueBackupWarningOffersExportAndPauseRequestsBackup() {
        AppDriver app = new AppDriver().start();
        MainActivity a = app.activity();
        // lastBackup is a day number compared with today. Being 31 days behind is enough for the
        // relaunch to show the warning.
        a.getPreferences(Context.MODE_PRIVATE).edit().putInt("lastBackup", a.today - 31).commit();
        app = new AppDriver().launch();
        // Accepting the warning starts a database export, which goes to the picker with
        // ACTION_CREATE_DOCUMENT.
        AppDriver.press(AppDriver.dialog(a.getString(R.string.backupwarningTitle)), AlertDialog.BUTTON_POSITIVE);
        pressPickerWarning(app);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(app.activity()).getNextStartedActivityForResult().intent.getAction());

        // Reset first, so the changed flag checked below can only come from the pause.
        ShadowBackupManager.reset();
        app.activity().needBackup = true;
        // Pausing with needBackup set must tell BackupManager that the data changed.
        app.controller.pause();
        ShadowBackupManager bm = Shadow.extract(new BackupManager(app.activity()));
        assertTrue(bm.isDataChanged());
    }

    @Test
    public void badFilesAreRefusedAndMissingPermissionIsAskedFor() throws Exception {
        AppDriver app = startWithData();
        File other = file("Galsabex");
        // A SQLite file under the expected entry name, but its beer table has only a name column.
        SQLiteDatabase wrong = SQLiteDatabase.openOrCreateDatabase(other, null);
        wrong.execSQL("create table beer(name)");
        wrong.close();
        File zip = file("other.db.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Galsabex"));
            z.write(Files.readAllBytes(other.toPath()));
        }
        importFile(app, true, zip);
        assertNotNull(shown(), AppDriver.dialog(app.activity().getString(R.string.importFailDB)));
        // The refused import leaves the two existing beers in place.
        assertEquals("2", app.query("select count(*) from beer"));
        AppDriver.closeDialogs();

        // An unquoted header is refused with csvDuffHeader.
        importFile(app, false, write("nohead.csv", "Brewery,Name\n"));
        assertNotNull(AppDriver.dialog(app.activity().getString(R.string.csvDuffHeader)));
        StringBuilder many = new StringBuilder("\"brewery\",\"name\"\n\"New\",\"Good\"\n");
        // One good row followed by 51 rows with blank beer names.
        for (int i = 0; i < 51; i++) many.append("\"B\",\"\"\n");
        importFile(app, false, write("bad.csv", many.toString()));
        assertTrue(shadowOf(AppDriver.dialog(app.activity().getString(R.string.error))).getMessage().toString()
                .startsWith(app.activity().getString(R.string.csvTooManyErrors) + "Line 3 [Beer name blank]"));
        // Only Abbey Ales remains; not even the good row's brewery "New" was added.
        assertEquals("1", app.query("select count(*) from brewery"));
        AppDriver.closeDialogs();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        app.tap(R.id.exportbutton);
        AppDriver.press(AppDriver.dialog("Export beers & breweries"), AlertDialog.BUTTON_NEGATIVE);
        // With the permission denied, the CSV export asks for it with request code 2.
        assertEquals(2, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
    }
}
