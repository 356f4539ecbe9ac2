/*
 * Models a radio-button control for the draw editor. It holds the bound property name, the
 * button's value and up to seven state images, and it renders a preview image for the page. Each
 * image setter registers the chosen file with the page's ResourceDirector, keeps the returned
 * resource path only if an image loads from it, and clears the field otherwise. Only the up image
 * sets the control's size. renderPreview reads the up image back through the same director, so the
 * view passed in must be a ResourceDependentView. search reports microblock-path and property
 * matches as separate results, and each result's replace writes back into the control.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Represents a RadioButton control in a draw file
 *
 */
public class RadioButtonControl extends ControlAbstract {

    /**
     * Passed, with the minimum version, to the VersionHelper built in the constructor.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    /**
     * Supplies the default size, and the preview image when no up image is set and the control is
     * editable.
     */
    private static final ImageIcon DEFAULT_EDITABLE_IMAGE = VbImage.RADIO_BUTTON_EDITABLE_DEFAULT_IMAGE.getIcon();
    private static final ImageIcon DEFAULT_NONEDITABLE_IMAGE = VbImage.RADIO_BUTTON_EDITABLE_DEFAULT_IMAGE.getIcon();

    /**
     * Defaults to "present_value" in initializeDefaults and is one of the two texts that search
     * and replace act on.
     */
    private String property;
    private String radioButtonValue;
    /**
     * Each field holds the resource path returned by ResourceDirector.addResource, not the file
     * the user picked, or null when no usable image is set.
     */
    private File upImageFile, downImageFile, pressedUpImageFile, pressedDownImageFile, disabledUpImageFile, disabledDownImageFile, mouseoverImageFile;


    public String getProperty() {
        return property;
    }
    public void setProperty(String property) {
        this.property = property;
    }

    public String getRadioButtonValue() {
        return radioButtonValue;
    }
    public void setRadioButtonValue(String radioButtonValue) {
        this.radioButtonValue = radioButtonValue;
    }

    public File getUpImage() {
        return upImageFile;
    }

    /**
     * Registers the file as a page resource and sizes the control to that image. A null file, a
     * failed registration or an unloadable image each leave the field null and reset the size to
     * the default image's.
     */
    public void setUpImage(File upImageFile, final View activePageView) {
        BufferedImage upImage = null;
        if(upImageFile!=null) {
            // The cast throws ClassCastException unless the view is a ResourceDependentView, so
            // callers must pass a page view backed by resources.
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			// The stored path is the one the director returns, not the source path, so later
			// lookups go through the director's copy.
			String upImageResource = resourceDirector.addResource(upImageFile.getPath(),upImageFile.getName(),false);
            if (upImageResource!= null){
                this.upImageFile = new File(upImageResource);
                upImage = resourceDirector.getImageResource(upImageResource);
            }
        }
        // Only this setter changes the boundary: for example, a 40x20 up image makes the control
        // 40 wide and 20 high, replacing any size set before.
        if (upImage != null) {
            boundary.setSize(upImage.getWidth(), upImage.getHeight());
        } else {
            boundary.setSize(DEFAULT_EDITABLE_IMAGE.getIconWidth(), DEFAULT_EDITABLE_IMAGE.getIconHeight());
            // Also covers the case where the resource was added but its image could not be read,
            // so no path is left behind without a loadable image.
            this.upImageFile=null;
        }
    }

    /**
     * Returns the stored resource path, or an empty string when no up image is set; setUpImageName
     * accepts either form back.
     */
    public String getUpImageName(){
        if(upImageFile!=null){
            return getUpImage().getPath();
        }
        return "";
    }

    /**
     * Treats null and empty the same way: both clear the image and restore the default size
     * through setUpImage(null, ...).
     */
    public void setUpImageName(String upImageName, View activePageView){
        if (upImageName != null && upImageName.length()>0){
            setUpImage(new File(upImageName), activePageView);
        }else{
            setUpImage(null,activePageView);
        }
    }

