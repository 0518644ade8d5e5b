/*
 * Finds which country in a bundled JSON asset contains a latitude/longitude point. getCountryId
 * walks the countries and each one's polygons in file order, asks contains about each polygon, and
 * returns the first matching id. getGeocodeList parses the asset on first use and keeps the
 * country array in a static field that every later call reuses.
 */
package be.daltevik.quadribel.geocode;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells in which country of assets/ReverseGeocodeCountryWithName.json a point lies.
 */
public class GeocodeListBuilder {
    private static JSONArray geocodeList;

    /**
     * Returns the id of the first country whose polygons hold the point, else "". A point on an
     * edge or a vertex counts as inside.
     */
    public static String getCountryId(Context context, double latitude, double longitude) {
        // A read or parse failure lands in the catch and ends in the same "" as a point outside
        // every country.
        try {
            JSONArray countries = getGeocodeList(context);
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                JSONArray polygonSet = country.getJSONObject("geometry").getJSONObject("coordinates").getJSONArray("polygonset");
                for (int j = 0; j < polygonSet.length(); j++) {
                    if (contains(polygonSet.getJSONObject(j).getJSONArray("polygon"), latitude, longitude)) {
                        return country.getString("id");
                    }
                }
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Synchronized, so two first callers can't both parse the asset; if opening or parsing throws,
     * the field stays null and the next call tries again.
     */
    private static synchronized JSONArray getGeocodeList(Context context) throws IOException, JSONException {
        if (geocodeList == null) {
            InputStream is = context.getAssets().open("ReverseGeocodeCountryWithName.json");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as a single token.
            String json = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            is.close();
            geocodeList = new JSONObject(json).getJSONArray("geocodelist");
        }
        return geocodeList;
    }

    /**
     * Even-odd ray casting along the latitude, with a point on an edge counted as inside.
     */
    private static boolean contains(JSONArray polygon, double latitude, double longitude) throws JSONException {
        boolean inside = false;
        // j trails i by one vertex and starts at the last one, so the first edge runs from the
        // last vertex back to the first and the ring closes without a repeated point; an empty
        // polygon has no edges and is outside.
        for (int i = 0, j = polygon.length() - 1; i < polygon.length(); j = i++) {
            double latI = polygon.getJSONObject(i).getDouble("latitude");
            double lonI = polygon.getJSONObject(i).getDouble("longitude");
            double latJ = polygon.getJSONObject(j).getDouble("latitude");
            double lonJ = polygon.getJSONObject(j).getDouble("longitude");
            // cross is zero when the point lies on the line through both vertices; vertices (0,0)
            // and (2,2) with point (1,1) give 2*1 - 2*1 = 0, and the range checks then confirm
            // that it lies between them.
            double cross = (lonJ - lonI) * (latitude - latI) - (latJ - latI) * (longitude - lonI);
            if (cross == 0 && Math.min(latI, latJ) <= latitude && latitude <= Math.max(latI, latJ)
                    && Math.min(lonI, lonJ) <= longitude && longitude <= Math.max(lonI, lonJ)) {
                return true;
            }
            // An edge counts only if it straddles the point's latitude, which also keeps latJ -
            // latI nonzero in the division; the point must lie west of where the edge meets that
            // latitude, so the ray runs toward increasing longitude.
            if ((latI > latitude) != (latJ > latitude)
                    && longitude < lonI + (latitude - latI) * (lonJ - lonI) / (latJ - latI)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
