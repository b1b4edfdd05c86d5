public final class AppInfo extends GameUtil {
  static String appName;
  static String appVersion;
  static String demoValue;
  static boolean demoEnabled = true;
  static boolean menuEnabled = true;
  static String label;
  static boolean menuOn = false;
  static boolean exitOn = false;
  static String url;

  static boolean chatEnabled = false;
  static boolean hiscoreEnabled = false;
  static boolean defaultEnabled = true;

  /**
   * Read attributes from application's descriptor.
   */
  static void readAppDescriptor() {
    String attribute;

    attribute = getAppProperty2("MIDlet-Vendor");
    appName = getAppProperty2("MIDlet-Name");
    appVersion = "v" + getAppProperty2("MIDlet-Version");
    attribute = getAppProperty2("C2M-BuySetup");
    attribute = attribute.toLowerCase();
    if (attribute.indexOf("menu") != -1) {
      menuOn = true;
      menuEnabled = true;
    } else {
      menuOn = false;
      menuEnabled = false;
    }
    if (attribute.indexOf("exit") != -1) {
      exitOn = true;
    } else {
      exitOn = false;
    }
    demoValue = getAppProperty2("C2M-Demo");
    // Demo mode is switched off only when the trimmed C2M-Demo value hashes to this exact
    // constant. Any other value leaves demoEnabled true.
    if (demoValue.trim().hashCode() == -622376008) {
      demoEnabled = false;
    }
    // Demo mode overrides C2M-BuySetup: the menu is always hidden and exit is always offered.
    if (demoEnabled) { // Application is demo version
      menuOn = false;
      exitOn = true;
    }
    attribute = getAppProperty2("C2M-ConnectedFeatures");
    attribute = attribute.toLowerCase();
    chatEnabled = (attribute.indexOf("chat") != -1);
    hiscoreEnabled = (attribute.indexOf("hiscore") != -1);
  }

  /**
   * Select descriptor attributes for the current language.
   *
   * @param index Language (country) code index
   */
  static void mimeType(int index) {
    // URL
    url = getAppProperty2("C2M-URL-" + languageCodes[index]);
    // An empty URL for this language clears the menu and exit settings chosen in
    // readAppDescriptor.
    if (url.length() == 0) { // Disable menu and exit command
      menuOn = false;
      exitOn = false;
      menuEnabled = false;
    }
    // Label
    label = readLabel("C2M-Label-" + languageCodes[index]);
    if (label == null) { // Label not found, use default labels for menu and exit
      // readLabel returns null for a missing or empty attribute, so the fallback word is chosen by
      // demo mode.
      label = getWord(demoEnabled ? 47 : 46);
    }

  }

  /**
   * Get application's attribute
   */
  static String getAppProperty2(String attribute) {
    String value;

    // This never returns null. A missing attribute or an exception gives "", so callers may call
    // trim or toLowerCase directly.
    try {
      value = BoxALMidlet.instance.getAppProperty(attribute);
      if (value == null) {
        value = "";
      }
    } catch (Exception e) {
      value = "";
      ("loadAppProperties()" + e).toString();
    }

    return value;
  }

  /**
   * Read label from application's descriptor.
   *
   * @param key Label key, including also language (country) code
   * @return Label to be shown in main menu, or <code>null</code> if not found
   */
  private static String readLabel(String key) {
    String newLabel = getAppProperty2(key);


    if (newLabel == null || newLabel.length() <= 0) {
      return null;
    }
    String tLabel = newLabel;
    if (newLabel.indexOf("\\u") >= 0) {
      StringBuffer strbuf = new StringBuffer(tLabel);
      int index = 0;
      char unicode[] = new char[4];
      do {
        if (strbuf.charAt(index++) == '\\') {
          if (strbuf.charAt(index) == 'u') {
            strbuf.getChars(index + 1, index + 5, unicode, 0);
            strbuf.setCharAt(index - 1, (char) (Integer.parseInt(
                new String(unicode), 16)));
            strbuf.delete(index, index + 5);
          }
        }
      } while (index < strbuf.length());
      tLabel = strbuf.toString();
    }
    // The label is cut to 16 chars after unescaping, so each escape counts as one char.
    if (tLabel.length() > 16) {
      tLabel = tLabel.substring(0, 16);
    }
    return tLabel;
  }
}
