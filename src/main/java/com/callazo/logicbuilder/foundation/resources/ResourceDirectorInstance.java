package com.callazo.logicbuilder.foundation.resources;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stores embedded resources by key, counts how many times each key was added, and shares one entry
 * when two adds carry identical bytes.
 */
public class ResourceDirectorInstance implements ResourceDirector 
{
	/**
	 * Key is the resource name without a directory, for example "MyEikon_2.eik". Hashtable gives
	 * no key order, so lists and merges built from it come out in no fixed order.
	 */
	private Hashtable<String, OurResource> resourceMap;
	
	public ResourceDirectorInstance() 
	{
		resourceMap = new Hashtable<String, OurResource>();
	}


	/**
	 * Our implementation of the Resource interface.  
	 * 
	 */
	private class OurResource implements Resource
	{
		private String key;
		private boolean isHidden = false;
		private byte[] buffer;
		private BufferedImage image;
		private String originalFileName;
		/**
		 * Number of adds not yet matched by a removeResource call. Entries at 0 stay in the map
		 * but getResources leaves them out.
		 */
		private int usageCounter;
		private ResourceType resourceType;
		
		/**
		 * Create a resource.  image may be null.
		 * 
		 */
		public OurResource(String key, byte[] buffer, BufferedImage image, String originalFileName, 
								boolean isHidden, ResourceType resourceType)
		{
			this.resourceType = resourceType;
			this.key = key;
			this.buffer = buffer;
			this.image = image;
			this.isHidden = isHidden;
			if (originalFileName == null)
			{
				this.originalFileName = "";
			}
			else
			{
				this.originalFileName = originalFileName;
			}
		}
		
		private int getUsageCounter()
		{
			return usageCounter;
		}

		private void setUsageCounter(int usageCounter)
		{
			this.usageCounter = usageCounter;
		}


		@Override
		public void setHidden(boolean b)
		{
			isHidden = b;
		}
		
		@Override
		public String getKey()
		{
			return key;
		}
		

		@Override
		public boolean isHidden()
		{
			return isHidden;
		}
		
		
		public void setOriginalFileName(String newName)
		{
			originalFileName = newName;
		}
		
		@Override
		public String getOriginalFileName()
		{
			return originalFileName;
		}
		
		@Override
		public byte[] getBuffer()
		{
			return buffer; 
		}
		
