/*
 * Lists the font size categories. Each has a display key, a flag for whether it may be offered for
 * selection, and the feature it needs. Sizes are not stored here: the size getters ask
 * TouchViewResourceSize for the FontSizeMap that matches a resource size and look this constant up
 * in it. filteredValues narrows the selectable constants to those whose feature the given view
 * supports.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.callazo.viewbuilder.touchview.foundation.FeatureType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewResourceSize;

import java.util.ArrayList;
import java.util.List;

public enum FontSizeType {
    Large("touchview.font.displayname.large", true),
    Medium("touchview.font.displayname.medium", true),
    Small("touchview.font.displayname.small", true),
    XSmall("touchview.font.displayname.xsmall", true),
    /**
     * This is the only constant tied to FeatureType.Extension; all the others default to Standard.
     */
    XXSmall("touchview.font.displayname.xxsmall", true, FeatureType.Extension),
    /**
     * Constants flagged false are left out of filteredValues, whatever their display key.
     */
    CJK("", false),
    Thai("", false),
    Prime_Value("", false),
    Prime_Value_Units("", false),
    Prime_Decimal_Value("", false),
    Not_Applicable("touchview.font.displayname.na", false);

    private String displayKey;
    private boolean isPublic;
    private FeatureType featureType;

    FontSizeType(final String displayKey, final boolean isPublic) {
        this(displayKey, isPublic, FeatureType.Standard);
    }

    FontSizeType(final String displayKey, final boolean isPublic, final FeatureType featureType) {
        this.displayKey = displayKey;
        this.isPublic = isPublic;
        this.featureType = featureType;
    }

    public int getRenderingSize(final TouchViewResourceSize touchViewResourceSize) {
        return TouchViewResourceSize.getFontSizeMap(touchViewResourceSize).getRenderedFontSize(this);
    }

    public int getSize(final TouchViewResourceSize touchViewResourceSize) {
        // Returns the same DPI-scaled pixel size as getRenderingSize.
        return TouchViewResourceSize.getFontSizeMap(touchViewResourceSize).getRenderedFontSize(this);
    }

    public String fetchDisplayKey() {
        return displayKey;
    }

    private static List<FontSizeType> getPublicList() {
        List<FontSizeType> publicFontSizeTypes = new ArrayList<>();
        for (FontSizeType i : FontSizeType.values()) {
            if (i.isPublic) {
                publicFontSizeTypes.add(i);
            }
        }
        return publicFontSizeTypes;
    }

    /**
     * Keeps declaration order. For a view whose isSupportedFeatureType accepts Standard but not
     * Extension, the result is Large, Medium, Small, XSmall; XXSmall is added when Extension is
     * accepted.
     */
    public static List<FontSizeType> filteredValues(final TouchView touchView) {
        List<FontSizeType> filteredFontSizes = new ArrayList<>();
        for (FontSizeType i :  FontSizeType.getPublicList()) {
            if (touchView.isSupportedFeatureType(i.featureType)) {
                filteredFontSizes.add(i);
            }
        }
        return filteredFontSizes;
    }
}
