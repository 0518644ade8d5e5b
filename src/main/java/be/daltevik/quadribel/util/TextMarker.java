/*
 * Plain map marker that only passes position, bitmap and pixel offsets to the mapsforge Marker it
 * extends.
 */
package be.daltevik.quadribel.util;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

public class TextMarker extends Marker {
	public TextMarker(LatLong position, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(position, bitmap, horizontalOffset, verticalOffset);
	}
}
