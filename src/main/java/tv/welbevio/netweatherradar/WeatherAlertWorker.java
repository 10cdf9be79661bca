/*
 * WorkManager worker that triggers one alert check. It first promotes itself to the foreground
 * with a quiet "checking" notification and waits for that to complete, and only then starts
 * NWService with startForegroundService. It reports success as soon as the start call returns, not
 * when the check ends. The notification uses NWService's foreground channel and notification ID,
 * and createForegroundInfo creates that channel with the same importance and silence in case the
 * service has not yet created it.
 */
package tv.welbevio.netweatherradar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WeatherAlertWorker extends Worker {

    public static final String WORK_TAG = "WeatherAlertPollingWork";
    private static final String TAG = "WeatherAlertWorker";

    public WeatherAlertWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "WeatherAlertWorker started. Initiating NWService for single check.");
        // The promotion is awaited, so that the service is started from the foreground.
        try {
            // If promotion fails or the wait is interrupted, the worker fails and no service start
            // is attempted.
            setForegroundAsync(createForegroundInfo()).get();
        } catch (Exception e) {
            Log.e(TAG, "Could not run in the foreground: " + e);
            return Result.failure();
        }
        Intent serviceIntent = new Intent(getApplicationContext(), NWService.class);
        serviceIntent.putExtra("started_by_workmanager", true);
        getApplicationContext().startForegroundService(serviceIntent);
        return Result.success();
    }

    private ForegroundInfo createForegroundInfo() {
        NotificationChannel serviceChannel = new NotificationChannel(
                NWService.CHANNEL_ID_FOREGROUND,
                NWService.CHANNEL_NAME_FOREGROUND,
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setDescription("StormWatch Radar is performing a background alert check.");
        serviceChannel.setSound(null, null);
        serviceChannel.enableLights(false);
        serviceChannel.enableVibration(false);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // If no NotificationManager is available, channel creation is skipped, but the
        // notification is still built on that channel ID.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(serviceChannel);
        }

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NWService.CHANNEL_ID_FOREGROUND)
                .setContentTitle("StormWatch Radar Sync")
                .setContentText("Checking for weather alerts...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();

        // Below API 34 the type stays 0; from 34 it matches the types NWService passes to
        // startForeground.
        int foregroundServiceType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)
            foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        }

        return new ForegroundInfo(NWService.NOTIFICATION_ID_FOREGROUND, notification, foregroundServiceType);
    }
}
