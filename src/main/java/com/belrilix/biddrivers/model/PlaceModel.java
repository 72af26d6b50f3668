/*
 * Stores an ordered list of named map points attached to a request in the Parse "Place" class.
 * Create turns a list of holders into new objects owned by the signed-in user and saves them in
 * one batch. GetLocations reads them back for a request, ordered by the sort field, so callers get
 * the points in the order set through sort. parse copies one fetched object into a holder.
 */
package com.belrilix.biddrivers.model;

import android.text.TextUtils;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class PlaceModel {
    public ParseUser owner;
    public ParseObject request;
    public ParseGeoPoint lonLat;
    public String name;
    /**
     * Position of this place within its request. Create stores it as given and GetLocations sorts
     * ascending on it, so callers must set it, e.g. 0, 1, 2 for a start, a stop and an end.
     */
    public int sort;

    // --------------------- Implement methods --------------------------

    public void parse(ParseObject data) {
        if (data != null) {
            this.owner = data.getParseUser("owner");
            this.request = data.getParseObject("request");
            this.lonLat = data.getParseGeoPoint("lonLat");
            this.name = data.getString("name");
            this.sort = data.getInt("sort");
        }
    }


    // --------------------- Cloud methods --------------------------
    public static void Create(final ArrayList<PlaceModel> placeList, final ExceptionListener listener) {
        List<ParseObject> parsePlaces = new ArrayList<>();
        for(int index = 0; index < placeList.size(); index++) {
            ParseObject place = new ParseObject("Place");
            // The owner is always the current user; any owner set on the holder is ignored.
            place.put("owner", ParseUser.getCurrentUser());
            place.put("request", placeList.get(index).request);
            if (placeList.get(index).lonLat != null) {
                place.put("lonLat", placeList.get(index).lonLat);
            }
            // Null points and null or empty names are left unset rather than stored as empty
            // values.
            if (!TextUtils.isEmpty(placeList.get(index).name)) {
                place.put("name", placeList.get(index).name);
            }
            place.put("sort", placeList.get(index).sort);
            parsePlaces.add(place);
        }

        // One batch save for all places, so the listener is called once, with a single exception
        // for the whole batch.
        ParseObject.saveAllInBackground(parsePlaces, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void GetLocations(final ParseObject request, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Place");
        query.whereEqualTo("request", request);
        query.addAscendingOrder("sort");
        // Includes the owner so each returned place carries a fetched user, not just a pointer.
        query.include("owner");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }
}
