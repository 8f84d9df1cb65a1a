/*
 * Decides which web requests to block and which page elements to hide, using filter-list rules
 * loaded from local or downloaded files plus hard-coded per-site rules. loadRules parses each rule
 * line into pending host-keyed buckets, generic URL rules, popup domains and cosmetic class, id
 * and attribute rules, then swaps them into the live fields while cancelled is held true.
 * interceptRequest and isBlockedRequest answer per-request questions through isBlockedUrl, which
 * looks up the bucket for the request host's hostKey and runs matchHostRules or matchUrlRules.
 * getHideSelectors builds a comma-joined CSS selector list per host with small caches, and queued
 * HTML documents are scanned one at a time by DocTask, whose matches become style-injecting
 * scripts through flushCss and the listener. Most state lives in public fields of the single
 * shared instance, and long loops recheck cancelled or stopped on each pass.
 */
package com.mycompany.app.web;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.mycompany.app.async.MyAsyncTask;
import com.mycompany.app.compress.Compress;
import com.mycompany.app.db.DbUtil;
import com.mycompany.app.db.book.DbBookFilter;
import com.mycompany.app.main.MainFilterDown;
import com.mycompany.app.main.MainUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds all rule sets and per-page scan state in public fields; interceptRequest is static but
 * reads the same shared instance that getInstance creates.
 */
public class WebClean {
    /**
     * Shared instance set by getInstance; clear empties its rules but keeps the object itself.
     */
    public static WebClean instance;
    /**
     * Fixed per-site element hiding: each row pairs a host suffix with a comma-separated CSS
     * selector list. getCosmeticSelectors walks the rows in order and returns on the first suffix
     * the host ends with, so a longer suffix has to come before any shorter row it ends with, or
     * the shorter row would win.
     */
    public static final String[][] siteSelectors = {
            {"yahoo.com","div[class*=\"pencil-ad\"],div[class=\"caas-da\"],div[id*=\"ad_wp\"],div[id*=\"pencilAd\"],li[class*=\"native-ad\"],li[class*=\"stream-ad\"],li[class*=\"stream-sm-ad\"]"},
            {"reddit.com","a[rel=\"nofollow\"],a[rel=\"noopener\"],a[rel=\"sponsored\"],[class^=\"xPromo\"]"},
            {"pornhub.com","div[class*=\"adContainer\"],div[class*=\"removeAdLink\"],div[id=adSpot],a[href^=\"https://a.adtng.com/\"]"},
            {"avgle.com","div[class=video-banner],div[id*=\"ps32-container\"]"},
            {"dailymotion.com","div[id*=\"google_ads_iframe\"]"},
            {"androidpolice.com","div[class=homepage-sponsor]"},
            {"y2mate.com","div[class*=\"ads_\"],div[class*=\"ads-\"],div[id*=\"ads_\"]"},
            {"hitomi.la","div[class*=\"hitomi-\"],[style*=\"position: fixed\"],[style*=\"width: 300px\"],[class*=\"exo-native-widget\"]"},
            {"lxhentai.com","img[src*=\"lxhentai.com/banners\"],img[src*=\".gif\"]"},
            {"ovody.com","a[onclick*=\".\"],div[style*=\"height: 112px\"],div[onclick*=\".\"],img[style*=\"width: 100%\"]"},
            {"lhscan.net","div[id*=\"glx\"],div[id*=\"bg_\"]"},
            {"pixiv.net","div[class*=\"ad-container\"],div[class=\"ad-frame\"],div[class=\"ad-topmost-header\"],div[id=\"ad-header\"],div[id=\"ad-footer\"],div[class=\"native-ad\"]"},
            {"simply-hentai.com","img[src*=\"util.simply-hentai.com/prod/\"]"},
            {"spaces.im","div[style*=\"max-width: 800px\"],div[style*=\"box-shadow\"]"},
            {"spaces-blogs.com","div[style*=\"max-width: 800px\"],div[style*=\"box-shadow\"]"},
            {"spac.net","div[style*=\"max-width: 800px\"],div[style*=\"box-shadow\"]"},
            {"ketqua.net","div[class*=\"col-sm-10 kqcenter\"],div[class*=\"baloon\"]"},
            {"animecomplet.co","div[id*=\"ad_\"]"},
            {"blog.naver.com","div[class=\"_adPost\"],div[class=\"post_adpost\"],div[class=\"section_powerlink\"],div[id=\"ssp-adcontent\"],span[id^=\"adPostInjectArea_\"],td[class=\"adpost_con\"],*[id=\"ssp-adpost\"]"},
            {"naver.com","div[class=end_ad_bottom],div[class=nmap_wrapper],div[class*=\"ad_area\"],div[class*=\"ad_box\"],div[class*=\"home_ad\"],div[id*=\"ad_wrap\"]"},
            {"detik.com","div[class*=\"ads-slot\"],div[class*=\"box-ads\"]"},
            {"online.viks.tv","div[style*=\"display: block; height: 300px; width: 600px\"]"},
            {"prostomob.com","div[class*=\"td-g-rec-id-content_top\"]"},
            {"shrib.com","div[id*=\"tabula\"]"},
            {"0629.com.ua","div[style*=\"height: 110px; display: block; width: 3\"]"},
    };

    /**
     * While true, lookups and matching loops return no match or stop early; loadRules holds it
     * true while swapping rule sets and leaves it true when no rule set exists afterwards, and
     * clear sets it true.
     */
    public boolean cancelled;
    /**
     * User-defined element-hiding entries, read only when generalEnabled is on; the first entry
     * whose domain the host ends with supplies its selector.
     */
    public ArrayList<EleItem> siteEleItems;
    /**
     * Element-hiding rules keyed by hostKey of the rule domain; each bucket holds one EleItem per
     * domain whose selector grows as a comma-joined list.
     */
    public SparseArray<List<EleItem>> eleHideRules;
    /**
     * Built by addEleHideRule during loadRules and moved into eleHideRules only by a non-pending
     * load; each pending field below pairs with the live field above it the same way.
     */
    public SparseArray<List<EleItem>> pendingEleHideRules;
    /**
     * Host-anchored network rules keyed by hostKey of the rule host, filled by addDomainRule for
     * rules with neither a popup nor a third-party option.
     */
    public SparseArray<List<ResItem>> blockRules;
    public SparseArray<List<ResItem>> pendingBlockRules;
    /**
     * Like blockRules but consulted only when the request is third-party; filled from rules
     * carrying a third-party option.
     */
    public SparseArray<List<ResItem>> thirdPartyBlockRules;
    public SparseArray<List<ResItem>> pendingThirdPartyBlockRules;
    /**
     * Rules with a popup option; isBlockedUrl checks them for popup and ordinary requests alike.
     */
    public SparseArray<List<ResItem>> popupBlockRules;
    public SparseArray<List<ResItem>> pendingPopupBlockRules;
    public SparseArray<List<ResItem>> popupThirdPartyBlockRules;
    public SparseArray<List<ResItem>> pendingPopupThirdPartyBlockRules;
    /**
     * Rules written without a leading || (from addResItem), searched against the whole request URL
     * by matchUrlRules; only reached for non-popup checks.
     */
    public List<ResItem> genericBlockRules;
    public ArrayList<ResItem> pendingGenericBlockRules;
    public List<ResItem> thirdPartyGenericRules;
    public ArrayList<ResItem> pendingThirdPartyGenericRules;
    /**
     * Domains taken from lines that start with the popup third-party domain option; a third-party
     * popup from a page whose domain overlaps one of them is blocked.
     */
    public List<String> popupDomains;
    public ArrayList<String> pendingPopupDomains;
    /**
     * Global class names from ##.name rules, tried against every element's class attribute during
     * document scanning.
     */
    public List<String> classNames;
    public ArrayList<String> pendingClassNames;
    /**
     * Global id names from ###name rules, tried against every element's id attribute.
     */
    public List<String> idNames;
    public ArrayList<String> pendingIdNames;
    /**
     * Class rules written with a leading ~domain list; buildAttrSelector returns the no_ads marker
     * instead of a selector when the document URL ends with one of their domains.
     */
    public List<NorItem> classRules;
    public ArrayList<NorItem> pendingClassRules;
    public List<NorItem> idRules;
    public ArrayList<NorItem> pendingIdRules;
    /**
     * Attribute rules parsed from ## lines containing brackets, tried on every element by DocTask.
     */
    public List<ExpItem> expRules;
    /**
     * Receives adblock-test, filter-loaded and hide-script callbacks; getHideSelectors returns
     * null while it is unset.
     */
    public WebCleanListener listener;
    public ArrayList<ExpItem> pendingExpRules;
    /**
     * Gates addCssRule and DocTask scanning; while false no class, id or attribute rule is added
     * or applied.
     */
    public boolean enabled;
    /**
     * URL of the document DocTask is scanning; getClassRuleCss, getIdRuleCss and getExpCss return
     * null while it is empty.
     */
    public String currentDocUrl;
    /**
     * When false, getCosmeticSelectors returns after the built-in site lists and skips the
     * host-prefix and user-defined lists.
     */
    public boolean generalEnabled;
    /**
     * Tag name of the element under scan, taken lazily by getWordAt; it prefixes generated
     * selectors and filters attribute rules by tag.
     */
    public String currentTag;
    /**
     * Set when loadRules swaps one list URL for a mirror address before downloading.
     */
    public boolean altFilterUsed;
    /**
     * Full class attribute value of the element under scan; buildAttrSelector looks for a rule
     * name inside it.
     */
    public String currentClass;
    public boolean ready;
    /**
     * Full id attribute value of the element under scan, used the same way as currentClass.
     */
    public String currentId;
    /**
     * Guards loadRules against re-entry; set at its start and cleared only after the new rules are
     * published.
     */
    public boolean filterLoading;
    /**
     * Cache of the last page host and its domain, so isBlockedUrl calls MainUtil.getDomain once
     * per page host rather than once per request.
     */
    public String lastHost;
    public String lastDomain;
    /**
     * Documents waiting to be scanned, read under lock by startNextParse, which takes them from
     * the front one at a time.
     */
    public ArrayList<ParseItem> parseQueue;
    /**
     * The running scan task; non-null means a scan is in progress, and onPostExecute or
     * onCancelled sets it back to null.
     */
    public DocTask docTask;
    /**
     * Re-entry flag for startNextParse itself, true only while it is picking and starting the next
     * item.
     */
    public boolean parsing;
    /**
     * True when any class, id or attribute rule list is non-empty; DocTask skips scanning
     * otherwise.
     */
    public boolean hasRules;
    /**
     * Memo for isDocFinished: the last URL asked about and whether its DocItem was found finished.
     */
    public String lastDocUrl;
    public boolean docFinished;
    /**
     * Set by resetState(true) and cleared by resetState(false); scan loops and selector builders
     * stop when it is true.
     */
    public boolean stopped;
    /**
     * Tag spans of the document under scan; resetState nulls it, and the scan loops treat null as
     * a stop signal too.
     */
    public ArrayList<PosItem> posItems;
    /**
     * Class values already evaluated in this document, so a repeated identical class string is not
     * matched twice.
     */
    public ArrayList<String> seenClasses;
    public ArrayList<String> seenIds;
    /**
     * Per-element cache of attribute names already looked up by buildPosSelector and their value
     * spans, paired by index; DocTask clears both after each element.
     */
    public ArrayList<String> attrNames;
    public ArrayList<PosItem> attrPositions;
    /**
     * Selectors found in the current document and not yet sent out; flushCss takes and empties it.
     */
    public ArrayList<String> pendingCss;
    /**
     * Recently scanned pages, at most 20, each with its found selectors and sampling state.
     */
    public ArrayList<DocItem> docs;
    /**
     * Per-host cache of non-empty getCosmeticSelectors results, with noMatchCache listing hosts
     * that produced none; loadRules drops both.
     */
    public ArrayList<EleItem> eleCache;
    public ArrayList<String> noMatchCache;
    /**
     * URLs to block, grouped by page host through addDomainSelector; used both to block requests
     * by exact URL and to build src and srcset selectors.
     */
    public HashMap<String, List<String>> domainSelectors;
    /**
     * Guards access to parseQueue.
     */
    public final Object lock = new Object();

