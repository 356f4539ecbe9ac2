package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.foundation.BatchFileProcessor;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Batch processor that rewrites the image references in view and view symbol archives. Depending
 * on its options it swaps an old root path for a new one, embeds linked images under resources, or
 * writes embedded images out to disk as linked files.
 */
public class TransposeViewImageProcessor extends BatchFileProcessor
{
	public TransposeViewImageProcessor(UIInteraction interaction)
	{
		super(interaction);
		// Backups are off, so writeOutFile replaces each archive in place.
		turnBackupOff();
	}

	public enum TRANSPOSE_IMAGES_IN
	{
		All(null),
		Views("view"),
		ViewSymbols("viewsymbol");

		TRANSPOSE_IMAGES_IN(String fileExtension)
		{
			this.fileExtension = fileExtension;
		}

		private String fileExtension = null;

		public String getFileExtension()
		{
			return fileExtension;
		}
	}

	public enum IMAGE_EMBEDDING_LINKING 
	{
		Embed,
		Link
	}

	//Options
	private TRANSPOSE_IMAGES_IN fileType = TRANSPOSE_IMAGES_IN.All;

	public void setTransposeImageInFileType(TRANSPOSE_IMAGES_IN fileType)
	{
		this.fileType = fileType;
	}

	private boolean swapPaths = false;
	public void setSwapPaths(boolean swapPaths) 
	{
		this.swapPaths = swapPaths;
	}
	
	private boolean embedImages = true;
	public void setEmbedImages(boolean embedImages) 
	{
		this.embedImages = embedImages;
	}

	private String oldRootPath = null;
	public void setOldRootPath(String oldRootPath) 
	{
		this.oldRootPath = oldRootPath;
	}

	private String newRootPath = null;
	public void setNewRootPath(String newRootPath) 
	{
		this.newRootPath = newRootPath;
	}

	@Override
	protected boolean isPotentiallyProcessedFile(File file)
	{
		// The match is a plain suffix test with no dot, so any name ending in "view" or
		// "viewsymbol" counts. The All entry has a null extension and is therefore never passed to
		// endsWith.
		if (fileType != TRANSPOSE_IMAGES_IN.All)
			return file.getAbsolutePath().endsWith(fileType.getFileExtension());
		else
			return file.getAbsolutePath().endsWith(TRANSPOSE_IMAGES_IN.Views.getFileExtension()) ||
				   file.getAbsolutePath().endsWith(TRANSPOSE_IMAGES_IN.ViewSymbols.getFileExtension());
	}

