/*
 * Each constant describes one touch-screen target: the serialized view type, resource size set,
 * screen size and origin, header image, permitted image formats, default background colour,
 * text-field adjustments, image encryption flag, per-language font overrides and byte limits. The
 * constructor reads the header image from the resource map for its resource size and may load a
 * background image from the classpath. It then derives the header size, the authoring area (the
 * screen minus the header height, shifted down by that height) and the view size (the larger of
 * background and screen in each dimension). Size getters return newly built Size objects, while
 * the Point getters return the stored instances. Font size lookup prefers a language-specific
 * override over the style's own value.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.view.CustomViewType;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo.ViewType;
import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.view.color.TouchViewColor;
import com.callazo.viewbuilder.touchview.foundation.view.control.painter.InternalImageResourceMap;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public enum TouchViewType {
    /**
     * 480x272 screen with Original resources, bitmap images only, fixed image sizes required, no
     * encryption, and width and height adjustments of 2.
     */
    IMPRESS(ViewType.IMPRESS,
            TouchViewResourceSize.Original,
            new Size(480, 272),
            new Point(),
            null,
            InternalImageResourceMap.ResourceKey.HEADER_BAR,
            new ImageType[] {ImageType.bmp},
            TouchViewColor.EquipmentTouchBackground,
            true,
            2, 2,
            false,
            new HashMap<SupportedLanguage,FontSizeType>() {{
                // Double-brace initialisation creates a separate anonymous HashMap subclass per
                // constant, so no constant shares its override map with another.
                put(SupportedLanguage.simplifiedChinese, FontSizeType.CJK);
                put(SupportedLanguage.traditionalChinese, FontSizeType.CJK);
                put(SupportedLanguage.japanese, FontSizeType.CJK);
                put(SupportedLanguage.korean, FontSizeType.CJK);
                put(SupportedLanguage.thai, FontSizeType.Thai);
            }},
            TouchViewTypeSizes.IMPRESS),
    /**
     * Passes the same arguments as IMPRESS except for the byte limits it links to.
     */
    SYSTEM_TOUCH(ViewType.IMPRESS,
            TouchViewResourceSize.Original,
            new Size(480, 272),
            new Point(),
            null,
            InternalImageResourceMap.ResourceKey.HEADER_BAR,
            new ImageType[] {ImageType.bmp},
            TouchViewColor.EquipmentTouchBackground,
            true,
            2, 2,
            false,
            new HashMap<SupportedLanguage,FontSizeType>() {{
                put(SupportedLanguage.simplifiedChinese, FontSizeType.CJK);
                put(SupportedLanguage.traditionalChinese, FontSizeType.CJK);
                put(SupportedLanguage.japanese, FontSizeType.CJK);
                put(SupportedLanguage.korean, FontSizeType.CJK);
                put(SupportedLanguage.thai, FontSizeType.Thai);
            }},
            TouchViewTypeSizes.SYSTEM_TOUCH),
    /**
     * 540x960 portrait screen serialized as CUSTOM_TOUCH; it passes the empty array from
     * allowAllImageTypes instead of a bitmap-only list and does not require fixed image sizes.
     */
    CUSTOM(ViewType.CUSTOM_TOUCH,
            TouchViewResourceSize.Original,
            new Size(540, 960),
            new Point(),
            null,
            InternalImageResourceMap.ResourceKey.HEADER_BAR,
            allowAllImageTypes(),
            TouchViewColor.EquipmentTouchBackground,
            false,
            2, 2,
            false,
            new HashMap<SupportedLanguage,FontSizeType>() {{
                put(SupportedLanguage.simplifiedChinese, FontSizeType.CJK);
                put(SupportedLanguage.traditionalChinese, FontSizeType.CJK);
                put(SupportedLanguage.japanese, FontSizeType.CJK);
                put(SupportedLanguage.korean, FontSizeType.CJK);
                put(SupportedLanguage.thai, FontSizeType.Thai);
            }},
            TouchViewTypeSizes.CUSTOM),
    /**
     * 800x480 screen drawing header images from the Plus resource set, with the 5-inch background
     * colour.
     */
    EQUIPMENT_TOUCH_PLUS(ViewType.IMPRESS,
            TouchViewResourceSize.Plus,
            new Size(800, 480),
            new Point(),
            null,
            InternalImageResourceMap.ResourceKey.HEADER_BAR,
            new ImageType[] {ImageType.bmp},
            TouchViewColor.Equipment5InchTouchBackground,
            true,
            2, 2,
            false,
            new HashMap<SupportedLanguage,FontSizeType>() {{
                put(SupportedLanguage.simplifiedChinese, FontSizeType.CJK);
                put(SupportedLanguage.traditionalChinese, FontSizeType.CJK);
                put(SupportedLanguage.japanese, FontSizeType.CJK);
                put(SupportedLanguage.korean, FontSizeType.CJK);
                put(SupportedLanguage.thai, FontSizeType.Thai);
            }},
            TouchViewTypeSizes.EQUIPMENT_TOUCH_PLUS),
    /**
     * Passes exactly the same arguments as EQUIPMENT_TOUCH_PLUS, including that constant's
     * byte-limit entry.
     */
    SYSTEM_TOUCH_PLUS(ViewType.IMPRESS,
            TouchViewResourceSize.Plus,
            new Size(800, 480),
            new Point(),
            null,
            InternalImageResourceMap.ResourceKey.HEADER_BAR,
            new ImageType[] {ImageType.bmp},
            TouchViewColor.Equipment5InchTouchBackground,
            true,
            2, 2,
            false,
            new HashMap<SupportedLanguage,FontSizeType>() {{
                put(SupportedLanguage.simplifiedChinese, FontSizeType.CJK);
                put(SupportedLanguage.traditionalChinese, FontSizeType.CJK);
                put(SupportedLanguage.japanese, FontSizeType.CJK);
                put(SupportedLanguage.korean, FontSizeType.CJK);
                put(SupportedLanguage.thai, FontSizeType.Thai);
            }},
            TouchViewTypeSizes.EQUIPMENT_TOUCH_PLUS),
    /**
     * A zero-sized screen with no header key, so its header size and authoring area are both 0x0;
     * it has no font override map and serializes as NONE.
     */
    UNKNOWN(ViewType.NONE,
            TouchViewResourceSize.Original,
            new Size(0, 0),
            new Point(),
            null,
            null,
            allowAllImageTypes(),
            TouchViewColor.DefaultTextWhite,
            false,
            0, 0,
            false,
            null,
            TouchViewTypeSizes.UNKNOWN);

    private Size screenSize;
    private Point screenOrigin;
    private Size authoringAreaSize;
    private Point authoringAreaOrigin;
    /**
     * Stays null unless a background image name is given and reading it succeeds.
     */
    private BufferedImage backgroundImage = null;
    private BufferedImage headerImage = null;
    private Size headerSize;
    private final List<ImageType> onlyAllowImageTypes;
    private final TouchViewColor defaultBackgroundColor;
    private final boolean requiresFixedImageSizes;
    private final boolean encryptImages;
    private final TouchViewTypeSizes touchViewTypeSizes;
    private final Map<SupportedLanguage,FontSizeType> overridingFontSize;
    private final int textFieldWidthAdjustment; // override the width of TextField
    private final int editableTextFieldHeightAdjustment; // override the height of EditableTextField
    private final ViewType serializedViewInfoType;
    private final TouchViewResourceSize touchViewResourceSize;
    /**
     * Computed once from the background image and the screen size; it is never smaller than the
     * screen in either dimension.
     */
    private Size viewSize;


    /**
     * The order of steps matters. headerImage must be set before initHeaderImage reads it,
     * headerSize must exist before the screen size and origin are derived from it, and the
     * background image must be loaded before determineViewSpaceSize measures it.
     */
    TouchViewType(ViewType serializedViewInfoType,
                  TouchViewResourceSize touchViewResourceSize,
                  Size screenSize,
                  Point screenOrigin,
                  String backgroundImageName,
                  InternalImageResourceMap.ResourceKey headerResourceKey,
                  ImageType[] onlyAllowImageTypes,
                  TouchViewColor defaultBackgroundColor,
                  boolean requiresFixedImageSizes,
                  int textFieldWidthAdjustment,
                  int editableTextFieldHeightAdjustment,
                  boolean encryptImages,
                  Map<SupportedLanguage,FontSizeType> overridingFontSize,
                  TouchViewTypeSizes touchViewTypeSizes)  {
        this.serializedViewInfoType = serializedViewInfoType;
        this.touchViewResourceSize = touchViewResourceSize;
        this.encryptImages = encryptImages;
        this.overridingFontSize = overridingFontSize;
        this.touchViewTypeSizes = touchViewTypeSizes;
        this.onlyAllowImageTypes = Arrays.asList(onlyAllowImageTypes);
        this.defaultBackgroundColor = defaultBackgroundColor;
        this.requiresFixedImageSizes = requiresFixedImageSizes;
        this.textFieldWidthAdjustment = textFieldWidthAdjustment;
        this.editableTextFieldHeightAdjustment = editableTextFieldHeightAdjustment;
        // Only UNKNOWN passes a null key, which leaves headerImage null and the header size 0x0.
        if (headerResourceKey != null) {
            InternalImageResourceMap internalImageResourceMap = TouchViewResourceSize.getImageResourceMap(touchViewResourceSize);
            headerImage = internalImageResourceMap.getImageResource(headerResourceKey).getImage();
        }
        initBackgroundImage(backgroundImageName);
        initHeaderImage();
        setScreenSizePrivate(screenSize);
        setScreenOriginPrivate(screenOrigin);
    }

    private void setScreenSizePrivate(Size screenSize) {
        this.screenSize = screenSize;
        // The authoring area starts as a copy of the screen and loses the header height. For
        // IMPRESS with a header of height h this gives 480 x (272 - h).
        authoringAreaSize = new Size(screenSize);
        authoringAreaSize.setHeight(this.screenSize.getHeight() - this.headerSize.getHeight());
        // This reads backgroundImage, so initBackgroundImage has to run before
        // setScreenSizePrivate.
        determineViewSpaceSize();
    }

    private void setScreenOriginPrivate(Point screenOrigin) {
        this.screenOrigin = screenOrigin;
        // Point.getLocation returns a new Point, so moving the authoring origin down by the header
        // height leaves screenOrigin unchanged; with origin (0,0) and header height h the result
        // is (0,h).
        this.authoringAreaOrigin = screenOrigin.getLocation();
        this.authoringAreaOrigin.y = this.authoringAreaOrigin.y + this.headerSize.getHeight();
    }

    private void determineViewSpaceSize() {
        // A missing background counts as 0x0. For example, a 600x200 background on a 480x272
        // screen gives a view of 600x272; with no background the view equals the screen.
        Size backgroundImageSize = (backgroundImage != null) ? new Size(backgroundImage.getWidth(), backgroundImage.getHeight()) : new Size(0, 0);
        viewSize = new Size(backgroundImageSize.getWidth(), backgroundImageSize.getHeight());
        if (screenSize.getWidth() > viewSize.getWidth()) {
            viewSize.setWidth(screenSize.getWidth());
        }
        if (screenSize.getHeight() > viewSize.getHeight()) {
            viewSize.setHeight(screenSize.getHeight());
        }
    }

    private void initBackgroundImage(String backgroundImageName) {
        if (backgroundImageName != null) {
            try {
                // The name is resolved through the class loader, so it is a classpath resource
                // path. On IOException the stack trace is printed and the image stays null.
                backgroundImage = ImageIO.read(TouchViewType.class.getClassLoader().getResource(backgroundImageName));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initHeaderImage() {
        headerSize = new Size(0, 0); // no header image means a zero-sized header
        if (headerImage != null) {
            // The header height set here is what the constructor then subtracts from the screen
            // height and adds to the origin's y value.
            headerSize = new Size(headerImage.getWidth(), headerImage.getHeight());
        }
    }

    public ViewType getSerializedViewInfoType() { return serializedViewInfoType; }

    // null when no background image name was given
    public BufferedImage getBackgroundImage() { return backgroundImage; }

    public BufferedImage getHeaderImage() { return headerImage; }

    public Size getHeaderSize() {
        return new Size(headerSize);
    }

    public Size getScreenSize() {
        return new Size(screenSize);
    }

    public Size getAuthoringAreaSize() {
        return new Size(authoringAreaSize);
    }

    /**
     * Returns the stored Point itself, so a caller that mutates it changes this value for every
     * later user of the constant.
     */
    public Point getAuthoringAreaOrigin() { return authoringAreaOrigin; }

    public Point getScreenOrigin() { return screenOrigin; }

    public Size getViewSize() { return new Size(viewSize); }

    /**
     * The list comes from Arrays.asList over the constructor's array, so it is fixed-size, and it
     * is empty for CUSTOM and UNKNOWN.
     */
    public List<ImageType> allowedImageTypes() {
        return onlyAllowImageTypes;
    }

    public Color fetchDefaultBackgroundColor() {
        return defaultBackgroundColor.getColor();
    }

    public boolean requiresFixedImageSizes() {
        return requiresFixedImageSizes;
    }

    public int getTextFieldWidthAdjustment() {
        return textFieldWidthAdjustment;
    }

    public int getEditableTextFieldHeightAdjustment() {
        return editableTextFieldHeightAdjustment;
    }

    /**
     * The primitive field is autoboxed into a Boolean on return.
     */
    public Boolean encryptImages() { return encryptImages; }

    /**
     * The empty array is what CUSTOM and UNKNOWN pass where the other constants pass a bitmap-only
     * array.
     */
    private static ImageType[] allowAllImageTypes() { return new ImageType[] {};}

    public TouchViewTypeSizes getTouchViewTypeSizes() {
        return touchViewTypeSizes;
    }

    /**
     * A touch view that the PIC6 custom type recognises always gets null here, so its style's font
     * size is used and no language override applies.
     */
    private FontSizeType getOverridingFontSize(TouchView touchView, SupportedLanguage supportedLanguage) {
        boolean isCustomTouchViewPIC6Type = CustomViewType.PIC6.isMyType(touchView);
        if ( isCustomTouchViewPIC6Type) {
            return null;
        }
        return overridingFontSize.get(supportedLanguage);
    }

    /**
     * For IMPRESS with Japanese, the map gives CJK whatever the style says. For a language missing
     * from the map, or a PIC6 view, the result is style.getFontSizeType().
     */
    public FontSizeType getFontSizeType(Style style, TouchView touchView, SupportedLanguage supportedLanguage) {
        FontSizeType overridingFontSize = getOverridingFontSize(touchView, supportedLanguage);

        // a language-specific font size takes precedence over the style's font size
        if (overridingFontSize != null) {
            return overridingFontSize;
        }

        return style.getFontSizeType();
    }

    public TouchViewResourceSize getTouchViewResourceSize() {
        return touchViewResourceSize;
    }
}
