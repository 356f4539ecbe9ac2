package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Utility class for extracting images from a ".gcp" file.
 * All microblock images are extracted into the equipment "generated/mb_images" directory.
 */
public class MicroblockImagesExtractor
{
    private static final CJTrace trace = new CJTrace(MicroblockImagesExtractor.class);
	private String equipmentName;
	private CoreNode gcpNode;

	public static final String GENERATED_DIR = "generated";
	public static final String PNG_EXTENSION = ".png";
    public static final String MB_IMAGES_DIR = "mb_images";


    /**
	 * Constructs the <code>MicroblockImagesExtractor</code> object.
	 * @param gcp  the GCP node to work with.
	 * @param name   the µGCP equipment name.
	 */
	public MicroblockImagesExtractor(CoreNode gcp, String name)
	{
		gcpNode = gcp;
		equipmentName = name;
	}


    /**
	 * @param baseName  the base equipment name (<i>without</i> the ".equipment" file extension).
	 * @param mbRefName the microblock reference name.
	 * @return a file object for the corresponding image file (which may or may not exist).
	 */
	public File getMBImageFile(String baseName, String mbRefName)
	{
        String imageURL = URLUtilities.buildURL(baseName+"/"+mbRefName, GENERATED_DIR, MB_IMAGES_DIR, Core.getSystemDirectory().getName(), PNG_EXTENSION);
        return PlatformUtility.getFileFromPortablePath(imageURL);
	}

    /**
     * Gets the directory that contains all microblock images for the given equipment base name.
     * @param baseName the equipment base name.
     * @return the mb_images directory for the given base equipment.
     */
    public File getMBImageDir(String baseName)
    {
        String url = URLUtilities.buildURL(baseName, GENERATED_DIR, MB_IMAGES_DIR, Core.getSystemDirectory().getName(), null);
        return PlatformUtility.getFileFromPortablePath(url);
    }

	/**
	 * @return  all microblock image files that currently exist for this control program.
	 */
	public List<File> getAllMBImageFiles()
	{
		List<File> files = new ArrayList<File>();
		// Microblocks live under the "blocks" child of the GCP node, and only children of type 27
		// are counted.
		CoreNode gcpChildren = gcpNode.getExpectedChild("blocks");
		List<CoreNode> microblkList = gcpChildren.getChildrenByType((short) 27);

		for (CoreNode microblock : microblkList)
		{
			// Image paths are built from the equipment name given to the constructor, not from any
			// name passed to removeImageFiles.
			File imageFile = getMBImageFile(equipmentName, microblock.getReferenceName());
			if (imageFile.exists())
			{
				files.add(imageFile);
			}
		}
		return files;
	}

    /**
     * Extracts all microblock images from the ".gcp" file for the control program.
     * The microblock image files are stored in the equipment "generated" directory for later
     * use by the page generator (JSP files).
     * @throws InvalidGCPNodeException if anything extracting images goes wrong.
     */
    public void extractMBImageFiles() throws InvalidGCPNodeException {
        try
        {
            // Old images are removed first, so the images of microblocks that no longer exist do
            // not survive a regeneration.
            removeImageFiles(equipmentName);

            GcpFile gcpFile = new GcpFile(equipmentName, false);
            try
            {
                for(GcpFile.MBImageInfo info : gcpFile.getAllMBImageInfo())
                {
                    // ImageIO.read returns null when no registered reader can decode the stream.
                    // That null would then be passed to ImageIO.write.
                    BufferedImage image = ImageIO.read(info.getStream());

                    // make sure the "generated" and "generated/mb_images" directories exist
                    File mbImageDir = getMBImageDir(equipmentName);
                    // The directory check runs for every image because removeImageFiles deletes
                    // the directory itself. mkdirs creates "generated" as well when it is missing.
                    if(!mbImageDir.exists()) //noinspection ResultOfMethodCallIgnored
                        mbImageDir.mkdirs();
                    File mbImageFile = getMBImageFile(equipmentName, info.getRefName());
                    if(!mbImageFile.exists())
                        //noinspection ResultOfMethodCallIgnored
                        mbImageFile.createNewFile();
                    ImageIO.write(image, "png", mbImageFile);
                }
            }
            catch (CJException e)
            {
                String msg = "Error: cannot extract microblock images from \"" + gcpFile.getRelativeFilePath() + "\". Logic page will not be created.";
                trace.error(msg);
                // A CJException from reading the GCP file is reported as a missing image, which
                // stops logic page creation.
                throw new CJMissingImageFileException(msg);
            }
            finally
            {
                // The zip is closed on both the success and the failure path. Any IOException
                // thrown here or earlier is wrapped as InvalidGCPNodeException by the outer catch.
                gcpFile.closeZipFileQuiet();
            }
        }
        catch (IOException ioex)
        {
            throw new InvalidGCPNodeException(ioex.getMessage());
        }
    }

	/**
	 * Removes all microblock image files (and possibly the containing directory) from the
     * equipment "generated" directory.
	 * @param equipmentName  the µGCP equipment name.
	 */
	public void removeImageFiles(String equipmentName)
	{
        // The existing files are listed through the GCP node's current microblocks, so images of
        // microblocks that have since been removed are not listed here.
        List<File> mbImageFiles = getAllMBImageFiles();
        File mbImageDir = getMBImageDir(equipmentName);

		for (File mbFile : mbImageFiles)
            mbFile.delete();

		// File.delete only removes an empty directory. If untracked files are left inside, the
		// directory stays and the call simply returns false.
		if(mbImageDir.exists()) //noinspection ResultOfMethodCallIgnored
            mbImageDir.delete();
	}
}
