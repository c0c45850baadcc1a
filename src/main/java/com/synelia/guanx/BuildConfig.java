package com.synelia.guanx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synelia.guanwansjbaidu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guanwansjbaidu";
  public static final int VERSION_CODE = 4820;
  public static final String VERSION_NAME = "4.8.2.0";
  public static final String GG_APPQQID = "YOUR_QQ_APP_ID";
  public static final String GG_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String GG_IMAGE = "shengji";
  public static final String GG_TDSTRING = "pzsj1";
}
