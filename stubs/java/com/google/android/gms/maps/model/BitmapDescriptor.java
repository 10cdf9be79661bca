/* Stand-in for Google Play services (com.google.android.gms), whose maps renderer and fused
 * location provider run inside the Play services app, which these machines lack. It keeps what the
 * app hands it in memory and draws nothing; see stubs/ in the README. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Either a drawable resource id or a bitmap. */
public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
