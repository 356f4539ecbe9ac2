package com.callazo.green.builder.foundation.entities;

import com.callazo.green.builder.common.DOMElementUtility;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.common.ResourceReferenceBuilder;
import com.callazo.green.builder.foundation.association.serialization.ImageMapPortionSerializer;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps image and other resource bytes for a screen under keys that normally start with
 * "resources/". Entries can be read from and written to a package file, merged from other
 * directors and pruned when unused.
 */
public class ResourceDirector
{
    private static final ResourceReferenceBuilder referenceBuilder = new ResourceReferenceBuilder();
    /**
     * Entries dropped by cleanupResources land here, and lookupImageResource puts them back in the
     * live map when they are asked for again.
     */
    private HashMap<String, Resource> recentlyUsedResourceMap = new HashMap<>(); // Resources removed by cleanup, kept in case they are used again
    // the key for easy look up of the resource's byte array (key=embedded image url, value=Resource instance)
    protected Hashtable<String, Resource> embeddedResourceMap = new Hashtable<>();
    private File systemDirectory;

    private static final String RESOURCE          = "resource";
    private static final String ORIGINAL_FILE_NAME = "original-file-name";
    private static final String KEY               = "key";
    private static final String IS_HIDDEN = "is-hidden";
    private static final String RESOURCE_XML = "resources.xml";

    /**
     * The byte buffer is the stored form and is what gets written out. The image is only a decoded
     * cache of it and may be null until first asked for.
     */
    private class Resource implements EmbeddedResource
    {
        private boolean isHidden = false;
        private byte[] buffer;
        private BufferedImage image;
        private String originalFileName;
        private String key; // A key usually refers to a relative path of a resource in a package file

        public Resource(String key, byte[] buffer, BufferedImage image, String originalFileName, boolean isHidden)
        {
            this.key = key;
            this.buffer = buffer;
            this.image = image;
            this.isHidden = isHidden;
            // Starts from an empty string so that a null or empty argument leaves "" rather than
            // null, since setOriginalFileName ignores such values.
            this.originalFileName = "";
            setOriginalFileName(originalFileName);
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public boolean isHidden()
        {
            return isHidden;
        }

        public byte[] getBuffer()
        {
            return buffer;
        }

        @Override
        public BufferedImage getImage()
        {
            return image;
        }

        @Override
        public String getOriginalFileName()
        {
            return originalFileName;
        }

        @Override
        public String getResourceKey()
        {
            return key;
        }

        public void setHidden(boolean hidden)
        {
            isHidden = hidden;
        }

        public void setOriginalFileName(String originalFileName)
        {
            // Don't allow replacement of the originalFile name with an empty one
            if ( originalFileName != null && !originalFileName.isEmpty() )
                this.originalFileName = originalFileName;
        }

        /**
         * Unlike getImage, this decodes the buffer on first use and caches the result, so it can
         * return an image where getImage still returns null.
         */
        public BufferedImage getBufferedImage()
        {
            if (image == null) {
                // Decode the image lazily from the stored bytes
                image = ImageMapPortionSerializer.extractSourceImageFromByteArray(buffer);
            }
            return image;
        }
    }

    public interface EmbeddedResource
    {
        BufferedImage getImage();
        String getOriginalFileName();
        String getResourceKey(); // A key usually refers to a relative path of a resource in a package file
    }

    // Sub classes should call getByteArray(resourcekey)
    protected byte[] getByteArray(String imageFilePath)
    {
        Resource resource = embeddedResourceMap.get(imageFilePath);
        if (resource == null)
            return null;

        return resource.getBuffer();
    }
    
    /**
     * Returns the recorded original file name of the resource.
     * @param extractionRelativePath
     * @return
     */
    public String getOriginalFileName(String extractionRelativePath)
    {
        Resource resource = embeddedResourceMap.get(extractionRelativePath);
        if (resource == null)
            return "";

        return resource.getOriginalFileName();
    }

    /**
     * Gets a unique name for the resource map for the key passed in.
     * @param name the name of the resource that we are adding.
     * @return unique name
     */
    public String getUniqueName(String name)
    {
        int suffix;
        String nameSansExtension = name;
        String dotPlusExtension = "";
        int lastMatchCharacterIndex = name.lastIndexOf('.');

        // If there is no '.' at all, just use the name as is with no extension
        if ( lastMatchCharacterIndex != -1)
        {
            dotPlusExtension = name.substring(lastMatchCharacterIndex);
            nameSansExtension = name.substring(0, lastMatchCharacterIndex);
        }

        suffix = 2;
        String wholeName = name;
        while (embeddedResourceMap.containsKey(wholeName))
            wholeName = nameSansExtension + "_" +suffix++ + dotPlusExtension;
        return wholeName;
    }

