// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.PlaceBuffer); Play services is absent here.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/** Places found by id with the status of the query. */
public final class PlaceBuffer extends AbstractDataBuffer<Place> {
    private final Status status;

    PlaceBuffer(Status status, List<Place> places) {
        super(places);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
