/*
 * Wraps HttpHelper.httpRequest for plain GET requests, passing an empty parameter map and false as
 * its last argument.
 */
package talmelia.pro.library.commons;

import talmelia.pro.library.account.HttpHelper;

/**
 * GET requests that answer with text.
 */
public class HttpFetcher {
    /** The body of a GET of url: "" for a status other than 200, "error:..." when it fails. */
    public static String get(String url) {
        return HttpHelper.httpRequest("GET", url, new java.util.HashMap<String, String>(), false);
    }
}
