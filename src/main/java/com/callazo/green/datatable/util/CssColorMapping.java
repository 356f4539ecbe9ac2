/*
 * Resolves a colour name to a lowercase six-digit hex string with a leading '#'. A single static
 * map is filled once when the class is initialised and is only read afterwards by the lookup
 * method, which normalises its argument before asking the map. Names that are not in the map come
 * back as null rather than raising an error, so callers must handle a missing colour themselves.
 */
package com.callazo.green.datatable.util;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members, so callers use the class name and never need an instance.
 */
public class CssColorMapping {
    /**
     * Keys are stored in lowercase, and some contain a space, so they match the lowercased,
     * trimmed text that the lookup produces. The map is filled only by the static block below, and
     * no code here adds or removes entries later, so its contents are fixed once class
     * initialisation finishes.
     */
    private static Map<String, String> cssColorMap = new HashMap<>();

    static {
        // The standard names follow in alphabetical order. A put on an existing key replaces the
        // earlier value, so a name added twice keeps only the last hex string.
        cssColorMap.put("aliceblue","#f0f8ff");
        cssColorMap.put("antiquewhite","#faebd7");
        cssColorMap.put("aqua","#00ffff");
        cssColorMap.put("aquamarine","#7fffd4");
        cssColorMap.put("azure","#f0ffff");
        cssColorMap.put("beige","#f5f5dc");
        cssColorMap.put("bisque","#ffe4c4");
        cssColorMap.put("black","#000000");
        cssColorMap.put("blanchedalmond","#ffebcd");
        cssColorMap.put("blue","#0000ff");
        cssColorMap.put("blueviolet","#8a2be2");
        cssColorMap.put("brown","#a52a2a");
        cssColorMap.put("burlywood","#deb887");
        cssColorMap.put("cadetblue","#5f9ea0");
        cssColorMap.put("chartreuse","#7fff00");
        cssColorMap.put("chocolate","#d2691e");
        cssColorMap.put("coral","#ff7f50");
        cssColorMap.put("cornflowerblue","#6495ed");
        cssColorMap.put("cornsilk","#fff8dc");
        cssColorMap.put("crimson","#dc143c");
        // cyan and aqua are separate keys with the same value, so either name yields the identical
        // string.
        cssColorMap.put("cyan","#00ffff");
        cssColorMap.put("darkblue","#00008b");
        cssColorMap.put("darkcyan","#008b8b");
        cssColorMap.put("darkgoldenrod","#b8860b");
        cssColorMap.put("darkgray","#a9a9a9");
        // Every grey shade here is listed under both spellings, gray and grey, so either spelling
        // resolves to the same value; darkgray and darkgrey are one such pair.
        cssColorMap.put("darkgrey","#a9a9a9");
        cssColorMap.put("darkgreen","#006400");
        cssColorMap.put("darkkhaki","#bdb76b");
        cssColorMap.put("darkmagenta","#8b008b");
        cssColorMap.put("darkolivegreen","#556b2f");
        cssColorMap.put("darkorange","#ff8c00");
        cssColorMap.put("darkorchid","#9932cc");
        cssColorMap.put("darkred","#8b0000");
        cssColorMap.put("darksalmon","#e9967a");
        cssColorMap.put("darkseagreen","#8fbc8f");
        cssColorMap.put("darkslateblue","#483d8b");
        cssColorMap.put("darkslategray","#2f4f4f");
        cssColorMap.put("darkslategrey","#2f4f4f");
        cssColorMap.put("darkturquoise","#00ced1");
        cssColorMap.put("darkviolet","#9400d3");
        cssColorMap.put("deeppink","#ff1493");
        cssColorMap.put("deepskyblue","#00bfff");
        cssColorMap.put("dimgray","#696969");
        cssColorMap.put("dimgrey","#696969");
        cssColorMap.put("dodgerblue","#1e90ff");
        cssColorMap.put("firebrick","#b22222");
        cssColorMap.put("floralwhite","#fffaf0");
        cssColorMap.put("forestgreen","#228b22");
        cssColorMap.put("fuchsia","#ff00ff");
        cssColorMap.put("gainsboro","#dcdcdc");
        cssColorMap.put("ghostwhite","#f8f8ff");
        cssColorMap.put("gold","#ffd700");
        cssColorMap.put("goldenrod","#daa520");
        cssColorMap.put("gray","#808080");
        cssColorMap.put("grey","#808080");
        cssColorMap.put("green","#008000");
        cssColorMap.put("greenyellow","#adff2f");
        cssColorMap.put("honeydew","#f0fff0");
        cssColorMap.put("hotpink","#ff69b4");
        cssColorMap.put("indianred","#cd5c5c");
        cssColorMap.put("indigo","#4b0082");
        cssColorMap.put("ivory","#fffff0");
        cssColorMap.put("khaki","#f0e68c");
        cssColorMap.put("lavender","#e6e6fa");
        cssColorMap.put("lavenderblush","#fff0f5");
        cssColorMap.put("lawngreen","#7cfc00");
        cssColorMap.put("lemonchiffon","#fffacd");
        cssColorMap.put("lightblue","#add8e6");
        cssColorMap.put("lightcoral","#f08080");
        cssColorMap.put("lightcyan","#e0ffff");
        cssColorMap.put("lightgoldenrodyellow","#fafad2");
        cssColorMap.put("lightgray","#d3d3d3");
        cssColorMap.put("lightgrey","#d3d3d3");
        cssColorMap.put("lightgreen","#90ee90");
        cssColorMap.put("lightpink","#ffb6c1");
        cssColorMap.put("lightsalmon","#ffa07a");
        cssColorMap.put("lightseagreen","#20b2aa");
        cssColorMap.put("lightskyblue","#87cefa");
        cssColorMap.put("lightslategray","#778899");
        cssColorMap.put("lightslategrey","#778899");
        cssColorMap.put("lightsteelblue","#b0c4de");
        cssColorMap.put("lightyellow","#ffffe0");
        cssColorMap.put("lime","#00ff00");
        cssColorMap.put("limegreen","#32cd32");
        cssColorMap.put("linen","#faf0e6");
        // magenta repeats the value already given to fuchsia.
        cssColorMap.put("magenta","#ff00ff");
        cssColorMap.put("maroon","#800000");
        cssColorMap.put("mediumaquamarine","#66cdaa");
        cssColorMap.put("mediumblue","#0000cd");
        cssColorMap.put("mediumorchid","#ba55d3");
        cssColorMap.put("mediumpurple","#9370db");
        cssColorMap.put("mediumseagreen","#3cb371");
        cssColorMap.put("mediumslateblue","#7b68ee");
        cssColorMap.put("mediumspringgreen","#00fa9a");
        cssColorMap.put("mediumturquoise","#48d1cc");
        cssColorMap.put("mediumvioletred","#c71585");
        cssColorMap.put("midnightblue","#191970");
        cssColorMap.put("mintcream","#f5fffa");
        cssColorMap.put("mistyrose","#ffe4e1");
        cssColorMap.put("moccasin","#ffe4b5");
        cssColorMap.put("navajowhite","#ffdead");
        cssColorMap.put("navy","#000080");
        cssColorMap.put("oldlace","#fdf5e6");
        cssColorMap.put("olive","#808000");
        cssColorMap.put("olivedrab","#6b8e23");
        cssColorMap.put("orange","#ffa500");
        cssColorMap.put("orangered","#ff4500");
        cssColorMap.put("orchid","#da70d6");
        cssColorMap.put("palegoldenrod","#eee8aa");
        cssColorMap.put("palegreen","#98fb98");
        cssColorMap.put("paleturquoise","#afeeee");
        cssColorMap.put("palevioletred","#db7093");
        cssColorMap.put("papayawhip","#ffefd5");
        cssColorMap.put("peachpuff","#ffdab9");
        cssColorMap.put("peru","#cd853f");
        cssColorMap.put("pink","#ffc0cb");
        cssColorMap.put("plum","#dda0dd");
        cssColorMap.put("powderblue","#b0e0e6");
        cssColorMap.put("purple","#800080");
        cssColorMap.put("rebeccapurple","#663399");
        cssColorMap.put("red","#ff0000");
        cssColorMap.put("rosybrown","#bc8f8f");
        cssColorMap.put("royalblue","#4169e1");
        cssColorMap.put("saddlebrown","#8b4513");
        cssColorMap.put("salmon","#fa8072");
        cssColorMap.put("sandybrown","#f4a460");
        cssColorMap.put("seagreen","#2e8b57");
        cssColorMap.put("seashell","#fff5ee");
        cssColorMap.put("sienna","#a0522d");
        cssColorMap.put("silver","#c0c0c0");
        cssColorMap.put("skyblue","#87ceeb");
        cssColorMap.put("slateblue","#6a5acd");
        cssColorMap.put("slategray","#708090");
        cssColorMap.put("slategrey","#708090");
        cssColorMap.put("snow","#fffafa");
        cssColorMap.put("springgreen","#00ff7f");
        cssColorMap.put("steelblue","#4682b4");
        cssColorMap.put("tan","#d2b48c");
        cssColorMap.put("teal","#008080");
        cssColorMap.put("thistle","#d8bfd8");
        cssColorMap.put("tomato","#ff6347");
        cssColorMap.put("turquoise","#40e0d0");
        cssColorMap.put("violet","#ee82ee");
        cssColorMap.put("wheat","#f5deb3");
        cssColorMap.put("white","#ffffff");
        cssColorMap.put("whitesmoke","#f5f5f5");
        cssColorMap.put("yellow","#ffff00");

        //  Try these as well
        cssColorMap.put("light blue", "#00ffff");
        // The lookup only trims the ends and lowercases, so inner spaces are kept: "Speckled
        // Green" becomes "speckled green" and finds this entry, while "speckledgreen" finds
        // nothing and returns null.
        cssColorMap.put("speckled green", "#90ee90");
        cssColorMap.put("mustard", "#aaaa57");
        // These spaced keys are distinct from the unspaced standard names and need not share their
        // values: "dark blue" yields the same string as blue, not the darkblue value.
        cssColorMap.put("dark blue", "#0000ff");
        cssColorMap.put("charcoal", "#333333");
    }

    /**
     * Returns the hex string for a name, or null when the normalised name is not a key. The
     * argument must be non-null, because methods are called on it directly and a null argument
     * raises a NullPointerException.
     */
    public static @Nullable String mapCssColorToRgb(String cssColorName) {
        // For example, "  RoyalBlue " becomes "royalblue" and returns "#4169e1", while "Royal
        // Blue" becomes "royal blue", which is not a key, so the result is null.
        return cssColorMap.get(cssColorName.toLowerCase().trim());
    }
}
