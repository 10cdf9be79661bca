/*
 * Launches the app from the launcher with permissions granted and gives the background fetches
 * five seconds of wall time to finish. It then prints the toolbar title, the radar time, the first
 * ten drawer items with their switch states, and the map's marker count, overlay count and zoom.
 * It saves the screen as a PNG before and after opening the drawer. The NATIVE graphics mode is
 * what lets drawing produce real pixels.
 */
package tv.welbevio.netweatherradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app from the launcher with location and notification
 * permissions granted, lets the fetches land, prints what the screen shows and saves pictures of
 * it (target/screen.png, target/screen-drawer.png). Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        grantLocation();
        launch();
        // waitFor keeps idling the main looper for the full five seconds, so results posted from
        // the fetches are delivered.
        long end = System.currentTimeMillis() + 5000;
        waitFor(() -> System.currentTimeMillis() > end);
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Radar time: " + ((TextView) activity.findViewById(R.id.rtimez)).getText());
        for (int i = 0; i < 10; i++) {
            // Only items that have an action view carry a switch, so the others print no state.
            View action = item(i).getActionView();
            System.out.println("Drawer item " + i + ": " + item(i).getTitle()
                    + (action == null ? "" : toggle(i).isChecked() ? " [on]" : " [off]"));
        }
        System.out.println("Map: " + map().getMarkers().size() + " markers, " + map().getTileOverlays().size()
                + " radar overlays, zoom " + map().getCameraPosition().zoom);
        save("target/screen.png");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The condition is already true, so this idles the main looper once, which applies the
        // drawer's opening before the second picture.
        waitFor(() -> true);
        save("target/screen-drawer.png");
    }

    private void save(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it has to be made after launch has
        // completed layout.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
