/*
 * Checks a written TouchView zip file against the limits of its TouchViewType and reports the
 * findings through an injected TouchViewErrors holder. checkForSizeProblems drives the run. It
 * checks each screen's serialized length, then every zip entry, then the compressed file length,
 * and finally the total uncompressed size that checkTouchEntrySize accumulates in a field. A
 * static helper separately estimates whether an image resource encoded as BMP would exceed the
 * image limit.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.verify;

import com.callazo.green.builder.foundation.interaction.Error;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.toolscommon.touchview.foundation.view.images.ImageType;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.JsonFilter;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewTypeSizes;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Checks a written TouchView file against the size limits of its type and collects the resulting errors.
 */
@Component
@Lazy
public class TouchViewSizeValidator {

    /**
     * Used only to serialize screens with the file filter, so measured lengths match what the file
     * transformer writes.
     */
    private ObjectMapper objectMapper;
    /**
     * Errors are added here and never cleared in this class, so earlier entries remain unless a
     * caller clears the holder.
     */
    private TouchViewErrors errorHolder;
    /**
     * Running sum of uncompressed entry sizes for the current file; it is reset before each file
     * and read after all entries have been visited.
     */
    private long totalUncompressedSize;

    public static final String BMP_EXTENSION = ".bmp";
    /**
     * Matched with contains, so any entry whose name includes this text, such as
     * "x/builderSource.json", is excluded from every size check and from the total.
     */
    public static final List<String> FIXED_ZIP_ENTRY_NAMES_TO_IGNORE;

    static {
        FIXED_ZIP_ENTRY_NAMES_TO_IGNORE = Collections.singletonList(
                "builderSource.json"
        );
    }

    @Autowired
    public TouchViewSizeValidator(JacksonUtilityFactory jacksonUtilityFactory,
                                  TouchViewErrors errorHolder) {
        this.objectMapper = jacksonUtilityFactory.createObjectMapper();
        this.errorHolder = errorHolder;
    }

    public void checkForSizeProblems(File outputFile,
                                     SerializationDirector.SerializeOutInteraction interaction,
                                     TouchView touchView) {

        try {
            // A missing file is silently skipped: nothing is checked and no errors are shown.
            if(outputFile.exists()) {
                // Must be reset here because the field outlives a single call; otherwise sizes
                // from an earlier file would add to this one.
                totalUncompressedSize = 0;
                try (ZipFile zipFile = new ZipFile(outputFile, ZipFile.OPEN_READ)) {
                    Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                    checkTouchScreenSizes(touchView);

                    TouchViewType touchViewType = touchView.getType();

                    while(zipEntries.hasMoreElements()) {
                        checkTouchEntrySize(zipEntries.nextElement(), touchViewType);
                    }

                    checkTouchFileSize(outputFile, touchViewType);

                    long maxUncompressedFileSize = touchViewType.getTouchViewTypeSizes().getMaximumUncompressedFileSize();
                    // The total only covers entries that were not skipped. For example, entries of
                    // 3 and 4 units against a limit of 6 give 7, which exceeds it.
                    if(totalUncompressedSize > maxUncompressedFileSize) {

                        // System touch views get their own message key; every other type shares
                        // the generic one.
                        if (touchViewType == TouchViewType.SYSTEM_TOUCH) {
                            errorHolder.addIfUniqueError(new Error("systemtouchview-file-too-large-uncompressed-error",
                                    outputFile.getName(),
                                    TouchViewTypeSizes.getDisplayValueOfSize(maxUncompressedFileSize)));
                        } else {
                            errorHolder.addIfUniqueError(new Error("touchview-file-too-large-uncompressed-error",
                                    outputFile.getName(),
                                    TouchViewTypeSizes.getDisplayValueOfSize(maxUncompressedFileSize)));
                        }
                    }

                    // Errors are shown only after every check has completed without an exception.
                    interaction.showErrors(returnErrors());
                }
            }
        } catch (Exception cause) {
            // Any failure, including the TouchViewIOException thrown by the screen check, is
            // wrapped once more with the same message.
            throw new TouchViewIOException("Could not verify contents of touch file. It may be corrupt.", cause);
        }
    }

    /**
     * Compares the character count of each screen's JSON, not its byte count, with the type's
     * maximum screen size.
     */
    void checkTouchScreenSizes(TouchView touchView) {
        ObjectWriter writer = objectMapper.writer(JsonFilter.FOR_TOUCH_VIEW_FILE_JSON_FILTER);

        TouchViewType touchViewType = touchView.getType();

        for (Screen screen : touchView.getScreens()) {
            try {
                String screenStr = writer.writeValueAsString(screen);
                long maxScreenSize = touchViewType.getTouchViewTypeSizes().getMaximumScreenSize();

                if (screenStr.length() > maxScreenSize) {
                    // Uses addError rather than addIfUniqueError, so each oversized screen adds
                    // its own error.
                    errorHolder.addError(new Error("touchview-screen-too-large-error",
                            screen.fetchDisplayName(touchView),
                            TouchViewTypeSizes.getDisplayValueOfSize(maxScreenSize)));
                }
            } catch (IOException cause) {
                throw new TouchViewIOException("Could not verify contents of touch file. It may be corrupt.", cause);
            }
        }
    }

