/*
 * Loads every file in the resources images directory when constructed and keeps the results in a
 * list for lookup by ID. Files ending in .xml are read as vector shapes, .gif and .png are read
 * through ImageIO, and other files and subdirectories are skipped. A file that fails to load is
 * reported and left out, while the rest still load.
 */
package com.callazo.logicbuilder.foundation.shape;

import com.callazo.logicbuilder.foundation.Foundation;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageLord
{
    public static final File IMAGES_DIRECTORY = new File(Foundation.RESOURCES_DIRECTORY, "images" + File.separator);
    private List<LBImage> images = new ArrayList<LBImage>();

    public ImageLord()
    {
        readImages();
    }

    private void readImages()
    {
        File[] files = ImageLord.IMAGES_DIRECTORY.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed, which leaves
        // the image list empty.
        if(files == null)
            return;
        for(File imageDefinitionFile : files)
        {
            if(imageDefinitionFile.isFile())
            {
                // Lowercasing makes the extension test case-insensitive, so ".PNG" is matched too.
                String name = imageDefinitionFile.getName().toLowerCase();
                if(name.endsWith(".xml"))
                    readVectorFile(imageDefinitionFile);
                else if(name.endsWith(".gif") || name.endsWith(".png"))
                    readBitmapImage(imageDefinitionFile);
            }
        }
    }

    public static BitmapImage readRestrictedBitmapImage()
    {
        try
        {
            // Reads the file straight from disk rather than from the loaded list; returns null
            // after printing the error if reading fails.
            File file = new File(IMAGES_DIRECTORY, "Restricted_16.png");
            Image image = ImageIO.read(file);
            return new BitmapImage(file.getName().toLowerCase(), image);
        } catch(IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private void readVectorFile(File imageDefinitionFile)
    {
        VectorImage vectorImage = VectorShapeReader.read(imageDefinitionFile);
        if(vectorImage != null)
        {
            images.add(vectorImage);
        } else
            System.out.println("Failed to read " + imageDefinitionFile.getAbsolutePath());
    }

    private void readBitmapImage(File file)
    {
        try
        {
            Image image = ImageIO.read(file);
            BitmapImage bitmapImage = new BitmapImage(file.getName().toLowerCase(), image);
            images.add(bitmapImage);
        } catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Linear search for the first image whose ID equals imageID exactly, which is case-sensitive;
     * returns null when none matches.
     */
    public LBImage getImage(String imageID)
    {
        LBImage foundImage = null;
        Iterator iterator = images.iterator();
        while(iterator.hasNext() && foundImage == null)
        {
            foundImage = (LBImage) iterator.next();
            if(!foundImage.getID().equals(imageID))
                foundImage = null;
        }
        return foundImage;
    }

    public Iterator iterator()
    {
        return images.iterator();
    }

    public LBImage getDefaultImage()
    {
        // The first image loaded, in whatever order listFiles gave; throws
        // IndexOutOfBoundsException if nothing was loaded.
        return images.get(0);
    }
}
