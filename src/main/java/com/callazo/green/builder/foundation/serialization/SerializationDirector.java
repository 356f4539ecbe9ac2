/*
 * Routes the saving and opening of views to per-view-type Serializer objects that init registers,
 * and handles the file work around each operation. init must run first: it fills allSerializers,
 * keyed by view class and, for graphic and express-area views, also by
 * SerializedViewInfo.ViewType, plus a separate map for the 3.1 graphics upgrade. On save,
 * serializeOut resolves the target through getFile, refuses a file held by another open view,
 * moves any existing file to a backup, delegates the write, and restores the backup on failure. On
 * open, serializeIn prompts for a file, takes the first registered serializer whose canSerializeIn
 * accepts it, and reports unreadable or unsupported views through the SerializeInInteraction
 * callbacks.
 */
package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarianDirector;
import com.callazo.green.builder.foundation.serialization.views.GraphicViewSerializer;
import com.callazo.green.builder.foundation.serialization.views.bacview.Bacview1ViewSerializer;
import com.callazo.green.builder.foundation.serialization.views.bacview.Bacview2ViewSerializer;
import com.callazo.green.builder.foundation.serialization.views.express.ExpressAreaViewSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builder.userinterface.graphical.utilities.ViewUpgradeChannelChooser;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.viewbuilder.touchview.foundation.serialization.CustomTouchSerializer;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewSerializer;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SerializationDirector
{
    // When set, the saved view file is also extracted into a "_contents" directory.
    public static boolean unzipFileAfterSaving = false;

    /**
     * When false, getFile never asks before overwriting an existing file, but the read-only check
     * still applies.
     */
    public static boolean confirmOverwrite = true;

    public static boolean openViewOnStartup = false;
    public static String viewToOpenOnStartup = "";

	private BuilderUI builderUI;

	private ViewDirector viewDirector;
    private LanguageInfo languageInfo;
    private TemplateMarker templateMarker;
    private ViewLibrarian viewLibrarian;

    /**
     * Used for every save lookup, and its values are the candidate list when opening. Keys are
     * View classes or ViewType values, so one serializer can sit under two keys. HashMap order
     * means the open-time search gives no fixed priority among serializers.
     */
    private HashMap<Object, Serializer> allSerializers = new HashMap<Object, Serializer>();
    /**
     * Holds only the graphic and express-area serializers, and only when the librarian supports
     * the 3.1 graphics upgrade; it is read through getUpgrade3_1GraphicsSerializer.
     */
    private HashMap<Object, Serializer> upgrade3_1GraphicsSerializers = new HashMap<Object, Serializer>();

	public SerializationDirector()
	{
	}

	/**
	 * Must be called before any save or open, because both look up serializers only in the maps
	 * filled here. Each view type is registered only if the librarian accepts its class. A type it
	 * rejects has no serializer, so opening such a file ends in the unsupported-view message.
	 */
	public void init(BuilderUI builderUI, ViewLibrarian viewLibrarian, ViewDirector viewDirector, LanguageInfo languageInfo,
                     LanguageFontRelations languageFontRelations, ActuatorsDirector actuatorsDirector,
                     ControlLibrarianDirector controlLibrarianDirector, TemplateMarker templateMarker)
	{
		this.builderUI = builderUI;
		this.viewDirector = viewDirector;
        this.languageInfo = languageInfo;
        this.viewLibrarian = viewLibrarian;
        // Supplies the per-view-class control serializer librarian that each view serializer below
        // is built with.
        ControlSerializerLibrarianDirector controlSerializerLibrarianDirector = Foundation.springContext
                .getBean("ControlSerializerLibrarianDirector", ControlSerializerLibrarianDirector.class);
        this.templateMarker = templateMarker;

        Class<? extends View> graphicViewClass = GraphicView.class;
        // Built before the validity check because the 3.1 upgrade map below reuses this same
        // instance even when the class itself is not registered in allSerializers.
        GraphicViewSerializer graphicViewSerializer = new GraphicViewSerializer(viewLibrarian, languageInfo, languageFontRelations, actuatorsDirector,
                                       controlSerializerLibrarianDirector.getControlSerializerLibrarian(graphicViewClass));
        if (viewLibrarian.isValidViewClass(graphicViewClass))
        {
            allSerializers.put(graphicViewClass, graphicViewSerializer);
            // getSerializer(View) looks up GraphicView subclasses by view type rather than by
            // class, so the type key is needed alongside the class key.
            allSerializers.put(SerializedViewInfo.ViewType.GRAPHIC, graphicViewSerializer);
        }

        Class<? extends View> expressAreaViewClass = ExpressAreaView.class;
        ExpressAreaViewSerializer expressAreaViewSerializer = new ExpressAreaViewSerializer(viewLibrarian, languageInfo, languageFontRelations, actuatorsDirector,
                                       controlSerializerLibrarianDirector.getControlSerializerLibrarian(expressAreaViewClass));
        if (viewLibrarian.isValidViewClass(expressAreaViewClass))
        {
            allSerializers.put(expressAreaViewClass, expressAreaViewSerializer);
            allSerializers.put(SerializedViewInfo.ViewType.EXPRESSAREA, expressAreaViewSerializer);
        }

        if (viewLibrarian.supports3_1GraphicsUpgrade())
        {
            upgrade3_1GraphicsSerializers.put(graphicViewClass, graphicViewSerializer);
            upgrade3_1GraphicsSerializers.put(SerializedViewInfo.ViewType.GRAPHIC, graphicViewSerializer);
            upgrade3_1GraphicsSerializers.put(expressAreaViewClass, expressAreaViewSerializer);
            upgrade3_1GraphicsSerializers.put(SerializedViewInfo.ViewType.EXPRESSAREA, expressAreaViewSerializer);
        }

        Class<? extends View> bacviewView2Class = BacviewView2.class;
        if (viewLibrarian.isValidViewClass(bacviewView2Class))
        {
            allSerializers.put(bacviewView2Class, new Bacview2ViewSerializer(viewLibrarian, languageInfo, languageFontRelations, actuatorsDirector,
                                           controlSerializerLibrarianDirector.getControlSerializerLibrarian(bacviewView2Class)));
        }

        Class<? extends View> bacviewView1Class = BacviewView1.class;
        if (viewLibrarian.isValidViewClass(bacviewView1Class))
        {
            allSerializers.put(bacviewView1Class, new Bacview1ViewSerializer(viewLibrarian, languageInfo, languageFontRelations, actuatorsDirector,
                                           controlSerializerLibrarianDirector.getControlSerializerLibrarian(bacviewView1Class)));
        }

        // The touch adapters come from the Spring context: four of them share the
        // touchViewSerializer bean, and the custom touch adapter gets the customTouchSerializer
        // bean.
        if (viewLibrarian.isTouchViewTypeSupported())
        {
            allSerializers.put(EquipmentTouchViewAdapter.class, Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class));
            allSerializers.put(EquipmentTouchPlusViewAdapter.class, Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class));
            allSerializers.put(CustomTouchViewAdapter.class, Foundation.springContext.getBean("customTouchSerializer", CustomTouchSerializer.class));
            allSerializers.put(SystemTouchViewAdapter.class, Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class));
            allSerializers.put(SystemTouchPlusViewAdapter.class, Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class));
        }

	}

	/**
	 * Returns false without writing when no file is chosen or the file is held by another open
	 * view. Otherwise it returns what the serializer reports, or false if the serializer throws.
	 */
	public boolean serializeOut(SerializeOutInteraction serializeOutInteraction)
	{
		File chosenFile = getFile(serializeOutInteraction);
		if (chosenFile == null)
		{
			return false;
		}

		if (testForFileAlreadyOpen(chosenFile, serializeOutInteraction))
		{
			return false;
		}

		// The existing non-empty file is renamed aside before writing, so a failed write can put
		// it back. On success the backup is deleted.
		File backupFile = makeBackup(chosenFile);

		Serializer serializer = getSerializer(serializeOutInteraction.getView());
		boolean result = false;
		try
		{
			result = serializer.serializeOut(chosenFile, serializeOutInteraction);
			if (backupFile != null)
			{
				backupFile.delete();
			}
		}
		catch (Exception x)
		{
			// An empty partial file, or one written where no file stood before, is removed; a
			// non-empty one is kept as ".error_view", with the failure described beside it, so the
			// backup can take back the original name. A save that keeps nothing leaves no file.
			if (chosenFile.length() == 0 || backupFile == null)
			{
				chosenFile.delete();
			}
			if (backupFile != null)
			{
				if (chosenFile.exists())
				{
					chosenFile.renameTo(new File(chosenFile.getAbsolutePath() + ".error_view"));
					DumpException(x, new File(chosenFile + ".error_description"));
				}
				backupFile.renameTo(chosenFile);
			}
			x.printStackTrace();
			serializeOutInteraction.notifySaveFailed(chosenFile);
		}

        // Runs whatever the result; unzipViewFile prints and ignores any extraction error.
        if (unzipFileAfterSaving)
            unzipViewFile(chosenFile);

		return result;
	}

	/**
	 * Writes the throwable's stack trace to the given file. A failure to write it is only printed,
	 * so reporting never replaces the original error.
	 */
	private void DumpException(Throwable x, File file)
	{
		try (FileOutputStream stream = new FileOutputStream(file);
             PrintWriter writer = new PrintWriter(stream))
		{
			x.printStackTrace(writer);
			writer.close();
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when the target file belongs to a different open view, and the user is told before
	 * true is returned. Saving a view onto its own file is allowed.
	 */
	private boolean testForFileAlreadyOpen(File chosenFile, SerializeOutInteraction serializeOutInteraction)
	{
		View existingView = viewDirector.getView(chosenFile);
		if (existingView == null)
		{
			return false;
		}
		if (existingView == serializeOutInteraction.getView())
		{
			return false;
		}
		serializeOutInteraction.informUserDocumentIsAlreadyOpenCannotOverwrite(chosenFile);
		return true;
	}

    /**
     * Returns the loaded view, or null when the user cancels, the file is already open (that view
     * is activated instead), no serializer claims the file, the serializer returns null or throws,
     * or the librarian does not support the result. Cancels and a null result from the serializer
     * return quietly; the other failures are reported to the user through the interaction.
     */
    public View serializeIn(SerializeInInteraction serializeInInteraction, View parentView, ViewDirector desktop,
                            LanguageInfo languageInfo)
	{
		File chosenFile = serializeInInteraction.promptForFile();
		if (chosenFile == null)
		{
			return null;
		}

        if (!serializeInInteraction.allowMultipleCopiesOfViews())
        {
            // Matching uses File.equals, which compares path names, so the same file reached by a
            // different path is not treated as already open.
            View[] allViews = desktop.getAllViews();

            for (View view : allViews)
            {
                if (chosenFile.equals(view.getFile()))
                {
                    desktop.changeActiveView(view);
                    serializeInInteraction.informUserViewAlreadyOpenForEdit();
                    return null;
                }
            }
        }

		Serializer serializer;
		try
		{
			// An InvalidViewException from any canSerializeIn stops the search at once, and its
			// message is shown as is.
			serializer = getSerializer(serializeInInteraction, chosenFile);
		}
		catch (InvalidViewException x)
		{
			String message = x.getMessage();
			serializeInInteraction.informUserOfInvalidView(message);
			return null;
		}

        // With a SUPERSET license, a view without an internal view type may be converted;
        // the user picks the conversion channel, or cancels.
        if (serializer != null)
        {
            SerializedViewInfo svi = new SerializedViewInfo();

            svi.readInfo(chosenFile);

            if (SerializedViewInfo.ViewType.NONE.equals(svi.internalViewType) && License.isSuperSet())
            {
                Integer channelToUse = chooseConversionChannel();

                if (channelToUse.equals(ViewUpgradeChannelChooser.CANCEL_SELECTED))
                {
                    return null;
                }
                else if (channelToUse.equals(ViewUpgradeChannelChooser.CARRIER_CHANNEL_SELECTED))
                {
                    // Choosing the carrier channel drops the serializer, so the open ends in the
                    // unsupported-view message below. Any other choice that is not a cancel keeps
                    // the serializer.
                    serializer = null;
                }
            }
        }

		if (serializer != null)
		{
			try
			{
				View result = serializer.serializeIn(chosenFile, serializeInInteraction, parentView, languageInfo);
				if (result == null)
				{
					return null;
				}
				// A file can parse yet describe a view the librarian does not support; that case
				// gets the same message as having no serializer.
				if (!viewLibrarian.isViewSupported(result))
				{
					showUnsupportedErrorMessage(serializeInInteraction, chosenFile, languageInfo);
					return null;
				}
				return result;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// The trace goes to a file next to the view named after it plus ".error". The user
				// gets the localized invalid-view text with the absolute path as argument {0}.
				DumpException(e, new File(chosenFile + ".error"));
				String description;
				description = MessageFormat.format(languageInfo.getText("file.cannot-open.invalid-view"), chosenFile.getAbsolutePath());
				serializeInInteraction.informUserOfInvalidView(description);
				return null;
			}
		}
		else
		{
			showUnsupportedErrorMessage(serializeInInteraction, chosenFile, languageInfo);
			return null;
		}
	}

	private void showUnsupportedErrorMessage(SerializeInInteraction serializeInInteraction, File file, LanguageInfo languageInfo)
	{
		// The message key chosen from the file name is localized and formatted with the absolute
		// path as {0}.
		String description = MessageFormat.format(languageInfo.getText(getUnsupportedViewMessage(file)), file.getAbsolutePath());
		serializeInInteraction.informUserOfInvalidView(description);
	}

    private Integer chooseConversionChannel()
    {
        ViewUpgradeChannelChooser channelChooser = new ViewUpgradeChannelChooser(builderUI, languageInfo);

        return channelChooser.showDialog();
    }

	/**
	 * Picks the message key by the file name's ending, and the check is case-sensitive. For
	 * example, "panel.viewsymbol" gives the view-symbol key, "ahu.bacview" gives the BACview key,
	 * and any other name gets the generic key.
	 */
	private String getUnsupportedViewMessage(File file)
	{
		String name = file.getName();
		if (name.endsWith("viewsymbol"))
		{
			return "file.cannot-open.unsupported-view-symbol-type";
		}
		else if (name.endsWith("bacview"))
		{
			return "file.cannot-open.unsupported-bacview-type";
		}
		else
		{
			return "file.cannot-open.unsupported-view-type";
		}
	}

	/**
	 * Resolves the key the same way init registered it, and returns null when no serializer was
	 * registered for that class or view type.
	 */
	public Serializer getSerializer(View view)
	{
		Object serializerKeyObject = view.getClass();

        // For most, view classes are assumed to be unique.  The exception are GraphicViews, that 
        // have different view types that key them.  If this happens, we look for the view type.
        if (GraphicView.class.isAssignableFrom(view.getClass()))
        {
            serializerKeyObject = ((GraphicView)view).getViewType();
        }

		return getSerializer(serializerKeyObject);
	}

	public Serializer getSerializer(Object serializerKeyObject)
    {
        return allSerializers.get(serializerKeyObject);
    }

    public Serializer getUpgrade3_1GraphicsSerializer(Object serializerKeyObject)
    {
        return upgrade3_1GraphicsSerializers.get(serializerKeyObject);
    }

	/**
	 * Searches allSerializers in HashMap order, stops at the first serializer that accepts the
	 * file, and returns null when none do.
	 */
	private Serializer getSerializer(SerializeInInteraction serializeInInteraction, File file) throws InvalidViewException
	{
		Serializer result = null;
		Iterator<Serializer> iter = allSerializers.values().iterator();
		while (iter.hasNext() && result == null)
		{
			result = iter.next();
			if (!result.canSerializeIn(file))
			{
				result = null;
			}
		}
		return result;
	}

	/**
	 * Returns the file to save to, or null to abandon the save. The user is prompted when the view
	 * is unnamed, has no file, or the save is a Save As or an internal save; retryIsPointless is
	 * true exactly when that prompt was shown.
	 */
	private File getFile(SerializeOutInteraction serializeOutInteraction)
	{
		if (serializeOutInteraction == null || serializeOutInteraction.getView() == null)
		{
			return null;
		}

		File file = serializeOutInteraction.getView().getFile();
		boolean retryIsPointless = false;
		if (!serializeOutInteraction.getView().isNamedView() || file == null || (serializeOutInteraction.isSaveAs()) || (serializeOutInteraction.isInternalSerializeOut()))
		{
			file = serializeOutInteraction.promptForFile();
			retryIsPointless = true;
		}

		if (file == null)
		{
			return null;
		}

        if (fileIsToolsLocked(file) && !serializeOutInteraction.allowOverwriteOfLockedFile())
        {
            serializeOutInteraction.informUserViewIsLockedCannotOverwrite(file);
            // Recurses until the user picks an unlocked file or cancels; with a known file and no
            // prompt, the save is abandoned.
            return retryIsPointless ? getFile(serializeOutInteraction) : null;
        }

		// Overwriting is confirmed when the file was just prompted for, or when the interaction
		// requires it (by default, for upgraded views). Declining returns null.
		if (file.exists())
        {
            // We are going to see if we should confirm the overwrite, depending on a flag
            if (confirmOverwrite)
            {
                // file already exists
                if ((retryIsPointless || serializeOutInteraction.requireConfirmationOfOverwrite()) && !serializeOutInteraction.shouldOverwrite(file))
                {
                    return null;
                }
            }
            // Checked even when no confirmation was asked, so a read-only target always ends the
            // save with a warning.
            if (!file.canWrite())
            {
                serializeOutInteraction.warnUserFileIsReadOnly(file);
                return null;
            }
        }

		// A view whose marker has the template's author id and is being saved to a different file
		// gets a fresh unique id, so it doesn't share the id of the view it came from.
		View view = serializeOutInteraction.getView();
		Marker currentMarker = view.getPermissionsMarker();
		if (templateMarker.getAuthorId().equals(currentMarker.getAuthorId())
                && !file.equals(view.getFile()))
		{
			view.getPermissionsMarker().resetUUID();
		}

		return file;
	}

	/**
	 * Walks up from the file through its parents and returns the first one DatabaseProperties
	 * recognizes as a system. It returns null for null input and falls back to the product webroot
	 * when nothing matches. For example, with a/b/c.view where only a is a system, it checks
	 * c.view, then b, then returns a.
	 */
	public static File getSystemDirectory(File relativeFile)
	{
		if (relativeFile == null)
		{
			return null;
		}
		File parent = relativeFile;
		while (parent != null)
		{
			if (DatabaseProperties.doesFileRepresentSystem(parent))
			{
				return parent;
			}
			parent = parent.getParentFile();
		}
		return CJProductDirectories.getWebrootDir();
	}


	/**
	 * Moves a non-empty existing file to a time-stamped backup name and returns the backup,
	 * or returns null if there was nothing to back up.
	 */
	private File makeBackup(File chosenFile)
	{
		if (!chosenFile.exists() || chosenFile.length() == 0)
		{
			return null;
		}
		File backupFile = getBackupName(chosenFile);
		chosenFile.renameTo(backupFile);
		return backupFile;
	}

	/**
	 * Appends ".backup-" and a stamp built from Calendar fields to the full path, in the form
	 * month-day-year--hour-minute-second-millisecond.
	 */
	private File getBackupName(File chosenFile)
	{
		Calendar now = Calendar.getInstance();
		String name = now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-" + now.get(Calendar.YEAR) +
					  "--" + now.get(Calendar.HOUR) + "-" + now.get(Calendar.MINUTE) + "-" +
					  now.get(Calendar.SECOND) + "-" + now.get(Calendar.MILLISECOND);
		return new File(chosenFile.getAbsolutePath() + ".backup-" + name);
	}

    /**
     * Extracts the saved zip into a sibling directory named after the file plus "_contents",
     * creating that directory if needed.
     */
    private void unzipViewFile(File viewFile)
    {
        File unzippedDirectory = new File(viewFile.getParentFile(), viewFile.getName() + "_contents");
        if (!unzippedDirectory.exists())
        {
            unzippedDirectory.mkdirs();
        }
        try (ZipFile zipFile = new ZipFile(viewFile))
        {
            ZipUtils.extractAllFilesFromZip(zipFile, unzippedDirectory);
        }
        catch (Exception e)
        {
            // Don't bother w/ anything about this.
            e.printStackTrace();
        }
    }

    // A file is tools-locked when its view info says it is locked from the user and it was last saved under this same name.
    public static boolean fileIsToolsLocked(File file)
    {
        if (!file.exists())
        {
            return false;
        }

        try
        {
            // Reads only the view info header through the secure signed zip inputter. Any failure
            // to open or read it, for example a file that is not a zip, makes the file count as
            // not locked.
            try (FileInputStream fis = new FileInputStream(file);
                 ZipInputStream inputStream = new ZipInputStream(fis);
                 DataInputter dataInputter = new SecureSignedZipStreamDataInputter(inputStream,
                                                                    new ViewBuilderInputterInteraction()))
            {
                SerializedViewInfo svi = new SerializedViewInfo();
                svi.readInfo(dataInputter);

                // The name comparison ignores case, so "A.view" matches "a.view", but a locked
                // file copied to a new name is no longer tools-locked.
                return svi.isLockedFromUser && (svi.lastSavedFilename != null) &&
                       (svi.lastSavedFilename.compareToIgnoreCase(file.getName()) == 0);
            }
        }
        catch (Exception e)
        {
            // intentionally left blank
        }

        return false;
    }

    /**
     * Supplies what a save needs from its caller: the view, the file prompt, messages to the user,
     * and the flags that getFile and the serializers read.
     */
    public interface SerializeOutInteraction
	{
		public View getView();

		public File promptForFile();

		public void warnUserFileIsReadOnly(File file);

		public boolean serializeOut(Entity entity);

		public boolean serializeOut(Group group);

		/**
		 * By default, only upgraded views require confirmation before overwriting their own known
		 * file.
		 */
		default boolean requireConfirmationOfOverwrite()
        {
            return getView().isUpgradedView();
        }

		public boolean nameViewFile();

		public boolean generatePreview();

		public boolean isSaveAs();

		default boolean retainRevHistory()
		{
			return true;
		}

		public boolean shouldOverwrite(File file);

		public void notifySaveFailed(File file);

		public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file);

        public void informUserViewIsLockedCannotOverwrite(File file);

		public boolean cleanupUnusedResources();

		public boolean isInternalSerializeOut();

		/**
		 * By default, internal saves skip trait cleanup and all other saves perform it.
		 */
		default boolean shouldCleanupUnusedTraits()
		{
			return !isInternalSerializeOut();
		}

		default boolean shouldWriteLayers()
		{
			return true;
		}

		String getLastEditedByFlag();

        boolean allowOverwriteOfLockedFile();

        boolean isGeneratedByEquipmentBuilder();

        void showErrors(ErrorsHolder errorsHolder);
    }


	/**
	 * Supplies what an open needs from its caller: the file prompt, messages to the user, and
	 * flags deciding whether duplicate copies are allowed and whether permissions apply.
	 */
	public interface SerializeInInteraction
	{
		/**
		 * Values passed as the type argument of informUserOfVersionMismatch.
		 */
		public static final int VIEW_VERSION_MISMATCH_WARNING = 0;
		public static final int VIEW_VERSION_MISMATCH_ERROR = 1;

		public File promptForFile();

		public void informUserOfInvalidView(String message);

        public void informUserOfLockedView(String message);

        public boolean nameViewFile();

		void entityAdded(Entity entity);

		public boolean readAttachmentInfo();

		void informUserOfVersionMismatch(int type);

        boolean allowMultipleCopiesOfViews();

		public boolean isForInternalUse();

		boolean respectPermissionsOnFileOpen();

		/**
		 * Does nothing by default; serializeIn calls it after activating the view that already has
		 * the chosen file open.
		 */
		default void informUserViewAlreadyOpenForEdit()
		{
		}
	}
	}
