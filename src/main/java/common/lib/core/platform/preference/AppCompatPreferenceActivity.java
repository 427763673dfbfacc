package common.lib.core.platform.preference;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screens built on android.preference.
 */
@SuppressWarnings("deprecation")
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}