    /**
     * Loads image from resources folder
     * @param resourcesEntryInputter
     */
    public void serializeIn(DataInputter resourcesEntryInputter)
    {
        // Get the list of files to add.
        for( String entryName : resourcesEntryInputter.getEntryNames() )
        {
            if ( entryName.startsWith("resources/") && !entryName.startsWith("resources/sign/") )
            {
                // Read the contents of this file.
                EntryInputStreamInfo inputStreamInfo = resourcesEntryInputter.getInputStream(entryName);
                if( inputStreamInfo == null ) {} // Do nothing
                else
                {
                    try( InputStream imageInputStream = inputStreamInfo.inputStream )
                    {
                        ByteBuffer imageBuffer = getByteBufferFromInputStream(imageInputStream, inputStreamInfo.size);
                        if ( imageBuffer == null )
                            continue;
                        
                        byte[] imageBytes  = imageBuffer.array();
                        String originalFileName = FilenameUtils.getName(entryName);

                        addResourceWithThisKey(entryName, imageBytes, null, originalFileName, false);
                    }
                    catch (IOException ignored) { }
                }
            }
        }

        // Must come after the entries are loaded, because info is only applied to keys already
        // present in the map.
        readInResourceInfo(resourcesEntryInputter);

    }


    /**
     * Returns null when the entry is missing or cannot be parsed, so a package without
     * resources.xml loads with default info.
     */
    private Document readXMLDocument( DataInputter resourcesEntryInputter, String xmlName )
    {
        try
        {
            EntryInputStreamInfo entry = resourcesEntryInputter.getInputStream(xmlName);
            if ( entry == null) return null;
            SAXBuilder domBuilder = new SAXBuilder();
            // Never fetch external DTDs or entities
            domBuilder.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // Resolving every entity to empty input keeps parsing from reaching any
                    // external resource.
                    return new InputSource(new StringReader(""));
                }
            });

