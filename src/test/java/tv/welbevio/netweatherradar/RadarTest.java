/*
 * Tests the radar overlay. The map holds two tile overlays; only one is visible, and the other,
 * fully transparent, preloads the next frame. Tile URLs come from MainActivity.radardate and
 * radartime, and the rtimez label shows that time as HH:MM. The seekbar steps through 25 frames 5
 * minutes apart, with 24 the newest, by rewind, forward, play and the animate switch. The
 * precipitation switch picks other tiles and another scale.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class RadarTest extends AppTest {

    private static String tile(int overlay, int x, int y, int zoom) {
        TileOverlay o = map().getTileOverlays().get(overlay);
        // A null URL means the provider serves no tile for that position and zoom.
        java.net.URL url = ((UrlTileProvider) o.getTileProvider()).getTileUrl(x, y, zoom);
        return url == null ? null : url.toString();
    }

    /** The overlay that is shown (the other is fully transparent). */
    private static int shown() {
        // The hidden overlay has transparency 1, so overlay 0 is shown whenever its transparency
        // is below 1.
        return map().getTileOverlays().get(0).getTransparency() < 1f ? 0 : 1;
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.rtimez)).getText().toString();
    }

    @Test
    public void newestFrameShowsWithTheNextAnimationFrameLoadedBehindIt() throws Exception {
        launch();
        String newest = MainActivity.radardate + MainActivity.radartime;
        // yyyyMMddHHmm gives 12 characters.
        assertEquals(12, newest.length());
        Date t = new SimpleDateFormat("yyyyMMddHHmm").parse(newest);
        // 24 frames × 300000 ms (5 minutes) is 2 hours back; for example, a newest frame of
        // 202601151200 gives 20260115/1000.
        String before = new SimpleDateFormat("yyyyMMdd/HHmm").format(new Date(t.getTime() - 24 * 300000));
        String base = "https://static.weatherco.example/tiles256/";
        // Tiles follow base/yyyyMMdd/HHmm/zoom/x/y.png.
        assertEquals(base + MainActivity.radardate + "/" + MainActivity.radartime + "/5/15/10.png", tile(shown(), 15, 10, 5));
        // the hidden overlay holds the frame the animation shows next: the oldest, 24 frames back
        assertEquals(base + before + "/10/3/4.png", tile(1 - shown(), 3, 4, 10));
        // Zoom 11 yields no tile.
        assertNull(tile(0, 1, 1, 11));
        assertEquals(MainActivity.radartime.substring(0, 2) + ":" + MainActivity.radartime.substring(2), label());

        // refetched every 60 s
        MainActivity.radartime = "0000";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !MainActivity.radartime.equals("0000"));

        // an answer of another length is skipped, and the next poll still comes
        MainActivity.apprunning = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        MainActivity.apprunning = true;
        MainActivity.updateradartime(newest + "\n");
        MainActivity.radartime = "0000";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !MainActivity.radartime.equals("0000"));
    }

    @Test
    public void labelIsShiftedInSummerTime() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            launch();
            // Times are taken as UTC: 1 July 12:00 shows 13:00 under London summer time (UTC+1),
            // while 15 January 12:00 stays 12:00.
            MainActivity.updateradartime("202607011200");
            assertEquals("13:00", label());
            MainActivity.updateradartime("202601151200");
            assertEquals("12:00", label());
        } finally {
            // The default zone is restored even on failure, so later tests are not shifted.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void seekbarRewindAndForwardStepTheFrames() {
        launch();
        MainActivity.updateradartime("202601151200");
        SeekBar seek = activity.findViewById(R.id.seekBar);
        activity.findViewById(R.id.rewind).performClick();
        // Rewind from the newest frame (24) goes to 23, 5 minutes earlier.
        assertEquals(23, seek.getProgress());
        assertEquals("11:55", label());
        assertTrue(tile(shown(), 1, 1, 6).contains("/20260115/1155/"));
        activity.findViewById(R.id.rewind).performClick();
        assertEquals("11:50", label());
        activity.findViewById(R.id.forward).performClick();
        assertEquals("11:55", label());
        seek.setProgress(0);
        // Progress 0 is 24 × 5 minutes before 12:00, so 10:00.
        assertEquals("10:00", label());
        activity.findViewById(R.id.rewind).performClick();
        // Rewind at 0 stays at 0, and forward at 24 stays at 12:00.
        assertEquals(0, seek.getProgress());
        seek.setProgress(24);
        activity.findViewById(R.id.forward).performClick();
        assertEquals("12:00", label());
    }

    @Test
    public void playLoopsTheFramesAndStopReturnsToTheNewest() {
        launch();
        MainActivity.updateradartime("202601151200");
        SeekBar seek = activity.findViewById(R.id.seekBar);
        activity.findViewById(R.id.playbutton).performClick();
        assertTrue(MainActivity.animon);
        assertTrue(toggle(2).isChecked());
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.playbutton)).getDrawable()).getCreatedFromResId());
        // the first step wraps to the oldest frame, then each second goes one newer
        assertEquals(0, seek.getProgress());
        assertEquals("10:00", label());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("10:05", label());
        activity.findViewById(R.id.playbutton).performClick();
        assertFalse(MainActivity.animon);
        assertFalse(toggle(2).isChecked());
        // Stopping returns to frame 24, the newest.
        assertEquals(24, seek.getProgress());
        assertEquals("12:00", label());

        // the animate switch does the same
        toggle(2).setChecked(true);
        assertTrue(MainActivity.animon);
        toggle(2).setChecked(false);
        assertFalse(MainActivity.animon);
        assertEquals("12:00", label());
    }

    @Test
    public void precipitationTypeSwitchesTilesAndScale() {
        launch();
        ImageView scale = activity.findViewById(R.id.scaleview);
        toggle(0).setChecked(true);
        assertTrue(tile(shown(), 2, 3, 6).endsWith("/6/2/3p.png"));
        assertEquals(R.drawable.precscale, shadowOf(scale.getDrawable()).getCreatedFromResId());
        // Reading with the opposite default proves that the prectype value was actually written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prectype", false));
        toggle(0).setChecked(false);
        assertTrue(tile(shown(), 2, 3, 6).endsWith("/6/2/3.png"));
        assertEquals(R.drawable.scalehorizontal2, shadowOf(scale.getDrawable()).getCreatedFromResId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prectype", true));
    }
}
