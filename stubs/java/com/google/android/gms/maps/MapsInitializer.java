// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapsInitializer); Play services is absent here.
package com.google.android.gms.maps;

import android.content.Context;

/** Nothing to load without Play services: initialisation always succeeds. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** @return 0, ConnectionResult.SUCCESS */
    public static int initialize(Context context) {
        return 0;
    }
}
