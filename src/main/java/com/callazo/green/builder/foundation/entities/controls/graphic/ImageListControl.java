/*
 * Defines an image-list control with a default image and a list of entries, each an image paired
 * with an expression. Both kinds of image are registered as resources through the view's resource
 * director. The director hands back a resource path, which is kept in place of the original file
 * and used to load the image. When loading fails, a setter shows an error dialog and clears the
 * stored file. renderPreview picks the default image, a generated placeholder or a missing-file
 * image, and resetSize then sizes the boundary to the largest of these and the list images, which
 * paint later draws. search reports matches on the default image name, each list image path and
 * each expression, and the two private result classes write replacements back through the same
 * setters.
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
import com.callazo.green.builder.userinterface.graphical.wordprocessor.LineInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.SegmentInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.TextBreaker;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Image List Control shows a default image and holds a list of images, each paired with an expression.
 */
public class ImageListControl extends ControlAbstract
{
    /**
     * Returns false unconditionally, whatever the control holds.
     */
    @Override
    public boolean supportsMicroblockPath()
    {
        return false;
    }

    /**
     * Version pair handed to VersionHelper in the constructor: the current version and the oldest
     * version accepted.
     */
    private static String CURRENT_VERSION                = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED       = "2.5";
    /**
     * Text of the error dialog shown whenever a default or list image cannot be loaded from its
     * resource.
     */
    private static String ERROR_MESSAGE                  = "File not valid";

    /**
     * Fallback width and height in pixels: the starting size in getLargestBoundingSizeOfImages and
     * the replacement for a zero dimension in resetSize.
     */
    private static final int DEFAULT_SIZE                = 100;

    // List of images
    private ArrayList<ImageListImage> listImages = new ArrayList<ImageListImage>();

    /**
     * Returns the backing list itself rather than a copy, so changes made by the caller show up in
     * sizing and search.
     */
    public List getListImages()
    {
        return listImages;
    }

    /**
     * Refills the same list object that getListImages hands out; entries are added as given, with
     * no loading or checks.
     */
    public void setListImages(List listImages)
    {
        this.listImages.clear();
        this.listImages.addAll(listImages);
    }

    /**
     * This class holds the path of the image, the expression, and whether or not it is to be bundled
     */
    public static class ImageListImage
    {
        /**
         * Image loaded from the entry's resource; written only through setImageFile and read when
         * sizing the control.
         */
        private Image image = null;
        /**
         * Resource path returned by the resource director, not the path the caller passed in; null
         * after a failed load.
         */
        private File imageFile;
        /**
         * Never null: setExpression turns null or blank input into the empty string.
         */
        private String expression = "";
        private boolean bundled = true;

        public boolean isBundled()
        {
            return bundled;
        }

        /**
         * The image is loaded first, so an invalid name shows the error dialog during
         * construction; view must be a ResourceDependentView because setImageFile casts it.
         */
        public ImageListImage(String imageFileName, String expression, boolean isBundled, View view)
        {
            this.setImageName(imageFileName, view);
            setExpression(expression);
            this.bundled = isBundled;
        }

        /**
         * Entries are equal only when both resource files are non-null and equal; expression and
         * the bundled flag play no part, and an entry with no file compares equal to nothing.
         */
        @Override
        public boolean equals(Object compareObject)
        {
            boolean equals = false;
            if (compareObject instanceof ImageListImage)
            {
                ImageListImage compareImageListImage = (ImageListImage)compareObject;
                if (getImageFile() != null && getImageFile().equals(compareImageListImage.getImageFile()))
                {
                    equals = true;
                }
            }
            return equals;
        }

        public Image getImage()
        {
            return image;
        }

        private void setImage(Image image)
        {
            this.image = image;
        }

        public File getImageFile()
        {
            return imageFile;
        }

