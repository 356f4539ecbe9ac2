/*
 * Exports an image through a save flow driven by the user. The extractor supplies the image's name
 * and extension, the interaction asks for a destination and confirms overwrites, and the writer
 * puts the bytes on disk. A recognised extension makes the stored resource bytes get copied
 * unchanged; otherwise the decoded image is re-encoded as PNG. Overlays follow the same prompt
 * path but are always copied as raw bytes. An IOException during writing is passed to the
 * interaction as a message instead of being thrown.
 */
package com.callazo.green.builder.foundation.utilities.imageexport;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ExportableImageWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ExportImageEditor {
    private final ImageInfoExtractor extractor;
    private final ResourceDirector resourceDirector;
    /**
     * The image being exported, which supplies both the resource name used for raw copying and the
     * decoded image used for PNG conversion.
     */
    private final ExportableImageWrapper control;
    private final ExportImageEditorInteraction interaction;
    private final ImageWriterAbstraction imageWriterAbstraction;
    private final ImageFileFilterFactory imageFileFilterFactory;

    public ExportImageEditor(ImageInfoExtractor extractor,
                      ResourceDirector resourceDirector,
                      ExportableImageWrapper control,
                      ExportImageEditorInteraction interaction,
                      ImageWriterAbstraction imageWriterAbstraction,
                      ImageFileFilterFactory imageFileFilterFactory) {
        this.extractor = extractor;
        this.resourceDirector = resourceDirector;
        this.control = control;
        this.interaction = interaction;
        this.imageWriterAbstraction = imageWriterAbstraction;
        this.imageFileFilterFactory = imageFileFilterFactory;
    }

    public void exportImage() {
        // A null extension means the name's extension is not in the extractor's accepted set. That
        // both defaults the filter to png and selects conversion below.
        String originalExtension = extractor.getOriginalImageExtension(control);
        String originalFileName = extractor.getOriginalImageName(control);
        ImageFileFilter fileFilter = createFileFilter(originalExtension);
        File file = getDestinationFile(fileFilter, originalFileName);
        // Null means the user cancelled the prompt or declined to overwrite, so nothing is
        // written.
        if (file == null) return;

        try {
            if (originalExtension != null) exportRawBytes(file);
            else convertToPng(file);
        } catch (IOException e) {
            // Only IOException is reported here; runtime failures from the collaborators propagate
            // to the caller.
            interaction.reportError(e.getMessage());
        }
    }

    public void exportOverlay(String overlayName) {
        String overlayExtension = extractor.getOverlayExtension(overlayName);
        String overlayFileName = extractor.getOverlayImageName(overlayName);
        // Only a null overlay name yields a null file name, so this guard protects the rest of the
        // method. The overlay extension is not checked against the accepted set.
        if (overlayFileName == null) return;

        ImageFileFilter fileFilter = createFileFilter(overlayExtension);
        File file = getDestinationFile(fileFilter, overlayFileName);
        if (file == null) return;

        try {
            byte[] imageBuffer = resourceDirector.getResourceByteArray(overlayName);
            imageWriterAbstraction.writeByteArrayToFile(imageBuffer, file);
        } catch (IOException e) {
            interaction.reportError(e.getMessage());
        }
    }

    private File getDestinationFile(ImageFileFilter fileFilter, String fileName) {
        File file = interaction.promptForFile(fileFilter, fileName);
        if (file == null) return null;
        // The extension is normalised before the existence check, so overwrite confirmation
        // applies to the file that will actually be written.
        file = fileFilter.ensureFileHasCorrectExtensionAndCase(file);
        return getConfirmOverwriteFileIfExists(file);
    }

    private File getConfirmOverwriteFileIfExists(File file) {
        // Because of short-circuit evaluation, the overwrite question is asked only when the file
        // already exists.
        if (!file.exists() || interaction.confirmOverwriteFile(file))
            return file;
        return null;
    }

    private ImageFileFilter createFileFilter(String originalExtension) {
        // Null maps to png, which matches the PNG conversion that exportImage performs in that
        // case.
        if (originalExtension == null) originalExtension = "png";
        return imageFileFilterFactory.create(originalExtension);
    }

    private void exportRawBytes(File file) throws IOException {
        byte[] imageBuffer = resourceDirector.getResourceByteArray(this.control.getImageResourceName());
        imageWriterAbstraction.writeByteArrayToFile(imageBuffer, file);
    }

    private void convertToPng(File file) throws IOException {
        BufferedImage image = control.getImage();
        imageWriterAbstraction.imageIOWrite(image, "png", file);
    }

    public interface ExportImageEditorInteraction {
        File promptForFile(FileFilter fileFilter, String fileName);

        boolean confirmOverwriteFile(File file);

        void reportError(String message);
    }

    @Override
    public boolean equals(Object that) {
        // Reflection equality compares all six collaborators, so two editors are equal only when
        // each pair of corresponding fields is equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
