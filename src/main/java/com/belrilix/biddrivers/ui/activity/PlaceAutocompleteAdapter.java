/*
 * Backs an autocomplete box with Places predictions. The widget asks getFilter for a filter as the
 * user types, and performFiltering runs getAutocomplete off the UI thread. That method blocks for
 * up to 60 seconds on the GeoDataApi request and copies the predictions out of the buffer.
 * publishResults then swaps the new list into mResultList on the UI thread. getCount, getItem and
 * getView read only mResultList and not the ArrayAdapter's own storage; the base class is used to
 * build the one-line dropdown row.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for an AutoCompleteTextView: the filter asks the Places API for predictions
 * within the bounds; a row shows the prediction's primary text, a chosen row puts its full text in
 * the box.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * publishResults replaces this list as a whole and never edits it in place, so the adapter
     * always reads one complete result set.
     */
    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<AutocompletePrediction>();
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        // The one-line dropdown layout is a single TextView, which getView relies on when it casts
        // the row.
        super(context, android.R.layout.simple_dropdown_item_1line);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row, then its text is replaced with only the
        // primary text; a null style argument leaves that text unstyled.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getPrimaryText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        // A new Filter object is created on every call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's background thread, so waiting for the answer is allowed.
                ArrayList<AutocompletePrediction> list = new ArrayList<AutocompletePrediction>();
                // A null constraint, as when the text is cleared, gives an empty list without any
                // request.
                if (constraint != null) {
                    list = getAutocomplete(constraint);
                }
                FilterResults results = new FilterResults();
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mResultList = (ArrayList<AutocompletePrediction>) results.values;
                // With zero results the data set is reported as invalidated rather than changed,
                // and in both cases mResultList already holds the new list.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The full text, not just the primary text shown in the row, is what goes into the
                // box when a row is chosen.
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        ArrayList<AutocompletePrediction> list = new ArrayList<AutocompletePrediction>();
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(mGoogleApiClient, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        if (buffer.getStatus().isSuccess()) {
            for (AutocompletePrediction prediction : buffer) {
                list.add(prediction);
            }
        }
        // The buffer is released whether or not the request succeeded.
        buffer.release();
        return list;
    }
}
