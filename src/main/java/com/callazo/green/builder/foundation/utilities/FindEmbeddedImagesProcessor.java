/*
 * Finds image entries stored under resources in view and view-symbol zip archives and, depending
 * on the configured ImageProcess, reports them, extracts them beside the archive, or swaps them
 * for same-named images found beneath a directory inside webroot/_common. processSingleFile opens
 * each archive as a signed zip stream, and processFileAsDataInputter dispatches on
 * imageProcessType. Replacement works through an OverridingDataInputter: old entries are removed,
 * new ones are added under a resources/_common/... name, and a map of old to new names is kept.
 * source.cjv is then reparsed so that bundled image paths naming an old entry are rewritten before
 * the archive is written. The fileType, imageProcessType and fileReplacementDir fields are set
 * through setters and read for every file.
 */
package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.BatchFileProcessor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This is a Batch Processor for View and View-Symbol files.
 */
public class FindEmbeddedImagesProcessor extends BatchFileProcessor {

	public FindEmbeddedImagesProcessor(UIInteraction interaction) {
	    super(interaction);
		turnBackupOff(); // No backup copies are made of processed files.
	}

	/*! Points to the webroot/_common subdirectory. */
	public static final File UNDERSCORE_COMMON_DIR = new File(PropertyHelper.getWebroot(), "_common");


	public enum FindImagesIn {
		All ( null ),
		Views ( "view" ),
		ViewSymbols ( "viewsymbol" )
;
		FindImagesIn(String fileExtension) {
			this.fileExtension = fileExtension;
		}
		private String fileExtension = null;
		public String getFileExtension() {
			return fileExtension;
		}
	}
	/**
	 * All carries a null extension, so isPotentiallyProcessedFile tests the Views and ViewSymbols
	 * suffixes instead.
	 */
	private FindImagesIn fileType = FindImagesIn.All;

	/**
	 * Selects which file extensions are processed.
	 * @param fileType
	 */
	public void setFindEmbeddedImageInFileType(FindImagesIn fileType) {
		this.fileType = fileType;
	}


	public enum ImageProcess {
		JustReportEmbeddedImages,
		ExtractEmbeddedImages,
		ReplaceByNameEmbeddedImages
	}

	private ImageProcess imageProcessType = ImageProcess.JustReportEmbeddedImages;

	/**
	 * Selects what is done with the embedded images found.
	 * @param imageProcessType
	 */
	public void setImageProcessType(ImageProcess imageProcessType) {
		this.imageProcessType = imageProcessType;
	}



	private File fileReplacementDir = null;
	/**
	 * Only accepts a directory that lies within the _common folder.
	 * @param fileReplacementDir
	 */
	public void setFileReplacementDir(File fileReplacementDir) {

		// A directory outside webroot/_common is ignored and the field keeps its earlier value.
		// While it is null, replacement finds nothing and each file is marked not processed.
		if( CJFileUtils.isDescendantOfFile( UNDERSCORE_COMMON_DIR, fileReplacementDir ) )
			this.fileReplacementDir = fileReplacementDir;
	}





// ==================================================================================================================


	@Override
	protected boolean isPotentiallyProcessedFile(File file) {
		// Suffixes are compared against the end of the absolute path with no dot, e.g.
		// /x/pump.view ends with "view" and passes under All or Views.
		if( fileType != FindImagesIn.All )
			return file.getAbsolutePath().endsWith( fileType.getFileExtension() );
		else
			return file.getAbsolutePath().endsWith( FindImagesIn.Views.getFileExtension()) || file.getAbsolutePath().endsWith( FindImagesIn.ViewSymbols.getFileExtension() );
	}

	@Override
	protected void processSingleFile(File file) {
		SignedZipStreamInputterInteraction zipInteraction = new ViewBuilderInputterInteraction();
		// The three streams close in reverse order after processing. Any exception, including a
		// RuntimeException from replaceImage, is printed, and the file is marked failed with a
		// "Problem with file: " prefix.
		try( FileInputStream fileInputStream = new FileInputStream(file);
			 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
			 SignedZipStreamDataInputter dataInputter = new SignedZipStreamDataInputter(zipInputStream, zipInteraction) ) {
            processFileAsDataInputter(file, dataInputter);
        } catch (Exception e) {
            e.printStackTrace();
            markAsFailure(file, "Problem with file: " + e.getMessage() );
        }
    }

