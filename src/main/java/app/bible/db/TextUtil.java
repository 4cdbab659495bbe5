/*
 * Helpers the data layer reaches through one shared instance: the app's default preferences,
 * stored text returned as it is, and stored timestamps turned into display dates.
 */
package app.bible.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences, stored text and dates for the data layer.
 */
public final class TextUtil {

    public static final TextUtil INSTANCE = new TextUtil();

    private TextUtil() {
    }

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The texts are kept as stored: no decoding with the key is done here.
     */
    public String decodeText(String text, String key) {
        return text;
    }

    /**
     * Turns a stored yyyy-MM-dd HH:mm:ss date into a short date of the default locale. Text in
     * another form is returned as it is.
     */
    public String formatDate(String date) {
        try {
            // A new parser on each call reads from the start of the text and ignores anything
            // after the seconds. The parsed time is then dropped, because only the SHORT date
            // style is formatted.
            return DateFormat.getDateInstance(DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
