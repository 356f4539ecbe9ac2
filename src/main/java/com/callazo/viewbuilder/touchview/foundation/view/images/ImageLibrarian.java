/*
 * Holds the image resources of a touch view keyed by ImageResourceKey, avoiding duplicate images
 * and clashing keys. New images go through addImage. It first looks for a stored resource whose
 * key starts with the new key and that holds the same image, and if one exists it reuses that key.
 * Otherwise it makes the key unique and stores the resource. Listeners hear only about such real
 * additions, not about setImageResources or used-state changes. As a prototype-scoped Spring bean,
 * each lookup gets its own instance with its own map and listeners.
 */
package com.callazo.viewbuilder.touchview.foundation.view.images;

import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ImageLibrarian {

    /**
     * Keys are the ImageResourceKey objects themselves, so lookups rest on that class's equals and
     * hashCode.
     */
    private Map<ImageResourceKey, ImageResource>  imageMap = new HashMap<ImageResourceKey, ImageResource> ();
    private ImageResourceFactory imageResourceFactory;

    public interface ImageResourcesChangeListener {
        void imageResourcesChanged(ImageLibrarian screensFacade);
    }
    private List<ImageResourcesChangeListener> imageResourcesChangeListeners = new ArrayList<ImageResourcesChangeListener>();

    private static int STARTING_KEY_UNIQUE_INDEXER = 1;



    @Autowired
    public ImageLibrarian(ImageResourceFactory imageResourceFactory) {
        this.imageResourceFactory = imageResourceFactory;
    }


    public Collection<ImageResource> getImageResources() {
        // A live view of the map's values: later additions and replacements show through it.
        return imageMap.values();
    }

    /**
     * Replaces the whole content; a later resource with an equal key overwrites an earlier one,
     * and no listener is notified.
     */
    public void setImageResources(Collection<ImageResource> images){
        imageMap.clear();

        for (ImageResource image : images){
            imageMap.put(image.getImageResourceKey(),image);
        }
    }

    public ImageResource findImage(ImageResourceKey imageKey){
        return imageMap.get(imageKey);
    }

    public ImageResourceKey addImage(String imageFileName, byte[] imageBytes, TouchView touchView, ControlContainer controlContainer){
        // The factory builds the resource and its proposed key; the overload below decides whether
        // it is stored.
        return addImage(imageResourceFactory.createForView(imageFileName, imageBytes, touchView, controlContainer));
    }

    public ImageResourceKey addImage(ImageResource newImageResource){
        ImageResourceKey  imageKey = newImageResource.getImageResourceKey();

        ImageResource matchingImageResource = findMatchingImageResource(newImageResource);

        boolean matchingImageResourceFound = (matchingImageResource != null);

        // A duplicate image keeps the existing key, leaving the map unchanged and listeners
        // unnotified.
        if (matchingImageResourceFound) {
            // return the image key of the matching ImageResource, do not add the new ImageResource
            return matchingImageResource.getImageResourceKey();
        }

        // Must run after the duplicate search, because renaming the key would change the prefix
        // that search uses: once renamed to "logo2", it would no longer find "logo".
        assureUniqueImageKey(imageKey);

        imageMap.put(imageKey, newImageResource);
        notifyScreensChangeListeners();

        return imageKey;
    }

    private ImageResource findMatchingImageResource(ImageResource newImageResource){
        ImageResourceKey imageKey = newImageResource.getImageResourceKey();
        // Prefix matching catches renamed copies: the key "logo" also finds "logo2" and "logo3",
        // but also any other key that begins with it, such as "logos"; hasSameImage decides which
        // match counts.
        List<ImageResourceKey> prefixMatchingKeys = getPrefixMatchingImageResourceKeys(imageKey.getKey());

        for (ImageResourceKey key : prefixMatchingKeys){
            ImageResource existingResource = findImage(key);

            if (existingResource.hasSameImage(newImageResource)){
                return existingResource;
            }
        }

        return null;
    }

    private List<ImageResourceKey> getPrefixMatchingImageResourceKeys(String prefix){
        List<ImageResourceKey> prefixMatchingKeys = new ArrayList<ImageResourceKey>();

        Set<ImageResourceKey> keys = imageMap.keySet();

        for (ImageResourceKey key : keys){
            if (key.getKey().startsWith(prefix)){
                prefixMatchingKeys.add(key);
            }
        }

        return prefixMatchingKeys;
    }

    private void assureUniqueImageKey(ImageResourceKey imageKey) {
        int uniqueIndexer = STARTING_KEY_UNIQUE_INDEXER;
        String originalImageKey = imageKey.getKey();

        // Appends a counter starting at 2 to the original text until the key is free: if "logo"
        // and "logo2" are taken, the key becomes "logo3". The key object is changed in place
        // rather than replaced.
        while (isImageKeyUsed(imageKey)) {
            uniqueIndexer++;
            imageKey.setKey(originalImageKey + uniqueIndexer);
        }
    }

    private Boolean isImageKeyUsed(ImageResourceKey imageKey) {
        return imageMap.containsKey(imageKey);
    }


    public void markedUsedStateOfImageResources(List<ImageResourceKey> usedImageResourceKeys) {
        Collection<ImageResource> imageResources = imageMap.values();

        for (ImageResource imageResource : imageResources) {
            // Every resource's flag is overwritten, so any resource missing from the list is
            // marked unused.
            boolean imageResourceIsUsed = usedImageResourceKeys.contains(imageResource.getImageResourceKey());
            imageResource.setIsUsed(imageResourceIsUsed);
        }
    }

    public void addImageResourcesChangeListener(ImageResourcesChangeListener listener) {
        imageResourcesChangeListeners.add(listener);
    }

    public void removeImageResourcesChangeListener(ImageResourcesChangeListener listener) {
        imageResourcesChangeListeners.remove(listener);
    }

    private void notifyScreensChangeListeners() {
        // Listeners are called in the order they were added, each receiving this librarian.
        for (ImageResourcesChangeListener listener : imageResourcesChangeListeners) {
            listener.imageResourcesChanged(this);
        }
    }

}
