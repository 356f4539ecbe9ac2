/*
 * Packs copied controls, held as JSON text, together with their image resources into one
 * Java-serialized object so they can pass through the clipboard as bytes. The constructor turns
 * the image map into a list of serializable snapshots. getBytes serializes the whole object and
 * createFrom reads those bytes back. getControlImages then rebuilds a map of image resources from
 * the snapshots.
 */
package com.callazo.viewbuilder.touchview.foundation.view.clipboard;

import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

/**
 * A serializable representation of the data copied to the clipboard from view-builder.
 */
public class TouchViewClipboardData implements Serializable {
    /**
     * Controls are stored as ready-made JSON text; nothing here parses or checks it.
     */
    private String copiedControlsJson;

    /**
     * One snapshot per entry of the map given to the constructor, in the order that map's key set
     * iterates.
     */
    private List<TouchViewImageResourceClipboardData> controlImages;

    static TouchViewClipboardData createFrom(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The clipboard may hold bytes from another program: only the classes of this data are read
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(TouchViewClipboardData.class.getName() + ";"
                    + TouchViewImageResourceClipboardData.class.getName() + ";" + ImageType.class.getName()
                    + ";java.lang.Enum;java.lang.Object;java.util.ArrayList;!*"));
            // If the top object is another class the filter lets through, such as an ArrayList,
            // this cast throws ClassCastException, which is not wrapped below.
            return (TouchViewClipboardData)in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Read and class-lookup failures become the unchecked commons-lang
            // SerializationException, so callers handle bad clipboard bytes through one type.
            throw new SerializationException(e);
        }
    }

    TouchViewClipboardData(String copiedControlsJson, Map<ImageResourceKey, ImageResource> controlImages) {
        this.copiedControlsJson = copiedControlsJson;
        // A null map throws NullPointerException inside convert.
        this.controlImages = convert(controlImages);
    }

    public byte[] getBytes() {
        // The bytes are in the format createFrom expects to read back.
        return SerializationUtils.serialize(this);
    }

    public String getCopiedControlsJson() {
        return copiedControlsJson;
    }

    public Map<ImageResourceKey, ImageResource> getControlImages() {
        Map<ImageResourceKey, ImageResource> imageMap = new HashMap<ImageResourceKey, ImageResource>();
        for (TouchViewImageResourceClipboardData singleImage : controlImages) {
            try {
                final ImageResource imageResource = singleImage.toImageResource();
                // Keys come from each rebuilt resource, not from the original map, so when two
                // snapshots give equal keys only the later one is kept.
                imageMap.put(imageResource.getImageResourceKey(), imageResource);
            } catch (IOException e) {
                // images that cannot be rebuilt are skipped
            }
        }
        return imageMap;
    }

    private List<TouchViewImageResourceClipboardData> convert(Map<ImageResourceKey, ImageResource> controlImages) {
        List<TouchViewImageResourceClipboardData> images = new ArrayList<TouchViewImageResourceClipboardData>();
        Set<ImageResourceKey> keySet = controlImages.keySet();
        for (ImageResourceKey imageKey : keySet) {
            ImageResource imageResource = controlImages.get(imageKey);
            TouchViewImageResourceClipboardData data = new TouchViewImageResourceClipboardData(imageResource);
            images.add(data);
        }
        return images;
    }

    /**
     * A specialized version of image resource that can be serialized.
     */
    private class TouchViewImageResourceClipboardData implements Serializable {
        private String name;
        private ImageType imageType;
        private boolean isUsed;
        private byte[] imageBytes;

        TouchViewImageResourceClipboardData(ImageResource imageResource) {
            // Only the name, type, used flag and bytes are captured; toImageResource rebuilds from
            // exactly these four fields.
            name = imageResource.fetchFileName();
            imageType = imageResource.getImageType();
            isUsed = imageResource.isUsed();
            imageBytes = imageResource.getBytes();
        }

        /**
         * An IOException from the ImageResource constructor propagates, and getControlImages then
         * leaves that image out of its map.
         */
        ImageResource toImageResource() throws IOException {
            ImageResource imageResource = new ImageResource(name, imageType, imageBytes);
            imageResource.setIsUsed(isUsed);
            return imageResource;
        }
    }
}
