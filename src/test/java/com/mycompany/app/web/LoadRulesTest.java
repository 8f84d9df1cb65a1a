/*
 * Checks how rule loading gathers its sources. It covers a list written and registered locally,
 * remote lists fetched from a loopback HTTP server on a general load, skipping downloads when
 * offline, a pending load that rebuilds only the document rules, and dropping script rules that
 * name an excluded script. Blocking is observed through FilterTestBase.blocked, and loading
 * through the listener's filterLoads count.
 */
package com.mycompany.app.web;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mycompany.app.main.MainUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadRulesTest extends FilterTestBase {
    static final String PAGE = "https://news.test/story";

    /**
     * Serves two lists named filter.txt, an empty list, and 404 for anything else.
     */
    static HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] lists = {{"/a/filter.txt", "||tracker.example.org^\n"}, {"/b/filter.txt", "||pixel.example.org^\n"},
                {"/empty.txt", ""}};
        for (String[] list : lists) {
            // Each context matches its path as a prefix. A request no context covers gets the
            // server's 404, which is how /missing.txt fails.
            server.createContext(list[0], exchange -> {
                byte[] body = list[1].getBytes();
                // A length of -1 sends no body, so the empty list arrives as a 200 with nothing to
                // read.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    @Test
    public void registeredListLoadsAndBlocks() throws Exception {
        // The comment line must load without effect, and one load must fire onFilterLoaded exactly
        // once.
        load("! comment", "||ads.example.net^");
        assertTrue(blocked(PAGE, "https://ads.example.net/banner.js"));
        assertFalse(blocked(PAGE, "https://cdn.example.net/app.js"));
        assertEquals(1, listener.filterLoads);
    }

    @Test
    public void generalLoadDownloadsMissingSourcesAndKeepsThem() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Four outcomes: two good lists, an empty body and a 404.
        String[] sources = {base + "/a/filter.txt", base + "/b/filter.txt", base + "/empty.txt", base + "/missing.txt"};
        for (String source : sources) {
            register(source);
        }
        try {
            // The server is stopped in finally, so a failing load does not leave it running.
            webClean.loadRules(context, false, true);
        } finally {
            server.stop(0);
        }
        assertTrue(new File(MainUtil.getFilterPath(context, sources[0])).length() > 0);
        // Neither the empty body nor the 404 may leave a file, while the two good lists must still
        // block below.
        assertFalse(new File(MainUtil.getFilterPath(context, sources[2])).exists());
        assertFalse(new File(MainUtil.getFilterPath(context, sources[3])).exists());
        assertTrue(blocked(PAGE, "https://tracker.example.org/t.js"));
        assertTrue(blocked(PAGE, "https://pixel.example.org/p.gif"));

        // The server is gone: the general load and a plain one both read the saved copies.
        webClean.loadRules(context, false, true);
        assertTrue(blocked(PAGE, "https://tracker.example.org/t.js"));
        webClean.loadRules(context, false, false);
        assertTrue(blocked(PAGE, "https://pixel.example.org/p.gif"));
    }

    @Test
    public void generalLoadWhileOfflineSkipsSourcesWithoutCopy() throws Exception {
        // A null active network makes MainUtil.isOffline report offline. The general load must
        // then fetch nothing, even though the server is up.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HttpServer server = serve();
        String source = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/filter.txt";
        register(source);
        try {
            webClean.loadRules(context, false, true);
        } finally {
            server.stop(0);
        }
        assertFalse(new File(MainUtil.getFilterPath(context, source)).exists());
        assertFalse(blocked(PAGE, "https://tracker.example.org/t.js"));
        // With no source loaded at all, no onFilterLoaded callback is expected.
        assertEquals(0, listener.filterLoads);
    }

    @Test
    public void pendingLoadRebuildsDocumentRulesAndKeepsNetworkRules() throws Exception {
        load("||ads.example.net^", "##.ad-box");
        // The file is rewritten after the first load. A pending load that rereads it sees only
        // .promo, while the network rule from the first load must still block.
        write("test-list", "##.promo");
        webClean.loadRules(context, true, false);
        // classNames holds class names without the dot, and only those from the new file.
        assertEquals(Collections.singletonList("promo"), webClean.classNames);
        assertTrue(blocked(PAGE, "https://ads.example.net/banner.js"));
    }

    @Test
    public void scriptRulesNamingAnExcludedScriptAreDropped() throws Exception {
        // The mixed case shows that the excluded-name check ignores letter case: "/JQuery-ui.js"
        // contains "jquery" once lowercased.
        load("/JQuery-ui.js$script", "/ad-loader.js$script");
        assertFalse(blocked(PAGE, "https://cdn.test/lib/JQuery-ui.js"));
        assertTrue(blocked(PAGE, "https://cdn.test/lib/ad-loader.js"));
    }
}
