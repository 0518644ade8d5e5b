/*
 * Holds one shared, mutable last known map position, null until assigned.
 */
package be.daltevik.quadribel.model;

import org.mapsforge.core.model.LatLong;

public class LastLoc {
    public static LatLong lastKnownLocation;
}
