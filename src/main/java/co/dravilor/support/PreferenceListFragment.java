package co.dravilor.support;

import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * A framework Fragment that shows a preference screen: PreferenceFragment provides
 * getPreferenceManager(), addPreferencesFromResource(int), getPreferenceScreen() and
 * findPreference(CharSequence). A subclass that implements OnPreferenceAttachedListener is told
 * when a screen has been inflated.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceListFragment extends PreferenceFragment {

    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        if (this instanceof OnPreferenceAttachedListener) {
            ((OnPreferenceAttachedListener) this).onPreferenceAttached(getPreferenceScreen(), preferencesResId);
        }
    }
}
