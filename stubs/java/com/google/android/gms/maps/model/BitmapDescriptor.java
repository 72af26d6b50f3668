// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor); Play services is absent here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a drawable resource id (0 if none) or a bitmap (null if none). */
public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
