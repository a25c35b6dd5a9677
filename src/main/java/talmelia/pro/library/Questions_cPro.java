/*
 * Fills the shared info screen with a title built from the poster's first name and a body listing
 * the listing title, URL, poster id and photo URL from the intent extras, one per line; the back
 * button just finishes.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AppUtils;

/**
 * Questions to the poster about a listing: shows the listing and the poster, as its extras carry them.
 */
public class Questions_cPro extends FragmentActivity {
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.infoScreen);
        findViewById(ViewIds.backButton).setOnClickListener(v -> finish());
        // An intent without extras gets an empty Bundle, so each getString below falls back to ""
        // instead of failing.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        ((TextView) findViewById(ViewIds.screenTitle)).setText("Questions to " + extras.getString("posters_first_name", ""));
        ((TextView) findViewById(ViewIds.screenBody)).setText(extras.getString("listing_title", "") + "\n" + extras.getString("listing_url", "")
                + "\nPoster " + extras.getString("poster_id", "") + "\nPhoto " + extras.getString("posters_photo_url", ""));
    }
}
