// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.AutocompletePredictionBuffer); Play services is absent here.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/** Autocomplete suggestions with the status of the query. */
public final class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> {
    private final Status status;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(predictions);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
