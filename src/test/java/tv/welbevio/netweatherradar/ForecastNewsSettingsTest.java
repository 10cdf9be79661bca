/*
 * Tests the forecast line shown in drawer item 5, the news list, and the settings screen. The
 * forecast decoding tests pass reply lines straight to downloadforecast.onPostExecute, with no
 * fetch. That way the temperatures, periods, weather codes and the length check can be traced one
 * character at a time. The news test uses the loaded feed and NewsAdapter rows, including a reused
 * row.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForecastNewsSettingsTest extends AppTest {

    @Test
    public void forecastLineForThePostcodeAndItsTenDayPage() {
        // A postcode with pczoom saved before launch makes the app fetch that postcode's forecast
        // at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("postcode", "SW1A1AA").putBoolean("pczoom", true).commit();
        launch();
        // SW1 in the stand-in's table: 12c, 5c, rain
        waitFor(() -> item(5).getTitle().toString().matches(" \\S+: 12c \\S+: 5c"));
        assertEquals(R.drawable.fcrain, shadowOf(item(5).getIcon()).getCreatedFromResId());
        activity.onNavigationItemSelected(item(5));
        // The saved postcode goes into the ten-day page URL as ct, with an empty sess.
        assertEquals("https://www.weatherco.example/index.cgi?action=10day;ct=SW1A1AA;sess=&utm_source=android&utm_medium=snow&utm_campaign=app",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private String forecastTitle(String line) {
        // onPostExecute runs directly on the test thread, so the drawer title is already set when
        // it returns.
        new MainActivity.downloadforecast().onPostExecute(line);
        return item(5).getTitle().toString();
    }

    @Test
    public void forecastDecodingPeriodsNightIconsAndBadLengths() {
        launch();
        String pad = "AAAAAAAAAAAAAA";
        // max "Hq" = 490 -> -1c, code 'I' = 8 rain, period 'G' = 6, min "IE" = 516 -> 1.6c
        String line = pad + "HqIG" + "AAAAAAAAAAAAAAAAAAAA" + "IE" + "AAAAAAAAAAAAAAAAAAAAAAA";
        // A reply line has 63 characters. The two bad-length replies below have 65 and 61.
        assertEquals(63, line.length());
        assertEquals(" PM: -1c EVE: 2c", forecastTitle(line));
        assertEquals(R.drawable.fcrain, shadowOf(item(5).getIcon()).getCreatedFromResId());
        // Character 17 holds the period, so replacing 'G' with 'S' moves the labels from PM/EVE to
        // O/N/AM.
        assertEquals(" O/N: -1c AM: 2c", forecastTitle(line.substring(0, 17) + "S" + line.substring(18)));
        // 8 + 30 is rain at night; an unknown code is clear
        assertEquals(" AM: -1c PM: 2c", forecastTitle(line.substring(0, 16) + "mA" + line.substring(18)));
        assertEquals(R.drawable.fcrain_nt, shadowOf(item(5).getIcon()).getCreatedFromResId());
        // Only character 16, the weather code, changes here to 'B'. The period stays 'G'.
        forecastTitle(line.substring(0, 16) + "B" + line.substring(17));
        assertEquals(R.drawable.fcclr, shadowOf(item(5).getIcon()).getCreatedFromResId());
        // a reply of the wrong length leaves the line as it was
        assertEquals(" PM: -1c EVE: 2c", forecastTitle(line.substring(0, 16) + "mA" + line.substring(18) + "AA"));
        // Both expected titles are the one the 'B' reply set, because neither bad-length reply
        // changes it.
        assertEquals(" PM: -1c EVE: 2c", forecastTitle(line.substring(0, 61)));
    }

    @Test
    public void newsListsHeadlinesWithImagesAndOpensTheStory() {
        launch();
        // newsloaded is a static flag. The news item is chosen only once it is set, so the list
        // has its stories.
        waitFor(() -> MainActivity.newsloaded);
        activity.onNavigationItemSelected(item(8));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("news") != null);
        newsFragment news = (newsFragment) activity.getSupportFragmentManager().findFragmentByTag("news");
        ListView list = news.getView().findViewById(R.id.listView);
        // The feed served to the test has three stories.
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Snow returns to the Highlands this weekend",
                ((TextView) row.findViewById(R.id.newsheadline)).getText().toString());
        ImageView image = row.findViewById(R.id.newsimage);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        // a story without a picture, shown in that recycled row, shows none
        HashMap<String, String> noImage = new HashMap<>();
        noImage.put("headline", "Frost tonight");
        // The earlier row is passed as convertView for a story whose map has no image entry, the
        // way a list reuses a row.
        new NewsAdapter(activity, new ArrayList<>(List.of(noImage))).getView(0, row, list);
        // Idling lets any image request still running for the old url reach the main thread, so
        // the null check sees the final state.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(image.getDrawable());
        // Position 1 opens the second story, and its storyid appears in the opened URL.
        list.performItemClick(row, 1, 1);
        assertEquals("https://www.stormwatch.example?action=news;storyid=4102;sess=",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsOpenWithEveryPreference() {
        launch();
        activity.onNavigationItemSelected(item(9));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsFragment.class.getName(), settings.getComponent().getClassName());
        // The captured intent is used to build the SettingsFragment activity by hand, because the
        // test sandbox does not start it.
        PreferenceActivity screen = Robolectric.buildActivity(SettingsFragment.class, settings).setup().get();
        for (String key : new String[] {"pref_enablepush", "pref_notifcationsound", "pref_enablelightnotifications",
                "pref_enablestormnotifications", "pref_enablesnownotifications"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // The summaries show the default times, since this test writes none of the time
        // preferences.
        assertEquals("08:00", screen.findPreference("pref_alertstart").getSummary().toString());
        assertEquals("20:00", screen.findPreference("pref_alertend").getSummary().toString());
        assertEquals("03:00", screen.findPreference("pref_interval").getSummary().toString());
        assertTrue(screen.findPreference("pref_interval") instanceof nwtimepicker);
    }
}
