/*
 * Launches the app on a fresh install and checks what the first start creates: the Galsabex
 * database with its tables, a settings tip, and a theme picker that restarts the activity and then
 * returns with the chosen theme ticked. A second launch on the same preferences must skip the
 * picker and the tip and reopen the screen left open the first time. The second test gives the
 * package a release-candidate version name and checks the number that is stored for it.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: a fresh install, the theme picker, and a second launch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallPicksThemeThenSecondLaunchSkipsPicker() {
        AppDriver app = new AppDriver().launch();
        MainActivity first = app.activity();
        // The first launch creates the database and its tables but adds no breweries.
        assertTrue(first.getDatabasePath("Galsabex").exists());
        assertEquals("0", app.query("select count(*) from brewery"));
        for (String table : new String[] {"appversion", "ratings", "stats", "beer", "publist", "note"}) {
            // sqlite_master lists one row per table, so a count of 1 shows the table exists.
            assertEquals(table, "1", app.query("select count(*) from sqlite_master where type='table' and name=?", table));
        }
        assertEquals(R.drawable.info, shadowOf(AppDriver.dialog(first.getString(R.string.settingsTip))).getIconId());

        AlertDialog picker = AppDriver.dialog("Choose theme");
        assertTrue(((RadioButton) picker.findViewById(R.id.adaptiveRadio)).isChecked());
        AppDriver.tap(picker.findViewById(R.id.darkRadio));
        // the activity restarts in the new theme, and the picker shows again with Dark chosen
        assertTrue(first.isFinishing() || first.isDestroyed() || app.activity() != first);
        assertEquals(R.style.Dark, first.getPreferences(Context.MODE_PRIVATE).getInt("appTheme", 0));
        picker = AppDriver.dialog("Choose theme");
        assertTrue(((RadioButton) picker.findViewById(R.id.darkRadio)).isChecked());
        // Only the positive button dismisses the picker for good.
        AppDriver.press(picker, AlertDialog.BUTTON_POSITIVE);
        assertNull(AppDriver.dialog("Choose theme"));
        AppDriver.closeDialogs();

        assertEquals(View.VISIBLE, app.view(R.id.headerMenuWrapper).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.addBreweryFloater).getVisibility());
        assertNotNull(app.activity().findViewById(R.id.noDataLayout));

        app.tap(R.id.helpbutton);
        assertNotNull(app.activity().findViewById(R.id.helpLayout));

        // The theme and the seen tips are now stored, so neither dialog shows again, and the app
        // reopens on the help screen that the first launch left open.
        AppDriver second = new AppDriver().launch();
        assertNull(AppDriver.dialog("Choose theme"));
        assertNull(AppDriver.dialog(first.getString(R.string.settingsTip)));
        assertNotNull(second.activity().findViewById(R.id.helpLayout));
    }

    @Test
    public void releaseCandidateInstallsAndRecordsItsVersion() {
        // Robolectric's package info is given a version name with an "RC2" suffix; the stored
        // version must still read as the number 5.26, and the theme picker still shows as on any
        // fresh install.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("org.galsabex.galsabex2").versionName = "5.26RC2";
        AppDriver app = new AppDriver().launch();
        assertEquals(5.26, Double.parseDouble(app.query("select version from appversion")), 0.0001);
        assertNotNull(AppDriver.dialog("Choose theme"));
    }
}
