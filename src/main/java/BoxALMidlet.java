/*
 * Reads a comma-separated configuration resource into a table keyed by group number, turns chosen
 * groups and fields into static flags and integers, then discards the table. The constructor
 * stores the instance, loads that configuration, prepares FrameTimer, may create the GameScreen,
 * resets the timer, and finally reads the platform property and starts the timer. The lifecycle
 * methods only touch the screen when group 13 is set, group 11 is not, the screen exists and
 * started is still false. Because loadFeatureFlags runs before the table is dropped, later lookups
 * through isFlagSet, getIntValue or getConfigValue return their defaults.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Application MIDlet.
public class BoxALMidlet extends MIDlet {
    static GameScreen engine;
    static BoxALMidlet instance = null;
    static String platform = "";

    // Central config table. Parsed once. HashTable Key: CFGroup (Integer)
    // Field separator: Comma(",")
    static boolean soundOn = false;
    static boolean featureTwo;
    static int featureTwoLevel;
    static boolean featureEleven;
    static int featureElevenLevel;
    static boolean featureTwelve;
    static boolean featureThirteen;
    static boolean featureFourteen;
    static boolean featureTwentyOne;
    static int featureTwentyOneA;
    static int featureTwentyOneB;
    static boolean featureTwentyThree;
    static int featureTwentyThreeLevel;
    static boolean featureTwentyFive;
    static boolean featureTwentySix;
    static boolean featureTwentySeven;
    static boolean featureTwentyEight;
    static boolean featureFortyOne;
    /**
     * Nineteen pairs filled from fields 1 to 19 of group 41; a half that is missing or not a
     * number becomes -999, and every entry stays zero when group 41 is not set.
     */
    public static int[][] trackRanges = new int[19][2];
    static boolean featureSixtyOne = false;
    static boolean featureSixtyThree = false;
    static boolean featureSixtyFive = false;
    static int sixtyFiveIndexA;
    static int sixtyFiveIndexB;
    static boolean featureSixtyEight;
    static int sixtyEightA;
    static int sixtyEightB;
    static int sixtyEightC;
    static int sixtyEightD;
    static boolean featureSeventyThree;
    static boolean featureSeventyFour;
    static int seventyFourLevel;
    static boolean featureSeventySeven;
    static boolean featureSeventyEight;
    static boolean featureSeventyNine;
    static boolean featureEighty;
    static boolean featureEightyOne;
    static boolean featureEightyTwo;
    static boolean featureEightyThree;
    static int featureOneOhOneLevel = 0;
    static boolean featureOneOhTwo;
    static boolean featureOneOhThree;
    static int featureOneOhThreeLevel;
    static String extraConfig;
    static boolean featureOneEleven;
    static boolean featureOneTwelve;
    static boolean featureOneThirteen;
    static boolean featureOneFourteen;
    static boolean featureOneFifteen;
    static boolean featureOneThirtyOne;
    static boolean featureOneThirtyOneIsOne;
    static boolean featureOneThirtyOneIsTwo;
    static boolean featureOneThirtyOneIsThree;
    static boolean stopSoundInPause;
    static boolean featureTwoThirtyFour;
    static boolean featureTwoZeroEight;
    static boolean featureTwoThirtyOne;
    static boolean featureTwoThirtySix;
    /**
     * Non-null only while readConfigData runs; maps an Integer group to its whole trimmed line, so
     * field 0 of every stored line is the group number itself.
     */
    static Hashtable configTable = null;
    static boolean featureTwoTwentyOne;
    static boolean featureUnused;
    static boolean featureTwoOhSix;
    static boolean restricted;
    static boolean skipIntro;
    static boolean noFrameCache;
    static boolean noAutoImages;
    static boolean cacheAsImages;
    // every sheet becomes Images
    static boolean preferImages = true;


  /**
   * Returns readable text instead of null, so callers such as containsIgnoreCase can call String
   * methods on the result without a null check.
   */
  static String getSystemProperty(String property) {
    String value = System.getProperty(property);
    return value != null ? value : "NULL from " + property;
  }

  static boolean containsIgnoreCase(String source, String pattern) {
    return source.toLowerCase().indexOf(pattern.toLowerCase()) >= 0;
  }

  static void detectPlatform() {
    if (platform == null)
      platform = "NULL";

    if (containsIgnoreCase(platform, "nokia")) {
    } else if (containsIgnoreCase(platform, "samsung")) {
    } else if (containsIgnoreCase(platform, "motorola")) {
    } else if (containsIgnoreCase(platform, "sharp")) {
    } else if (containsIgnoreCase(platform, "ericsson")) {
    } else if (containsIgnoreCase(platform, "j2me")) {
    } else if (containsIgnoreCase(platform, "vs")) {
    } else if (containsIgnoreCase(platform, "benq")) {
    } else if (containsIgnoreCase(platform, "sagem")) {
    }
    // The screen is dereferenced here, so it must already be set; the constructor calls this
    // method last, after FrameTimer.prepare and reset.
    FrameTimer.screen.onUpdate();
    FrameTimer.start();
  }

  /**
   * Field 0 holds the group number, which is never empty for a stored line, so reading field 0
   * just tests whether the group exists: line "13,1" gives true, an absent group gives the
   * default, false for most groups and true for 111.
   */
  static boolean isFlagSet(int configGroup, int fieldNumber) {
    String configString;
    boolean defaultValue = false;
    // Group 111 defaults to set when it has no entry
    if (configGroup == 111) {
      defaultValue = true;
    }
    if (configTable == null) {
      return defaultValue;
    }
    if ((configString = getConfigValue(configGroup, fieldNumber)) != null) {
      if (configString.equals(""))
        return false;
      return true;
    }
    return defaultValue;
  }

  /**
   * Returns -999 for no table, a missing group, a missing field or an empty field; for line
   * "21,5,7" field 1 gives 5, field 2 gives 7, field 3 gives -999. Text that is not a number
   * throws, which readConfigData turns into a failed load.
   */
  static int getIntValue(int cfgID, int fld) {
    String cfgStr;

    if (configTable == null)
      return -999;
    if ((cfgStr = getConfigValue(cfgID, fld)) != null) {
      if (cfgStr.equals(""))
        return -999;
      return Integer.valueOf(cfgStr).intValue();
    }
    return -999;
  }

  /**
   * One-entry cache of the last group line looked up, so the many reads of one group in
   * loadFeatureFlags hit the hashtable once; -1 marks it empty.
   */
  static int cachedKey = -1;
  static String cachedValue;

  static String getConfigValue(int index, int field) {
    String value;

    if (configTable == null) {
      return null;
    }

    // A miss resets the cache to -1 so a later call retries the table instead of reusing a stale
    // line.
    if (cachedKey != index) {
      cachedValue = (String) configTable.get(new Integer(index));
      if (cachedValue == null) {
        cachedKey = -1;
        return null;
      }
      cachedKey = index;
    }

    value = getField(cachedValue, field, ',');

    return value;
  }

  /**
   * Walks to the delimiter that precedes the wanted field, starting from -1 so field 0 begins at
   * the first character, then cuts to the next delimiter or the end and trims. For "68, 3 ,x"
   * field 1: start 2, end 6, " 3 " becomes "3". Too few delimiters gives null; two adjacent
   * delimiters give "". The line must not be null.
   */
  static String getField(String line, int fieldIndex, char delimiter) {
    String v;
    int startIndex = -1, endIndex = -1;
    int i = 0;

    for (i = 0; i < fieldIndex; i++) {
      startIndex = line.indexOf(delimiter, startIndex + 1);
      if (startIndex == -1)
        return null;
    }

    endIndex = line.indexOf(delimiter, startIndex + 1);
    if (endIndex == -1) {
      v = line.substring(startIndex + 1);
      return v.trim();
    }

    v = line.substring(startIndex + 1, endIndex);

    return v.trim();
  }

  /**
   * Must run while configTable is still filled; readConfigData calls it just before dropping the
   * table.
   */
  static void loadFeatureFlags() {
    soundOn = isFlagSet(1, 0);
    featureTwo = isFlagSet(2, 0);
    featureTwoLevel = getIntValue(2, 1);
    isFlagSet(3, 0);
    featureEleven = isFlagSet(11, 0);
    featureElevenLevel = getIntValue(11, 1);
    featureTwelve = isFlagSet(12, 0);
    featureThirteen = isFlagSet(13, 0);
    featureFourteen = isFlagSet(14, 0);
    featureTwentyOne = isFlagSet(21, 0);
    featureTwentyOneA = getIntValue(21, 1);
    featureTwentyOneB = getIntValue(21, 2);
    isFlagSet(22, 0);
    featureTwentyThree = isFlagSet(23, 0);
    featureTwentyThreeLevel = getIntValue(23, 1);
    featureTwentyFive = isFlagSet(25, 0);
    featureTwentySix = isFlagSet(26, 0);
    featureTwentySeven = isFlagSet(27, 0);
    featureTwentyEight = isFlagSet(28, 0);
    featureFortyOne = isFlagSet(41, 0);
    if (featureFortyOne) {
      int i;
      String entry;
      String time_string;

      // Each field of group 41 holds a "first:second" pair
      for (i = 0; i < 19; i++) {
        // A missing field becomes "", so getField returns "" for half 0 and null for half 1;
        // Integer.parseInt throws NumberFormatException for both, and the pair reads as -999,
        // -999. Entry "120:300" gives 120 and 300.
        entry = getConfigValue(41, i+1);
        if (entry == null)
          entry = "";
        time_string = BoxALMidlet.getField(entry, 0, ':');
        try {
          trackRanges[i][0] = Integer.parseInt(time_string);
        } catch (NumberFormatException e) {
          trackRanges[i][0] = -999;
        }
        time_string = BoxALMidlet.getField(entry, 1, ':');
        try {
          trackRanges[i][1] = Integer.parseInt(time_string);
        } catch (NumberFormatException e) {
          trackRanges[i][1] = -999;
        }
      }

    }
    isFlagSet(42, 0);
    isFlagSet(43, 0);
    isFlagSet(60, 0);
    featureSixtyOne = isFlagSet(61, 0);
    getIntValue(61, 1);
    featureSixtyThree = isFlagSet(63, 0);
    getIntValue(63, 1);
    featureSixtyFive = isFlagSet(65, 0);
    sixtyFiveIndexA = getIntValue(65, 1);
    sixtyFiveIndexB = getIntValue(65, 2);
    featureSixtyEight = isFlagSet(68, 0);
    sixtyEightA = getIntValue(68, 1);
    sixtyEightB = getIntValue(68, 2);
    sixtyEightC = getIntValue(68, 3);
    sixtyEightD = getIntValue(68, 4);
    featureSeventyThree = isFlagSet(73, 0);
    featureSeventyFour = isFlagSet(74, 0);
    seventyFourLevel = getIntValue(74, 1);
    isFlagSet(76, 0);
    featureSeventySeven = isFlagSet(77, 0);
    featureSeventyEight = isFlagSet(78, 0);
    featureSeventyNine = isFlagSet(79, 0);
    featureEighty = isFlagSet(80, 0);
    featureEightyOne = isFlagSet(81, 0);
    featureEightyTwo = isFlagSet(82, 0);
    featureEightyThree = isFlagSet(83, 0);
    featureOneOhOneLevel = getIntValue(101, 1);
    featureOneOhTwo = isFlagSet(102, 0);
    featureOneOhThree = isFlagSet(103, 0);
    featureOneOhThreeLevel = getIntValue(103, 1);
    featureOneEleven = isFlagSet(111, 0);
    featureOneTwelve = isFlagSet(112, 0);
    featureOneThirteen = isFlagSet(113, 0);
    featureOneFourteen = isFlagSet(114, 0);
    featureOneFifteen = isFlagSet(115, 0);
    extraConfig = getConfigValue(200, 1);
    featureOneThirtyOne = isFlagSet(131, 0);
    // The same field is compared three times, so at most one of the three flags is true, and a
    // missing value (-999) leaves all three false.
    featureOneThirtyOneIsOne = getIntValue(131, 1) == 1;
    featureOneThirtyOneIsTwo = getIntValue(131, 1) == 2;
    featureOneThirtyOneIsThree = getIntValue(131, 1) == 3;
    featureTwoZeroEight = isFlagSet(208, 0);
    isFlagSet(210, 0);
    featureTwoTwentyOne = isFlagSet(221, 0);
    if (extraConfig != null) {
      // Group 200 field 1 is free text; only this token is looked for, and when the group is
      // absent stopSoundInPause keeps its prior value.
      stopSoundInPause = extraConfig.indexOf("STOP_SOUND_IN_PAUSEAPP") != -1;
    }
    if (featureSixtyFive) {
      // The bounds check keeps a -999 or out-of-range index from replacing the current alert
      // sound.
      if (sixtyFiveIndexA >= 0 && sixtyFiveIndexA < GameUtil.alertTypes.length) {
        GameUtil.alertSoundA = GameUtil.alertTypes[sixtyFiveIndexA];
      }
      if (sixtyFiveIndexB >= 0 && sixtyFiveIndexB < GameUtil.alertTypes.length) {
        GameUtil.alertSoundB = GameUtil.alertTypes[sixtyFiveIndexB];
      }
    }
    isFlagSet(232, 0);
    featureTwoThirtyFour = isFlagSet(234, 0);
    isFlagSet(229, 0);
    getIntValue(229, 1);
    getIntValue(229, 2);
    featureTwoOhSix = isFlagSet(206, 0);
    // Overwrites the value read from group 27, so group 206 alone decides this flag.
    featureTwentySeven = featureTwoOhSix;
    featureTwoThirtyOne = isFlagSet(231, 0);
    isFlagSet(235, 0);
    featureTwoThirtySix = isFlagSet(236, 0);
  }

  /**
   * Reads /boxal.inf one byte at a time and casts each byte to a char, so only single-byte text
   * arrives unchanged. A later line with the same group number replaces an earlier one. A group
   * number that is not numeric throws and the load returns false.
   */
  static boolean readConfigData() {
    InputStream inputStream = null;
    StringBuffer buffer = null;
    int ch;
    int splitIndex;
    int cfGroup;
    String data;
    String path;

    path = "/boxal.inf";

    try {
      if ((inputStream = BoxALMidlet.class.getResourceAsStream(path)) == null) {
        System.out.println("no stream");
        return false;
      }

      try {
        buffer = new StringBuffer();
        configTable = new Hashtable();

        // the last line is stored too when no newline ends it
        while ((ch = inputStream.read()) != -1 || buffer.length() > 0) {
          char x;

          x = (char)ch;
          if (x == '\n' || ch == -1) {
            // a line may end in "\r\n"; blank lines hold no group
            data = buffer.toString().trim();

            // A line with no comma is a bare group number, such as "13" giving group 13.
            if ((splitIndex = data.indexOf(',')) == -1) {
              splitIndex = data.length();
            }
            // Skips blank lines and lines starting with a comma, which name no group.
            if (splitIndex > 0) {
              cfGroup = Integer.parseInt(data.substring(0, splitIndex));

              configTable.put(new Integer(cfGroup), data);
            }
            buffer.delete(0, buffer.length());
          } else
            buffer.append(x);
        }

        inputStream.close();

        loadFeatureFlags();

        // After this every lookup falls back to its default, so all configuration reads must
        // happen in loadFeatureFlags.
        configTable = null;
        return true;

      } catch(Exception e) {
        System.out.println(e.toString());
        // Exceptions from this close, from the resource lookup or from the first close reach the
        // outer handler, which also reports failure.
        inputStream.close();
        return false;
      }

    } catch(Exception e2) {
      System.out.println(e2.toString());
      return false;
    }
  }

  static boolean loadConfigData() {
    return readConfigData();
  }

  /**
   * False from construction until destroyApp runs; startApp and pauseApp skip the screen once it
   * is true.
   */
  static boolean started = true;

  /**
   * Constructor. Stores a reference to this MIDlet, loads the configuration
   * and prepares the application.
   */
  public BoxALMidlet() {
    instance = this;
    started = false;

    // destroyApp sets started, so after a failed load the lifecycle methods leave the screen alone
    // while construction carries on with default flag values.
    if (!loadConfigData()) {
      System.out.println("Exit after readConfigData()");
      destroyApp(true);
    }

    FrameTimer.prepare();
    // The game screen is created unless group 23 is set with field 1 equal to 1, and only when
    // FrameTimer reports it needs one.
    if (!featureTwentyThree || featureTwentyThreeLevel != 1) {
      if (FrameTimer.needsApplication) {
        System.out.println("makeBoxALApplication in BoxALMidlet()");
        createApplication();
      }
    }
    FrameTimer.reset();

    // Read before detectPlatform, which maps a null value to "NULL" and then starts the frame
    // timer.
    platform = BoxALMidlet.getSystemProperty("microedition.platform");
    BoxALMidlet.detectPlatform();
  }

  static void createApplication() {
    engine = new GameScreen();

    FrameTimer.engine = engine;
  }

  public final void startApp() throws MIDletStateChangeException {
    if (featureThirteen) {
      if (!started && FrameTimer.screen != null && !featureEleven) {
        FrameTimer.screen.setActive(true);
      }
    }
  }

  public final void pauseApp() {
    if (featureThirteen) {
      if (!featureTwelve) {
        // Group 12 suppresses the hide call on pause even when group 13 enables screen handling.
        if (!started && FrameTimer.screen != null && !featureEleven) {
          FrameTimer.screen.onHide();
        }
      }
    }

    // Applies in every pause, independent of the screen conditions above.
    if (stopSoundInPause) {
      GameUtil.stopAllSounds();
    }
  }

  public final void destroyApp(boolean b) {
    started = true;

    if (featureOneOhThree) {
      // Only level 2 with a pending URL hands it to platformRequest; any exception from that
      // request is ignored so shutdown continues.
      if (featureOneOhThreeLevel == 2 && FrameTimer.pendingUrl != null) {
        try {
          instance.platformRequest(FrameTimer.pendingUrl);
        } catch (Exception ignore) {}
      }
    }
  }
}
