/* Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs Google Play services on the device: hands on to android.location.LocationManager's GPS provider. Only the members the app uses. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
