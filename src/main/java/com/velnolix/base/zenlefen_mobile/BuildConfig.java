package com.velnolix.base.zenlefen_mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.ralratro.mobitsplaza.velnolix.botafogopraiashopping";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "botafogo_prod";
  public static final int VERSION_CODE = 597;
  public static final String VERSION_NAME = "11.2.0";
}
