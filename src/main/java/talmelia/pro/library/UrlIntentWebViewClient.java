/*
 * Intercepts every link the WebView would follow: mailto links become an ACTION_SEND email intent
 * whose body is extended with the app name, identifiers and device details, tel links open the
 * dialer, and every other URL is loaded back into the same WebView. Returning true on every path
 * means the WebView never navigates on its own.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import talmelia.pro.library.commons.AppUtils;

/**
 * Extended Web View client that pops open intents if user clicks on links
 */
public class UrlIntentWebViewClient extends WebViewClient {
    public Activity activity;
    String packageName;
    public UrlIntentWebViewClient(Activity a) {
        activity = a;
        packageName = activity.getPackageName();
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.startsWith("mailto:")) {

            // MailTo.parse splits the mailto URL into recipient, subject and body fields.
            MailTo mt = MailTo.parse(url);
            String to = mt.getTo();
            String subject = mt.getSubject();
            String emailBody = mt.getBody();
            // A null body would make the replaceAll below throw, so it becomes an empty string.
            if (emailBody == null) {
                emailBody = "";
            }

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in one.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);

            // get app version
            String versionName = "";
            // If the package lookup fails, versionName stays empty and the signature just ends in
            // "version ".
            try {
                versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {}
            String appName = "cPro";
            // The premium marker and version are appended only when the URL contains the checked
            // substring; otherwise the base name is used alone.
            if (url.contains("cpro.android")) {
                if (AppUtils.isPremium) {
                    appName = appName + " Premium";
                }
                appName = appName + " version " + versionName;
            }




            String identifiers = "Android: " + AppUtils.getAndroidIdentifier(activity) + "\n" + "iPhone: " + AppUtils.iPhoneIdentifier;

            // The backslash escapes the regex bracket; each "[please specify" gets two line breaks
            // before it.
            emailBody = emailBody.replaceAll("\\[please specify","\n\n[please specify");
            emailBody += "\n\n" + "--" + "\nSent from " + appName + "\n\n" + identifiers + "\n\n";
            // add on device info
            if (url.contains("cpro.android")) {
                // Device maker, model and OS release are added under the same URL condition as the
                // version.
                emailBody += Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
            }

            i.putExtra(Intent.EXTRA_TEXT, emailBody);
            // The email MIME type steers the intent to email apps.
            i.setType("message/rfc822");
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "The activity is not supported in this Android version", Toast.LENGTH_SHORT).show();
            }

        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "The activity is not supported in this Android version", Toast.LENGTH_SHORT).show();
            }

        } else {
            // Any other scheme, http and https included, stays inside this WebView.
            view.loadUrl(url);
        }
        return true;
    }
}
