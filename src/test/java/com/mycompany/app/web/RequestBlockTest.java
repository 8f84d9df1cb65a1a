/*
 * Pins down WebClean's request decisions through FilterTestBase.intercept. It covers host, path
 * and generic network rules, the third-party option judged by site, and the responses for blocked
 * sub-resources and navigations. It also covers allowances for excluded scripts, an empty page
 * host and the ad-block test page, plus site branches, popup checks, hide selectors and saved
 * per-domain URLs. Each test loads its own small list, since setUp starts from a fresh WebClean.
 */
package com.mycompany.app.web;

import android.webkit.WebResourceResponse;

import com.mycompany.app.main.MainUtil;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RequestBlockTest extends FilterTestBase {
    static final String PAGE = "https://news.test/story";

    @Test
    public void thirdPartyHostRuleBlocksSubResourcesAndNavigations() throws Exception {
        // $third-party makes a difference between the page site and the request site a condition
        // of both rules.
        load("||ads.example.net^$third-party", "/banner/$third-party");
        assertTrue(blocked(PAGE, "https://img.test/banner/1.png"));
        assertFalse(blocked("https://m.img.test/", "https://www.img.test/banner/1.png"));
        assertFalse(blocked("https://news.img.test/", "https://static.img.test/banner/1.png"));
        String url = "https://ads.example.net/show?a=1&b=2";
        WebResourceResponse sub = intercept(false, PAGE, url);
        // A blocked sub-resource gets an empty text/plain body, so read() returns -1 at once.
        assertEquals("text/plain", sub.getMimeType());
        assertEquals(-1, sub.getData().read());
        // A blocked navigation instead gets an HTML page that shows the URL, with & escaped as
        // &amp;.
        WebResourceResponse main = intercept(true, PAGE, url);
        assertEquals("text/html", main.getMimeType());
        String body = new String(main.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body.contains("<p>https://ads.example.net/show?a=1&amp;b=2</p>"));
        // Page and request share the site example.net, so the third-party condition fails and
        // nothing is blocked.
        assertNull(intercept(false, "https://ads.example.net/", "https://ads.example.net/app.js"));
    }

    @Test
    public void pathAndGenericRules() throws Exception {
        // The first rule is anchored at a host and path. The second matches its text anywhere in a
        // URL.
        load("||cdn.example.org/ads/", "/banner-ads/");
        assertTrue(blocked(PAGE, "https://cdn.example.org/ads/x.js"));
        assertFalse(blocked(PAGE, "https://cdn.example.org/img/x.js"));
        assertTrue(blocked(PAGE, "https://img.test/banner-ads/1.png"));
        // /banners/ does not contain /banner-ads/, so it passes.
        assertFalse(blocked(PAGE, "https://img.test/banners/1.png"));
    }

    @Test
    public void hostRuleMatchesTheRequestHostOrItsDomain() throws Exception {
        load("||example.com/ads/", "||www.shop.test^", "||ads.shop.test^");
        assertTrue(blocked(PAGE, "https://www.example.com/ads/x.js"));
        assertTrue(blocked(PAGE, "https://www.shop.test/x.js"));
        // This rule has no $third-party option, so it blocks on a page of the same site too.
        assertTrue(blocked("https://news.shop.test/", "https://ads.shop.test/x.js"));
    }

    @Test
    public void jqueryAndEmptyPageHostAreAllowed() throws Exception {
        load("||code.example.net^");
        assertTrue(blocked(PAGE, "https://code.example.net/app.js"));
        // The rule covers the host, but a path containing jquery is let through.
        assertFalse(blocked(PAGE, "https://code.example.net/js/jquery.min.js"));
        // An empty page host must yield null even with a null request object.
        assertNull(WebClean.interceptRequest(null, PAGE, "", "https://code.example.net/app.js"));
    }

    @Test
    public void adblockTestPageCallsTheListener() throws Exception {
        load("||ads.example.net^");
        // On the ad-block test page an ordinary request is allowed and calls onAdblockTest once.
        assertNull(intercept(false, "https://adblock-tester.com/", "https://cdn.test/lib/app.js"));
        assertEquals(1, listener.adblockTests);
        // The blocked ads.js request does not call the listener again, so the count stays at 1.
        assertTrue(blocked("https://adblock-tester.com/", "https://cdn.test/lib/ads.js"));
        assertEquals(1, listener.adblockTests);
    }

    @Test
    public void siteBranchesOwnTheirPages() throws Exception {
        load("||video.example.net^");
        // On this site's pages the loaded list rule is not applied, while the site's own ad path
        // is blocked.
        assertTrue(blocked("https://m.youtube.com/", "https://www.youtube.com/pagead/1"));
        assertFalse(blocked("https://m.youtube.com/", "https://video.example.net/v.js"));
        // Here only the ad video file is blocked. The .mp4 extension is read from the path past
        // the query, as in MainUtil.isVideoUrl, so the .jpg passes.
        assertTrue(blocked("https://tv.naver.com/v/1", "https://naver-vod.pstatic.net/ad/clip.mp4?t=1"));
        assertFalse(blocked("https://tv.naver.com/v/1", "https://naver-vod.pstatic.net/ad/clip.jpg"));
        // On a listed video site a .webm request from any host is blocked. A de. subdomain gets a
        // hide selector for .webm videos, so subdomains count there.
        assertTrue(blocked("https://www.xvideos.com/", "https://cdn.test/clip.webm"));
        assertTrue(webClean.getHideSelectors("https://de.xvideos.com/", "de.xvideos.com").contains("video[src*=\".webm\"]"));
    }

    @Test
    public void popupChecks() throws Exception {
        // The first rule has only options: popups from the listed domains to another site. The
        // second is a host rule limited to popups.
        load("$popup,third-party,domain=popads.test|clicks.test", "||popup.example.net^$popup");
        assertTrue(webClean.isBlockedRequest("clicks.test", "https://other.test/win"));
        assertTrue(webClean.isBlockedRequest("news.test", "https://popup.example.net/win"));
        // No loaded rule names this host, so the block comes from WebClean itself.
        assertTrue(webClean.isBlockedRequest("news.test", "https://adservice.google.com/x"));
        // news.test is not in the domain= list, so a popup to another site from it passes.
        assertFalse(webClean.isBlockedRequest("news.test", "https://other.test/win"));
    }

    @Test
    public void hideSelectors() throws Exception {
        load("shop.test##.sponsor");
        assertEquals(".sponsor", webClean.getHideSelectors("https://www.shop.test/", "www.shop.test"));
        // A built-in selector for another site is returned with no rule loaded for that site.
        assertTrue(webClean.getHideSelectors("https://www.reddit.com/", "www.reddit.com").contains("a[rel=\"sponsored\"]"));
        // Without a listener, getHideSelectors returns null even for a site that has rules.
        webClean.listener = null;
        assertNull(webClean.getHideSelectors("https://www.shop.test/", "www.shop.test"));
    }

    @Test
    public void savedUrlsBlockAndHideUntilRemoved() throws Exception {
        load("||ads.example.net^");
        String page = "https://news.test/a";
        String url = "https://img.test/promo/banner.png";
        String host = MainUtil.getUrlHost(page);
        // A saved URL for one page host both blocks that URL on the host and hides elements whose
        // src contains its path.
        webClean.addDomainSelector(host, url);
        assertTrue(blocked(page, url));
        // The selector keeps the path without its leading slash.
        assertTrue(webClean.getHideSelectors(page, host).contains("[src*=\"promo/banner.png\"]"));
        webClean.removeDomainSelector(host, url);
        assertFalse(blocked(page, url));
        // With the saved URL gone and no hide rule for the host, the result is null rather than an
        // empty string.
        assertNull(webClean.getHideSelectors(page, host));
    }

    @Test
    public void clearDropsRulesAndSavedUrls() throws Exception {
        load("||ads.example.net^");
        webClean.addDomainSelector("news.test", "https://img.test/promo/banner.png");
        // clear removes loaded rules and saved URLs together.
        webClean.clear();
        assertFalse(blocked(PAGE, "https://ads.example.net/banner.js"));
        assertFalse(blocked(PAGE, "https://img.test/promo/banner.png"));
    }
}
