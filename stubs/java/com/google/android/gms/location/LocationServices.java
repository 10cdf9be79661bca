/* Stand-in for Google Play services (com.google.android.gms), whose maps renderer and fused
 * location provider run inside the Play services app, which these machines lack. Fused location
 * hands on to Android's own LocationManager; see stubs/ in the README. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
