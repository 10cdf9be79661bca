/*
 * Turns map layers on and off through the drawer switches and checks the markers, the map type,
 * the lightning scale and the saved booleans. Each switch changes the map and also writes its
 * preference (sferics, social or terrain), and launch reads those preferences back. The report
 * test also opens the report dialog by tapping a marker and follows its links. It rebuilds the
 * dialog from its arguments alone and passes a cut-off feed to updatetwitterlayer through
 * reflection.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;

public class LayersTest extends AppTest {

    private boolean pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
    }

    @Test
    public void lightningSwitchShowsColouredStrokesAndRefreshes() {
        launch();
        toggle(1).setChecked(true);
        // sfericsmarkers is MainActivity's static list of stroke markers. Waiting on it keeps the
        // counts below from running before the strokes arrive.
        waitFor(() -> !MainActivity.sfericsmarkers.isEmpty());
        assertEquals(2, markersWithIcon(R.drawable.red).size());
        assertEquals(1, markersWithIcon(R.drawable.orange).size());
        assertEquals(1, markersWithIcon(R.drawable.green).size());
        // The red, orange and green counts add up to every marker on the map: 2 + 1 + 1 = 4.
        assertEquals(4, map().getMarkers().size()); // the purple stroke is skipped
        assertEquals(51.52, markersWithIcon(R.drawable.red).get(0).getPosition().latitude, 1e-9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sfericsscale).getVisibility());
        assertTrue(pref("sferics"));

        // refreshed after 60 s: the strokes are fetched again, not doubled
        map().getMarkers().get(0).remove();
        // idleFor moves the main looper's clock on by 60 seconds, so the scheduled refresh runs.
        // Because one marker was removed first, getting back to exactly 4 shows the layer was
        // fetched again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> map().getMarkers().size() == 4);

        toggle(1).setChecked(false);
        // Switching off removes the markers at once, with no wait needed.
        assertEquals(0, map().getMarkers().size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sfericsscale).getVisibility());
        assertFalse(pref("sferics"));
    }

    @Test
    public void reportMarkersAreIconedByHashtagAndOpenTheReport() throws Exception {
        launch();
        toggle(3).setChecked(true);
        // The reports feed gives 5 markers, one for each hashtag icon counted below.
        waitFor(() -> map().getMarkers().size() == 5);
        assertTrue(pref("social"));
        Marker storm = markersWithIcon(R.drawable.storms).get(0);
        assertEquals(51.51, storm.getPosition().latitude, 1e-5);
        assertEquals(-0.30, storm.getPosition().longitude, 1e-5);
        assertEquals(1, markersWithIcon(R.drawable.rain).size());
        assertEquals(1, markersWithIcon(R.drawable.ice).size());
        assertEquals(1, markersWithIcon(R.drawable.fog).size());
        assertEquals(1, markersWithIcon(R.drawable.snow).size());

        map().tapMarker(storm);
        // The dialog fragment appears after a main-thread pass, so the test waits for its "dialog"
        // tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        twitterFragment dialog = (twitterFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = dialog.getView();
        assertEquals("Thunder and lightning over west London right now #ukstorm",
                ((TextView) v.findViewById(R.id.report)).getText().toString().trim());
        assertEquals("Storm Spotter", ((TextView) v.findViewById(R.id.username)).getText().toString());
        assertEquals("@stormspotter", ((TextView) v.findViewById(R.id.userid)).getText().toString());
        assertEquals("12:41", ((TextView) v.findViewById(R.id.time)).getText().toString());
        // the report opens wide enough to read
        assertTrue(v.getWidth() >= 280 * v.getResources().getDisplayMetrics().density);
        // the avatar comes from the report's image url
        waitFor(() -> ((ImageView) v.findViewById(R.id.imagex)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(((ImageView) v.findViewById(R.id.imagex)).getDrawable()).getCreatedFromResId() == -1);

        v.findViewById(R.id.retweet).performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        // Each action button opens an intent URL carrying the report's id.
        assertEquals("https://twitter.com/intent/retweet?tweet_id=1200000000000000001", tab.getDataString());
        v.findViewById(R.id.favourite).performClick();
        assertEquals("https://twitter.com/intent/favorite?tweet_id=1200000000000000001",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // as after a rotation, the system builds the dialog again from its arguments alone
        twitterFragment restored = new twitterFragment();
        // The new fragment has nothing but the old one's arguments. Dismissing the old one first
        // frees the "dialog" tag for it.
        restored.setArguments(dialog.getArguments());
        dialog.dismiss();
        restored.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        // Reply still builds the right URL, which shows the report id is read from the arguments.
        restored.getView().findViewById(R.id.reply).performClick();
        assertEquals("https://twitter.com/intent/tweet?in_reply_to=1200000000000000001",
                shadowOf(activity).getNextStartedActivity().getDataString());
        restored.getView().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The close button dismisses the dialog, so its tag is gone after the looper idles.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        toggle(3).setChecked(false);
        assertEquals(0, map().getMarkers().size());
        assertFalse(pref("social"));

        // a feed cut off inside its second report still shows the first
        Method update = MainActivity.class.getDeclaredMethod("updatetwitterlayer", String.class);
        update.setAccessible(true);
        // The first 13 lines of the served reports file stop partway through the second report.
        update.invoke(null, String.join("\n", Files.readAllLines(Path.of("stubs/server/data/reports.txt")).subList(0, 13)));
        // Only the complete first report gets a marker. The switch turned off earlier had already
        // cleared the others.
        assertEquals(1, map().getMarkers().size());
    }

    @Test
    public void lightningMarkerTapOpensNoReport() {
        launch();
        toggle(3).setChecked(true);
        toggle(1).setChecked(true);
        // 9 markers are the 5 reports plus the 4 strokes, so both layers are in place before the
        // tap.
        waitFor(() -> map().getMarkers().size() == 9);
        map().tapMarker(markersWithIcon(R.drawable.red).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void reportTextIsLinkified() {
        // twitterformat needs no launched activity. The expected string ends with a space because
        // every word is written back followed by one space.
        String html = new twitterFragment().twitterformat("Rain @metwatch #ukrain see https://example.org/x");
        assertEquals("Rain <a href=\"https://twitter.com/metwatch\">@metwatch</a> "
                + "<a href=\"https://twitter.com/search?q=%23ukrain\">#ukrain</a> see "
                + "<a href=\"https://example.org/x\">https://example.org/x</a> ", html);
    }

    @Test
    public void terrainSwitchSetsTheMapType() {
        launch();
        toggle(7).setChecked(true);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        assertTrue(pref("terrain"));
        toggle(7).setChecked(false);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertFalse(pref("terrain"));
    }

    @Test
    public void savedLayersAreAppliedAtStart() {
        // Preferences written before launch act as the layers saved in an earlier session.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("terrain", true).putBoolean("sferics", true).putBoolean("social", true).commit();
        launch();
        assertTrue(toggle(7).isChecked());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        // 9 markers means both saved marker layers came back at start: 5 reports and 4 strokes.
        waitFor(() -> map().getMarkers().size() == 9);
    }
}