    public File getDownImage() {
        return downImageFile;
    }

    /**
     * Uses the same registration and check as setUpImage, but the down image never changes the
     * control's size.
     */
    public void setDownImage(File downImageFile, final View activePageView) {
        BufferedImage downImage = null;
        if (downImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String downImageResource = resourceDirector.addResource(downImageFile.getPath(), downImageFile.getName(), false);
			if (downImageResource!= null){
                this.downImageFile = new File(downImageResource);
                downImage = resourceDirector.getImageResource(downImageResource);
            }
        }

        // If addResource returned a path but no image loads from it, the field set just above is
        // cleared again, so the field is non-null only when its image loaded.
        if (downImage == null) {
            this.downImageFile = null;
        }
    }

    public String getDownImageName(){
        if(downImageFile!=null){
            return getDownImage().getPath();
        }
        return "";
    }

    public void setDownImageName(String downImageName, View activePageView){
        if (downImageName != null && downImageName.length()>0){
            setDownImage(new File(downImageName), activePageView);
        }else{
            setDownImage(null,activePageView);
        }
    }
    public File getPressedUpImage() {
        return pressedUpImageFile;
    }

    /**
     * The pressed, disabled and mouseover setters follow the down-image pattern: they register the
     * file, keep the path only if the image loads, and leave the boundary unchanged.
     */
    public void setPressedUpImage(File pressedUpImageFile, final View activePageView) {
        BufferedImage pressedUpImage = null;
        if (pressedUpImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String pressedUpImageResource = resourceDirector.addResource(pressedUpImageFile.getPath(),pressedUpImageFile.getName(),false);
			if (pressedUpImageResource!= null){
                this.pressedUpImageFile = new File(pressedUpImageResource);
                pressedUpImage = resourceDirector.getImageResource(pressedUpImageResource);
            }
        }
        if (pressedUpImage == null) {
            this.pressedUpImageFile = null;
        }
    }

    public String getPressedUpImageName(){
        if(pressedUpImageFile!=null){
            return getPressedUpImage().getPath();
        }
        return "";
    }

    /**
     * Like the other name setters, this turns null or empty text into clearing the image, and any
     * other text into a File with that path.
     */
    public void setPressedUpImageName(String pressedUpImageFile, View activePageView){
        if (pressedUpImageFile != null && pressedUpImageFile.length()>0){
            setPressedUpImage(new File(pressedUpImageFile), activePageView);
        }else{
            setPressedUpImage(null,activePageView);
        }
    }

    public File getPressedDownImage() {
        return pressedDownImageFile;
    }

    public void setPressedDownImage(File pressedDownImageFile, final View activePageView) {
        BufferedImage pressedDownImage = null;
        if (pressedDownImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String pressedDownImageResource = resourceDirector.addResource(pressedDownImageFile.getPath(),pressedDownImageFile.getName(),false);
			if (pressedDownImageResource!= null){
                this.pressedDownImageFile = new File(pressedDownImageResource);
                pressedDownImage = resourceDirector.getImageResource(pressedDownImageResource);
            }
        }
        if (pressedDownImage == null) {
            this.pressedDownImageFile = null;
        }
    }

    public String getPressedDownImageName(){
        if(pressedDownImageFile!=null){
            return getPressedDownImage().getPath();
        }
        return "";
    }

    public void setPressedDownImageName(String pressedDownImageFile, View activePageView){
        if (pressedDownImageFile != null && pressedDownImageFile.length()>0){
            setPressedDownImage(new File(pressedDownImageFile), activePageView);
        }else{
            setPressedDownImage(null,activePageView);
        }
    }

    public File getDisabledUpImage() {
        return disabledUpImageFile;
    }

