package talmelia.pro.library;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AlertListener;
import talmelia.pro.library.commons.AppUtils;

/**
 * The main screen: the search field and its results, and the hub the other screens talk to.
 */
public class MainScreen_Integrated extends FragmentActivity implements AlertListener {
    public enum PanelMode { HIDE }

    boolean hasFilters = false;
    EditText searchField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainScreen);
        searchField = (EditText) findViewById(ViewIds.searchField);
        searchField.setOnFocusChangeListener(new MainScreen_Integrated$SearchFieldFocusListener(this, searchField));
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    void setPanelState(PanelMode mode) {
    }

    void onSearchSubmit() {
        hasFilters = false;
    }

    void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    void loadNextPage(int page) {
    }

    void shareViaChooser() {
    }

    void openStoreListing() {
    }

    @Override
    public void onAlertResult(String tag, boolean cancelled, CharSequence value) {
    }
}
