/*
 * Checks that replacing an image with a file ImageIO cannot decode reports exactly one error
 * naming the replacement's absolute path. The old image is a real 4 by 4 PNG, and the replacement
 * is a text file named new.png. The interaction is a dynamic proxy that records reportError
 * messages and returns null from every method.
 */
package com.callazo.logicbuilder.foundation.services;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Replace Image across files: a replacement that no image reader can decode stops the run with one
 * error before any file is opened.
 */
class ReplaceImageServiceTest
{
    @Test
    void replacementThatIsNoImage(@TempDir Path dir) throws Exception
    {
        File old = dir.resolve("old.png").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", old);
        File replacement = dir.resolve("new.png").toFile();
        // The file has a .png name but text contents, so only decoding can reject it, not the
        // extension.
        Files.writeString(replacement.toPath(), "not an image");
        List<String> errors = new ArrayList<>();
        ReplaceImageService.ReplaceImageInteraction interaction = (ReplaceImageService.ReplaceImageInteraction) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{ReplaceImageService.ReplaceImageInteraction.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportError"))
                        errors.add((String) args[0]);
                    return null;
                });

        // With an empty file list and null collaborators, the error is expected before any of them
        // is used.
        new ReplaceImageService(null, null).replace(old, replacement, List.of(), interaction, null, null);
        assertEquals(List.of("Could not read new (replace with) image: " + replacement.getAbsolutePath()), errors);
    }
}
