package biblia.joao.ferreira.gratis;

/**
 * State shared across the app for the life of the process.
 */
public class AppState {

    /** Key handed to TextUtil.decodeText; set by BibleDatabase from the preferences. */
    public static String textKey;

    /** True once the database file is in place. */
    public static boolean databaseReady;

    /** Attempts made by BibleDatabase.getRandomBlessing. */
    public static int blessingRetries;
}
