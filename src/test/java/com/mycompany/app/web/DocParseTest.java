/*
 * Checks that pages queued for document parsing each get one hide script through the listener, in
 * queue order. The script is built from the hiding rules that match the page's HTML, and the
 * parsed selectors are then returned for that page. FilterTestBase.parse drives the parsing and
 * waits on the main looper.
 */
package com.mycompany.app.web;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DocParseTest extends FilterTestBase {
    /**
     * Each element suits one rule kind: class, id or attribute prefix. The span also has a data-ad
     * but is not a div, so it must stay out of the script.
     */
    static final String HTML = "<html><body><div class=\"ad-box\">a</div><p id=\"top-ad\">b</p>"
            + "<div data-ad=\"slot-3\">c</div><span class=\"news\" data-ad=\"slot-4\">d</span></body></html>";

    @Test
    public void queuedPagesGetTheirHideScriptsInTurn() throws Exception {
        load("##.ad-box", "###top-ad", "##div[data-ad^=\"slot\"]");
        parse("https://one.test/a", HTML, "https://two.test/b", "<p id=\"top-ad\">x</p>");
        assertEquals(2, listener.scripts.size());
        String first = listener.scripts.get(0);
        assertTrue(first.startsWith("https://one.test/a "));
        // The expected selectors are rewritten as tag plus attribute. For example, .ad-box on a
        // div becomes div[class="ad-box"], joined by commas into one display:none rule.
        assertTrue(first.contains("div[class=\"ad-box\"],p[id=\"top-ad\"],div[data-ad^=\"slot\"]{display:none"));
        assertFalse(first.contains("span"));
        assertTrue(listener.scripts.get(1).startsWith("https://two.test/b "));
    }

    @Test
    public void parsedSelectorsComeBackWithThePage() throws Exception {
        load("##.ad-box");
        parse("https://one.test/a", HTML);
        assertTrue(webClean.getHideSelectors("https://one.test/a", "one.test").contains("div[class=\"ad-box\"]"));
    }

    @Test
    public void nothingIsSentWhileDisabled() throws Exception {
        load("##.ad-box");
        // With enabled false, no script reaches the listener even though rules are loaded.
        webClean.enabled = false;
        parse("https://one.test/a", HTML);
        assertTrue(listener.scripts.isEmpty());
    }
}
