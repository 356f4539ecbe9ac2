/*
 * Shared behaviour for setpoint controls: a setpoint type and a demands flag select an image
 * through the subclass's getApplicableImage, and that image fixes both the control's size and its
 * preview. Each setter that can change the image calls setBounds, so the boundary follows the
 * image. renderPreview draws the image at its own size. search covers only the microblock path,
 * and its result's replace writes back through setMicroblockPath.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Subclasses supply the image choice and say whether demands apply; their constructors call the
 * protected initializeDefaults.
 */
public abstract class SetpointControlBase extends ControlAbstract {
    public static final String ACTUAL_SETPOINT = "actual";
    public static final String EFFECTIVE_SETPOINT = "effective";
    protected abstract BufferedImage getApplicableImage();


    /**
     * The shown subclass compares this case-insensitively against EFFECTIVE_SETPOINT; the default
     * is ACTUAL_SETPOINT.
     */
    private String setpointType; // either "effective" or "actual"
    public String getSetpointType() {
        return setpointType;
    }

    /**
     * Resizes right away, so the boundary matches the image for the new type.
     */
    public void setSetpointType(String setpointType) {
        this.setpointType = setpointType;
        setBounds();
    }

    public abstract boolean hasDemandOption();
    private boolean isDemands = false;

    public boolean isDemands() {
        return isDemands;
    }

    /**
     * Silently ignored when the subclass has no demand option, which leaves the flag false and the
     * size unchanged.
     */
    public void setIsDemands(boolean isDemands) {
        if(hasDemandOption()) {
            this.isDemands = isDemands;
            setBounds();
        }

    }

    public String getName() {
        return "setpoint";
    }

    public ImageIcon getIconForPalette() {
        return VbImage.SETPOINT_CONTROL.getIcon();
    }

    public String getTitleResourceKey() {
        return "controls.setpoint";
    }

    private static final Traits allowableTraits = new Traits(273);

    /**
     * setpointType must be assigned before getApplicableImage is called, because the subclass
     * reads it to choose the image.
     */
    protected void initializeDefaults() {
        expression = "setpt";
        editable = true;
        setpointType = SetpointControlBase.ACTUAL_SETPOINT;
        isDemands = false;
        final BufferedImage applicableImage = getApplicableImage();
        boundary.width = applicableImage.getWidth();
        boundary.height = applicableImage.getHeight();
    }

    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        String expression = getMicroblockPath();
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
            interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
        }
    }

    private class ControlsSearchResult implements SearchResult {
        public static final String EXPRESSION_KEY = "editor.microblock";
        private String value;
        private SetpointControlBase control;
        private String key;

        public ControlsSearchResult(SetpointControlBase control, String value, String key) {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        public List getControls() {
            return Arrays.asList((Control) control);
        }

        public String displayValue(LanguageInfo lookup) {
            return lookup.getText(control.getTitleResourceKey()) + " ( '" + lookup.getText(key) + "' ) = " + value;
        }

        /**
         * replace the expression if there is an editor.microblock matching result
         *
         * @param view
         * @param replaceWhat
         * @param replaceWith
         * @param caseSensitive
         * @return  boolean
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The new text is computed from the value captured at search time, not from the
            // control's current path.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            }
            return false;
        }
    }

    public Traits getTraits() {
        return allowableTraits;
    }

    /**
     * Replaces any width and height set elsewhere with the current image's size; for example,
     * switching the type from actual to effective resizes the control to the effective image.
     */
    public void setBounds() {
        final BufferedImage applicableImage = getApplicableImage();
        boundary.width = applicableImage.getWidth();
        boundary.height = applicableImage.getHeight();
    }

    public void renderPreview(final View activePageView) {
        if (previewImage != null) {
            previewImage.flush();
        }
        previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) previewImage.getGraphics();
        final BufferedImage applicableImage = getApplicableImage();
        // Draws at the image's own size; after setBounds this equals the boundary, so the image
        // fills the preview exactly.
        graphics.drawImage(applicableImage, 0, 0, applicableImage.getWidth(), applicableImage.getHeight(), null);
        graphics.dispose();
    }

}
