package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** The context in the UI language saved in "larimar_ui"/"locale"; the context itself when none is. */
    public static Context localized(Context context) {
        String tag = context.getSharedPreferences("larimar_ui", Context.MODE_PRIVATE).getString("locale", "");
        if (tag == null || tag.length() == 0) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return context.createConfigurationContext(configuration);
    }
}
