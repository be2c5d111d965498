package app.nettool;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * The phone's last known location and the country, city and postal code geocoded from it. Without
 * a location permission or a known location it is not available; texts the geocoder does not give
 * stay "".
 */
public class GeoLocation {

    private Location location = null;
    private Address address = null;

    public GeoLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The newest fix of the enabled providers.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location != null && Geocoder.isPresent()) {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            }
        } catch (Exception e) {
            // A failed lookup keeps the location found so far.
        }
    }

    public boolean isAvailable() {
        return location != null;
    }

    public String getCountry() {
        return address == null || address.getCountryName() == null ? "" : address.getCountryName();
    }

    public String getCity() {
        return address == null || address.getLocality() == null ? "" : address.getLocality();
    }

    public String getPostalCode() {
        return address == null || address.getPostalCode() == null ? "" : address.getPostalCode();
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
