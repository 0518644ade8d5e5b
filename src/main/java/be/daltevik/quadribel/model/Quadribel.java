/*
 * A parcelable value for one place: icon resource, uuid, coordinates, the last seen SSID, and a
 * BoundedLinkedList of SSID hashes created with a bound of 5. Instances cross process or component
 * boundaries through CREATOR, and the private Parcel constructor reads fields in writeToParcel's
 * order. isNew checks whether lastSSID's hash is already in the list, and addSSID records a hash
 * only once.
 */
package be.daltevik.quadribel.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import be.daltevik.quadribel.cache.BoundedLinkedList;

import java.util.Collection;

import org.mapsforge.core.model.LatLong;

public class Quadribel implements Parcelable {
    public static final Parcelable.Creator<Quadribel> CREATOR = new Parcelable.Creator<Quadribel>() {
        @Override
        public Quadribel createFromParcel(Parcel source) {
            return new Quadribel(source);
        }

        @Override
        public Quadribel[] newArray(int size) {
            return new Quadribel[size];
        }
    };
    private final String lastSSID;
    private final int iconResourceId;
    private final String uuid;
    private final double latitude;
    private final double longitude;
    /**
     * Holds String.hashCode values rather than SSID text, so two different SSIDs with equal hashes
     * count as the same one.
     */
    private final BoundedLinkedList<Integer> hashedSSIDs;

    public Quadribel(String lastSSID, int iconResourceId, String uuid, double latitude, double longitude) {
        this.lastSSID = lastSSID;
        this.iconResourceId = iconResourceId;
        this.uuid = uuid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hashedSSIDs = new BoundedLinkedList<>(5);
    }

    /**
     * The fields are read in the same order that writeToParcel writes them.
     */
    private Quadribel(Parcel in) {
        lastSSID = in.readString();
        iconResourceId = in.readInt();
        uuid = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        hashedSSIDs = new BoundedLinkedList<>(5);
        // readList appends the parcelled hashes into the freshly created list with bound 5.
        in.readList(hashedSSIDs, Integer.class.getClassLoader());
    }

    public String getLastSSID() {
        return lastSSID;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public String getUuid() {
        return uuid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLong getLatLong() {
        return new LatLong(latitude, longitude);
    }

    public Location getLocation() {
        // The provider name is the class's simple name, "Quadribel".
        Location location = new Location(this.getClass().getSimpleName());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public BoundedLinkedList<Integer> getHashedSSIDs() {
        return hashedSSIDs;
    }

    public boolean isNew() {
        // Returns true when the list is empty or lacks lastSSID's hash. For example, with lastSSID
        // "home" and the list holding "home".hashCode(), it returns false.
        return !(hashedSSIDs.size() > 0 && hashedSSIDs.contains(lastSSID.hashCode()));
    }

    /**
     * Appends every given hash without the duplicate check that addSSID performs.
     */
    public void addHashedSSIDs(Collection<Integer> hashedSSIDs) {
        this.hashedSSIDs.addAll(hashedSSIDs);
    }

    /**
     * Checks and adds under this object's lock. Returns true only when the hash was absent and has
     * been added, and false on a duplicate.
     */
    public synchronized boolean addSSID(String SSID) {
        if (!hashedSSIDs.contains(SSID.hashCode())) {
            hashedSSIDs.add(SSID.hashCode());
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastSSID);
        dest.writeInt(iconResourceId);
        dest.writeString(uuid);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeList(hashedSSIDs);
    }
}
