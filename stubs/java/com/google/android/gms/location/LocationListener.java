/* Stand-in for Google Play services (com.google.android.gms), whose maps renderer and fused
 * location provider run inside the Play services app, which these machines lack. Fused location
 * hands on to Android's own LocationManager; see stubs/ in the README. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