    protected void processFileAsDataInputter(File file, DataInputter dataInputter) {
    	// The enum values are distinct, so at most one branch runs. A null imageProcessType runs
    	// none, and the file gets no mark here.
    	if( ImageProcess.JustReportEmbeddedImages == imageProcessType )
    		processJustReportEmbeddedImages( file, dataInputter );

    	if( ImageProcess.ExtractEmbeddedImages == imageProcessType )
    		processExtractEmbeddedImages( file, dataInputter );

    	if( ImageProcess.ReplaceByNameEmbeddedImages == imageProcessType )
    		processReplaceByNameEmbeddedImages( file, dataInputter );
    }


    protected void processJustReportEmbeddedImages(File file, DataInputter dataInputter) {
    	List<String> entryNames = dataInputter.getEntryNames();

    	StringBuffer embeddedImages = new StringBuffer();
    	for (String entryName : entryNames) {
    		// The prefix here is "resources" without a slash, and the suffix tests are
    		// case-sensitive. So resources/a.PNG is not listed, while resourcesX/a.png would be.
    		if( entryName.startsWith("resources") && (entryName.endsWith(".gif") || entryName.endsWith(".jpg") || entryName.endsWith(".jpeg") || entryName.endsWith(".png") ) ) {
				embeddedImages.append( "\t\t" + entryName + "\n" );
			}
		}

    	if( embeddedImages.length() > 0 ) {
    		// Example result: " - Embedded images found: \n\t\tresources/logo.png\n". With no
    		// matches, the file is marked not processed instead.
    		embeddedImages.insert(0, " - Embedded images found: \n" );
            markAsSuccessful(file, embeddedImages.toString() );
    	} else
            markAsNotProcessed(file, " - No embedded images found." );
    }

    protected void processExtractEmbeddedImages(File file, DataInputter dataInputter) {
    	List<String> entryNames = dataInputter.getEntryNames();

    	StringBuffer embeddedImages = new StringBuffer();
    	File parentDirectoryFile = file.getParentFile();

    	boolean successful = true;

    	for (String entryName : entryNames) {
    		if( entryName.startsWith("resources/") && (entryName.endsWith(".gif") || entryName.endsWith(".jpg") || entryName.endsWith(".jpeg") || entryName.endsWith(".png") ) ) {

    			EntryInputStreamInfo inputStreamInfo = dataInputter.getInputStream( entryName );
    			// Images are flattened into the archive's own directory by base name, e.g.
    			// resources/_common/img/logo.png becomes logo.png beside the archive. Two entries
    			// sharing a base name therefore meet the existing-file branch on the second pass.
    			File extractedImageFile = new File( parentDirectoryFile, new File(entryName).getName() );

    			try( InputStream inputStream = inputStreamInfo.inputStream ) {

    				// The whole entry is read into memory, using the size reported for the entry
    				// as the buffer length.
    				ByteBuffer extractImageByteBuffer = getByteBufferFromInputStream( inputStream, inputStreamInfo.size );

    				if( extractedImageFile.exists() ) {

    					try( FileInputStream diskImageFileInputStream = new FileInputStream( extractedImageFile ) ) {
        					ByteBuffer diskImageByteBuffer = getByteBufferFromInputStream( diskImageFileInputStream, (int) extractedImageFile.length() );

        					// An existing file with different bytes is reported in red and fails
        					// the archive, but later images are still processed. Identical bytes
        					// leave the disk file untouched.
        					if( !compareImageBinaries(diskImageByteBuffer, extractImageByteBuffer) ) {
        						embeddedImages.append("\t\t <FONT COLOR=\"#FF0000\"> Error: Duplicate image ( " + extractedImageFile.getName() + " ) in directory and images files are different!</FONT>\n");
        						successful = false;
        					} else {
        						embeddedImages.append("\t\t <FONT COLOR=\"#00FF00\"> Duplicate image ( " + extractedImageFile.getName() + " ) in directory. No need to reextract.</FONT>\n");
        					}
    					}
    				} else {

    					try( FileOutputStream extractedImageFileOutputStream = new FileOutputStream(extractedImageFile) ) {
	    					extractedImageFileOutputStream.write( extractImageByteBuffer.array() );

	    					embeddedImages.append("\t\t <FONT COLOR=\"#00FF00\"> Success: Extracted embedded image " + entryName + "</FONT>\n");
	    				}
    				}
    			} catch (IOException iOException) {
    				// Read or write errors are reported per image and fail the archive without
    				// stopping the loop.
    				embeddedImages.append("\t\t <FONT COLOR=\"#FF0000\"> Error: Unable to extract embedded image - " + entryName + "</FONT>\n");
					successful = false;
				}
    		}
		}

    	// Any single error marks the whole archive failed, with every collected line in the
    	// report. With no errors and no images, the archive is marked not processed.
    	if( successful  ) {

	    	if( embeddedImages.length() > 0 ) {
	    		embeddedImages.insert(0, " - Embedded images extract: \n" );
	            markAsSuccessful(file, embeddedImages.toString() );
	    	} else
	    		markAsNotProcessed(file, " - No embedded images to extract." );

    	} else {
    		embeddedImages.insert(0, " - Embedded images to extract: \n" );
    		markAsFailure(file, embeddedImages.toString() );
    	}
    }


