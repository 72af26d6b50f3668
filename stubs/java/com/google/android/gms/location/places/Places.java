// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.Places); Play services is absent here.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** Entry point of the Places API. */
public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
