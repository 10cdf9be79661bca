/*
 * Logs each refreshed messaging token, stores it in MainActivity.firebasetoken, and only then
 * calls MainActivity.sendRegistrationIdToBackend.
 */
package tv.welbevio.netweatherradar;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class nwfirebase extends FirebaseMessagingService {


    private static final String TAG = "NWFirebase";

    @Override
    public void onNewToken(String firebasetoken) {

        Log.d(TAG, "Refreshed token: " + firebasetoken);
        MainActivity.firebasetoken=firebasetoken;
        MainActivity.sendRegistrationIdToBackend();
    }

}
