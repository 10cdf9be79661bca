/*
 * Checks that a plain launch of MainActivity builds the radar screen: title, a 24-step seekbar,
 * the scale views, a permission request, an HH:MM radar label and two tile overlays. It then waits
 * for the news XML, written default settings and the forecast text in menu item 5, which arrive
 * after start-up.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheRadarScreenAndAppliesSettingsWhenTheMapIsReady() {
        launch();
        assertEquals("Radar", activity.getSupportActionBar().getTitle().toString());
        assertEquals(24, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertNotNull(activity.findViewById(R.id.playbutton));
        assertNotNull(activity.findViewById(R.id.scaleview));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sfericsscale).getVisibility());
        // permissions were asked for
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        // radar time fetched and shown
        assertTrue(((TextView) activity.findViewById(R.id.rtimez)).getText().toString().matches("\\d\\d:\\d\\d"));
        // Two overlays, one shown and one loading the next frame.
        assertEquals(2, map().getTileOverlays().size());
        // news fetched
        waitFor(() -> MainActivity.newsloaded);
        assertTrue(MainActivity.newsxml.contains("<headline>"));
        // loadsettings ran (defaults written) and the forecast line came in
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        // Waits until the title of menu item 5 contains "c ", set once the forecast line has come
        // in.
        waitFor(() -> item(5).getTitle().toString().contains("c "));
    }
}
