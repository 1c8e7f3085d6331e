package app.privimex;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gptos.intelligence.assistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String VERSION_NAME = "2.0.514";
  public static final String OAUTH_CALLBACK_SCHEME = "privimex";
  public static final String OPENROUTER_CALLBACK_URL = "https://auth-relay.example/callback?scheme=privimex&package=gptos.intelligence.assistant";
  public static final String OAUTH_APP_RETURN_URI = "privimex://auth/codex-callback";
  public static final String PREMIUM_SUBS_PRODUCT_ID = "privimex_premium_monthly";
  public static final String ROOTFS_RELEASE_REPO = "sample-dev/privimex-rootfs-assets";
  public static final String ROOTFS_RELEASE_TAG = "rootfs-latest";
  public static final String ROOTFS_DOWNLOAD_DNS_SEEDS = "github.com=140.82.113.4;objects.githubusercontent.com=185.199.108.133,185.199.111.133,185.199.110.133,185.199.109.133;release-assets.githubusercontent.com=185.199.109.133,185.199.110.133,185.199.108.133,185.199.111.133";
  public static final int VERSION_CODE = 514;
}
