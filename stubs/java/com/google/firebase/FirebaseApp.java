/* Stand-in for Firebase messaging (com.google.firebase), a push service run by a server and by
 * the Google Play services app, neither of which is here. It issues this install's token, records
 * topics, and turns an intent delivered to the messaging service into a RemoteMessage. See stubs/
 * in the README. */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
