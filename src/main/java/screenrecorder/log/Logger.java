package screenrecorder.log;

/**
 * The app's log settings: the level below which lines are dropped and the tag they carry.
 */
public class Logger {

    private static int level;
    private static String tag;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    public static int getLevel() {
        return level;
    }

    public static String getTag() {
        return tag;
    }
}
