/*
 * Base class for the app tests. Before every test, freshProcess puts MainActivity's mutable static
 * fields back to the values first recorded and fetches the Application. launch builds MainActivity
 * through its full lifecycle and then blocks in waitFor until the static map is set and radardate
 * has changed. The helpers reach the drawer's items and switches, the map, preferences, location
 * and permissions. waitFor is how the tests let main-thread work and results from background
 * threads arrive.
 */
package tv.welbevio.netweatherradar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user would, against the web service stand-in, and gives each test a fresh
 * process state: MainActivity keeps its state in static fields, which the shared sandbox would
 * otherwise carry from one test into the next.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /**
     * Snapshot of MainActivity's static fields that are not final. It is taken on the first test
     * and reused by every later one.
     */
    private static Map<Field, Object> initialStatics;

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // The snapshot has to be taken before any test changes the statics, so only the first call
        // records it.
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            for (Field f : MainActivity.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    initialStatics.put(f, f.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            Object v = e.getValue();
            // An ArrayList value is replaced with a new empty list, because the recorded instance
            // may have been filled by an earlier test. Every other value is put back as the same
            // reference.
            e.getKey().set(null, v instanceof ArrayList ? new ArrayList<>() : v);
        }
        app = RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Puts the device at a place, as its network location provider reports it. */
    protected void deviceAt(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix gets the current time instead of a zero timestamp.
        l.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    protected void grantLocation() {
        // POST_NOTIFICATIONS is granted together with the location permissions, so the alert tests
        // can post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens the app from the launcher and waits until its map is ready and the radar time is in. */
    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        // setup() carries the activity through create, start, resume and visible, so it is on
        // screen when the call returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // map and radardate are static, so this wait relies on freshProcess having reset them.
        // Without the reset, an earlier test's map and date would satisfy it at once.
        waitFor(() -> MainActivity.map != null && !MainActivity.radardate.equals("00000000"));
        return activity;
    }

    /** Runs the main looper until the condition holds, while background fetches go on. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall time with an AssertionError, so a condition that never
        // holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Before each check, idle() runs every task that is due on the main looper, including
            // results posted back from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Sleeping 20 ms between polls gives background threads time to post their
                // results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected MenuItem item(int i) {
        // Items are looked up by menu position, and the tests depend on fixed positions, such as 5
        // for the forecast line and 6 for the postcode.
        return ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().getItem(i);
    }

    protected SwitchCompat toggle(int i) {
        // Works only for items that have an action view. For any other item getActionView returns
        // null.
        return item(i).getActionView().findViewById(R.id.switch_compat);
    }

    protected static GoogleMap map() {
        return MainActivity.map;
    }

    protected static List<Marker> markersWithIcon(int drawable) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : MainActivity.map.getMarkers()) {
            // Markers without an icon are skipped before the resource id is compared.
            if (m.getIcon() != null && m.getIcon().resourceId == drawable) {
                found.add(m);
            }
        }
        return found;
    }
}
