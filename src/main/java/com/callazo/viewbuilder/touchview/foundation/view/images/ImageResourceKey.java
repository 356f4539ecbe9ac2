/*
 * Identifies an image resource by its extensionless name plus image type. Ordering, equality and
 * hashing all use the name alone, so the same name with different types gives equal keys,
 * consistently across the three.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;

public class ImageResourceKey implements Comparable<ImageResourceKey>
{
    private String key;
    private ImageType imageType;

    /**
     * Leaves both fields null; getFileName then returns null.
     */
    @Deprecated
    public ImageResourceKey()
    {
    }

    public ImageResourceKey(String key, ImageType imageType) {
        this.setKey(key);
        this.setImageType(imageType);
    }

    public void setKey(String key) { this.key = key; }
    public String getKey() { return key; }
    public ImageType getImageType() { return imageType; }
    public void setImageType(ImageType imageType) { this.imageType = imageType; }

    public String getFileName() {
        if (key == null)
            return null;
        // The enum name serves as the extension: key "logo" with type png gives "logo.png".
        return key + "." + imageType.name();
    }

    @Override
    public int compareTo(ImageResourceKey imageResourceKey) {
        return key.compareTo(imageResourceKey.key);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof ImageResourceKey) && key.equals(((ImageResourceKey)obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
