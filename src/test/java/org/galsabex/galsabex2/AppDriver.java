/*
 * Drives MainActivity through Robolectric and reports what is on screen. launch clears
 * FileProvider's static root cache, builds the activity and runs the main looper; start adds the
 * first-run theme choice. Every action helper ends by idling the main looper, so posted work and
 * dialog changes have run before the test checks state. Dialog lookups keep only dialogs that
 * still show and don't belong to a destroyed activity, so a test that relaunches the activity
 * finds only the new one's dialogs.
 */
package org.galsabex.galsabex2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity under Robolectric as a user would: taps, typing and dialog buttons. */
class AppDriver {
    /**
     * Set by launch; activity() and every instance helper throw a NullPointerException before
     * that.
     */
    ActivityController<MainActivity> controller;

    MainActivity activity() {
        return controller.get();
    }

    /** Launches the app as from the launcher. */
    AppDriver launch() {
        freshFileProvider();
        // setup() runs create, start, postCreate, resume and visible in a single call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return this;
    }

    /** A first start: launch, keep the offered theme with Save and close the first-run dialogs. */
    AppDriver start() {
        launch();
        // dialog() returns null when no such dialog shows, so a missing theme picker fails here
        // with a NullPointerException.
        AlertDialog picker = dialog("Choose theme");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        closeDialogs();
        return this;
    }

    /** FileProvider caches its roots statically, but each test has its own storage folders. */
    static void freshFileProvider() {
        try {
            // If the field can't be reached, the ReflectiveOperationException becomes an
            // AssertionError that fails the test.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The showing dialogs of live activities, oldest first (a destroyed activity's windows are gone). */
    static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            // A dialog whose context is not an activity is kept for as long as it shows.
            if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) shown.add(d);
        }
        return shown;
    }

    static Dialog topDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The newest showing AlertDialog with this title (or whose message contains it). */
    static AlertDialog dialog(String text) {
        List<Dialog> shown = dialogs();
        // Reversed so that the newest match wins when two showing dialogs share a title.
        java.util.Collections.reverse(shown);
        for (Dialog d : shown) {
            if (d instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) d).getTitle();
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                // A title must match exactly, but a message only needs to contain the text; for
                // example, the message 'X: bad' matches the text 'X: '.
                if ((title != null && title.toString().equals(text))
                        || (message != null && message.toString().contains(text))) return (AlertDialog) d;
            }
        }
        return null;
    }

    static void press(AlertDialog d, int which) {
        assertNotNull(d);
        d.getButton(which).performClick();
        idle();
    }

    static void closeDialogs() {
        for (Dialog d : dialogs()) d.dismiss();
        idle();
    }

    <T extends View> T view(int id) {
        T v = activity().findViewById(id);
        assertNotNull(v);
        return v;
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    static void tap(View v) {
        assertNotNull(v);
        v.performClick();
        idle();
    }

    static void type(View v, String text) {
        ((TextView) v).setText(text);
        idle();
    }

    static <T extends View> T in(Dialog d, int id) {
        T v = d.findViewById(id);
        assertNotNull(v);
        return v;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The app's database, opened apart from the activity's handle. */
    SQLiteDatabase db() {
        // A second connection to the same file, so test queries and inserts don't go through the
        // activity's own handle.
        return activity().openOrCreateDatabase("Galsabex", Context.MODE_PRIVATE, null);
    }

    String query(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            // Returns only the first column of the first row, or null when the query has no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
