/* Stand-in for Google Play services (com.google.android.gms), whose maps renderer and fused
 * location provider run inside the Play services app, which these machines lack. It keeps what the
 * app hands it in memory and draws nothing; see stubs/ in the README. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> onMap;
    private float transparency;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> onMap) {
        this.tileProvider = options.tileProvider;
        this.transparency = options.transparency;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setTransparency(float value) {
        transparency = value;
    }

    public void clearTileCache() {
        // no tiles are fetched, so none are cached
    }

    public float getTransparency() {
        return transparency;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