		@Override
		public BufferedImage getCachedImage()
		{
			// The image is decoded from the buffer only on first use and kept. If decoding fails,
			// or ImageIO has no reader for the bytes, null comes back and the next call tries
			// again.
			if (image == null)
			{
				//
				// Reconstitute the image from the buffer before returning.
				//
				try
				{
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
					image = ImageIO.read(byteArrayInputStream);
					byteArrayInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			return image;
		}
		
		@Override
		public ResourceType getResourceType()
		{
			return resourceType;
		}
	}
	
	
	@Override
	public String toString()
	{
		return "Resource Director";
	}

	


	/**
	 * Add a file to the resource directors. If the director already has a file
	 * with the same name but different content, we append an undersore and incrementing digit to the name,
	 * turning MyEikon.eik in to MyEikon_2.eik
	 * The name of the embedded File is returned. 
	 * 
	 * @param fileToBeEmbedded
	 * @param isHidden if true then this resource will not be acessible to the user, nor will
	 * 		it show up in the resources table of the Project Manager.
	 * @return The key referencing the file in the resource director.
	 * 
	 */
	@Override
	public String addResource(File fileToBeEmbedded, boolean isHidden, ResourceType resourceType)
	{
		return addResource(fileToBeEmbedded.getName(), fileToBeEmbedded, isHidden, resourceType);
	}


	@Override
	public String addResource(String suggestedResourceKey, File fileToBeEmbedded, boolean isHidden, ResourceType resourceType)
	{
		//
		// If fileToBeEmbedded is null, return null.
		//
		if (fileToBeEmbedded == null)
		{
			return null;
		}

		// The bytes are read from the file itself. This path is only used when the key is already
		// taken.
		String resourceFilePath = fileToBeEmbedded.getAbsolutePath();
		
		String resourceExtractionKey = suggestedResourceKey;
		// A new key reads and stores the file as is. A taken key leads to a content check that may
		// give back an existing key or a renamed one, and the caller gets that key back.
		if (resourceMap.containsKey(resourceExtractionKey))
		{
			resourceExtractionKey = resetResource(resourceFilePath, resourceExtractionKey, suggestedResourceKey, isHidden, resourceType);
		}
		else
		{
			if (addResourceInternal(resourceExtractionKey, fileToBeEmbedded, isHidden, resourceType) == null)
			{
				return null;
			}
		}

		return resourceExtractionKey;
	}

	
	@Override
	public String addResource(String resourceFilePath, BufferedImage image, 
											String originalImageName, boolean isHidden, ResourceType resourceType)
	{
		if (image == null)
		{
			return null;
		}
		
		try
		{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            BufferedOutputStream bufferStream = new BufferedOutputStream(outStream);
			// Every image is stored as PNG bytes whatever its source format. The decoded image is
			// kept as well, so getCachedImage skips decoding.
			ImageIO.write(image, "PNG", bufferStream);
			bufferStream.flush();
			
            // The buffered stream is flushed before toByteArray, so the stored array holds every
            // byte written.
            byte[] byteArray = outStream.toByteArray();
            ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
            
            bufferStream.close();
            outStream.close();

    		// Only the name after the last separator becomes the key, so "dir/a.png" and
    		// "other/a.png" map to the same key "a.png". The second add then replaces the first
    		// entry and raises its count.
    		String resourceExtractionKey = getEmbeddedResourcePath(resourceFilePath);
    		addResourceWithThisKey(resourceExtractionKey, byteBuffer.array(), image, originalImageName, isHidden, resourceType);
    		return resourceExtractionKey;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}		
	}
	
	
	@Override
	public String addResource(String suggestedResourceKey, byte[] buffer, String originalName, boolean isHidden, ResourceType resourceType)
	{
		// No duplicate or content check is done here. An existing key is replaced and its usage
		// count goes up by one.
		addResourceWithThisKey(suggestedResourceKey, buffer, null, originalName, isHidden, resourceType);
		return suggestedResourceKey;
	}
	
	

	private String resetResource(String resourceFilePath, String resourceExtractionKey, String originalFileName, boolean isHidden, ResourceType resourceType)
	{
		byte[] newByteBuffer = readResource(resourceFilePath);
		if (newByteBuffer == null)
		{
			return null;
		}
		return compareAndResetResource(resourceExtractionKey, newByteBuffer, originalFileName, isHidden, resourceType);
	}
	


	private String compareAndResetResource(String resourceExtractionKey, byte[] newByteBuffer, 
					String originalFileName, boolean isHidden, ResourceType resourceType)
	{
		            //
            // Does resource with same contents already exist?
            //
            String existingKey = getResourceKey(newByteBuffer);
            // A content match counts as reuse and raises the usage count of the matched entry.
            if (existingKey != null)
            {
            	OurResource existingResource = resourceMap.get(existingKey);
            	existingResource.setUsageCounter(existingResource.getUsageCounter() + 1);
            	//
            	// Resource with same contents exists.  Use the existing resource.
            	// 
            	return existingKey; 
            }

            //
            // No resource with the same content exists.  
            // Add this resource under a unique name.
            //
            String newExtractKey = getUniqueName(resourceExtractionKey);
            addResourceWithThisKey(newExtractKey, newByteBuffer, null, originalFileName, isHidden, resourceType);
            return newExtractKey;
	}
	
	
	
	/**
	 * Add a resource from a file to our resourceMap but perform no duplicate checking.
	 * 
	 * @param fileToBeEmbedded
	 * @return byte buffer of resouces embedded
	 */
	private byte[] addResourceInternal(String resourceExtractionKey, File fileToBeEmbedded, 
												boolean isHidden, ResourceType resourceType)
	{
		byte[] byteArray = readResource(fileToBeEmbedded.getAbsolutePath());
		
		if (byteArray == null)
		{
			return null;
		}
		
		String originalFileName = fileToBeEmbedded.getName();

		addResourceWithThisKey(resourceExtractionKey, byteArray, null, originalFileName, isHidden, resourceType);
		
		return byteArray;
	}


	/**
	 * Read a file and return it as a byte array (which may be null if error is encountered).
	 * 
	 * @param pathOfFileToRead
	 * @return
	 */
	public static byte[] readResource(String pathOfFileToRead)
	{
		try
		{
			FileInputStream fileInput = new FileInputStream(pathOfFileToRead);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInput);
			// File length is cast to int, so a file over 2 GB gives a wrong size. A missing file
			// throws before this line, the IOException is caught, and null comes back.
			ByteBuffer byteBuffer = getByteBufferFromInputStream(bufferedInputStream, (int)new File(pathOfFileToRead).length());
			byte[] byteArray = byteBuffer.array();
			
			bufferedInputStream.close();
			fileInput.close();
			
			return byteArray;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}		
	}

