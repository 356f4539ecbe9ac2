/*
 * Runs the image export editor with its real helpers and a scripted interaction that answers the
 * file prompt and the overwrite question and records every prompt and error. Each test builds a
 * control wrapper from a resource name and an in-memory image, calls exportImage once, and then
 * checks the files left in a temporary folder.
 */
package com.callazo.green.builder.foundation.utilities.imageexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.utilities.imageexport.wrapper.ExportableImageWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exporting a control's image: an image stored as JPEG is copied byte for byte under the name the
 * user typed, given the right extension; an image of another type is written as PNG; an existing
 * file is kept when the user declines to overwrite it.
 */
class ExportImageEditorTest
{
    /**
     * Returns the same file for every prompt and the same answer to every overwrite question. Each
     * prompt is recorded as the filter's description, a space and the suggested file name, e.g.
     * "JPG (*.jpg) Photo.JPG", so tests can compare the exact text.
     */
    private static class Interaction implements ExportImageEditor.ExportImageEditorInteraction
    {
        final File answer;
        final boolean overwrite;
        final List<String> prompts = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        Interaction(File answer, boolean overwrite)
        {
            this.answer = answer;
            this.overwrite = overwrite;
        }

        public File promptForFile(FileFilter fileFilter, String fileName)
        {
            prompts.add(fileFilter.getDescription() + " " + fileName);
            return answer;
        }

        public boolean confirmOverwriteFile(File file)
        {
            return overwrite;
        }

        public void reportError(String message)
        {
            errors.add(message);
        }
    }

    /**
     * Builds an exportable image from a resource name and an image; the first test passes no image
     * at all for a stored JPEG.
     */
    private static ExportableImageWrapper image(String resourceName, BufferedImage image)
    {
        return new ExportableImageWrapper()
        {
            public String getImageResourceName() { return resourceName; }
            public BufferedImage getImage() { return image; }
        };
    }

    private static ExportImageEditor editor(ExportableImageWrapper control, Interaction interaction)
    {
        return new ExportImageEditor(new ImageInfoExtractor(), new ResourceDirector(), control, interaction, new ImageWriterAbstraction(), new ImageFileFilterFactory());
    }

    @Test
    void exportsStoredImageBytes(@TempDir Path dir) throws Exception
    {
        Path source = dir.resolve("Photo.JPG");
        // Five bytes are far too few to form a whole image, so finding them unchanged in the
        // output shows the stored file was copied byte for byte rather than decoded and written
        // again.
        byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 };
        Files.write(source, bytes);
        Interaction interaction = new Interaction(dir.resolve("out.JPG").toFile(), true);

        // Backslashes are turned into forward slashes, so the resource name has the same form on
        // every platform.
        editor(image(source.toString().replace('\\', '/'), null), interaction).exportImage();

        assertEquals(List.of("JPG (*.jpg) Photo.JPG"), interaction.prompts);
        // The user answered out.JPG, and the bytes are read back from out.jpg, with the lower-case
        // extension of the offered filter.
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("out.jpg")));
        assertTrue(interaction.errors.isEmpty());
    }

    @Test
    void otherImageTypesAreWrittenAsPng(@TempDir Path dir) throws Exception
    {
        // A 6 by 4 picture with one coloured pixel at (2, 1); reading back its width and that
        // pixel shows the PNG holds this very picture.
        BufferedImage picture = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(2, 1, 0x123456);
        // The answer has no extension; the written file is snapshot.png because a .bmp resource is
        // not stored as is.
        Interaction interaction = new Interaction(dir.resolve("snapshot").toFile(), true);

        editor(image("images/snapshot.bmp", picture), interaction).exportImage();

        BufferedImage written = ImageIO.read(dir.resolve("snapshot.png").toFile());
        assertEquals(6, written.getWidth());
        // Only the low 24 bits are compared, since the pixel read back may carry an alpha byte.
        assertEquals(0x123456, written.getRGB(2, 1) & 0xFFFFFF);
    }

    @Test
    void declinedOverwriteKeepsTheFile(@TempDir Path dir) throws Exception
    {
        Path existing = dir.resolve("snapshot.png");
        Files.writeString(existing, "keep");
        // The chosen file already exists and the overwrite question is answered no, so its text
        // must still read keep afterwards; the recorded prompt shows the export got as far as
        // asking for a file.
        Interaction interaction = new Interaction(existing.toFile(), false);

        editor(image("snapshot.bmp", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)), interaction).exportImage();

        assertEquals("keep", Files.readString(existing));
        assertFalse(interaction.prompts.isEmpty());
    }
}
