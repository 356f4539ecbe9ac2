/*
 * Sets the internal-view-type element of info.xml inside view and view-symbol zip archives to one
 * configured value, as a batch processor. Each selected archive is opened as a signed zip stream
 * and info.xml is parsed with JDOM. Its internal-view-type child is replaced by one carrying the
 * chosen ViewType value, and the pretty-printed document is stored as an override before the
 * archive is written out and marked successful. The fileType and viewType fields are set through
 * the setters and are read for every file, so one setting holds for the whole batch.
 */
package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.BatchFileProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This is a Batch Processor for View and View-Symbol files.
 */
public class AlterInfoXMLProcessor  extends BatchFileProcessor {

	public AlterInfoXMLProcessor(UIInteraction interaction) {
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
	 * All has no extension of its own, so isPotentiallyProcessedFile handles it by testing both
	 * the Views and ViewSymbols suffixes.
	 */
	private FindImagesIn fileType = FindImagesIn.All;

	/**
	 * Selects which file extensions are processed.
	 * @param fileType
	 */
	public void setFindEmbeddedImageInFileType(FindImagesIn fileType) {
		this.fileType = fileType;
	}


	public enum ViewType {
		ExpressArea 		( "ExpressArea" ),
		ExpressController 	( "ExpressController" ),
		Graphic  			( "Graphic" ),
		Bacview1			( "Bacview1" ),
		Bacview2			( "Bacview2" )
;

		ViewType(String viewTypeValue) {
			this.viewTypeValue = viewTypeValue;
		}
		private String viewTypeValue = null;
		public String getViewTypeValue() {
			return viewTypeValue;
		}
	}
	private ViewType viewType = ViewType.Graphic;

	/**
	 * Selects the view type written into info.xml.
	 * @param viewType
	 */
	public void setViewType(ViewType viewType) {
		this.viewType = viewType;
	}


	private File fileReplacementDir = null;
	/**
	 * Only accepts a directory that lies within the _common folder.
	 * @param fileReplacementDir
	 */
	public void setFileReplacementDir(File fileReplacementDir) {

		// A directory outside webroot/_common is ignored, and the field keeps its earlier value,
		// which is null at first.
		if( CJFileUtils.isDescendantOfFile( UNDERSCORE_COMMON_DIR, fileReplacementDir ) )
			this.fileReplacementDir = fileReplacementDir;
	}





// ==================================================================================================================


	@Override
	protected boolean isPotentiallyProcessedFile(File file) {
		// Suffixes are compared against the end of the absolute path with no dot, e.g.
		// /x/pump.viewsymbol ends with "viewsymbol" and so passes under All or ViewSymbols.
		if( fileType != FindImagesIn.All )
			return file.getAbsolutePath().endsWith( fileType.getFileExtension() );
		else
			return file.getAbsolutePath().endsWith( FindImagesIn.Views.getFileExtension()) || file.getAbsolutePath().endsWith( FindImagesIn.ViewSymbols.getFileExtension() );
	}

	@Override
	protected void processSingleFile(File file) {
		SignedZipStreamInputterInteraction zipInteraction = new ViewBuilderInputterInteraction();
		// The three streams close in reverse order after processing. Any exception, including one
		// from opening the archive, is printed, and the file is marked as a failure with a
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
    	processSetInfoXMLViewType( file, dataInputter );
    }

    /**
     * Replaces the internal-view-type element of the file's info.xml with the configured view type.
     */
    protected void processSetInfoXMLViewType(File file, DataInputter dataInputter) {
		try( OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter) ) {
			Document infoXMLDocument = getInfoXMLDocument( overridingDataInputter );
			Element infoXMLRoot = infoXMLDocument.getRootElement();

			// The new element takes the root's namespace so that removeChild below, which matches
			// by name and namespace, finds an existing element and the added one sits in the same
			// namespace.
			Namespace namespace = infoXMLRoot.getNamespace();

			Element internalViewTypeElement = new Element("internal-view-type");
			internalViewTypeElement.setNamespace( namespace );

			internalViewTypeElement.setAttribute( "value", viewType.getViewTypeValue() );

			// The first matching child, if any, is removed before appending, so with viewType
			// Graphic the root ends up with a single internal-view-type element whose value
			// attribute is Graphic, placed as its last child.
			infoXMLRoot.removeChild("internal-view-type", namespace);

			infoXMLRoot.addContent( internalViewTypeElement );

			// The edited document is stored only as an override in the wrapping inputter, and that
			// wrapper is what writeOutFile receives.
			replaceInfoXMLDocument( infoXMLDocument, overridingDataInputter );

    		writeOutFile( file, overridingDataInputter );

	        markAsSuccessful(file, null);
		} catch (Exception exc) {
			// A parse error arrives here as the fixed "info.xml file appears to be corrupt"
			// message from getInfoXMLDocument.
			markAsFailure(file, exc.getMessage());
		}
    }

	private void replaceInfoXMLDocument(Document cjvSourceDocument, OverridingDataInputter overridingDataInputter) {
		XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			xmlOutputter.output(cjvSourceDocument, baos);

			// If output throws IOException, the trace is printed and info.xml is not overridden;
			// the caller is not told.
			overridingDataInputter.overrideEntry("info.xml", baos.toByteArray() );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Document getInfoXMLDocument(DataInputter dataInputter) throws Exception {
		Document document = null;

		EntryInputStreamInfo entrysInputStreamInfo = dataInputter.getInputStream("info.xml" );

		SAXBuilder builder = new SAXBuilder();
		// External general and parameter entities are turned off, so the parser does not resolve
		// entities that point outside the entry.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try( InputStream inputStream = entrysInputStreamInfo.inputStream ) {
			document = builder.build( inputStream );
		} catch (JDOMException | IOException e) {
			// The JDOM or IO cause is dropped; only this fixed message reaches the caller.
			throw new Exception("View's info.xml file appears to be corrupt!");
		}

		return document;
	}
}
