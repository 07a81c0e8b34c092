package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.location.Location;

import com.lantetor.sprintdrive.BuildConfig;
import com.lantetor.sprintdrive.models.AddressDataModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;

public final class AddressDataUtil {

    /**
     * One postal line, e.g. "12 Main St, Suite 4, Springfield, IL 62701"; empty parts are left
     * out. The same text is the geocoding query. default_value when the address is null or empty.
     */
    public static final String getFormattedAddress(final AddressDataModel address, final String default_value) {
        if (address == null) {
            return default_value;
        }
        String line = join(", ", address.address_1, address.address_2, address.city,
                join(" ", address.state, address.postal_code));
        return line.length() > 0 ? line : default_value;
    }

    /**
     * The street on the first line and "city, state postal code" on the second, for the driver
     * badge. default_value when the address is null or empty.
     */
    public static final String getFormattedAddressForBadge(final AddressDataModel address, final String default_value) {
        if (address == null) {
            return default_value;
        }
        String text = join("\n", join(", ", address.address_1, address.address_2),
                join(", ", address.city, join(" ", address.state, address.postal_code)));
        return text.length() > 0 ? text : default_value;
    }

    /**
     * True unless both coordinates read as 0 (null or text that is not a number reads as 0).
     */
    public static final boolean hasCoords(final GeocodedAddressDataModel address) {
        return address != null && (DirectionUtils.getCoordsFromString(address.latitude) != 0
                || DirectionUtils.getCoordsFromString(address.longitude) != 0);
    }

    /**
     * True when the vehicle is farther from the destination than BuildConfig's limit in meters:
     * DESTINATION_APT_DISTANCE_LIMIT for an apartment, DESTINATION_DISTANCE_LIMIT otherwise. The
     * vehicle is AppData's current location, else the last stored one; with neither it counts as
     * too far. A destination without coordinates is never too far.
     */
    public static final boolean tooFarFromDest(final Context context, final GeocodedAddressDataModel destination) {
        if (!hasCoords(destination)) {
            return false;
        }
        Location location = AppData.getInstance().getCurrentLocation();
        if (location == null) {
            location = AppStateUtils.getLastLocation(context);
        }
        if (location == null) {
            return true;
        }
        float results[] = {0.0f};
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                DirectionUtils.getCoordsFromString(destination.latitude),
                DirectionUtils.getCoordsFromString(destination.longitude), results);
        double limit = Boolean.TRUE.equals(destination.apartment)
                ? BuildConfig.DESTINATION_APT_DISTANCE_LIMIT : BuildConfig.DESTINATION_DISTANCE_LIMIT;
        return results[0] > limit;
    }

    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.trim().length() > 0) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }
}
