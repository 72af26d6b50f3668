// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.AutocompleteFilter); Play services is absent here.
package com.google.android.gms.location.places;

/** Restricts autocomplete results; the app passes none, and this stand-in offers no restrictions. */
public final class AutocompleteFilter {
}
