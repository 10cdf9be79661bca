/*
 * Runs NWService checks in Robolectric and reads the radar alert it posts, through the shadow
 * NotificationManager. Each check goes through runCheck, which starts the service with an intent,
 * waits until the service stops itself and then destroys it. Before a check, alertWindow writes
 * the alert window and interval preferences and resets pref_lastrun to 0, so the interval does not
 * hold the check back. One test follows the whole path from leaving the app, through WorkManager,
 * to the posted alert. The others cover the conditions that skip a check and how alert codes
 * become alert text.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlertsTest extends AppTest {

    /** The radar alert (the service's own foreground notification aside). */
    private Notification alert() {
        // Returns null when nothing is posted under this id, and the tests read that as no alert.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1797);
    }

    /** Runs one check of NWService as the worker starts it, and destroys it once it stops itself, as
     * the system does; with an alert expected, waits for it. */
    private void runCheck(Intent start, boolean alert) {
        // create() followed by startCommand(0, 1) calls onCreate and then onStartCommand. The
        // check finishes later, so the test waits for the stop instead of asserting it at once.
        NWService service = Robolectric.buildService(NWService.class, start).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Destroying the service here does what the system does after a self-stop, so the
        // service's onDestroy code also runs between checks.
        service.onDestroy();
        // When alert is false the condition holds at once, so this only idles the main looper a
        // single time.
        waitFor(() -> !alert || alert() != null);
    }

    private void alertWindow(String start, String end) {
        // With an interval of "03:00" and a last run of 0, the interval never blocks a check
        // unless a test sets pref_lastrun afterwards. commit() writes synchronously, so the
        // service sees the new values.
        prefs().edit().putString("pref_alertstart", start).putString("pref_alertend", end)
                .putString("pref_interval", "03:00").putLong("pref_lastrun", 0).commit();
    }

    @Test
    public void leavingTheAppSchedulesChecksThatPostAnAlert() throws Exception {
        // PRESERVE_EXECUTORS keeps WorkManager's real background executors, so the scheduled
        // worker actually runs while waitFor idles the main looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        grantLocation();
        deviceAt(51.5074, -0.1278);
        prefs().edit().putBoolean("pref_enablelightnotifications", true)
                .putBoolean("pref_enablestormnotifications", true).commit();
        alertWindow("00:00", "23:59");
        launch();
        // Pausing the activity counts as leaving the app, and that is what schedules the periodic
        // check work.
        controller.pause();
        // the worker runs in the foreground, then starts the service
        Intent[] start = new Intent[1];
        // Each poll takes one intent off the started-service queue. It stores the intent in a
        // one-slot array because a lambda cannot assign a local variable. Intents for other
        // components are used up and passed over until the NWService one appears.
        waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(NWService.class.getName()));
        runCheck(start[0], true);
        Notification n = alert();
        assertEquals("Radar Alert", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lightning, Heavy Rain detected in your vicinity", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(NWService.CHANNEL_ID_ALERTS, n.getChannelId());
        // A check that ran stamps pref_lastrun with a time later than the 0 that alertWindow set.
        assertTrue(prefs().getLong("pref_lastrun", 0) > 0);

        // every alert preference off: leaving the app cancels the checks
        prefs().edit().putBoolean("pref_enablelightnotifications", false)
                .putBoolean("pref_enablestormnotifications", false).commit();
        // Resuming and pausing again repeats the leave-the-app path, which this time cancels the
        // unique work instead of scheduling it.
        controller.resume().pause();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WeatherAlertPollingWork").get();
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    }

    @Test
    public void noCheckOutsideTheWindowInsideTheIntervalOrWithTheAppInFront() {
        grantLocation();
        deviceAt(51.5074, -0.1278);
        Calendar now = Calendar.getInstance();
        // The window starts two hours from now and wraps past midnight with % 24, so the current
        // time falls outside it. For example, at 22:xx the window runs from 00:00 to 01:00.
        String later = String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 2) % 24);
        String latest = String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 3) % 24);
        alertWindow(later, latest);
        runCheck(new Intent(app, NWService.class), false);
        // pref_lastrun is still 0, which shows the check returned before doing any work.
        assertEquals(0, prefs().getLong("pref_lastrun", 0));

        alertWindow("00:00", "23:59");
        // A last run one minute ago is inside the three-hour interval, so this check is skipped.
        prefs().edit().putLong("pref_lastrun", System.currentTimeMillis() - 60000).commit();
        runCheck(new Intent(app, NWService.class), false);

        alertWindow("00:00", "23:59");
        // appactive is a static field on MainActivity. AppTest's per-test reset puts it back
        // before the next test.
        MainActivity.appactive = true;
        runCheck(new Intent(app, NWService.class), false);
        assertEquals(0, prefs().getLong("pref_lastrun", 0));
        assertEquals(null, alert());
    }

    @Test
    public void aPositionWhoseRoundedValueIsLongStillGetsItsAlert() {
        grantLocation();
        deviceAt(56.158, -3.192); // rounds to 56.16, which 0.01 * 5616 would write with 17 digits
        prefs().edit().putBoolean("pref_enablesnownotifications", true).commit();
        alertWindow("00:00", "23:59");
        runCheck(new Intent(app, NWService.class), true);
        assertEquals("Moderate Snow detected in your vicinity", alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private String alertText(String code) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.cancelAll();
        // checknotify is called directly on a newly created service, with no start command, so
        // code decoding is tested without any fetch. Calling cancelAll first makes a null alert()
        // mean that this call posted nothing.
        Robolectric.buildService(NWService.class).create().get().checknotify(code);
        return alert() == null ? null : alert().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void alertCodesDecodeIntoTheAlertText() {
        assertEquals("Lightning, Heavy Rain detected in your vicinity", alertText("GHE"));
        assertEquals("Moderate Snow detected in your vicinity", alertText("oBB"));
        assertEquals("Torrential Rain detected in your vicinity", alertText("AMB"));
        assertEquals(null, alertText("BBB"));
        assertEquals(null, alertText("GH"));
        // With light and snow alerts off, the same codes lose those parts: "GHE" keeps only its
        // heavy-rain part and "oBB" posts nothing.
        prefs().edit().putBoolean("pref_enablelightnotifications", false)
                .putBoolean("pref_enablesnownotifications", false).commit();
        assertEquals("Heavy Rain detected in your vicinity", alertText("GHE"));
        assertEquals(null, alertText("oBB"));
    }
}