    public void setDisabledUpImage(File disabledUpImageFile, final View activePageView) {
        BufferedImage disabledUpImage = null;
        if (disabledUpImageFile != null) {
			ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String disabledUpImageResource = resourceDirector.addResource(disabledUpImageFile.getPath(),disabledUpImageFile.getName(),false);
			if (disabledUpImageResource!= null){
                this.disabledUpImageFile = new File(disabledUpImageResource);
                disabledUpImage = resourceDirector.getImageResource(disabledUpImageResource);
            }
        }
        if (disabledUpImage == null) {
            this.disabledUpImageFile = null;
        }
    }
    public String getDisabledUpImageName(){
        if(disabledUpImageFile!=null){
            return getDisabledUpImage().getPath();
        }
        return "";
    }

    public void setDisabledUpImageName(String disabledUpImageFile, View activePageView){
        if (disabledUpImageFile != null && disabledUpImageFile.length()>0){
            setDisabledUpImage(new File(disabledUpImageFile), activePageView);
        }else{
            setDisabledUpImage(null,activePageView);
        }
    }
    public File getDisabledDownImage() {
        return disabledDownImageFile;
    }

    public void setDisabledDownImage(File disabledDownImageFile, final View activePageView) {
        BufferedImage disabledDownImage = null;
        if (disabledDownImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String disabledDownImageResource = resourceDirector.addResource(disabledDownImageFile.getPath(),disabledDownImageFile.getName(),false);
			if (disabledDownImageResource!= null){
                this.disabledDownImageFile = new File(disabledDownImageResource);
                disabledDownImage = resourceDirector.getImageResource(disabledDownImageResource);
            }
        }
        if (disabledDownImage == null) {
            this.disabledDownImageFile = null;
        }
    }

    public String getDisabledDownImageName(){
        if(disabledDownImageFile!=null){
            return getDisabledDownImage().getPath();
        }
        return "";
    }

    public void setDisabledDownImageName(String disabledDownImageFile, View activePageView){
        if (disabledDownImageFile != null && disabledDownImageFile.length()>0){
            setDisabledDownImage(new File(disabledDownImageFile), activePageView);
        }else{
            setDisabledDownImage(null,activePageView);
        }
    }

    public File getMouseoverImage() {
        return mouseoverImageFile;
    }

    public void setMouseoverImage(File mouseoverImageFile, final View activePageView) {
        BufferedImage mouseoverImage = null;
        if (mouseoverImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
			String mouseoverImageResource = resourceDirector.addResource(mouseoverImageFile.getPath(),mouseoverImageFile.getName(),false);
			if (mouseoverImageResource!= null){
                this.mouseoverImageFile = new File(mouseoverImageResource);
                mouseoverImage = resourceDirector.getImageResource(mouseoverImageResource);
            }
        }
        if (mouseoverImage == null) {
            this.mouseoverImageFile = null;
        }
    }

    public String getMouseoverImageName(){
        if(mouseoverImageFile!=null){
            return getMouseoverImage().getPath();
        }
        return "";
    }

    public void setMouseoverImageName(String mouseoverImageFile, View activePageView){
        if (mouseoverImageFile != null && mouseoverImageFile.length()>0){
            setMouseoverImage(new File(mouseoverImageFile), activePageView);
        }else{
            setMouseoverImage(null,activePageView);
        }
    }

    /**
     * Fixed control name, separate from the title key used for display.
     */
    public String getName() {
        return "radio-button";
    }

    public ImageIcon getIconForPalette() {
        return VbImage.RADIO_BUTTON_CONTROL.getIcon();
    }

    public String getTitleResourceKey() {
        return "controls.radio-button";
    }

    /**
     * Always true, so the boundary's width and height are written out with the control.
     */
    public boolean needsHeightAndWidthSerializedOut() {
        return true;
    }

    /**
     * Shared by every instance and returned from getTraits.
     */
    private static final Traits allowableTraits = new Traits(273);