        static private ByteBuffer getByteBufferFromInputStream(InputStream sourceInputStream, int byteSize) {
  
            byte[] bytes = new byte[byteSize];
            BufferedInputStream bufIn = new BufferedInputStream(sourceInputStream);
            try {
                // A single read() call may return fewer bytes than asked for. Any unread tail
                // stays zero and its length is not checked.
                bufIn.read(bytes);
                bufIn.close();
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                return buffer;
            } catch (IOException e) {
                e.printStackTrace();
            }
        return null;
    }
	
	/**
	 * Return the part of the path after the last file separator,
	 * or the whole path if it contains no separator.
	 * 
	 * @param fileNameWithPath
	 * @return
	 */
	private String getEmbeddedResourcePath(String fileNameWithPath)
	{
		int indexOfSlash = fileNameWithPath.lastIndexOf(File.separator);
		if (indexOfSlash == -1)
		{
			return fileNameWithPath;
		}
		else
		{
			return fileNameWithPath.substring(indexOfSlash + 1);
		}
	}
	
	
	private void addResourceWithThisKey(String key, byte[] imageBuffer, BufferedImage image, 
											String originalFileName, boolean isHidden, 
											ResourceType resourceType)
	{
		if (key == null || imageBuffer == null)
		{
			return;
		}
		
		// Each add adds one use and each removeResource takes one away. The entry leaves the map
		// once the count reaches 0.
		int usageCount = 1;  // used by delete resource logic
		
		// A user image added without a decoded image starts at 0 uses, so it is stored but does
		// not show in getResources until it is added again.
		if (resourceType == ResourceTypeConstants.USER_IMAGE && image == null)
		{
			//
			// A user image added without an image starts with a usage of 0.
			//
			usageCount = 0;
		}

		OurResource resource = resourceMap.get(key);
		if (resource != null)
		{
			// Adding again under the same key replaces the stored bytes and image but keeps the
			// earlier count and adds one. For example, a count of 2 becomes 3.
			usageCount = resource.getUsageCounter() + 1;
		}
		
		OurResource newResource = new OurResource(key, imageBuffer, image, originalFileName, isHidden, resourceType);
		newResource.setUsageCounter(usageCount);
		resourceMap.put(key, newResource);
	}

	/**
	 * Return resource name as it is or if resourceName is already in use then
	 * the resourceName followed by "_" and a unique digit.
	 * @param resourceName
	 * @return
	 */
	private String getUniqueName(String resourceName)
	{
		String name = resourceName;
		String extension = "";
		
		int indexOfLastPeriod = resourceName.lastIndexOf('.');
		if (indexOfLastPeriod != -1)
		{
			extension = resourceName.substring(indexOfLastPeriod);
			name = resourceName.substring(0, indexOfLastPeriod);
		}
		
		String uniqueResourceName = resourceName;
		// Numbering starts at 2. If "a.png" and "a_2.png" are taken, the result is "a_3.png". The
		// suffix goes before the last period, and a name with no period gets it at the end.
		int i = 2;
		while (resourceMap.containsKey(uniqueResourceName))
		{
			uniqueResourceName = name + "_" + i++ + extension;
		}
		
		return uniqueResourceName;
	}

	
	
	private byte[] getByteArray(String imageFilePath)
	{
		OurResource resource = resourceMap.get(imageFilePath);
		if (resource == null)
		{
			return null;
		}
		
		return resource.buffer;
	}


	public String getOriginalFileName(String imageFilePath)
	{
		OurResource resource = resourceMap.get(imageFilePath);
		if (resource == null)
		{
			return "";
		}
		
		return resource.originalFileName;
	}
	
	
	/**
	 * Search resourceDirecor for an existing resource with the same content.  
	 * If found, return its key, if not, return null.
	 * 
	 * @param buffer
	 * @return
	 */
	private String getResourceKey(byte[] buffer)
	{
		String key = null;
		
		Enumeration<String> keys = resourceMap.keys();
		// Stops at the first entry whose bytes are equal. If several entries hold the same bytes,
		// which key comes back depends on Hashtable order.
		while (keys.hasMoreElements() && key == null)
		{
			key = keys.nextElement();
			OurResource resource = resourceMap.get(key);
			if (Arrays.equals(resource.buffer, buffer) == false)
			{
				key = null;
			}
		}
		
		return key;
	}


	/**
	 * Remove the resource whose key is the name part of fileName from the ResourceDirectorInstance.
	 * @param fileName
	 */
	public void removeResourceByFileName(String fileName)
	{
		if (fileName == null)
		{
			return;
		}
		
		String resourceName = getEmbeddedResourcePath(fileName);
		// Removes the entry at once whatever its usage count, unlike removeResource.
		resourceMap.remove(resourceName);
	}
	
