package com.pelnora.android.car_obd_data;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
