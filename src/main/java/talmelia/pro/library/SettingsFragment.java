package talmelia.pro.library;

import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AlertListener;

/**
 * The filter editor embedded in a saved-search row.
 */
public class SettingsFragment extends Fragment implements AlertListener {
    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
    }
}
