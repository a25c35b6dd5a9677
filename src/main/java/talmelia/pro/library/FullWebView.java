/*
 * Shows the url extra in a JavaScript-enabled WebView, with a back button that finishes the
 * activity.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AppUtils;

public class FullWebView extends FragmentActivity implements
        Button.OnClickListener
{
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        AppUtils.onActivityResumed(this);
    }


    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        if (viewId == ViewIds.back_button)
        {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.full_web_view);

        Intent intent = getIntent();

        ((Button) findViewById(ViewIds.back_button)).setOnClickListener(this);
        String url = intent.getStringExtra("url");

        WebView webView = (WebView)findViewById(ViewIds.web_view_full);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A default WebViewClient keeps link clicks loading inside this WebView instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }





}
