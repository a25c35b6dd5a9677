/*
 * Builds a vertical list of filter controls from the category's entries in SearchFilters, filled
 * in from filterData, and turns the edited controls back into a filterData string. A boolean
 * filter becomes a CheckBox; any other type becomes a label plus a numeric EditText. Each control
 * is tagged with its filter name so readFilters can find it again. filters and filterData must be
 * set before the view is created, and readFilters needs that view to exist.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AlertListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The filter editor embedded in a saved-search row: one check box per boolean filter and one
 * number field per int filter of the search's category, showing filterData's values.
 */
public class SettingsFragment extends Fragment implements AlertListener {
    /** Set inside a saved-search row: height changes go to SavedSearches_cPro.updateEditorHeight. */
    public boolean embedded = false;
    /** The values to show, "name:value" pairs joined by ','; a filter not named keeps its default. */
    public String filterData = "";
    /** The filters of the search; filters.category.name picks the category's set. */
    public SearchFilters filters = null;

    /** The names of the category's filters, in the order filterDefaults lists them. */
    private static ArrayList<String> filterNames(SearchFilters draft) {
        // Each comma-separated entry of the defaults string starts with the filter name before its
        // first ':'. A category without defaults yields an empty list and so no controls.
        ArrayList<String> names = new ArrayList<>();
        String defaults = draft.filterDefaults.get(draft.category.name);
        if (defaults != null)
            for (String triple : defaults.split(","))
                names.add(triple.split(":")[0]);
        return names;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout filterList = (LinearLayout) inflater.inflate(LayoutIds.settingsFragment, container, false);
        HashMap<String, String> values = new HashMap<>();
        // Splits each pair at its first colon, so a value may itself contain colons. Entries with
        // no name (colon at 0) or no colon at all are skipped, including the single "" that an
        // empty filterData produces.
        for (String pair : filterData.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0)
                values.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        for (String name : filterNames(filters)) {
            // parsedFilters holds "type:default" for each filter, and a stored value wins over
            // typeDefault[1]. For example, "int:0" with no stored value shows 0 in a number field.
            String[] typeDefault = filters.parsedFilters.get(filters.category.name).get(name).split(":");
            String value = values.containsKey(name) ? values.get(name) : typeDefault[1];
            if (typeDefault[0].equals("boolean")) {
                CheckBox box = new CheckBox(getActivity());
                box.setText(name);
                box.setChecked(Boolean.parseBoolean(value));
                box.setTag(name);
                filterList.addView(box);
            } else {
                TextView label = new TextView(getActivity());
                label.setText(name);
                filterList.addView(label);
                EditText field = new EditText(getActivity());
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
                field.setText(value);
                field.setTag(name);
                filterList.addView(field);
            }
        }
        // The update is posted so it runs after this layout pass. The activity check is repeated
        // inside because the fragment may be detached by then.
        filterList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (embedded && bottom - top != oldBottom - oldTop && getActivity() instanceof SavedSearches_cPro)
                    v.post(new Runnable() {
                        public void run() {
                            if (getActivity() instanceof SavedSearches_cPro)
                                ((SavedSearches_cPro) getActivity()).updateEditorHeight();
                        }
                    });
            }
        });
        return filterList;
    }

    /** The values shown, as filterData holds them; filters left at their default are left out. */
    public String readFilters(SearchFilters draft) {
        ArrayList<String> pairs = new ArrayList<>();
        for (String name : filterNames(draft)) {
            String typeDefault = draft.parsedFilters.get(draft.category.name).get(name);
            View view = getView().findViewWithTag(name);
            // A check box reads as "true" or "false"; a number field reads as its trimmed text,
            // and an empty field is dropped the same way a default is.
            String value = view instanceof CheckBox ? String.valueOf(((CheckBox) view).isChecked()) : ((EditText) view).getText().toString().trim();
            // A value equal to the default is left out by a suffix match: with "int:0", the value
            // "0" is omitted but "10" is kept.
            if (!value.isEmpty() && !typeDefault.endsWith(":" + value))
                pairs.add(name + ":" + value);
        }
        return String.join(",", pairs);
    }

    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
    }
}