        /**
         * Registers the file with the view's resource director, keeps the returned resource path
         * as imageFile and loads the image from that resource. A null file clears the image. If
         * addResource returns null, both fields keep their earlier values.
         */
        public void setImageFile(File imageFile, View view)
        {
            if (imageFile != null)
            {
                ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
                String defaultImageResource = resourceDirector.addResource(imageFile.getPath(), imageFile.getName(), false);
                if (defaultImageResource != null)
                {
                    this.imageFile = new File(defaultImageResource);

                    // save off the image
                    setImage(resourceDirector.getImageResource(defaultImageResource));
                }
            }
            else
            {
                setImage(null);
            }
            // Checked after both branches so a null file and a failed load end the same way: error
            // dialog, then imageFile cleared.
            if (this.getImage() == null)
            {
                JOptionPane.showMessageDialog(null, ERROR_MESSAGE, "Alert", JOptionPane.ERROR_MESSAGE);
                this.imageFile = null;
            }
        }

        /**
         * Gives the stored resource path, or the empty string when no file is set.
         */
        public String getImageName()
        {
            if (imageFile != null)
                return imageFile.getPath();
            else
                return "";
        }

        /**
         * Null or empty names take the null-file path, which clears the image and shows the error
         * dialog.
         */
        public void setImageName(String imageName, View view)
        {
            if (imageName != null && imageName.length() > 0)
                setImageFile(new File(imageName), view);
            else
                setImageFile(null, view);
        }

        public String getExpression()
        {
            return expression;
        }

        /**
         * Trims first, so "  a > 1 " is stored as "a > 1" and all-space input becomes the empty
         * string.
         */
        public void setExpression(String newExpression)
        {
            if (newExpression != null)
                newExpression = newExpression.trim();
            if (newExpression != null && newExpression.length() > 0)
            {
                expression = newExpression;
            }
            else
                expression = "";
        }

        /**
         * Bundled entries show only the file name, e.g. a resource path "img/logo.png" shows as
         * "logo.png"; unbundled entries show the whole path.
         */
        @Override
        public String toString()
        {
            if (this.imageFile != null)
            {
                if (this.bundled)
                    return this.imageFile.getName();
                else
                    return this.imageFile.getPath();
            }
            else
                return "<File not valid>";
        }
    }

    /**
     * Image loaded for the default resource; getLargestBoundingSizeOfImages prefers it over the
     * preview image.
     */
    private Image defaultImage = null;
    /**
     * Resource path of the default image as returned by the resource director, or null when none
     * is set or loading failed.
     */
    private File defaultImageFile;

    public File getDefaultImage()
    {
        return defaultImageFile;
    }

    /**
     * Same flow as ImageListImage.setImageFile: register with the view's resource director, keep
     * the returned path, load the image, and clear the file when no image results. isSaved only
     * silences the dialog; the file is still cleared. If addResource returns null, the earlier
     * image and file stay.
     */
    public void setDefaultImage(File defaultImageFile, View view, boolean isSaved)
    {
        if (defaultImageFile != null)
        {
            ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
            String defaultImageResource = resourceDirector.addResource(defaultImageFile.getPath(), defaultImageFile.getName(), false);
            if (defaultImageResource != null)
            {
                this.defaultImageFile = new File(defaultImageResource);
                // save off the image
                defaultImage = resourceDirector.getImageResource(defaultImageResource);
            }
        }
        else
        {
            defaultImage = null;
        }
        if (defaultImage == null)
        {
            // If this is called after the drawing has been saved, don't show the error...
            if (!isSaved)
            {
                JOptionPane.showMessageDialog(null, ERROR_MESSAGE, "Alert", JOptionPane.ERROR_MESSAGE);
            }
            this.defaultImageFile = null;
        }
    }

    /**
     * Gives the default image's resource path, or the empty string when none is set.
     */
    public String getDefaultImageName()
    {
        if (this.defaultImageFile != null)
            return this.getDefaultImage().getPath();
        else
            return "";
    }

