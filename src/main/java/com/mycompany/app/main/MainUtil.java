/*
 * Stateless URL and host helpers for the filter code. They derive a host from a URL, strip mobile
 * prefixes, take the last two labels as the site, and recognise video hosts and file types. They
 * also give the filter file path, check connectivity and decode evaluateJavascript results. Most
 * helpers return null or false for null or empty input rather than throwing.
 */
package com.mycompany.app.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONTokener;

import java.io.File;

public class MainUtil {
    /**
     * Hosts, less www., m. or mobile., of the video sites that get their own blocking and hiding.
     */
    public static final String[] videoSites = {"xvideos.com", "xnxx.com", "xhamster.com"};
    /**
     * These are compared against the lowercased URL path, so a query string does not hide them.
     * For example, clip.mp4?t=1 has the path /clip.mp4.
     */
    public static final String[] videoExtensions = {".mp4", ".m4v", ".webm", ".m3u8", ".ts", ".mov"};
    public static final String[] hostPrefixes = {"www.", "m.", "mobile."};

    /**
     * The local file of one filter source. The whole source, encoded, is the file name, so two
     * sources never share a file.
     */
    public static String getFilterPath(Context context, String source) {
        if (TextUtils.isEmpty(source)) return null;
        // Uri.encode escapes slashes and colons, so a URL source becomes one flat file name inside
        // files/filter.
        return new File(new File(context.getFilesDir(), "filter"), Uri.encode(source)).getPath();
    }

    public static boolean isOffline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no manager or no active network both count as offline. This is how the test's
        // null network makes the general load skip downloads.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * With isBare, text without a scheme is read from its start as a host.
     */
    public static String getHost(String url, boolean isBare) {
        if (TextUtils.isEmpty(url)) return null;
        if (isBare && !url.contains("://")) {
            url = "http://" + url;
        }
        return Uri.parse(url).getHost();
    }

    public static String getUrlHost(String pageUrl) {
        return getHost(pageUrl, false);
    }

    /**
     * The host less a leading www., m. or mobile.; not the registrable domain.
     */
    public static String getDomain(String host) {
        if (TextUtils.isEmpty(host)) return null;
        for (String prefix : hostPrefixes) {
            if (host.length() > prefix.length() && host.startsWith(prefix)) {
                return host.substring(prefix.length());
            }
        }
        return host;
    }

    /**
     * The host's last two labels, the site that a third-party test compares; not a public-suffix
     * lookup.
     */
    public static String getSite(String host) {
        if (TextUtils.isEmpty(host)) return null;
        // For "static.img.test" the last dot is at 10 and the one before it is at 6, giving
        // "img.test". For "img.test" the inner search returns -1, so the whole host is kept. A
        // host with no dot is also returned whole.
        return host.substring(host.lastIndexOf('.', host.lastIndexOf('.') - 1) + 1);
    }

    public static boolean isSameText(String text1, String text2) {
        return TextUtils.equals(text1, text2);
    }

    public static boolean isYoutube(String host) {
        return host != null && (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be"));
    }

    public static boolean isVideoUrl(String url) {
        // Only the path is tested, so the query and fragment never matter. A URL that has no path
        // yields false.
        String path = TextUtils.isEmpty(url) ? null : Uri.parse(url).getPath();
        if (path == null) return false;
        path = path.toLowerCase();
        for (String extension : videoExtensions) {
            if (path.endsWith(extension)) return true;
        }
        return false;
    }

    /**
     * With withSub, subdomains of a listed site count too; without, only the site itself.
     */
    public static boolean isVideoSite(String host, boolean withSub) {
        String domain = getDomain(host);
        if (domain == null) return false;
        for (String site : videoSites) {
            if (domain.equals(site) || withSub && domain.endsWith("." + site)) return true;
        }
        return false;
    }

    /**
     * Turns the JSON string literal that WebView.evaluateJavascript hands back into plain text.
     * Returns null when the text is no string literal.
     */
    public static String decodeHtml(String html) {
        if (TextUtils.isEmpty(html)) return null;
        try {
            Object value = new JSONTokener(html).nextValue();
            return value instanceof String ? (String) value : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first index from start at which find lies wholly before end, or -1.
     */
    public static int indexOfRange(String text, String find, int start, int end) {
        int pos = text.indexOf(find, start);
        // Example: text "abcabc", find "bc", start 2, end 5. The first match is at 4, and 4 + 2 >
        // 5, so the result is -1. Only the first match from start is tested, never a later one.
        return pos != -1 && pos + find.length() <= end ? pos : -1;
    }
}
