/*
 * Turns incoming push messages into system notifications. When the service is created, it
 * registers a general channel and a weather-alert channel whose importance and sound follow
 * pref_notifcationsound. Each message with a non-empty data map goes to sendNotification. That
 * method checks pref_enablepush, fills a missing title, text, link and image from fallbacks, and
 * posts on a channel picked by the sound setting; tapping the notification opens MainActivity with
 * a url extra. Token refreshes are stored in MainActivity.firebasetoken before
 * MainActivity.sendRegistrationIdToBackend is called. Settings and a running notificationNumber
 * count live in the default SharedPreferences.
 */
package tv.welbevio.netweatherradar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class nwfirebasemessaging extends FirebaseMessagingService {

    private static final String TAG = "nwfirebasemessaging";
    /**
     * Shared by every instance in the process and used only by showGeneralNotification, which
     * pre-increments it, so the first id is 1. sendNotification instead always posts with id 0.
     */
    private static int notificationIdCounter;




        /**
         * NWService posts its radar alerts under this same id.
         */
        public static final String CHANNEL_ID_WEATHER_ALERTS = "netweathertvstormradar";
    public static final String CHANNEL_NAME_WEATHER_ALERTS = "Radar Weather Alerts";

    /**
     * Channel used by showGeneralNotification; createNotificationChannels registers it from
     * onCreate.
     */
    private static final String CHANNEL_ID_GENERAL_NOTIFICATIONS = "general_push_channel";
    private static final String CHANNEL_NAME_GENERAL_NOTIFICATIONS = "General App Notifications";
    private static final String CHANNEL_DESCRIPTION_GENERAL_NOTIFICATIONS = "General news, updates, and promotional content from Stormcast.";



    /**
     * Only messages whose data map has at least one entry reach sendNotification; a message
     * carrying only a notification payload is logged and ignored here. FirebaseMessagingService
     * calls this off the main thread, which is why the image download further on may block.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());


        Log.d("nwfirebasemessaging","rdsize:"+remoteMessage.getData().size());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {

                sendNotification(remoteMessage);

            }

    }

    /**
     * Posts a notification on the general channel. A non-empty url goes into the intent as the url
     * extra, together with NEW_TASK; without one, the intent only clears activities above
     * MainActivity. If the image downloads, it becomes both the large icon and the expanded
     * picture. The sound setting decides whether DEFAULT_SOUND joins vibration and lights.
     */
    private void showGeneralNotification(String title, String body, String imageUrl, String url) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager is null, cannot show general notification.");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notifsound = prefs.getBoolean("pref_notifcationsound", true);


        Intent intent;
        if (url != null && !url.isEmpty()) {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", url);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }


        // Casting the clock to int gives a request code that changes every millisecond, so this
        // pending intent does not replace one made for an earlier notification. ONE_SHOT lets it
        // fire once, and IMMUTABLE is the mutability flag that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(), // Use a unique request code
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID_GENERAL_NOTIFICATIONS) // Use the general channel ID
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        if (imageUrl != null && !imageUrl.isEmpty()) {
            Bitmap imageBitmap = getBitmapFromUrl(imageUrl);
            if (imageBitmap != null) {
                notificationBuilder.setLargeIcon(imageBitmap);
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap)
                        .bigLargeIcon((Bitmap) null);
                notificationBuilder.setStyle(bigPictureStyle);
            }
        }

        // Sound and vibration for the general channel
        if (notifsound) notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
       else    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);




        notificationManager.notify(++notificationIdCounter, notificationBuilder.build()); // Increment ID for unique
        Log.d(TAG, "General notification issued with ID: " + notificationIdCounter);
    }

    /**
     * Registers both channels. Android keeps a channel's sound and does not raise its importance
     * when createNotificationChannel is called again with new values. The weather channel
     * therefore follows the sound setting only as it stood when the channel was first created.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager is null, cannot create channels in nwfirebasemessaging.");
            return;
        }

        NotificationChannel generalChannel = new NotificationChannel(
                CHANNEL_ID_GENERAL_NOTIFICATIONS,
                CHANNEL_NAME_GENERAL_NOTIFICATIONS,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        generalChannel.setDescription(CHANNEL_DESCRIPTION_GENERAL_NOTIFICATIONS);
        generalChannel.enableLights(true);
        generalChannel.setLightColor(Color.BLUE);
        generalChannel.enableVibration(true);
        notificationManager.createNotificationChannel(generalChannel);
        Log.d(TAG, "Created general notifications channel in nwfirebasemessaging.");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableSound = prefs.getBoolean("pref_notifcationsound", true);

        // Sound on gives IMPORTANCE_HIGH, which lets alerts pop up on screen; sound off gives
        // IMPORTANCE_DEFAULT.
        int importance = !enableSound ?
                NotificationManager.IMPORTANCE_DEFAULT :
                NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel weatherChannel = new NotificationChannel(
                CHANNEL_ID_WEATHER_ALERTS,
                CHANNEL_NAME_WEATHER_ALERTS,
                importance // Set importance here
        );
        weatherChannel.setDescription("Alerts for lightning, rain, and snow based on your preferences.");
        weatherChannel.enableLights(true);
        weatherChannel.setLightColor(Color.RED);
        weatherChannel.enableVibration(true);

        if (!enableSound) {
            weatherChannel.setSound(null, null);
        } else {
            weatherChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
        }
        notificationManager.createNotificationChannel(weatherChannel);
        Log.d(TAG, "Created weather alerts notification channel in nwfirebasemessaging.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before this instance handles any message, so the general and weather channels
        // already exist when anything is posted on them.
        createNotificationChannels(); // Channels need to be created when the service is created
    }

    /**
     * Same handling as nwfirebase: the token is stored before sendRegistrationIdToBackend is
     * called.
     */
    @Override
    public void onNewToken(String firebasetoken) {

        Log.d(TAG, "Refreshed token: " + firebasetoken);
        MainActivity.firebasetoken = firebasetoken;
        MainActivity.sendRegistrationIdToBackend();
    }



    /**
     * Downloads and decodes an image on the calling thread. Returns null for a null or empty URL,
     * when BitmapFactory cannot decode the data, or on any IOException, which includes a malformed
     * URL and a failed connection.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (IOException e) {
                Log.e(TAG, "Error downloading image: " + e.getMessage());
                return null; // Return null if image download fails
            }
        }
        return null;
    }

    /**
     * Builds and posts the push notification. Nothing is shown unless pref_enablepush is true, and
     * the notificationNumber count is raised only after a notification is posted.
     */
    private void sendNotification(RemoteMessage remoteMessage) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs == null) {
            Log.d("pushprefs", "null");
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }


        Log.d("pushx", String.valueOf(prefs.getBoolean("pref_enablepush", false)));

        // A missing setting counts as off, so pushes stay hidden until the user enables them.
        if (!prefs.getBoolean("pref_enablepush", false)) {
            Log.e("prefs", "nopushenabled");
            return;
        }

        // Unlike push, sound defaults to on when the setting was never saved.
        Boolean notifsound = prefs.getBoolean("pref_notifcationsound", true);

        Log.d("pushsound", String.valueOf(notifsound));





        String message = remoteMessage.getData().get("message");
        String typex = remoteMessage.getData().get("typex");
        String valuex = remoteMessage.getData().get("valuex");
        String action = remoteMessage.getData().get("action");
        String title = remoteMessage.getData().get("title");
            String imageUrl = remoteMessage.getData().get("image_url");
        String url=remoteMessage.getData().get("url");
        Log.d("nwfirebasemessaging","urlx:"+url);



        // Title and text come from the data map first, and from the notification payload only when
        // the data lacks them.
        if (message == null && remoteMessage.getNotification() != null) {
            message = remoteMessage.getNotification().getBody();

        }
        if (title == null && remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();

        }

        if (url == null )
        {
            // With no url key, the link may arrive under my_key instead.
            url=  remoteMessage.getData().get("my_key");
            Log.d("nwfirebasemessaging", "Value for 'my_key' is: " + url);

        }

        // A data-only message has no notification payload to fall back on.
        if (imageUrl == null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getImageUrl() != null) {
            imageUrl = remoteMessage.getNotification().getImageUrl().toString();

        }

        Log.d("nwfirebasemessaging", "message:" + message);


        Log.d("nwfire", "nfbmj");


        // Builds the default link from action, typex and valuex; a missing key becomes the text
        // null in the query. For example, action=radar, typex=zip and valuex=12345 give
        // index.cgi?action=radar;zip=12345;sess=& followed by the tracking parameters.
        Uri uri  = Uri.parse("https://www.stormcast.example/index.cgi?action=" + action + ";" + typex + "=" + valuex + ";sess=&utm_source=android&utm_medium=radar&utm_campaign=app");
        // A non-empty url from the data or from my_key replaces the default link.
        if(url != null && !url.isEmpty()) {

            uri = Uri.parse(url);


        }


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", uri.toString());
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP removes any
        // activities above an existing MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // UPDATE_CURRENT replaces the extras of a matching pending intent; the clock-based request
        // code makes a match unlikely.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(), // Use a unique request code
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );



        // The running count is read here and written back, raised by one, after posting; it is not
        // shown in the notification.
        int notnum=prefs.getInt("notificationNumber",0);



        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pi);


        // A null imageUrl is handled inside getBitmapFromUrl, which then returns null, so the
        // picture style is left unset.
        Bitmap imageBitmap = getBitmapFromUrl(imageUrl);
        if (imageBitmap != null) {
            mBuilder.setLargeIcon(imageBitmap);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .bigLargeIcon((Bitmap) null);
            mBuilder.setStyle(bigPictureStyle);
        }


        Log.e("prefsound", Boolean.toString(notifsound));

        // The builder's sound and defaults matter only on devices without channels; from Android 8
        // on, the channel's sound and importance decide.
        if (notifsound) {
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);



        } else {
            mBuilder.setSound(null);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // LOW when sound is off, HIGH when on; passed to the setting's channel.
        int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level

        if (notifsound) {
            importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level

        }

         // Each sound setting has a channel of its own, so that a changed setting takes effect

        String channelid = notifsound ? "netweathertvstormradar_sound" : "netweathertvstormradar_silent";
        try {
            // A deleted channel comes back with its old importance and sound when its id is
            // created again, so only the other setting's channel is deleted.
            notificationManager.deleteNotificationChannel(notifsound ? "netweathertvstormradar_silent" : "netweathertvstormradar_sound");
        }
        catch (Exception ee)
        {

        }

        NotificationChannel notificationChannel = new NotificationChannel(channelid, MainActivity.NEWS_ALERTS_CHANNEL_NAME, importance);


        if (!notifsound) notificationChannel.setSound(null, null);
        else {
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);

        }

        notificationChannel.enableLights(true);

        notificationChannel.setLightColor(Color.RED);

        notificationChannel.enableVibration(true);

        mBuilder.setChannelId(channelid);

        // The channel must exist before notify, or Android 8 and later drop the notification.
        notificationManager.createNotificationChannel(notificationChannel);

        // Id 0 is reused, so a new push replaces the previous push notification instead of
        // stacking.
        notificationManager.notify(0, mBuilder.build());



        SharedPreferences.Editor editor = prefs.edit();
        notnum++;
        editor.putInt("notificationNumber", notnum);
        editor.commit();

    }

    /**
     * Registers a FileDownload channel with default importance and blue lights, for
     * download-status notifications, on the manager passed in.
     */
    private void createChannel(NotificationManager notificationManager) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel("FileDownload", "FileDownload", importance);
        notificationChannel.setDescription("Notifications for download status");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
