/*
 * Keeps an ordered list of file serializers taken from a FormatLord and uses it to open and save
 * control programs in whichever format fits. Opening asks the interaction for a file, uses the
 * serializer the user picked if it accepts the file, and otherwise takes the first registered one
 * that does. Saving runs through getOutputFileAndFormat, which settles the target file and format,
 * checks the name, extension, tool locks and overwrite, and calls itself again to re-prompt
 * whenever a check fails. initialize must run before any save or lock change, because it stores
 * the static LockedControlProgramService that both instance and static lock methods use.
 * Format-version changes are pushed to registered observers.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SignatureDoesNotExistErrorHolder;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SignatureMismatchErrorHolder;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FileSerializationService {

    /**
     * Registration order matters: every lookup walks this list front to back and takes the first
     * match, so earlier serializers win when several accept the same file or program.
     */
    private List<FileSerializer> allFileSerializers = new ArrayList<FileSerializer>();
    /**
     * Static, but assigned from the instance initialize call, so the static lock methods below
     * depend on some instance having been initialized first; until then it is null.
     */
    private static LockedControlProgramService lockedControlProgramService;
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * The inEventQueue flag is passed straight to the ObservableOverlord, which decides how this
     * observer is called.
     */
    public void addSerializationFormatObserver(SerializationFormatObserver observer, boolean inEventQueue) {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeSerializationFormatObserver(SerializationFormatObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Wraps the call in an ObserverNotification so the overlord can deliver it to each observer;
     * the cast holds because observers can only be added through the typed add method above.
     */
    private void notifyObserversOfChange(final FormatVersion format) {
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((SerializationFormatObserver) observer).formatChanged(format);
            }
        });
    }

    /**
     * Each call stores the lock service statically and appends the FormatLord's serializers to the
     * list.
     */
    public void initialize(FormatLord formatLord, LockedControlProgramService lockedControlProgramService) {
        FileSerializationService.lockedControlProgramService = lockedControlProgramService;
        addSupportedSerializers(formatLord);
    }

    private void addSupportedSerializers(FormatLord formatLord) {
        // The order of these calls sets lookup priority: native compiled, native, compiled,
        // symbol, then Xeikon. A null result for any class is skipped by addFileSerializer,
        // leaving that format out.
        addFileSerializer(formatLord.getSerializer(NativeCompiledSerializer.class));
        addFileSerializer(formatLord.getSerializer(NativeSerializer.class));
        addFileSerializer(formatLord.getSerializer(CompiledSerializer.class));
        addFileSerializer(formatLord.getSerializer(SymbolSerializer.class));
        addFileSerializer(formatLord.getSerializer(XeikonSerializer.class));
    }

    private void addFileSerializer(FileSerializer fileSerializer) {
        if (fileSerializer != null) {
            allFileSerializers.add(fileSerializer);
        }
    }

    /**
     * Returns the loaded program, or null when no file is chosen or no serializer can read it. The
     * allowed classes only limit the filters shown in the dialog, not which serializer finally
     * reads the file.
     */
    public ControlProgram serializeInUnknownFileType(Class[] getAllowedSerializers,
                                                     LanguageInfo languageInfo,
                                                     boolean addToControlProgramLord,
                                                     SerializeInUnknownInteraction interaction,
                                                     LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     SerializationContext serializationContext) {
        ControlProgram retval;
        // Offers the open filters of each allowed serializer, starting in the working directory.
        FileAndFormat fileAndFormat = interaction.promptForInFile(getSuggestedInDirectory(), getAllowedInputFileFilters(getAllowedSerializers));
        if (fileAndFormat == null || fileAndFormat.file == null)
            return null;

        File file = fileAndFormat.file;
        // The format the user picked is honoured only if that serializer accepts the file;
        // otherwise the first registered serializer that accepts it is used.
        FileSerializer serializer = getSerializerForClass(fileAndFormat.fileSerializerClass);
        if (serializer == null || !serializer.canSerializeIn(file))
            serializer = getInSerializer(file);

        if (serializer != null)
            retval = serializer.serializeInUsingCorrectInteraction(file, addToControlProgramLord, interaction, languageLocaleCorrelator, serializationContext);
        else {
            // The localized text is formatted with a single argument, the file's absolute path,
            // and reported as a fatal error.
            String s = languageInfo.getText("0_is_not_a_valid_file_Cann");
            Object[] args = new String[]{file.getAbsolutePath()};
            interaction.reportPreSerializationError(new ErrorHolder(MessageFormat.format(s, args), (String) null, ErrorLevel.FATAL));
            retval = null;
        }
        return retval;
    }

    /**
     * Callbacks the open path needs: the file prompt, error reporting, language info and the
     * format-specific interactions, the whole object being handed to the chosen serializer.
     */
    public static interface SerializeInUnknownInteraction {
        public FileAndFormat promptForInFile(File suggestedDirectory, List<FileFilterEx> possibleFormats);

        public void reportPreSerializationError(ErrorHolder errorHolder);

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction();

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction();

        public LanguageInfo getLanguageInfo();
    }

    /**
     * Returns the file and format actually written, or null when the target is abandoned, the
     * format can't be determined or serialization reports failure.
     */
    public FileAndFormat serializeOutUnknownFileType(ControlProgram controlProgramToSave,
                                                     Class[] allowedSerializers,
                                                     SerializeOutUnknownInteraction interaction,
                                                     LanguageLocaleCorrelator languageLocaleCorrelator,
                                                     String createdBy) {
        boolean success = false;
        FileAndFormat fileAndFormat;

        boolean isOwnerOfControlProgram = isOwnerOfControlProgram(controlProgramToSave);
        if (!isOwnerOfControlProgram) { // then can't serialize out in a format other than the original format
            // Example: a program whose author id differs from the template's and that was last
            // saved by the native serializer can only be saved as native, whatever
            // allowedSerializers held; if no last serializer is recorded the caller's list stands.
            Class lastSaved = controlProgramToSave.getLastFileSerializerClass();
            if (lastSaved != null)
                allowedSerializers = new Class[]{lastSaved};
        }

        fileAndFormat = getOutputFileAndFormat(controlProgramToSave, allowedSerializers, interaction, false, null);
        if (fileAndFormat != null) {
            // A program that isn't owned keeps its UUID even when saved under a new name.
            if (isOwnerOfControlProgram && !fileAndFormat.file.equals(controlProgramToSave.getFile())) // then must reset the uid when
                controlProgramToSave.getMarker().resetUUID();              // saving to a different file

            // The serializer is looked up again from the class settled by getOutputFileAndFormat;
            // a missing serializer or one that refuses the program ends in a fatal
            // pre-serialization error.
            FileSerializer serializer = getSerializerForClass(fileAndFormat.fileSerializerClass);
            if (serializer != null && serializer.canSerializeOut(controlProgramToSave))
                success = serializer.serializeOutUsingCorrectInteraction(fileAndFormat, controlProgramToSave, interaction, languageLocaleCorrelator, createdBy);
            else
                interaction.reportPreSerializationError(new ErrorHolder(interaction.getLanguageInfo().getText("Cannot_determine_correct_forma"),
                        (String) null, ErrorLevel.FATAL));
        }
        return success ? fileAndFormat : null;
    }

    /**
     * Ownership means the program's marker has the same author id as the template marker; equals
     * is called on the template's id, so that id must not be null.
     */
    private boolean isOwnerOfControlProgram(ControlProgram controlProgramToSave) {
        Marker marker = controlProgramToSave.getMarker();
        TemplateMarker TemplateMarker = Foundation.getTemplateMarker();

        boolean ownedByTemplate = TemplateMarker.getAuthorId().equals(marker.getAuthorId());

        return ownedByTemplate;
    }

    public static interface SerializeOutUnknownInteraction {
        /**
         * Answers from shouldOverwrite: Cancel abandons the save, DoNotOverwrite re-prompts for
         * another file, Overwrite lets the save continue.
         */
        public static enum OverwriteState {Overwrite, Cancel, DoNotOverwrite}

        public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgramToSave);

        public FileAndFormat promptForOutFile(ControlProgram controlProgramToSave, List<FileFilterEx> possibleFormats, File suggestedFile);

        public OverwriteState shouldOverwrite(File file);

        public void warnUserFileIsReadOnly(File file);

        /**
         * ensureFileNameChangedIfLocked returns this result, so true lets the save continue and
         * false re-prompts; attemptingToOverwriteLockedFile ignores it.
         */
        public boolean warnUserFileIsLockedAndMustBeRenamed(File file);

        public boolean confirmUserWantsToTakeFileOwnership();

        public void reportPreSerializationError(ErrorHolder errorHolder);

        /**
         * When true, the program's current file is not reused and the user is always prompted.
         */
        public boolean forceFilePrompt();

        public LanguageInfo getLanguageInfo();

        public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction();

        public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction();

        public boolean shouldAutoCorrectFileName();

        /**
         * Returning true has the serializer's correction applied; false makes
         * ensureFileNameIsLegal fail, which re-prompts.
         */
        public boolean warnUserFileNameIsIllegalWithAutoCorrect(String allegedlyBadFileName, String reason);
    }

    public static interface SerializeOutMultipleUnknownInteraction extends SerializeOutUnknownInteraction {
        public void reportErrors();

        public void initialize(ControlProgram controlProgram, LogicBlock currentRootBlock, LogicList logicList);
    }

    /**
     * Collects save filters from each allowed serializer in array order; classes with no
     * registered serializer add nothing, so the result can be empty.
     */
    private List<FileFilterEx> getAllowedSaveFileFilters(Class[] allowedSerializers) {
        List<FileFilterEx> filters = new ArrayList<FileFilterEx>();
        for (Class allowedSerializer : allowedSerializers) {
            FileSerializer serializer = getSerializerForClass(allowedSerializer);
            if (serializer != null)
                filters.addAll(serializer.getSaveFileFilters());
        }
        return filters;
    }

    /**
     * Same as the save variant but with open filters.
     */
    private List<FileFilterEx> getAllowedInputFileFilters(Class[] allowedSerializers) {
        List<FileFilterEx> filters = new ArrayList<FileFilterEx>();
        for (Class allowedSerializer : allowedSerializers) {
            FileSerializer serializer = getSerializerForClass(allowedSerializer);
            if (serializer != null)
                filters.addAll(serializer.getOpenFileFilters());
        }
        return filters;
    }

    /**
     * Returns the first registered serializer whose canSerializeIn accepts the file, or null; the
     * loop condition stops as soon as serializer is non-null.
     */
    public FileSerializer getInSerializer(File file) {
        FileSerializer serializer = null;

        for (Iterator iterator = allFileSerializers.iterator(); iterator.hasNext() && serializer == null;) {
            serializer = (FileSerializer) iterator.next();
            if (!serializer.canSerializeIn(file))
                serializer = null;
        }
        return serializer;
    }

    /**
     * Prefers the serializer that last saved the program, then the first registered one that can
     * write it; allowed formats are not considered here.
     */
    private FileSerializer getOutSerializer(ControlProgram controlProgram) {
        FileSerializer serializer;
        serializer = getSerializerForClass(controlProgram.getLastFileSerializerClass());
        if (serializer != null && serializer.canSerializeOut(controlProgram))
            return serializer;

        serializer = null;
        for (Iterator iterator = allFileSerializers.iterator(); iterator.hasNext() && serializer == null;) {
            serializer = (FileSerializer) iterator.next();
            if (!serializer.canSerializeOut(controlProgram))
                serializer = null;
        }
        return serializer;
    }

    /**
     * Unlike the one-argument version, the last-used serializer counts only if it is also in
     * allowedSerializers. Otherwise the first allowed serializer whose canSerializeIn accepts the
     * chosen file is returned, so the file's name steers the format; this fallback does not check
     * canSerializeOut.
     */
    private FileSerializer getOutSerializer(File file, Class[] allowedSerializers, ControlProgram controlProgram) {
        Class fileSerialzerClass = controlProgram.getLastFileSerializerClass();
        FileSerializer serializer = getSerializerForClass(fileSerialzerClass);
        if (serializer != null && serializer.canSerializeOut(controlProgram)
                && Arrays.asList(allowedSerializers).contains(fileSerialzerClass))
            return serializer;

        for (int i = 0; i < allowedSerializers.length; i++) {
            Class allowedSerializer = allowedSerializers[i];
            serializer = getSerializerForClass(allowedSerializer);
            if (serializer != null && serializer.canSerializeIn(file))
                return serializer;
        }

        return null;
    }

    /**
     * Matches by exact runtime class, so a subclass of format is not found; the unchecked cast
     * holds because a match means the object's class is format. A null format gives null.
     */
    public <T extends FileSerializer> T getSerializerForClass(Class<T> format) {
        if (format == null)
            return null;

        FileSerializer serializer = null;
        for (Iterator iterator = allFileSerializers.iterator(); iterator.hasNext() && serializer == null;) {
            serializer = (FileSerializer) iterator.next();
            if (!serializer.getClass().equals(format))
                serializer = null;
        }
        return (T)serializer;
    }

    /**
     * Leaves the file unchanged when the file, the class or a registered serializer is missing;
     * otherwise that serializer decides the final name and extension.
     */
    private void ensureFileHasCorrectExtension(FileAndFormat fileAndFormat) {
        if (fileAndFormat.file == null || fileAndFormat.fileSerializerClass == null)
            return;
        FileSerializer serializer = getSerializerForClass(fileAndFormat.fileSerializerClass);
        if (serializer == null)
            return;
        fileAndFormat.file = serializer.ensureFileHasCorrectExtensionAndCase(fileAndFormat.file);
    }

    /**
     * Replaces the last extension rather than appending: "Plant.v2.XML" with ".xml" and
     * forceToLowerCase gives "plant.v2.xml". Lowering applies to the base name only; the required
     * extension is added as passed, and a name with no dot keeps its whole name as base.
     */
    public static File ensureFileHasCorrectExtensionAndCase(File file, String requiredExtension, boolean forceToLowerCase) {
        String filename = file.getName();
        filename = removeFileExtension(filename);
        if (forceToLowerCase)
            filename = filename.toLowerCase();
        return new File(file.getParentFile(), filename + requiredExtension);
    }

    /**
     * Matching is a case-sensitive endsWith in array order: with required {".abc", ".xyz"} and
     * default ".abc", "a.xyz" keeps ".xyz", while "a.XYZ" matches neither and becomes "a.abc".
     */
    public static File ensureFileHasCorrectExtension(File file, String defaultExtension, String[] requiredExtensions, boolean forceToLowerCase) {
        String filename = file.getName();
        for (int i = 0; i < requiredExtensions.length; i++) {
            String requiredExtension = requiredExtensions[i];
            if (filename.endsWith(requiredExtension))
                return ensureFileHasCorrectExtensionAndCase(file, requiredExtension, forceToLowerCase);
        }
        return ensureFileHasCorrectExtensionAndCase(file, defaultExtension, forceToLowerCase);
    }

    /**
     * Cuts at the last dot: "a.b.c" gives "a.b", "name" is returned unchanged and ".profile" gives
     * an empty string.
     */
    public static String removeFileExtension(String fileName) {
        int dotPos = fileName.lastIndexOf('.');
        return dotPos == -1 ? fileName : fileName.substring(0, dotPos);
    }

    private File getSuggestedInDirectory() {
        return Foundation.WORKING_DIRECTORY;
    }

    private void DumpException(Throwable t, File logFile, SerializeErrorInteraction serializeErrorInteraction) {
        try {
            FileOutputStream fos = new FileOutputStream(logFile);
            PrintWriter w = new PrintWriter(fos);
            t.printStackTrace(w);
            w.close();
            fos.close();
        } catch (Exception real_bad) {
            serializeErrorInteraction.reportSerializationError(new ErrorHolder(real_bad, ErrorLevel.FATAL));
        }
    }

    /**
     * Does nothing and returns null for a missing or zero-length file; otherwise the file itself
     * is renamed to the timestamped name, so after a successful rename the original path is free
     * and the returned File names the backup.
     */
    public static File makeBackup(File currentFile) {
        if (!currentFile.exists() || currentFile.length() == 0)
            return null;
        File backupFile = getBackupName(currentFile);
        currentFile.renameTo(backupFile);
        return backupFile;
    }

    private static File getBackupName(File currentFile) {
        Calendar now = Calendar.getInstance();
        // The suffix reads month-day-year--hour-minute-second-millisecond; Calendar.MONTH counts
        // from 0 and Calendar.HOUR is the 12-hour value, so the first month shows 0 and hour 15
        // shows 3.
        String time = now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-" + now.get(Calendar.YEAR)
                + "--" + now.get(Calendar.HOUR) + "-" + now.get(Calendar.MINUTE)
                + "-" + now.get(Calendar.SECOND) + "-" + now.get(Calendar.MILLISECOND);
        return new File(currentFile.getAbsolutePath() + ".backup-" + time);
    }

    /**
     * Null for a null or missing file or when no serializer reads it; otherwise the reading
     * serializer supplies the description.
     */
    public String getDescriptionFromFile(File file) {
        if (file == null || !file.exists())
            return null;
        FileSerializer serializer = getInSerializer(file);
        if (serializer == null)
            return null;
        return serializer.getDescriptionFromFile(file);
    }

    /**
     * Returns a FileAndFormat ready to write, or null on cancel, a read-only target or an empty
     * prompt result. internalForcePrompt is true only on its own recursive calls, which also pass
     * the rejected file as the suggestion, so each failed check reopens the save dialog.
     */
    public FileAndFormat getOutputFileAndFormat(ControlProgram controlProgram, Class[] allowedSerializers,
                                                SerializeOutUnknownInteraction interaction,
                                                boolean internalForcePrompt,
                                                File internallySuggestedFile) {

        FileAndFormat fileAndFormat = null;
        boolean isTrueOverwrite = false;

        // Without a forced prompt the program's current file is reused; isTrueOverwrite stays
        // false on this path, so an existing file is replaced without the overwrite question.
        if (!internalForcePrompt && !interaction.forceFilePrompt())
            fileAndFormat = interaction.getCurrentFileAndFormat(controlProgram);
        if (fileAndFormat != null && fileAndFormat.file != null)
        {
            FileSerializer serializer = getSerializerForClass(fileAndFormat.fileSerializerClass);
            // If the current format can't write the program, any registered serializer that can is
            // used instead; only when none can does the dialog open.
            if (serializer == null || !serializer.canSerializeOut(controlProgram)) {
                serializer = getOutSerializer(controlProgram);
                if (serializer != null)
                    fileAndFormat.fileSerializerClass = serializer.getClass();
            }
            if (serializer == null) {
                List<FileFilterEx> filters = getAllowedSaveFileFilters(allowedSerializers);
                fileAndFormat = interaction.promptForOutFile(controlProgram, filters, internallySuggestedFile);
                // The dialog path counts as a true overwrite, so picking an existing file other
                // than the program's own asks before replacing it.
                isTrueOverwrite = true;
            }
        } else {
            List<FileFilterEx> filters = getAllowedSaveFileFilters(allowedSerializers);
            fileAndFormat = interaction.promptForOutFile(controlProgram, filters, internallySuggestedFile);

            // When the dialog gives no format it is inferred from the chosen file; it may stay
            // null, which ensureFileNameIsLegal rejects, leading to a re-prompt.
            if (fileAndFormat != null && fileAndFormat.fileSerializerClass == null) {
                FileSerializer fileSerializer = getOutSerializer(fileAndFormat.file, allowedSerializers, controlProgram);
                if (fileSerializer != null)
                    fileAndFormat.fileSerializerClass = fileSerializer.getClass();
            }
            isTrueOverwrite = true;
        }

        boolean isAllowedSerializer;
        if (fileAndFormat != null && fileAndFormat.file != null) {
            // The format the program was last saved in is accepted even when it is missing from
            // allowedSerializers.
            if (controlProgram.getLastFileSerializerClass() == fileAndFormat.fileSerializerClass)
                isAllowedSerializer = true;
            else
                isAllowedSerializer = isAllowedSerializer(allowedSerializers, fileAndFormat.fileSerializerClass);

            // Either an illegal name the user won't or can't correct, or a format outside the
            // allowed set, reopens the dialog with the current file suggested.
            if (!ensureFileNameIsLegal(fileAndFormat, interaction) || !isAllowedSerializer)
                return getOutputFileAndFormat(controlProgram, allowedSerializers, interaction, true, fileAndFormat.file);

            // Runs after the legality check, which may have replaced the file with a corrected
            // name lacking an extension, so the extension is restored here.
            ensureFileHasCorrectExtension(fileAndFormat);
            // An existing target whose stored info marks it locked by a lock-aware tool forces a
            // new name.
            if (attemptingToOverwriteLockedFile(fileAndFormat, interaction))
                return getOutputFileAndFormat(controlProgram, allowedSerializers, interaction, true, fileAndFormat.file);
            if (!ensureFileNameChangedIfLocked(controlProgram, fileAndFormat, interaction))
                return getOutputFileAndFormat(controlProgram, allowedSerializers, interaction, true, fileAndFormat.file);

            // changeLockState is called with false when the creator is one of the lock-aware
            // tools, or when no lock was requested and the program was modified by something other
            // than a PROPERTY_PAGE_CHANGE; an unmodified program or one whose modified type is a
            // property-page change, created elsewhere, keeps its state.
            boolean mustHaveToolsUnlockTheFile = doesCreatorSupportToolsLock(controlProgram.getCreatedBy());
            boolean isNotToolsLocked = controlProgram.getLockedState() != ControlProgram.LockedState.lockRequested;
            boolean notJustAnEditOrder = controlProgram.isModified() && controlProgram.getModifiedType() != Modifiable.PROPERTY_PAGE_CHANGE;
            boolean mustTouchlessUnlockTheFile = isNotToolsLocked && notJustAnEditOrder;
            boolean unlockFile = mustHaveToolsUnlockTheFile || mustTouchlessUnlockTheFile;
            if (unlockFile) {
                lockedControlProgramService.changeLockState(controlProgram, false);
            }

            if (fileAndFormat.file.exists()) {
                if (isTrueOverwrite) {
                    // Saving over the program's own file skips both the overwrite question and the
                    // read-only check below.
                    if (fileAndFormat.file.equals(controlProgram.getFile()))
                        return fileAndFormat; // return immediately

                    SerializeOutUnknownInteraction.OverwriteState state = interaction.shouldOverwrite(fileAndFormat.file);
                    if (state == SerializeOutUnknownInteraction.OverwriteState.Cancel)
                        return null;
                    if (state == SerializeOutUnknownInteraction.OverwriteState.DoNotOverwrite)
                        return getOutputFileAndFormat(controlProgram, allowedSerializers, interaction, true, fileAndFormat.file);
                }

                // Applies to plain saves too; a read-only target ends the save with a warning
                // instead of a re-prompt.
                if (!fileAndFormat.file.canWrite()) {
                    interaction.warnUserFileIsReadOnly(fileAndFormat.file);
                    return null;
                }
            }
            return fileAndFormat;
        }
        return null;
    }

    /**
     * Identity comparison of Class objects; a null class is never allowed.
     */
    private boolean isAllowedSerializer(Class[] allowedSerializers, Class serializerInQuestion) {
        if (serializerInQuestion == null)
            return false;
        for (int j = 0; j < allowedSerializers.length; j++) {
            Class allowedSerializer = allowedSerializers[j];
            if (serializerInQuestion == allowedSerializer)
                return true;
        }
        return false;
    }

    /**
     * Reads the existing target as a signed zip to learn whether a lock-aware tool left it locked.
     * Returns false when the file is absent, has no info entry, was not last edited by such a tool
     * or has no lock element, and also when any exception occurs while reading, since the catch
     * only prints it.
     */
    private boolean attemptingToOverwriteLockedFile(FileAndFormat fileAndFormat, SerializeOutUnknownInteraction serializeInteraction) {
        if (!fileAndFormat.file.exists())
            return false;
        File file = fileAndFormat.file;

        boolean overwritingLockedFile = false;

        try {
            SAXBuilder builder = new SAXBuilder();
            // the file comes from disk, so do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            // Signature problems go to a throwaway error interaction and don't stop the lock
            // check.
            SerializeErrorInteraction interaction = new MyErrorInteraction();
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            DataInputter dataInputter;
            MySignedZipStreamInputterInteraction inputterInteraction = new MySignedZipStreamInputterInteraction(interaction);
            dataInputter = new SignedZipStreamDataInputter(zipInputStream, inputterInteraction);

            // The info entry is looked up under source/ first, then at the archive root.
            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("source/info.xml");
            if (entryInputStreamInfo == null)
                entryInputStreamInfo = dataInputter.getInputStream("info.xml");
            if (entryInputStreamInfo == null) {
                overwritingLockedFile = false;  // quiet exit
            } else {
                Document doc = builder.build(entryInputStreamInfo.inputStream);
                Element root = doc.getRootElement();

                Element isLockedElement = root.getChild("is-locked-from-user");
                Element lastSavedFileNameElement = root.getChild("last-saved-file-name");
                Element lastEditedByElement = root.getChild("last-edited-by");
                // A missing last-edited-by element makes this line throw, which the catch turns
                // into a false result.
                String lastEditedBy = lastEditedByElement.getAttributeValue("value");

                if (!doesCreatorSupportToolsLock(lastEditedBy) || isLockedElement == null)
                    overwritingLockedFile = false; // then no tool that supports locking has touched the file
                else {
                    boolean isLocked = JDomUtility.getAttributeAsBoolean(isLockedElement, "value", false);
                    String lastSavedFileName = lastSavedFileNameElement.getAttributeValue("value");
                    // Case-insensitive: saving to "line1" with any extension over a file whose
                    // recorded name differs only in letter case counts as an unchanged name and
                    // triggers the warning.
                    boolean userHasNotChangedFileName = fileAndFormat.file.getName().equalsIgnoreCase(lastSavedFileName);

                    if (isLocked && userHasNotChangedFileName)
                        serializeInteraction.warnUserFileIsLockedAndMustBeRenamed(fileAndFormat.file);
                    // The result is the lock flag whether or not the name changed and whatever the
                    // warning returned, so any locked target sends the caller back to the dialog.
                    overwritingLockedFile = isLocked;
                }
            }
            zipInputStream.close();
            bufferedInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return overwritingLockedFile;
    }

    /**
     * Receives signature callbacks from the zip inputter, sets its flags and forwards error
     * holders to the wrapped interaction.
     */
    private class MySignedZipStreamInputterInteraction extends LogicBuilderInputterInteraction {
        boolean signatureNotFound = false;
        boolean invalidSignature = false;
        SerializeErrorInteraction interaction;

        public MySignedZipStreamInputterInteraction(SerializeErrorInteraction interaction) {
            this.interaction = interaction;
        }

        public void noSignaturesFound() {
            signatureNotFound = true;
            interaction.reportSerializationError(new SignatureDoesNotExistErrorHolder());
        }

        public void signatureMismatch(String entryName) {
            invalidSignature = true;
            // Reuses a mismatch holder already reported so entries gather in one error; with
            // MyErrorInteraction getErrorHolder always returns null, so there each mismatch
            // creates and reports a new holder.
            SignatureMismatchErrorHolder error = (SignatureMismatchErrorHolder) interaction.getErrorHolder("native-signature-mismatch");
            if (error == null) {
                error = new SignatureMismatchErrorHolder();
                interaction.reportSerializationError(error);
            }
            error.addInvalidEntry(entryName);
        }
    }

    /**
     * Minimal sink for the lock probe: it only remembers that some error arrived and reports that
     * as fatal, with no stored holders or language info.
     */
    private class MyErrorInteraction implements SerializeErrorInteraction {
        boolean hasErrors = false;

        public void notifySerializationStarted(String informationAboutSerialization) {
        }

        public void reportSerializationError(ErrorHolder errorHolder) {
            hasErrors = true;
        }

        public ErrorHolder getErrorHolder(String errorId) {
            return null;
        }

        public LanguageInfo getLanguageInfo() {
            return null;
        }

        public void notifySerializationComplete(ControlProgram controlProgram) {
        }

        public boolean hasFatalErrors() {
            return hasErrors;
        }
    }

    /**
     * True means the chosen name may be used. The interaction decides only when the program was
     * locked when opened, has an original file, the chosen name equals that file's name ignoring
     * case, and the last editor is a lock-aware tool; every other case passes.
     */
    private boolean ensureFileNameChangedIfLocked(ControlProgram controlProgram, FileAndFormat fileAndFormat, SerializeOutUnknownInteraction interaction) {
        if (!controlProgram.wasLockedWhenOpened() || controlProgram.getFileWhenOriginallyOpened() == null)
            return true;

        boolean fileNamesMatchIgnoringCaseThatWasOpenAndTheOneThatIsTryingToBeSaved
                = controlProgram.getFileWhenOriginallyOpened().getName().equalsIgnoreCase(fileAndFormat.file.getName());

        if (!fileNamesMatchIgnoringCaseThatWasOpenAndTheOneThatIsTryingToBeSaved)
            return true;

        if (!doesCreatorSupportToolsLock(controlProgram.getLastEditedBy()))
            return true;

        return interaction.warnUserFileIsLockedAndMustBeRenamed(fileAndFormat.file);
    }

    /**
     * True when the name without extension is legal, possibly after correction. A silent
     * auto-correct is tried first and kept only if the result is legal; otherwise the user is
     * asked, and on yes the correction is applied even if still illegal, returning false in that
     * case so the caller re-prompts. A missing serializer gives false.
     */
    private boolean ensureFileNameIsLegal(FileAndFormat fileAndFormat, SerializeOutUnknownInteraction interaction) {
        FileSerializer serializer = getSerializerForClass(fileAndFormat.fileSerializerClass);
        if (serializer == null)
            return false;

        String fileNameWithoutExtension = Utility.getFileNameMinusExtension(fileAndFormat.file.getName());
        LanguageInfo languageInfo = interaction.getLanguageInfo();
        String reason = serializer.getReasonFileNameIsIllegal(languageInfo, fileNameWithoutExtension);
        if (reason == null)
            return true;

        boolean canAutoCorrect = interaction.shouldAutoCorrectFileName();
        if (canAutoCorrect) {
            String name = serializer.correctIllegalFileName(fileNameWithoutExtension);
            reason = serializer.getReasonFileNameIsIllegal(languageInfo, name);
            if (reason == null) {
                // The new file keeps the parent directory but has no extension;
                // getOutputFileAndFormat adds it right after.
                fileAndFormat.file = new File(fileAndFormat.file.getParentFile(), name);
                return true;
            }
        }


        if (interaction.warnUserFileNameIsIllegalWithAutoCorrect(fileNameWithoutExtension, reason)) {
            String name = serializer.correctIllegalFileName(fileNameWithoutExtension);
            reason = serializer.getReasonFileNameIsIllegal(languageInfo, name);
            fileAndFormat.file = new File(fileAndFormat.file.getParentFile(), name);
            // The file now carries the corrected name either way; the return value says whether
            // that name is legal.
            return reason == null;
        }

        return false;
    }

    /**
     * Uses the static lock service, so initialize must have run. Acts only for a program locked
     * from the user whose current file name differs from its last saved name, and only when the
     * last editor is a lock-aware tool; the comparison is case-sensitive, so a rename that only
     * changes letter case counts.
     */
    public static void clearUserLockIfFileHasBeenRenamedInOS(ControlProgram controlProgram, Foundation.ApplicationContext applicationContext) {
        if (!controlProgram.isLockedFromUser())
            return;
        if (controlProgram.getFile() == null)
            return;
        if (controlProgram.getLastSavedFileName() == null)
            return;
        if (controlProgram.getFile().getName().equals(controlProgram.getLastSavedFileName()))
            return;

        if (doesCreatorSupportToolsLock(controlProgram.getLastEditedBy()))
            lockedControlProgramService.changeLockState(controlProgram, false);
    }

    /**
     * True only for a program locked from the user whose last editor is a lock-aware tool, the
     * same condition under which clearUserLockIfFileHasBeenRenamedInOS changes the lock state
     * after a rename.
     */
    public static boolean renameToUnlock(ControlProgram controlProgram) {
        if (!controlProgram.isLockedFromUser())
            return false;
        return doesCreatorSupportToolsLock(controlProgram.getLastEditedBy());
    }

    /**
     * A file is a symbol if the symbol serializer reads it, or if the Xeikon serializer reads it
     * and its name ends in ".sym" in any letter case.
     */
    public boolean isSymbol(File file) {
        FileSerializer serializer = getInSerializer(file);
        if (serializer == null)
            return false;
        else if (serializer.getClass() == SymbolSerializer.class)
            return true;
        else if (serializer.getClass() == XeikonSerializer.class)
            return file.getName().toLowerCase().endsWith(".sym");
        else
            return false;

    }

    /**
     * Exact, case-sensitive match on the two tool names; null gives false.
     */
    private static boolean doesCreatorSupportToolsLock(String createdBy) {
        return "CcnAutoDiscover".equals(createdBy) || "OpenUpdate".equals(createdBy);
    }

    public static boolean isEncryptedFileFormat(ControlProgram controlProgram) {
        return controlProgram.getFormatVersion() == FormatVersion.WithPermissions;
    }

    /**
     * When the RequiresPermissions feature is supported the argument is overridden and the
     * permissions format is always set.
     */
    public void setEncryptedFileFormat(ControlProgram controlProgram, boolean withPermissions) {
        if (Feature.RequiresPermissions.isSupported())
            withPermissions = true;

        if (withPermissions)
            controlProgram.setFormatVersion(FormatVersion.WithPermissions);
        else
            controlProgram.setFormatVersion(FormatVersion.WithoutPermissions);
        // Observers are notified on every call, even when the version did not change.
        notifyObserversOfChange(controlProgram.getFormatVersion());
    }

    public interface SerializationFormatObserver {
        public void formatChanged(FormatVersion newFormatVersion);
    }

    /**
     * Read-only view over the live list, so later registrations show through while callers cannot
     * add or remove.
     */
    public List<FileSerializer> getAllFileSerializers() {
        return Collections.unmodifiableList(allFileSerializers);
    }
}