            try( InputStream inputStream = entry.inputStream ) {
                return domBuilder.build(inputStream);
            }
        }
        catch(Exception e)
        {
            // Eat exception: Current project does not have resource info file
            return null;
        }
    }

    private void readInResourceInfo(DataInputter resourcesEntryInputter)
    {
        Document document = readXMLDocument(resourcesEntryInputter, RESOURCE_XML);
        if ( document == null )
            return;
        for (Object o : document.getRootElement().getChildren(RESOURCE)) {
            Element currentResourceElement  = (Element) o;
            String currentResourceKey = currentResourceElement.getAttributeValue(KEY);
            Resource currentResource = embeddedResourceMap.get(currentResourceKey);
            if (currentResource != null) {
                String originalFileName = currentResourceElement.getAttributeValue(ORIGINAL_FILE_NAME);
                // Hidden is always set from the attribute, but an absent or empty original name
                // keeps the name taken from the entry path.
                boolean isHidden = DOMElementUtility.getAttributeAsBoolean(currentResourceElement,IS_HIDDEN);
                currentResource.setOriginalFileName(originalFileName);
                currentResource.setHidden(isHidden);
            }
        }
    }
    
    /**
     *
     * @param outputter
     * @param rootDoc The root of the JDOM document containing information about how we should render the image.
     */
    public void serializeOut(DataOutputterEx outputter, Document rootDoc, boolean isSkipUnused, boolean isEncrpyted)
    {
        if (isSkipUnused) cleanupResources(rootDoc);
        Enumeration embeddedResourcePaths = embeddedResourceMap.keys();
        while (embeddedResourcePaths.hasMoreElements())
        {
            String resourcePath = (String) embeddedResourcePaths.nextElement();
            Resource resourceDetails = embeddedResourceMap.get(resourcePath);
            byte[] imageBuffer = resourceDetails.getBuffer();
            try
            {
                // Since we do encryption on the ResourceDirector embedded images, we should
                // write them out as encrypted entries.
                if (isEncrpyted)
                    outputter.cipherEntry(resourcePath, imageBuffer);
                else
                    outputter.writeEntry(resourcePath, imageBuffer);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // The info entry is always written as a cipher entry, whatever isEncrpyted says.
        serializeOutInfo(outputter);
    }

    private Document generateInfoDocument()
    {
        Element root = new Element("resources");
        org.jdom.Document document = new org.jdom.Document(root);

        Enumeration embeddedResourcePaths = embeddedResourceMap.keys();
        while (embeddedResourcePaths.hasMoreElements())
        {
            String resourcePath = (String) embeddedResourcePaths.nextElement();
            Resource resource = embeddedResourceMap.get(resourcePath);
            Element resourceElement = new Element(RESOURCE);
            String fileName = resource.getOriginalFileName();
            resourceElement.setAttribute(ORIGINAL_FILE_NAME, fileName);
            resourceElement.setAttribute(KEY, resourcePath);
            DOMElementUtility.setAttributeToBoolean(resourceElement,IS_HIDDEN, resource.isHidden());
            root.addContent(resourceElement);
        }
        return document;
    }

    private void serializeOutInfo( DataOutputterEx outputter)
    {
        Document document = generateInfoDocument();
        if(document == null)
            return;
        String xmlAsString;
        try
        {
            XMLOutputter2 xmlOutputter = new XMLOutputter2();
            xmlAsString = xmlOutputter.outputString(document.getRootElement());
            outputter.cipherEntry(RESOURCE_XML, xmlAsString.getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method removes any unused image resources.
     * @param rootDoc the root embedded resources that we wish to cleanup.
     */
    protected void cleanupResources(Document rootDoc)
    {
        Element screenBranch = rootDoc.getRootElement().getChild("screen", CJVSerializer.XMLNS);
        Element bodyBranch = screenBranch.getChild("body", CJVSerializer.XMLNS);

        // Get the list of all the images that are being used currently in the serialization tree
        Vector usedResourceList = new Vector();
        getResourcesUsed(usedResourceList, bodyBranch);

        // Cleanup the resource list by taking out all the unused resources
        Enumeration resources = embeddedResourceMap.keys();
        while (resources.hasMoreElements())
        {
            String resourceKey = ((String)resources.nextElement());
            if (!usedResourceList.contains(resourceKey))
            {
                Resource resourcePath = embeddedResourceMap.remove(resourceKey);
                recentlyUsedResourceMap.put(resourceKey, resourcePath);
            }
        }
    }

    /**
     * Goes through the resources currently used in the JDOM tree and adds them into the passed in list.
     * @param usedResourceList
     * @param parent
     */
    private void getResourcesUsed(List usedResourceList, Element parent)
    {
        List children = parent.getChildren();
        for (Element child : (List<Element>)children)
        {
            // Children are visited before the parent's own attribute is checked, and duplicates
            // are skipped.
            getResourcesUsed(usedResourceList, child);
        }

        String resourceId = parent.getAttributeValue("embedded-path");
        if ( (resourceId != null) && (resourceId.length() > 0) && !usedResourceList.contains(resourceId))
        {
            usedResourceList.add(resourceId);
        }
    }

    /**
     *
     * @param embeddedPath links to this resource.
     * @param buffer the image data.
     * @param image the image that is being added to the resource map.
     * @param originalFileName the file name of the original image.
     */
    private void addResourceWithThisKey(String embeddedPath, byte[] buffer, BufferedImage image, String originalFileName, boolean isHidden)
    {
        if (embeddedPath == null || buffer == null)
            return;
        
        Resource resource = new Resource(embeddedPath, buffer, image, originalFileName, isHidden);
        embeddedResourceMap.put(embeddedPath, resource);
    }

    /**
     * Adds the image to the resource map as a hidden PNG resource.
     * @param imageName the name of the image that we are adding to the resource map.
     * @param image the image that we wish to add to the resource map.
     * @return the embedded path to the image that we have added to the resource map.
     */
    public String addTempResource(String imageName, BufferedImage image)
    {
        if ( image == null ) throw new RuntimeException("Cannot add an embedded null image");
        if ( imageName == null ) throw new RuntimeException("Cannot add an embedded image with a null name because its needed for the key");
        String embeddedResourcePath;
        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        try
        {
            // Convert image to PNG format
            ImageIO.write(image, "PNG", imageStream);
            embeddedResourcePath = referenceBuilder.getEmbeddedResourcePath(imageName);

            embeddedResourcePath = getUniqueName(embeddedResourcePath);

            Resource resource = new Resource(embeddedResourcePath, imageStream.toByteArray(), image, imageName, true);

            // Add the image to the resource map.
            embeddedResourceMap.put(embeddedResourcePath, resource);

        }
        catch(IOException e)
        {
            throw new RuntimeException("Error adding embedded resource '"+imageName +"' to ResourceDirector");
        }
        return embeddedResourcePath;
    }

    /**
     * This will determine if the passed in resource file should be embedded within the current screen or not.
     * @param resourceFile the file we wish to determine if should be embedded or not.
     * @return true if the file should be embedded - false otherwise.
     */
    public static boolean shouldResourceBeEmbedded(File resourceFile)
    {
        // Every resource is currently embedded.
        return true;
    }

    /**
     * Determines if the resource file that is linked to within the CJV/XML file is embedded within the current screen being edited.
     * @param imagePath the path of the CJV/XML file that might be embedded or not.
     * @return true if it is embedded - false otherwise.
     */
    public boolean isResourceCurrentlyEmbedded(String imagePath)
    {
        // Always true at present, so the answer comes from the map lookup alone.
        if (!shouldResourceBeEmbedded(new File(imagePath))) return false;
        
        String resourceExtractionKey = referenceBuilder.getEmbeddedResourcePath(imagePath);
        return embeddedResourceMap.containsKey(resourceExtractionKey);
    }

    public String addResource(String resourceFilePath, String originalFileName, boolean isHidden)
    {
        return addResource(resourceFilePath, originalFileName, isHidden, false);
    }

    public String embedResource(String resourceFilePath, String originalFileName, boolean isHidden)
    {
        return addResource(resourceFilePath, originalFileName, isHidden, true);
    }

    /**
     * This will place the passed in resource within the resource directory based on the embed settings for the screen we
     * are currently editing.
     * @param resourceFilePath
     */
    private String addResource(String resourceFilePath, String originalFileName, boolean isHidden, boolean force )
    {
        if (resourceFilePath == null || resourceFilePath.length() < 1) return null;

        String extractionPath = resourceFilePath;
        
        File resourceFile = new File(resourceFilePath);
        if (force || shouldResourceBeEmbedded(resourceFile))
        {
            extractionPath = referenceBuilder.getEmbeddedResourcePath(resourceFilePath);
            if ( !embeddedResourceMap.containsKey(extractionPath) ) addResourceInternal(resourceFilePath, extractionPath, originalFileName, isHidden);
            else extractionPath = resetResource(resourceFilePath, extractionPath, originalFileName, isHidden);
        }
        return extractionPath;
    }

    private String resetResource(String resourceFilePath, String resourceExtractionKey, String originalFileName, boolean isHidden)
    {
        // A path that already names an embedded resource has no file to read, so only its info is
        // updated.
        if(referenceBuilder.isEmbeddedPath(resourceFilePath.replace('\\', '/')))
        {
            updateResourceInfo(resourceExtractionKey, originalFileName, isHidden);
            return resourceExtractionKey;
        }
        
        File file = new File(resourceFilePath);
        if(!shouldResourceBeEmbedded(file))
        {
            return resourceExtractionKey;
        }
        
        // A failed read gives null, which then gets no match and is dropped by
        // addResourceWithThisKey, yet a new unique key is still returned.
        byte[] newByteBuffer = readResource(resourceFilePath);

        return compareAndResetResource(resourceExtractionKey, newByteBuffer, originalFileName, isHidden);
    }

    private void updateResourceInfo(String resourceExtractionKey, String originalFileName, boolean isHidden)
    {
        Resource resource = embeddedResourceMap.get(resourceExtractionKey);
        if (resource == null) return;
        resource.setOriginalFileName(originalFileName);
        // Hidden can only be cleared here, never set, so once a use is visible the resource stays
        // visible.
        if (!isHidden) resource.setHidden(isHidden);
    }

    /**
     * If the same bytes are already stored under this exact key, that entry is reused. Otherwise,
     * including when the bytes sit under some other key, they are stored again under a unique
     * variant of the key, and that new key is returned.
     */
    private String compareAndResetResource(String resourceExtractionKey, byte[] newByteBuffer, String originalFileName, boolean isHidden)
    {
        String oldResourcePath = getResourceKey(resourceExtractionKey, newByteBuffer);

        if ( oldResourcePath != null && oldResourcePath.equals(resourceExtractionKey))
        {
            if (!isHidden) embeddedResourceMap.get(oldResourcePath).setHidden(isHidden);
            return oldResourcePath;
        }

        String newExtractKey = getUniqueName(resourceExtractionKey);
        addResourceWithThisKey(newExtractKey, newByteBuffer, null, originalFileName, isHidden);
        return newExtractKey;
    }
    
    /**
     * Adds an image to the resource directory. Always converts to PNG
     * @param resourceFilePath the file path that we are adding this resource under.
     * @param image the image that we are adding to the resource directory.
     * @param originalImageName the original file name.
     * @return the key that points to this resource directory that is represented by the image that we are adding in.
     */
    public String addResourceAsPNG(String resourceFilePath, BufferedImage image, String originalImageName, boolean isHidden)
    {
        // Both the stored key and the original name get their extension swapped to ".png". An
        // existing entry under that key is replaced. Any failure returns null.
        try
        {
            String imageName= FileNameUtils.removeExtension(originalImageName)+".png";

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            BufferedOutputStream bufferStream = new BufferedOutputStream(outStream);
            ImageIO.write(image, "PNG", bufferStream);

            // The byte array is taken before bufferStream is closed.
            byte[] byteArray = outStream.toByteArray();
            ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);

            bufferStream.close();
            outStream.close();

            String resourceExtractionKey = referenceBuilder.getEmbeddedResourcePath(resourceFilePath);
            resourceExtractionKey = FileNameUtils.removeExtension(resourceExtractionKey)+".png";
            addResourceWithThisKey(resourceExtractionKey, byteBuffer.array(), image, imageName, isHidden);
            return resourceExtractionKey;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * This returns the buffered image that is associated with the passed in resource image file path.
     * Several scenarios can happen:
     * 1) The image is one of the embedded resources for the screen that we are currently viewing.
     * 2) The image is a link back that does reside on the file system.
     * 3) The image is a links back to a file the does not reside locally in the file system.
     *
     * @param imageFilePath the path to the resource that we wish to get the image of.
     * @return the image that is contained by this resource directory.
     */
    public BufferedImage getImageResource(String imageFilePath)
    {
        if (imageFilePath == null)
            return null;

        String resourceKey = referenceBuilder.getEmbeddedResourcePath(imageFilePath);
        Resource resource = lookupImageResource(resourceKey);
        if (resource == null)
        {

            // Anything neither live nor recently used is read from disk with imageFilePath taken
            // as a file path. A missing or unreadable file gives null.
            BufferedImage image = getImageFromDisk(imageFilePath);
            return image;
        }
        else
        {
            return resource.getBufferedImage();
        }
    }

    private Resource lookupImageResource(String extractionPath)
    {
        Resource resource = embeddedResourceMap.get(extractionPath);
        if ( resource != null ) return resource;

        // Revives a pruned resource into the live map so that the next save writes it again.
        resource = recentlyUsedResourceMap.get(extractionPath);
        if ( resource != null )
        {
            addResourceWithThisKey(extractionPath, resource.getBuffer(), resource.getBufferedImage(),
                    resource.getOriginalFileName(), resource.isHidden());
        }
        return resource;
    }

    /**
     * This will load the image from disk based on the imageFilePath.
     * @param imageFilePath the file path of the image that we wish to load from disk.
     * @return
     */
    protected BufferedImage getImageFromDisk(String imageFilePath)
    {
        BufferedImage image;
        File file = new File(imageFilePath);
        if (!file.exists())
        {
            return null;
        }
        try
        {
            image = ImageIO.read(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Reads the image resource as a byte array. It can either be an embedded resource or a file
     * read from disk.
     * @param imageFilePath the image file that we wish to read.
     * @return a byte array starting from the beginning to the end of the image.
     */
    public byte[] getResourceByteArray(String imageFilePath)
    {
        if (imageFilePath == null) return null;

        String res = referenceBuilder.getEmbeddedResourcePath(imageFilePath);
        Resource resource = lookupImageResource(res);
        if ( resource == null ) return readResource(imageFilePath);
        else return resource.getBuffer();
    }

    public String getEmbeddedResourcePath(String imageFilePath)
    {
        return referenceBuilder.getEmbeddedResourcePath(imageFilePath);
    }

    public static boolean isEmbeddedPath(String filePath)
    {
        return referenceBuilder.isEmbeddedPath(filePath);
    }

    /**
     * The resource is always stored hidden. An empty path becomes "unnamed". Identical bytes under
     * the same key reuse that entry, otherwise the bytes go under a unique variant of the key.
     */
    public String addHiddenByteResource(@NotNull String path, byte[] resource)
    {
        if ( path.isEmpty() ) path = "unnamed";
        if ( resource == null ) return null;
        String resourceKey = referenceBuilder.getEmbeddedResourcePath(path);
        String relativePath = FilenameUtils.getName(path);

        return compareAndResetResource(resourceKey, resource, relativePath, true);
    }


    public int getResourceCount() {
        return embeddedResourceMap.size();
    }

    /**
     * Returns the addressed image's bytes and adds to the internal resource map.
     * @param imageFile an image resource file that lives on disk.
     * @return the set of bytes that represent the addressed image.
     */
    private byte[] addResourceInternal( String imageFile, String resourceExtractionKey, String originalFileName, boolean isHidden)
    {
        // This check looks up imageFile's embedded key, but the bytes are then fetched with the
        // raw path as the key.
        if(isResourceCurrentlyEmbedded(imageFile)) return getByteArray(imageFile);
        byte[] byteArray = readResource(imageFile);
        if (byteArray == null)
            return null;

        addResourceWithThisKey(resourceExtractionKey, byteArray, null, originalFileName, isHidden);
        return byteArray;
    }

    /**
     * Returns the addressed image's bytes
     * @param filePath an image resource file that lives on disk.
     * @return the set of bytes that represent the addressed image.
     */
    protected byte[] readResource( String filePath )
    {
        try
        {
            try( FileInputStream imageInputStream = new FileInputStream(filePath) )
            {
                // The file length is cast to int, so the buffer is sized from the file as it is
                // now.
                ByteBuffer imageBuffer = getByteBufferFromInputStream(imageInputStream, (int)new File(filePath).length());
                byte[] imageBytes = imageBuffer.array();
                return imageBytes;
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
    
    /**
     * Allocates exactly byteSize bytes and does a single read. It also closes the stream it was
     * given.
     */
    private ByteBuffer getByteBufferFromInputStream( InputStream imageInputStream, int byteSize )
    {
        byte[] imageBytes = new byte[byteSize];
        try
        {
            try( BufferedInputStream bufIn = new BufferedInputStream(imageInputStream) ) {
                // Read the images contents into the byte array.
                bufIn.read(imageBytes);
                ByteBuffer imageBuffer = ByteBuffer.wrap(imageBytes);
                return imageBuffer;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the resource based on its original resource file name.
     * @param originalResourceName the original resource file name.
     */
    public void removeResource(String originalResourceName)
    {
        if (originalResourceName == null)
            return;

        String resourceKey = referenceBuilder.getEmbeddedResourcePath(originalResourceName);
        embeddedResourceMap.remove(resourceKey);
    }

    /**
     * Removes the resource based on the key.
     * @param resourceKey the resource key that specifies exactly which resource we wish to remove.
     */
    public void removeResourceByKey(String resourceKey)
    {
        embeddedResourceMap.remove(resourceKey);        
    }

    public File getSystemDirectory()
    {
        return systemDirectory;
    }

    public void setSystemDirectory(File systemDirectory)
    {
        this.systemDirectory = systemDirectory;
    }

    /**
     * Copies the embedded resources of another Resource Director that are not already present locally.
     * @param fromResourceDirector Resource Director containing an embeddedResourceMap we wish to copy over.
     */
    public void mergeResourceMap(ResourceDirector fromResourceDirector)
    {
        Hashtable<String, Resource> fromResourceMap = fromResourceDirector.embeddedResourceMap;
        for (Object o : fromResourceMap.keySet())
        {
            String resourceKey = (String) o;
            if (!embeddedResourceMap.containsKey(resourceKey))
            {
                embeddedResourceMap.put(resourceKey, fromResourceMap.get(resourceKey));
            }
        }
    }

    // Merges the resources of another director into this one; returns the images that ended up under a different key.
    public Map<BufferedImage, BufferedImage> merge( ResourceDirector mergingResourceDirector )
    {
        // The first image is the one from the merged director and the second is the one now stored in this director.
        Hashtable<BufferedImage, BufferedImage> swapMap = new Hashtable<>();
        Enumeration keys = mergingResourceDirector.embeddedResourceMap.keys();
        while( keys.hasMoreElements() )
        {
            String key = (String)keys.nextElement();
            Resource mergingResource = mergingResourceDirector.embeddedResourceMap.get(key);
            String addedResoucesExtractionPath = compareAndResetResource(key, mergingResource.getBuffer(), mergingResource.getOriginalFileName(), mergingResource.isHidden());
            if ( !addedResoucesExtractionPath.equals(key) ) swapMap.put( mergingResource.getBufferedImage(), getImageResource(addedResoucesExtractionPath ) );
        }

        // Take over the recently used resource map of the merged director.
        recentlyUsedResourceMap = mergingResourceDirector.getRecentlyUsedResourceMap();

        return swapMap;
    }

    /**
     * @return Returns list of the embedded resources of this director that are visible.
     */
    public List getEmbeddedResources()
    {
        List embeddedResources = new LinkedList();
        Enumeration keys = embeddedResourceMap.keys();
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            Resource resource = embeddedResourceMap.get(key);
            if ( !resource.isHidden() )
                embeddedResources.add(resource);
        }
        return embeddedResources;
    }

    /**
     * Returns the key of a resource whose bytes equal buffer. It prefers resourceKey itself, and
     * otherwise gives the last match in enumeration order. Returns null when there is no match.
     */
    private String getResourceKey(String resourceKey, byte[] buffer)
    {
        String returnKey = null;
        boolean doesKeyMatchOriginalKey = false;

        Enumeration keys = embeddedResourceMap.keys();
        while (keys.hasMoreElements() && !doesKeyMatchOriginalKey)
        {
            String key = (String) keys.nextElement();
            Resource resource = embeddedResourceMap.get(key);
            if (Arrays.equals(resource.getBuffer(), buffer))
            {
                returnKey = key;
                if ( resourceKey.equals(key) ) doesKeyMatchOriginalKey = true;
            }
        }

        return returnKey;
    }

    /**
     * This determines if this resource key is a resources/ path that lies at least two levels deep,
     * for example resources/<folder>/<file>.
     * @param resourceKey the resource key.
     * @return true if the resource key is pathed false if its not a embedded path.
     */
    private static boolean isPathedImageResourceKey(String resourceKey)
    {
        if (resourceKey != null && isResourceKey(resourceKey))
        {
            File keyFile = new File(resourceKey);
            File parentFile = keyFile.getParentFile();
            if (parentFile != null && parentFile.getParentFile() != null)
                return true;
        }

        return false;
    }
    
    private static boolean isResourceKey(String resourceKey)
    {
        if (resourceKey != null)
        {
            // Double backslashes are collapsed first, then single ones, so both styles end up as
            // "/".
            String neutralResourceKey = resourceKey.replace("\\\\", "/");
            neutralResourceKey = neutralResourceKey.replace("\\", "/");

            if (neutralResourceKey.startsWith("resources/"))
                return true;
        }

        return false;
    }

    /**
     * Returns the linked path of a pathed image resource, with the leading resources folder replaced by "..".
     * @param imageResourceKey the image resource.
     * @return the linked image path, or null if the key is not a pathed resource key.
     */
    public static String getLinkedImagePath(String imageResourceKey)
    {
    	if(imageResourceKey != null && isPathedImageResourceKey(imageResourceKey))
    	{
    	    StringBuffer linkedImagePath = new StringBuffer(imageResourceKey);
            linkedImagePath.replace(0, "resources".length(), "..");
            return linkedImagePath.toString();
    	}
    	
    	return null;
    }

    
    public static String getAbsoluteImagePath(String imageResourceKey)
    {
    	// Replace the leading resources folder with the webroot path
    	if(imageResourceKey != null && isPathedImageResourceKey(imageResourceKey))
    	{
    	    StringBuffer resourceImagePath = new StringBuffer(imageResourceKey);
    	    resourceImagePath.replace(0, "resources".length(), PropertyHelper.getWebroot().getPath());
    	    return resourceImagePath.toString();
    	}
    	
    	return null;
    }

    protected HashMap<String, Resource> getRecentlyUsedResourceMap() {
        return recentlyUsedResourceMap;
    }

}