    /**
     * A null or empty name clears the default image and, unless isSaved, shows the error dialog.
     */
    public void setDefaultImageName(String defaultImageName, View view, boolean isSaved)
    {
        if (defaultImageName != null && defaultImageName.length() > 0)
            setDefaultImage(new File(defaultImageName), view, isSaved);
        else
            setDefaultImage(null, view, isSaved);
    }

    /**
     * Null-tolerant wrappers around the entry's own accessors: a null entry gives the empty
     * string, and setting on a null entry does nothing.
     */
    public String getExpression(ImageListImage listImage)
    {
        String expression = "";
        if (listImage != null)
        {
            expression = listImage.getExpression();
        }
        return expression;
    }

    public void setExpression(ImageListImage listImage, String expression)
    {
        if (listImage != null)
        {
            listImage.setExpression(expression);
        }
    }

    /**
     * Fixed identifier for this control type, separate from the title key below, which search
     * results look up through LanguageInfo.
     */
    @Override
    public String getName()
    {
        return "image-list";
    }

    /////////////////////
    // ICON / PREVIEW //
    ///////////////////

    @Override
    public ImageIcon getIconForPalette()
    {
        return VbImage.IMAGE_LIST.getIcon();
    }

    @Override
    public String getTitleResourceKey()
    {
        return "hardcoded.components.image-list";
    }

    /////////////////
    // CONSTRUCTOR//
    ///////////////

    private static final Traits allowableTraits = new Traits(265);

