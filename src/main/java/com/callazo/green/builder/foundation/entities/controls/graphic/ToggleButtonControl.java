/*
 * A designer control for a two-state button. It holds a property name and up to seven image
 * references: off, on, mouseover, and pressed and disabled variants of off and on. Each image
 * setter passes the file to the view's ResourceDirector, keeps the resource path it returns, and
 * clears the field when no image can be loaded. Only the up image sets the control's size, and
 * renderPreview paints into an image of exactly that size. search wraps each match in a
 * ControlsSearchResult tagged with a static key array, and that result's replace calls back into
 * the setter picked by the identity of that array.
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
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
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

public class ToggleButtonControl extends ControlAbstract
{
    /**
     * Passed to VersionHelper in the constructor as the current and minimum versions for this
     * control.
     */
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";

    /**
     * Fallback picture. Its icon size is the control's default size and the size setUpImage falls
     * back to; renderPreview draws it when no up image is set.
     */
    private static final ImageIcon DEFAULT_EDITABLE_IMAGE = VbImage.TOGGLE_BUTTON_EDITABLE_DEFAULT_IMAGE.getIcon();
    private static final ImageIcon DEFAULT_NONEDITABLE_IMAGE = VbImage.TOGGLE_BUTTON_EDITABLE_DEFAULT_IMAGE.getIcon();

    /**
     * Property name, defaulted in initializeDefaults and included in search and replace.
     */
    private String property;
    /**
     * Each image field holds the path returned by ResourceDirector.addResource wrapped in a File,
     * not the caller's file, or null when unset or unloadable. The matching getter named with
     * "Name" turns null into an empty string.
     */
    private File upImageFile;
    private File downImageFile;
    private File pressedUpImageFile;
    private File pressedDownImageFile;
    private File disabledUpImageFile;
    private File disabledDownImageFile;
    private File mouseoverImageFile;

    public String getProperty()
    {
        return property;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }

    public File getUpImage()
    {
        return upImageFile;
    }

    /**
     * Registers the file (third argument false), stores the resource path and loads the image to
     * size the control. For example, a 40x20 image makes boundary 40x20. A null file, a null path
     * from addResource or an image that can't be loaded all clear the field and reset boundary to
     * the default icon size, so a failed call also drops any earlier up image.
     */
    public void setUpImage(File upImageFile, View view)
    {
        BufferedImage upImage = null;
        if (upImageFile != null)
        {
            // The view must be a ResourceDependentView; any other View makes this cast throw
            // ClassCastException.
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String upImageResource = resourceDirector.addResource(upImageFile.getPath(), upImageFile.getName(), false);
            if (upImageResource != null)
            {
                this.upImageFile = new File(upImageResource);
                upImage = resourceDirector.getImageResource(upImageResource);
            }
        }
        

        if (upImage != null)
        {
            boundary.setSize(upImage.getWidth(), upImage.getHeight());
        }
        else
        {
            boundary.setSize(DEFAULT_EDITABLE_IMAGE.getIconWidth(), DEFAULT_EDITABLE_IMAGE.getIconHeight());
            this.upImageFile = null;    //for an up image, if the upImage is null then upImageFile is null
        }
    }

    /**
     * Returns the stored resource path. search uses this string, and renderPreview uses it as the
     * lookup key, so it must match what addResource returned.
     */
    public String getUpImageName()
    {
        if (upImageFile != null)
        {
            return getUpImage().getPath();
        }
        return "";
    }

    /**
     * Null and empty names both clear the image. A replace that empties the name therefore removes
     * the up image and restores the default size.
     */
    public void setUpImageName(String upImageName, View view)
    {
        if (upImageName != null && upImageName.length() > 0)
        {
            setUpImage(new File(upImageName), view);
        }
        else
        {
            setUpImage(null, view);
        }
    }

    public File getDownImage()
    {
        return downImageFile;
    }

    /**
     * Same registration and loading as setUpImage, but boundary is left unchanged, because only
     * the up image sizes the control.
     */
    public void setDownImage(File downImageFile, View view)
    {
        BufferedImage downImage = null;
        if (downImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String downImageResource = resourceDirector.addResource(downImageFile.getPath(), downImageFile.getName(), false);
            if (downImageResource != null)
            {
                this.downImageFile = new File(downImageResource);
                downImage = resourceDirector.getImageResource(downImageResource);
            }
        }
        // Also covers a null argument: since downImage stays null, passing null removes the on
        // image.
        if (downImage == null)
        {
            this.downImageFile = null;
        }
    }

    public String getDownImageName()
    {
        if (downImageFile != null)
        {
            return getDownImage().getPath();
        }
        return "";
    }

    public void setDownImageName(String downImageName, View view)
    {
        if (downImageName != null && downImageName.length() > 0)
        {
            setDownImage(new File(downImageName), view);
        }
        else
        {
            setDownImage(null, view);
        }
    }

    public File getPressedUpImage()
    {
        return pressedUpImageFile;
    }

    /**
     * Registers and loads the pressed-off image. The field is cleared when the argument is null or
     * nothing can be loaded; boundary is not changed.
     */
    public void setPressedUpImage(File pressedUpImageFile, View view)
    {
        BufferedImage pressedUpImage = null;
        if (pressedUpImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String pressedUpImageResource = resourceDirector.addResource(pressedUpImageFile.getPath(), pressedUpImageFile.getName(), false);
            if (pressedUpImageResource != null)
            {
                this.pressedUpImageFile = new File(pressedUpImageResource);
                pressedUpImage = resourceDirector.getImageResource(pressedUpImageResource);
            }
        }
        if (pressedUpImage == null)
        {
            this.pressedUpImageFile = null;
        }
    }

    public String getPressedUpImageName()
    {
        if (pressedUpImageFile != null)
        {
            return getPressedUpImage().getPath();
        }
        return "";
    }

    /**
     * Empty or null names clear the pressed-off image by passing null to the file setter.
     */
    public void setPressedUpImageName(String pressedUpImageFile, View view)
    {
        if (pressedUpImageFile != null && pressedUpImageFile.length() > 0)
        {
            setPressedUpImage(new File(pressedUpImageFile), view);
        }
        else
        {
            setPressedUpImage(null, view);
        }
    }

    public File getPressedDownImage()
    {
        return pressedDownImageFile;
    }

    /**
     * Registers and loads the pressed-on image with the same clear-on-failure rule as the other
     * non-up setters.
     */
    public void setPressedDownImage(File pressedDownImageFile, View view)
    {
        BufferedImage pressedDownImage = null;
        if (pressedDownImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String pressedDownImageResource = resourceDirector.addResource(pressedDownImageFile.getPath(), pressedDownImageFile.getName(), false);
            if (pressedDownImageResource != null)
            {
                this.pressedDownImageFile = new File(pressedDownImageResource);
                pressedDownImage = resourceDirector.getImageResource(pressedDownImageResource);
            }
        }
        if (pressedDownImage == null)
        {
            this.pressedDownImageFile = null;
        }
    }

    public String getPressedDownImageName()
    {
        if (pressedDownImageFile != null)
        {
            return getPressedDownImage().getPath();
        }
        return "";
    }

    public void setPressedDownImageName(String pressedDownImageFile, View view)
    {
        if (pressedDownImageFile != null && pressedDownImageFile.length() > 0)
        {
            setPressedDownImage(new File(pressedDownImageFile), view);
        }
        else
        {
            setPressedDownImage(null, view);
        }
    }

    public File getDisabledUpImage()
    {
        return disabledUpImageFile;
    }

    /**
     * Registers and loads the disabled-off image. The field is cleared on a null argument or a
     * failed load.
     */
    public void setDisabledUpImage(File disabledUpImageFile, View view)
    {
        BufferedImage disabledUpImage = null;
        if (disabledUpImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String disabledUpImageResource = resourceDirector.addResource(disabledUpImageFile.getPath(), disabledUpImageFile.getName(), false);
            if (disabledUpImageResource != null)
            {
                this.disabledUpImageFile = new File(disabledUpImageResource);
                disabledUpImage = resourceDirector.getImageResource(disabledUpImageResource);
            }
        }
        if (disabledUpImage == null)
        {
            this.disabledUpImageFile = null;
        }
    }

    public String getDisabledUpImageName()
    {
        if (disabledUpImageFile != null)
        {
            return getDisabledUpImage().getPath();
        }
        return "";
    }

    public void setDisabledUpImageName(String disabledUpImageFile, View view)
    {
        if (disabledUpImageFile != null && disabledUpImageFile.length() > 0)
        {
            setDisabledUpImage(new File(disabledUpImageFile), view);
        }
        else
        {
            setDisabledUpImage(null, view);
        }
    }

    public File getDisabledDownImage()
    {
        return disabledDownImageFile;
    }

    /**
     * Registers and loads the disabled-on image. The field is cleared on a null argument or a
     * failed load.
     */
    public void setDisabledDownImage(File disabledDownImageFile, View view)
    {
        BufferedImage disabledDownImage = null;
        if (disabledDownImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String disabledDownImageResource = resourceDirector.addResource(disabledDownImageFile.getPath(), disabledDownImageFile.getName(), false);
            if (disabledDownImageResource != null)
            {
                this.disabledDownImageFile = new File(disabledDownImageResource);
                disabledDownImage = resourceDirector.getImageResource(disabledDownImageResource);
            }
        }
        if (disabledDownImage == null)
        {
            this.disabledDownImageFile = null;
        }
    }

    public String getDisabledDownImageName()
    {
        if (disabledDownImageFile != null)
        {
            return getDisabledDownImage().getPath();
        }
        return "";
    }

    public void setDisabledDownImageName(String disabledDownImageFile, View view)
    {
        if (disabledDownImageFile != null && disabledDownImageFile.length() > 0)
        {
            setDisabledDownImage(new File(disabledDownImageFile), view);
        }
        else
        {
            setDisabledDownImage(null, view);
        }
    }

    public File getMouseoverImage()
    {
        return mouseoverImageFile;
    }

    /**
     * Registers and loads the mouseover image. As with the other non-up images, the control's size
     * is not changed.
     */
    public void setMouseoverImage(File mouseoverImageFile, View view)
    {
        BufferedImage mouseoverImage = null;
        if (mouseoverImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String mouseoverImageResource = resourceDirector.addResource(mouseoverImageFile.getPath(), mouseoverImageFile.getName(), false);
            if (mouseoverImageResource != null)
            {
                this.mouseoverImageFile = new File(mouseoverImageResource);
                mouseoverImage = resourceDirector.getImageResource(mouseoverImageResource);
            }
        }
        if (mouseoverImage == null)
        {
            this.mouseoverImageFile = null;
        }

    }

    public String getMouseoverImageName()
    {
        if (mouseoverImageFile != null)
        {
            return getMouseoverImage().getPath();
        }
        return "";
    }

    public void setMouseoverImageName(String mouseoverImageFile, View view)
    {
        if (mouseoverImageFile != null && mouseoverImageFile.length() > 0)
        {
            setMouseoverImage(new File(mouseoverImageFile), view);
        }
        else
        {
            setMouseoverImage(null, view);
        }
    }

    /**
     * Identifier string for this control type, returned unchanged.
     */
    public String getName()
    {
        return "checkbox-button";
    }

    public ImageIcon getIconForPalette()
    {
        return VbImage.TOGGLE_BUTTON_CONTROL.getIcon();
    }

    public String getTitleResourceKey()
    {
        return "controls.checkbox-button";
    }

    /**
     * Returns true. Boundary can come from the chosen up image, so the size is not fixed for this
     * control type.
     */
    public boolean needsHeightAndWidthSerializedOut()
    {
        return true;
    }

    /**
     * One Traits instance built once and shared by every ToggleButtonControl through getTraits.
     */
    private static final Traits allowableTraits = new Traits(273);

    /**
     * Constructs a new ToggleButtonControl with some defaults:
     * <ul>
     * <li>property = present_value
     * <li>editable = true
     * </ul>
     */
    public ToggleButtonControl()
    {
        // The version helper is set before defaults are applied.
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    private void initializeDefaults()
    {
        // With editable true, renderPreview draws DEFAULT_EDITABLE_IMAGE when no up image is set.
        property = "present_value";
        editable = true;

        // The starting size equals the fallback icon's size, the same size setUpImage restores
        // when an up image is cleared.
        boundary.width = DEFAULT_EDITABLE_IMAGE.getIconWidth();
        boundary.height = DEFAULT_EDITABLE_IMAGE.getIconHeight();
    }

    /**
     * Rebuilds previewImage from the current state. It flushes the old image and creates a
     * transparent ARGB image of boundary's size. It then draws the up image scaled to fill it; if
     * that image can't be found, it draws a missing-file picture; with no up image set, it draws a
     * default picture chosen by editable. The BufferedImage constructor throws if boundary's width
     * or height is zero or less.
     */
    public void renderPreview(View view)
    {
        if (previewImage != null)
        {
            previewImage.flush();
        }
        previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) previewImage.getGraphics();
        if (upImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            // The lookup uses the stored resource path, the same string setUpImage registered with
            // the director.
            BufferedImage upImage = resourceDirector.getImageResource(getUpImageName());
            if (upImage != null)
            {
                graphics.drawImage(upImage, 0, 0, boundary.width, boundary.height, null);
            }
            else
            {
                // The missing-file picture is drawn at its own size rather than scaled, so parts
                // beyond boundary are cut off.
                Image missingImage = ImageControl.generateMissingFileImage(getUpImageName());
                graphics.drawImage(missingImage, 0, 0, missingImage.getWidth(null), missingImage.getHeight(null), null);
            }
        }
        else if (editable)
        {
            graphics.drawImage(DEFAULT_EDITABLE_IMAGE.getImage(),
                                0, 0,
                                boundary.width, boundary.height,
                                null);
        }
        else
        {
            graphics.drawImage(DEFAULT_NONEDITABLE_IMAGE.getImage(),
                                0, 0,
                                boundary.width, boundary.height,
                                null);
        }
        // Releases the Graphics2D obtained from previewImage.
        graphics.dispose();
    }

    /**
     * Compares the microblock path and the property against forWhat, then checks each image name
     * through searchImage. Text matches are reported as enabled and replaceable.
     */
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        String expression = getMicroblockPath();
        if (expression != null)
        {
            if (SearchUtils.isMatch(expression, forWhat, caseSensitive))
            {
                interaction.foundAMatch(new ControlsSearchResult(this, expression, EXPRESSION_KEY), true);
            }
        }
        String property = getProperty();
        if (property != null)
        {
            if (SearchUtils.isMatch(property, forWhat, caseSensitive))
            {
                interaction.foundAMatch(new ControlsSearchResult(this, property, PROPERTY_KEY), true);
            }
        }

        // Images are checked in this order (off, on, mouseover, pressed, disabled), which fixes
        // the order their matches reach the interaction.
        searchImage(view, getUpImageName(), forWhat, IAMGES_OFF_KEY, caseSensitive, interaction);
        searchImage(view, getDownImageName(), forWhat, IAMGES_ON_KEY, caseSensitive, interaction);

        searchImage(view, getMouseoverImageName(), forWhat, MOUSEOVER_IMAGE_KEY, caseSensitive, interaction);

        searchImage(view, getPressedUpImageName(), forWhat, PRESSED_IMAGES_OFF_KEY, caseSensitive, interaction);
        searchImage(view, getPressedDownImageName(), forWhat, PRESSED_IMAGES_ON_KEY, caseSensitive, interaction);
        searchImage(view, getDisabledUpImageName(), forWhat, DISABLED_IMAGES_OFF_KEY, caseSensitive, interaction);
        searchImage(view, getDisabledDownImageName(), forWhat, DISABLED_IMAGES_ON_KEY, caseSensitive, interaction);
    }

    /**
     * Resolves source through the director. An embedded resource is matched by its original file
     * name, reported disabled and marked not replaceable. Any other source is converted to an
     * absolute path, reported enabled and replaceable. An empty resolved name ends the check for
     * that image.
     */
    private void searchImage(View view, String source, String forWhat, String[] key, boolean caseSensitive, SearchInteraction interaction)
    {
        String originalFileName;
        boolean isEnabled = false;
        ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
        String resourceId = resourceDirector.getEmbeddedResourcePath(source);
        boolean isEmbedded = resourceDirector.isResourceCurrentlyEmbedded(resourceId);
        if (isEmbedded)
        {
            originalFileName = ((ResourceDependentView) view).getResourceDirector().getOriginalFileName(resourceId);
        }
        else
        {
            originalFileName = CJVSerializer.convertLinkedCJVPathToAbsolutePath(source);
            isEnabled = true;
        }
        if (originalFileName.length() == 0)
            return;
        if (SearchUtils.isMatch(originalFileName, forWhat, caseSensitive))
        {
            // The result keeps source, the resource path, as its value and originalFileName only
            // for display, so replace edits the stored path, not the name that matched.
            interaction.foundAMatch(new ControlsSearchResult(this, source, originalFileName, key, !isEmbedded), isEnabled);
        }
    }

    /**
     * Each key array serves two purposes: displayValue uses it as a list of text keys, and replace
     * uses it as an identity token compared with ==. A new array with the same contents would not
     * match any branch in replace.
     */
    private static final String EXPRESSION_KEY[] = {"editor.microblock"};
    private static final String PROPERTY_KEY[] = {"editor.property"};

    private static final String IAMGES_OFF_KEY[] = {"editor.images", "editor.off"};
    private static final String IAMGES_ON_KEY[] = {"editor.images", "editor.on"};

    private static final String MOUSEOVER_IMAGE_KEY[] = {"editor.mouseover"};

    private static final String PRESSED_IMAGES_OFF_KEY[] = {"editor.pressed-images", "editor.off"};
    private static final String PRESSED_IMAGES_ON_KEY[] = {"editor.pressed-images", "editor.on"};

    private static final String DISABLED_IMAGES_OFF_KEY[] = {"editor.disabled-images", "editor.off"};
    private static final String DISABLED_IMAGES_ON_KEY[] = {"editor.disabled-images", "editor.on"};


    /**
     * One search match: the control it belongs to, the matched value, an optional display name,
     * the key array that says which field it came from, and whether replace may change it.
     */
    private class ControlsSearchResult implements SearchResult
    {
        private String value;
        private String displayValue = null;
        private ToggleButtonControl control;
        private String key[];
        private boolean canBeReplaced = true;

        public ControlsSearchResult(ToggleButtonControl control, String value, String displayValue, String[] key, boolean canBeReplaced)
        {
            this.control = control;
            this.value = value;
            this.displayValue = displayValue;
            this.key = key;
            this.canBeReplaced = canBeReplaced;
        }

        /**
         * Used for microblock and property matches. displayValue stays null and canBeReplaced
         * keeps its default of true.
         */
        public ControlsSearchResult(ToggleButtonControl control, String value, String key[])
        {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        /**
         * Always a one-element list holding the owning control.
         */
        public List getControls()
        {
            return Arrays.asList(new Control[]{control});
        }

        /**
         * Builds a label from the control title and the translated keys, each followed by a space.
         * With IAMGES_ON_KEY the label reads title ( 'images-text on-text ' ) = value, with a
         * trailing space inside the quotes; it shows value, not displayValue.
         */
        public String displayValue(LanguageInfo lookup)
        {
            StringBuffer keyDisplayBuffer = new StringBuffer();
            for (String displayKey : key)
            {
                keyDisplayBuffer.append(lookup.getText(displayKey));
                keyDisplayBuffer.append(" ");
            }
            return lookup.getText(control.getTitleResourceKey()) + " ( \'" + keyDisplayBuffer.toString() + "\' ) = " + value;
        }

        /**
         * Applies the text replacement to value and passes the result to the setter chosen by the
         * key array's identity. Returns false when the result is marked not replaceable or the key
         * matches no branch. Image setters re-register the new path, so a name that fails to load
         * clears that image instead of keeping the old one.
         */
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            if (canBeReplaced)
            {
                String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
                if (key == EXPRESSION_KEY)
                {
                    control.setMicroblockPath(newValue);
                    return true;
                }
                else if (key == PROPERTY_KEY)
                {
                    control.setProperty(newValue);
                    return true;
                }
                else if (key == IAMGES_OFF_KEY)
                {
                    control.setUpImageName(newValue, view);
                    return true;
                }
                else if (key == IAMGES_ON_KEY)
                {
                    control.setDownImageName(newValue, view);
                    return true;
                }
                else if (key == MOUSEOVER_IMAGE_KEY)
                {
                    control.setMouseoverImageName(newValue, view);
                    return true;
                }
                else if (key == PRESSED_IMAGES_OFF_KEY)
                {
                    control.setPressedUpImageName(newValue, view);
                    return true;
                }
                else if (key == PRESSED_IMAGES_ON_KEY)
                {
                    control.setPressedDownImageName(newValue, view);
                    return true;
                }
                else if (key == DISABLED_IMAGES_OFF_KEY)
                {
                    control.setDisabledUpImageName(newValue, view);
                    return true;
                }
                else if (key == DISABLED_IMAGES_ON_KEY)
                {
                    control.setDisabledDownImageName(newValue, view);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the shared allowableTraits instance.
     */
    public Traits getTraits()
    {
        return allowableTraits;
    }
}
