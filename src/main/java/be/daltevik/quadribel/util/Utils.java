/*
 * Two helpers for the map layers: great-circle distance in meters between two points via
 * mapsforge, and a Paint built from a color, a stroke width and a style.
 */
package be.daltevik.quadribel.util;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class Utils {

    public static double distanceInMeter(LatLong from, LatLong to) {
        return from.sphericalDistance(to);
    }

    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }
}