    /**
     * The version pair is set before the defaults; no default image or list entries exist until
     * the setters are called.
     */
    public ImageListControl()
    {
        version =  new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    ///////////
    // INIT //
    /////////

    /**
     * marks this control as not editable
     */
    private void initializeDefaults()
    {
        // Inherited flag, switched off for every instance.
        editable = false;
    }

    /////////////////////
    // RENDER PREVIEW //
    ///////////////////

    /**
     * this method paints the preview image to the given graphics2D
     *
     * @param graphics the graphic to be painted to
     */
    @Override
    public void paint(Graphics2D graphics)
    {
        // Draws whatever renderPreview last stored, at the boundary's top-left corner and at the
        // image's own size.
        graphics.drawImage(previewImage, boundary.x, boundary.y, null);
    }

    /**
     * This method ensures that the proper image is loaded in preview mode and updates
     * it if necessary (due to changes in the environment, variant, etc.)
     *
     * @param view the view we are currently rendering on
     */
    @Override
    public void renderPreview( View view )
    {
        // Cleared first so that a failed lookup below leaves null and reaches the missing-image
        // overlay rather than keeping a stale image.
        previewImage = null;

        if (this.defaultImageFile == null)
            this.previewImage = generateNoPreviewImage();
        else
            // in preview mode, we need to use the default image we actually shipped with the drawing.
            previewImage = ((ResourceDependentView)view).getResourceDirector().getImageResource(this.defaultImageFile.getPath());

        // If no image, put in the "MISSING IMAGE" overlay
        if (previewImage == null )
        {
            // Only reached when a default file is set but its resource yields no image, because
            // generateNoPreviewImage always returns a new image.
            previewImage = ImageControl.generateMissingFileImage(this.defaultImageFile.getPath());
        }

        // Runs after previewImage is settled, because sizing falls back to previewImage when
        // defaultImage is null.
        resetSize();
    }

    /**
     * Builds a 100x100 placeholder: a black border, with red text wrapped by TextBreaker and
     * centered both ways inside a 5-pixel margin.
     */
    public static Image generateNoPreviewImage()
    {
        int width = 100;
        Image imageToPaint;

        int maximumHeight = 100;

        String text = "Image List Control\n(No Preview Specified Yet)";

        AttributedString attributedString = new AttributedString(text);
        Font font = UIManager.getFont("Button.font").deriveFont(Font.PLAIN);
        FontRenderContext frc = new FontRenderContext(null, false, false);

        TextBreaker breaker = new TextBreaker(font, frc);

        attributedString.addAttribute(TextAttribute.FONT, font);

        // The wrap width is width - 10 = 90, leaving 5 pixels on each side to match the translate
        // below.
        List lines = breaker.getLineInfo(attributedString, width - 10, frc);

        imageToPaint = new BufferedImage(width, maximumHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) imageToPaint.getGraphics();

        graphics.setBackground(Color.white);
        graphics.fillRect(0, 0, width - 1, maximumHeight - 1);
        graphics.setColor(Color.black);
        graphics.drawRect(0, 0, width - 1, maximumHeight - 1);

        graphics.setColor(Color.red);

        Iterator iterator = lines.iterator();

        // The last line's maximum y position is taken as the height of the whole text block.
        LineInfo info = (LineInfo) lines.get(lines.size() - 1);

        float linesHeight = info.getMaximumYPosition();

        float yPosition = 5;
        // Centers the text vertically in the 90-pixel inner area: a text height of 30 gives 5 +
        // (100 - 10 - 30) / 2 = 35.
        if (linesHeight > 0)
            yPosition += (maximumHeight - 10 - linesHeight) / 2;

        // Text too tall to fit is pinned to the top margin: a height of 95 gives 5 + (-5) / 2 =
        // 2.5, and 2.5 + 95 + 5 > 100, so yPosition becomes 5.
        if (yPosition + linesHeight + 5 > maximumHeight)
            yPosition = 5;

        // Moves the origin into the margin, so segment positions below are relative to (5,
        // yPosition).
        graphics.translate(5, yPosition);

        while (iterator.hasNext())
        {
            LineInfo lineInfo = (LineInfo) iterator.next();

            Iterator segmentIterator = lineInfo.iterator();
            while (segmentIterator.hasNext())
            {
                SegmentInfo segmentInfo = (SegmentInfo) segmentIterator.next();

                float segmentWidth = segmentInfo.getWidth();
                float xPosition = segmentInfo.getxPosition();

                // Centers each segment horizontally: a 60-pixel segment gets x = (100 - 10 - 60) /
                // 2 = 15, which after the 5-pixel translate puts it at 20, with 20 pixels free on
                // each side. A zero-width segment keeps its own x.
                if (segmentWidth > 0)
                    xPosition = (maximumHeight - 10 - segmentWidth) / 2;

                segmentInfo.getLayout().draw(graphics, xPosition, segmentInfo.getyPosition());
            }
        }

        // Releases the graphics context once drawing is done; the image itself is returned.
        graphics.dispose();
        return imageToPaint;
    }

    /**
     * Reset size changes the size of this control based on its image or default image.
     */
    private void resetSize()
    {
        // Zero in either dimension is replaced by DEFAULT_SIZE, so the boundary is never set to
        // zero there.
        Dimension dimension = getLargestBoundingSizeOfImages();

        if (dimension.width == 0)
            dimension.width = DEFAULT_SIZE;

        if (dimension.height == 0)
            dimension.height = DEFAULT_SIZE;

        boundary.setSize(dimension);
    }
    
    /**
     * Calculates the height and width of a control based on its image(s), using
     * the defaultimage if it exists, and then looking through all of the images in
     * the control until it finds the largest width and height of any of them.
     * That largest width and height is returned.
     */
    private Dimension getLargestBoundingSizeOfImages()
    {
        // Seeded with DEFAULT_SIZE, but a default or preview image replaces the seed outright, so
        // a 40x30 default image gives a starting size of 40x30, not 100x100.
        Dimension largestSize = new Dimension(DEFAULT_SIZE, DEFAULT_SIZE);

        // First, see if there is a defaultImage.
        if (defaultImage != null)
        {
            largestSize.width = defaultImage.getWidth(null);
            largestSize.height = defaultImage.getHeight(null);
        }
        // if not, attempt to use the preview image.
        else if (previewImage != null)
        {
            largestSize.width = previewImage.getWidth(null);
            largestSize.height = previewImage.getHeight(null);
        }

        // walk through all of the images in the control. If any are larger than the
        // image we use in the largestSize variable, grow largestSize to fit it.
        Iterator listImagesIterator = listImages.iterator();
        // List images can only grow the size, one dimension at a time: a 40x30 start with entries
        // of 120x20 and 50x80 ends at 120x80. Entries whose image failed to load are skipped.
        while (listImagesIterator.hasNext())
        {
            ImageListImage imageListImage = (ImageListImage) listImagesIterator.next();

            Image image = imageListImage.getImage();

            if (image != null)
            {
                getLargerBoundary(new Dimension(imageListImage.getImage().getWidth(null), imageListImage.getImage().getHeight(null)), largestSize);
            }
        }

        return largestSize;
    }

    /**
     * Checks if the given image is larger than the current setting for the controls height and width, and
     * if so, grows the currentBoundary to it.
     *
     * @param currentComparison the image to be compared to the current boundary
     * @param currentBoundary the boundary to be adjusted
     */
    private void getLargerBoundary(Dimension currentComparison, Dimension currentBoundary)
    {
        // Each dimension is compared on its own and only grows, so the result may match no single
        // image.
        if (currentComparison.width > currentBoundary.width)
        {
            currentBoundary.width = currentComparison.width;
        }
        if (currentComparison.height > currentBoundary.height)
        {
            currentBoundary.height = currentComparison.height;
        }
    }

    /**
     * Searches in three passes: the default image name, then each list entry that has a file, then
     * each entry's expression. Image matches carry the default-image or image-list key, which
     * tells the result's replace which setter to call.
     */
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
        // No list entry is passed, because the default image belongs to the control itself.
        searchImage(view, null, getDefaultImageName(), forWhat, ImageSearchResult.DEFAULT_IMAGE_KEY, caseSensitive, interaction);

        // Walk through all the images in the image list
        for (ImageListImage imageListImage : this.listImages)
        {
            File imageFile = imageListImage.getImageFile();
            if (imageFile != null)
                searchImage(view, imageListImage, imageFile.getPath(), forWhat, ImageSearchResult.IMAGE_LIST_KEY, caseSensitive, interaction);
        }
        // Walk through all of the expressions and see if there is a match.
        for (ImageListImage imageListImage : this.listImages)
        {
            String expression = imageListImage.getExpression();
            if (expression != null)
            {
                if (SearchUtils.isMatch(expression, forWhat, caseSensitive))
                    interaction.foundAMatch(new ExpressionSearchResult(this, imageListImage, ExpressionSearchResult.EXPRESSION_KEY), true);
            }
        }
    }

