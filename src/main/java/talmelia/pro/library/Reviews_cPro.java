/*
 * Fills the shared info screen with a "Reviews of" title and lists the poster id, posting id and
 * poster photo URL from the intent extras, one per line; the back button just finishes.
 */
package talmelia.pro.library;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AppUtils;

/**
 * The poster's reviews: shows whose reviews they are, as its extras carry them.
 */
public class Reviews_cPro extends FragmentActivity {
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
        // Without extras an empty Bundle stands in, so every field prints as an empty string.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        ((TextView) findViewById(ViewIds.screenTitle)).setText("Reviews of " + extras.getString("posters_first_name", ""));
        ((TextView) findViewById(ViewIds.screenBody)).setText("Poster " + extras.getString("poster_id", "")
                + "\nListing " + extras.getString("posting_id", "") + "\nPhoto " + extras.getString("posters_photo_url", ""));
    }
}
