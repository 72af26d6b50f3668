package com.belrilix.biddrivers.util;

import android.location.Address;
import android.location.Geocoder;

import com.belrilix.biddrivers.BidDriversApp;

import java.util.List;
import java.util.Locale;

/**
 * Device services: reverse geocoding.
 */
public class DeviceUtil {

    /**
     * Address lines of the first address at the point, joined by ", "; null if none is found.
     * Blocks, so call it off the main thread.
     */
    public static String getLocationName(double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(BidDriversApp.getContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(address.getAddressLine(i));
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
