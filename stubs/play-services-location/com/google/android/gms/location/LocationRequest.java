/* Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs Google Play services on the device: hands on to android.location.LocationManager's GPS provider. Only the members the app uses. */
package com.google.android.gms.location;

public final class LocationRequest {
  private final long intervalMillis;
  private final int priority;
  private final boolean waitForAccurateLocation;

  private LocationRequest(long intervalMillis, int priority, boolean waitForAccurateLocation) {
    this.intervalMillis = intervalMillis;
    this.priority = priority;
    this.waitForAccurateLocation = waitForAccurateLocation;
  }

  public long getIntervalMillis() {
    return intervalMillis;
  }

  public static final class Builder {
    private final long intervalMillis;
    private int priority = Priority.PRIORITY_HIGH_ACCURACY;
    private boolean waitForAccurateLocation;

    public Builder(long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    public Builder setPriority(int priority) {
      this.priority = priority;
      return this;
    }

    public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
      this.waitForAccurateLocation = waitForAccurateLocation;
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(intervalMillis, priority, waitForAccurateLocation);
    }
  }
}