    /**
     * Resolves source to a resource id. An embedded resource is matched on its original file name
     * and reported as not replaceable; a linked one is matched on its absolute path and can be
     * replaced. An empty name yields no result.
     */
    private void searchImage(View view, ImageListImage imageListImage, String source, String forWhat, String key, boolean caseSensitive, SearchInteraction interaction)
    {
        boolean isEnabled = false;

        ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
        String resourceId = resourceDirector.getEmbeddedResourcePath(source);
        boolean isEmbedded = resourceDirector.isResourceCurrentlyEmbedded(resourceId);

        String originalFileName;
        if (isEmbedded)
            originalFileName = ((ResourceDependentView)view).getResourceDirector().getOriginalFileName(resourceId);
        else
        {
            originalFileName = CJVSerializer.convertLinkedCJVPathToAbsolutePath(source);
            isEnabled = true;
        }
        
        if (originalFileName.length() == 0)
            return;

        // isEnabled goes both into the result, where it gates replace, and to foundAMatch.
        if (SearchUtils.isMatch(originalFileName, forWhat, caseSensitive))
            interaction.foundAMatch(new ImageSearchResult(this, imageListImage, source, originalFileName, key, isEnabled), isEnabled);
    }



    /**
     * Provides an entry in the search results listing for the default image and each image in the image list.
     * The user can perform the replacement on the matched text at their discretion.
     */
    private class ImageSearchResult implements SearchResult
    {
        /**
         * Shown as is in displayValue and compared by reference in replace, which matches because
         * search passes these same constants.
         */
        public static final String DEFAULT_IMAGE_KEY = "editor.default-image";
        public static final String IMAGE_LIST_KEY = "editor.images";

