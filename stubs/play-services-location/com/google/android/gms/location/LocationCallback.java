/* Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs Google Play services on the device: hands on to android.location.LocationManager's GPS provider. Only the members the app uses. */
package com.google.android.gms.location;

public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {}

  public void onLocationAvailability(LocationAvailability availability) {}
}