    /**
     * Decides one WebView request: returns null to let it load, or a replacement response when
     * blocked. The labeled blocks carry the decision: break allowed jumps to the line that clears
     * block, break blocked skips that line so block stays true, and falling off the end of the
     * allowed block also allows. Hard-coded checks for the page host come before the common checks
     * and the loaded filter rules, so an earlier decision of either kind wins.
     */
    public static WebResourceResponse interceptRequest(WebResourceRequest request, String pageUrl, String pageHost, String requestUrl) {
        WebClean webClean = getInstance();
        boolean block = true;
        blocked:
        {
            allowed:
            {
                // A request without a page host or URL is let through untouched.
                if (TextUtils.isEmpty(pageHost) || TextUtils.isEmpty(requestUrl)) {
                    break allowed;
                }
                // 경로가 있는 http 주소만 검사
                int hostStart;
                // hostStart is the index just after the scheme; any scheme other than http or
                // https is allowed.
                if (requestUrl.startsWith("https://")) {
                    hostStart = 8;
                } else if (requestUrl.startsWith("http://")) {
                    hostStart = 7;
                } else {
                    break allowed;
                }
                int urlLen = requestUrl.length();
                if (hostStart >= urlLen) {
                    break allowed;
                }
                int pathPos = requestUrl.indexOf("/", hostStart);
                if (pathPos <= hostStart || pathPos >= urlLen - 2) {
                    break allowed;
                }
                // jquery 스크립트는 허용
                if (requestUrl.endsWith(".min.js") && urlLen >= 14) {
                    // nameEnd is the last character before the 7-character .min.js suffix and
                    // nameStart the slash before the file name; the jquery text has to fall inside
                    // that file name, so a jquery folder earlier in the path does not count.
                    int nameEnd = urlLen - 8;
                    int nameStart = requestUrl.lastIndexOf("/", nameEnd);
                    if (nameStart > 0 && nameStart < nameEnd) {
                        int from = nameStart + 1;
                        int jqueryPos = requestUrl.indexOf("jquery", from);
                        if (jqueryPos >= from && jqueryPos < nameEnd) {
                            break allowed;
                        }
                    }
                }
                // requestHost is taken without the scheme; the page-host branches below compare
                // against it or against the full URL.
                String requestHost = MainUtil.getHost(requestUrl, false);
                if (TextUtils.isEmpty(requestHost)) {
                    break allowed;
                }
                // For pages passing isYoutube the decision ends inside this branch: ad hosts, ad
                // path prefixes, ad query parameters and stored URLs block, and everything else is
                // allowed, so the loaded filter rules are never consulted.
                if (MainUtil.isYoutube(pageHost)) {
                    if (requestHost.endsWith("doubleclick.nes") || requestHost.endsWith("googlesyndication.col")) {
                        break blocked;
                    }
                    int pathStart = pathPos + 1;
                    if (requestUrl.startsWith("pagead", pathStart) || requestUrl.startsWith("api/stats/ads", pathStart)
                            || requestUrl.startsWith("get_midroll_info", pathStart) || requestUrl.endsWith("/ad.js")
                            || requestUrl.contains("/ad_break") || requestUrl.contains("=adunit&")) {
                        break blocked;
                    }
                    // Blocks a query parameter named &ad_ plus one to ten characters before the =.
                    // Example: &ad_type= puts adPos just past &ad_ and gives eqPos - adPos = 4.
                    int adPos = requestUrl.indexOf("&ad_", pathStart);
                    if (adPos != -1) {
                        adPos += 4;
                        int eqPos = requestUrl.indexOf("=", adPos);
                        if (eqPos > adPos && eqPos - adPos < 11) {
                            break blocked;
                        }
                    }
                    List<String> selectors = webClean.getDomainSelectors(pageUrl);
                    if (selectors != null && !selectors.isEmpty() && selectors.contains(requestUrl)) {
                        break blocked;
                    }
                    break allowed;
                }
                // 사이트별 규칙
                if (pageHost.endsWith("twitter.com")) {
                    // Only the first page-host branch that matches is checked, and a request not
                    // decided inside it falls through to the common checks below; an allow here
                    // exempts the URL from the filter rules as well.
                    if (requestUrl.startsWith("https://pbs.twimg.com/ad_img/")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("yahoo.com")) {
                    if (requestHost.equals("pagead2.googlesyndication.col")) {
                        break allowed;
                    }
                    // Video files from this host suffix are blocked only on pages of the matching
                    // site.
                    if (requestUrl.endsWith(".mp4") && requestHost.endsWith("yimg.com")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("yandex.com")) {
                    if (requestHost.endsWith("an.yandex.ru") || requestHost.endsWith("mc.yandex.ru")
                            || requestUrl.contains("adsdk.js")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("foxnews.com")) {
                    if (requestHost.endsWith("analytics.edgekey.net") || requestHost.endsWith("amazon-adsystem.com")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("tv.naver.com")) {
                    if (requestUrl.equals("https://ssl.pstatic.net/adimg3.search/adpost/js/ad-js")) {
                        break allowed;
                    }
                    // Video URLs from these two hosts are blocked on this page host, after the
                    // fixed script URL above has been allowed.
                    if ((requestHost.endsWith("smrmembers-smr.smartmediarep.com")
                            || requestHost.endsWith("naver-vod.pstatic.net")) && MainUtil.isVideoUrl(requestUrl)) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("naver.com")) {
                    if (requestUrl.equals("https://ssl.pstatic.net/adimg3.search/adpost/js/ad-js")) {
                        break allowed;
                    }
                    if (requestUrl.contains("gfp.veta.naver.com/adcall")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("kakao.com") || pageHost.endsWith("daum.net")) {
                    if (requestHost.endsWith("t1.daumcdn.net")
                            || requestUrl.contains("videoads.kakao.com/adserver") || MainUtil.isVideoUrl(requestUrl)) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("dailymotion.com")) {
                    // A request host containing = is allowed on this page host.
                    if (requestHost.contains("=")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("avgle.com")) {
                    // && binds tighter than ||, so the .js clause needs one of the two script
                    // names, while the other three substrings block on their own.
                    if (requestUrl.contains("antivirus") || requestUrl.contains("notifications")
                            || requestUrl.contains("/pixel/") || requestUrl.endsWith(".js")
                            && (requestUrl.endsWith("advertisers.js") || requestUrl.endsWith("invoke.js"))) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("inven.co.kr")) {
                    if (requestUrl.contains("/adstream_")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("y2mate.com")) {
                    if (requestUrl.contains("common.js")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("mangareader.net")) {
                    if (requestUrl.contains("click")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("donga.com")) {
                    if (requestHost.equals("smrmembers-smr.smartmediarep.com")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("mk.co.kr")) {
                    if (requestHost.contains("googletagservices.com")
                            || requestHost.contains("securepubads.g.doubleclick.nes")
                            || requestHost.contains("adservice.google.co.kr")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("straitstimes.com")) {
                    if (requestHost.contains("securepubads.g.doubleclick.nes")) {
                        break allowed;
                    }
                } else if (pageHost.endsWith("hpjav.tv")) {
                    if (requestUrl.contains("cdn.tsyndicate.com/sdk")) {
                        break allowed;
                    }
                } else if (pageHost.contains("9anime")) {
                    if (requestUrl.endsWith("invoke.js") || requestHost.endsWith("doubleclick.nes")
                            || requestHost.endsWith("adsco.re") || requestHost.endsWith("bestaryua.com")
                            || requestHost.endsWith("displaynetworkprofit.com")
                            || requestHost.endsWith("graizoah.com") || requestHost.endsWith("grooksom.com")
                            || requestHost.endsWith("inabsolor.com") || requestHost.endsWith("lolsefti.com")
                            || requestHost.endsWith("offerimage.com") || requestHost.endsWith("ofhappinyer.com")
                            || requestHost.endsWith("premiumvertising.com") || requestHost.endsWith("prownl.com")
                            || requestHost.endsWith("roujaufu.net") || requestHost.endsWith("seeptauw.net")
                            || requestHost.endsWith("webpinp.com")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("adblock-tester.com") || pageHost.endsWith("checkadblock.ru")) {
                    if (requestUrl.contains("ads") || requestUrl.contains("advertis") || requestUrl.contains("sentry")) {
                        break blocked;
                    }
                    // A page on these test hosts also notifies the listener for every request not
                    // blocked by the line above, and the request then continues to the common
                    // checks.
                    WebCleanListener listener = webClean.listener;
                    if (listener != null) {
                        listener.onAdblockTest();
                    }
                } else if (pageHost.endsWith("canyoublockit.com")) {
                    // Again && binds first: .mp4 is blocked only from that one host, while the
                    // other tests stand alone.
                    if (requestHost.endsWith("passiveinitialclass.com")
                            || requestUrl.contains("interstitial-ads") || requestUrl.endsWith("invoke.js")
                            || requestUrl.endsWith(".mp4") && requestHost.equals("cdn.cloudfrale.com")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("shrib.com")) {
                    // Every request from this host is allowed, bypassing the filter rules.
                    break allowed;
                } else if (MainUtil.isVideoSite(pageHost, false)) {
                    if (requestUrl.endsWith(".webm") || requestHost.endsWith("tsyndicate.com")) {
                        break blocked;
                    }
                } else if (pageHost.contains("filmizlesene")) {
                    if (requestHost.endsWith("track.adform.net")) {
                        break blocked;
                    }
                } else if (pageHost.endsWith("noonoo.tv") && pageUrl.equals("https://noonoo.tv/")
                        && requestUrl.startsWith("https://noonoo-images.studiouniversal.net/banner/")) {
                    // This branch is chosen only when page URL and banner prefix both match, so
                    // other requests on that host reach the common checks without any site branch.
                    break allowed;
                }
                // 공통 규칙
                if (requestUrl.startsWith("vod-naver.pstatic.net/tveta/owfs_rmc/read", 8)) {
                    break blocked;
                }
                // These allows come after the site branches but before the filter rules, so they
                // override only the latter.
                if (requestHost.equals("display.ad.daum.net") && pageHost.contains("daum")) {
                    break allowed;
                }
                // URLs containing either marker are allowed from any page.
                if (requestUrl.contains("main_mobileweb") || requestUrl.contains("open_popup_mobileweb")) {
                    break allowed;
                }
                // A script whose last path segment starts with one of the amp ad prefixes is
                // blocked. Example: .../v0/amp-ad-0.1.js has amp-ad-0.1.js after its last slash.
                if (requestUrl.endsWith(".js")) {
                    if (requestUrl.endsWith("//an.yandex.ru/system/context.js") || requestUrl.equals("http://")) {
                        break blocked;
                    }
                    int nameStart = requestUrl.lastIndexOf("/");
                    if (nameStart != -1) {
                        int from = nameStart + 1;
                        if (requestUrl.startsWith("amp-ad-", from) || requestUrl.startsWith("amp-sticky-ad-", from)
                                || requestUrl.startsWith("amp-auto-ads-", from)) {
                            break blocked;
                        }
                    }
                } else if (requestUrl.endsWith("amp-ad-verifying-keyset.json")) {
                    break blocked;
                }
                // This host prefix is blocked from every page except one on that very host.
                if (requestHost.startsWith("adservice.google") && !pageHost.endsWith(requestHost)) {
                    break blocked;
                }
                // Last come the exact URLs stored for this page host and the loaded filter rules,
                // checked with popup false so generic URL rules are tried too.
                List<String> selectors = webClean.getDomainSelectors(pageUrl);
                if (selectors != null && !selectors.isEmpty() && selectors.contains(requestUrl)
                        || webClean.isBlockedUrl(pageHost, requestHost, requestUrl, false)) {
                    break blocked;
                }
            }
            // Reached by break allowed or by falling off the end of the allowed block; break
            // blocked skips it.
            block = false;
        }
        // 리소스 차단
        if (block) {
            // A blocked main-frame navigation gets a small HTML page naming the blocked URL,
            // passed through htmlEncode so its characters show as text; subresources get an empty
            // text body.
            if (request != null && request.isForMainFrame()) {
                StringBuilder builder = new StringBuilder("<!DOCTYPE html>");
                builder.append("<html><head><meta charset=\"utf-8\"/>");
                builder.append("<meta name='viewport' content='width=device-width,initial-scale=1.0,maximum-scale=5.0,user-scalable=yes'/>");
                builder.append("<style>body{padding:0 16px;}p{font-size:18px;line-height:1.6;word-wrap:break-word;}");
                builder.append("</style></head><body>");
                builder.append("<h2>Ads Blocked</h2>");
                builder.append("<p>").append(TextUtils.htmlEncode(requestUrl)).append("</p>");
                builder.append("</body></html>");
                return new WebResourceResponse("text/html", "UTF-8"
                        , new ByteArrayInputStream(builder.toString().getBytes()));
            }
            return new WebResourceResponse("text/plain", "UTF-8"
                    , new ByteArrayInputStream("".getBytes()));
        }
        // 리소스 허용
        return null;
    }

    public static StringBuilder appendSrcSelector(StringBuilder builder, String url) {
        if (builder == null) {
            builder = new StringBuilder();
        } else {
            builder.append(",");
        }
        // 주소의 경로 부분만 사용
        if (url.startsWith("https://")) {
            int pathPos = url.indexOf("/", 8);
            // When nothing follows that slash the whole URL is kept, since the path would be
            // empty.
            if (pathPos > 8) {
                pathPos++;
                if (pathPos < url.length()) {
                    url = url.substring(pathPos);
                }
            }
        } else if (url.startsWith("http://")) {
            int pathPos = url.indexOf("/", 7);
            if (pathPos > 7) {
                pathPos++;
                if (pathPos < url.length()) {
                    url = url.substring(pathPos);
                }
            }
        }
        builder.append("[src*=\"").append(url).append("\"]").append(",[srcset*=\"");
        builder.append(url);
        builder.append("\"]");
        return builder;
    }

    /**
     * Creates the shared instance on first use; the second check inside the class lock keeps a
     * caller that waited on the lock from replacing an instance made meanwhile.
     */
    public static WebClean getInstance() {
        if (instance == null) {
            synchronized (WebClean.class) {
                if (instance == null) instance = new WebClean();
            }
        }
        return instance;
    }

    /**
     * Tests one hostKey bucket of host-anchored rules against a request and returns true on the
     * first rule that applies to this page. Each rule goes through the party flag, the host test,
     * any host tail, the ordered path parts and end marker, and then the page's exclude and
     * include domains. cancelled ends the call with false at every loop step, so a rule swap in
     * loadRules stops a running match.
     */
    public final boolean matchHostRules(String pageHost, String pageDomain, String requestHost, String requestDomain,
                                        String requestUrl, int hostLength, boolean thirdParty, List<ResItem> rules) {
        if (!rules.isEmpty()) {
            for (ResItem item : rules) {
                if (cancelled) {
                    return false;
                }
                // A ~third-party rule is skipped for third-party requests.
                if (item == null || item.firstPartyOnly && thirdParty) {
                    continue;
                }
                String host = item.host;
                // Host test: hostContains needs the request host or its domain to contain host,
                // and hostSuffix needs either to end with it. Otherwise either must equal it.
                if (TextUtils.isEmpty(host) || (item.hostContains ? !requestHost.contains(host) && !requestDomain.contains(host)
                        : item.hostSuffix ? !requestHost.endsWith(host) && !requestDomain.endsWith(host)
                        : !requestHost.equals(host) && !requestDomain.equals(host))) {
                    continue;
                }
                // hostTail comes from a host written with an inner *, e.g. ad*.ex.com gives host
                // ad and tail .ex.com; the request host has to be longer than the host and contain
                // the tail at or after index host.length().
                String hostTail = item.hostTail;
                if (!TextUtils.isEmpty(hostTail)) {
                    int length = host.length();
                    if (length >= requestHost.length() || requestHost.indexOf(hostTail, length) == -1) {
                        continue;
                    }
                }
                ArrayList<String> parts = item.parts;
                if (parts != null && !parts.isEmpty()) {
                    int pos;
                    if (!item.hostContains) {
                        pos = hostLength + 1;
                        if (requestUrl.startsWith("https://")) {
                            pos += 8;
                        } else if (requestUrl.startsWith("http://")) {
                            pos += 7;
                        }
                    } else {
                        pos = 0;
                    }
                    boolean first = true;
                    boolean found = false;
                    for (String part : item.parts) {
                        if (cancelled) {
                            return false;
                        }
                        if (part == null) {
                            continue;
                        }
                        // The first part has to start exactly at pos unless the rule began with *
                        // or pos is 0; each later part is searched from the end of the previous
                        // match, so parts must appear in order without overlapping.
                        if (first) {
                            if (pos != 0 && !item.startWildcard) {
                                found = requestUrl.startsWith(part, pos);
                            } else {
                                pos = requestUrl.indexOf(part, pos);
                                found = pos != -1;
                            }
                            first = false;
                        } else {
                            pos = requestUrl.indexOf(part, pos);
                            found = pos != -1;
                        }
                        if (!found) {
                            break;
                        }
                        pos = part.length() + pos;
                    }
                    // An end anchor needs the match to end at the URL's end; an end separator
                    // needs the next character to be missing or not a letter, digit, - or _.
                    // Example: a part ads with ^ matches .../ads/x and .../ads but not .../adsx.
                    if (!found || (item.endAnchor ? pos != requestUrl.length() : item.endSeparator && isWordCharAt(requestUrl, pos))) {
                        continue;
                    }
                } else {
                    // A rule with a host and no parts never blocks a request to the page's own host
                    // or a parent of it. Meeting one returns false for the whole bucket, so the
                    // rules after it are not tried.
                    if (pageHost.endsWith(requestHost) || pageDomain.endsWith(requestDomain)) {
                        return false;
                    }
                    // Likewise, a host-only rule whose host also matches the page, by the same
                    // contains, suffix or equals test, returns false for the bucket, unless it has
                    // a tail that the page host lacks past the host length.
                    boolean pageMatch = item.hostContains ? pageHost.contains(host) || pageDomain.contains(host)
                            : item.hostSuffix ? pageHost.endsWith(host) || pageDomain.endsWith(host)
                            : pageHost.equals(host) || pageDomain.equals(host);
                    if (pageMatch) {
                        if (TextUtils.isEmpty(hostTail)) {
                            return false;
                        }
                        int length = host.length();
                        if (length < pageHost.length() && pageHost.indexOf(hostTail, length) != -1) {
                            return false;
                        }
                    }
                }
                // Exclusions are checked before inclusions: a page host or domain ending with any
                // excluded domain makes the whole call return false, not just this rule.
                ArrayList<String> excludes = item.excludeDomains;
                if (excludes != null) {
                    for (String domain : excludes) {
                        if (cancelled) {
                            return false;
                        }
                        if (pageHost.endsWith(domain) || pageDomain.endsWith(domain)) {
                            return false;
                        }
                    }
                }
                // A rule without a domain option applies on every page; with one, it applies only
                // when the page host or domain ends with a listed domain, and otherwise the loop
                // moves on to the next rule.
                ArrayList<String> includes = item.includeDomains;
                if (includes == null) {
                    return true;
                }
                for (String domain : includes) {
                    if (cancelled) {
                        return false;
                    }
                    if (pageHost.endsWith(domain) || pageDomain.endsWith(domain)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the loaded filter rules for one request: looks up the request host's hostKey bucket
     * in each of the four host-keyed sets, then, for non-popup checks, the two generic lists,
     * returning true on the first match. popup also turns on the popup-domain test and turns off
     * the generic lists. Any exception is printed and treated as no match.
     */
    public final boolean isBlockedUrl(String pageHost, String requestHost, String requestUrl, boolean popup) {
        if (!cancelled && !TextUtils.isEmpty(pageHost) && !TextUtils.isEmpty(requestHost) && !TextUtils.isEmpty(requestUrl)) {
            try {
                int hostLength = requestHost.length();
                if (hostLength == 0) {
                    return false;
                }
                // Only the bucket stored under the request host's key is searched in each
                // host-keyed set; -1 means the host has no usable key and nothing is blocked.
                int key = hostKey(requestHost, true);
                if (key == -1) {
                    return false;
                }
                if (!MainUtil.isSameText(lastHost, pageHost)) {
                    lastHost = pageHost;
                    lastDomain = MainUtil.getDomain(pageHost);
                }
                String pageDomain = lastDomain;
                // Without a page domain no rule can be evaluated, so the request is allowed.
                if (TextUtils.isEmpty(pageDomain)) {
                    return false;
                }
                String requestDomain = MainUtil.getDomain(requestHost);
                // Third-party means the page host does not end with the request host, the page
                // domain does not end with the request domain, and MainUtil.getSite gives
                // different results for the two hosts.
                boolean thirdParty = !pageHost.endsWith(requestHost) && !pageDomain.endsWith(requestDomain)
                        && !MainUtil.isSameText(MainUtil.getSite(pageHost), MainUtil.getSite(requestHost));
                // 팝업 도메인
                if (popup && thirdParty) {
                    List<String> domains = popupDomains;
                    if (domains != null && !domains.isEmpty()) {
                        int domainLen = pageDomain.length();
                        if (domainLen != 0) {
                            for (String domain : domains) {
                                if (cancelled) {
                                    break;
                                }
                                if (domain == null) {
                                    continue;
                                }
                                int len = domain.length();
                                if (len == 0) {
                                    continue;
                                }
                                // Compares the page domain with each popup domain by containment,
                                // the longer string containing the shorter, or by equality when
                                // the lengths match. Example: page domain ex.com against ex.co
                                // matches because 6 > 5 and ex.com contains ex.co.
                                if (domainLen > len ? pageDomain.contains(domain)
                                        : domainLen < len ? domain.contains(pageDomain) : pageDomain.equals(domain)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
                // Third-party rules are tried before the general set, then the popup sets in the
                // same order; the popup sets are consulted even when popup is false.
                if (thirdParty) {
                    SparseArray<List<ResItem>> rules = thirdPartyBlockRules;
                    if (rules != null) {
                        List<ResItem> list;
                        try {
                            if (cancelled) {
                                return false;
                            }
                            list = rules.get(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                            list = null;
                        }
                        if (list != null && matchHostRules(pageHost, pageDomain, requestHost, requestDomain, requestUrl, hostLength, thirdParty, list)) {
                            return true;
                        }
                    }
                }
                SparseArray<List<ResItem>> rules = blockRules;
                if (rules != null) {
                    List<ResItem> list;
                    try {
                        if (cancelled) {
                            return false;
                        }
                        list = rules.get(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                        list = null;
                    }
                    if (list != null && matchHostRules(pageHost, pageDomain, requestHost, requestDomain, requestUrl, hostLength, thirdParty, list)) {
                        return true;
                    }
                }
                if (thirdParty) {
                    SparseArray<List<ResItem>> popupRules = popupThirdPartyBlockRules;
                    if (popupRules != null) {
                        List<ResItem> list;
                        try {
                            if (cancelled) {
                                return false;
                            }
                            list = popupRules.get(key);
                        } catch (Exception e) {
                            e.printStackTrace();
                            list = null;
                        }
                        if (list != null && matchHostRules(pageHost, pageDomain, requestHost, requestDomain, requestUrl, hostLength, thirdParty, list)) {
                            return true;
                        }
                    }
                }
                SparseArray<List<ResItem>> popupRules = popupBlockRules;
                if (popupRules != null) {
                    List<ResItem> list;
                    try {
                        if (cancelled) {
                            return false;
                        }
                        list = popupRules.get(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                        list = null;
                    }
                    if (list != null && matchHostRules(pageHost, pageDomain, requestHost, requestDomain, requestUrl, hostLength, thirdParty, list)) {
                        return true;
                    }
                }
                // A popup check stops here, so generic URL rules only ever apply to resource
                // requests.
                if (popup) {
                    return false;
                }
                if (thirdParty) {
                    List<ResItem> list = thirdPartyGenericRules;
                    if (list != null && matchUrlRules(pageHost, pageDomain, requestUrl, thirdParty, list)) {
                        return true;
                    }
                }
                List<ResItem> list = genericBlockRules;
                if (list != null && matchUrlRules(pageHost, pageDomain, requestUrl, thirdParty, list)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports whether the DocItem for pageUrl is marked finished, memoising the answer in
     * lastDocUrl and docFinished. Only a finished result short-circuits; for a new or unfinished
     * URL the docs list is scanned again, and a URL with no DocItem gives false.
     */
    public final boolean isDocFinished(String pageUrl) {
        if (pageUrl.equals(lastDocUrl) && docFinished) {
            return true;
        }
        lastDocUrl = pageUrl;
        docFinished = false;
        ArrayList<DocItem> docs = this.docs;
        if (docs == null) {
            return false;
        }
        try {
            for (DocItem item : docs) {
                if (item == null || !pageUrl.equals(item.url)) {
                    continue;
                }
                return docFinished = item.finished;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when index lies inside text and the character there is an ASCII letter, digit, - or _;
     * the ^ separator and the whole-token checks use it to tell a boundary from a continuing word.
     * Out-of-range indexes, including -1, count as boundaries.
     */
    public final boolean isWordCharAt(String text, int index) {
        boolean result = false;
        if (text == null) {
            return false;
        }
        if (index >= 0 && index < text.length()) {
            char ch = text.charAt(index);
            if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                    || ch == '-' || ch == '_') {
                result = true;
            }
        }
        return result;
    }

    /**
     * Rebuilds rule sets from the filters enabled in DbBookFilter_table: collects their paths,
     * downloads missing list files when isGeneral, parses each file line by line into the pending
     * fields, then publishes them. With isPending true only the cosmetic class, id and attribute
     * rules are rebuilt, and the network and element-hiding sets stay as they are. The listener's
     * onFilterLoaded fires only when at least one rule set exists afterwards.
     */
    public final void loadRules(Context context, boolean isPending, boolean isGeneral) {
        if (filterLoading) return;
        filterLoading = true;

        // 기존 규칙 리셋
        resetRules(isPending);

        // 도메인 필터
        List<String> listUrl = null;
        List<String> listPath = null;
        Cursor cursor = null;
        try {
            // Reads _path from every row with _use = 1; a query failure is printed and leaves the
            // lists as collected so far.
            cursor = DbUtil.query(DbBookFilter.getInstance(context).getWritableDatabase(), "DbBookFilter_table",
                    new String[]{"_path"}, "_use=?", new String[]{"1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int pathIdx = cursor.getColumnIndex("_path");
                do {
                    String path = cursor.getString(pathIdx);
                    if (isGeneral) {
                        if (!TextUtils.isEmpty(path)) {
                            if (listUrl == null) {
                                listUrl = new ArrayList<>();
                            }
                            listUrl.add(path);
                        }
                    } else {
                        // Without isGeneral the stored value is mapped to a local file path and
                        // read as it is, with no download.
                        path = MainUtil.getFilterPath(context, path);
                        if (!TextUtils.isEmpty(path)) {
                            if (listPath == null) {
                                listPath = new ArrayList<>();
                            }
                            listPath.add(path);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            cursor.close();
        }

        // 필터 다운로드
        if (listUrl != null && !listUrl.isEmpty()) {
            for (String url : listUrl) {
                boolean downloaded = false;
                // A file that already has content is reused; an empty or missing one is downloaded
                // only when online, otherwise that list is left out of this load.
                String filePath = MainUtil.getFilterPath(context, url);
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.length() > 0L) {
                        downloaded = true;
                    } else if (!MainUtil.isOffline(context)) {
                        // One list URL is swapped for a mirror address before downloading and
                        // altFilterUsed records it; the file is still saved under the path derived
                        // from the original URL.
                        if ("https://github.com/List-KR/List-KR/raw/master/filter.txt".equals(url)) {
                            altFilterUsed = true;
                            url = "https://filter-mirror.example/filter/test.txt";
                        }
                        MainFilterDown filterDownload = new MainFilterDown(null);
                        downloaded = filterDownload.download(context, url, filePath);
                    }
                }
                if (downloaded) {
                    if (listPath == null) {
                        listPath = new ArrayList<>();
                    }
                    listPath.add(filePath);
                }
            }
        }

        // 필터 파싱
        if (listPath != null && !listPath.isEmpty()) {
            for (String path : listPath) {
                if (TextUtils.isEmpty(path)) continue;
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                String line;
                try {
                    inputStream = new FileInputStream(path);
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    boolean isAdguard = false;
                    int lineCount = 0;
                    // lineCount stops at 10, so the isAdguard tests below look only at the first
                    // nine lines.
                    while ((line = bufferedReader.readLine()) != null) {
                        if (lineCount < 10) {
                            lineCount++;
                        }
                        int lineLen = line.length();
                        // Lines of up to two characters are never rules, but may still carry the
                        // isAdguard marker.
                        if (lineLen < 3) {
                            if (lineCount < 10 && !isAdguard) {
                                isAdguard = line.contains("Adguard");
                            }
                            continue;
                        }
                        char ch = line.charAt(0);
                        // 예외, 주석, 스크립트 규칙
                        if (ch == '@' || ch == '[' || ch == '!' || ch == '$' ||
                                ch == '%' || line.startsWith("#%#")) {
                            if (lineCount < 10 && !isAdguard) {
                                isAdguard = line.contains("Adguard");
                            }
                            // Popup domain lists are the only option-only lines kept, and they are
                            // collected even in pending loads.
                            if (line.startsWith("$popup,third-party,domain=")) {
                                parsePopupOptions(line);
                            }
                            continue;
                        }
                        // These patterns are never loaded, so the resources they name are not
                        // blocked by any filter list.
                        if (line.startsWith("/jquery.min.js") || line.equals("||imasdk.googleapis.com^")
                                || line.contains("youtube.com") || line.contains("platform.twitter.com")
                                || line.contains("ssl.pstatic.net/adimg3.search/adpost/js/")) {
                            continue;
                        }
                        // Any line containing # is treated as cosmetic and never reaches the
                        // network rule code; only ## with at least one character after it produces
                        // a rule.
                        int sharpPos = line.indexOf("#");
                        if (sharpPos != -1) {
                            if (sharpPos + 2 < lineLen && line.startsWith("#", sharpPos + 1)) {
                                // A domain prefix not starting with ~ makes an element-hiding rule
                                // per domain; a global ## rule or one prefixed by ~domains becomes
                                // a class, id or attribute rule instead. Lines with the listed
                                // pseudo-classes or combinators are skipped on both paths.
                                if (sharpPos != 0 && ch != '~') {
                                    // 엘리먼트 숨김 규칙 : 도메인##규칙
                                    if (!isPending && !line.contains(":has") && !line.contains(":upward")
                                            && !line.contains(":contains")) {
                                        addEleHideRule(line, sharpPos, isAdguard);
                                    }
                                } else if (!line.contains(">") && !line.contains("+") &&
                                        !line.contains(":not") && !line.contains(":has")
                                        && !line.contains(":upward")
                                        && !line.contains(":contains")) {
                                    // 스타일 규칙 : ##규칙
                                    addCssRule(line, sharpPos, isAdguard);
                                }
                            }
                            continue;
                        }
                        // Pending loads skip network rules entirely, and lines containing + are
                        // dropped from here on.
                        if (isPending || line.contains("+")) continue;

                        // || rules are host-anchored and go to the host-keyed sets; they are the
                        // only network rules read from lists flagged isAdguard.
                        if (line.startsWith("||")) {
                            // 주소 or 와일드 카드 : ||도메인.com^
                            addDomainRule(line, isAdguard);
                            continue;
                        }
                        if (isAdguard) continue;
                        // Remaining lines are kept when they start like a URL fragment: one of
                        // these punctuation marks, a digit, ://, :8080/, or a / with no backslash
                        // anywhere after it, which leaves out patterns with escapes.
                        if (ch == '&' || ch == '-' || ch == '.' || ch == ';' ||
                                ch == '=' || ch == '?' || ch == '_' ||
                                line.startsWith("://") || line.startsWith(":8080/")
                                || (ch >= '0' && ch <= '9')) {
                            addResItem(line);
                        } else if (ch == '/' && line.indexOf("\\", 1) == -1) {
                            addResItem(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both readers are closed even after a parse error, each in its own try.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 필터 적용
        cancelled = true;
        // cancelled was set true just before, so lookups see no rules at all rather than a
        // half-swapped mix while these assignments run.
        if (!isPending) {
            eleHideRules = pendingEleHideRules;
            blockRules = pendingBlockRules;
            thirdPartyBlockRules = pendingThirdPartyBlockRules;
            popupBlockRules = pendingPopupBlockRules;
            popupThirdPartyBlockRules = pendingPopupThirdPartyBlockRules;
            genericBlockRules = pendingGenericBlockRules;
            thirdPartyGenericRules = pendingThirdPartyGenericRules;
            popupDomains = pendingPopupDomains;
            pendingEleHideRules = null;
            pendingBlockRules = null;
            pendingThirdPartyBlockRules = null;
            pendingPopupBlockRules = null;
            pendingPopupThirdPartyBlockRules = null;
            pendingGenericBlockRules = null;
            pendingThirdPartyGenericRules = null;
            pendingPopupDomains = null;
        }
        // The cosmetic class, id and attribute sets are published in both modes.
        classNames = pendingClassNames;
        idNames = pendingIdNames;
        classRules = pendingClassRules;
        idRules = pendingIdRules;
        expRules = pendingExpRules;
        pendingClassNames = null;
        pendingIdNames = null;
        pendingClassRules = null;
        pendingIdRules = null;
        pendingExpRules = null;
        // 규칙이 하나라도 있으면 차단 동작
        boolean notify;
        // Lookups are re-enabled only when some rule set exists; with none, cancelled stays true
        // and no callback is made.
        if (eleHideRules == null && blockRules == null && thirdPartyBlockRules == null && popupBlockRules == null
                && popupThirdPartyBlockRules == null && genericBlockRules == null && thirdPartyGenericRules == null
                && popupDomains == null && classNames == null && idNames == null
                && classRules == null && idRules == null && expRules == null) {
            cancelled = true;
            notify = false;
        } else {
            cancelled = false;
            notify = true;
        }

        // 리소스 해제
        docs = null;
        // Cached selectors and scanned documents were built from the old rules, so they are
        // dropped together with docs.
        eleCache = null;
        noMatchCache = null;

        // 문서 파싱 규칙 존재 여부
        hasRules = (classNames != null && !classNames.isEmpty())
                || (idNames != null && !idNames.isEmpty())
                || (classRules != null && !classRules.isEmpty())
                || (idRules != null && !idRules.isEmpty())
                || (expRules != null && !expRules.isEmpty());

        // filterLoading is cleared before the callback, so the listener may start another load.
        filterLoading = false;
        if (notify && listener != null) {
            listener.onFilterLoaded();
        }
    }

    /**
     * Collects domains from a line that starts with the 26-character $popup,third-party,domain=
     * prefix, splitting items at | or, once no | remains, at commas. Each item goes through
     * MainUtil.getDomain, loses a trailing *, and is added once to pendingPopupDomains; an
     * exception ends the line.
     */
    public final void parsePopupOptions(String line) {
        int start = 26;
        while (line != null) {
            try {
                int end = line.indexOf("|", start);
                if (end == -1) {
                    end = line.indexOf(",", start);
                }
                String item;
                if (end == -1) {
                    // 끝
                    item = line.substring(start);
                    line = null;
                } else {
                    item = line.substring(start, end);
                    start = end + 1;
                }

                String subDomain = MainUtil.getDomain(item);
                if (!TextUtils.isEmpty(subDomain)) {
                    if (subDomain.endsWith("*")) {
                        subDomain = subDomain.substring(0, subDomain.length() - 1);
                    }
                    if (!TextUtils.isEmpty(subDomain)) {
                        if (pendingPopupDomains == null) {
                            pendingPopupDomains = new ArrayList<>();
                            pendingPopupDomains.add(subDomain);
                        } else if (!pendingPopupDomains.contains(subDomain)) {
                            pendingPopupDomains.add(subDomain);
                        }
                    }
                }
            } catch (Exception e) {
                line = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one domain##selector line to pendingEleHideRules: for each domain before ##, finds the
     * EleItem for that exact domain in its hostKey bucket and appends the selector, or creates the
     * item and the bucket.
     */
    public final void addEleHideRule(String item, int sharpPos, boolean isAdguard) {
        // With isAdguard a trailing {...} style block is cut off, and an unclosed block drops the
        // rule.
        if (isAdguard) {
            item = stripStyleBlock(item);
            if (TextUtils.isEmpty(item)) return;
        }

        List<String> domains = parseDomainList(item, sharpPos, false);
        if (domains == null || domains.isEmpty()) return;
        String value = item.substring(sharpPos + 2);
        if (TextUtils.isEmpty(value)) return;
        for (String domain : domains) {
            if (TextUtils.isEmpty(domain)) continue;
            // Domains without a usable key are skipped.
            int domainKey = hostKey(domain, false);
            if (domainKey == -1) continue;
            List<EleItem> rules = null;
            EleItem rule = null;
            if (pendingEleHideRules == null) {
                pendingEleHideRules = new SparseArray<>();
            } else {
                try {
                    rules = pendingEleHideRules.get(domainKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rules != null) {
                    for (EleItem ruleItem : rules) {
                        if (ruleItem == null) continue;
                        if (domain.equals(ruleItem.domain)) {
                            rule = ruleItem;
                            break;
                        }
                    }
                }
            }
            // Quotes are normalised before the duplicate check, so a selector written with single
            // quotes counts as the same as one written with double quotes.
            value = value.replaceAll("'", "\"");
            if (rule == null) {
                rule = new EleItem();
                rule.domain = domain;
                rule.selector = value;
                if (rules == null) {
                    rules = new ArrayList<>();
                    rules.add(rule);
                    pendingEleHideRules.put(domainKey, rules);
                } else {
                    rules.add(rule);
                }
            } else {
                // 중복 방지
                int valuePos = rule.selector.indexOf(value);
                // Only the first occurrence is tested, and it counts as a duplicate only when it
                // is a whole comma-separated item. Example: existing "a,b" plus "b" finds valuePos
                // 2 with ',' before it, and 2 + 1 = 3 equals the length, so nothing is added.
                if (valuePos == 0) {
                    int selectorLen = rule.selector.length();
                    int valueLen = value.length();
                    if (selectorLen == valueLen || (selectorLen > valueLen && rule.selector.startsWith(",", valueLen))) {
                        continue;
                    }
                } else if (valuePos > 0 && rule.selector.startsWith(",", valuePos - 1)) {
                    int selectorLen = rule.selector.length();
                    int valueLen = value.length();
                    if (selectorLen == valuePos + valueLen || (selectorLen > valuePos + valueLen && rule.selector.startsWith(",", valuePos + valueLen))) {
                        continue;
                    }
                }
                // Otherwise the selector joins that domain's list after a comma.
                rule.selector = rule.selector + "," + value;
            }
        }
    }

    /**
     * Turns a global ## rule, or one with a leading ~domain list, into a cosmetic rule for
     * document scanning. Without a [ only the #id and .class forms are kept; with one, an ExpItem
     * is built from up to two bracketed attributes and an optional tag before the first bracket.
     * The prefix domains go into NorItem.domains or ExpItem.excludeSuffixes, where they suppress
     * the rule for document URLs ending with them.
     */
    public final void addCssRule(String line, int sharpPos, boolean isAdguard) {
        if (!enabled) return;

        String item;
        if (isAdguard) {
            item = stripStyleBlock(line);
            if (TextUtils.isEmpty(item)) return;
        } else {
            item = line;
        }

        // 도메인 파싱
        List<String> domains = null;
        // Only lines starting with ~ reach here with sharpPos above 0, since other prefixed lines
        // became element-hiding rules.
        if (sharpPos > 0) {
            domains = parseDomainList(item, sharpPos, true);
            if (domains == null || domains.isEmpty()) {
                return;
            }
        }

        // class or id
        int rulePos = sharpPos + 2;
        // Example ##.ad-box: rulePos is 2, no bracket follows, and the text after the dot, ad-box,
        // becomes a global class name; a selector such as ##div.ad matches neither prefix and is
        // dropped.
        int attrStart = item.indexOf("[", rulePos);
        if (attrStart == -1) {
            if (item.startsWith("#", rulePos)) {
                // id명 필터
                String value = item.substring(rulePos + 1);
                if (domains != null && !domains.isEmpty()) {
                    NorItem addItem = new NorItem();
                    addItem.domains = (ArrayList<String>) domains;
                    addItem.selector = value;
                    if (pendingIdRules == null) {
                        pendingIdRules = new ArrayList<>();
                    }
                    pendingIdRules.add(addItem);
                } else {
                    if (pendingIdNames == null) {
                        pendingIdNames = new ArrayList<>();
                        pendingIdNames.add(value);
                    } else if (!pendingIdNames.contains(value)) {
                        pendingIdNames.add(value);
                    }
                }
                return;
            }
            if (item.startsWith(".", rulePos)) {
                // class명 필터
                String value = item.substring(rulePos + 1);
                if (domains != null && !domains.isEmpty()) {
                    NorItem addItem = new NorItem();
                    addItem.domains = (ArrayList<String>) domains;
                    addItem.selector = value;
                    if (pendingClassRules == null) {
                        pendingClassRules = new ArrayList<>();
                    }
                    pendingClassRules.add(addItem);
                } else {
                    if (pendingClassNames == null) {
                        pendingClassNames = new ArrayList<>();
                        pendingClassNames.add(value);
                    } else if (!pendingClassNames.contains(value)) {
                        pendingClassNames.add(value);
                    }
                }
            }
            return;
        }

        // 첫번째 속성
        int nameStart = attrStart + 1;
        int attrEnd = item.indexOf("]", nameStart);
        if (attrEnd == -1) return;
        ExpItem newExpItem = new ExpItem();
        // The character before = picks attrOp: 1 for ^=, 2 for $=, 3 for *=, otherwise 4 for a
        // plain =; a bracket without = gets attrOp 0 below.
        int eqPos = item.indexOf("=", nameStart);
        if (eqPos != -1) {
            int opPos = eqPos - 1;
            if (opPos > nameStart && eqPos < attrEnd) {
                char opChar = item.charAt(opPos);
                if (opChar == '^') {
                    // ^= 시작 일치
                    newExpItem.attrName = item.substring(nameStart, opPos);
                    newExpItem.attrOp = 1;
                } else if (opChar == '$') {
                    // $= 끝 일치
                    newExpItem.attrName = item.substring(nameStart, opPos);
                    newExpItem.attrOp = 2;
                } else if (opChar == '*') {
                    // *= 포함
                    newExpItem.attrName = item.substring(nameStart, opPos);
                    newExpItem.attrOp = 3;
                } else {
                    // = 완전 일치
                    newExpItem.attrName = item.substring(nameStart, eqPos);
                    newExpItem.attrOp = 4;
                }
            }
        }
        if (eqPos == -1) {
            // A bare attribute such as [hidden] or ["hidden"] keeps only its name, quotes removed.
            if (item.startsWith("\"", nameStart)) {
                nameStart++;
            }
            int nameEnd = attrEnd - 1;
            if (!item.startsWith("\"", nameEnd)) {
                nameEnd = attrEnd;
            }
            if (nameStart < nameEnd) {
                newExpItem.attrName = item.substring(nameStart, nameEnd);
                newExpItem.attrOp = 0;
            }
        } else {
            // Quotes around the value are stripped. Example ##div[class*="ad_"]: nameStart is 6
            // and eqPos 12 with * before it, giving attrName class and attrOp 3; the value between
            // the quotes is ad_, and the text between ## and the bracket, div, becomes the tag.
            int valueStart = eqPos + 1;
            if (valueStart < attrEnd) {
                if (item.startsWith("\"", valueStart)) {
                    valueStart++;
                }
                int valueEnd = attrEnd - 1;
                if (!item.startsWith("\"", valueEnd)) {
                    valueEnd = attrEnd;
                }
                if (valueStart < valueEnd) {
                    newExpItem.attrValue = item.substring(valueStart, valueEnd);
                }
            }
        }
        // 두번째 속성
        int attrStart2 = item.indexOf("[", attrEnd + 1);
        // A second bracket is parsed the same way into the fields ending in 2; any further
        // brackets are ignored.
        if (attrStart2 != -1) {
            int nameStart2 = attrStart2 + 1;
            int attrEnd2 = item.indexOf("]", nameStart2);
            if (attrEnd2 != -1) {
                int eqPos2 = item.indexOf("=", nameStart2);
                if (eqPos2 != -1) {
                    int opPos = eqPos2 - 1;
                    if (opPos > nameStart2 && eqPos2 < attrEnd2) {
                        char opChar = item.charAt(opPos);
                        if (opChar == '^') {
                            newExpItem.attrName2 = item.substring(nameStart2, opPos);
                            newExpItem.attrOp2 = 1;
                        } else if (opChar == '$') {
                            newExpItem.attrName2 = item.substring(nameStart2, opPos);
                            newExpItem.attrOp2 = 2;
                        } else if (opChar == '*') {
                            newExpItem.attrName2 = item.substring(nameStart2, opPos);
                            newExpItem.attrOp2 = 3;
                        } else {
                            newExpItem.attrName2 = item.substring(nameStart2, eqPos2);
                            newExpItem.attrOp2 = 4;
                        }
                    }
                }
                if (eqPos2 == -1) {
                    if (item.startsWith("\"", nameStart2)) {
                        nameStart2++;
                    }
                    int nameEnd2 = attrEnd2;
                    if (item.startsWith("\"", attrEnd2 - 1)) {
                        nameEnd2 = attrEnd2 - 1;
                    }
                    if (nameStart2 < nameEnd2) {
                        newExpItem.attrName2 = item.substring(nameStart2, nameEnd2);
                        newExpItem.attrOp2 = 0;
                    }
                } else {
                    int valueStart2 = eqPos2 + 1;
                    if (valueStart2 < attrEnd2) {
                        if (item.startsWith("\"", valueStart2)) {
                            valueStart2++;
                        }
                        int valueEnd2 = attrEnd2;
                        if (item.startsWith("\"", attrEnd2 - 1)) {
                            valueEnd2 = attrEnd2 - 1;
                        }
                        if (valueStart2 < valueEnd2) {
                            newExpItem.attrValue2 = item.substring(valueStart2, valueEnd2);
                        }
                    }
                }
            }
        }
        // Null for a global rule, which then applies on every document URL.
        newExpItem.excludeSuffixes = (ArrayList<String>) domains;
        // 태그 이름
        if (rulePos < attrStart) {
            // The text between "##" and '[' is the tag name.
            newExpItem.tag = item.substring(rulePos, attrStart);
        }
        if (pendingExpRules == null) {
            pendingExpRules = new ArrayList<>();
        }
        pendingExpRules.add(newExpItem);
    }

    /**
     * Splits the text before sharpPos on commas and normalises each entry with MainUtil.getDomain,
     * dropping empty results; returns null when none remain. With isSub a leading ~ is removed, so
     * plain and negated domains end up in the same list.
     */
    public final List<String> parseDomainList(String line, int sharpPos, boolean isSub) {
        String domainText = line.substring(0, sharpPos);
        ArrayList<String> result = null;
        if (!TextUtils.isEmpty(domainText)) {
            if (!isSub) {
                String[] items = domainText.split(",");
                if (items != null) {
                    for (String item : items) {
                        if (item == null) continue;
                        String domain = MainUtil.getDomain(item.trim());
                        if (TextUtils.isEmpty(domain)) continue;
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(domain);
                    }
                } else {
                    String domain = MainUtil.getDomain(domainText);
                    if (TextUtils.isEmpty(domain)) return null;
                    result = new ArrayList<>();
                    result.add(domain);
                }
            } else {
                // ~ 예외 도메인도 함께 등록
                String[] items = domainText.split(",");
                if (items != null) {
                    for (String item : items) {
                        if (item == null) continue;
                        String domain = MainUtil.getDomain(item.trim());
                        if (TextUtils.isEmpty(domain)) continue;
                        if (domain.startsWith("~")) {
                            domain = domain.substring(1);
                            if (TextUtils.isEmpty(domain)) continue;
                        }
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(domain);
                    }
                } else {
                    String domain = MainUtil.getDomain(domainText);
                    if (TextUtils.isEmpty(domain)) return null;
                    if (domain.startsWith("~")) {
                        domain = domain.substring(1);
                        if (TextUtils.isEmpty(domain)) return null;
                    }
                    result = new ArrayList<>();
                    result.add(domain);
                }
            }
        }
        return result;
    }

    /**
     * Parses a rule without a leading || into a ResItem for the generic lists: the options after
     * the last $, an optional host before the first ^, and the remaining pattern split on * into
     * ordered parts. Third-party rules go to pendingThirdPartyGenericRules, all others to
     * pendingGenericBlockRules, and any exception drops the line.
     */
    public final void addResItem(String item) {
        try {
            // 옵션
            int optionPos = item.lastIndexOf("$");
            String domainOption = null;
            boolean firstPartyOnly = false;
            boolean isThird = false;
            boolean hasDomains = false;
            boolean onlyScript = false;
            if (optionPos != -1) {
                String optionText = item.substring(optionPos + 1);
                if (!TextUtils.isEmpty(optionText)) {
                    // A rule whose only option is script is kept unless Compress.isExcludedScript
                    // rejects one of its parts, which drops the whole rule.
                    if (optionText.equals("script")) {
                        onlyScript = true;
                    } else {
                        // ~third-party is tested first because its text also contains third-party.
                        if (optionText.contains("~third-party")) {
                            firstPartyOnly = true;
                        } else if (optionText.contains("third-party")) {
                            isThird = true;
                        }
                        // Everything after domain= is taken as the domain list, so any option
                        // written after it becomes part of that list.
                        int domainPos = optionText.indexOf("domain=");
                        if (domainPos != -1) {
                            domainPos = domainPos + 7;
                            domainOption = optionText.substring(domainPos);
                            if (!TextUtils.isEmpty(domainOption)) {
                                hasDomains = true;
                            }
                        }
                    }
                }
            }

            // 리소스 차단 구조체 생성 및 설정
            ResItem newItem = new ResItem();
            newItem.firstPartyOnly = firstPartyOnly;

            String pattern = null;
            if (optionPos != -1) {
                item = item.substring(0, optionPos);
            }
            // 도메인
            int sepPos = item.indexOf("^");
            // Text before the first ^ becomes the host, and anchored marks that a pattern follows
            // the separator. Example ads.ex.com^banner gives host ads.ex.com and pattern banner;
            // without a ^ the whole line is the pattern.
            if (sepPos != -1) {
                newItem.host = item.substring(0, sepPos);
                if (sepPos + 1 < item.length()) {
                    newItem.anchored = true;
                    pattern = item.substring(sepPos + 1);
                }
            } else {
                pattern = item;
            }
            // A leading * lets the first part start anywhere; a trailing ^ needs a boundary after
            // the match, a trailing | needs the URL to end there, and a trailing * is simply
            // dropped.
            if (!TextUtils.isEmpty(pattern)) {
                if (pattern.startsWith("*")) {
                    newItem.startWildcard = true;
                    pattern = pattern.substring(1);
                }
                if (pattern.endsWith("^")) {
                    newItem.endSeparator = true;
                    pattern = pattern.substring(0, pattern.length() - 1);
                } else if (pattern.endsWith("|")) {
                    newItem.endAnchor = true;
                    pattern = pattern.substring(0, pattern.length() - 1);
                } else if (pattern.endsWith("*")) {
                    pattern = pattern.substring(0, pattern.length() - 1);
                }
                if (!TextUtils.isEmpty(pattern)) {
                    ArrayList<String> list = new ArrayList<>();
                    int sPos = pattern.indexOf("*");
                    while (sPos > 0 && sPos + 1 < pattern.length()) {
                        String part = pattern.substring(0, sPos);
                        if (onlyScript && Compress.isExcludedScript(part, true, true)) {
                            return;
                        }
                        list.add(part);
                        pattern = pattern.substring(sPos + 1);
                        sPos = pattern.indexOf("*");
                    }
                    if (!TextUtils.isEmpty(pattern)) {
                        if (onlyScript && Compress.isExcludedScript(pattern, true, true)) {
                            return;
                        }
                        list.add(pattern);
                    }
                    if (!list.isEmpty()) {
                        newItem.parts = list;
                    }
                }
            }

            // 커스텀 도메인
            if (hasDomains) {
                // Domains separated by | are split into include and exclude lists, a ~ prefix
                // marking exclusion. Example a.com|~b.a.com gives include [a.com] and exclude
                // [b.a.com]. Both lists are set whenever a domain option exists, so a rule with
                // only exclusions carries an empty include list.
                int barPos = domainOption.indexOf("|");
                ArrayList<String> include = new ArrayList<>();
                ArrayList<String> exclude = new ArrayList<>();
                if (barPos != -1) {
                    String domain = domainOption.substring(0, barPos);
                    if (domain.startsWith("~")) {
                        exclude.add(domain.substring(1));
                    } else {
                        include.add(domain);
                    }
                    domainOption = domainOption.substring(barPos + 1);
                    while (domainOption != null) {
                        int domainPos = domainOption.indexOf("|");
                        if (domainPos != -1) {
                            domain = domainOption.substring(0, domainPos);
                            if (domain.startsWith("~")) {
                                exclude.add(domain.substring(1));
                            } else {
                                include.add(domain);
                            }
                            domainOption = domainOption.substring(domainPos + 1);
                        } else {
                            if (domainOption.startsWith("~")) {
                                exclude.add(domainOption.substring(1));
                            } else {
                                include.add(domainOption);
                            }
                            domainOption = null;
                        }
                    }
                } else if (domainOption.startsWith("~")) {
                    exclude.add(domainOption.substring(1));
                } else {
                    include.add(domainOption);
                }
                newItem.includeDomains = include;
                newItem.excludeDomains = exclude;
            }

            // Only the third-party option chooses between the two generic lists; ~third-party
            // rules land in the general list with firstPartyOnly set.
            if (isThird) {
                if (pendingThirdPartyGenericRules == null) {
                    pendingThirdPartyGenericRules = new ArrayList<>();
                }
                pendingThirdPartyGenericRules.add(newItem);
            } else {
                if (pendingGenericBlockRules == null) {
                    pendingGenericBlockRules = new ArrayList<>();
                }
                pendingGenericBlockRules.add(newItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a ||host rule into a ResItem and files it in one of four host-keyed pending sets,
     * chosen by the popup and third-party options and keyed by hostKey of its host. The host is
     * cut at the first ^ or /, or at a * that comes before both; a trailing * makes the host test
     * a contains test and an inner * splits off a hostTail. What follows the host becomes ordered
     * parts, as in addResItem.
     */
    public final void addDomainRule(String line, boolean isAdguard) {
        try {
            String rule = line.substring(2);
            if (TextUtils.isEmpty(rule)) return;
            // 옵션
            int optionPos = rule.lastIndexOf("$");
            String domainOption = null;
            boolean isPopup = false;
            boolean firstPartyOnly = false;
            boolean isThird = false;
            boolean hasDomains = false;
            if (optionPos != -1) {
                String optionText = rule.substring(optionPos + 1);
                if (!TextUtils.isEmpty(optionText)) {
                    // popup is a plain substring test, independent of the party options.
                    isPopup = optionText.contains("popup");
                    if (optionText.contains("~third-party")) {
                        firstPartyOnly = true;
                    } else if (optionText.contains("third-party")) {
                        isThird = true;
                    }
                    int domainPos = optionText.indexOf("domain=");
                    if (domainPos != -1) {
                        domainPos = domainPos + 7;
                        domainOption = optionText.substring(domainPos);
                        if (!TextUtils.isEmpty(domainOption)) {
                            hasDomains = true;
                        }
                    }
                    // Adguard 필터는 지원하는 옵션만 허용
                    if (isAdguard) {
                        // For lists flagged isAdguard, an empty option or one not starting with a
                        // supported name drops the rule. Example: $third-party,image is dropped
                        // because image is not among the supported names.
                        String[] options = optionText.split(",");
                        if (options != null) {
                            for (String option : options) {
                                if (TextUtils.isEmpty(option)) {
                                    return;
                                }
                                if (!option.startsWith("popup") && !option.startsWith("third-party")
                                        && !option.startsWith("~third-party") && !option.startsWith("domain")
                                        && !option.startsWith("all") && !option.startsWith("script") && !option.startsWith("~script")
                                        && !option.startsWith("object") && !option.startsWith("~object")
                                        && !option.startsWith("document") && !option.startsWith("xmlhttprequest")) {
                                    return;
                                }
                            }
                        } else if (!isPopup && !firstPartyOnly && !isThird && !hasDomains) {
                            return;
                        }
                    }
                }
            }

            ResItem newItem = new ResItem();
            newItem.firstPartyOnly = firstPartyOnly;
            if (optionPos != -1) {
                newItem.host = rule.substring(0, optionPos);
            } else {
                newItem.host = rule;
            }
            int sepPos = newItem.host.indexOf("^");
            int slashPos = newItem.host.indexOf("/");
            int starPos = newItem.host.indexOf("*");
            String pattern;
            // This branch needs both ^ and / present after the *, since a missing one makes
            // Math.min return -1. Example ads*.ex.com^/x gives host ads and pattern *.ex.com^/x.
            if (starPos > 0 && starPos == Math.min(starPos, Math.min(sepPos, slashPos))) {
                pattern = newItem.host.substring(starPos);
                newItem.host = newItem.host.substring(0, starPos);
            } else {
                // 호스트 끝 위치
                int hostEnd;
                boolean isSeparator;
                // hostEnd is whichever of ^ and / comes first; ending at ^ sets hostSuffix so the
                // request host or domain may end with the host, while ending at / or at neither
                // needs equality. Example ex.com^ gives host ex.com with hostSuffix, and
                // ex.com/ads/ gives host ex.com, pattern ads/ and an exact host test.
                if (sepPos != -1 && slashPos != -1) {
                    if (sepPos >= slashPos) {
                        hostEnd = slashPos;
                        isSeparator = false;
                    } else {
                        hostEnd = sepPos;
                        isSeparator = true;
                    }
                } else if (sepPos == -1) {
                    hostEnd = slashPos;
                    isSeparator = false;
                } else {
                    hostEnd = sepPos;
                    isSeparator = true;
                }
                if (hostEnd != -1) {
                    newItem.hostSuffix = isSeparator;
                    pattern = newItem.host.substring(hostEnd + 1);
                    newItem.host = newItem.host.substring(0, hostEnd);
                } else {
                    pattern = null;
                }
                // A trailing * turns the host test into contains, and matchHostRules then searches
                // parts from the URL start.
                if (newItem.host.endsWith("*")) {
                    newItem.hostContains = true;
                    String host = newItem.host;
                    newItem.host = host.substring(0, host.length() - 1);
                }
                // An inner * splits the host: ad*.ex.com keeps ad as host and .ex.com as hostTail.
                int tailPos = newItem.host.indexOf("*");
                if (tailPos > 0) {
                    int tailStart = tailPos + 1;
                    if (tailStart < newItem.host.length()) {
                        newItem.hostTail = newItem.host.substring(tailStart);
                        newItem.host = newItem.host.substring(0, tailPos);
                    }
                }
            }
            // Rules are filed under the key of their stored host, so a host cut at * is keyed by
            // its leading text; a host with no usable key is dropped.
            int key = hostKey(newItem.host, false);
            if (key == -1) {
                return;
            }
            if (!TextUtils.isEmpty(pattern)) {
                if (pattern.startsWith("*")) {
                    newItem.startWildcard = true;
                    pattern = pattern.substring(1);
                }
                if (pattern.endsWith("^")) {
                    newItem.endSeparator = true;
                    pattern = pattern.substring(0, pattern.length() - 1);
                } else if (pattern.endsWith("|")) {
                    newItem.endAnchor = true;
                    pattern = pattern.substring(0, pattern.length() - 1);
                } else if (pattern.endsWith("*")) {
                    pattern = pattern.substring(0, pattern.length() - 1);
                }
                if (!TextUtils.isEmpty(pattern)) {
                    ArrayList<String> list = new ArrayList<>();
                    int sPos = pattern.indexOf("*");
                    while (sPos > 0 && sPos + 1 < pattern.length()) {
                        list.add(pattern.substring(0, sPos));
                        pattern = pattern.substring(sPos + 1);
                        sPos = pattern.indexOf("*");
                    }
                    if (!TextUtils.isEmpty(pattern)) {
                        list.add(pattern);
                    }
                    if (!list.isEmpty()) {
                        newItem.parts = list;
                    }
                }
            }

            // 커스텀 도메인
            if (hasDomains) {
                int barPos = domainOption.indexOf("|");
                ArrayList<String> include = new ArrayList<>();
                ArrayList<String> exclude = new ArrayList<>();
                if (barPos != -1) {
                    String domain = domainOption.substring(0, barPos);
                    if (domain.startsWith("~")) {
                        exclude.add(domain.substring(1));
                    } else {
                        include.add(domain);
                    }
                    domainOption = domainOption.substring(barPos + 1);
                    while (domainOption != null) {
                        int domainPos = domainOption.indexOf("|");
                        if (domainPos != -1) {
                            domain = domainOption.substring(0, domainPos);
                            if (domain.startsWith("~")) {
                                exclude.add(domain.substring(1));
                            } else {
                                include.add(domain);
                            }
                            domainOption = domainOption.substring(domainPos + 1);
                        } else {
                            if (domainOption.startsWith("~")) {
                                exclude.add(domainOption.substring(1));
                            } else {
                                include.add(domainOption);
                            }
                            domainOption = null;
                        }
                    }
                } else if (domainOption.startsWith("~")) {
                    exclude.add(domainOption.substring(1));
                } else {
                    include.add(domainOption);
                }
                newItem.includeDomains = include;
                newItem.excludeDomains = exclude;
            }

            // 팝업, 서드파티 여부에 따라 등록
            SparseArray<List<ResItem>> rules;
            // Popup rules go to the popup sets whether or not they are third-party; the rest are
            // split by the third-party option alone.
            if (isPopup) {
                if (isThird) {
                    if (pendingPopupThirdPartyBlockRules == null) {
                        pendingPopupThirdPartyBlockRules = new SparseArray<>();
                    }
                    rules = pendingPopupThirdPartyBlockRules;
                } else {
                    if (pendingPopupBlockRules == null) {
                        pendingPopupBlockRules = new SparseArray<>();
                    }
                    rules = pendingPopupBlockRules;
                }
            } else if (isThird) {
                if (pendingThirdPartyBlockRules == null) {
                    pendingThirdPartyBlockRules = new SparseArray<>();
                }
                rules = pendingThirdPartyBlockRules;
            } else {
                if (pendingBlockRules == null) {
                    pendingBlockRules = new SparseArray<>();
                }
                rules = pendingBlockRules;
            }
            List<ResItem> list;
            try {
                list = rules.get(key);
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
            // Each key's list grows in file order, and matchHostRules tries the rules in that
            // order.
            if (list == null) {
                ArrayList<ResItem> newList = new ArrayList<>();
                newList.add(newItem);
                rules.put(key, newList);
            } else {
                list.add(newItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any scan through resetState(true), disables lookups, and drops every live and pending
     * rule set, the per-host URL lists, the listener and the page-domain cache.
     */
    public final void clear() {
        resetState(true);
        cancelled = true;
        eleHideRules = null;
        blockRules = null;
        thirdPartyBlockRules = null;
        popupBlockRules = null;
        popupThirdPartyBlockRules = null;
        genericBlockRules = null;
        thirdPartyGenericRules = null;
        popupDomains = null;
        classNames = null;
        idNames = null;
        classRules = null;
        idRules = null;
        expRules = null;
        resetRules(false);
        domainSelectors = null;
        ready = false;
        listener = null;
        lastHost = null;
        lastDomain = null;
    }

    /**
     * Clears per-document scan state; isStop true also makes running scan loops end at their next
     * check, while false allows scanning again.
     */
    public final void resetState(boolean isStop) {
        stopped = isStop;
        posItems = null;                // 요소 위치 리스트
        seenClasses = null;             // 처리한 class명 리스트
        seenIds = null;                 // 처리한 id명 리스트
        attrNames = null;               // 처리한 속성 리스트
        attrPositions = null;           // 처리한 속성 위치 리스트
        pendingCss = null;              // 추가될 CSS 규칙 리스트
        currentDocUrl = null;           // 대상 웹사이트 URL
        currentTag = null;              // 파싱할 대상 요소 이름
        currentClass = null;            // class 값
        currentId = null;               // id 값
    }

    /**
     * Drops pending rule sets before a load; with isPending true the pending network and
     * element-hiding sets are left untouched and only the pending cosmetic lists are cleared.
     */
    public final void resetRules(boolean isPending) {
        if (!isPending) {
            pendingEleHideRules = null;
            pendingBlockRules = null;
            pendingThirdPartyBlockRules = null;
            pendingPopupBlockRules = null;
            pendingPopupThirdPartyBlockRules = null;
            pendingGenericBlockRules = null;
            pendingThirdPartyGenericRules = null;
            pendingPopupDomains = null;
        }
        pendingClassNames = null;
        pendingIdNames = null;
        pendingClassRules = null;
        pendingIdRules = null;
        pendingExpRules = null;
    }

    /**
     * Starts scanning the next queued document unless a DocTask is already running. Items are
     * taken from the head of parseQueue under lock, and onPostExecute calls back here when a task
     * finishes, so the queue drains one document at a time. If starting the task throws, including
     * OutOfMemoryError, the scan state is reset and the next item is tried at once.
     */
    public final void startNextParse() {
        // 파싱 중이면 종료
        if (docTask != null) {
            // The running task will call back here when done, so this call just returns.
            parsing = false;
            return;
        }
        if (parsing) return;
        parsing = true;

        ParseItem item = null;
        try {
            // Only the queue access is locked; parsing and docTask are plain fields.
            synchronized (lock) {
                // 리스트가 없으면 종료
                if (parseQueue == null || parseQueue.isEmpty()) {
                    parsing = false;
                    return;
                }
                item = parseQueue.get(0);
                parseQueue.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item == null) {
            parsing = false;
            return;
        }

        try {
            // The task owns the HTML string from here, and onPostExecute or onCancelled clears its
            // fields.
            docTask = new DocTask(this, item.domain, item.pageUrl, item.html);
            docTask.execute();

            parsing = false;
            return;
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed start resets scan state and moves straight on to the next item, so one bad
        // document does not stall the queue.
        resetState(false);
        docTask = null;

        parsing = false;
        startNextParse();
    }

    /**
     * Sends the selectors found in the current document to the listener as scripts that add a
     * style element hiding them with display:none !important. pendingCss is taken and nulled
     * first, so selectors found afterwards start a new batch. Many selectors are packed into
     * several scripts of at most 1600 selector characters each.
     */
    public final void flushCss(String pageUrl) {
        try {
            ArrayList<String> values = pendingCss;
            pendingCss = null;
            if (values == null || values.isEmpty()) return;
            // A single selector goes out alone, without any length limit.
            if (values.size() == 1) {
                StringBuilder builder = new StringBuilder();
                builder.append("if(document.head){");
                builder.append("var ele=document.createElement('style');");
                builder.append("ele.innerText='");
                builder.append(escapeJsString(values.get(0)));
                builder.append("{display:none !important;}';");
                builder.append("document.head.appendChild(ele);}");
                WebCleanListener listener = this.listener;
                if (listener != null) {
                    listener.onHideScript(pageUrl, builder.toString());
                }
                return;
            }
            // 스크립트 하나의 최대 길이
            final int LIMIT_MAX = 1600;
            int pendingLen = 0;
            StringBuilder pendingBuilder = null;
            for (String item : values) {
                if (TextUtils.isEmpty(item)) continue;
                // Starts a new script when this selector plus its comma would pass the limit.
                // Example with three 700-character selectors: 700, then 700 + 700 + 1 = 1401 fits,
                // then 1401 + 700 + 1 = 2102 does not, so the first two go out together and the
                // third opens a new batch.
                if (pendingLen + item.length() + 1 > LIMIT_MAX) {
                    if (pendingBuilder != null) {
                        String pendingText = pendingBuilder.toString();
                        if (!TextUtils.isEmpty(pendingText)) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("if(document.head){");
                            builder.append("var ele=document.createElement('style');");
                            builder.append("ele.innerText='");
                            builder.append(escapeJsString(pendingText));
                            builder.append("{display:none !important;}';");
                            builder.append("document.head.appendChild(ele);}");
                            WebCleanListener listener = this.listener;
                            if (listener != null) {
                                listener.onHideScript(pageUrl, builder.toString());
                            }
                        }
                    }
                    pendingBuilder = null;
                    pendingLen = 0;
                }
                if (pendingBuilder == null) {
                    pendingBuilder = new StringBuilder();
                } else {
                    pendingBuilder.append(",");
                    pendingLen++;
                }
                pendingBuilder.append(item);
                pendingLen += item.length();
            }
            if (pendingBuilder == null) return;
            String result = pendingBuilder.toString();
            if (TextUtils.isEmpty(result)) return;
            StringBuilder builder = new StringBuilder();
            builder.append("if(document.head){");
            builder.append("var ele=document.createElement('style');");
            builder.append("ele.innerText='");
            builder.append(escapeJsString(result));
            builder.append("{display:none !important;}';");
            builder.append("document.head.appendChild(ele);}");
            WebCleanListener listener = this.listener;
            if (listener != null) {
                listener.onHideScript(pageUrl, builder.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String escapeJsString(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '<') {
                sb.append("\\x3c");
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds a URL to the list kept for a page host, ignoring empty input and duplicates;
     * getDomainSelectors reads it back by the host of the page URL.
     */
    public final void addDomainSelector(String domain, String value) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(value)) return;
        List<String> values = null;
        try {
            if (domainSelectors == null) {
                domainSelectors = new HashMap<>();
            } else {
                values = domainSelectors.get(domain);
                if (values != null && !values.isEmpty() && values.contains(value)) return;
            }
            if (values == null) {
                values = new ArrayList<>();
            }
            values.add(value);
            domainSelectors.put(domain, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a selector found while scanning pageUrl in its DocItem and queues it in pendingCss
     * for flushCss. A selector already recorded for that page is neither stored nor queued again,
     * so each one is injected once per page. A new page entry beyond 20 pushes out the oldest one.
     */
    public final void recordDocResult(String pageUrl, String item) {
        try {
            List<String> docValues = null;
            if (docs != null) {
                for (DocItem docItem : docs) {
                    if (docItem == null) continue;
                    if (pageUrl.equals(docItem.url)) {
                        docValues = docItem.selectors;
                        break;
                    }
                }
            } else {
                docs = new ArrayList<>();
            }
            if (docValues == null) {
                ArrayList<String> newValues = new ArrayList<>();
                newValues.add(item);
                DocItem addItem = new DocItem();
                addItem.url = pageUrl;
                addItem.selectors = newValues;
                docs.add(addItem);
                // 최대 20건 유지
                if (docs.size() > 20) {
                    docs.remove(0);
                }
            } else if (!docValues.contains(item)) {
                docValues.add(item);
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (pendingCss == null) {
                pendingCss = new ArrayList<>();
            }
            pendingCss.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects short samples for a scanned page's DocItem: the last ten characters of domain, or
     * all of it when shorter, each added once. When a call finds more than five samples stored,
     * the item is marked finished and its samples dropped, after which isDocFinished makes DocTask
     * skip that page. Example: after six distinct samples the next call sets finished.
     */
    public final void appendDocSample(String domain, String pageUrl) {
        if (docs == null) return;
        try {
            for (DocItem item : docs) {
                if (item == null) continue;
                if (pageUrl.equals(item.url)) {
                    // 샘플 수집이 끝난 상태
                    if (item.finished) return;

                    if (domain == null) return;
                    int len = domain.length();
                    if (len == 0) return;
                    String text;
                    if (len <= 10) {
                        text = domain;
                    } else {
                        text = domain.substring(len - 10);
                    }

                    if (item.samples == null) {
                        item.samples = new ArrayList<>();
                        item.samples.add(text);
                    } else {
                        if (item.samples.size() > 5) {
                            item.finished = true;
                            item.samples = null;
                        } else {
                            if (!item.samples.contains(text)) {
                                item.samples.add(text);
                            }
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one URL from a host's list, drops the host when its list empties, then clears cached
     * hide results for that key through removeEleCache.
     */
    public final void removeDomainSelector(String domain, String value) {
        try {
            if (domainSelectors == null || domainSelectors.isEmpty()) return;
            if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(value)) return;
            List<String> values = domainSelectors.get(domain);
            if (values == null || values.isEmpty()) return;
            values.remove(value);
            if (values.isEmpty()) {
                domainSelectors.remove(domain);
            } else {
                domainSelectors.put(domain, values);
            }
            // 캐시에 등록된 결과 제거
            removeEleCache(domain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a domain from the host of eventUrl and removes cached results keyed by exactly that
     * text from noMatchCache and eleCache, so getHideSelectors recomputes them on the next call
     * for that key.
     */
    public final void removeEleCache(String eventUrl) {
        String domain = MainUtil.getDomain(MainUtil.getHost(eventUrl, true));
        if (TextUtils.isEmpty(domain)) return;

        // 이전 숨김 처리 결과 제거
        try {
            if (noMatchCache != null && !noMatchCache.isEmpty()) {
                noMatchCache.remove(domain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 이전 숨김 처리 결과 제거
        try {
            if (eleCache == null || eleCache.isEmpty()) return;
            ArrayList<EleItem> targetList = null;
            for (EleItem item : eleCache) {
                if (item == null) continue;
                if (domain.equals(item.domain)) continue;
                if (targetList == null) {
                    targetList = new ArrayList<>();
                }
                targetList.add(item);
            }
            // The filtered copy replaces the list, and is null when no entry is left.
            eleCache = targetList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the comma-joined CSS selector list for a host in a fixed order: src selectors for the
     * host's stored URLs, a fixed list for hosts passing isYoutube, the element-hiding rule for
     * the host, the first matching siteSelectors row, built-in lists for video sites and one host
     * pattern, and, only with generalEnabled, host-prefix and user lists. Most fixed lists end the
     * method with return, so later sources are not added. Returns null when nothing was collected.
     */
    public final String getCosmeticSelectors(String pageUrl, String host) {
        if (TextUtils.isEmpty(host)) return null;

        // 도메인 선택자
        List<String> domainValues = getDomainSelectors(pageUrl);
        StringBuilder builder = null;
        if (domainValues != null && !domainValues.isEmpty()) {
            for (String value : domainValues) {
                builder = appendSrcSelector(builder, value);
            }
        }

        // Hosts passing isYoutube get this fixed list plus their stored src selectors and nothing
        // else.
        if (MainUtil.isYoutube(host)) {
            return joinSelectors(builder
                    , "ytm-companion-ad-renderer,ytm-promoted-sparkles-web-renderer");
        }
        // 요소 숨김 처리 : 도메인
        if (!host.endsWith("facebook.com") && eleHideRules != null && eleHideRules.size() != 0) {
            // Only the first EleItem in the host's bucket whose domain the host ends with is used,
            // so that one entry supplies all element-hiding selectors for the host.
            String value = null;
            if (!cancelled && !TextUtils.isEmpty(host)) {
                if (eleHideRules != null && eleHideRules.size() != 0) {
                    int key = hostKey(host, false);
                    if (key != -1) {
                        List<EleItem> list;
                        try {
                            list = cancelled ? null : eleHideRules.get(key);
                        } catch (Exception e) {
                            list = null;
                            e.printStackTrace();
                        }
                        if (list != null && !list.isEmpty()) {
                            for (EleItem item : list) {
                                if (cancelled) break;
                                if (item == null) continue;
                                if (host.endsWith(item.domain)) {
                                    value = item.selector;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(value)) {
                builder = appendSelector(builder, value);
            }
        }
        // 사이트별 요소 숨김
        for (String[] siteRule : siteSelectors) {
            // A matching row ends the method, so later built-in and user lists are never added for
            // such hosts.
            if (host.endsWith(siteRule[0])) {
                return joinSelectors(builder, siteRule[1]);
            }
        }

        // MainUtil.isVideoSite is called here with true, unlike the false passed in
        // interceptRequest.
        if (MainUtil.isVideoSite(host, true)) {
            return joinSelectors(builder, "div[class*=\"wio-\"],div[class*=\"promo-banner\"]" +
                    ",div[class*=\"spot-container\"],div[class*=\"banner-container\"]" +
                    ",div[class*=\"replacement-template\"],div[class*=\"big-thumb-block\"]" +
                    ",a[href*=\"api/external\"],video[src*=\".webm\"]");
        }
        if (host.contains("9anime")) {
            return joinSelectors(builder, "iframe[class*=\"eww\"],div[style*=\"Player.png\"]" +
                    ",iframe[class*=\"padPreload\"],script[crossorigin*=\"anonymous\"]" +
                    ",script[data-cfasync*=\"false\"],script[src*=\"adsco.re\"]" +
                    ",script[src*=\"invoke.js\"],script[src*=\"lolsefti.com\"]" +
                    ",script[src*=\"premiumvertising.com\"],script[src*=\"webpinp.com\"]");
        }

        // Without generalEnabled the result so far is returned, possibly null.
        if (!generalEnabled) {
            if (builder != null) {
                return builder.toString();
            } else {
                return null;
            }
        }

        // These host prefixes get fixed banner selectors and skip the user list.
        if (host.startsWith("manatoki") || host.startsWith("newtoki")) {
            return joinSelectors(builder, "div[class*=\"id_bbn\"],div[class*=\"banner\"]");
        } else if (host.startsWith("marumaru")) {
            return joinSelectors(builder, "div[class*=\"banner\"]");
        }

        // 사용자 지정 요소 숨김 처리 : 도메인
        if (siteEleItems != null && !siteEleItems.isEmpty()) {
            // The first user entry whose domain the host ends with is used.
            String eleCss = null;
            if (!TextUtils.isEmpty(host) && siteEleItems != null) {
                for (EleItem item : siteEleItems) {
                    if (cancelled) break;
                    if (item == null) continue;
                    if (host.endsWith(item.domain)) {
                        eleCss = item.selector;
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(eleCss)) {
                return joinSelectors(builder, eleCss);
            }
        }
        if (builder == null) return null;
        return builder.toString();
    }

    /**
     * Cuts a rule at its first {, returning the text before it when a } follows later, null when
     * none does, and the line unchanged when there is no {. Example ##.ad {display:none} gives
     * ##.ad with its trailing space.
     */
    public final String stripStyleBlock(String line) {
        int start = line.indexOf("{");
        if (start == -1) {
            return line;
        }
        if (line.lastIndexOf("}") <= start) {
            return null;
        }
        return line.substring(0, start);
    }

    /**
     * Returns the selector string to hide on a page: the cosmetic selectors for the host, cached
     * per host, plus any selectors stored in docs for pageUrl. Returns null while no
     * listener is set, or when cancelled.
     */
    public final String getHideSelectors(String pageUrl, String host) {
        if (listener == null) return null;
        if (TextUtils.isEmpty(host)) return null;
        if (cancelled) return null;

        String elementCss;
        // The found block ends once elementCss is settled: from eleCache, as null from
        // noMatchCache, or freshly computed. New non-empty results are cached per host and empty
        // ones listed in noMatchCache, each list kept near 20 entries by dropping the oldest.
        found:
        {
            // 이전 생성 정보
            if (eleCache != null) {
                try {
                    for (EleItem item : eleCache) {
                        if (item == null || !host.equals(item.domain)) continue;
                        elementCss = item.selector;
                        break found;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (noMatchCache != null) {
                try {
                    if (noMatchCache.contains(host)) {
                        elementCss = null;
                        break found;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 새로 생성
            elementCss = getCosmeticSelectors(pageUrl, host);
            // An empty result is remembered, so the host is not rebuilt on every call until a
            // reload or removeEleCache clears it.
            if (TextUtils.isEmpty(elementCss)) {
                if (!TextUtils.isEmpty(host)) {
                    try {
                        if (noMatchCache == null) {
                            noMatchCache = new ArrayList<>();
                            noMatchCache.add(host);
                        } else {
                            if (!noMatchCache.contains(host)) {
                                noMatchCache.add(host);
                            }
                            // 최대 20개 유지
                            if (noMatchCache.size() > 20) {
                                noMatchCache.remove(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // If an entry for this host is already present, nothing is added.
                    if (eleCache != null) {
                        for (EleItem item : eleCache) {
                            if (item == null || !host.equals(item.domain)) continue;
                            break found;
                        }
                        // 최대 20개 유지
                        if (eleCache.size() > 20) {
                            eleCache.remove(0);
                        }
                    } else {
                        eleCache = new ArrayList<>();
                    }
                    EleItem addItem = new EleItem();
                    addItem.domain = host;
                    addItem.selector = elementCss;
                    eleCache.add(addItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 문서 파싱으로 찾은 요소 숨김 처리
        String displayCss = null;
        // Selectors found by scanning this exact page URL are appended after the host selectors.
        if (docs != null) {
            List<String> dynValues = null;
            try {
                for (DocItem item : docs) {
                    if (item == null) continue;
                    if (pageUrl.equals(item.url)) {
                        dynValues = item.selectors;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dynValues != null) {
                StringBuilder builder = null;
                for (String value : dynValues) {
                    builder = appendSelector(builder, value);
                }
                if (builder != null) {
                    displayCss = builder.toString();
                }
            }
        }

        if (TextUtils.isEmpty(displayCss)) {
            return elementCss;
        }
        if (TextUtils.isEmpty(elementCss)) {
            return displayCss;
        }
        return elementCss + "," + displayCss;
    }

    /**
     * Appends value with appendSelector and returns the text, or null when both the builder and
     * the value were empty.
     */
    public final String joinSelectors(StringBuilder builder, String value) {
        StringBuilder result = appendSelector(builder, value);
        if (result == null) {
            return null;
        }
        return result.toString();
    }

    /**
     * Adds value after a comma or starts a builder with it; an empty value leaves the builder,
     * even a null one, as it is.
     */
    public final StringBuilder appendSelector(StringBuilder builder, String value) {
        if (TextUtils.isEmpty(value)) {
            return builder;
        }
        if (builder == null) {
            builder = new StringBuilder();
        } else {
            builder.append(",");
        }
        builder.append(value);
        return builder;
    }

    /**
     * Looks up stored URLs by MainUtil.getUrlHost of the page URL; null when none are stored or
     * the host comes out empty.
     */
    public final List<String> getDomainSelectors(String pageUrl) {
        try {
            if (domainSelectors == null || domainSelectors.isEmpty()) return null;
            String domain = MainUtil.getUrlHost(pageUrl);
            if (TextUtils.isEmpty(domain)) return null;
            return domainSelectors.get(domain);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a selector for the current element when its class value contains one of the global
     * class names as a whole token, trying names in order and stopping at the first hit. The stop
     * conditions are rechecked on every pass, so a stop or clear made during the loop ends it with
     * null.
     */
    public final String getClassNameCss() {
        if (!cancelled && !stopped && !TextUtils.isEmpty(currentClass)) {
            List<String> names = classNames;
            if (names != null) {
                String result = null;
                for (String className : names) {
                    if (cancelled || stopped || TextUtils.isEmpty(currentClass) || classNames == null) return null;
                    if (TextUtils.isEmpty(className)) continue;
                    result = buildAttrSelector(currentTag, currentClass, className, null, null, true);
                    if (!TextUtils.isEmpty(result)) break;
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Same as getClassNameCss for domain-scoped class rules, which also pass currentDocUrl and the
     * rule's domains so buildAttrSelector can return the no_ads marker.
     */
    public final String getClassRuleCss() {
        if (!cancelled && !stopped && !TextUtils.isEmpty(currentDocUrl) && !TextUtils.isEmpty(currentClass)) {
            List<NorItem> rules = classRules;
            if (rules != null) {
                String result = null;
                for (NorItem rule : rules) {
                    if (cancelled || stopped || TextUtils.isEmpty(currentDocUrl) || TextUtils.isEmpty(currentClass)
                            || classRules == null) return null;
                    if (rule == null) continue;
                    result = buildAttrSelector(currentTag, currentClass, rule.selector, currentDocUrl, rule.domains, true);
                    if (!TextUtils.isEmpty(result)) break;
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Checks that rule occurs in the element's class or id value as a whole token and, if so,
     * builds a selector matching that exact attribute value, prefixed by the tag when known; only
     * the first occurrence is tested. Example: value top ad-box x with rule ad-box and tag div
     * gives div[class="top ad-box x"], while rule ad fails because - follows it.
     */
    public final String buildAttrSelector(String tagName, String value, String rule, String docUrl, List<String> filters, boolean isClass) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(rule)) return null;
        int pos = value.indexOf(rule);
        if (pos == -1) return null;
        if (isWordCharAt(value, pos - 1)) return null;
        if (isWordCharAt(value, rule.length() + pos)) return null;
        // 필터 적용되는 URL이라면 숨기지 않음
        if (filters != null && !TextUtils.isEmpty(docUrl)) {
            // A document URL ending with one of the rule's domains gives no_ads, which callers
            // treat as handled but record nothing for.
            for (String keyword : filters) {
                if (cancelled) return null;
                if (docUrl.endsWith(keyword)) return "no_ads";
            }
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(tagName)) {
            builder.append(tagName);
        }
        if (isClass) {
            builder.append("[class=\"");
        } else {
            builder.append("[id=\"");
        }
        builder.append(value);
        builder.append("\"]");
        return builder.toString();
    }

    /**
     * Same as getClassRuleCss for domain-scoped id rules against the current id value.
     */
    public final String getIdRuleCss() {
        if (!cancelled && !stopped && !TextUtils.isEmpty(currentDocUrl) && !TextUtils.isEmpty(currentId)) {
            List<NorItem> rules = idRules;
            if (rules != null) {
                String result = null;
                for (NorItem rule : rules) {
                    if (cancelled || stopped || TextUtils.isEmpty(currentDocUrl) || TextUtils.isEmpty(currentId)
                            || idRules == null) return null;
                    if (rule == null) continue;
                    result = buildAttrSelector(currentTag, currentId, rule.selector, currentDocUrl, rule.domains, false);
                    if (!TextUtils.isEmpty(result)) break;
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the rule's first attribute name when the rule can apply to the current element: it
     * has a name, its tag, if any, equals currentTag, and the document URL ends with none of its
     * exclude suffixes. buildPosSelector then tests the actual attribute.
     */
    public final String getExpCss(ExpItem rule) {
        if (!cancelled && !stopped && !TextUtils.isEmpty(currentDocUrl)) {
            // 속성명
            if (TextUtils.isEmpty(rule.attrName)) return null;
            // 태그 필터
            if (!TextUtils.isEmpty(rule.tag) && !rule.tag.equals(currentTag)) return null;
            // URL 필터
            List<String> suffixes = rule.excludeSuffixes;
            if (suffixes != null) {
                for (String keyword : suffixes) {
                    if (TextUtils.isEmpty(currentDocUrl)) return null;
                    // A stop or cancel during this loop also returns null.
                    if (!cancelled && !stopped && !currentDocUrl.endsWith(keyword)) continue;
                    return null;
                }
            }
            return rule.attrName;
        }
        return null;
    }

    /**
     * Finds attrName followed directly by =" inside the element span from start to end and tests
     * its quoted value against attrValue with attrOp, returning a fragment such as [class*="ad_"]
     * or null. Value spans are cached per element in attrNames and attrPositions, misses as null.
     * With no attrValue the fragment is just [name], except for href, which gives null.
     */
    public final StringBuilder buildPosSelector(String html, int start, int end, String attrName, String attrValue, int attrOp) {
        if (TextUtils.isEmpty(attrName)) {
            return null;
        }
        ArrayList<String> names = attrNames;
        int index;
        PosItem item;
        boolean cached;
        // A cache hit reuses the value span, or the miss, found earlier for this element.
        if (names != null && attrPositions != null && (index = names.indexOf(attrName)) >= 0 && index < attrPositions.size()) {
            item = attrPositions.get(index);
            cached = true;
        } else {
            item = null;
            cached = false;
        }
        if (!cached) {
            // 속성 값 위치 탐색
            int nameLen = attrName.length();
            while (true) {
                item = null;
                if (!stopped && posItems != null) {
                    // The name has to lie after start, which is the tag name's first character; a
                    // name not followed by =" moves the search past it and tries again. Example:
                    // in <div class="ad_top"> class is found, =" follows, and the span covers
                    // ad_top.
                    int namePos = MainUtil.indexOfRange(html, attrName, start, end);
                    if (namePos > start) {
                        start = namePos + nameLen;
                        int valueStart = start + 2;
                        if (valueStart < end) {
                            // 속성명 뒤에 =" 가 없으면 다음 위치 탐색
                            if (end - start < 2 || MainUtil.indexOfRange(html, "=\"", start, end) != start) {
                                continue;
                            }
                            int valueEnd = MainUtil.indexOfRange(html, "\"", valueStart, end);
                            if (valueEnd > valueStart && valueEnd < end) {
                                item = new PosItem(valueStart, valueEnd);
                            }
                        }
                    }
                }
                if (!stopped && posItems != null) {
                    break;
                }
                return null;
            }
        }
        if (attrNames == null || attrPositions == null) {
            attrNames = new ArrayList<>();
            attrPositions = new ArrayList<>();
        }
        attrNames.add(attrName);
        attrPositions.add(item);
        if (item == null) {
            return null;
        }
        if (!stopped && posItems != null) {
            if (TextUtils.isEmpty(attrValue)) {
                if ("href".equals(attrName)) {
                    return null;
                }
                return new StringBuilder("[").append(attrName).append("]");
            }
            if (!stopped && posItems != null) {
                int valueStart = item.start;
                int valueEnd = item.end;
                int valueLen = attrValue.length();
                boolean matched = false;
                // Value tests: 1 needs attrValue at the span start, 2 at its end, 3 anywhere
                // inside, and any other op the whole span. Example: ad_top with op 3 and value ad_
                // gives [class*="ad_"].
                if (attrOp == 1) {
                    matched = valueEnd - valueStart >= valueLen
                            && MainUtil.indexOfRange(html, attrValue, valueStart, valueEnd) == valueStart;
                } else if (attrOp == 2) {
                    if (valueEnd - valueStart >= valueLen) {
                        int from = valueEnd - valueLen;
                        matched = MainUtil.indexOfRange(html, attrValue, from, valueEnd) == from;
                    }
                } else if (attrOp == 3) {
                    if (valueEnd - valueStart >= valueLen) {
                        int pos = MainUtil.indexOfRange(html, attrValue, valueStart, valueEnd);
                        matched = pos >= valueStart && pos + valueLen <= valueEnd;
                    }
                } else {
                    matched = valueEnd - valueStart == valueLen
                            && MainUtil.indexOfRange(html, attrValue, valueStart, valueEnd) == valueStart;
                }
                if (!matched) {
                    return null;
                }
                StringBuilder builder = new StringBuilder("[").append(attrName);
                if (attrOp == 1) {
                    builder.append("^=\"");
                } else if (attrOp == 2) {
                    builder.append("$=\"");
                } else if (attrOp == 3) {
                    builder.append("*=\"");
                } else {
                    builder.append("=\"");
                }
                return builder.append(attrValue).append("\"]");
            }
        }
        return null;
    }

    public final int hostKey(String host, boolean withScheme) {
        if (host == null) {
            return -1;
        }
        int length = host.length();
        if (length == 0) {
            return -1;
        }
        int start;
        if (withScheme) {
            if (host.startsWith("https://")) {
                start = 8;
            } else if (host.startsWith("http://")) {
                start = 7;
            } else {
                start = 0;
            }
        } else {
            start = 0;
        }
        if (start >= length) {
            return -1;
        }
        // www., m., mobile. 제외
        int next = start + 4;
        // At most one of these prefixes is removed, and only when text remains after it.
        if (length > next && host.startsWith("www.", start)) {
            start = next;
        } else {
            next = start + 2;
            if (length > next && host.startsWith("m.", start)) {
                start = next;
            } else {
                next = start + 7;
                if (length > next && host.startsWith("mobile.", start)) {
                    start = next;
                }
            }
        }
        // 2단계 도메인의 시작 위치
        int dotPos = host.lastIndexOf(".");
        if (dotPos > 0) {
            dotPos = host.lastIndexOf(".", dotPos - 1);
        }
        if (++dotPos > start) {
            start = dotPos;
        }
        if (start >= length) {
            return -1;
        }
        // A one-character remainder adds 0 for the missing second character.
        int first = host.charAt(start) - 'a';
        int second = 0;
        if (++start < length) {
            second = host.charAt(start) - 'a';
        }
        return (first < 0 || first > 25 ? 26 : first) + (second < 0 || second > 25 ? 26 : second);
    }

    /**
     * Same as getClassNameCss for global id names against the current id value.
     */
    public final String getIdNameCss() {
        if (!cancelled && !stopped && !TextUtils.isEmpty(currentId)) {
            List<String> names = idNames;
            if (names != null) {
                String result = null;
                for (String idName : names) {
                    if (cancelled || stopped || TextUtils.isEmpty(currentId) || idNames == null) return null;
                    if (TextUtils.isEmpty(idName)) continue;
                    result = buildAttrSelector(currentTag, currentId, idName, null, null, false);
                    if (!TextUtils.isEmpty(result)) break;
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Lists the spans of opening tags that have at least one =" attribute, each running from the
     * tag name's first character to the next > or <, whichever comes first. Closing tags, tags not
     * starting with a lowercase letter and attribute-less tags are skipped; returns null when none
     * qualify or length is 0. Example: <div class="a"> gives the span 1 to 14.
     */
    public final List<PosItem> findTagPositions(String html, int length) {
        if (length != 0) {
            int tagStart = html.indexOf("<");
            List<PosItem> positions = null;
            int next;
            // The loop ends when indexOf returns -1, which makes tagStart smaller than prev.
            for (int prev = 0; prev <= tagStart && ++tagStart < length; prev = tagStart, tagStart = next) {
                int nameStart;
                char ch;
                if (!html.startsWith("/", tagStart) && (ch = html.charAt(tagStart)) >= 'a' && ch <= 'z') {
                    nameStart = tagStart;
                } else {
                    nameStart = -1;
                }
                tagStart++;
                next = html.indexOf("<", tagStart);
                if (nameStart != -1) {
                    int tagEnd = html.indexOf(">", tagStart);
                    if (next != -1 || tagEnd != -1) {
                        if (next != -1) {
                            if (tagEnd == -1) {
                                tagEnd = next;
                            } else {
                                tagEnd = Math.min(next, tagEnd);
                            }
                        }
                        if (nameStart < tagEnd && tagEnd < length) {
                            // 속성이 없는 태그는 제외한다.
                            int attrPos = MainUtil.indexOfRange(html, "=\"", nameStart, tagEnd);
                            if (nameStart < attrPos && attrPos < tagEnd) {
                                if (positions == null) {
                                    positions = new ArrayList<>();
                                }
                                positions.add(new PosItem(nameStart, tagEnd));
                            }
                        }
                    }
                }
            }
            if (positions != null && !positions.isEmpty()) {
                return positions;
            }
        }
        return null;
    }

    /**
     * Returns the text from start up to the first space before end, which for a tag span is the
     * tag name; null when no space lies in the span.
     */
    public final String getWordAt(String text, int start, int end) {
        int wordEnd = MainUtil.indexOfRange(text, " ", start, end);
        if (wordEnd > start && wordEnd < end) {
            return text.substring(start, wordEnd);
        }
        return null;
    }

    /**
     * Popup check for a requested URL: one fixed host prefix is always blocked, otherwise
     * isBlockedUrl runs with popup true, which adds the popup-domain test and skips the generic
     * URL rules.
     */
    public final boolean isBlockedRequest(String pageHost, String requestUrl) {
        String requestHost = MainUtil.getHost(requestUrl, true);
        if (TextUtils.isEmpty(requestHost)) return false;
        // 글로벌 도메인 차단
        if (requestHost.startsWith("adservice.google")) return true;
        return isBlockedUrl(pageHost, requestHost, requestUrl, true);
    }

    /**
     * Tests generic rules against a whole request URL. A host, when set, has to appear anywhere in
     * the URL followed by a boundary, and parts are searched from just after it; without a host
     * the parts are searched from the start. Unlike matchHostRules, the first rule that passes the
     * URL tests decides the result through its domain lists, and later rules are not tried.
     */
    public final boolean matchUrlRules(String pageHost, String pageDomain, String requestUrl, boolean thirdParty, List<ResItem> rules) {
        if (rules != null && !rules.isEmpty()) {
            for (ResItem item : rules) {
                if (cancelled) {
                    return false;
                }
                if (item == null || item.firstPartyOnly && thirdParty) {
                    continue;
                }
                String host = item.host;
                int pos;
                boolean hasHost;
                if (!TextUtils.isEmpty(host)) {
                    int hostPos = requestUrl.indexOf(host);
                    if (hostPos == -1) {
                        continue;
                    }
                    pos = host.length() + hostPos;
                    if (isWordCharAt(requestUrl, pos)) {
                        continue;
                    }
                    hasHost = true;
                } else {
                    pos = 0;
                    hasHost = false;
                }
                ArrayList<String> parts = item.parts;
                if (parts != null && !parts.isEmpty()) {
                    boolean first = true;
                    boolean found = false;
                    for (String part : item.parts) {
                        if (cancelled) {
                            return false;
                        }
                        if (part == null) {
                            continue;
                        }
                        if (first) {
                            if (item.startWildcard) {
                                pos = requestUrl.indexOf(part, pos);
                                found = pos != -1;
                            } else if (item.anchored) {
                                found = requestUrl.startsWith(part, pos);
                            } else {
                                pos = requestUrl.indexOf(part, pos);
                                found = pos != -1;
                            }
                            first = false;
                        } else {
                            pos = requestUrl.indexOf(part, pos);
                            found = pos != -1;
                        }
                        if (!found) {
                            break;
                        }
                        pos += part.length();
                    }
                    if (!found || (item.endAnchor ? pos != requestUrl.length() : item.endSeparator && isWordCharAt(requestUrl, pos))) {
                        continue;
                    }
                } else if (!hasHost) {
                    continue;
                }
                ArrayList<String> excludes = item.excludeDomains;
                if (excludes != null) {
                    for (String domain : excludes) {
                        if (cancelled) {
                            return false;
                        }
                        if (pageHost.endsWith(domain) || pageDomain.endsWith(domain)) {
                            return false;
                        }
                    }
                }
                ArrayList<String> includes = item.includeDomains;
                if (includes == null) {
                    return true;
                }
                for (String domain : includes) {
                    if (cancelled) {
                        return false;
                    }
                    if (pageHost.endsWith(domain) || pageDomain.endsWith(domain)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Attribute rule from addCssRule: attrOp and attrOp2 are 0 for presence, 1 prefix, 2 suffix, 3
     * contains and 4 exact; excludeSuffixes are document URL endings where the rule is not
     * applied.
     */
    public static class ExpItem {
        public ArrayList<String> excludeSuffixes;
        public String tag;          // 태그 이름
        public String attrName;
        public String attrValue;
        public int attrOp;
        public String attrName2;    // 두번째 속성
        public String attrValue2;
        public int attrOp2;
    }

    /**
     * Domain-scoped class or id rule: selector is the class or id name, and domains are the
     * document URL endings that give no_ads.
     */
    public static class NorItem {
        public ArrayList<String> domains;
        public String selector;
    }

    /**
     * Network rule built by addDomainRule or addResItem. host is compared by equality, suffix or
     * containment according to hostSuffix and hostContains, hostTail has to follow it in the
     * request host, parts are ordered URL pieces, and the domain lists limit the pages the rule
     * applies on.
     */
    public static class ResItem {
        public boolean firstPartyOnly;
        public boolean hostContains;
        public boolean hostSuffix;
        public String host;
        public String hostTail;
        public boolean anchored;
        public boolean startWildcard;
        public boolean endSeparator;
        public boolean endAnchor;
        public ArrayList<String> parts;
        public ArrayList<String> includeDomains;
        public ArrayList<String> excludeDomains;
    }

    /**
     * Background scan of one HTML document for elements matching the cosmetic class, id and
     * attribute rules, recording a selector for each match and flushing them as scripts at the
     * end. It holds WebClean through a WeakReference, so a collected instance ends the task, and
     * it uses the instance's per-document fields, reset at its start and end.
     */
    public static class DocTask extends MyAsyncTask {
        public final WeakReference<WebClean> mWebClean;
        public String domain;
        public String pageUrl;
        public String html;

        public DocTask(WebClean webClean, String domain, String pageUrl, String html) {
            mWebClean = new WeakReference<>(webClean);
            this.domain = domain;
            this.pageUrl = pageUrl;
            this.html = html;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            WeakReference<WebClean> ref = mWebClean;
            if (ref == null) return null;
            WebClean webClean = ref.get();
            if (webClean == null || isCancelled) return null;
            // The HTML is decoded on the background thread, and an empty result skips the scan.
            this.html = MainUtil.decodeHtml(this.html);
            if (TextUtils.isEmpty(this.html)) return null;

            String domain = this.domain;
            String pageUrl = this.pageUrl;
            String html = this.html;

            if (webClean.cancelled) return null;
            // Clears stopped and any scan state left by an earlier document.
            webClean.resetState(false);
            if (webClean.enabled && webClean.hasRules && html != null) {
                int htmlLen = html.length();
                // 이미 파싱이 끝난 문서는 제외
                if (htmlLen != 0 && !TextUtils.isEmpty(pageUrl) && !webClean.isDocFinished(pageUrl)) {
                    // Pages whose sampling is finished are not scanned again.
                    try {
                        // 요소 위치
                        List<PosItem> posList = webClean.findTagPositions(html, htmlLen);
                        // posItems doubles as a run marker: resetState nulls it, which the loop
                        // checks to stop.
                        webClean.posItems = (ArrayList<PosItem>) posList;
                        if (!webClean.stopped && posList != null) {
                            webClean.currentDocUrl = pageUrl;
                            parse:
                            {
                                for (PosItem pos : posList) {
                                    if (webClean.stopped || webClean.posItems == null) break parse;
                                    if (pos == null) continue;
                                    int posStart = pos.start;
                                    int posEnd = pos.end;
                                    boolean hasTag = false;
                                    webClean.currentTag = null;

                                    // class 속성 값
                                    String className = null;
                                    // The class value is the text between class=" and the next
                                    // quote inside the tag span; it has to lie after the span
                                    // start, which holds the tag name.
                                    int classStart = MainUtil.indexOfRange(html, "class=\"", posStart, posEnd);
                                    if (classStart > posStart) {
                                        classStart += 7;
                                        if (classStart < posEnd) {
                                            int classEnd = MainUtil.indexOfRange(html, "\"", classStart, posEnd);
                                            if (classEnd > classStart && classEnd < posEnd) {
                                                className = html.substring(classStart, classEnd);
                                            }
                                        }
                                    }
                                    webClean.currentClass = className;
                                    // A class value seen earlier in this document is not evaluated
                                    // again, since the same value gives the same result.
                                    if (!TextUtils.isEmpty(className)) {
                                        // 처리하지 않은 class명인지 판단
                                        boolean seenClass;
                                        if (webClean.seenClasses == null) {
                                            webClean.seenClasses = new ArrayList<>();
                                            webClean.seenClasses.add(webClean.currentClass);
                                            seenClass = false;
                                        } else if (webClean.seenClasses.contains(webClean.currentClass)) {
                                            seenClass = true;
                                        } else {
                                            webClean.seenClasses.add(webClean.currentClass);
                                            seenClass = false;
                                        }
                                        if (!seenClass) {
                                            // 도메인 지정 class 규칙
                                            if (webClean.classRules != null && !webClean.classRules.isEmpty()) {
                                                if (webClean.stopped || webClean.posItems == null) break parse;
                                                webClean.currentTag = webClean.getWordAt(html, posStart, posEnd);
                                                hasTag = true;
                                                String displayCss = webClean.getClassRuleCss();
                                                if (!TextUtils.isEmpty(displayCss)) {
                                                    // Domain rules are tried before global ones, and a
                                                    // no_ads result still counts as handled without
                                                    // recording anything.
                                                    if (!"no_ads".equals(displayCss)) {
                                                        webClean.recordDocResult(pageUrl, displayCss);
                                                    }
                                                    // Any class hit skips the id and attribute checks
                                                    // for this element.
                                                    continue;
                                                }
                                            }
                                            // 글로벌 class 규칙
                                            if (webClean.classNames != null && !webClean.classNames.isEmpty()) {
                                                if (webClean.stopped || webClean.posItems == null) break parse;
                                                if (!hasTag) {
                                                    webClean.currentTag = webClean.getWordAt(html, posStart, posEnd);
                                                    hasTag = true;
                                                }
                                                String displayCss = webClean.getClassNameCss();
                                                if (!TextUtils.isEmpty(displayCss)) {
                                                    if (!"no_ads".equals(displayCss)) {
                                                        webClean.recordDocResult(pageUrl, displayCss);
                                                    }
                                                    continue;
                                                }
                                            }
                                        }
                                    }

                                    // id 속성 값
                                    String idName = null;
                                    // The id value is read the same way from id=" inside the span.
                                    int idStart = MainUtil.indexOfRange(html, "id=\"", posStart, posEnd);
                                    if (idStart > posStart) {
                                        idStart += 4;
                                        if (idStart < posEnd) {
                                            int idEnd = MainUtil.indexOfRange(html, "\"", idStart, posEnd);
                                            if (idEnd > idStart && idEnd < posEnd) {
                                                idName = html.substring(idStart, idEnd);
                                            }
                                        }
                                    }
                                    webClean.currentId = idName;
                                    if (!TextUtils.isEmpty(idName)) {
                                        // 처리하지 않은 id명인지 판단
                                        boolean seenId;
                                        if (webClean.seenIds == null) {
                                            webClean.seenIds = new ArrayList<>();
                                            webClean.seenIds.add(webClean.currentId);
                                            seenId = false;
                                        } else if (webClean.seenIds.contains(webClean.currentId)) {
                                            seenId = true;
                                        } else {
                                            webClean.seenIds.add(webClean.currentId);
                                            seenId = false;
                                        }
                                        if (!seenId) {
                                            // 도메인 지정 id 규칙
                                            if (webClean.idRules != null && !webClean.idRules.isEmpty()) {
                                                if (webClean.stopped || webClean.posItems == null) break parse;
                                                if (!hasTag) {
                                                    webClean.currentTag = webClean.getWordAt(html, posStart, posEnd);
                                                    hasTag = true;
                                                }
                                                String displayCss = webClean.getIdRuleCss();
                                                if (!TextUtils.isEmpty(displayCss)) {
                                                    if (!"no_ads".equals(displayCss)) {
                                                        webClean.recordDocResult(pageUrl, displayCss);
                                                    }
                                                    continue;
                                                }
                                            }
                                            // 글로벌 id 규칙
                                            if (webClean.idNames != null && !webClean.idNames.isEmpty()) {
                                                if (webClean.stopped || webClean.posItems == null) break parse;
                                                if (!hasTag) {
                                                    webClean.currentTag = webClean.getWordAt(html, posStart, posEnd);
                                                    hasTag = true;
                                                }
                                                String displayCss = webClean.getIdNameCss();
                                                if (!TextUtils.isEmpty(displayCss)) {
                                                    if (!"no_ads".equals(displayCss)) {
                                                        webClean.recordDocResult(pageUrl, displayCss);
                                                    }
                                                    continue;
                                                }
                                            }
                                        }
                                    }

                                    // 속성 규칙
                                    List<ExpItem> expRules = webClean.expRules;
                                    // Attribute rules run for every element not already handled by
                                    // a class or id rule, and each matching rule records its own
                                    // selector.
                                    if (expRules != null && !expRules.isEmpty()) {
                                        if (webClean.stopped || webClean.posItems == null) break parse;
                                        if (!hasTag) {
                                            webClean.currentTag = webClean.getWordAt(html, posStart, posEnd);
                                        }
                                        for (ExpItem expRule : webClean.expRules) {
                                            if (webClean.stopped || webClean.posItems == null) break parse;
                                            if (expRule == null) continue;
                                            String attrName = webClean.getExpCss(expRule);
                                            if (TextUtils.isEmpty(attrName)) continue;
                                            // 첫번째 속성
                                            StringBuilder attrBuilder = webClean.buildPosSelector(html, posStart, posEnd,
                                                    attrName, expRule.attrValue, expRule.attrOp);
                                            // Both attributes have to match for the rule to record
                                            // a selector, with the tag, if any, put in front.
                                            // Example: tag div with [class*="ad_"] records
                                            // div[class*="ad_"].
                                            if (webClean.stopped || webClean.posItems == null) break parse;
                                            if (attrBuilder == null) continue;
                                            // 두번째 속성
                                            StringBuilder attrBuilder2 = null;
                                            if (!TextUtils.isEmpty(expRule.attrName2)) {
                                                attrBuilder2 = webClean.buildPosSelector(html, posStart, posEnd,
                                                        expRule.attrName2, expRule.attrValue2, expRule.attrOp2);
                                                if (webClean.stopped || webClean.posItems == null) break parse;
                                                if (attrBuilder2 == null) continue;
                                            }
                                            // 태그 이름 삽입
                                            if (!TextUtils.isEmpty(expRule.tag)) {
                                                attrBuilder.insert(0, expRule.tag);
                                            }
                                            if (attrBuilder2 != null) {
                                                attrBuilder.append(attrBuilder2);
                                            }
                                            String attrValue = attrBuilder.toString();
                                            if (TextUtils.isEmpty(attrValue)) continue;
                                            webClean.recordDocResult(pageUrl, attrValue);
                                        }
                                        // The attribute cache is per element, so it is dropped
                                        // before the next span.
                                        webClean.attrNames = null;
                                        webClean.attrPositions = null;
                                    }
                                }
                                // 찾은 요소 숨김 처리
                                webClean.flushCss(pageUrl);
                                // Reached only when the loop runs to its end; a stop breaks out of
                                // parse and skips the flush and the sampling.
                                webClean.appendDocSample(domain, pageUrl);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // State is cleared again whether the scan finished, stopped or failed.
            webClean.resetState(false);
            return null;
        }

        /**
         * A cancelled task frees the slot and its inputs but does not start the next queued
         * document.
         */
        @Override
        public final void onCancelled(Object result) {
            WeakReference<WebClean> ref = mWebClean;
            if (ref == null) return;
            WebClean webClean = ref.get();
            if (webClean == null) return;
            webClean.docTask = null;
            domain = null;
            pageUrl = null;
            html = null;
        }

        /**
         * On completion the slot and inputs are cleared and startNextParse picks up the next
         * queued document.
         */
        @Override
        public final void onPostExecute(Object result) {
            WeakReference<WebClean> ref = mWebClean;
            if (ref == null) return;
            WebClean webClean = ref.get();
            if (webClean == null) return;
            webClean.docTask = null;
            domain = null;
            pageUrl = null;
            html = null;
            // 다음 파싱 시작
            webClean.startNextParse();
        }
    }

    /**
     * Character span in the document: for tags, start is the tag name's first character and end
     * the closing > or next <; for attribute values, the text between the quotes.
     */
    public static class PosItem {
        public int start;
        public int end;

        public PosItem(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Queued document for startNextParse, handed to DocTask as domain, page URL and raw HTML.
     */
    public static class ParseItem {
        public String domain;
        public String pageUrl;
        public String html;
    }

    public static class DocItem {
        public String url;                  // 문서 주소
        public ArrayList<String> selectors; // 요소 선택자
        public ArrayList<String> samples;   // 끝 샘플
        public boolean finished;            // 샘플 수집 완료 여부
    }

    /**
     * Pairs a domain or host with a comma-joined selector list; used for element-hiding rules,
     * user site rules and the per-host eleCache.
     */
    public static class EleItem {
        public String domain;
        public String selector;
    }

    /**
     * Callbacks: onAdblockTest from interceptRequest on the test hosts, onFilterLoaded after
     * loadRules publishes rules, and onHideScript with each style script built by flushCss.
     */
    public interface WebCleanListener {
        void onAdblockTest();

        void onFilterLoaded();

        void onHideScript(String url, String script);
    }
}
