/*
 * Gives each filter test a fresh WebClean and database, a recording listener, and helpers that
 * mirror the browser. The helpers write a list file, register it in the sources table, load rules,
 * intercept requests and queue pages for parsing. setUp must run before any helper, because the
 * helpers use its context and webClean.
 */
package com.mycompany.app.web;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.mycompany.app.db.book.DbBookFilter;
import com.mycompany.app.main.MainUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Sets up WebClean as the browser does: filter sources in DbBookFilter_table, a listener, enabled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FilterTestBase {
    public Context context;
    public WebClean webClean;
    public Listener listener;

    @Before
    public void setUp() {
        // The singletons outlive the application that Robolectric makes anew for each test.
        if (DbBookFilter.instance != null) {
            // Closing before dropping the reference releases the previous test's database handle.
            DbBookFilter.instance.close();
        }
        DbBookFilter.instance = null;
        WebClean.instance = null;
        context = RuntimeEnvironment.getApplication();
        webClean = WebClean.getInstance();
        listener = new Listener();
        // The listener is set before any load, so onFilterLoaded and the other callbacks are
        // counted from the start.
        webClean.listener = listener;
        webClean.enabled = true;
    }

    public void register(String source) {
        WebCleanExample.register(context, source);
    }

    public void write(String source, String... lines) throws Exception {
        // Uses the same path MainUtil gives the loader, so the written file is what loadRules
        // reads for that source.
        File file = new File(MainUtil.getFilterPath(context, source));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    /**
     * Writes the lines as one list, registers it and loads the rules.
     */
    public void load(String... lines) throws Exception {
        // Every call reuses one source name. Calling load twice in a test therefore adds a second
        // row but overwrites the same file.
        write("test-list", lines);
        register("test-list");
        // The second and third arguments are the flags that LoadRulesTest sets for a pending load
        // and a general load. Both false means a plain load.
        webClean.loadRules(context, false, false);
    }

    public static WebResourceResponse intercept(boolean mainFrame, String pageUrl, String requestUrl) {
        // The page host comes from getUrlHost, as the browser would pass it. The request URL is
        // given twice: inside the request and as a string.
        return WebClean.interceptRequest(new WebCleanExample.Request(requestUrl, mainFrame), pageUrl,
                MainUtil.getUrlHost(pageUrl), requestUrl);
    }

    public static boolean blocked(String pageUrl, String requestUrl) {
        // Any non-null response counts as blocked. Null lets the WebView load the request itself.
        return intercept(false, pageUrl, requestUrl) != null;
    }

    /**
     * Queues pages as the browser does, as evaluateJavascript literals, and waits until all are parsed.
     */
    public void parse(String... pages) throws Exception {
        // The queue is filled under webClean.lock and created on demand, because it may still be
        // null after setUp.
        synchronized (webClean.lock) {
            if (webClean.parseQueue == null) {
                webClean.parseQueue = new ArrayList<>();
            }
            // pages alternates URL and HTML, so an odd count throws on pages[i + 1].
            for (int i = 0; i < pages.length; i += 2) {
                webClean.parseQueue.add(WebCleanExample.parseItem(pages[i], pages[i + 1]));
            }
        }
        // Only the first parse is started here. waitForParse runs the main looper so that each
        // finished parse starts the next.
        webClean.startNextParse();
        assertTrue("parse timed out", WebCleanExample.waitForParse(webClean));
    }

    public static class Listener implements WebClean.WebCleanListener {
        public int adblockTests;
        public int filterLoads;
        public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onAdblockTest() {
            adblockTests++;
        }

        @Override
        public void onFilterLoaded() {
            filterLoads++;
        }

        @Override
        public void onHideScript(String url, String script) {
            // The script arrives with escaped quotes. Unescaping them lets tests search for plain
            // selectors such as div[class="ad-box"].
            scripts.add(url + " " + script.replace("\\\"", "\""));
        }
    }
}
