/*
 * Sends one HTTP request over HttpURLConnection and returns the reply as a string without throwing
 * to the caller. For POST, buildQuery turns the parameter map into a URL-encoded form body, which
 * httpRequest writes before it reads the reply. Callers must tell three shapes of result apart:
 * the body text on status 200, an empty string on any other status, or a string starting with
 * "error:". The "error:" form comes back when the method is called on the main thread or when any
 * step throws.
 */
package talmelia.pro.library.account;

import android.os.Looper;

import talmelia.pro.library.commons.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {

    /**
     * Joins each entry as encoded key=encoded value, with "&" between entries and UTF-8 encoding,
     * so {a:"x y"} gives "a=x+y". Order follows HashMap iteration, and an empty map gives "".
     */
    public static String buildQuery(HashMap<String,String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    public static String httpRequest(String action, String urlStr, HashMap<String,String> params, boolean useUserAgent) {
        // Refuses to run on the Android main thread, where blocking network I/O is not allowed.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) return "error:UIThread";
        OutputStream os;
        BufferedWriter writer;
        String query;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(120000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestMethod(action);
            urlConnection.setDoInput(true);
            // Only POST sends a body; for any other method the params map is never read.
            urlConnection.setDoOutput(action.equals("POST"));
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            if(useUserAgent) urlConnection.setRequestProperty("User-Agent", AppUtils.userAgent);
            if(action.equals("POST")){
                os = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                query = buildQuery(params);
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = urlConnection.getResponseCode();
            String output = "";
            if(responseCode == 200){
                BufferedReader in = new BufferedReader(
                 new InputStreamReader(
                  urlConnection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    // Every line, the last one included, gets a "\n", so "a\r\nb" comes back as
                    // "a\nb\n".
                    output = output + line + "\n";
                }
                in.close();
                return output;
            } else{
                return "";
            }
        } catch(Exception e){
            return "error:" + e.toString();
        }
    }

}
