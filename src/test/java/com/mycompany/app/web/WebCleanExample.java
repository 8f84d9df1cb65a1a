/*
 * Acts as the browser around WebClean in one runnable test. It writes and registers a filter list,
 * installs a printing listener and loads the rules. It then runs each URL through interceptRequest
 * as a sub-resource, and the first URL again as a navigation, and prints the page's hide
 * selectors. Finally it queues the page HTML for parsing and waits for the hide script. Its static
 * helpers are shared with FilterTestBase, so their behaviour sets what the other tests see.
 */
package com.mycompany.app.web;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.mycompany.app.db.book.DbBookFilter;
import com.mycompany.app.main.MainUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the browser's part around WebClean and prints what it decides. Run it with
 * mvn -q test -Dtest=WebCleanExample, and give your own input with -Dlist=FILE, -Dpage=URL,
 * -Durls=URL,URL,... and -Dhtml=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCleanExample {
    /**
     * Each line exercises one rule kind: a comment, a host rule, a host-and-path rule, a generic
     * path rule, a domain-scoped hide rule, and two generic hide rules by class and id.
     */
    public static final String[] LIST = {
            "! Example filter list",
            "||ads.example.net^",
            "||example.com/ads/",
            "/banner-ads/",
            "news.test##.sponsor",
            "##.ad-box",
            "###top-ad",
    };
    public static final String PAGE = "https://news.test/story?id=1";
    /**
     * The value is split on commas, so a URL that contains a comma cannot be given here. The
     * jquery URL and the page's own stylesheet show allowed cases.
     */
    public static final String URLS = "https://ads.example.net/show?slot=1&size=2,https://www.example.com/ads/x.js,"
            + "https://img.test/banner-ads/1.png,https://code.example.net/jquery.min.js,https://news.test/style.css";
    public static final String HTML = "<html><body><div class=\"ad-box\">Ad</div><p id=\"top-ad\">Ad</p>"
            + "<p class=\"story\">News</p></body></html>";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The browser's filter settings: the list's file and its enabled row.
        String list = System.getProperty("list");
        // A copied list is registered under its bare file name, and that name, encoded, becomes
        // its file name in the filter directory.
        String name = list == null ? "example-list" : new File(list).getName();
        File file = new File(MainUtil.getFilterPath(context, name));
        file.getParentFile().mkdirs();
        if (list == null) {
            Files.write(file.toPath(), Arrays.asList(LIST));
        } else {
            // Files.copy without options throws when the target file already exists.
            Files.copy(Paths.get(list), file.toPath());
        }
        register(context, name);

        WebClean webClean = WebClean.getInstance();
        webClean.listener = new WebClean.WebCleanListener() {
            @Override
            public void onAdblockTest() {
                System.out.println("onAdblockTest");
            }

            @Override
            public void onFilterLoaded() {
                System.out.println("onFilterLoaded");
            }

            @Override
            public void onHideScript(String url, String script) {
                System.out.println("onHideScript " + url + ": " + script);
            }
        };
        // Enabled before loading, as FilterTestBase does.
        webClean.enabled = true;
        webClean.loadRules(context, false, false);

        String page = System.getProperty("page", PAGE);
        // The host is derived once and passed with every request, as FilterTestBase.intercept
        // does.
        String host = MainUtil.getUrlHost(page);
        System.out.println("page " + page);
        String[] urls = System.getProperty("urls", URLS).split(",");
        for (String url : urls) {
            System.out.println("  " + url + " -> " + describe(WebClean.interceptRequest(new Request(url, false), page, host, url)));
        }
        // The first URL is sent again as a main-frame request. When blocked, the tests expect it
        // to get an HTML page instead of an empty body.
        System.out.println("main frame " + urls[0] + " -> "
                + describe(WebClean.interceptRequest(new Request(urls[0], true), page, host, urls[0])));
        System.out.println("hide selectors: " + webClean.getHideSelectors(page, host));

        String html = System.getProperty("html") == null ? HTML
                : new String(Files.readAllBytes(Paths.get(System.getProperty("html"))), "UTF-8");
        // A new queue replaces any leftover one, under the same lock the tests use.
        synchronized (webClean.lock) {
            webClean.parseQueue = new ArrayList<>();
            webClean.parseQueue.add(parseItem(page, html));
        }
        webClean.startNextParse();
        // The result is ignored here, so a timeout just ends the run without the onHideScript
        // line.
        waitForParse(webClean);
    }

    /**
     * Enables a filter source, as the browser's filter settings do.
     */
    public static void register(Context context, String source) {
        ContentValues values = new ContentValues();
        values.put("_path", source);
        values.put("_use", 1);
        // The row is inserted directly with _use 1, and its _id comes from AUTOINCREMENT.
        DbBookFilter.getInstance(context).getWritableDatabase().insert("DbBookFilter_table", null, values);
    }

    /**
     * Runs the main looper, where each parse hands on to the next, until the queue is done.
     * Returns false when that takes over ten seconds.
     */
    public static boolean waitForParse(WebClean webClean) throws InterruptedException {
        // The deadline is ten seconds from the first check, and the loop polls every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        // Both conditions are needed, because the queue can be empty while the last task still
        // runs.
        while (webClean.docTask != null || !webClean.parseQueue.isEmpty()) {
            if (System.currentTimeMillis() > deadline) return false;
            Thread.sleep(10);
            // Robolectric's main looper runs posted work only when idled. Without this, results
            // posted to it, such as those of MyAsyncTask, would never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    public static String describe(WebResourceResponse response) throws Exception {
        if (response == null) return "allowed (null)";
        // The body is read once into an array sized by available(). A zero length prints "empty
        // body".
        byte[] body = new byte[response.getData().available()];
        response.getData().read(body);
        return "blocked: " + response.getMimeType() + ", " + (body.length == 0 ? "empty body" : new String(body, "UTF-8"));
    }

    /**
     * The page's HTML as WebView.evaluateJavascript hands it over: a JSON string literal.
     */
    public static WebClean.ParseItem parseItem(String pageUrl, String html) {
        WebClean.ParseItem item = new WebClean.ParseItem();
        item.domain = MainUtil.getUrlHost(pageUrl);
        item.pageUrl = pageUrl;
        item.html = JSONObject.quote(html).replace("<", "\\u003C");
        return item;
    }

    /**
     * The WebView's request for one URL.
     */
    public static class Request implements WebResourceRequest {
        public final String url;
        public final boolean mainFrame;

        public Request(String url, boolean mainFrame) {
            this.url = url;
            this.mainFrame = mainFrame;
        }

        @Override
        public Uri getUrl() {
            // Parsed again from the stored string on each call.
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            return mainFrame;
        }

        /**
         * A plain GET with no redirect, gesture or headers, so only the URL and mainFrame vary
         * between requests.
         */
        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
