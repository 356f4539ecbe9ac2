/*
 * Holds CSSCorrection tables keyed by style name, all built once in the constructor. It rewrites a
 * user entry only when that entry is a key in the table for its style.
 */
package com.callazo.green.core.ui.css.validations;

import java.util.HashMap;
import java.util.Map;

public class StyleCorrector {

    private Map<String, CSSCorrection> map = new HashMap<String, CSSCorrection>();

    public StyleCorrector(){
        buildCorrectionMap();
    }


    public String getCorrectedStyle(String style, String userEntry) {
        CSSCorrection fixable = map.get(style);
        String fix = null;
        if (fixable != null) {

            fix = fixable.getCorrection(userEntry);
        }
        // When the style has no table, or the entry is not a key, the entry is returned unchanged.
        // For example, ("white-space", "true") gives "nowrap", while ("white-space", "pre") gives
        // "pre" and ("color", "x") gives "x".
        return fix == null? userEntry : fix;
    }

     private void buildCorrectionMap(){
        /**
         * Whitespace
         * nowrap == nowrap
         * true, false = nowrap
         */
        Map<String, String> whiteSpaceCorrections = new HashMap<String, String>();
        whiteSpaceCorrections.put("nowrap", "nowrap");
        whiteSpaceCorrections.put("true", "nowrap");
        whiteSpaceCorrections.put("false", "nowrap");
        map.put("white-space",new CSSCorrection("white-space", whiteSpaceCorrections));

        Map<String, String> widthCorrections = new HashMap<String, String>();
        // "*" is looked up literally like any other key, so only an entry of exactly "*" becomes
        // "auto".
        widthCorrections.put("*", "auto");
        map.put("width",new CSSCorrection("width", widthCorrections));

        Map<String, String> heightCorrections = new HashMap<String, String>();
        heightCorrections.put("*", "auto");
        map.put("height",new CSSCorrection("height", heightCorrections));

        Map<String, String> textAlignCorrections = new HashMap<String, String>();
        textAlignCorrections.put("top", "center");
        map.put("text-align",new CSSCorrection("text-align", textAlignCorrections));
    }
}
