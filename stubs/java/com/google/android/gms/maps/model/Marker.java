// Stand-in for Google Play services' Marker: one marker on the map, shown as its title and position.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return options.title + " " + options.position.latitude + ", " + options.position.longitude;
    }
}
