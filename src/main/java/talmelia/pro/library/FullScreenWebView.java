/*
 * Shows the page named by the url extra in a JavaScript-enabled WebView with a close button. URLs
 * containing "cpro" get a UrlIntentWebViewClient and others get a plain WebViewClient; each client
 * hides the loading indicator when a page finishes. A 4 second timer hides the indicator
 * regardless.
 */
package talmelia.pro.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.commons.AppUtils;

public class FullScreenWebView extends FragmentActivity implements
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

        if (viewId == ViewIds.close_button)
        {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.full_screen_web_view);

        Intent intent = getIntent();

        findViewById(ViewIds.close_button).setOnClickListener(this);

        Button closeBtn = (Button) findViewById(ViewIds.close_button);
        closeBtn.setTypeface(AppUtils.mainTypeface);

        String url = intent.getStringExtra("url");

        WebView webView = (WebView)findViewById(ViewIds.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The test is a plain substring match anywhere in the URL, host or path alike.
        if (url.contains("cpro"))
        {
            UrlIntentWebViewClient client =  new UrlIntentWebViewClient(this) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    FullScreenWebView.this.findViewById(ViewIds.loading_indicator).setVisibility(View.GONE);
                }
            };
            webView.setWebViewClient(client);
        }
        else
        {
            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    findViewById(ViewIds.loading_indicator).setVisibility(View.GONE);
                }
            };
            webView.setWebViewClient(client);
        }

        webView.loadUrl(url);

        // hide the loading indicator even if the page never finishes
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(ViewIds.loading_indicator).setVisibility(View.GONE);
            }
        }, 4000);
    }





}
