/* Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs Google Play services on the device: hands on to android.location.LocationManager's GPS provider. Only the members the app uses. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
  private final Context context;
  private final LocationManager locationManager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    this.context = context;
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** Each GPS fix reaches the callback on the looper's thread; the provider's state as availability. */
  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    try {
      LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
          callback.onLocationAvailability(new LocationAvailability(true));
        }

        @Override
        public void onProviderDisabled(String provider) {
          callback.onLocationAvailability(new LocationAvailability(false));
        }
      };
      removeLocationUpdates(callback);
      locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0f, listener, looper);
      listeners.put(callback, listener);
      source.setResult(null);
    } catch (RuntimeException e) {
      source.setException(e);
    }
    return source.getTask();
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    source.setResult(null);
    return source.getTask();
  }

  /** A fresh GPS fix (or one under 10 s old), or null when none comes in time, as LocationManager gives it. */
  public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
    TaskCompletionSource<Location> source = new TaskCompletionSource<>();
    try {
      CancellationSignal signal = new CancellationSignal();
      cancellationToken.onCanceledRequested(signal::cancel);
      locationManager.getCurrentLocation(
          LocationManager.GPS_PROVIDER, signal, context.getMainExecutor(), source::setResult);
    } catch (RuntimeException e) {
      source.setException(e);
    }
    return source.getTask();
  }
}
