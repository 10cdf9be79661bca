/*
 * Google Maps fragment that marks itself retained once its activity is created, so the instance
 * survives activity re-creation such as rotation.
 */
package tv.welbevio.netweatherradar;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;

public class RetainMapFragment extends SupportMapFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Allowing the map state to be retained
        setRetainInstance(true);
    }
}
