/*
 * Global switches for debug output, grouped by name prefix (web view, HTTP client, analytics). All
 * start off, and because they are public, static and not final, any code can turn them on while
 * the app runs.
 */
package de.evlator.util;

public class DebugFlags {

    public static boolean DEBUG = false;
    public static boolean WEBVIEW_COOKIES = false;
    public static boolean WEBVIEW_RELOAD = false;
    public static boolean WEBVIEW_LOAD_URL = false;
    public static boolean WEBVIEW_CLIENT_URL = false;
    public static boolean WEBVIEW_CLIENT_PROGRESS = false;
    public static boolean HTTPCLIENT_COOKIES = false;
    public static boolean HTTPCLIENT_POST_DATA = false;
    public static boolean HTTPCLIENT_URL = false;
    public static boolean ANALYTICS_TRACKING = false;
    public static boolean ANALYTICS_REGISTRATION = false;

}
