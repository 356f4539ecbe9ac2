/*
 * Regenerates the preview image stored inside view and view symbol archives. Construction loads
 * language resources and builds a Foundation that uses this object as its UI and observer. For
 * each file accepted by isPotentiallyProcessedFile, processSingleFile opens the signed zip, and
 * processUpdatePreviewImage has the foundation's serialization director load the view through
 * OpenViewInteraction. It then renders a preview with PreviewImageGenerator, stores it as a PNG in
 * the preview entry of an OverridingDataInputter, and writes the file back out. Most BuilderUI and
 * observer callbacks are empty.
 */
package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.PreviewImageGenerator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.languages.InternationalizationLord;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class UpdateViewsPreviewImageProcessor extends BatchFileProcessor implements BuilderUI, FoundationObserver
{
	private Foundation foundation;
	private InternationalizationLord internationalizationLord;
	
	/**
	 * Backup is turned off before init, and init must finish before any file is processed because
	 * processing relies on foundation and internationalizationLord.
	 */
	public UpdateViewsPreviewImageProcessor(UIInteraction interaction)
	{
		super(interaction);
		turnBackupOff();
		init();
	}

	/**
	 * The order is required: initializeLanguageResources assigns internationalizationLord, which
	 * the Foundation constructor receives, so swapping the two lines would pass null.
	 */
	private void init()
	{
		initializeLanguageResources();
		foundation = new Foundation(this, internationalizationLord);
	}

	/**
	 * When no resources load, reportStartupError throws a RuntimeException before the false return
	 * is reached, so a failed load aborts the constructor. init ignores the boolean result.
	 */
	private boolean initializeLanguageResources()
	{
		//1.-Create the internationalizationLord
		internationalizationLord = new InternationalizationLord();

		//2.-Add the directory with the language resources
		try
		{
			// A failure here is only printed. The hasResourcesLoaded check below decides whether
			// startup fails.
			internationalizationLord.getResourceLord().addResourceDirectory(PropertyHelper.getViewBuilderResources());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!internationalizationLord.hasResourcesLoaded())
		{
			reportStartupError("Failed to load language packs. Run the installer again.", FoundationObserver.ErrorType.UnableToLoadLanguagePacks);
			return false;
		}

		return true;
	}
	
	/**
	 * setFileReplacementDir accepts only directories under this one.
	 */
	public static final File UNDERSCORE_COMMON_DIR = new File(PropertyHelper.getWebroot(), "_common");

	/**
	 * Each value holds the file-name suffix to match. All has a null suffix, so
	 * isPotentiallyProcessedFile tests both other suffixes instead of calling endsWith with null.
	 */
	public enum FindImagesIn
	{
		All(null),
		Views("view"),
		ViewSymbols("viewsymbol");

		FindImagesIn(String fileExtension)
		{
			this.fileExtension = fileExtension;
		}

		private String fileExtension = null;

		public String getFileExtension()
		{
			return fileExtension;
		}
	}
	
	//Options
	private FindImagesIn fileType = FindImagesIn.All;

	public void setFindEmbeddedImageInFileType(FindImagesIn fileType)
	{
		this.fileType = fileType;
	}

	public enum ViewType
	{
		ExpressArea("ExpressArea"),
		ExpressController("ExpressController"),
		Graphic("Graphic"),
		Bacview1("Bacview1"),
		Bacview2("Bacview2");

		ViewType(String viewTypeValue)
		{
			this.viewTypeValue = viewTypeValue;
		}

		private String viewTypeValue = null;

		public String getViewTypeValue()
		{
			return viewTypeValue;
		}
	}
	
	private ViewType viewType = ViewType.Graphic;

	public void setViewType(ViewType viewType)
	{
		this.viewType = viewType;
	}

	private File fileReplacementDir = null;

	/**
	 * A directory outside UNDERSCORE_COMMON_DIR is silently ignored, and the field keeps its
	 * previous value, which starts as null.
	 */
	public void setFileReplacementDir(File fileReplacementDir)
	{
		if(CJFileUtils.isDescendantOfFile(UNDERSCORE_COMMON_DIR, fileReplacementDir))
			this.fileReplacementDir = fileReplacementDir;
	}

	/**
	 * Matching uses the end of the absolute path. For example, "a.viewsymbol" matches ViewSymbols,
	 * and with All a file passes if it ends in either suffix.
	 */
	protected boolean isPotentiallyProcessedFile(File file)
	{
		if (fileType != FindImagesIn.All)
			return file.getAbsolutePath().endsWith(fileType.getFileExtension());
		else
			return file.getAbsolutePath().endsWith(FindImagesIn.Views.getFileExtension()) ||
				   file.getAbsolutePath().endsWith(FindImagesIn.ViewSymbols.getFileExtension());
	}

	/**
	 * try-with-resources closes the inputter, the zip stream and the file stream in reverse order.
	 * Any exception, including one thrown while processing, marks the file as failed with its
	 * message.
	 */
	@Override
	protected void processSingleFile(File file)
	{
		SignedZipStreamInputterInteraction zipInteraction = new ViewBuilderInputterInteraction();

		try(
			FileInputStream fileInputStream = new FileInputStream(file);
			ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
			SignedZipStreamDataInputter dataInputter = new SignedZipStreamDataInputter(zipInputStream, zipInteraction))
		{
			processFileAsDataInputter(file, dataInputter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			markAsFailure(file, "Problem with file: " + e.getMessage());
		}
	}
	
	protected void processFileAsDataInputter(File file, DataInputter dataInputter)
	{
		processUpdatePreviewImage(file, dataInputter);
	}
	
	protected void processUpdatePreviewImage(File file, DataInputter dataInputter)
	{
		// The wrapper keeps the original entries, so the rewritten file differs only in the
		// preview entry overridden below.
		OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);

		// serializeIn gets the file from OpenViewInteraction.promptForFile, not from dataInputter.
		// If it returns null, nothing is marked here, and any failure comes from the interaction
		// callbacks.
		try
		{
			//open View interaction
			OpenViewInteraction openViewInteraction = new OpenViewInteraction(file);
			
			//open view
			View view = foundation.getSerializationDirector().serializeIn(openViewInteraction, null, foundation.getViewDirector(), 
				internationalizationLord.getCurrentApplicationLanguageInfo());
			
			//get preview image for view
			if (view != null)
			{
				PreviewImageGenerator previewImageGenerator = new PreviewImageGenerator();
				BufferedImage previewImage = previewImageGenerator.generatePreviewImage(view, new Point(0,0));
				
				//store the preview image as the preview entry of the file
				if(previewImage != null)
				{
					ByteArrayOutputStream previewStream = new ByteArrayOutputStream();
					// The PNG is encoded in memory first, so writeOutFile runs only after encoding
					// succeeds. An encoding error falls to the catch block and the file is marked
					// failed.
					ImageIO.write(previewImage, "PNG", previewStream);
					overridingDataInputter.overrideEntry(CJVSerializer.PREVIEW_ENTRY, previewStream.toByteArray());
					writeOutFile(file, overridingDataInputter);
					markAsSuccessful(file, null);
				}
				else
				{
					markAsFailure(file, "Failed to generate a preview image for view.");
				}
			}
		}
		catch (Exception exc)
		{
			markAsFailure(file, exc.getMessage());
		}
	}

	/**
	 * Answers the serialization director's questions with fixed choices and turns the problems it
	 * reports into failure marks on the file being processed.
	 */
	private class OpenViewInteraction implements SerializationDirector.SerializeInInteraction
	{
		protected File processFile;

		public OpenViewInteraction(File processFile)
		{
			this.processFile = processFile;
		}

		public File promptForFile()
		{
			return processFile;
		}

		/**
		 * The message is used as a MessageFormat pattern, with {0} replaced by the file's absolute
		 * path.
		 */
		public void informUserOfInvalidView(String message)
		{
			Object[] arguments = {processFile.getAbsoluteFile()};
			markAsFailure(processFile, MessageFormat.format(message, arguments));
		}

		/**
		 * A locked view is not marked as failed here.
		 */
		public void informUserOfLockedView(String message)
		{
		}

		/**
		 * Only mismatch type 1 marks the file as failed, using the localized "file.old-view.error"
		 * text. Every other type is ignored.
		 */
		public void informUserOfVersionMismatch(int versionMismatchType)
		{
			if (versionMismatchType == 1)
			{
				Object[] arguments = {processFile.getAbsoluteFile(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("file.old-view.error")};
				markAsFailure(processFile, MessageFormat.format("Invalid view ({0}). {1}", arguments));
			}
		}

		public boolean allowMultipleCopiesOfViews()
		{
			return false;
		}

		public boolean nameViewFile()
		{
			return true;
		}
		
		public void entityAdded(Entity entity)
		{
		}

		public boolean readAttachmentInfo()
		{
			return true;
		}

		public boolean isForInternalUse()
		{
			return false;
		}
		
		public boolean respectPermissionsOnFileOpen()
		{
			return true;
		}
	}
	
	/**
	 * Returns null, so no parent component is supplied to the foundation.
	 */
	public Component getParent()
	{
		return null;  
	}

	public boolean shutdownInterface()
	{
		return false;
	}
	
	/**
	 * Throwing here, not reporting, is what makes a failed language load abort construction.
	 */
	public void reportStartupError(String errorMessage, FoundationObserver.ErrorType errorType)
	{
		throw new RuntimeException("Error starting foundation: " + errorMessage);
	}

	public void updateUI(Object effectingObject)
	{
	}

	public Locale getDefaultLocale()
	{
		return Locale.getDefault();
	}
	
	public void startUpComplete()
	{
	}
	
	public void aboutToShutDown()
	{
	}
	
	public void shutdownComplete()
	{
	}
}
