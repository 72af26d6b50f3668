// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.GeoDataApi); Play services is absent here.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search answered by Android's Geocoder. A prediction's place id is its address's "latitude,longitude",
 * so getPlaceById needs no lookup.
 */
public final class GeoDataApi {
    GeoDataApi() {
    }

    /** Up to 5 addresses matching the query; the bounds and filter are not applied. A Geocoder failure gives an unsuccessful status. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            protected AutocompletePredictionBuffer compute() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    for (Address address : new Geocoder(client.getContext()).getFromLocationName(query, 5)) {
                        StringBuilder full = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                            full.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
                        String primary = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
                        predictions.add(new AutocompletePrediction(address.getLatitude() + "," + address.getLongitude(),
                                primary, full.length() > 0 ? full.toString() : primary));
                    }
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(Status.RESULT_INTERNAL_ERROR, predictions);
                }
                return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
            }
        };
    }

    /** The places whose ids are "latitude,longitude" as made by getAutocompletePredictions. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            protected PlaceBuffer compute() {
                List<Place> places = new ArrayList<>();
                try {
                    for (String id : placeIds) {
                        String[] latLng = id.split(",");
                        places.add(new Place(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
                    }
                } catch (RuntimeException e) {
                    return new PlaceBuffer(Status.RESULT_INTERNAL_ERROR, new ArrayList<Place>());
                }
                return new PlaceBuffer(Status.RESULT_SUCCESS, places);
            }
        };
    }
}
