package com.callazo.green.common.foundation.tipofday;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tip written in HTML, with the images that go into its text: each image goes at the start
 * index of its replacement in the final text, where its marker was removed.
 */
public class HTMLTipInfo extends TipInfo
{
    /**
     * An image of the tip and where its marker was in the text.
     */
    public static class ImageReplacement
    {
        private final BufferedImage image;
        /**
         * The index in the final text where the image is inserted.
         */
        private final int beginIndex;
        /**
         * This only records where the removed marker ended; the image goes at beginIndex.
         */
        private final int endIndex;

        public ImageReplacement(BufferedImage image, int beginIndex, int endIndex)
        {
            this.image = image;
            this.beginIndex = beginIndex;
            this.endIndex = endIndex;
        }

        public BufferedImage getImage()
        {
            return image;
        }

        /**
         * @return where the image goes in the final text
         */
        public int getBeginIndex()
        {
            return beginIndex;
        }

        /**
         * @return the end of the marker in the text before it was removed
         */
        public int getEndIndex()
        {
            return endIndex;
        }
    }

    private final String text;
    private final List<ImageReplacement> imageReplacements;

    public HTMLTipInfo(String tipEntryName, String text, List<ImageReplacement> imageReplacements)
    {
        super(tipEntryName);
        this.text = text;
        // A null list becomes an empty one, so getImageReplacements never returns null.
        this.imageReplacements = imageReplacements == null ? new ArrayList<ImageReplacement>() : imageReplacements;
    }

    public String getText()
    {
        return text;
    }

    public List<ImageReplacement> getImageReplacements()
    {
        // This is a read-only view. The constructor's list is kept, not copied, so later changes
        // made through it show here.
        return Collections.unmodifiableList(imageReplacements);
    }
}
