// Stand-in for play-services-location, which only talks to the Google Play services app on a
// device: the one entry point that LocationUtils calls.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
