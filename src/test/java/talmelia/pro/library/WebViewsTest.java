/*
 * Opens FullScreenWebView with a URL extra and checks which WebViewClient it installs and how that
 * client routes links. Help pages get UrlIntentWebViewClient, which turns mailto and tel links
 * into intents and keeps web links in the same view; other pages get a plain client.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import talmelia.pro.library.commons.AppUtils;

public class WebViewsTest extends TestSupport {
    private static FullScreenWebView open(String url) {
        // The component is named explicitly with the app package, and the page to load comes from
        // the "url" extra.
        Intent intent = new Intent().setClassName("talmelia.pro.library", FullScreenWebView.class.getName()).putExtra("url", url);
        return Robolectric.buildActivity(FullScreenWebView.class, intent).setup().get();
    }

    @Test
    public void mailtoBecomesAnEmailWithTheSignatureAndTelOpensTheDialler() {
        // A fresh account and a known device id give the mail signature predictable contents,
        // which the body assertions below depend on.
        AppUtils.account = new talmelia.pro.library.account.AccountInfo();
        AppUtils.deviceId = "dev77";
        FullScreenWebView screen = open("https://localhost/cpro.android/help");
        WebView web = screen.findViewById(ViewIds.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client instanceof UrlIntentWebViewClient);

        // In the body, the "[please specify]" part is set apart by blank lines, and a "--" line
        // starts a signature with the app version and the device id.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:cpro.android@localhost?subject=Hi&body=Item%20[please%20specify]"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("cpro.android@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Item \n\n[please specify]\n\n--\nSent from cPro version 1.0"));
        assertTrue(body, body.contains("\n\nAndroid: dev77\niPhone: \n\n"));

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234567"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());
        // a device without a dialler says so
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234567"));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("The activity is not supported in this Android version", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A web link is also reported as handled, but it starts no activity and is loaded in the
        // same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://localhost/cpro/faq"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("https://localhost/cpro/faq", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void otherPagesUseAPlainClientAndCloseFinishes() {
        FullScreenWebView screen = open("https://localhost/support");
        WebView web = screen.findViewById(ViewIds.web_view);
        assertTrue(!(shadowOf(web).getWebViewClient() instanceof UrlIntentWebViewClient));
        assertEquals("https://localhost/support", shadowOf(web).getLastLoadedUrl());
        screen.findViewById(ViewIds.close_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
