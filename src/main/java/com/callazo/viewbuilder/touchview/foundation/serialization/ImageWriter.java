/*
 * Writes a TouchView's images into an archive through a DataOutputter. Each image resource that
 * reports itself as used is written under images/. Then, if the view's type requires fixed image
 * sizes, each image user gets a resized BMP copy under images/sized/, and a librarian stops equal
 * copies from being written twice. Each entry holds either raw bytes or bytes passed through
 * ByteEncryptor; encrypted entries get an _t suffix on the name, which ImageReader uses to
 * recognise them.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarianFactory;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;

import java.awt.image.BufferedImage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class ImageWriter {

    private final ByteEncryptor encryptor;
    private final ImageLibrarianFactory imageLibrarianFactory;

    @Autowired
    public ImageWriter(ByteEncryptor encryptor, ImageLibrarianFactory imageLibrarianFactory) {
        this.encryptor = encryptor;
        this.imageLibrarianFactory = imageLibrarianFactory;
    }

    void write(TouchView touchview, DataOutputter dataOutputter, boolean encrypt) throws Exception {
        for (ImageResource imageResource : touchview.getImageResources()) {
            // Unused resources are left out of the archive, so ImageReader cannot restore them
            // later.
            if (imageResource.isUsed()) {
                write(imageResource, dataOutputter, encrypt, "images/");
            }
        }
        writeSizedImages( touchview, dataOutputter, encrypt );
    }

    void writeSizedImages( TouchView touchview, DataOutputter dataOutputter, boolean encrypt ) throws Exception {
        // A new librarian is created on each call, so duplicates are matched only among the sized
        // images of this one write.
        ImageLibrarian sizedImageLibrarian = imageLibrarianFactory.createImageLibrarian();
        for (ImageResourceUser imageResourceUser : touchview.collectAllImageResourceUsers()) {
            ImageResource imageResource = touchview.findImage(imageResourceUser.getImageResourceKey());
            // Cleared for every user before the type check, so after a write to a view without
            // fixed sizes no user keeps a sized key from an earlier write.
            imageResourceUser.setSizedImageResourceKey( null );
            if ( touchview.getType().requiresFixedImageSizes() )
            {
                // Create resized image resource in sized image resource library
                BufferedImage resizedImage = ImageManipulationUtility.resizeImage( imageResource.getImage(), imageResourceUser.getSize().dimension() );
                BufferedImage processedImage = ImageManipulationUtility.processImageTransparency(resizedImage);
                byte[] imageByteArray = ImageManipulationUtility.createByteArrayFromImage(processedImage, ImageType.bmp );
                // The copy keeps the original's file name, so its entry name under images/sized/
                // mirrors the original's name under images/.
                ImageResource sizedResouceCandidate = new ImageResource( imageResource.fetchFileName(), ImageType.bmp, imageByteArray );
                ImageResourceKey sizedImageResourceKey = sizedImageLibrarian.addImage( sizedResouceCandidate );
                ImageResource sizedImageResource = sizedImageLibrarian.findImage( sizedImageResourceKey );
                imageResourceUser.setSizedImageResourceKey( sizedImageResourceKey );
                // A write happens only if the librarian returns the very same candidate object for
                // the new key; otherwise the user is pointed at the image the librarian already
                // holds, and no second entry is written.
                boolean weAlreadyWroteThisResourceOut = sizedResouceCandidate != sizedImageResource;

                if ( !weAlreadyWroteThisResourceOut )
                {
                    write(sizedImageResource, dataOutputter, encrypt, "images/sized/");
                }
            }
        }
    }

    /**
     * directoryName must end with a slash, because it is joined directly to the file name.
     */
    void write(ImageResource imageResource, DataOutputter dataOuputter, boolean encrypt, String directoryName) throws Exception {
        if (encrypt) {
            writeEncryptedImage(imageResource, dataOuputter, directoryName);
        } else {
            writeImage(imageResource, dataOuputter, directoryName);
        }
    }

    private void writeImage(ImageResource imageResource, DataOutputter dataOutputter, String directoryName) throws Exception {
        String entryName = imageEntryName(imageResource, directoryName);
        dataOutputter.writeEntry(entryName, imageResource.getBytes());
    }

    private void writeEncryptedImage(ImageResource imageResource, DataOutputter dataOutputter, String directoryName) throws Exception {
        String entryName = encryptedImageEntryName(imageResource, directoryName);
        dataOutputter.writeEntry(entryName, encryptor.encrypt(imageResource.getBytes()));
    }

    private String encryptedImageEntryName(ImageResource imageResource, String directoryName) {
        // For example, directory images/ and file logo.png give the entry images/logo.png_t.
        return directoryName + imageResource.fetchFileName() + "_t";
    }

    private String imageEntryName(ImageResource imageResource, String directoryName) {
        return directoryName + imageResource.fetchFileName();
    }

}
