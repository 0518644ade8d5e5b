/*
 * Map marker tied to one bell ID. On a long press inside its bitmap, it opens a dialog that asks
 * for a name and saves a Bell record to the black or white list. Long presses outside the bitmap
 * return false, leaving the event to other handlers.
 */
package be.daltevik.quadribel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import be.daltevik.quadribel.R;
import be.daltevik.quadribel.sugar.Bell;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

public class InfoMarker extends Marker {
	private Context context;
	private String bellId = "";
	private Runnable action;

	public InfoMarker(LatLong position, Bitmap bitmap, int horizontalOffset, int verticalOffset, Context context, String bellId) {
		super(position, bitmap, horizontalOffset, verticalOffset);
		this.context = context;
		this.bellId = bellId;
	}

	@Override
	public boolean onLongPress(LatLong tappedLatLong, Point layerXY, final Point tapXY) {
		// accept taps on the marker's bitmap, which is centred on its layer position
		double leftMargin = layerXY.x - getBitmap().getWidth() / 2;
		// Half sizes use integer division before widening, so a 25-pixel-wide bitmap gives a hit
		// box from x-12 to x+12.
		double rightMargin = layerXY.x + getBitmap().getWidth() / 2;
		double topMargin = layerXY.y - getBitmap().getHeight() / 2;
		double bottomMargin = layerXY.y + getBitmap().getHeight() / 2;

		// Comparisons are strict, so taps exactly on an edge miss.
		if (tapXY.x > leftMargin && tapXY.x < rightMargin && tapXY.y > topMargin && tapXY.y < bottomMargin) {

			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getString(R.string.dialog_add_text));
			alert.setMessage("Add bell " + bellId + " to a list?");

			// Read only when a list button is clicked; an empty field saves an empty name.
			final EditText input = new EditText(context);
			input.setHint("Bell name");
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			alert.setView(input);

			// The positive button files the bell under "black" and the negative one under "white";
			// each click builds a new record.
			alert.setPositiveButton(context.getString(R.string.dialog_add_blacklist), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Bell sugarBell = new Bell(bellId, input.getText().toString(), "black");
					sugarBell.save();
				}
			});

			alert.setNeutralButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alert.setNegativeButton(context.getString(R.string.dialog_add_whitelist), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Bell sugarBell = new Bell(bellId, input.getText().toString(), "white");
					sugarBell.save();
				}
			});
			alert.show();
			// True marks the long press as handled.
			return true;
		}
		return false;
	}
}
