/* Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs Google Play services on the device: hands on to android.location.LocationManager's GPS provider. Only the members the app uses. */
package com.google.android.gms.location;

public final class LocationRequest {
  private final long intervalMillis;

  private LocationRequest(long intervalMillis) {
    this.intervalMillis = intervalMillis;
  }

  public long getIntervalMillis() {
    return intervalMillis;
  }

  public static final class Builder {
    private final long intervalMillis;

    public Builder(long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    public Builder setPriority(int priority) {
      return this;
    }

    public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(intervalMillis);
    }
  }
}