	@Override
	protected void processSingleFile(File file)
	{
		SignedZipStreamInputterInteraction zipInteraction = new ViewBuilderInputterInteraction();

		try(FileInputStream fileInputStream = new FileInputStream(file);
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
			SignedZipStreamDataInputter dataInputter = new SignedZipStreamDataInputter(zipInputStream, zipInteraction))
		{
			processFileAsDataInputter(file, dataInputter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			markAsFailure(file, "Unknown error: " + e.getMessage());
		}
	}

	@Override
	protected void processFileAsDataInputter(File file, DataInputter dataInputter)
	{
		try
		{
			Document cjvSourceDocument = getCJVSourceDocument(dataInputter);
			List<Element> imagedRelatedElements = collectTranposeeImageElements(cjvSourceDocument.getRootElement());

			OverridingDataInputter overridingDataInputter = null;

			// Only build an overriding inputter when some element needs work. A null inputter is
			// the signal that nothing gets written back.
			if(imagedRelatedElements.size() > 0)
			{
				overridingDataInputter = new OverridingDataInputter(dataInputter);
			}
			else
			{
				markAsNotProcessed(file, "No alterations needed.");
			}
			
			// This runs even when the list is empty. The loop then does nothing, so the null
			// inputter is never used.
			transposeImages(overridingDataInputter, imagedRelatedElements);

			if(overridingDataInputter != null)
			{
				// The edited XML has to go into the inputter before writeOutFile, or the archive
				// keeps the old source.cjv.
				replaceCJVSourceDocument(cjvSourceDocument, overridingDataInputter);
				writeOutFile(file, overridingDataInputter);
				markAsSuccessful(file);
			}
		}
		catch (TranspositionException exception)
		{
			markAsFailure(file, exception.getMessage());
		}
	}

	private void transposeImages(OverridingDataInputter overridingDataInputter, List<Element> imagedRelatedElements) throws TranspositionException
	{
		// Each element can be path-swapped and then embedded or linked in the same pass. The embed
		// or link test reads the path that the swap has just rewritten.
		for(Element imageRelatedElement: imagedRelatedElements)
		{
			swapImagePath(imageRelatedElement, overridingDataInputter);
			
			if(embedImages)
			{
				embedImage(imageRelatedElement, overridingDataInputter);
			}
			else
			{
				linkImage(imageRelatedElement, overridingDataInputter);
			}
		}
	}
		
	private void swapImagePath(Element imageRelatedElement, OverridingDataInputter overridingDataInputter) throws TranspositionException
	{
		if(shouldSwapPaths(imageRelatedElement))
		{
			// Swapping is only ever done on a linked form. An embedded "resources..." path is
			// turned into "..", rebuilt, and then mapped back to "resources".
			String imagePathValueString = CJVSerializer.serializeInImagePath(imageRelatedElement).getPath();
			
			boolean isImageEmbedded = isImageEmbedded(imageRelatedElement);
			EntryInputStreamInfo imageInputStreamInfo = null;

			if(isImageEmbedded)
			{
				//1.- getImage
				imageInputStreamInfo = overridingDataInputter.getInputStream(imagePathValueString);

				//2.- remove image
				overridingDataInputter.removeEntry(imagePathValueString);
				
				//3.- resources path becomes ..
				imagePathValueString = (new StringBuffer(imagePathValueString)).replace(0, "resources".length(), "..").toString();
			}

			//5.- convert CJV path to the original absolute path
			String adjustedImageAbsolutePathString = CJVSerializer.convertLinkedCJVPathToAbsolutePath(imagePathValueString);

			//6.- swap out the portion of the old image path to the new one
			adjustedImageAbsolutePathString = (new StringBuffer(adjustedImageAbsolutePathString)).replace(0, oldRootPath.length(), newRootPath).toString();

			//7.- convert to CJV path
			String swappedImagePathValueString = CJVSerializer.convertFileToLinkedCJVPath(new File(adjustedImageAbsolutePathString));

			// The image is re-stored under the swapped name so the archive still holds it. The old
			// entry was removed above.
			if (isImageEmbedded)
			{
				//9.- change .. to resources
				swappedImagePathValueString = (new StringBuffer(swappedImagePathValueString)).replace(0, "..".length(), "resources").toString();

				//10.- convert input stream to bytebuffer
				ByteBuffer imageByteBuffer = getByteBufferFromInputStream(imageInputStreamInfo.inputStream, imageInputStreamInfo.size);

				//11.- put image back into the stream
				overridingDataInputter.overrideEntry(swappedImagePathValueString, imageByteBuffer.array());
			}

			//13.- Change entity image to reflect the swapped image path
			if (imageRelatedElement.getAttribute("embedded-path") != null)
			{
				CJVSerializer.serializeOutImagePath(imageRelatedElement, swappedImagePathValueString);
			}
			else
			{
				imageRelatedElement.setAttribute("path", CJVSerializer.escapeCJVPath(swappedImagePathValueString));
			}
		}
	}
	
	private void embedImage(Element imageRelatedElement, OverridingDataInputter overridingDataInputter) throws TranspositionException
	{
		// The image is embedded under a path derived from its linked path. "../img/x.png" becomes
		// "resources/img/x.png".
		if(shouldEmbedImage(imageRelatedElement))
		{
			//1.- get image path
			String imagePathValueString = imageRelatedElement.getAttributeValue("path");

			//2.- get absolute image path
			String imageAbsolutePathString = CJVSerializer.convertLinkedCJVPathToAbsolutePath(imagePathValueString);
			File imageAbsolutePathFile = new File(imageAbsolutePathString);
			
			//2a.- complain if file doesn't exist
			if (!imageAbsolutePathFile.exists())
			{
				throw new TranspositionException("Cannot embed image ( " + imageAbsolutePathFile.getAbsolutePath() + " ) because it doesn't exist!");
			}
			
			try(FileInputStream imageInputStream = new FileInputStream(imageAbsolutePathFile))
			{
				//3.- convert input stream to bytebuffer
				ByteBuffer imageByteBuffer = getByteBufferFromInputStream(imageInputStream, (int) imageAbsolutePathFile.length());
				
				//4.- get linked image path
				String imagePathLinkedValueString = CJVSerializer.convertFileToLinkedCJVPath(imageAbsolutePathFile);

				//5.- change ../ to resources/
				String imagePathEmbededValueString = (new StringBuffer(imagePathLinkedValueString)).replace(0, "..".length(), "resources").toString();

				//6.- put image back into the stream 
				overridingDataInputter.overrideEntry(imagePathEmbededValueString, imageByteBuffer.array());

				//7.- Change entity image to reflect that it is now an embedded image
				CJVSerializer.serializeOutImagePath(imageRelatedElement, imagePathEmbededValueString);
			}
			catch (Exception ioe)
			{
				// Any failure here, including serializer errors, is reported as a read error. The
				// cause is dropped.
				throw new TranspositionException("Error attempting to read image ( " + imageAbsolutePathFile.getAbsolutePath() + " ) for embedding into the view!");
			}
		}
	}
		
	private void linkImage(Element imageRelatedElement, OverridingDataInputter overridingDataInputter) throws TranspositionException
	{
		if(shouldLinkImage(imageRelatedElement))
		{
			//1.- get image path
			String imagePathString = CJVSerializer.serializeInImagePath(imageRelatedElement).getPath();
			// Reject paths that normalize outside "resources", such as "resources/../../x".
			// Without this check, linking could write files outside the linked tree.
			if (!isWithinResources(imagePathString))
			{
				throw new TranspositionException("Cannot link image ( " + imagePathString + " ) because its path leaves the resources folder!");
			}
			//2.- change resources/ to ../
			String imageLinkedPathString = (new StringBuffer(imagePathString)).replace(0, "resources".length(), "..").toString();
			
			//3.- get absolute image path
			String imageAbsolutePathString = CJVSerializer.convertLinkedCJVPathToAbsolutePath(imageLinkedPathString);
			File imageAbsolutePathFile = new File(imageAbsolutePathString);
			
			//3.1.- if image doesn't yet exist then write it
			if(!imageAbsolutePathFile.exists())
			{
				//4.- get image
				EntryInputStreamInfo imageInputStreamInfo = overridingDataInputter.getInputStream(imagePathString);

				try
				{
					//5.- stream to java.awt.image.bufferedImage
					BufferedImage embededImage = ImageIO.read(imageInputStreamInfo.inputStream);
			
					//8.- make sure the path exists
					File parentFile = imageAbsolutePathFile.getParentFile();
					if(!parentFile.exists())
					{
						parentFile.mkdirs();
					}
					
					//9.- get file extension for ImageIO.write(...)
					String extension = null;
					int indexOfFileExtension = imageAbsolutePathFile.getPath().lastIndexOf('.');
					// With no dot in the name the extension stays null, and ImageIO.write would
					// then fail and land in the catch.
					if(indexOfFileExtension > -1) 
					{
						extension = imageAbsolutePathFile.getPath().substring(indexOfFileExtension + 1);
					}
			
					//10.- write out file to the imageAbsolutePath
					boolean success = ImageIO.write(embededImage, extension, imageAbsolutePathFile);
			
					if(!success)
					{
						throw new Exception("This won't work for gifs until we move to JDK 1.6.");
					}
				}
				catch (Exception e)
				{
					//11.- if the image cannot be written then delete it
					imageAbsolutePathFile.delete();
					throw new TranspositionException("Error attempting to create image file ( " + imageAbsolutePathFile.getAbsolutePath() + " ) for linking! This won't work for 'gif' files until we move to JDK 1.6.");
				}
			}

			//12.- remove image from the stream!
			overridingDataInputter.removeEntry(imagePathString);
				
			//13.- remove bundled path attribute
			imageRelatedElement.removeAttribute("embedded-path");
	
			//14.- make sure bundled is potray as false
			imageRelatedElement.setAttribute("bundled", "false");
			
			//15.- replace the path with the new linked path 
			imageRelatedElement.setAttribute("path", CJVSerializer.escapeCJVPath(imageLinkedPathString));
		}
	}
	
	private static boolean isWithinResources(String embeddedPath)
	{
		try
		{
			// Backslashes are made into '/' before normalizing, so Windows-style entries are
			// judged the same way on every platform.
			Path normalized = Paths.get(embeddedPath.replace('\\', '/')).normalize();
			return !normalized.isAbsolute() && normalized.startsWith("resources");
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	private boolean isImageEmbedded(Element imageRelatedElement)
	{
		String imagePathValueString = CJVSerializer.serializeInImagePath(imageRelatedElement).getPath();
		
		// An embedded image is one whose path starts with "resources". This also matches names
		// such as "resourcesX".
		if (imagePathValueString != null)
			return imagePathValueString.startsWith("resources");

		return false;
	}
	
	private ByteBuffer getByteBufferFromInputStream(InputStream imageInputStream, int byteSize)
	{
		byte[] imageBytes = new byte[byteSize];

		try(BufferedInputStream bufIn = new BufferedInputStream(imageInputStream))
		{
			// Reading repeats until the buffer is full or the stream ends. If the read fails the
			// method returns null, and callers then fail on array().
			int offset = 0;
			int count;
			while (offset < byteSize && (count = bufIn.read(imageBytes, offset, byteSize - offset)) > 0)
				offset += count;
			return ByteBuffer.wrap(imageBytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private void replaceCJVSourceDocument(Document cjvSourceDocument, OverridingDataInputter overridingDataInputter)
	{
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			xmlOutputter.output(cjvSourceDocument, baos);
			// The document is written back as pretty-printed XML under the same "source.cjv" entry
			// it was read from.
			overridingDataInputter.overrideEntry("source.cjv", baos.toByteArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private Document getCJVSourceDocument(DataInputter dataInputter) throws TranspositionException
	{
		EntryInputStreamInfo entrysInputStreamInfo = dataInputter.getInputStream("source.cjv");

		SAXBuilder builder = new SAXBuilder();
		Document document = null;

		try
		{
			document = builder.build(entrysInputStreamInfo.inputStream);
		}
		catch (JDOMException e)
		{
			// Parse and I/O errors both get the same message.
			throw new TranspositionException("View symbol file appears to be corrupt!");
		}
		catch (IOException e)
		{
			throw new TranspositionException("View symbol file appears to be corrupt!");
		}

		return document;
	}
	
	private List<Element> collectTranposeeImageElements(Element root)
	{
		List<Element> imageRelatedElements = new ArrayList<Element>();

		Element screenElement = root.getChild("screen", CJVSerializer.XMLNS);

		if (screenElement != null)
		{
			Element bodyElement = screenElement.getChild("body", CJVSerializer.XMLNS);

			if (bodyElement != null)
			{
				//Collect all the appropriate graphic element image paths
				collectTranposeeImageElements(bodyElement, imageRelatedElements);
			}
		}

		return imageRelatedElements;
	}
	
	@SuppressWarnings("unchecked")
	private void collectTranposeeImageElements(Element element, List<Element> imageRelatedElements)
	{
		//Collect children first then parent (ensures that children highest in the hierarchy get processed first)
		List children = element.getChildren();
		for (int index = 0; index < children.size(); index++)
		{
			Element child = (Element) children.get(index);
			collectTranposeeImageElements(child, imageRelatedElements);
		}

		//If the element should be processed then add it to the imageRelatedElements list
		if (shouldProcessElement(element))
		{
			imageRelatedElements.add(element);
		}
	}
	
	private boolean shouldProcessElement(Element element)
	{
		if (shouldSwapPaths(element))
			return true;

		if (shouldEmbedImage(element))
			return true;

		if (shouldLinkImage(element))
			return true;

		return false;
	}

	private boolean shouldSwapPaths(Element element)
	{
		if (swapPaths)
		{
			String pathValue = CJVSerializer.serializeInImagePath(element).getPath();

			//1.- Check image path!!
			if (pathValue != null)
			{
				//1.- Is this element a 'path' element?
				if (isPathedImage(element))
				{
					//2.- replace all '/' with File.separator
					pathValue = pathValue.replace("/", File.separator);

					//3.- if resources then remove resources/ and place ../
					if (pathValue.startsWith("resources"))
					{
						pathValue = (new StringBuffer(pathValue)).replace(0, "resources".length(), "..").toString();
					}

					//4.- create absolute path
					String absolutePathValue = CJVSerializer.convertLinkedCJVPathToAbsolutePath(pathValue);
					
					//5.- compare front part of string to old root path
					if(absolutePathValue.startsWith(oldRootPath))
					{
						//6.- make sure that the remainder of the string continues with a File.separator otherwise we're swapping the partial path of a different file name
						if((new StringBuffer(absolutePathValue)).delete(0, oldRootPath.length()).toString().startsWith(File.separator))
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private boolean shouldEmbedImage(Element element)
	{
		if (embedImages)
		{
			String pathValue = CJVSerializer.serializeInImagePath(element).getPath();

			//1.- Check image path!!
			if (pathValue != null)
			{
				//1.- Is this element a 'path' element?
				if (isPathedImage(element))
				{
					//2.- if not already embedded then embed the image
					if (!isImageEmbedded(element))
					{
						return true;
					}
				}
			}
		}

		return false;
	}
	
	private boolean shouldLinkImage(Element element)
	{
		if (!embedImages)
		{
			String pathValue = CJVSerializer.serializeInImagePath(element).getPath();

			//1.- Check image path!!
			if (pathValue != null)
			{
				//1.- Is this element a 'path' element?
				if (isPathedImage(element))
				{
					//2.- if embedded then link the image
					if (isImageEmbedded(element))
					{
						return true;
					}
				}
			}
		}

		return false;
	}
	
	public static boolean isPathedImage(Element element)
	{
		String pathValue = CJVSerializer.serializeInImagePath(element).getPath();

		if (pathValue != null)
		{
			//2.- replace all '/' with File.separator
			pathValue = pathValue.replace("/", File.separator);

			//3.- if resources then remove resources/ and place ../
			if (pathValue.startsWith("resources"))
			{
				pathValue = (new StringBuffer(pathValue)).replace(0, "resources".length(), "..").toString();
			}
			
			File imageFile = new File(pathValue);
			File parentFile = imageFile.getParentFile();
			
			// A path counts as a pathed image only if it has at least two directory levels above
			// the file, as in "../dir/x.png". A bare file name makes parentFile null and is
			// not a pathed image.
			if(parentFile != null && parentFile.getParentFile() != null)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Carries a user-facing message for markAsFailure. It is caught per file, so one bad image
	 * fails that file only.
	 */
	private class TranspositionException extends Exception
	{
		TranspositionException(String errorMessage)
		{
			super(errorMessage);
		}
	}
}