	@Override
	public void removeResource(Resource resource)
	{
		removeResource(resource.getKey());
	}


	@Override
	public void removeResource(String key)
	{
		OurResource resource = resourceMap.get(key);
		if (resource == null)
		{
			return;
		}
		
		int usage = resource.getUsageCounter();

		// A count already at 0 or below also removes the entry, so a removal never leaves a
		// negative count.
		if (--usage <= 0)
		{
			//
			// Remove the resource from the resource director instance
			//
			resourceMap.remove(key);
		}
		else
		{
			resource.setUsageCounter(usage);
		}
	}

	
	/**
	 * Return a list of resources of this program. 
	 * 	
	 * @param includeHiddenResource should hidden resource be included in the list
	 * @return
	 */
	@Override
	public List<Resource> getResources(boolean includeHiddenResource)
	{
		List<Resource> embeddedResources = new LinkedList<Resource>();
		
		Enumeration<String> keys = resourceMap.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			OurResource resource = resourceMap.get(key);
			
			if (resource.getUsageCounter() > 0)
			{
				if (includeHiddenResource)
				{
					embeddedResources.add(resource);
				}
				else
				{
					if (resource.isHidden == false)
					{
						embeddedResources.add(resource);
					}
				}
			}
		}
		
		return(embeddedResources);
	}


	/**
	 * Merge the contents of resourceDirectorToMerge in to this resourceDirector.
	 * 
	 * Any resource in resourceDirectorToMerge whose content already exists in this resourceDirector 
	 * is not added again. Those that don't exist are added to this this resource director.
	 * 
	 * @param resourceDirectorToMerge
	 * @return map from each merged key to the key it got in this resourceDirector, for keys that changed
	 */
	public Map<String,String> merge(ResourceDirectorInstance resourceDirectorToMerge)
	{
		Map<String,String>swapMap = new Hashtable<String, String>();
		
		Enumeration<String> keys = resourceDirectorToMerge.resourceMap.keys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			OurResource resource = resourceDirectorToMerge.resourceMap.get(key);
			
			// Contents already here keep their existing key. New contents get a unique key here,
			// starting from their key in the other director. Usage counts and cached images from
			// the other director are not copied.
			String addedResoucesExtractionPath = compareAndResetResource(key, resource.buffer, 
						resource.originalFileName, resource.isHidden, resource.getResourceType());
			
			// Only keys that changed are put in the map, so a key absent from the result keeps its
			// name after merging.
			if (addedResoucesExtractionPath.equals(key) == false)
			{
				swapMap.put(key, addedResoucesExtractionPath);
			}
		}
		
		return swapMap;
	}

	
	/**
	 * Return the number of items in the the resource map.
	 * 
	 */
	@Override
	public int getSize()
	{
		// Counts entries with 0 uses as well, and so can be larger than getResources(true).size().
		return resourceMap.size();
	}
	
	
	/**
	 * Return resource stored under resoureKey.  Return null if
	 * no item is stored with this key.
	 * 
	 * 	
	 */
	@Override
	public Resource getResource(String resourceKey)
	{
		return resourceMap.get(resourceKey);
	}

	
	/**
	 * Return how many resources exist in this instance.
	 * 
	 * 	
	 */
	@Override
	public String getDebugInfo()
	{
		if (resourceMap.size() == 1)
		{
			return "1 resource";
		}
			
		return resourceMap.size() + " resources";
	}

	
	/**
	 * Return a list of resources with this resourceType. 
	 * 
	 * @param resourceType 
	 * @return the list will always be a valid, but may be empty if resourceType is null or if no such resoucetype exist in this program.
	 */
	@Override
	public List<Resource> getResourcesWithResourceType(ResourceType resourceType)
	{
		List<Resource> matchingResources = new ArrayList<Resource>();

		if (resourceType != null)
		{		
			Enumeration<String> keys = resourceMap.keys();
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				OurResource resource = resourceMap.get(key);
				
				if (resourceType.equals(resource.getResourceType()))
				{
					matchingResources.add(resource);
				}
			}
		}
		
		return(matchingResources);
	}

	
	public void cleanup() {

		Iterator<OurResource> iterator = resourceMap.values().iterator();
		while (iterator.hasNext())
		{
			OurResource ourResource = iterator.next();
			
			// The cached-image getter decodes on demand, so an entry that was never decoded is
			// decoded here just to be flushed.
			if (ourResource.getCachedImage() != null)
			{
				ourResource.getCachedImage().flush();
			}
		}
		
		resourceMap.clear();
	}
}