    void checkTouchFileSize(File file,
                            TouchViewType touchViewType) {
        // File.length is the compressed size on disk, checked against the compressed limit.
        long fileSize = file.length();

        long maxCompressedFileSize = touchViewType.getTouchViewTypeSizes().getMaximumCompressedFileSize();

        if (fileSize > maxCompressedFileSize) {
            errorHolder.addError(new Error("touchview-file-too-large-error",
                    file.getName(),
                    TouchViewTypeSizes.getDisplayValueOfSize(maxCompressedFileSize)));
        }
    }

    void checkTouchEntrySize(ZipEntry zipEntry, TouchViewType touchViewType) {

        // Ignored names are skipped first, so they add neither an error nor a size to the total.
        if (skipEntryInSizeValidationCheck(zipEntry))
            return;

        // Images sitting directly in a directory ending "images/" are excluded.
        // "res/images/sized/a.bmp" has path "res/images/sized/", which does not end in "images/",
        // so sized images continue to the check below.
        if (skipImageInSizeValidationCheck(zipEntry))
            return;

        // Uncompressed size as recorded in the zip entry; it feeds both the per-entry check and
        // the running total.
        long zipEntrySize = zipEntry.getSize();

        // Images under "images/sized/" are held to the image limit; everything else, including
        // non-image files, is held to the general entry limit.
        if(isImageInSizedImagesDirectory(zipEntry)) {
            long maximumEntrySize = touchViewType.getTouchViewTypeSizes().getMaximumImageSize();

            if(zipEntrySize > maximumEntrySize)
                errorHolder.addIfUniqueError(new Error("touchview-image-too-large-error",
                    FilenameUtils.getName(zipEntry.getName()),
                    TouchViewTypeSizes.getDisplayValueOfSize(maximumEntrySize)));
        } else {
            long maximumEntrySize = touchViewType.getTouchViewTypeSizes().getMaximumEntrySize();
            if(zipEntrySize > maximumEntrySize)
                errorHolder.addIfUniqueError(new Error("touchview-entry-too-large-error",
                    zipEntry.getName(),
                    TouchViewTypeSizes.getDisplayValueOfSize(maximumEntrySize)));
        }

        // Added even when the entry exceeded its own limit, so an oversized entry also counts
        // toward the total check.
        totalUncompressedSize += zipEntrySize;
    }

    /**
     * ImageType.getType decides from the entry name whether the entry is an image; unknown types
     * are never skipped by this rule.
     */
    private boolean skipImageInSizeValidationCheck(ZipEntry zipEntry) {
        ImageType imageType = ImageType.getType(zipEntry.getName());

        if (imageType != ImageType.unknown) {
            String path = getPathToEntry(zipEntry);
            return path.endsWith("images/");
        }

        return false;
    }

    private boolean skipEntryInSizeValidationCheck(ZipEntry zipEntry) {
        String zipEntryName = zipEntry.getName();

        for (String zipEntryNameToIgnore : FIXED_ZIP_ENTRY_NAMES_TO_IGNORE) {
            if (zipEntryName.contains(zipEntryNameToIgnore)) {
                return true;
            }
        }

        return false;
    }

    private boolean isImageInSizedImagesDirectory(ZipEntry zipEntry) {
        ImageType imageType = ImageType.getType(zipEntry.getName());

        if (imageType != ImageType.unknown) {
            String path = getPathToEntry(zipEntry);
            return path.endsWith("images/sized/");
        }

        return false;
    }

    /**
     * Keeps everything up to and including the last '/'. For "res/images/x.png" the index is 10,
     * which gives "res/images/". A name with no slash, or with its only slash at index 0, gives
     * "/".
     */
    private String getPathToEntry(ZipEntry zipEntry) {
        final int indexOfLastZipFilePathSeparator = zipEntry.getName().lastIndexOf('/');
        if(indexOfLastZipFilePathSeparator > 0)
            return zipEntry.getName().substring(0, indexOfLastZipFilePathSeparator + 1);
        else
            return new String(new char[]{'/'});
    }

    /**
     * Builds a new image with the user's width and height and the resource's pixel type, processes
     * its transparency, encodes it as BMP and returns the encoded length in bytes.
     */
    private static double getImageSizeInKilobytes(ImageResourceUser imageResourceUser, ImageResource imageResource) {
        BufferedImage image = imageResource.getImage();
        Size size = imageResourceUser.getSize();

        // A new image can't be created with a custom type, so ARGB is used in that case.
        int imageTypeHack =  image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
        BufferedImage resizedImage = new BufferedImage(size.getWidth(), size.getHeight(), imageTypeHack);

        BufferedImage processedImage = ImageManipulationUtility.processImageTransparency(resizedImage);
        byte[] imageByteArray = ImageManipulationUtility.createByteArrayFromImage(processedImage, ImageType.bmp);

        return imageByteArray.length;
    }

    public static boolean exceedsMaximumImageSize(ImageResourceUser imageResourceUser,
                                                  ImageResource imageResource,
                                                  TouchViewType touchViewType) {
        // Checks the encoded BMP length against the maximum image size of the given type.
        return getImageSizeInKilobytes(imageResourceUser, imageResource) > touchViewType.getTouchViewTypeSizes().getMaximumImageSize();
    }

    /**
     * Returns the same holder the checks write to, not a snapshot of its errors.
     */
    public ErrorsHolder returnErrors() {
        return errorHolder;
    }
}
