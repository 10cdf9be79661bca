/*
 * Runs the main map screen: a Google Map with radar images shown as two alternating tile overlays,
 * lightning stroke markers, user report markers, a postcode or device-location zoom and a short
 * forecast in the navigation drawer. Most state sits in static fields shared by instance methods,
 * static helpers, Runnables and AsyncTask subclasses. Each download runs on an AsyncTask whose
 * onPostExecute hands the text to a static update method on the main thread. Radar time and
 * lightning are polled every 60 seconds through Handlers, and the polls stop while the app is not
 * running. onCreate wires the drawer switches; onMapReady then calls loadsettings, whose
 * setChecked calls fire those switch listeners to restore saved choices.
 */
package tv.welbevio.netweatherradar;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

    /**
     * Preference key for a stored registration id; getRegistrationId and storeRegistrationId pair
     * it with the PROPERTY_APP_VERSION key so an upgrade voids the stored id.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion", TAG = "NWService";
    public static final String NEWS_ALERTS_CHANNEL_ID = "news_alerts";
    public static final String NEWS_ALERTS_CHANNEL_NAME = "News Alerts";
    public static final String NEWS_ALERTS_CHANNEL_DESCRIPTION = "Notifications for important news updates";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Camera position saved in onPause and restored, then cleared, in onResume, so coming back to
     * the screen keeps the user's view.
     */
    private CameraPosition cp;
    /**
     * Last device position reported by onLocationChanged. It starts at the default view centre and
     * feeds the location zoom and the "L" forecast query in getforecast.
     */
    private static Double latitude = 54.5, longitude = -2.0;
    private static double deflat = 54.5;
    private static boolean terrainon = false;
    private static double deflon = -2.0;
    /**
     * Cleared whenever a location permission is missing or denied; togglelocation, loadsettings
     * and createLocationRequestAndStartUpdates read it before using location.
     */
    public static boolean geoavailable = true;
    private static Toolbar mActionBar;
    /**
     * Set once the Play services client connects and cleared if connection fails; it guards the
     * removeLocationUpdates and disconnect calls.
     */
    private static boolean   playready = false;
    /**
     * True until the first permission result arrives, so the settings dialog is never shown after
     * the very first request.
     */
    private static boolean permfirstpass = true;
    public static boolean zoompostcode = false, geozoom = false;
    public static Marker postcodemarker = null;
    public static String curpostcode = "";
    public static boolean goodpostcode=false;
    private static boolean adconsentreceived = false;
    /**
     * Set by the polling Runnables when they fire while the app is not running; onResume then
     * restarts both polls and clears it.
     */
    private static boolean updatesstopped = false;
    /**
     * Index of the radar frame on screen: 0 is the newest image and 24 the oldest, each step 5
     * minutes older. The seek bar holds the mirror value 24 - curimage, so progress 24 means the
     * newest frame.
     */
    private static int curimage = 0;
    private static boolean permissionsclear = false;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to
     * checkpermissions.
     */
    private final int REQUEST_APP_PERMISSIONS_CODE = 777;
    private static NavigationView navigationView;

    public static GoogleMap map;
    public static LocationManager locationManager;
    private GoogleApiClient mGoogleApiClient;
    public static MapView mMapView;
    public static TextView rtview;
    /**
     * Selects the precipitation-type tile set; both tile providers insert "p" before ".png" while
     * it is true.
     */
    private static boolean precon = false;
    public static boolean adconsentgranted = false;
    /**
     * Lightning markers on the map; updatesferics and togglesferics call remove() on each, and
     * twitterlistener uses the list to ignore clicks on them.
     */
    public static ArrayList<Marker> sfericsmarkers = new ArrayList<>();
    private static TileProvider tileProvider;
    private static TileProvider tileProviderb;
    public static String tileurl;
    private static TileOverlay radaroverlay;
    private static TileOverlay radaroverlayb;
    private static SeekBar seekbarx;
    /**
     * Newest radar timestamp as received: radardate holds yyyyMMdd and radartime HHmm, and
     * updateimage parses their concatenation.
     */
    public static String radardate, radartime;
    private static Handler delayHandler, tedelayHandler, uidelayHandler, nodelayHandler, addelayHandler;
    private static Double elevation;
    private static float defzoom;
    private static boolean lightningon = false;
    public static boolean firstzoom = false, firstload = true;
    private static Handler animHandler;
    public static boolean zoomgeo = false;
    private static boolean pushon =false;
    /**
     * Makes the next updateimage rebuild both overlays and empty their tile caches; onResume and
     * toggleprec set it and updateimage clears it.
     */
    private static boolean forcerefresh =false;
    /**
     * True while the animation loop runs; startanim schedules another step only while this and
     * apprunning are both true.
     */
    public static boolean animon = false;
    /**
     * True from onStart and onResume until onPause or onStop; the polling Runnables and startanim
     * stop when it is false.
     */
    public static boolean apprunning;
    private static LocationListener myLocationListener;
    private static ImageView sfericsimage;
    public static boolean socialon = false;
    public static boolean newsloaded = false;
    /**
     * Raised around setChecked calls in setanimon and setanimoff so the animation switch listener
     * does not call toggleanim again.
     */
    private static boolean updateclick = false;
    /**
     * Raised while code flips the location or postcode switch, so togglelocation and
     * togglepostcode return at once instead of zooming.
     */
    private static boolean holdzoom = false;
    public static ArrayList<String> tweetids =  new ArrayList<String>();
    public static ArrayList<String> tweetreports =   new ArrayList<String>();
    public static ArrayList<String> tweetlocations =  new ArrayList<String>();
    public static ArrayList<String> tweettimes =  new ArrayList<String>();
    public static ArrayList<Integer> tweetimages =  new ArrayList<Integer>();
    public static ArrayList<String> tweetusers   =  new ArrayList<String>();
    public static ArrayList<String> tweetgids   =   new ArrayList<String>();
    public static ArrayList<Float> tweetlats  = new ArrayList<Float>();
    public static ArrayList<Float> tweetlons  = new ArrayList<Float>();
    /**
     * Parsed reports; updatetwitterlayer appends to it and removetwitterlayer empties it.
     */
    public static ArrayList<tweetbox> tweetboxarray = new ArrayList<>();
    /**
     * Links each report marker to its tweetbox; twitterlistener and MarkerInfoWindowAdapter look
     * up the clicked marker here.
     */
    public static HashMap<Marker,tweetbox> tweetboxhashmap;
    /**
     * FCM registration token, filled asynchronously by the getToken callback in onCreate;
     * norunnable polls until it is non-null.
     */
    public static String firebasetoken;
    public static boolean appactive = false;
    private tweet tweets;
    public static boolean pushenabled = false;
    /**
     * Set by loadsettings when the saved geozoom preference is on; onLocationChanged performs one
     * zoom to the first fix and clears it.
     */
    public static boolean dofirstgeozoom = false;
    /**
     * Application context kept for static methods that need preferences, resources or toasts;
     * assigned in onCreate before any of them can run.
     */
    public static Context xcontext;
    private static long lastad = 0;
    /**
     * Report markers on the map, kept so removetwitterlayer can take them all off again.
     */
    public static ArrayList<Marker> gmapmarkers = new ArrayList<>();
    /**
     * Date and time of the frame loaded in overlay a (x) and overlay b (y), plus the HHmm last
     * requested for each layer; updateimage compares against layertimea and layertimeb to decide
     * which tile cache to clear.
     */
    private static String radardatex = "", radartimex = "", radardatey = "", radartimey = "",layertimea = "", layertimeb = "";
    public static String newsxml;
    public static ArrayList<HashMap<String, String>> newsList;
    public static double postcodelat, postcodelon;
    public static  View tweetview;
    /**
     * Stores each fix in the static latitude and longitude. The camera only moves for the first
     * fix after loadsettings asked for it through dofirstgeozoom, and only while the geozoom
     * preference (read here with a default of true) is on and the map exists; the zoom is level 9.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("loc","locationchange");

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (dofirstgeozoom && preferences.getBoolean("geozoom",true) && map != null) {
            Log.d("GPS", "Performing first geo zoom");
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 9);
            map.animateCamera(cu);
            // Checking the location switch, drawer item 4, also fires its listener, so
            // togglelocation runs and saves geozoom again. dofirstgeozoom is cleared afterwards so
            // later fixes only update the stored position.
            SwitchCompat srx = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
            if ( srx != null) srx.setChecked(true);
            dofirstgeozoom = false;
        }
    }


    /**
     * Called once the map fragment's map is ready. Zoom is capped at 9, rotation and tilt are off,
     * and the camera starts over the default view. loadsettings runs here because the switch
     * states it restores need the map, and getforecast follows so the forecast uses the restored
     * postcode or location switch.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        Log.d("MAP","MAPREADY");
        map = mMap;
        map.setMaxZoomPreference(9);
        Log.d("HERE","HERE3");
        elevation = 0.0;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(deflat,deflon), defzoom);
        map.animateCamera(cu);
        // Returning true consumes the click, so the map neither opens its own info window nor
        // moves the camera; twitterlistener decides what to show.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                twitterlistener(marker);
                return true;
            }
        });
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        loadsettings();
        getforecast();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    /**
     * Each time the screen leaves the foreground it saves the camera for onResume, stops location
     * updates and re-evaluates the background alert work from the current notification
     * preferences. Clearing apprunning makes the polling Runnables stop rescheduling themselves.
     */
    @Override
    protected void onPause() {
        apprunning=false;
        super.onPause();
        stopLocationUpdates();
        appactive=false;
        Log.d("pause","paused");
        enqueueWeatherAlertWork();

        if ( map != null) {
            cp = map.getCameraPosition();
        }
    }

    /**
     * Starts NWService through startForegroundService, which requires the service to call
     * startForeground shortly after it starts.
     */
    public void startservice() {
        // Request start of local service.
        final Intent localServiceIntent = new Intent(this, NWService.class);

        localServiceIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

        startForegroundService(localServiceIntent);
    }

    public  static void domapinit() {
        Log.d("mapint","minit");
    }



    /**
     * Restores saved choices once the map exists. If the map is still null it posts terunnable,
     * which after 60 seconds retries every 500 ms until the map is set and then calls this again;
     * the rest of this call still runs. Each setChecked below fires the matching switch listener
     * registered in onCreate, so the toggle methods apply and save the state again. Finally it
     * starts push registration or removal, waiting for the FCM token if it has not arrived.
     */
    public static  void loadsettings()  {
        // With readAgain false the XML defaults are applied only the first time, leaving values
        // the user has changed untouched.
        PreferenceManager.setDefaultValues(xcontext, R.xml.preferences, false);

        if (map == null) {
            tedelayHandler = new Handler();
            tedelayHandler.postDelayed(terunnable, 60000);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(xcontext);
        // geozoom is acted on only when location is available; the zoom itself waits for the first
        // fix in onLocationChanged.
        if ( preferences.getBoolean("geozoom",false) && geoavailable) {
            dofirstgeozoom = true;
        }

        // When a postcode has been saved it becomes curpostcode and the title of drawer item 6,
        // drawn in white.
        if ( preferences.getString("postcode","fail") != "fail" ) {
            String pcx = preferences.getString("postcode","fail");
            SpannableString s = new SpannableString(pcx);
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, pcx.length(), 0);
            navigationView.getMenu().getItem(6).setTitle(s);
            curpostcode = pcx;
        }
        // Re-runs the postcode lookup so dopczoom can place the marker again. Spaces are removed
        // and the c parameter is the hex of the last character's code minus 7, e.g. "AB 12"
        // becomes "AB12", '2' is 50, 50 - 7 = 43, giving "2b".
        if ( preferences.getBoolean("pczoom",false)) {
            String pcx = preferences.getString("postcode", "fail");
            DownloadPostcode dlpostcode = new DownloadPostcode();
            pcx = pcx.replaceAll(" ","");
            String lastchar = pcx.substring(pcx.length()-1,pcx.length());
            int numx = Math.abs(lastchar.charAt(0)-7);
            String hexc = Integer.toHexString(numx);
            curpostcode = pcx;

            dlpostcode.execute("https://static.weatherco.example/radar/pcz.pl?pc=" + pcx + ";c="+hexc);
        }

        // The switches restored here sit at these menu indexes: 7 terrain, 1 lightning, 0
        // precipitation type, 3 social reports.
        if ( preferences.getBoolean("terrain",false)) {
            Log.d("pushterrain","true");
            SwitchCompat srx = navigationView.getMenu().getItem(7).getActionView().findViewById(R.id.switch_compat);
            srx.setChecked(true);
        }

        if ( preferences.getBoolean("sferics",false)) {
            SwitchCompat srx = navigationView.getMenu().getItem(1).getActionView().findViewById(R.id.switch_compat);
            srx.setChecked(true);
        }
        if ( preferences.getBoolean("prectype",false)) {
            SwitchCompat srx = navigationView.getMenu().getItem(0).getActionView().findViewById(R.id.switch_compat);
            srx.setChecked(true);
        }
        if ( preferences.getBoolean("social",false)) {
            SwitchCompat srx = navigationView.getMenu().getItem(3).getActionView().findViewById(R.id.switch_compat);
            srx.setChecked(true);
        }
        lastad = preferences.getLong("lastad",0);
        pushenabled = preferences.getBoolean("pref_enablepush",false);
        // With push on and a token present it registers at once; otherwise norunnable is posted
        // after one second and polls every 500 ms, with pushon telling it whether to register or
        // remove once the token arrives.
        if ( pushenabled ) {
            Log.d("push","registering");
            if ( firebasetoken == null) {
                pushon=true;
                nodelayHandler = new Handler();
                nodelayHandler.postDelayed(norunnable, 1000);
            } else  {
                sendRegistrationIdToBackend();
            }
        } else {
            if ( firebasetoken == null) {
                pushon=false;
                nodelayHandler = new Handler();
                nodelayHandler.postDelayed(norunnable, 1000);
            } else  {
                Log.i("push","removing");
                removetoken();
            }
        }
    }


    public void stopservice() {
        Intent serviceIntent = new Intent(this, NWService.class);
        stopService(serviceIntent);
    }

    /**
     * Only calls the fused location API while connected, since removeLocationUpdates throws on a
     * client that is not connected.
     */
    protected void stopLocationUpdates() {
        if (playready && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }
    /**
     * Restarts location updates if the client is already connected, restarts the radar-time and
     * lightning polls that stopped while paused, restores the saved camera and sets forcerefresh
     * so the next frame update rebuilds both overlays.
     */
    @Override
    public void onResume() {
        apprunning = true;

        super.onResume();
        Log.d("pause","resume");
        if (mGoogleApiClient.isConnected()) {
            createLocationRequestAndStartUpdates();
        }
        if ( updatesstopped ) {
            updatesstopped = false;
            getlatestradar();
            updatesferics();
        }
        appactive=true;
        // cp is only set in onPause when the map was non-null, so the map exists whenever cp does.
        if ( cp != null) {
            // Restore the camera position saved in onPause.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
            cp = null;
        }
        forcerefresh = true;
    }

    protected void createLocationRequest() {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(60000);
        mLocationRequest.setFastestInterval(30000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Marking Play services unavailable makes stopLocationUpdates and onStop skip their client
     * calls.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        playready = false;
        Log.d("gps","con failed");
    }

    /**
     * Registers the high-importance news alerts channel. Creating a channel whose id already
     * exists only updates its name and description, so running this on every onCreate does not add
     * channels.
     */
    private void createNewsAlertsNotificationChannel() {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(NEWS_ALERTS_CHANNEL_ID, NEWS_ALERTS_CHANNEL_NAME, importance);
        channel.setDescription(NEWS_ALERTS_CHANNEL_DESCRIPTION);
        // Register the channel with the system.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Requests fused updates every 60 seconds, no faster than every 30, with balanced power, only
     * when the client is connected, geoavailable is true and at least one location permission is
     * granted. Fixes arrive in onLocationChanged.
     */
    protected void createLocationRequestAndStartUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (geoavailable && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setInterval(60000);
                mLocationRequest.setFastestInterval(30000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                Log.d("GPS", "Requested location updates");
            }
        }
    }

    /**
     * Called when the Play services client connects after onStart; location updates can only be
     * requested from here on.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d("connec","connected "+Boolean.toString(geoavailable));
        playready = true;
        createLocationRequestAndStartUpdates();
        Log.d("setup","1");
    }

    /**
     * Collects the missing runtime permissions and requests them in one dialog. Fine location is
     * only added when coarse is also missing, and POST_NOTIFICATIONS only on Android 13 or later.
     * geoavailable becomes false if any location permission had to be requested and true when
     * nothing was missing. With locationoveride 1, used by togglelocation, and location available,
     * it zooms to the last fix at level 9, saves geozoom on and postcode zoom off, and shows the
     * my-location layer.
     */
    private void checkpermissions(int locationoveride) {
        List<String> perms = new ArrayList<>();

        // Check location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            Log.d("PermissionCheck", "android.permission.ACCESS_COARSE_LOCATION not granted. Adding to request list.");
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.d("PermissionCheck", "android.permission.ACCESS_COARSE_LOCATION rationale should be shown.");
            } else {
                Log.d("PermissionCheck", "android.permission.ACCESS_COARSE_LOCATION rationale NOT needed (first time or permanently denied).");
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        // Check POST_NOTIFICATIONS permission (for Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }


        if (!perms.isEmpty()) {
            boolean flocx = true;
            for (String pstr: perms)  {
                if ( pstr == Manifest.permission.ACCESS_FINE_LOCATION || pstr == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    Log.d("permx", "found fine or coarse in request");
                    flocx = false;
                }
            }
            geoavailable = flocx;
            Log.e("perms",perms.toString());
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), REQUEST_APP_PERMISSIONS_CODE);
        } else {
            geoavailable = true;
            permissionsclear = true;
            Log.d("Permissions", "All runtime permissions are already granted.");
        }

        // requestPermissions returns at once, so this branch uses geoavailable as set just above,
        // not the user's answer, which arrives later in onRequestPermissionsResult.
        if ( locationoveride == 1) {
            Log.d("permi",String.valueOf(geoavailable));
            if (geoavailable == true) {
                // Each map call is wrapped because map may still be null and setMyLocationEnabled
                // throws a SecurityException without location permission.
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 9);
                    map.animateCamera(cu);
                    Log.d("permy", "dz");
                } catch (Exception e) {
                    Log.e("cf", e.toString());
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("pczoom", false);
                editor.putBoolean("geozoom", true);
                editor.commit();
                try {
                    map.setMyLocationEnabled(true);
                } catch (Exception e) {
                    Log.e("cf", e.toString());
                }
            }
        }
    }

    /**
     * Handles the answer to checkpermissions. Each location entry sets geoavailable to its own
     * result, so the last location entry decides. permissionsclear ends true only when no entry
     * was refused; an empty result, as when the request is interrupted, also leaves it true. From
     * the second result on, the first entry for which no rationale should be shown, whether
     * granted or not, opens the settings dialog, at most once per result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_APP_PERMISSIONS_CODE) {
            boolean allPermissionsGranted = true;
            boolean settingsDialogShown = false;

            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        geoavailable = false;
                        Log.d("permx", "granted");
                    }

                    Log.d("Permissions", "Permission denied: " + permissions[i] + " " + grantResults[i]);
                } else {
                    Log.d("Permissions", "Permission granted: " + permissions[i] + " " + grantResults[i]);
                    String peri = permissions[i];
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(peri) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(peri)) {
                        geoavailable = true;
                        Log.d("permx", "granted");
                    }

                }

                // Only show settings dialog once
                if (!settingsDialogShown && !permfirstpass && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    showSettingsDialog();
                    settingsDialogShown = true;
                }
            }
            permfirstpass = false;
            if (allPermissionsGranted) {
                permissionsclear = true;
                Log.d("Permissions", "All requested permissions granted.");
            } else {
                permissionsclear = false;
                Log.d("Permissions", "Not all requested permissions granted.");
            }
        }
    }

    /**
     * Shows a one-button dialog telling the user where to grant the permissions by hand; it does
     * not open the system settings.
     */
    void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set Permissions");
        builder.setMessage("You will need to go to your phones Settings -> Apps -> WeatherCo Maps -> Permissions in order to activate Location and Notification permissions");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();


    }



    /**
     * Connecting here pairs with the disconnect in onStop; mGoogleApiClient must already exist,
     * which onCreate ensures before onStart runs.
     */
    @Override
    protected void onStart() {
        //Connect your client
        mGoogleApiClient.connect();
        apprunning=true;
        super.onStart();
        appactive=true;
    }


    /**
     * connect() in the next onStart completes asynchronously, so after a stop location updates
     * restart from onConnected rather than from onResume's isConnected check.
     */
    @Override
    protected void onStop() {
        apprunning=false;
        // Disconnecting the client invalidates it.
        if (playready) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
        appactive=false;
    }

    /**
     * Opens the report dialog for a clicked marker. Clicks on the postcode marker or on any
     * lightning marker are ignored; any other marker is looked up in tweetboxhashmap and its
     * fields passed to showTweet.
     */
    private void twitterlistener(Marker marker) {
        // the postcode marker has no tweet attached
        if ( postcodemarker != null && marker.getId().equals(postcodemarker.getId())) {
            return;
        }
        if ( sfericsmarkers.size() > 0 ) {
            for (Marker sfx :sfericsmarkers) {
                if (sfx.getId().equals(marker.getId()))  {
                    return;
                }
            }
            tweetbox fx = tweetboxhashmap.get(marker);
            showTweet(fx.getreport(),fx.getuser(),fx.getid(),fx.gettime(),fx.getimage(),fx.getlat(),fx.getlon(),fx.getusername());
        } else {
            tweetbox fx = tweetboxhashmap.get(marker);
            showTweet(fx.getreport(),fx.getuser(),fx.getid(),fx.gettime(),fx.getimage(),fx.getlat(),fx.getlon(),fx.getusername());
        }
    }


    /**
     * Builds a tweet intent URL whose text is form-encoded, so '#' becomes %23, '@' %40 and the
     * space '+', and opens it in a Custom Tab.
     */
    private void showtweetbox() {
        String url= String.format("https://twitter.com/intent/tweet?text=%s",urlEncode("#UkStorms @weatherco"));
        launchBrowser(url);
    }
    private int mStackLevel = 0;
    /**
     * Shows twitterFragment as a dialog under the tag "dialog", first removing any earlier one in
     * the same transaction so only one is visible; the back stack entry lets the back key dismiss
     * it.
     */
    public void showTweet(String rtext, String userid, String tweetid, String tweetdate, String imageid, Float tlat, Float tlon, String user) {
        mStackLevel++;
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        xcontext = getApplicationContext();
        twitterFragment newFragment = twitterFragment.newInstance(this,rtext,userid,tweetid,tweetdate,imageid,tlat,tlon,user);
        newFragment.show(ft, "dialog");
    }
    /**
     * Opens the URL in a Custom Tab with the app's blue toolbar; any exception, such as having no
     * app able to open it, only shows a toast.
     */
    private void launchBrowser(String url) {
        try {
            CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
            customTabsIntent.setToolbarColor(ContextCompat.getColor(this, R.color.nwblue));
            CustomTabsIntent customTabs = customTabsIntent.build();
            customTabs.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            Toast.makeText(this, "Could not open the link.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Form-style URL encoding, so spaces become '+'. Every Java platform must support UTF-8, so
     * the catch exists only to satisfy the checked exception.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Log.d("test","UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }
    /**
     * Handles an intent delivered to the running activity: setIntent makes later getIntent calls
     * see it, and a "url" extra is opened in a Custom Tab as onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ( intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("url")) {
                String url = extras.getString("url");
                if (url != null) {
                    launchBrowser(url);
                }
            }
        }
    }
    /**
     * Sets up the screen in a fixed order: open any "url" extra, create the notification channel,
     * delete four map data files once, store xcontext before Firebase and the static helpers use
     * it, then build the Play services client, check permissions, request the map and register the
     * drawer and playback listeners. The switch listeners must exist before onMapReady runs
     * loadsettings, because loadsettings restores state through setChecked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("url")) {
                String url = extras.getString("url");
                if (url != null) {
                    launchBrowser(url);
                }
            }
        }
        createNewsAlertsNotificationChannel();
        // The four named files under getFilesDir() are deleted only once: the key "fixed" is then
        // written to a separate private preferences file and later launches skip the block.
        // Failures are logged and ignored.
        final String SHARED_PREFS_FILE = "google_bug_154855417";
        final String SHARED_PREFS_KEY = "fixed";
        final String DATA_ZOOMTABLE = "ZoomTables.data";
        final String DATA_SAVECLIENTPARAM = "SavedClientParameters.data.cs";
        final String DATA_SERVERPARAM = "DATA_ServerControlledParametersManager.data.";
        final String DATA_SERVERPARAM_V1 = DATA_SERVERPARAM + "v1." ;
        try {
            final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE,
                    Context.MODE_PRIVATE);

            // Check if we haven't removed the corrupted files before
            if (!prefs.contains(SHARED_PREFS_KEY)) {
                File dataZoomTable = new File(getFilesDir(), DATA_ZOOMTABLE);
                File dataSaveClient = new File(getFilesDir(), DATA_SAVECLIENTPARAM);
                File dataServer = new File(getFilesDir(), DATA_SERVERPARAM + this.getBaseContext().getPackageName());
                File dataServerV1 = new File(getFilesDir(), DATA_SERVERPARAM_V1 + this.getBaseContext().getPackageName());

                dataZoomTable.delete();
                dataSaveClient.delete();
                dataServer.delete();
                dataServerV1.delete();


                // Save that we have removed the corrupted files
                prefs.edit().putBoolean(SHARED_PREFS_KEY, true).apply();
            }
        } catch (Exception ex) {
            Log.e("EXTX", ex.getMessage());
        }

        xcontext = getApplicationContext();
        firstload=false;

        // The token arrives asynchronously; until then firebasetoken is null and loadsettings
        // falls back to polling with norunnable.
        FirebaseApp.initializeApp(xcontext);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("token", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        firebasetoken = token;
                    }
                });
        Log.d("createx","createx");

        setContentView(R.layout.activity_main);

        appactive = true;


        // default view over the UK
        deflat = 54.5;
        deflon = -2.0;
        elevation = 0.0;
        // Zoom 6 over these coordinates is the default view, which setpostcodeoff and
        // togglelocation also return to.
        defzoom = 6;

        // A Play services problem the user can fix shows the system dialog with request code 9000;
        // other failures continue without it.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            }
        }
        // The client must exist before onStart calls connect().
        if (mGoogleApiClient == null) { // Activity
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Argument 0 only requests what is missing; the zoom branch needs 1.
        checkpermissions(0);
        Log.e("consentreceived",Boolean.toString(adconsentreceived));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(this);

        seekbarx = findViewById(R.id.seekBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Radar");
        ImageButton playb = findViewById(R.id.playbutton);
        playb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( animon ) {
                    setanimoff();
                } else {
                    setanimon();
                }
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Drawer switches by menu index: 0 precipitation type, 1 lightning, 2 animation, 3 social
        // reports, 4 device location, 6 postcode zoom, 7 terrain. Each listener ignores isChecked
        // and lets its toggle method read the switch again.
        SwitchCompat srx = navigationView.getMenu().getItem(0).getActionView().findViewById(R.id.switch_compat);
        srx.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                toggleprec();
            }
        });
        SwitchCompat srxa = navigationView.getMenu().getItem(1).getActionView().findViewById(R.id.switch_compat);
        srxa.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                togglesferics();
            }
        });

        // updateclick suppresses this listener while setanimon or setanimoff set the switch
        // themselves, so those calls do not toggle the animation back.
        SwitchCompat srxb = navigationView.getMenu().getItem(2).getActionView().findViewById(R.id.switch_compat);
        srxb.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if ( !updateclick ) toggleanim();
            }
        });

        SwitchCompat srxc = navigationView.getMenu().getItem(3).getActionView().findViewById(R.id.switch_compat);
        srxc.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                togglesocial();
            }
        });

        SwitchCompat srxd = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
        srxd.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                togglelocation();
            }
        });

        SwitchCompat srxf = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
        srxf.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                togglepostcode();
            }
        });

        SwitchCompat srxg = navigationView.getMenu().getItem(7).getActionView().findViewById(R.id.switch_compat);
        srxg.setOnCheckedChangeListener( new SwitchCompat.OnCheckedChangeListener() {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                toggleterrain();
            }
        });

        // Rewind steps to an older frame and forward to a newer one; both redraw through the seek
        // bar.
        Button rbutton = findViewById(R.id.rewind);
        rbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoprevimage();
            }
        });

        Button fbutton = findViewById(R.id.forward);
        fbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotonextimage();
            }
        });



        // set a listener for scrubbing through the radar frames
        SeekBar seekbar = findViewById(R.id.seekBar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = 24;
                int img = size - progress;
                curimage = img;
                updateimage(curimage);
            }
        });
        updatesstopped = false;
        apprunning = true;
        // Zero timestamps make the first real time from the server differ, so it resets the view
        // to the newest frame.
        radardate = "00000000";
        radartime = "0000";
        rtview = findViewById(R.id.rtimez);
        sfericsimage = findViewById(R.id.sfericsscale);
        // Starts the radar-time poll, which shows frame 0 on its first result and reschedules
        // itself every 60 seconds.
        getlatestradar();
        initnewsfeed();
    }

        private static Runnable runnablead = new Runnable() {
            @Override
            public void run() {
                Log.e("ads","showing");
            }
        };

        /**
         * Lightning poll step posted by updatesfericslayer; while the app is not running it stops
         * and marks updatesstopped so onResume can restart it.
         */
        private static Runnable runnablesf = new Runnable() {
            @Override
            public void run() {
                if (apprunning) {
                    updatesferics();
                } else {
                    updatesstopped = true;
                    Log.d("getlatest", "stopped");
                }
            }
        };

        private static Runnable checkpermsclear = new Runnable() {
            @Override
            public void run() {
                domapinit();
            }
        };
        /**
         * Radar-time poll step posted by updateradartime, with the same stop-and-mark rule as the
         * lightning poll.
         */
        private static Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (apprunning) {
                    getlatestradar();
                } else {
                    updatesstopped = true;
                    Log.d("getlatest", "stopped");
                }
            }
        };
        /**
         * Retries updateimage every 500 ms until onMapReady has set the map.
         */
        private static Runnable uirunnable = new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    updateimage(curimage);
                } else {
                    uidelayHandler = new Handler();
                    uidelayHandler.postDelayed(uirunnable, 500);
                }
            }
        };
        /**
         * Retries loadsettings every 500 ms until the map is available.
         */
        private static Runnable terunnable = new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    loadsettings();
                } else {
                    tedelayHandler = new Handler();
                    tedelayHandler.postDelayed(terunnable, 500);
                }
            }
        };

        /**
         * Waits for the FCM token, checking every 500 ms, then registers or removes it depending
         * on pushon.
         */
        private static Runnable norunnable = new Runnable() {
            @Override
            public void run() {
                if (firebasetoken != null) {
                    if (pushon) {
                        Log.i("push", "pushing now");
                        sendRegistrationIdToBackend();
                    } else {
                        Log.i("push", "removing now");
                        removetoken();
                    }
                } else {
                    nodelayHandler = new Handler();
                    nodelayHandler.postDelayed(norunnable, 500);
                }

            }
        };

        /**
         * Parses the lightning file and adds one marker per drawn stroke. The next poll is
         * scheduled first, 60 seconds on, so a null or unusable response still keeps polling. Each
         * line must read "lat,lon,colour" with numeric lat and lon, e.g. "51.5,-0.12,red"; red,
         * orange and green get their own icons and other colours are skipped. If the map is null
         * when the first drawn stroke is reached, the method returns without adding markers.
         */
        public static void updatesfericslayer(String resp) {
            delayHandler = new Handler();
            delayHandler.postDelayed(runnablesf, 60000);
            if (resp != null) {
                String[] lines = resp.split("\\r?\\n");
                if (lines.length >= 1) {
                    for (int i = 0; i < lines.length; i++) {
                        String line = lines[i];
                        String[] fields = line.split(",");
                        if (fields.length >=3 && isNumeric(fields[0]) && isNumeric(fields[1])) {
                            Double lat = Double.parseDouble(fields[0]);
                            Double lon = Double.parseDouble(fields[1]);
                            String strokeclr = fields[2];
                            int icon;

                            if (strokeclr.equals("red")) {
                                icon = R.drawable.red;
                            } else if (strokeclr.equals("orange")) {
                                icon = R.drawable.orange;
                            } else if (strokeclr.equals("green")) {
                                icon = R.drawable.green;
                            } else {
                                // purple, pink and other strokes are not drawn
                                continue;
                            }

                            if ( map == null){
                                return;
                            }
                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lon));
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
                            Marker m = map.addMarker(markerOptions);
                            sfericsmarkers.add(m);
                        }
                    }
                }
            }

        }

        /**
         * Called from onPause. When any of the snow, storm or lightning notification preferences
         * is on, WeatherAlertWorker is enqueued as unique periodic work every 15 minutes, the
         * shortest period WorkManager allows; UPDATE replaces the request under the same name
         * instead of adding a second. With all three off the unique work is cancelled.
         */
        private void enqueueWeatherAlertWork() {
            WorkManager workManager = WorkManager.getInstance(getApplicationContext());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean snoton = preferences.getBoolean("pref_enablesnownotifications", false);
            Boolean stormon = preferences.getBoolean("pref_enablestormnotifications",false);
            Boolean lighton = preferences.getBoolean("pref_enablelightnotifications",false);
            if (snoton || stormon || lighton) {
                PeriodicWorkRequest pollingWorkRequest = new PeriodicWorkRequest.Builder(WeatherAlertWorker.class,
                        15, TimeUnit.MINUTES) // Check every 15 minutes
                        .addTag(WeatherAlertWorker.WORK_TAG)
                        .build();

                workManager.enqueueUniquePeriodicWork(
                        WeatherAlertWorker.WORK_TAG, // Unique name for this work
                        ExistingPeriodicWorkPolicy.UPDATE, // Update existing or create new if not present
                        pollingWorkRequest);
                Log.d(TAG, "Weather alert polling work enqueued/updated with WorkManager.");
            } else {
                // If notifications are off, cancel the work
                workManager.cancelUniqueWork(WeatherAlertWorker.WORK_TAG);
                Log.d(TAG, "Weather alert polling work canceled (disabled in prefs).");
            }
        }

        /**
         * Renders a drawable resource into an ARGB bitmap at its intrinsic size, tinted with the
         * given colour, for use as a marker icon; xcontext must already be set.
         */
        private static BitmapDescriptor vectorToBitmap(int id,
                                                       int color) {
            Drawable vectorDrawable = ResourcesCompat.getDrawable(
                    xcontext.getResources(), id, null);
            Bitmap bitmap = Bitmap.createBitmap(
                    vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            DrawableCompat.setTint(vectorDrawable, color);
            vectorDrawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }




        /**
         * Moves one frame older, stopping at 24. If the seek bar position changes, its listener
         * redraws; if it stays the same, as when already at frame 24, setProgress would not fire
         * the listener, so updateimage is called directly.
         */
        private static void gotoprevimage() {
            int size = 24;
            curimage = curimage + 1;
            if ( curimage > size) {
                curimage = size;
            }
            if ( size - curimage != seekbarx.getProgress()) {
                seekbarx.setProgress(size - curimage);
            }  else {
                updateimage(curimage);
            }
        }
        /**
         * Moves one frame newer, stopping at 0, with the same seek bar rule as gotoprevimage.
         */
        private static void gotonextimage() {
            curimage = curimage - 1;
            if ( curimage < 0 ) {
                curimage = 0;
            }
            int size = 24;
            if ( size - curimage != seekbarx.getProgress()) {
                seekbarx.setProgress(size - curimage);
            }  else {
                updateimage(curimage);
            }
        }
        private void getconsent() {
            Log.e("consent","getting");
            URL sURL = null;
            try {
                sURL = new URL("https://www.weatherco.example/other/disclaimer");
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            xcontext = getApplicationContext();
            Log.e("consent","hereok");
        }

        /**
         * Refreshes lightning only while the layer is on: it removes the current markers, shows
         * the scale image and downloads the stroke file, whose text goes to updatesfericslayer.
         */
        private static void updatesferics() {
            if (lightningon) {
                if ( sfericsmarkers.size() > 0 ) {
                    for (Marker sfx: sfericsmarkers) {
                        sfx.remove();
                    }
                }
                if ( sfericsimage != null) {
                    sfericsimage.setVisibility(View.VISIBLE);
                }
                DownloadSferics dlsferics = new DownloadSferics();
                Log.d("sf", "dlsf");
                dlsferics.execute("https://rtime.weatherco.example/radar/atdm.dat");
            }
        }

        /**
         * Accepts an optional minus sign, digits and an optional decimal part: "-2.5" and "54"
         * pass, while ".5", "1e3" and "" do not.
         */
        public static boolean isNumeric(String string) {
            return string.matches("-?\\d+(\\.\\d+)?");
        }


        /**
         * Fetches the newest radar timestamp; DownloadRadarTime passes the response to
         * updateradartime on the main thread.
         */
        public static void getlatestradar() {
            Log.d("rtime","start");
            DownloadRadarTime dlrt = new DownloadRadarTime();
            dlrt.execute("https://rtime.weatherco.example/radar/rst500.txt");
        }


        /**
         * Expects exactly 12 characters, yyyyMMdd followed by HHmm; other lengths are ignored
         * apart from rescheduling. A changed timestamp resets the view to the newest frame. A null
         * response and every other path schedule the next check in 60 seconds.
         */
        public static void updateradartime(String result) {
            Log.d("rtime","result");
            if ( result == null ) {
                delayHandler = new Handler();
                delayHandler.postDelayed(runnable, 60000);
                Log.d("rtime","null");
                return;
            }
            // The first eight characters are the date and the last four the time, e.g. a result
            // ending "1200" sets radartime to "1200".
            if ( result.length() == 12 ) {
                Log.d("rtime","rec:"+result);
                String radartimex = result.substring(0, 8);
                String radartimey = result.substring(8,12);
                if ( !radartimex.equals(radardate) || !radartimey.equals(radartime)) {
                    // we have a new timestamp
                    radartime = radartimey;
                    radardate = radartimex;
                    curimage = 0;
                    // loop back to 0
                    if ( 24 != seekbarx.getProgress() ) {
                        // Setting progress 24 fires the seek bar listener, which shows frame 0;
                        // when the bar already reads 24 the listener would not fire, hence the
                        // direct call.
                        seekbarx.setProgress(24 - curimage);
                    } else {
                        updateimage(curimage);
                    }
                }
                Log.d("rtime","done");
            }
            delayHandler = new Handler();
            delayHandler.postDelayed(runnable, 60000);
        }

        /**
         * Shows radar frame imageno, 0 to 24, each frame 5 minutes (300000 ms) older than the one
         * before. Two overlays are kept: one shows the requested frame and the other holds the
         * next newer frame, so the frame the animation shows next is already loaded. Even frames
         * display overlay a and odd frames overlay b, and a layer's tile cache is cleared only
         * when the time it should hold changes. The time label adds the device zone's daylight
         * saving offset.
         */
        private static void updateimage(int imageno) {
            String rd = MainActivity.radartime;
            String rdate = MainActivity.radardate;
            // For radartime "1200" and imageno 3, nox is 900000 ms, so this frame is "1145"; next
            // is 2, giving "1150" for the other layer.
            int nox = imageno * 300000;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            Date datex;
            try {
                datex = sdf.parse(rdate + rd);
            } catch (Exception ex) {
                return;
            }
            long tim = datex.getTime();
            Date test = new Date(tim-nox);
            String dated = new SimpleDateFormat("yyyyMMdd").format(test);
            String timed = new SimpleDateFormat("HHmm").format(test);
            int next = imageno - 1;
            // Frame 0 wraps to 24, so while the newest image is shown the hidden layer preloads
            // the oldest, which incimageno shows next.
            if ( next < 0 ) {
                next = 24;
            }
            int nox2 = next * 300000;
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmm");
            Date datex2;
            try {
                datex2 = sdf2.parse(rdate + rd);
            } catch (Exception ex2) {
                return;
            }
            long tim2 = datex2.getTime();
            Date test2 = new Date(tim2-nox2);
            String dated2 = new SimpleDateFormat("yyyyMMdd").format(test2);
            String timed2 = new SimpleDateFormat("HHmm").format(test2);
            Log.d("dd","dates:"+dated+","+dated2+" times:"+timed+","+timed2);
            // Trace with imageno 3 (odd): layer a gets 1150 and b 1145, and b is shown. Stepping
            // to 2 (even): a should hold 1150, unchanged, so ra stays false and its tiles are
            // reused; b gets 1155, so rb is true and its cache is cleared.
            int modulo = imageno % 2;
            Boolean ra,rb;
            ra = false;
            rb = false;
            if ( modulo == 0) {
                if ( !timed.equals(layertimea) ) {
                    ra = true;
                }
                if ( !timed2.equals(layertimeb) ) {
                    rb = true;
                }
                Log.d("dbx2",dated+timed+" "+MainActivity.radardatey+MainActivity.radartimey+" x "+dated2+timed2+" "+MainActivity.radardatex+MainActivity.radartimex+" "+layertimea+" "+layertimeb);
                MainActivity.radardatex = dated;
                MainActivity.radartimex = timed;
                MainActivity.radardatey = dated2;
                MainActivity.radartimey = timed2;
                layertimea = timed;
                layertimeb = timed2;
            } else {
                if ( !timed.equals(layertimeb) ) {
                    rb = true;
                }
                if ( !timed2.equals(layertimea) ) {
                    ra = true;
                }
                Log.d("dbx2",dated+timed+" "+MainActivity.radardatey+MainActivity.radartimey+" x "+dated2+timed2+" "+MainActivity.radardatex+MainActivity.radartimex+" "+layertimea+" "+layertimeb);
                MainActivity.radardatex = dated2;
                MainActivity.radartimex = timed2;
                MainActivity.radardatey = dated;
                MainActivity.radartimey = timed;
                layertimea = timed2;
                layertimeb = timed;
            }
            Log.d("dbx",Integer.toString(imageno)+" x:"+MainActivity.radardatex+" "+MainActivity.radartimex+" y:"+MainActivity.radardatey+" "+MainActivity.radartimey+" ra:"+Boolean.toString(ra)+" rb:"+Boolean.toString(rb));

            // Tile URLs read the static radardatex and radartimex when each tile is fetched, so an
            // existing overlay follows new times once its cache is cleared, even though a fresh
            // provider is only attached when the overlays are rebuilt.
            tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    // 256-pixel tiles addressed by date, time, zoom, x and y, with "p" before
                    // ".png" for the precipitation-type set, e.g. "<date>/1145/6/31/20p.png".
                    String s = String.format("https://static.weatherco.example/tiles256/%s/%s/%s/%d/%d"+(precon ? "p" : "")+".png", radardatex, radartimex, zoom, x, y);
                    Log.i("tilesa", s);
                    // Returning null tells the map there is no tile here, so nothing is drawn
                    // outside zoom levels 0 to 10.
                    if (!checkTileExists(x, y, zoom)) {
                        return null;
                    }
                    try {
                        return new URL(s);
                    } catch (Exception e) {
                        // Only reachable if the formatted string is not a valid URL.
                        throw new AssertionError(e);
                    }
                }

                /*
                 * Tiles are only served for zoom levels 0 to 10.
                 */
                private boolean checkTileExists(int x, int y, int zoom) {
                    int minZoom = 0;
                    int maxZoom = 10;

                    if ((zoom < minZoom || zoom > maxZoom)) {
                        return false;
                    }

                    return true;
                }
            };
            tileProviderb = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    // Same as provider a but reads the b layer's date and time.
                    String s = String.format("https://static.weatherco.example/tiles256/%s/%s/%s/%d/%d"+(precon ? "p" : "")+".png", radardatey, radartimey, zoom, x, y);

                    Log.d("tilesb",s);
                    if (!checkTileExists(x, y, zoom)) {
                        return null;
                    }
                    try {
                        return new URL(s);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                /*
                 * Tiles are only served for zoom levels 0 to 10.
                 */
                private boolean checkTileExists(int x, int y, int zoom) {
                    int minZoom = 0;
                    int maxZoom = 10;

                    if ((zoom < minZoom || zoom > maxZoom)) {
                        return false;
                    }
                    return true;
                }
            };
            // when the id of the layer we want to load changes we update the tile overlay
            if ( map == null) {
                // Without a map the frame is retried by uirunnable in 500 ms; that retry creates
                // the overlays, since none exist yet.
                uidelayHandler = new Handler();
                uidelayHandler.postDelayed(uirunnable, 500);
                return;
            }
            // Both overlays are created on the first call that has a map and rebuilt whenever
            // forcerefresh is set, each at 20 percent transparency and without fade-in.
            if ( map != null && ( radaroverlay == null ) || forcerefresh) {
                if (radaroverlay != null) {
                    radaroverlay.remove();
                    radaroverlay = null;
                    Log.d("removeo","removeo");
                }
                if (radaroverlayb != null) {
                    radaroverlayb.remove();
                    radaroverlayb = null;
                }
                radaroverlay = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProvider).transparency(0.2f).fadeIn(false));
                radaroverlayb = map.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(tileProviderb).transparency(0.2f).fadeIn(false));
            }
            // Transparency 1 hides a layer completely while it keeps its tiles and 0.2 shows it,
            // so switching the displayed frame is just a swap of these two values.
            if ( modulo == 0) {
                Log.d("dbx","showinga");
                radaroverlay.setTransparency(0.2f);
                radaroverlayb.setTransparency(1f);
            } else {
                Log.d("dbx","showingb");

                radaroverlay.setTransparency(1f);
                radaroverlayb.setTransparency(0.2f);

            }
            // if ra then we have updated image, temp or perm then remove from local cache and and refresh
            if ( ra || forcerefresh) {
                Log.d("dbx","refresha");
                radaroverlay.clearTileCache();
            }
            if ( rb || forcerefresh) {
                Log.d("dbx","refreshb");
                radaroverlayb.clearTileCache();
            }
            forcerefresh = false;
            // The label shows the frame time as received, plus the zone's daylight saving offset
            // when the newest radar time falls in daylight time: with a one-hour offset "1355"
            // shows "14:55", and "2305" becomes 24, which % 24 turns into "00:05".
            TimeZone tz = TimeZone.getDefault();
            int dst = tz.getDSTSavings();
            if ( !tz.inDaylightTime(datex2) ) {
                rtview.setText(timed.substring(0, 2) + ":" + timed.substring(2, 4));
            } else {
                // Daylight saving offset in milliseconds converted to whole hours, e.g. 3600000
                // gives 1.
                int hours = dst / 3600000;
                String hour = timed.substring(0,2);
                int houri = Integer.parseInt(hour);
                houri = houri + hours;
                houri=houri % 24;
                hour = "" + houri;
                if ( hour.length() <2) {
                    hour = "0"+hour;
                }
                rtview.setText(hour+":"+timed.substring(2,4));
            }
        }

        /**
         * Switches between hybrid and normal map types and saves the choice as "terrain"; it does
         * nothing until the map exists.
         */
        public void toggleterrain() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            SwitchCompat chk = navigationView.getMenu().getItem(7).getActionView().findViewById(R.id.switch_compat);
            if ( map == null) {
                return;
            }
            if( chk.isChecked() ) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("terrain", true);
                editor.commit();


            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("terrain", false);
                editor.commit();
            }
            Boolean pback = preferences.getBoolean("pref_enablepush",false);
            Log.d("push",String.valueOf(pback));
        }

    /**
     * Postcode switch listener; while holdzoom is raised the change came from code and is ignored.
     * On zooms to the verified postcode or asks for one, off removes the marker and returns to the
     * default view.
     */
    public void togglepostcode() {
        if ( holdzoom ) {
            return;
        }
        SwitchCompat chk = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
        if (chk.isChecked() ) {
            zoomtopostcode();
        } else {
            setpostcodeoff();
        }
    }

        /**
         * Location switch listener, ignored while holdzoom is raised. Off returns to the default
         * view, saves geozoom false and hides the my-location layer. On without location
         * permission unchecks itself and calls checkpermissions with override 1. On with
         * permission zooms to the last fix at level 9, saves geozoom on and postcode zoom off, and
         * shows the my-location layer. Afterwards the postcode switch is turned off under holdzoom
         * and the postcode marker removed.
         */
        public void togglelocation() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if ( !holdzoom ) {
                SwitchCompat chk = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
                if (!chk.isChecked()) {

                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(deflat, deflon), defzoom);
                        map.animateCamera(cu);
                    } catch (Exception e) {
                        Log.e("cf", e.toString());
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("geozoom", false);
                    editor.commit();

                    // turn off geo
                    try {
                        map.setMyLocationEnabled(false);
                    } catch (Exception e) {
                        Log.e("cf", e.toString());
                    }
                } else {
                    if ( !geoavailable )  {
                        // This setChecked re-enters togglelocation through the listener with
                        // holdzoom down, so the unchecked branch runs first and returns to the
                        // default view before checkpermissions is called.
                        chk.setChecked(false);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("geozoom", false);
                        editor.commit();
                        checkpermissions(1);
                        return;
                    }
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 9);
                        map.animateCamera(cu);
                    } catch (Exception e) {
                        Log.e("cf", e.toString());
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("pczoom", false);
                    editor.putBoolean("geozoom", true);
                    editor.commit();
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (Exception e) {
                        Log.e("cf", e.toString());
                    }
                }
                // turn off pc
                holdzoom = true;
                SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
                pc.setChecked(false);
                holdzoom = false;
                if (postcodemarker != null) {
                    postcodemarker.remove();
                    postcodemarker = null;
                }
            }
        }


    /**
     * Social reports switch: off removes every report marker and empties the lists, on saves the
     * choice and downloads the reports file.
     */
    public void togglesocial() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat chk = navigationView.getMenu().getItem(3).getActionView().findViewById(R.id.switch_compat);
        if ( !chk.isChecked() ) {
            removetwitterlayer();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("social", false);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("social",true);
            editor.apply();
            createtwitterlayer();
        }
    }

    public void toggleanim() {
        if (animon) {
            setanimoff();
        } else {
           setanimon();
        }
    }

    /**
     * Turns the animation on from the play button or the switch. The switch is set under
     * updateclick so its listener does not toggle back, the play button shows a stop icon, and the
     * loop starts only if it was not already running.
     */
    public void setanimon() {
        SwitchCompat chk = navigationView.getMenu().getItem(2).getActionView().findViewById(R.id.switch_compat);
        updateclick = true;
        chk.setChecked(true);
        updateclick = false;
        ImageButton buttonu = findViewById(R.id.playbutton);
        buttonu.setImageResource(R.drawable.ic_stop_black_24dp);

        if (!animon) {
            animon = true;
            startanim();
        }
    }

    /**
     * Stops the loop by cancelling any pending step, resets the switch and the play icon, and
     * returns to the newest frame through stopanim.
     */
    public void setanimoff() {
        animon = false;

        if (runnableanim != null) {
            animHandler.removeCallbacks(runnableanim);
        }
        SwitchCompat chk = navigationView.getMenu().getItem(2).getActionView().findViewById(R.id.switch_compat);
        updateclick = true;

        chk.setChecked(false);
        updateclick = false;

        ImageButton buttonu = findViewById(R.id.playbutton);
        buttonu.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        stopanim();
    }

    /**
     * Returns to frame 0, through the seek bar when it must move and through updateimage directly
     * when it already reads 24.
     */
    public void stopanim() {
        int size = 24;
        Log.d("anims", "oremoved");
        curimage = 0;
        if ( size - curimage != seekbarx.getProgress()) {
            seekbarx.setProgress(size - curimage);
        }  else {
            updateimage(curimage);
        }
    }

    /**
     * One animation step per post; startanim schedules the next one.
     */
    private Runnable runnableanim = new Runnable() {
        @Override
        public void run() {
            startanim();
        }
    };
    /**
     * Advances one frame and schedules the next step, holding the newest frame for 2 seconds and
     * every other frame for 1, so one pass over the 25 frames takes 26 seconds. With the animation
     * off or the app not running it returns to the newest frame instead.
     */
    public void startanim() {
        Log.d("anims:",Boolean.toString(animon)+" "+Boolean.toString(apprunning));
        if ( animon && apprunning) {
            incimageno();
            int spd;
            if ( curimage == 0) {
                spd = 2000;
            } else {
                spd = 1000;
            }
            animHandler = new Handler();
            animHandler.postDelayed(runnableanim, spd);
        } else {
            stopanim();
        }
    }


        /**
         * Steps to the next newer frame and wraps from -1 to 24, the oldest, so playback runs from
         * oldest to newest and repeats, e.g. 1 goes to 0 and then 0 goes to 24.
         */
        private static void incimageno() {
            int size = 24;
            curimage = curimage - 1;
            if (curimage > size) {
                curimage = 0;
            }
            if (curimage < 0) {
                curimage = size;
            }
            if ( size - curimage != seekbarx.getProgress()) {
                seekbarx.setProgress(size - curimage);
            }  else {
                updateimage(curimage);
            }
        }

        /**
         * Takes every report marker off the map and empties the marker list, the report list and
         * the marker-to-report map.
         */
        public static void removetwitterlayer() {
            if (gmapmarkers.size() > 0) {
                for (Marker a : gmapmarkers) {
                    a.remove();
                }
            }
            gmapmarkers.clear();
            tweetboxarray.clear();
            if (tweetboxhashmap != null ) {
                tweetboxhashmap.clear();
            }
        }
        /**
         * Downloads the reports file; DownloadTweets passes its text to updatetwitterlayer.
         */
        public static void createtwitterlayer() {
            DownloadTweets dlt = new DownloadTweets();
            dlt.execute("https://static.weatherco.example/radar/tweetm.txt");
        }
    /**
     * Parses the reports file in blocks of nine lines: id, report, location, time, image URL,
     * user, latitude, longitude, user name. With 20 lines the loop reads blocks at 0 and 9 and
     * stops at 18, since a block needs index i + 8 to exist. Each report then gets a marker whose
     * icon follows the first tag found in its text: storms, rain, ice or fog, otherwise snow. A
     * non-numeric latitude or longitude makes Float.parseFloat throw NumberFormatException.
     */
    private static void updatetwitterlayer(String resp) {
            if (resp != null) {
                String[] lines = resp.split("\\r?\\n");
                if (lines.length >= 5) {
                    // each report spans nine lines; a cut-off last report is skipped
                    for (int i = 0; i + 8 < lines.length; i = i + 9) {
                        String tweetid  = lines[i];
                        String report = lines[i+1];
                        String location   = lines[i+2];
                        String time = lines[i+3];
                        String image = lines[i+4];
                        String user = lines[i+5];
                        Float tlat = Float.parseFloat(lines[i+6]);
                        Float tlon = Float.parseFloat(lines[i+7]);
                        String username = lines[i+8];

                        tweetboxhashmap = new HashMap<Marker, tweetbox>();

                        tweetbox twx = new tweetbox(tweetid,report,location,time,image,user,tlat,tlon,username);
                        tweetboxarray.add(twx);
                    }

                    if ( tweetboxarray.size() > 0 ) {
                        for (tweetbox tw: tweetboxarray ) {
                            int ix = R.drawable.snow;
                            // contains is case-sensitive, so only lower-case tags match, e.g.
                            // "#ukstorm" but not "#UkStorm".
                            if (tw.getreport().contains("#ukstorm") ) {
                                ix = R.drawable.storms;
                            } else if ( tw.getreport().contains("#ukrain") ) {
                                ix = R.drawable.rain;
                            } else if ( tw.getreport().contains("#ukice") ) {
                                ix = R.drawable.ice;
                            } else if ( tw.getreport().contains("#ukfog") ) {
                                ix = R.drawable.fog;
                            }
                            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(tw.getlat(), tw.getlon()));
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(ix));
                            Marker m = map.addMarker(markerOptions);
                            tweetboxhashmap.put(m, tw);
                            gmapmarkers.add(m);
                        }
                    }

                }
            }
        }
    /**
     * Lightning switch: off removes the markers and hides the scale, on only sets lightningon.
     * Both save "sferics", and updatesferics then downloads only while lightningon is true.
     */
    public void togglesferics() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SwitchCompat chk = navigationView.getMenu().getItem(1).getActionView().findViewById(R.id.switch_compat);
        if ( !chk.isChecked() ) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sferics",false);
            editor.apply();
            lightningon = false;
            if (sfericsmarkers.size() > 0) {
                 for (Marker sf:sfericsmarkers ) {
                    sf.remove();
                 }
            }

            if ( sfericsimage != null ) {
                sfericsimage.setVisibility(View.INVISIBLE);
            }
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sferics",true);
            editor.apply();
            lightningon = true;
        }
        updatesferics();
    }

    /**
     * Precipitation-type switch: sets precon, which the tile providers read to pick the "p" tile
     * set, swaps the colour scale image and saves "prectype". It then redraws the current frame,
     * moving the seek bar when it disagrees with curimage, or otherwise forcing both overlays to
     * be rebuilt.
     */
    public void toggleprec() {
        ImageView box;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SwitchCompat chk = navigationView.getMenu().getItem(0).getActionView().findViewById(R.id.switch_compat);
        if ( !chk.isChecked() ) {
            precon = false;
            box = findViewById(R.id.scaleview);
            box.setImageResource(R.drawable.scalehorizontal2);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("prectype", false);
            editor.apply();
        } else {
            precon = true;
            box = findViewById(R.id.scaleview);
            box.setImageResource(R.drawable.precscale);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("prectype", true);
            editor.apply();
        }
        int max = 24;
        if ( max - curimage != seekbarx.getProgress()) {
            seekbarx.setProgress(max - curimage);
        }  else {
            forcerefresh = true;
            updateimage(curimage);
        }
    }


    public void closemenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }
    /**
     * Shows a short toast through the application context, so static code can call it.
     */
    public static void alert(String message) {
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(xcontext, message, duration);
        toast.show();
    }




    /**
     * Back closes the drawer when it is open and otherwise performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switch rows are handled by their own switch listeners, so only the postcode entry, news,
     * settings and the forecast row act here; the drawer closes after any choice.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // the toggle items are handled by their switch listeners
        if (id == R.id.toggleprec) {
        } else if (id == R.id.togglesferics) {
        } else if (id == R.id.togglesocial) {
        } else if (id == R.id.locationtoggle) {
        } else if (id == R.id.postcode) {
          getpostcode();
        } else if (id == R.id.postcodetoggle) {
        } else if ( id == R.id.terrain ) {
        } else if (id == R.id.shownews ) {
            shownews();
        } else if (id == R.id.showsettings) {
            shownotsettings();
        } else if (id == R.id.weatherbar ) {
            jumptoforecast();
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the forecast page in a Custom Tab, adding "ct=<postcode>;" only when curpostcode is
     * longer than three characters, e.g. "AB12" gives "ct=AB12;".
     */
    private void jumptoforecast() {
        String pcx = curpostcode;

        String ct = "";
        if ( pcx != null) {
            if (pcx.length() > 3) {
                ct = "ct=" + pcx + ";";
            }
        }
        String url = "https://www.weatherco.example/index.cgi?action=10day;"+ct+"sess=&utm_source=android&utm_medium=snow&utm_campaign=app";
        launchBrowser(url);
    }

    /**
     * Launches the SettingsFragment class as an activity through an explicit intent.
     */
    private void shownotsettings() {
        Intent preferenceactivity = new Intent(this, SettingsFragment.class);
        startActivity(preferenceactivity);
    }
    /**
     * Subscribes to the news topic and posts the token with uploadtoken; firebasetoken must
     * already be set, which both callers, loadsettings and norunnable, check first.
     */
    public static void sendRegistrationIdToBackend() {
        Log.d("token2", "sending token: " + firebasetoken);
        subscribeToTopic("WelbevioNewsPush");
        uploadtoken dlt = new uploadtoken();
        dlt.execute("https://static2.weatherco.example/radar/andregx.pl");
    }
    // Method to subscribe to an FCM topic
    public static void subscribeToTopic(String topicName) {
        if (topicName == null || topicName.isEmpty()) {
            Log.e("nwfb", "Topic name is null or empty. Cannot subscribe.");
            return;
        }

        // Subscription completes asynchronously; the callback only logs the outcome.
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener(task -> {
                    String msg = "Subscribed to topic: " + topicName;
                    if (!task.isSuccessful()) {
                        msg = "Subscription to topic " + topicName + " failed.";
                        Log.e("nwfb", msg, task.getException());
                    } else {
                        Log.d("nwfb", msg);
                    }
                });
    }

    // Method to unsubscribe from an FCM topic
    public static void unsubscribeFromTopic(String topicName) {
        if (topicName == null || topicName.isEmpty()) {
            Log.e("nwfb", "Topic name is null or empty. Cannot unsubscribe.");
            return;
        }

        // Unsubscription completes asynchronously; only a failure is logged.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                .addOnCompleteListener(task -> {
                    String msg = "Unsubscribed from topic: " + topicName;
                    if (!task.isSuccessful()) {
                        msg = "Unsubscription from topic " + topicName + " failed.";
                        Log.e("nwfb", msg, task.getException());
                    }
                });
    }


    /**
     * Returns the versionCode of the installed package; looking up the app's own package is not
     * expected to fail, and a failure is rethrown as a RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    private static String regid;

    /**
     * Returns the stored registration id, or "" when none is stored or it was stored under another
     * app version. Integer.MIN_VALUE as the default makes a missing version count as changed.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("a", "Registration not found.");
            return "";
        }
        // A stored id is void once the app version has changed
        int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(" a", "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Saves the id together with the current versionCode so getRegistrationId can detect an
     * upgrade.
     */
    private static void storeRegistrationId(Context context, String regid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(xcontext);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }


    /**
     * Unsubscribes from the news topic and asks the server to drop the token through
     * unregistertoken.
     */
    public static void removetoken() {
        unsubscribeFromTopic("WelbevioNewsPush");
        unregistertoken dlt = new unregistertoken();
        dlt.execute("https://static2.weatherco.example/radar/andregx.pl");
    }



    /**
     * Asks for a full or partial postcode in a dialog prefilled with curpostcode, all selected and
     * with the keyboard forced open. Done with fewer than 2 characters turns postcode zoom off;
     * otherwise the lookup starts and its result goes to dopczoom. Cancel also unchecks the switch
     * and turns postcode zoom off.
     */
    public void getpostcode() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater =  getLayoutInflater();
        View postcodeview = inflater.inflate(R.layout.getpostcode, null);
        alert.setView(postcodeview);
        final EditText edt = postcodeview.findViewById(R.id.postcodeform);

        alert.setTitle("Enter Postcode");
        alert.setMessage("Enter full or partial postcode below");
        edt.setText(curpostcode);
        edt.requestFocus();

        edt.selectAll();

        alert.setPositiveButton("Done",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable editable = edt.getText();
                String pcx = editable.toString();
                // This check also keeps the substring below from failing on an empty entry.
                if (pcx.length() < 2) {
                    SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
                    pc.setChecked(false);
                    setpostcodeoff();
                    return;
                }

                DownloadPostcode dlpostcode = new DownloadPostcode();
                pcx = pcx.replaceAll(" ","");
                // e.g. "AB 12" becomes "AB12"; its last character '2' has code 50, 50 - 7 = 43, so
                // c is "2b".
                String lastchar = pcx.substring(pcx.length()-1,pcx.length());
                int numx = Math.abs(lastchar.charAt(0)-7);
                String hexc = Integer.toHexString(numx);
                curpostcode = pcx;

                dlpostcode.execute("https://static.weatherco.example/radar/pcz.pl?pc=" + pcx + ";c="+hexc);
            }
        });

        alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
                pc.setChecked(false);
                holdzoom = false;
                setpostcodeoff();
            }
        });
        AlertDialog al = alert.create();
        al.show();
        Window window =  al.getWindow();
        // Make the dialog focusable so the keyboard is shown
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Removes the postcode marker, returns to the default view and unchecks the location switch
     * under holdzoom so its listener does not zoom again. Postcode zoom is saved off; the saved
     * postcode itself is kept.
     */
    public static void setpostcodeoff() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(xcontext);
        Log.d("postcode","bad postcode");
        zoompostcode = false;
        if (postcodemarker != null) {
            postcodemarker.remove();
            postcodemarker = null;
        }
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(deflat, deflon), defzoom);
            map.animateCamera(cu);
        } catch (Exception e) {
            Log.e("cf", e.toString());
        }
        SwitchCompat srx = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
        holdzoom = true;
        srx.setChecked(false);
        holdzoom = false;
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("pczoom",false);
        editor.apply();
    }

    /**
     * Without a verified postcode it opens the entry dialog instead. Otherwise it places the
     * marker if none exists, zooms to level 9, unchecks location under holdzoom, checks the
     * postcode switch, saves postcode zoom on and geozoom off, and hides the my-location layer.
     */
    public void zoomtopostcode() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if ( !goodpostcode) {
            getpostcode();
            return;

        }
        if ( postcodemarker == null ) {
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(postcodelat, postcodelon));
            markerOptions.icon(vectorToBitmap(R.drawable.ic_room_black_24dp,Color.parseColor("#ff00f0")));
            markerOptions.anchor(0.5f,1.0f);
            if (map != null) {
                postcodemarker = map.addMarker(markerOptions);
            }
        }
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(postcodelat, postcodelon), 9);
            map.animateCamera(cu);
        } catch (Exception e) {
            Log.e("cf", e.toString());
        }
        SwitchCompat loc = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
        holdzoom = true;
        loc.setChecked(false);
        holdzoom = false;
        SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
        // The switch is normally already on here; setChecked only fires the listener when the
        // state changes.
        pc.setChecked(true);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pczoom",true);
        editor.putBoolean("geozoom",false);
        editor.commit();
        // turn off geo
        try {
            map.setMyLocationEnabled(false);
        } catch (Exception e) {
            Log.e("cf",e.toString());
        }
    }

    /**
     * Handles the lookup answer, expected as "lat,lon". A null answer, one under 2 or over 30
     * characters, or one without a comma marks the postcode bad: the switch is unchecked, item 6
     * shows the bad-postcode text struck through in red and postcode zoom is saved off. Otherwise
     * the postcode and zoom choice are saved, and only coordinates strictly inside latitude 40 to
     * 65 and longitude -15 to 6 move the marker and camera, e.g. "51.5,-0.1" is shown while
     * "30.0,10.0" is saved but not shown.
     */
    public static void dopczoom(String result) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(xcontext);
        if ((result == null) || (result.length() < 2) || (!result.contains(",")) || (result.length() > 30 )) {
            SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
            pc.setChecked(false);
            Resources res = xcontext.getResources();
            String text = res.getString(R.string.badpostcode);
            SpannableString spanString = new SpannableString(text);
            spanString.setSpan(new StrikethroughSpan(), 0, text.length(), 0);
            spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), 0);

            MenuItem pcMenuItem = navigationView.getMenu().getItem(6);
            pcMenuItem.setTitle(spanString);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("pczoom",false);
            editor.apply();
            goodpostcode = false;
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();

        // The postcode is saved before its coordinates are checked against the bounds below.
        editor.putString("postcode", curpostcode);
        editor.apply();
        editor.putBoolean("pczoom",true);
        editor.apply();
        editor.putBoolean("geozoom", false);
        editor.commit();
        // turn off geo
        try {
            map.setMyLocationEnabled(false);
        } catch (Exception e) {
            Log.e("cf", e.toString());
        }
        // parseDouble throws NumberFormatException on non-numeric parts such as "x,y", and nothing
        // in this method catches it.
        String[] res = result.split(",");
        Double x = Double.parseDouble(res[0]);
        Double y = Double.parseDouble(res[1]);
        if (x > 40 && x < 65 && y > -15 && y < 6 ) {
            postcodelat = x;
            postcodelon = y;
            goodpostcode=true;
            // Any older marker is replaced so the pin always matches the newest lookup.
            if (postcodemarker != null) {
                postcodemarker.remove();
                postcodemarker = null;
            }
            if ( postcodemarker == null ) {
                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(x, y));
                markerOptions.icon(vectorToBitmap(R.drawable.ic_room_black_24dp,Color.parseColor("#ff00f0")));
                markerOptions.anchor(0.5f,1.0f);
                if (map != null) {
                    postcodemarker = map.addMarker(markerOptions);
                }
            }
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(x, y), 9);
                map.animateCamera(cu);
            } catch (Exception e) {
                Log.e("cf", e.toString());
            }
            SwitchCompat loc = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
            holdzoom = true;
            loc.setChecked(false);
            holdzoom = false;
            SwitchCompat pc = navigationView.getMenu().getItem(6).getActionView().findViewById(R.id.switch_compat);
            pc.setChecked(true);
            // update postcode text in drawer
            final MenuItem postcodeItem = navigationView.getMenu().findItem(R.id.postcode);
            postcodeItem.setTitle(curpostcode);

            goodpostcode=true;
            getforecast();
        }
    }

            /**
             * Turns a base-64 code into a temperature: the decoded value is in tenths with an
             * offset of 50, e.g. "J2" is 9 × 64 + 54 = 630, giving 63.0 - 50 = 13.0.
             */
            static float decodetemp(String substring) {
                return (float) dk64(substring) / 10 - 50;
            }

            /**
             * Reads chr as a big-endian number in base 64, each digit worth its index in dk64b's
             * alphabet, e.g. "BA" is 1 × 64 + 0 = 64. Math.pow returns a double, cast to int for
             * each place.
             */
            static int dk64(String chr) {
                int x = chr.length();
                int out=0;
                for ( int i = 0;i < x; i++) {
                    out = out + (dk64b(chr.substring(i, i + 1)) * (int) Math.pow(64, x - i - 1));
                }
                return out;
            }

            /**
             * Returns the digit's position in the alphabet: A–Z give 0–25, a–z 26–51, 0–9 52–61,
             * '+' 62 and '-' 63; any other character gives -1.
             */
            static int dk64b(String substring) {
                return "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-".indexOf(substring);
            }



            /**
             * Removes one matching pair of surrounding single or double quotes: "'abc'" gives
             * "abc", while a lone quote, mismatched ends and null are returned unchanged.
             */
            public static String unquote(String quoted) {
                if (quoted != null && quoted.length() > 1 &&
                        (quoted.startsWith("\"") && quoted.endsWith("\"") ||
                                quoted.startsWith("'") && quoted.endsWith("'"))) {
                    return quoted.substring(1, quoted.length() - 1);
                } else {
                    return quoted;
                }
            }

            /**
             * Builds the forecast query from the drawer. With the location switch off and the
             * postcode item showing something other than the hint and longer than three
             * characters, it sends "F" and the postcode without spaces, e.g. "FAB12". With
             * location on or the hint still shown it sends "L" with latitude, longitude and
             * elevation, e.g. "L54.5,-2.0,0.0" at the default view. A short postcode title with
             * location off sends an empty location.
             */
            static void getforecast() {
                SwitchCompat loci = navigationView.getMenu().getItem(4).getActionView().findViewById(R.id.switch_compat);
                boolean loc = loci.isChecked();

                final MenuItem menuItem = navigationView.getMenu().findItem(R.id.postcode);
                String postcodetxt = menuItem.getTitle().toString();


                String pcz = "";
                if ( postcodetxt != null && !postcodetxt.equals(xcontext.getResources().getString(R.string.postcodehint)) && !loc) {
                    if (postcodetxt != "" && postcodetxt.length() > 3) {
                        // postcode entered, use it
                        postcodetxt = postcodetxt.replaceAll(" ", "");
                        pcz = "F" + postcodetxt;
                    }

                } else {
                    pcz = "L" + latitude.toString()+","+longitude.toString()+","+elevation.toString();
                }
                Log.d("dlx","download "+pcz);
                downloadforecast dq = new downloadforecast();
                dq.execute("https://static.weatherco.example/fs/forecastserver.pbx?start=9;end=15;range=ffap;location="+pcz);
            }

            /**
             * Maps a weather code to a drawable id named "fc" plus a condition. Codes above 30 are
             * reduced by 30 and get "_nt", so 38 gives "fcrain_nt" while 8 gives "fcrain"; codes
             * without a case, such as 1 or 25, give "fcclr". getIdentifier returns 0 when no
             * drawable has that name.
             */
            static int numtopic(int wx) {
                String ntx = "";
                if ( wx > 30 ) {
                    wx = wx - 30;
                    ntx = "_nt";
                }
                String fc;
                switch (wx) {
                    case 2:
                        fc = "windy";
                        break;
                    case 3:
                        fc = "hot";
                        break;
                    case 4:
                        fc = "ptcloudy";
                        break;
                    case 5:
                        fc = "mscloudy";
                        break;
                    case 6:
                        fc = "cloudy";
                        break;
                    case 7:
                        fc = "snow";
                        break;
                    case 8:
                        fc = "rain";
                        break;
                    case 9:
                        fc = "sunrain";
                        break;
                    case 10:
                        fc = "rainsnow";
                        break;
                    case 11:
                        fc = "rainicy";
                        break;
                    case 12:
                        fc = "icyrainsnow";
                        break;
                    case 13:
                        fc = "hail";
                        break;
                    case 14:
                        fc = "fog";
                        break;
                    case 15:
                        fc = "thunderstorm";
                        break;
                    case 16:
                        fc = "sunthund";
                        break;
                    case 17:
                        fc = "dust";
                        break;
                    case 18:
                        fc = "smoke";
                        break;
                    case 19:
                        fc = "snowy";
                        break;
                    case 20:
                        fc = "scatrain";
                        break;
                    case 21:
                        fc = "scshowers";
                        break;
                    case 22:
                        fc = "heavyrain";
                        break;
                    case 23:
                        fc = "flurries";
                        break;
                    case 24:
                        fc = "rainwindy";
                        break;
                    default:
                        fc = "clr";
                        break;
                }
                fc = "fc" + fc+ntx;
                return xcontext.getResources().getIdentifier(fc, "drawable",xcontext.getPackageName());
            }

    /**
     * Info window adapter for report markers: getInfoWindow returns null so the map draws its
     * default frame around getInfoContents, which fills the shared tweetview with the report's
     * name, handle, text and time. The profile image loads asynchronously into that view.
     */
    public static class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter  {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            tweetbox fx = tweetboxhashmap.get(marker);
            ImageView userimage = tweetview.findViewById(R.id.imagex);
            TextView username = tweetview.findViewById(R.id.username);
            TextView userid = tweetview.findViewById(R.id.userid);
            new DownloadImageTask(userimage).execute(fx.getimage());
            username.setText(unquote(fx.getusername()));
            userid.setText("@"+unquote(fx.getuser()));
            TextView reportview = tweetview.findViewById(R.id.report);
            reportview.setText(unquote(fx.getreport()));
            TextView timeview = tweetview.findViewById(R.id.time);
            timeview.setText(fx.gettime());
            return tweetview;
        }
    }

    /**
     * Downloads and decodes one image URL off the main thread and sets it on the ImageView
     * afterwards; a failure yields a null bitmap, which clears the image.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    private class tweet {
        public String id;
        public String time;
        public String report;
        public String location;
        public String image;
        public float lat;
        public float lon;
        public String user;
    }

            /**
             * Resets newsList and downloads the news XML into newsxml; newsloaded is set only when
             * the download succeeds.
             */
            private void initnewsfeed() {
                newsList = new ArrayList<HashMap<String, String>>();
                Log.d("news","starting");
                new DownloadFilesTask("https://static.weatherco.example/newsapp/newsapp.xml").execute();
            }

            /**
             * Shows newsFragment as a dialog under the tag "news", removing any earlier one in the
             * same transaction first.
             */
            private void shownews() {
                Log.d("news","shownews");
                mStackLevel++;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("news");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                newsFragment.newInstance().show(ft, "news");
                ft.addToBackStack(null);
            }

            /**
             * Stores the fetched XML in the static newsxml on the background thread before
             * returning; "done" signals success and null an I/O failure.
             */
            private class DownloadFilesTask extends AsyncTask<Void, Void, String> {
                String url;

                public DownloadFilesTask(String fileurl) {
                    this.url = fileurl;
                }
                @Override
                protected String doInBackground(Void... params) {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    try {
                        newsxml = EntityUtils.toString(client.execute(httpget).getEntity());
                    } catch (IOException e) {
                        Log.e("news", e.toString());
                        return null;
                    }
                    return "done";
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result != null) {
                        updatenewsfeed();
                    }
                }
            }
            private void updatenewsfeed() {
                newsloaded = true;
                Log.d("newsfeed","UPDATED");
            }

            /**
             * Posts "d=1;t=0;c=<token>;a=<ANDROID_ID>" as a form body with OkHttp to the given URL
             * and returns the response text, or null on any failure; onPostExecute ignores it.
             */
            protected static class uploadtoken extends AsyncTask<String, Void, String> {
                public final static MediaType FORM_URLENCODED
                        = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

                OkHttpClient client = new OkHttpClient();
                @Override
                protected String doInBackground(String... params) {
                    Log.d("indl", "downloading");

                    String andid = Settings.Secure.getString(MainActivity.xcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    String formdata = "d=1;t=0;c="+MainActivity.firebasetoken+";a="+andid;
                    RequestBody body = RequestBody.create(FORM_URLENCODED, formdata);
                Request request = new Request.Builder()
                        .url(params[0])
                        .post(body)
                        .build();

                    try {
                        return client.newCall(request).execute().body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                }
            }
            /**
             * Posts "d=2;a=1;c=<token>" to each URL in turn with HttpsURLConnection and returns
             * the first response, lines joined by '\r'; a failure is logged and the next URL
             * tried, ending with null. The token is also copied into the static regid.
             */
            protected static class unregistertoken extends AsyncTask<String, Void, String> {

                @Override
                protected String doInBackground(String... params) {
                    Log.d("indl", "downloading");
                    try {
                        for (String s : params) {
                            HttpsURLConnection connection = null;
                            try {
                                URL url = new URL(s);
                                connection = (HttpsURLConnection) url.openConnection();
                                regid = firebasetoken;
                                String urlParameters = "d=2;a=1;c="+regid;
                                connection.setDoOutput(true);
                                connection.setChunkedStreamingMode(0);
                                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                int postDataLength =  urlParameters.getBytes().length;
                                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));

                                DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
                                wr.writeBytes(urlParameters);
                                wr.flush();
                                wr.close();
                                // Get Response
                                InputStream is = connection.getInputStream();
                                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                                String line;
                                StringBuffer response = new StringBuffer();
                                while((line = rd.readLine()) != null) {
                                    response.append(line);
                                    response.append('\r');
                                }
                                rd.close();
                                return response.toString();


                            } catch (Exception e) {
                                Log.e("error", e.toString());
                            }
                        }
                    } catch (Exception e)  {
                        Log.e("error",e.toString());
                    }
                    return null;


                }
                @Override
                protected void onPostExecute(String result) {
                }
            }
    /**
     * Fetches the forecast text over HTTPS, joining lines with '\r', and writes the drawer's
     * forecast row on the main thread.
     */
    protected static class downloadforecast extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.d("indl", "downloading");
            try {
                for (String s : params) {
                    HttpsURLConnection connection = null;
                    try {
                        URL url = new URL(s);
                        connection = (HttpsURLConnection) url.openConnection();

                        // Get Response
                        InputStream is = connection.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        return response.toString();
                    } catch (Exception e) {
                        Log.e("error", e.toString());
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Exception e)  {
                Log.e("error",e.toString());
            }
            return null;


        }
        @Override
        protected void onPostExecute(String result) {
             if ( result == null ) {
                 return;
            }
            try {
                // The '\r' added after each line counts toward the 62 to 64 character range.
                // Characters 14 to 41 form the 28-character block read below: 0–1 maximum
                // temperature, 2 weather code, 3 the value that picks the period labels, 24–25
                // minimum temperature.
                if (result.length() >= 62 &&result.length() <=64) {
                    String id = result.substring(14, 42);
                    Float maxtempa = decodetemp(id.substring(0, 2));
                    Integer ffw = dk64(id.substring(2, 3));
                    int dow = dk64(id.substring(3, 4));
                    Float mintempa = decodetemp(id.substring(24, 26));
                    String firstperiod = "PM:";
                    String nextperiod = "AM:";
                    // 6 gives "PM:" then "EVE:", 12 "EVE:" then "O/N:", 18 "O/N:" then "AM:", and
                    // 0 or any other value "AM:" then "PM:".
                    switch (dow) {
                        default:
                            firstperiod = "AM:";
                            nextperiod = "PM:";
                            break;
                        case 0:
                            firstperiod = "AM:";
                            nextperiod = "PM:";

                            break;
                        case 6:
                            nextperiod = "EVE:";
                            break;
                        case 12:
                            firstperiod = "EVE:";
                            nextperiod = "O/N:";
                            break;
                        case 18:

                            firstperiod = "O/N:";
                            break;
                    }
                    // update menu
                    String forecast = " " + firstperiod + " " + Math.round(maxtempa) + "c " + nextperiod + " " + Math.round(mintempa) + "c";
                    // The row text looks like " AM: 13c PM: 4c", with both temperatures rounded to
                    // whole numbers, and the icon comes from numtopic.
                    final MenuItem menuItem = navigationView.getMenu().findItem(R.id.weatherbar);
                    menuItem.setTitle(forecast);
                    menuItem.setIcon(numtopic(ffw));
                } else {
                    Log.d("fce","forecasterror");
                }
            } catch (Exception ex) {
                // Any exception while parsing or updating leaves the row as it was.
                Log.d("forecast","fcresulterror");
            }
        }
    }
    /**
     * Downloads with Apache HttpClient as UTF-8 text; with several URLs the last one wins, and an
     * I/O error stops the loop, returning null or the text fetched before it.
     */
    protected static class DownloadTweets extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String st = null;
            try {
                for (String s : params) {
                    HttpGet httpget = new HttpGet(s);
                    st = EntityUtils.toString(new DefaultHttpClient().execute(httpget).getEntity(), "UTF-8");
                }
            } catch (IOException e) {
            }
            return st;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.d("tweet","calludt");
            updatetwitterlayer(result);
        }
    }

    /**
     * OkHttp fetch of the radar time; null on failure, which updateradartime answers by checking
     * again in 60 seconds.
     */
    protected static class DownloadRadarTime extends AsyncTask<String, Void, String> {

        OkHttpClient client = new OkHttpClient();
        @Override
        protected String doInBackground(String... params) {
            Request.Builder builder = new Request.Builder();
            builder.url(params[0]);
            Request request = builder.build();
            try {
                return client.newCall(request).execute().body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MainActivity.updateradartime(result);
        }
    }
     /**
      * Postcode lookup; the text, or null on failure, goes to dopczoom on the main thread.
      */
     protected static class DownloadPostcode extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String st = null;
            try {
               for (String s : params) {
                  HttpGet httpget = new HttpGet(s);
                  st = EntityUtils.toString(new DefaultHttpClient().execute(httpget).getEntity());
             }
            } catch (IOException e) {
            }
            return st;
        }
        @Override
        protected void onPostExecute(String result) {
            dopczoom(result);
        }
     }
    /**
     * Lightning download; the text, or null on failure, goes to updatesfericslayer, which
     * schedules the next poll either way.
     */
    protected static class DownloadSferics extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String st = null;
            try {
                for (String s : params) {
                    HttpGet httpget = new HttpGet(s);
                    st = EntityUtils.toString(new DefaultHttpClient().execute(httpget).getEntity());
                }
            } catch (IOException e) {
            }
            return st;
        }
        @Override
        protected void onPostExecute(String result) {
            updatesfericslayer(result);
        }
    }
}
