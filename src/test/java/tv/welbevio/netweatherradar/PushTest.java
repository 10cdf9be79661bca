/*
 * Tests the push path of the app through Robolectric. The pref_enablepush switch decides two
 * things: whether the Firebase token is registered, checked by reading the registrations file
 * written under stubs/server, and whether nwfirebasemessaging posts a notification for an incoming
 * MESSAGING_EVENT intent. deliver sets the switch, runs the service with the message and polls the
 * NotificationManager shadow. Tests then inspect the notification's extras, channel and content
 * intent. MainActivity's static fields firebasetoken and pushenabled carry state between the app
 * code and the assertions.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {
    private static final Path REGISTRATIONS = Path.of("stubs/server/state/registrations.txt");

    /**
     * A missing or unreadable file counts as no registrations, so waits for a token to appear keep
     * polling and waits for it to vanish succeed.
     */
    private static String registrations() {
        try {
            return Files.exists(REGISTRATIONS) ? Files.readString(REGISTRATIONS) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private void push(boolean on) {
        // commit() writes synchronously, so the service started right after reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enablepush", on).commit();
    }

    private Notification deliver(boolean pushOn, Intent message) throws Exception {
        push(pushOn);
        // Builds the service with the message as its intent, then runs onCreate and onStartCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(nwfirebasemessaging.class, message).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The wait ends at the first notification or after 3000 ms, so a test that expects none
        // always waits the full 3 s.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty() || System.currentTimeMillis() > end);
        // Gives the first posted notification, or null when the deadline passed with none.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** The topics that the Firebase stand-in holds this install subscribed to. */
    private static Set<?> subscribedTopics() throws Exception {
        // Reads the private field named topics of the FirebaseMessaging instance; if that field is
        // absent, getDeclaredField throws NoSuchFieldException.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<?>) topics.get(FirebaseMessaging.getInstance());
    }

    @Test
    public void tokenIsRegisteredWhenPushIsOnAndRemovedWhenTurnedOff() throws Exception {
        push(true);
        launch();
        // Matching the token plus its trailing space keeps a token from matching a longer entry
        // that starts with it: "abc " is not found in "abcd ".
        waitFor(() -> MainActivity.firebasetoken != null && registrations().contains(MainActivity.firebasetoken + " "));
        String token = MainActivity.firebasetoken;

        SettingsFragment settings = Robolectric.buildActivity(SettingsFragment.class).setup().get();
        ((SwitchPreference) settings.findPreference("pref_enablepush")).setChecked(false);
        assertFalse(MainActivity.pushenabled);
        waitFor(() -> !registrations().contains(token + " "));
        assertFalse(subscribedTopics().contains("WelbevioNewsPush"));

        // a new token is sent again
        Robolectric.buildService(nwfirebase.class).create().get().onNewToken("refreshed" + token);
        waitFor(() -> registrations().contains("refreshed" + token + " "));
        // removetoken works on MainActivity.firebasetoken, so it is pointed at the refreshed token
        // first.
        MainActivity.firebasetoken = "refreshed" + token;
        MainActivity.removetoken();
        // No trailing space here, so any entry containing the refreshed token must be gone.
        waitFor(() -> !registrations().contains("refreshed" + token));
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheLink() throws Exception {
        Notification n = deliver(true, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Storm warning")
                .putExtra("message", "Gales tonight in the west")
                .putExtra("url", "https://www.weatherco.example/storm")
                .putExtra("image_url", "https://static.weatherco.example/img/news1.png"));
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Storm warning", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gales tonight in the west", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.weatherco.example/storm", tap.getStringExtra("url"));

        grantLocation();
        launch(tap);
        // Opening MainActivity with the tapped intent must start another activity whose data is
        // the url extra.
        assertEquals("https://www.weatherco.example/storm", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageShowsNothingWhenPushIsOff() throws Exception {
        // With push off, deliver times out after 3 s and returns null.
        assertEquals(null, deliver(false, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "x")));
    }

    @Test
    public void dataOnlyMessageLinksToItsAction() throws Exception {
        Notification n = deliver(true, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Radar").putExtra("message", "Rain on the way")
                .putExtra("action", "radar").putExtra("typex", "id").putExtra("valuex", "5"));
        // The url is built from action, typex and valuex: action=radar plus typex id and valuex 5
        // give action=radar;id=5, with an empty sess and utm_medium set to the action.
        assertEquals("https://www.stormcast.example/index.cgi?action=radar;id=5;sess=&utm_source=android&utm_medium=radar&utm_campaign=app",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void messageLackingFieldsStillNotifies() throws Exception {
        // data only, with neither message nor title
        assertNotNull(deliver(true, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("url", "https://www.weatherco.example/storm")));
        // Clears the first notification so that deliver's get(0) returns the second one.
        app.getSystemService(NotificationManager.class).cancelAll();
        // a notification payload without an image
        Notification n = deliver(true, new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("action", "radar")
                .putExtra("gcm.notification.title", "Radar").putExtra("gcm.notification.body", "Rain on the way"));
        // With gcm.notification.* keys, the text comes from the body.
        assertEquals("Rain on the way", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void turningTheSoundOffSilencesTheNextPush() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Radar").putExtra("message", "Rain");
        prefs().edit().putBoolean("pref_notifcationsound", true).commit();
        // The channel is looked up from each notification, so the checks hold whether or not the
        // sound setting picks another channel id.
        assertNotNull(nm.getNotificationChannel(deliver(true, message).getChannelId()).getSound());
        nm.cancelAll();
        prefs().edit().putBoolean("pref_notifcationsound", false).commit();
        NotificationChannel channel = nm.getNotificationChannel(deliver(true, message).getChannelId());
        assertNull(channel.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void linkDeliveredToTheRunningAppOpens() {
        grantLocation();
        launch();
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("url", "https://www.weatherco.example/news"));
        assertEquals("https://www.weatherco.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.newIntent(new Intent(app, MainActivity.class));
        // An intent without a url extra starts nothing.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
