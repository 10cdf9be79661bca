/*
 * Tests the My Location switch (item 4) and the postcode switch (item 6): camera moves, the
 * postcode pin, saved preferences, permission requests, and bad or short postcodes. When a switch
 * turns off, the camera falls back to latitude 54.5, longitude -2.0 at zoom 6. A found fix or
 * postcode is shown at zoom 9. enterPostcode uses the same dialog the drawer item opens. Lookups
 * answer later, so their results are checked through waitFor.
 */
package tv.welbevio.netweatherradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LocationTest extends AppTest {

    /**
     * Zoom must match exactly, with a delta of 0. Coordinates may differ by up to 1e-6.
     */
    private static void assertCamera(double lat, double lon, float zoom) {
        CameraPosition cp = map().getCameraPosition();
        assertEquals(lat, cp.target.latitude, 1e-6);
        assertEquals(lon, cp.target.longitude, 1e-6);
        assertEquals(zoom, cp.zoom, 0f);
    }

    /** Opens "Enter Postcode" from the drawer, types the text and presses Done. */
    private void enterPostcode(String text) {
        activity.onNavigationItemSelected(item(6));
        // The latest dialog is the one that selecting the item just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postcodeform)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myLocationZoomsToTheDeviceAndBackToTheUkView() {
        grantLocation();
        deviceAt(53.0, -1.5);
        launch();
        // geoavailable is a static flag. Waiting on it makes sure a fix has arrived before the
        // switch is turned on.
        waitFor(() -> MainActivity.geoavailable);
        // The postcode switch goes on first so the test can check that My Location turns it off.
        toggle(6).setChecked(true);
        toggle(4).setChecked(true);
        assertCamera(53.0, -1.5, 9);
        assertTrue(map().isMyLocationEnabled());
        assertFalse(toggle(6).isChecked());
        // geozoom is saved and read at the next launch, as savedMyLocationZoomsOnTheFirstFix
        // shows.
        assertTrue(prefs().getBoolean("geozoom", false));
        toggle(4).setChecked(false);
        // Turning off goes back to the UK view and disables the map's my-location layer.
        assertCamera(54.5, -2.0, 6);
        assertFalse(map().isMyLocationEnabled());
        assertFalse(prefs().getBoolean("geozoom", true));
    }

    @Test
    public void savedMyLocationZoomsOnTheFirstFix() {
        grantLocation();
        prefs().edit().putBoolean("geozoom", true).commit();
        launch();
        // The fix arrives only after launch, so the zoom comes from the first location update and
        // not from start-up.
        deviceAt(52.2, 0.12);
        // The switch shows on only once that fix has been used.
        waitFor(() -> toggle(4).isChecked());
        assertCamera(52.2, 0.12, 9);
    }

    @Test
    public void myLocationWithoutPermissionFallsBackAndAsks() {
        launch();
        toggle(4).setChecked(true);
        // Without permission the switch turns itself off at once and asks for location permission.
        assertFalse(toggle(4).isChecked());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertCamera(54.5, -2.0, 6);

        // granted in the system's dialog, which pauses the app: the fixes that follow are used
        controller.pause();
        grantLocation();
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        controller.resume();
        deviceAt(53.0, -1.5);
        // Idling lets the new fix reach the app before the switch is tried again.
        shadowOf(Looper.getMainLooper()).idle();
        toggle(4).setChecked(true);
        assertCamera(53.0, -1.5, 9);
    }

    @Test
    public void postcodeLookupPinsZoomsAndRefetchesTheForecast() {
        launch();
        // Waiting for the start-up forecast first means the later change to 10c can be told apart
        // from it.
        waitFor(() -> item(5).getTitle().toString().contains("c "));
        enterPostcode("M1 1AE");
        waitFor(() -> MainActivity.postcodemarker != null);
        assertCamera(53.481, -2.237, 9);
        // The postcode pin's icon is a bitmap, not a resource.
        assertNotNull(MainActivity.postcodemarker.getIcon().bitmap);
        // The title shows the postcode with its space removed, the same form that is saved under
        // "postcode".
        assertEquals("M11AE", item(6).getTitle().toString());
        assertTrue(toggle(6).isChecked());
        assertEquals("M11AE", prefs().getString("postcode", ""));
        assertTrue(prefs().getBoolean("pczoom", false));
        // the forecast is now the postcode's (M1: 10c and 4c)
        waitFor(() -> item(5).getTitle().toString().contains(" 10c "));

        // the switch zooms away and back
        toggle(6).setChecked(false);
        // Turning the switch off goes back to the UK view and clears pczoom. Turning it back on
        // zooms to the pin at once, with no wait.
        assertCamera(54.5, -2.0, 6);
        assertFalse(prefs().getBoolean("pczoom", true));
        toggle(6).setChecked(true);
        assertCamera(53.481, -2.237, 9);
    }

    @Test
    public void badPostcodeAnswersAreStruckThroughInRed() {
        launch();
        enterPostcode("ZZ9 9ZZ");
        waitFor(() -> item(6).getTitle().toString().equals(app.getString(R.string.badpostcode)));
        // A bad answer makes the title a SpannableString with one strikethrough span and a red
        // foreground span.
        SpannableString title = (SpannableString) item(6).getTitle();
        assertEquals(1, title.getSpans(0, title.length(), StrikethroughSpan.class).length);
        assertEquals(Color.RED, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertFalse(toggle(6).isChecked());
        assertFalse(prefs().getBoolean("pczoom", true));
        // A bad answer leaves no postcode marker.
        assertEquals(null, MainActivity.postcodemarker);
    }

    @Test
    public void shortPostcodeOrCancelTurnsTheSwitchOff() {
        launch();
        toggle(6).setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.postcodeform)).setText("M");
        // A one-letter postcode is not accepted. Idling lets the switch settle.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle(6).isChecked());
        toggle(6).setChecked(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toggle(6).isChecked());
        assertCamera(54.5, -2.0, 6);
    }

    @Test
    public void savedPostcodeIsLookedUpAgainAtStart() {
        // The saved postcode with pczoom acts as an earlier session, so launch looks the postcode
        // up again and zooms to it.
        prefs().edit().putString("postcode", "EH11YZ").putBoolean("pczoom", true).commit();
        launch();
        waitFor(() -> MainActivity.postcodemarker != null);
        assertCamera(55.952, -3.190, 9);
        assertTrue(toggle(6).isChecked());
    }
}