        /**
         * value is the stored resource path that replace edits; displayValue is the name the match
         * was made on and is only shown.
         */
        private String value;
        private String displayValue = null;
        private ImageListControl control;
        private ImageListImage imageListImage = null;
        private String key;
        private boolean canBeReplaced = true;

        public ImageSearchResult(ImageListControl control, ImageListImage imageListImage, String value, String displayValue, String key, boolean canBeReplaced)
        {
            this.control = control;
            this.imageListImage = imageListImage;
            this.value = value;
            this.displayValue = displayValue;
            this.key = key;
            this.canBeReplaced = canBeReplaced;
        }

        @Override
        public List getControls()
        {
            return Arrays.asList(new Control[]{control});
        }

        @Override
        public String displayValue(LanguageInfo lookup)
        {
            return lookup.getText(control.getTitleResourceKey()) + " ( '" + key + "' ) = " + displayValue;
        }

        /**
         * The replacement is applied to the resource path, not the displayed name. A default image
         * goes through setDefaultImageName with isSaved false, so a bad result shows the dialog
         * and clears the default. A list entry is renamed through setImageName. Results for
         * embedded resources return false and change nothing.
         */
        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            if (canBeReplaced)
            {
                String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);

                if (key == DEFAULT_IMAGE_KEY)
                {
                    control.setDefaultImageName(newValue, view, false);
                    return true;
                }
                else if (key == IMAGE_LIST_KEY && imageListImage != null)
                {
                    imageListImage.setImageName(newValue, view);
                    return true;
                }
            }
            return false;
        }
    }



    /**
     * Provides an entry in the search results listing for each expression in the image list.
     * The user can perform the replacement on the matched text at their discretion.
     */
    private class ExpressionSearchResult implements SearchResult
    {
        /**
         * Looked up through LanguageInfo in displayValue, unlike the image keys, which are shown
         * raw.
         */
        public static final String EXPRESSION_KEY = "editor.microblock";
        private ImageListControl control;
        private ImageListImage imageListImage;
        private String key;

        public ExpressionSearchResult(ImageListControl control, ImageListImage imageListImage, String key)
        {
            this.control = control;
            this.imageListImage = imageListImage;
            this.key = key;
        }

        @Override
        public List getControls()
        {
            return Arrays.asList(new Control[]{control});
        }

        @Override
        public String displayValue(LanguageInfo lookup)
        {
            // Reads the entry's current name and expression, so the text reflects later edits
            // rather than the state at search time.
            return lookup.getText(control.getTitleResourceKey()) +
                    " ( '" + lookup.getText(key) + "'-" + imageListImage.getImageName() +  " ) = " +
                    imageListImage.getExpression();
        }

        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            // Works on the entry's current expression, and setExpression then trims the result.
            // search only builds these results with EXPRESSION_KEY, so every result made in this
            // class returns true here.
            String newValue = SearchUtils.replace(imageListImage.getExpression(), replaceWhat, replaceWith, caseSensitive);

            if (key.equals(EXPRESSION_KEY))
            {
                imageListImage.setExpression(newValue);
                return true;
            }

            return false;
        }
    }

    /**
     * One traits instance shared by every ImageListControl.
     */
    @Override
    public Traits getTraits()
    {
        return allowableTraits;
    }
}