    /**
     * Sets the version first, then the defaults, which size the boundary from the default editable
     * image.
     */
    public RadioButtonControl() {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

     /**
     * Initializes various values to their default for a RadioButtonControl.
     */
    private void initializeDefaults() {
        property = "present_value";
        editable = true;
        radioButtonValue = "";
        boundary.width = DEFAULT_EDITABLE_IMAGE.getIconWidth();
        boundary.height = DEFAULT_EDITABLE_IMAGE.getIconHeight();
    }

    /**
     * Rebuilds the preview on each call: the old image is flushed and a new transparent ARGB image
     * of the current boundary size is drawn.
     */
    public void renderPreview(final View activePageView) {
        if (previewImage != null) {
                        previewImage.flush();
                }
              previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = (Graphics2D) previewImage.getGraphics();
             if(upImageFile!=null){
                  ResourceDirector resourceDirector = ((ResourceDependentView)activePageView).getResourceDirector();
                  // Loads the image by its stored resource path and stretches it to the boundary,
                  // which setUpImage set to the image's own size.
                  BufferedImage upImage = resourceDirector.getImageResource(getUpImageName());
                  if(upImage!=null){
                           graphics.drawImage(upImage, 0, 0, boundary.width, boundary.height, null);
                  }
                   else{
                        // When the resource no longer loads, a placeholder naming the missing path
                        // is drawn at its own size rather than stretched, so it may be clipped or
                        // leave blank space.
                        Image missingImage = ImageControl.generateMissingFileImage(getUpImageName());
                        graphics.drawImage(missingImage, 0, 0, missingImage.getWidth(null), missingImage.getHeight(null), null);
                   }

             }
             else if (editable){
                 graphics.drawImage(DEFAULT_EDITABLE_IMAGE.getImage(), 0, 0, boundary.width, boundary.height, null );
             }
             else{
                 graphics.drawImage(DEFAULT_NONEDITABLE_IMAGE.getImage(), 0, 0, boundary.width, boundary.height, null );
             }
                // Releases the graphics context; the preview image stays in previewImage until the
                // next call flushes it.
                graphics.dispose();
    }

    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
        String expression = getMicroblockPath();
        if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
            interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
        }
        String property = getProperty();
        if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
        {
            interaction.foundAMatch(new ControlsSearchResult(this, property, ControlsSearchResult.PROPERTY_KEY), true);
        }
    }

    /**
     * Captures the matched text and the field it came from, so a later replace edits that field
     * based on the value seen at search time, not on its current contents.
     */
    private class ControlsSearchResult implements SearchResult {
        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PROPERTY_KEY = "editor.property";
        private String value;
        private RadioButtonControl control;
        private String key;


        public ControlsSearchResult(RadioButtonControl control, String value, String key) {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        /**
         * Wraps the single owning control in a one-element list.
         */
        public List getControls() {
            return Arrays.asList((Control) control);
        }

        public String displayValue(LanguageInfo lookup) {
            // Builds text of the form "<control title> ( '<field label>' ) = <value>", with both
            // labels looked up from resource keys.
            return lookup.getText(control.getTitleResourceKey()) + " ( '" + lookup.getText(key) + "' ) = " + value;
        }

        /**
         * replace the expression or property text if there is an editor.microblock or editor.property matching result
         *
         * @param view
         * @param replaceWhat
         * @param replaceWith
         * @param caseSensitive
         * @return boolean
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
            // The new text is computed from the captured value, so if the field changed after the
            // search, the newer text is overwritten.
            String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
            if (key.equals(EXPRESSION_KEY)) {
                control.setMicroblockPath(newValue);
                return true;
            }

            if (key.equals(PROPERTY_KEY)) {
                control.setProperty(newValue);
                return true;
            }

            // Reached only for a key other than the two constants, and this class creates results
            // with no other key.
            return false;
        }


    }
    public Traits getTraits() {
        return allowableTraits;
    }
    }
