// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.AutocompletePrediction); Play services is absent here.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/** One autocomplete suggestion. Texts are returned unstyled (matched parts are not known here). */
public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String fullText;

    AutocompletePrediction(String placeId, String primaryText, String fullText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return primaryText;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
