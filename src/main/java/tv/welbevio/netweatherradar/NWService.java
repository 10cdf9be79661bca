/*
 * Foreground service that runs one alert check each time it is started. It keeps a
 * network-provider location fix. On each start command it shows an ongoing notification, then on a
 * single background thread it uses the stored schedule preferences to decide whether a check is
 * due, posts the rounded coordinates to the radar endpoint, and hands the reply to checknotify on
 * the main thread. checknotify turns a three-character reply into lightning, rain and snow text
 * and raises one alert notification. The coordinate fields are written by the location callback on
 * the main thread and read on the executor thread. The executor runs tasks in submission order, so
 * the fetch always follows the check that queued it.
 */
package tv.welbevio.netweatherradar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NWService extends Service implements LocationListener {

    private static final String TAG = "NWService";

    public static final String CHANNEL_ID_FOREGROUND = "welbevio_foreground_channel";
    /**
     * Alert channel; checknotify posts every alert on it under the fixed ID 1797.
     */
    public static final String CHANNEL_ID_ALERTS = "netweathertvstormradar";
    public static final String CHANNEL_NAME_FOREGROUND = "StormWatch Background Monitoring";
    public static final String CHANNEL_NAME_ALERTS = "Radar Alerts";
    /**
     * Shared with WeatherAlertWorker, which builds its own ongoing notification on
     * CHANNEL_ID_FOREGROUND under this same ID.
     */
    public static final int NOTIFICATION_ID_FOREGROUND = 1798;

    LocationManager locman;
    LocationListener locationListener;

    /**
     * Latest fix from the network provider, null until the first fix arrives; getalerts also
     * overwrites both with their rounded values.
     */
    Double latx;
    Double lonx;
    Boolean firstrun = false;

    /**
     * Single worker thread: the check from onStartCommand and the fetch it queues run here one
     * after the other, never at the same time.
     */
    private ExecutorService networkExecutor;
    /**
     * Main-looper handler through which the fetched reply reaches checknotify.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        networkExecutor = Executors.newSingleThreadExecutor();
        createNotificationChannels();
        locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Seeds the coordinates from the last known fix so a check started right away has a
            // position; without one, getalerts returns at once until the first update arrives.
            Location last = locman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
            // At most one update a minute, with no distance threshold; callbacks arrive on the
            // main looper because onCreate runs there.
            locman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this);
        } catch (SecurityException e) {
            // Without location permission the check ends as it does with no fix.
            Log.e(TAG, "No location permission: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // startForeground must be called soon after a startForegroundService start, as
        // WeatherAlertWorker does, so the ongoing notification is posted before any work begins.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID_FOREGROUND)
                .setContentTitle("StormWatch Radar Monitoring")
                .setContentText("Actively checking for weather alerts...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 34 the call names the location and data sync foreground types; lower levels
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)
                startForeground(NOTIFICATION_ID_FOREGROUND, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else { // Android 10 (API 29) to Android 13 (API 33)
                startForeground(NOTIFICATION_ID_FOREGROUND, notification);
            }
        } else { // Below Android 10
            startForeground(NOTIFICATION_ID_FOREGROUND, notification);
        }

        // stopSelf(startId) in finally stops the service only if no newer start has arrived since,
        // so overlapping starts keep it running; it runs even if getalerts throws, but before the
        // fetch that getalerts queued.
        networkExecutor.execute(() -> {
            try {
                Log.d(TAG, "Executing single alert check...");
                getalerts();
            } finally {
                stopSelf(startId);
                Log.d(TAG, "NWService task finished, stopping self with ID: " + startId);
            }
        });

        // The system re-creates the service after it is killed; the intent, which may then be
        // null, is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (locman != null) {
            locman.removeUpdates(this);
            locman = null;
        }
        if (networkExecutor != null) {
            // Lets the running check and the fetch it queued finish, then ends the thread.
            networkExecutor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Only stores the coordinates for the next check; it is called directly from onCreate and
     * later by the location manager.
     */
    @Override
    public void onLocationChanged(Location location) {
        latx = location.getLatitude();
        lonx = location.getLongitude();
        Log.d(TAG, "Location improved: " + latx + " " + lonx);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "Location provider status changed: " + provider + ", status: " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "Location provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "Location provider disabled: " + provider);
    }

    /**
     * Runs on the executor thread. A fetch is queued only when a position is known, the interval
     * since pref_lastrun has passed, the current time is inside the alert window,
     * MainActivity.appactive is false and a network is connected.
     */
    private void getalerts() {
        // No location known yet: nothing to check
        if (latx == null || lonx == null) {
            return;
        }
        // A fix of exactly 0.0, 0.0 is treated as no fix, and nothing is checked.
        if (latx != 0.0 || lonx != 0.0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Times are read as HH:MM by fixed substring offsets, so every stored value needs
            // two-digit hours and minutes with one separator character between them.
            String alertstart = prefs.getString("pref_alertstart", "08:00");
            String alertend = prefs.getString("pref_alertend", "20:00");
            String interval = prefs.getString("pref_interval", "03:00");
            Long lastrun = prefs.getLong("pref_lastrun", 0);

            Log.d("prefs", alertstart + " " + alertend + " " + interval + " " + lastrun);

            Boolean intervalpassed = false;
            Calendar calendar1 = new GregorianCalendar();
            Long timeMillis = calendar1.getTimeInMillis();

            // Interval in milliseconds: the default 03:00 gives 3 × 3,600,000 + 0 × 60,000 =
            // 10,800,000 ms.
            Long frequencyvalue = (Long.parseLong(interval.substring(0, 2)) * 60 * 60 * 1000) + (
                    Long.parseLong(interval.substring(3, 5)) * 60 * 1000);

            // A lastrun of 0 means no run has been recorded, and it always counts as due whatever
            // the interval.
            if (timeMillis - lastrun > frequencyvalue || lastrun == 0) {
                intervalpassed = true;
            }

            // Window bounds in minutes since midnight: 08:00 → 480, 20:00 → 1200.
            int startintminutes =
                    (Integer.parseInt(alertstart.substring(0, 2)) * 60) + Integer.parseInt(
                            alertstart.substring(3, 5));
            int endinminutes =
                    (Integer.parseInt(alertend.substring(0, 2)) * 60) + Integer.parseInt(
                            alertend.substring(3, 5));

            int currenttimeinminutes = (calendar1.get(Calendar.HOUR_OF_DAY) * 60)
                    + (calendar1.get(Calendar.MINUTE));

            if (intervalpassed) {
                // A same-day window includes both ends: with 480–1200, 20:00 (1200) passes and
                // 20:01 (1201) does not.
                if (startintminutes <= endinminutes) {
                    if (currenttimeinminutes >= startintminutes
                            && currenttimeinminutes <= endinminutes) {
                    } else {
                        intervalpassed = false;
                    }
                } else {
                    // Alert window wraps past midnight
                    if (currenttimeinminutes < startintminutes
                            && currenttimeinminutes > endinminutes) {
                        // With 22:00–06:00 (1320, 360), 12:00 (720) is below 1320 and above 360
                        // and is rejected, while 03:00 (180) is kept.
                        intervalpassed = false;
                    }
                }
            }

            // While MainActivity.appactive is true no check runs, even when the schedule allows
            // one.
            if (MainActivity.appactive) {
                intervalpassed = false;
            }

            if (intervalpassed) {

                // The run is recorded before connectivity is checked or anything is fetched, so an
                // offline or failed attempt still waits out the full interval.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("pref_lastrun", timeMillis);
                editor.apply();

                // Rounded to two decimals (see roundit) and written back to the fields: 51.5074
                // becomes 51.51 in the query.
                latx = roundit(0.01, latx);
                lonx = roundit(0.01, lonx);

                String theurl = "https://static.stormwatch.example/radar/radarappalertstest2.pbx?ll="
                        + Double.toString(latx) + "," + Double.toString(lonx);
                Log.d("service", theurl);

                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    fetchAlertsFromUrl(theurl);
                }
            }
        }
    }

    /**
     * Queues the request behind the running executor task, so it starts only after getalerts and
     * its onStartCommand task have finished. The text before '?' is opened as the URL and the
     * query is written as the request body, which setDoOutput turns into a POST on HTTP
     * connections.
     */
    private void fetchAlertsFromUrl(final String theurl) {
        networkExecutor.execute(() -> {
            String result = "";
            try {
                String[] urlParts = theurl.split("\\?");
                String urlBase = urlParts[0];
                String params = urlParts[1];

                // The body is capped at 16 characters: "ll=51.51,-0.12" (14) is sent whole, and
                // longer coordinate pairs lose their trailing characters.
                if (params.length() >= 16) {
                    params = params.substring(0, 16);
                }

                URL urlObj = new URL(urlBase);
                URLConnection urlConnection = urlObj.openConnection();
                urlConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(params);
                wr.close();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                // Lines are joined with no separator, so a multi-line reply reaches checknotify as
                // one string.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();
                reader.close();
            } catch (Exception ex) {
                // On any failure result stays empty, since it is set only after the whole read,
                // and checknotify ignores it because only a three-character reply is acted on.
                Log.e(TAG, "Error fetching alerts: " + ex.toString());
            }

            Log.d(TAG, "HTTP Response: " + result);

            final String finalResult = result;
            // checknotify runs on the main thread after this task has ended.
            handler.post(() -> checknotify(finalResult));
        });
    }

    /**
     * For val ≥ 0 this adds half a step and then applies floor; for negatives it subtracts half a
     * step and then applies ceil. With a step of 0.01: 51.5074 → 51.51 and -0.1234 → -0.12.
     */
    private double roundit(double roundto, double val) {
        double valtoreturn = 0;
        double dec = (0.5 * roundto);
        if (val >= 0) {
            double fin = val + dec;
            valtoreturn = (Math.floor(fin / roundto)) / (1 / roundto);
        } else {
            double fin = val - dec;
            valtoreturn = (Math.ceil(fin / roundto)) / (1 / roundto);
        }
        return (valtoreturn);
    }

    /**
     * Acts only on a reply of exactly three characters. The first character gives the
     * precipitation type (code / 7) and rate (code % 7), the second a storm code and the third a
     * lightning code. Each category adds text only when its preference is on, which is the
     * default. Example: "eHC" decodes to 29 (type 4, rate 1), 6 and 1, giving "Lightning, Heavy
     * Rain, V Light Rain/Snow detected in your vicinity".
     */
    public void checknotify(String codein) {

        if (codein.length() == 3) {
            // Each character is decoded as its position in this alphabet minus one;
            // unknown characters decode like the first one
            String pattern = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
            String code = codein.substring(1, 2);
            Log.d("code1", code);
            int code1 = Math.max(pattern.indexOf(code), 0) - 1;
            int stormcode = code1;

            String[] stormtext =
                    new String[] { "None", "V Light", "V Light", "Light", "Moderate", "Heavy",
                            "Very Heavy", "Torrential" };
            String[] preciptext = new String[] { "Rain", "Rain", "Freezing Rain", "", "Rain/Snow",
                    "Snow" };

            code = codein.substring(0, 1);
            code1 = Math.max(pattern.indexOf(code), 0) - 1;
            // For example, 'e' sits at index 30, so the code is 29: type 29 / 7 = 4 (Rain/Snow)
            // and rate 29 % 7 = 1 (V Light).
            int preciptypecode = (code1 / 7);
            int preciprate = (code1 % 7);

            code = codein.substring(2, 3);
            code1 = Math.max(pattern.indexOf(code), 0) - 1;
            int lightcode = code1;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String notificationstring = "";
            Boolean islightning = false;
            Boolean issnow = false;
            Boolean isstorm = false;
            // Lightning needs a code above 0, that is a third character from 'C' onward in the
            // alphabet.
            if (lightcode > 0 && prefs.getBoolean("pref_enablelightnotifications",
                    true)) {
                notificationstring = notificationstring + "Lightning, ";
                islightning = true;
            }

            // Storm codes 2–4 read Moderate, 5–9 Heavy, and 10 or more Torrential; the
            // precipitation word is always preciptext[1], "Rain".
            if (stormcode >= 2
                    && prefs.getBoolean("pref_enablestormnotifications", true)) {
                int stormtexti = 7;
                if (stormcode < 1) {
                    stormtexti = 1;
                } else if (stormcode < 2) {
                    stormtexti = 3;
                } else if (stormcode < 5) {
                    stormtexti = 4;
                } else if (stormcode < 10) {
                    stormtexti = 5;
                }
                notificationstring = notificationstring + stormtext[stormtexti] + " " + preciptext[1]
                        + ", ";
                isstorm = true;
            }
            // Snow text needs a type code of 4 or more and a nonzero rate; the rate picks the
            // intensity word from stormtext.
            if (preciptypecode >= 4 && preciprate > 0
                    && prefs.getBoolean("pref_enablesnownotifications", true)) {
                notificationstring =
                        notificationstring + stormtext[preciprate] + " " + preciptext[preciptypecode]
                                + ", ";
                issnow = true;
            }

            Log.d("codex", notificationstring);

            if (issnow || islightning || isstorm) {

                // At least one flag is set, so the text ends with ", ", which is cut off here.
                notificationstring = notificationstring.substring(0, notificationstring.length() - 2);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, CHANNEL_ID_ALERTS).setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Radar Alert")
                                .setContentText(
                                        notificationstring + " detected in your vicinity")
                                .setAutoCancel(true)
                                .setTicker("Radar Alert " + notificationstring + " detected");

                // With sound off, which is the default when the preference is unset here, the
                // alert is posted at low priority with no default sound, vibration or lights.
                if (prefs.getBoolean("pref_notifcationsound", false)) {
                    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);
                    Log.d("priority", "default");
                } else {
                    mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                    Log.d("priority", "low");
                }

                // A tap opens MainActivity in a fresh task with its declared parent stack beneath
                // it.
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; from API 31 a
                // mutability flag must be given.
                int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, flag);
                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed ID makes each new alert replace the previous one rather than add
                // another.
                mNotificationManager.notify(1797, mBuilder.build());
                Log.d("notissued", "issued notification");
            }
        }
    }

    /**
     * Called from onCreate, before any startForeground, so the foreground channel exists when the
     * ongoing notification is posted.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager is null, cannot create channels.");
            return;
        }

        // Low importance with no sound, lights or vibration keeps the ongoing notification quiet.
        NotificationChannel foregroundChannel = new NotificationChannel(
                CHANNEL_ID_FOREGROUND,
                CHANNEL_NAME_FOREGROUND,
                NotificationManager.IMPORTANCE_LOW
        );
        foregroundChannel.setDescription("Shows that StormWatch Radar is running in the background.");
        foregroundChannel.setSound(null, null);
        foregroundChannel.enableLights(false);
        foregroundChannel.enableVibration(false);
        notificationManager.createNotificationChannel(foregroundChannel);
        Log.d(TAG, "Created foreground service notification channel.");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Here an unset pref_notifcationsound reads as true: the alert channel then gets HIGH
        // importance and the default notification sound, otherwise DEFAULT importance and no
        // sound.
        boolean soundEnabled = prefs.getBoolean("pref_notifcationsound", true);
        int alertsImportance = soundEnabled ?
                NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel alertsChannel = new NotificationChannel(
                CHANNEL_ID_ALERTS,
                CHANNEL_NAME_ALERTS,
                alertsImportance
        );
        alertsChannel.setDescription("Alerts for lightning, rain, and snow.");
        alertsChannel.enableLights(true);
        alertsChannel.setLightColor(Color.RED);
        alertsChannel.enableVibration(true);
        if (!soundEnabled) {
            alertsChannel.setSound(null, null);
        } else {
            alertsChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
        }
        notificationManager.createNotificationChannel(alertsChannel);
        Log.d(TAG, "Created alert notification channel.");
    }

    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] p1) {
            connect(p1[0].toString());
            return null;
        }

        private void connect(String theurl) {
            String result = "";
            try {
                String[] urlbits = theurl.split("\\?");

                String params = urlbits[1];

                if (params.length() >= 16) {
                    params = params.substring(0, 16);
                }

                URL url = new URL(urlbits[0]);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(params);
                wr.close();

                BufferedReader rd =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();

            } catch (Exception ex) {
                Log.d("ex", ex.toString());
            }
            checknotify(result);
        }
    }
}
