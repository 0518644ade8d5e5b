/*
 * Sugar ORM record of a typed map position with its UUID, its icon resource and the local date and
 * time it was created.
 */
package be.daltevik.quadribel.sugar;

import com.orm.SugarRecord;

import java.util.Calendar;

public class Location extends SugarRecord {
	public String type;

	public String uuid;

	public double latitude;
	public double longitude;

	public int iconResourceId;

	public String date;
	public String time;

	/**
	 * Leaves every field at its default, so date and time stay null until set.
	 */
	public Location() { }

	public Location(String type, String uuid, double latitude, double longitude, int iconResourceId) {
		this.type = type;
		this.uuid = uuid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.iconResourceId = iconResourceId;

		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added: March is stored as 3; no field is zero-padded.
		this.date = calendar.get(Calendar.DAY_OF_MONTH) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR);
		// Time is built the same unpadded way: 9:05:07 is stored as 9:5:7.
		this.time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
	}
}