	/**
	 * Reads up to byteSize bytes from the stream and closes it.
	 * @return the bytes read, or null on a read error
	 */
	private ByteBuffer getByteBufferFromInputStream(InputStream imageInputStream, int byteSize) {
		// The buffer is sized from the declared length, for example 2048 bytes for a 2 KB entry.
		// Reading repeats until the buffer is full or the stream ends.
		byte[] imageBytes = new byte[byteSize];
		try ( BufferedInputStream bufIn = new BufferedInputStream( imageInputStream ) ) {

			int offset = 0;
			int count;
			// A read returning 0 or -1 ends the loop, so a stream shorter than byteSize leaves the
			// tail of the array as zero bytes.
			while( offset < byteSize && (count = bufIn.read(imageBytes, offset, byteSize - offset)) > 0 )
				offset += count;

			return ByteBuffer.wrap(imageBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * @param image1ByteBuffer
	 * @param image2ByteBuffer
	 * @return whether two image binaries are same or not
	 */
	private boolean compareImageBinaries(ByteBuffer image1ByteBuffer, ByteBuffer image2ByteBuffer) {
		// Both buffers are wrapped at position 0, so equals compares their whole arrays; a
		// difference in length alone makes them unequal.
		return image1ByteBuffer.equals(image2ByteBuffer);
	}

	protected void processReplaceByNameEmbeddedImages(File file, DataInputter dataInputter) {
    	OverridingDataInputter overridingDataInputter = new OverridingDataInputter( dataInputter );
    	boolean successful = true;
    	HashMap<String,String> replacedImagesMap = new HashMap<>();

    	StringBuffer embeddedImages = new StringBuffer();

    	// Without a valid replacement directory the loop is skipped, the map stays empty, and the
    	// file is marked not processed.
    	if( fileReplacementDir != null ) {
	    	List<String> entryNames = dataInputter.getEntryNames();
	    	for (String entryName : entryNames) {

				if (entryName.startsWith("resources/") && (entryName.endsWith(".gif") || entryName.endsWith(".jpg") || entryName.endsWith(".jpeg") || entryName.endsWith(".png"))) {

					String imageName = new File(entryName).getName();

					// The search is by exact base name, e.g. resources/logo.png looks for a file
					// named logo.png anywhere beneath the replacement directory.
					File replacementFile = findReplacementImageByName( fileReplacementDir,imageName );

					if( replacementFile != null ){
						// replaceImage removes the old entry, adds the replacement, and records
						// the old-to-new pair in replacedImagesMap, which
						// fixReferencesToZipEntryInCJV later uses to rewrite source.cjv.
						String replacementFileEntryName = replaceImage( replacementFile, entryName, overridingDataInputter, replacedImagesMap );

						embeddedImages.append("\t\t <FONT COLOR=\"#00FF00\"> Success: Embedded image (" + entryName + ") replaced with " + replacementFileEntryName + "</FONT>\n");
					} else {
						embeddedImages.append("\t\t <FONT COLOR=\"#FF0000\"> Unable to find replacement for ("+entryName+"). </FONT>\n");
					}
				}
			}
    	}

    	// Only a file with at least one replaced image is marked successful and written.
    	if( !replacedImagesMap.isEmpty() ) {
    		embeddedImages.insert(0, " - Images replaced: \n" );
            markAsSuccessful(file, embeddedImages.toString() );

        	// The archive is written only when source.cjv had at least one path rewritten.
        	// Otherwise the earlier success mark is followed by a failure mark carrying the
        	// report, and nothing is written.
        	if( fixReferencesToZipEntryInCJV( overridingDataInputter, replacedImagesMap ) )
        		writeOutFile( file, overridingDataInputter );
        	else {
        		embeddedImages.insert(0, " - Fatal Error updating CJV source. Failed to replace embedded images: \n" );
        		markAsFailure(file, embeddedImages.toString() );
        	}
    	} else
            markAsNotProcessed(file, " - No embedded images to replace." );
    }

    protected String replaceImage(File replacementImageFile, String oldZipEntryName, OverridingDataInputter overridingDataInputter, HashMap<String,String> replacedImagesMap) {
		String replacementFilePath = replacementImageFile.getPath();

		// The entry name comes from the path starting at its first "_common". For example,
		// C:\web\_common\lib\logo.png gives resources/_common\lib\logo.png, which becomes
		// resources/_common/lib/logo.png after the separator swap. A path with no "_common" makes
		// indexOf return -1, and substring then throws.
		int indexOfUnderscoreCommon = replacementFilePath.indexOf("_common");
		StringBuffer replacementFileEntryNameBuffer = new StringBuffer( replacementFilePath.substring( indexOfUnderscoreCommon ) );
		replacementFileEntryNameBuffer.insert(0,"resources/");

		String replacementFileEntryName = replacementFileEntryNameBuffer.toString();
		replacementFileEntryName = replacementFileEntryName.replace('\\','/');

	    try(FileInputStream replacementImageFileInputStream = new FileInputStream(replacementImageFile)) {

	    	ByteBuffer replacementImageByteBuffer = getByteBufferFromInputStream(replacementImageFileInputStream, (int)replacementImageFile.length() );

			// The old entry is dropped and the new one is added under a different name, so
			// source.cjv must be updated to point at it.
			overridingDataInputter.removeEntry( oldZipEntryName );
			overridingDataInputter.overrideEntry( replacementFileEntryName, replacementImageByteBuffer.array() );

			replacedImagesMap.put(oldZipEntryName, replacementFileEntryName);

			return replacementFileEntryName;
	    } catch (IOException fnfe) {
	    	// The RuntimeException escapes processReplaceByNameEmbeddedImages and is caught in
	    	// processSingleFile, which marks the file failed.
	    	throw new RuntimeException("Error opening file input stream on "+replacementImageFile.getAbsolutePath()+". This should never happen we found the image on disk which is why we are trying to open it.");
	    }
    }

	protected File findReplacementImageByName(File searchDirectory, String imageName) {
		// listFiles returns null when the path is not a readable directory, and that is treated as
		// no match. Names are compared exactly and case-sensitively.
		File[] matchingFiles = searchDirectory.listFiles( new MyFilenameFilter(imageName) );

		// Check this directory first.
		if( matchingFiles != null && matchingFiles.length > 0 )
			return matchingFiles[0]; // Take the first match.

		// Now see if we need to recurse down into subdirectories...
		File[] directories = searchDirectory.listFiles( new MyDirectoriesFilter() );
		if( directories == null )
			return null;
		// The search is depth-first: the first subdirectory, in listFiles order, that yields a
		// match wins, and later ones are not searched.
		for (File directory : directories) {

			File replacementFile = findReplacementImageByName(directory, imageName);

			if( replacementFile != null )
				return replacementFile;
		}

		return null;
	}

    /**
     * findReplacementImageByName() helper class to semantically specify only those File's that match the incoming filename.
     * This should only match at most one file in a given directory.
     */
	private class MyFilenameFilter implements FilenameFilter {
		public MyFilenameFilter( String filenameToMatch ) {
			this.filenameToMatch = filenameToMatch;
		}
		private String filenameToMatch = null;
		@Override
		public boolean accept(File dir, String name) {
			return name.equals( filenameToMatch );
		}
	}

	/**
     * findReplacementImageByName() helper class to semantically specify only those Files that are Directories.
	 */
	private class MyDirectoriesFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}

	/**
	 * Returns true only when parsing succeeded and at least one element's path was a key in
	 * replacedImagesMap. Any exception, such as a missing or corrupt source.cjv, gives false.
	 */
	private boolean fixReferencesToZipEntryInCJV(OverridingDataInputter overridingDataInputter, HashMap<String, String> replacedImagesMap) {
		boolean hasBeenFixed = false;

		try {
			Document cjvSourceDocument = getCJVSourceDocument( overridingDataInputter );

			List<Element> imageReferencingElements = collectImageRelatedElements( cjvSourceDocument.getRootElement() );

			for (Element imageReferencingElement : imageReferencingElements) {

				// Map keys are old entry names such as resources/logo.png, so only elements whose
				// stored path equals an old entry name exactly are rewritten.
				CJVSerializer.InImagePathInteraction imagePathInteraction = CJVSerializer.serializeInImagePath( imageReferencingElement );
              // TODO: Is only supporting image here based on pathed vs. non-pathed. Should have pathType too.
				if( replacedImagesMap.containsKey( imagePathInteraction.getPath() ) ) {
					String replacementPath = replacedImagesMap.get( imagePathInteraction.getPath() ); // The new source.
					CJVSerializer.serializeOutImagePath( imageReferencingElement, replacementPath );
					hasBeenFixed = true;
				}
			}

			// The source is stored back even when nothing matched; the return value alone decides
			// whether the archive is written.
			replaceCJVSourceDocument(cjvSourceDocument, overridingDataInputter );
		} catch (Exception exc) {
			hasBeenFixed = false;
		}

		return hasBeenFixed;
	}

	private void replaceCJVSourceDocument(Document cjvSourceDocument, OverridingDataInputter overridingDataInputter) {
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlOutputter.output(cjvSourceDocument, baos);

			// The document is stored only in the overriding inputter. An IOException is printed
			// and leaves the previous source.cjv in place, without informing the caller.
			overridingDataInputter.overrideEntry("source.cjv", baos.toByteArray() );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Document getCJVSourceDocument(DataInputter dataInputter) throws Exception {
		Document document = null;

		EntryInputStreamInfo entrysInputStreamInfo = dataInputter.getInputStream( "source.cjv" );

		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities are turned off, so the parser does not resolve
		// entities that point outside the entry.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try( InputStream inputStream = entrysInputStreamInfo.inputStream ) {
			document = builder.build( inputStream );
		} catch (JDOMException | IOException e) {
			// The JDOM or IO cause is dropped, and fixReferencesToZipEntryInCJV turns this
			// exception into a false result.
			throw new Exception("View symbol file appears to be corrupt!");
		}

		return document;
	}

	private List<Element> collectImageRelatedElements(Element root) {
		List<Element> imageRelatedElements = new ArrayList<>();

		// Only elements under screen/body in the CJVSerializer namespace are searched; a missing
		// screen or body gives an empty list.
		Element screenElement = root.getChild("screen", CJVSerializer.XMLNS);

		if( screenElement != null ) {
			Element bodyElement = screenElement.getChild("body", CJVSerializer.XMLNS);
			if( bodyElement != null ) {
				collectImageRelatedElements( bodyElement, imageRelatedElements );
			}
    	}

		return imageRelatedElements;
	}

	@SuppressWarnings("unchecked")
	private void collectImageRelatedElements(Element element, List<Element> imageRelatedElements) {
		List<Element> children =  element.getChildren();

		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			// Children are visited before the element itself, so descendants are listed ahead of
			// their ancestors, and body itself is included if it is pathed.
			collectImageRelatedElements( child, imageRelatedElements );
		}

		if( isPathedElement(element) )
			imageRelatedElements.add( element );
	}

	/**
	 * Specific custom code for base JDOM Element objects.
	 * Relies on the CJVSerializer class and conventions.
	 * @param element
	 * @return whether the element is pathed or not.
	 */
     public static boolean isPathedElement(Element element) {
		CJVSerializer.InImagePathInteraction imagePathInteraction = CJVSerializer.serializeInImagePath( element );

     	String pathValue = imagePathInteraction.getPath();
     	boolean isBundled = imagePathInteraction.isBundled();

     	// Only bundled images with a path count, so an image referenced by a path but not bundled
     	// is never collected or rewritten.
     	return   pathValue != null && isBundled;
     }
}
