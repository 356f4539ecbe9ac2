/*
 * Holds the alignment, wrapping, border and background settings of a flow control, and tells
 * registered observers when they change. Every setter except setBackgroundAlpha assigns its field
 * and then calls notifyAttributesChangeObservers, which does nothing while suspendNotifications is
 * set, so callers can bracket a batch of changes with suspendNotifications and allowNotifications.
 * copy and load move values between instances, and equals compares them field by field. The three
 * nested enums map between constants and lower-case string names, and any unmatched name falls
 * back to a default constant.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.flow;

import com.callazo.green.builder.foundation.entities.controls.graphic.BorderStyle;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.awt.Color;

public class FlowControlAttributes {
    /**
     * The flag is a plain boolean, not a counter, so one allowNotifications call ends any number
     * of nested suspends. Changes made while suspended are not replayed afterwards.
     */
    private boolean suspendNotifications = false;


    /**
     * The new instance gets its own empty observer list and has notifications allowed, because
     * those fields keep their initial values. Color and enum values are shared by reference.
     */
    public FlowControlAttributes copy(){
        FlowControlAttributes attributesCopy = new FlowControlAttributes();
        attributesCopy.horizontalAlignment = this.horizontalAlignment;
        attributesCopy.verticalAlignment = this.verticalAlignment;
        attributesCopy.wrapping = this.wrapping;

        attributesCopy.borderThickness = this.borderThickness;
        attributesCopy.useBorder = this.useBorder;
        attributesCopy.borderColor = this.borderColor;

        attributesCopy.useBackgroundColor = this.useBackgroundColor;
        attributesCopy.backgroundColor = this.backgroundColor;

        attributesCopy.borderStyle = this.borderStyle;

        attributesCopy.backgroundAlpha = this.backgroundAlpha;

        return attributesCopy;
    }


    /**
     * The same instance returns true at once. Otherwise the && chain stops at the first attribute
     * that differs, checking nine fields in total.
     */
    public boolean equals(FlowControlAttributes compareAttributes){
        if(this != compareAttributes) {
            if(isHorizontalAlignmentEqual(compareAttributes.horizontalAlignment) &&
                    isVerticalAlignmentEqual(compareAttributes.verticalAlignment) &&
                    isWrappingEqual(compareAttributes.wrapping) &&
                    isBorderThicknessEqual(compareAttributes.borderThickness) &&
                    isUseBorderEqual(compareAttributes.useBorder) &&
                    isBorderColorEqual(compareAttributes.borderColor) &&
                    isUseBackgroundColorEqual(compareAttributes.useBackgroundColor) &&
                    isBackgroundColorEqual(compareAttributes.backgroundColor) &&
                    isBorderStyleEqual(compareAttributes.borderStyle)){
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    public void suspendNotifications() {
        suspendNotifications = true;
    }

    public void allowNotifications(){
        suspendNotifications = false;
    }

    private boolean isHorizontalAlignmentEqual(FlowControlAttributes.HorizontalAlignment horizontalAlignment){
        return horizontalAlignment == this.horizontalAlignment;
    }

    private boolean isVerticalAlignmentEqual(FlowControlAttributes.VerticalAlignment verticalAlignment) {
        return verticalAlignment == this.verticalAlignment;
    }

    private boolean isWrappingEqual(FlowControlAttributes.Wrapping wrapping) {
        return wrapping == this.wrapping;
    }

    private boolean isBorderThicknessEqual(int borderThickness){
        return borderThickness == this.borderThickness;
    }

    private boolean isUseBorderEqual(boolean useBorder){
        return useBorder == this.useBorder;
    }

    /**
     * Reference equality covers the case where both colors are null. If only the argument is null,
     * the result is false. Otherwise Color.equals compares RGBA values, so two separate new
     * Color(83, 83, 83) objects compare equal.
     */
    private boolean isBorderColorEqual(Color borderColor) {
        if(borderColor != this.borderColor) {
            if(borderColor != null) {

                return borderColor.equals(this.borderColor);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Follows the same null-aware pattern as isBorderColorEqual, applied to the background color.
     */
    private boolean isBackgroundColorEqual(Color cellBackgroundColor){
        if(cellBackgroundColor != this.backgroundColor) {
            if(cellBackgroundColor != null) {
                return cellBackgroundColor.equals(this.backgroundColor);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean isUseBackgroundColorEqual(boolean useCellBackgroundColor){
        return useCellBackgroundColor == this.useBackgroundColor;
    }

    private boolean isBorderStyleEqual(BorderStyle borderStyle){
        return borderStyle.equals(this.borderStyle);
    }

    public enum Wrapping {

        WordWrap("word_wrap"),
        WordAndCharacterWrap("word_character_wrap"),
        CharacterWrap("character_wrap"),
        NoWrap("no_wrap");

        private String name;

        private Wrapping(String name) {

            this.name = name;
        }

        public String getName() {

            return this.name;
        }

        /**
         * Matching uses the lower-case names, not the constant names. So "word_wrap" returns
         * WordWrap, while "WordWrap", null or any unknown string returns NoWrap.
         */
        public static final Wrapping getWrapping(String name) {

            if (WordWrap.getName().equals(name)) {
                return WordWrap;
            } else if (WordAndCharacterWrap.getName().equals(name)) {
                return WordAndCharacterWrap;
            } else if (CharacterWrap.getName().equals(name)) {
                return CharacterWrap;
            } else {
                return NoWrap;
            }
        }
    }

    /**
     * NoWrap is the default, and it is also what getWrapping returns for unrecognised names.
     */
    private FlowControlAttributes.Wrapping wrapping = Wrapping.NoWrap;

    /**
     * Observers are notified even when the new value equals the old one.
     */
    public void setWrapping(FlowControlAttributes.Wrapping wrapping) {
        this.wrapping = wrapping;
        notifyAttributesChangeObservers();
    }

    public FlowControlAttributes.Wrapping getWrapping() { return wrapping; }

    public enum HorizontalAlignment {
        Left("left"),
        Center("center"),
        Right("right");

        private String name;

        private HorizontalAlignment(String name)  {

            this.name = name;
        }

        public String getName() {

            return this.name;
        }

        /**
         * "center" returns Center and "right" returns Right. Anything else, including null or
         * "middle", returns Left.
         */
        public static final FlowControlAttributes.HorizontalAlignment getHorizontalAlignment(String name) {

            if (Center.getName().equals(name)) {
                return Center;
            } else if (Right.getName().equals(name)) {
                return Right;
            } else {
                return Left;
            }
        }
    }

    private FlowControlAttributes.HorizontalAlignment horizontalAlignment = FlowControlAttributes.HorizontalAlignment.Left;

    public void setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        notifyAttributesChangeObservers();
    }

    public FlowControlAttributes.HorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }

    /**
     * Vertical alignment.
     */
    public enum VerticalAlignment {
        Top("top"),
        Center("middle"),
        Bottom("bottom");

        private String name;

        private VerticalAlignment(String name)  {

            this.name = name;
        }

        public String getName() {

            return this.name;
        }

        /**
         * Center is named "middle", so "middle" returns Center, but "center" falls through and
         * returns Top.
         */
        public static final FlowControlAttributes.VerticalAlignment getVerticalAlignment(String name) {

            if (Center.getName().equals(name)) {
                return Center;
            } else if (Bottom.getName().equals(name)) {
                return Bottom;
            } else {
                return Top;
            }
        }
    }

    /**
     * Observers receive the whole attributes object rather than the field that changed, so they
     * must re-read whatever values they depend on.
     */
    public interface AttributesChangeObserver {
        void attributesChanged(FlowControlAttributes attributes);
    }

    /**
     * Vertical alignment within the row.
     */
    private FlowControlAttributes.VerticalAlignment verticalAlignment = FlowControlAttributes.VerticalAlignment.Top;

    public void setVerticalAlignment(FlowControlAttributes.VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
        notifyAttributesChangeObservers();
    }
    /**
     * Return the vertical alignment associated with the cells in the row.
     */
    public FlowControlAttributes.VerticalAlignment getVerticalAlignment() { return verticalAlignment; }


    /**
     * This is the fallback that getInternalBorderColor returns whenever no border color has been
     * set.
     */
    public static Color DEFAULT_BORDER_COLOR = new Color(83, 83, 83);
    /**
     * Null means no explicit color. getBorderColor then returns null, while getInternalBorderColor
     * substitutes DEFAULT_BORDER_COLOR.
     */
    private Color borderColor = null;
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        notifyAttributesChangeObservers();
    }
    public Color getBorderColor() { return borderColor; }

    /**
     * This accessor is package-private and never returns null, unlike the public getBorderColor.
     */
    Color getInternalBorderColor() {
        if(borderColor == null)
            return DEFAULT_BORDER_COLOR;
        else
            return borderColor;
    }

    private BorderStyle borderStyle = BorderStyle.SQUARED;
    public BorderStyle getBorderStyle(){
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle){
        this.borderStyle = borderStyle;
        notifyAttributesChangeObservers();
    }



    private Color backgroundColor = null;
    /**
     * The stored color keeps the argument's alpha, and backgroundAlpha is updated to match it.
     * Setting a color with alpha 100 while backgroundAlpha is 255 stores alpha 100 and sets
     * backgroundAlpha to 100. A null color leaves backgroundAlpha unchanged.
     */
    public void setBackgroundColor(Color backgroundColor) {
        // A null color clears the stored value but keeps the previous backgroundAlpha.
        if(backgroundColor == null){
            this.backgroundColor = null;
        }
        else {
            // Building a new Color from the four components keeps the argument's alpha and stores
            // a separate Color object.
            Color backgroundColorWithAlpha = new Color(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), backgroundColor.getAlpha());
            this.backgroundColor = backgroundColorWithAlpha;
            // setBackgroundAlpha does not notify observers, so this setter sends only the single
            // notification below.
            setBackgroundAlpha(backgroundColor.getAlpha());
        }
        notifyAttributesChangeObservers();
    }
    public Color getBackgroundColor() { return backgroundColor; }

    private boolean useBackgroundColor = false;
    public boolean getUseBackgroundColor() {
        return useBackgroundColor;
    }
    public void setUseBackgroundColor(boolean useBackgroundColor){
        this.useBackgroundColor = useBackgroundColor;
        notifyAttributesChangeObservers();
    }

    /**
     * 255 is the default alpha, meaning fully opaque. setBackgroundColor overwrites it with the
     * alpha of any non-null color.
     */
    private int backgroundAlpha = 255;
    /**
     * The value is stored without a range check and without notifying observers.
     */
    public void setBackgroundAlpha(int backgroundAlpha){
        this.backgroundAlpha = backgroundAlpha;
    }
    public int getBackgroundAlpha(){
        return backgroundAlpha;
    }

    /**
     * This is an instance field, used here only to initialise borderThickness.
     */
    private int DEFAULT_BORDER_THICKNESS = 1;
    /**
     * This field is package-private, so code in the same package can write it directly and bypass
     * the notification in setBorderThickness.
     */
    int borderThickness = DEFAULT_BORDER_THICKNESS;
    public void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
        notifyAttributesChangeObservers();

    }
    public int getBorderThickness() { return borderThickness; }

    private boolean useBorder = false;
    public void setUseBorder(boolean useBorder) {
        this.useBorder = useBorder;
        notifyAttributesChangeObservers();
    }

    public boolean getUseBorder() { return useBorder; }

    /**
     * Each instance owns its own registry. Because copy creates a fresh instance, observers are
     * never carried over to a copy.
     */
    private ObservableOverlord attributesChangeObservers = new ObservableOverlord();
    public void addAttributesChangeObserver(FlowControlAttributes.AttributesChangeObserver observer, boolean inEventQueue) {
        attributesChangeObservers.addObserver(observer, inEventQueue);
    }
    public void removeAttributesChangeObserver(FlowControlAttributes.AttributesChangeObserver observer) {
        attributesChangeObservers.removeObserver(observer);
    }
    /**
     * The anonymous ObserverNotification passes FlowControlAttributes.this, which is the outer
     * attributes object and not the notification itself. It casts each registered observer to
     * AttributesChangeObserver, which matches the type accepted by addAttributesChangeObserver.
     */
    private void notifyAttributesChangeObservers() {
        if(!suspendNotifications) {
            attributesChangeObservers.notifyObservers(new ObserverNotification() {
                public void notify(Object observer) {
                    ((FlowControlAttributes.AttributesChangeObserver) observer).attributesChanged(FlowControlAttributes.this);
                }
            });
        }
    }

    /**
     * This copies alignment, wrapping, border thickness, useBorder, border color,
     * useBackgroundColor and background color by direct field assignment, so no observer is
     * notified. It reads the argument's fields, so the argument must be non-null.
     */
    public void load(FlowControlAttributes attributes) {
        this.horizontalAlignment = attributes.horizontalAlignment;
        this.verticalAlignment = attributes.verticalAlignment;
        this.wrapping = attributes.wrapping;

        this.borderThickness = attributes.borderThickness;
        this.useBorder = attributes.useBorder;
        this.borderColor = attributes.borderColor;

        this.useBackgroundColor = attributes.useBackgroundColor;
        this.backgroundColor = attributes.backgroundColor;
    }
}
