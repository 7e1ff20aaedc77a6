// Stand-in for the Android support library: its PreferenceManager. Preferences are stored in the framework's default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

    /** The screen of the fragment. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager() {
    }

    /** Inflates the preferences XML into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Each tag below the root becomes one flat row, categories and nested screens too;
                // the library builds them as groups.
                if (type == XmlPullParser.START_TAG && parser.getDepth() > 1) {
                    TypedArray attrs = context.obtainStyledAttributes(Xml.asAttributeSet(parser),
                            Preference.ATTRS);
                    screen.preferences.add("ListPreference".equals(parser.getName())
                            ? new ListPreference(context, attrs) : new Preference(context, attrs));
                    attrs.recycle();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
