/*
 * Holds the script names that filter rules may not block, and a matcher that checks text against
 * them.
 */
package com.mycompany.app.compress;

import android.text.TextUtils;

public class Compress {
    /**
     * Scripts that pages need and that no filter rule may block.
     */
    public static final String[] excludedScripts = {"jquery"};

    /**
     * Tells whether text names an excluded script. With isPart, text that contains a name counts,
     * otherwise it must equal one. With ignoreCase, letter case does not matter.
     */
    public static boolean isExcludedScript(String text, boolean isPart, boolean ignoreCase) {
        // Null or empty text never matches. Only the text is lowercased, so names in
        // excludedScripts must be lowercase for ignoreCase to work. For example, "/JQuery-ui.js"
        // becomes "/jquery-ui.js", which contains "jquery".
        if (TextUtils.isEmpty(text)) return false;
        if (ignoreCase) {
            text = text.toLowerCase();
        }
        for (String name : excludedScripts) {
            if (isPart ? text.contains(name) : text.equals(name)) return true;
        }
        return false;
    }
}
