/*
 * Loads the image entries of a signed zip archive into a TouchView. read walks every entry name
 * and keeps those under images/ but not under images/sized/. For each kept entry it strips the
 * folder prefix, and the _t suffix when present, to get the resource name. ImageIOUtility reads
 * the bytes, with the suffix flag passed along, and the factory wraps them in an ImageResource.
 * The collected list is handed to the view in a single call.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ImageIOUtility;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class ImageReader {

    private final ImageResourceFactory imageResourceFactory;
    private final ImageIOUtility imageUtility;

    @Autowired
    public ImageReader(ImageResourceFactory imageResourceFactory, ImageIOUtility imageUtility) {
        this.imageResourceFactory = imageResourceFactory;
        this.imageUtility = imageUtility;
    }

    public void read(TouchView touchview, SignedZipStreamDataInputter dataInputter) throws TouchViewIOException {
        List<ImageResource> imageResources = new ArrayList<>();

        for (String entryName : dataInputter.getEntryNames()) {
            if (shouldLoadZipEntry(entryName)) {
                // A trailing _t marks an entry whose bytes ImageWriter passed through its
                // encryptor.
                boolean decrypt = entryName.endsWith("_t");
                String imageName = imageResourceName(entryName, decrypt);
                byte[] imageBytes = imageUtility.readImageBytes(dataInputter, entryName, decrypt);
                imageResources.add(imageResourceFactory.create(imageName, imageBytes));
            }
        }
        // Runs even when no entry matches, so the view then receives an empty list.
        touchview.setImageResources(imageResources);
    }

    private String imageResourceName(String entryName, boolean decrypt) {
        // Relies on shouldLoadZipEntry having checked the prefix; for example, images/logo.png_t
        // becomes logo.png.
        String imageName = entryName.substring("images/".length());
        if (decrypt && imageName.endsWith("_t")) {
            imageName = imageName.substring(0, imageName.lastIndexOf("_t"));
        }
        return imageName;
    }

    /**
     * Sized copies are skipped because ImageWriter.writeSizedImages builds them again from the
     * originals on each write.
     */
    private boolean shouldLoadZipEntry(String entryName) {
        boolean isInImagesDirectory = entryName.startsWith("images/");
        boolean isNotInSizedImagesDirectory = !entryName.startsWith("images/sized/");
        return isInImagesDirectory && isNotInSizedImagesDirectory;
    }

}
