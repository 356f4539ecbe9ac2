/*
 * Caches preview images by resource name in a static map shared by every caller; a name is loaded
 * once from "/" plus the name, and only loads that yield an image are stored.
 */
package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.common.VbImage;

import java.util.HashMap;

public class PreviewImageCollection
    {
    private static HashMap imageMap = new HashMap();

    public static VbImage getImageResource(String resourceName)
        {
        VbImage vbImage = (VbImage) imageMap.get(resourceName);
        if (vbImage != null)
            {
            return vbImage;
            }
        else
            {
            VbImage newImage = new VbImage("/" + resourceName);
            if (newImage.getImage() != null)
                {
                imageMap.put(resourceName, newImage);
                return newImage;
                }
            else
                {
                // A failed load returns VbImage.IMAGE_ENTITY without caching it, so a missing name
                // is tried again on each call.
                return VbImage.IMAGE_ENTITY;
                }
            }
        }


    }
