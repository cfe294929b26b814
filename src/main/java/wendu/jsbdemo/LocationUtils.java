/*
 * Asks the fused location provider for the last cached fix. When the task completes, it passes
 * latitude, longitude and accuracy to MainActivity.onLocationResult. When the task fails or no fix
 * is cached, it only logs a warning, so the activity receives no callback.
 */
package wendu.jsbdemo;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class LocationUtils {

    static void getLastLocation(final MainActivity mainActivity) {
        Log.d("LOCATION", "LocationUtils");

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mainActivity);

        fusedLocationProviderClient.getLastLocation()
                .addOnCompleteListener(mainActivity, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Log.d("LOCATION", "onComplete");
                        // Even a successful task can hold a null result when no location is
                        // cached, so both checks are needed.
                        if (task.isSuccessful() && task.getResult() != null) {

                            Location lastKnownLocation = task.getResult();

                            double latitude = lastKnownLocation.getLatitude();
                            double longitude = lastKnownLocation.getLongitude();

                            // Accuracy is the estimated radius of the fix in meters.
                            float accuracy = lastKnownLocation.getAccuracy();

                            Log.d("LOCATION", "Latitude: " + latitude);
                            Log.d("LOCATION", "Longitude: " + longitude);
                            Log.d("LOCATION", "Accuracy: " + accuracy);


                            mainActivity.onLocationResult(latitude, longitude, accuracy);
                        } else {
                            Log.w("LOCATION", "getLastLocation:exception", task.getException());
                        }
                    }
                });
    }
}
