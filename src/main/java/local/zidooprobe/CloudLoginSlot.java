/*
 * Looks up login slots by identifier in parallel arrays, picks a default slot per platform, and
 * rejects unknown identifiers.
 */
package local.zidooprobe;

final class CloudLoginSlot {
  /**
   * IDS, LABELS and SSO are matched by position, so reordering one array means reordering all
   * three.
   */
  static final String[] IDS = {"tv", "os_windows", "os_linux", "qandroid", "apple_tv", "os_mac"};
  static final String[] LABELS = {"芝度设备 1", "芝度设备 2", "安卓设备 1", "安卓设备 2", "Apple TV 设备 1", "Apple TV 设备 2"};
  static final String[] SSO = {"I1", "P1", "P3", "M1", "I2", "P2"};

  static String defaultFor(String platform) {
    // Any platform other than mobile or universal, null included, gets tv.
    return "mobile".equals(platform) ? "qandroid" : "universal".equals(platform) ? "os_linux" : "tv";
  }

  static int index(String login) {
    for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(login)) return index;
    return -1;
  }

  static String label(String login) {
    int index = index(login);
    return index < 0 ? "旧版登录位置" : LABELS[index];
  }

  static String require(String login) {
    if (index(login) < 0) throw new IllegalArgumentException("无效的登录位置");
    return login;
  }
}
