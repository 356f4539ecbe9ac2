/*
 * Exposes a single control program to translation tools through the SymbolLocalizer interface.
 * Incoming symbol bytes are written to a temporary file and opened through LogicRendererUtility.
 * Outgoing bytes come from saving the program uncompiled to a temporary file and reading it back.
 * Listing, inserting and pruning translations each build a fresh
 * InternationalizedResourceAssistant over the current program, with this object acting as its
 * editor interaction. The controlProgram field is the shared state, so setSymbolBytes or
 * setControlProgram must run before the methods that use it. The inner classes adapt the localized
 * string manager and string info types to the assistant's interfaces.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.InternationalizedResourceAssistant;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.salamander.api.equipmentbuilder.LocalizedStringInfo;
import com.callazo.salamander.api.equipmentbuilder.LocalizedStringManager;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;
import com.callazo.salamander.api.utility.StringUtility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Implementation of <code>SymbolLocalizer</code> interface that supports language translation on a Logicbuilder
 * control program.
 */
public class LogicSymbolLocalizer implements SymbolLocalizer, EditorInteraction {

    /**
     * Performs the temporary-file open and save used by setSymbolBytes and getSymbolBytes.
     */
    private LogicRendererUtility logicRendererUtility;
    private InternationalizationLord internationalizationLord;
    private ServiceDirector serviceDirector;
    private SerializationContext serializationContext;
    /**
     * Provides the end user name recorded as last editor when the program is serialized out.
     */
    private Foundation.ApplicationContext applicationContext;
    /**
     * Program that every localization method works on; null until setControlProgram or a
     * successful setSymbolBytes assigns it.
     */
    private ControlProgram controlProgram;


    public LogicSymbolLocalizer(LogicRendererUtility logicRendererUtility,
                                InternationalizationLord internationalizationLord,
                                ServiceDirector serviceDirector,
                                SerializationContext serializationContext,
                                Foundation.ApplicationContext applicationContext) {

        this.logicRendererUtility = logicRendererUtility;
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
        this.serializationContext = serializationContext;
        this.applicationContext = applicationContext;
    }

    public void setControlProgram(ControlProgram controlProgram) { this.controlProgram = controlProgram; }
    public ControlProgram getControlProgram() { return controlProgram; }

    /**
     * Adapts a LocalizedStringManager for the assistant: each lookup returns null when the manager
     * has no entry, and otherwise wraps the found info.
     */
    public class LocalizedStringManagerInternationalizedStringManager
                            implements InternationalizedResourceAssistant.InternationalizedStringManager {
        LocalizedStringManager stringManager;

        public LocalizedStringManagerInternationalizedStringManager(LocalizedStringManager stringManager) {
            this.stringManager = stringManager;
        }

        @Override
        public InternationalizedResourceAssistant.StringInfo getStringInfo(String englishValue) {
            LocalizedStringInfo info = stringManager.getStringInfo(englishValue);
            if (info == null)
                return null;
            return new MyLocalizedStringInfo(info);
        }

        @Override
        public InternationalizedResourceAssistant.StringInfo getStringInfoFromKey(String key) {
            LocalizedStringInfo info = stringManager.getStringInfoFromKey(key);
            if (info == null)
                return null;
            return new MyLocalizedStringInfo(info);
        }

        @Override
        public List<Locale> getSupportedLocales() {
            return stringManager.getSupportedLocales();
        }

    }

    /**
     * Adapts one LocalizedStringInfo; the manager's generated resource key serves as the
     * assistant's resource key.
     */
    public class MyLocalizedStringInfo implements InternationalizedResourceAssistant.StringInfo {
        private LocalizedStringInfo localizedStringInfo;

        public MyLocalizedStringInfo(LocalizedStringInfo localizedStringInfo) {
            this.localizedStringInfo = localizedStringInfo;
        }

        @Override
        public String getResourceKey() {
            return localizedStringInfo.getGeneratedResourceKey();
        }

        @Override
        public String getLocalizedText(Locale locale) {
            return localizedStringInfo.getLocalizedText(locale);
        }

    }


    /**
     * Replaces the current program with one read from symbolBytes. If opening throws, the trace is
     * printed and the previous program is kept; if opening returns null, the field becomes null.
     * The temporary file is deleted in all cases.
     */
    public void setSymbolBytes(byte[] symbolBytes) {
        File temporaryFile = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            temporaryFile = File.createTempFile("sym-localizer-in-", ".logicsymbol");

            fileOutputStream = new FileOutputStream(temporaryFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(symbolBytes);

            // Closing before the open call flushes every byte to disk. Setting the buffered stream
            // to null stops the finally block from closing it again on the normal path.
            bufferedOutputStream.close();
            bufferedOutputStream = null;
            fileOutputStream.close();
            fileOutputStream.close();

            controlProgram = logicRendererUtility.openControlProgram(temporaryFile, serializationContext);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These quiet closes release the streams when an exception interrupts writing.
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(bufferedOutputStream);

            if (temporaryFile != null) {
                temporaryFile.delete();
            }
        }
    }

    /**
     * Saves the current program uncompiled, with the end user as last editor, and returns the
     * file's bytes. Returns null if the save reports fatal errors or anything throws.
     */
    public byte[] getSymbolBytes() {
        byte[] fileBytes = null;
        File temporaryFile = null;
        try {
            temporaryFile = File.createTempFile("sym-localizer-out", ".logicsymbol");

            if (logicRendererUtility.saveToNativeFormatWithoutCompile(controlProgram, temporaryFile, applicationContext.getEndUserName())) {
                fileBytes = readFileAsByteArray(temporaryFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (temporaryFile != null) {
                temporaryFile.delete();
            }
        }

        return fileBytes;
    }

    /**
     * Copies the whole file into memory through StringUtility.bufferedRead; the streams are closed
     * only after the copy completes.
     */
    private byte[] readFileAsByteArray(File file) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileInputStream fileInputStream = new FileInputStream(file);

        StringUtility.bufferedRead(fileInputStream, outputStream);

        byte[] fileBytes = outputStream.toByteArray();

        fileInputStream.close();
        outputStream.close();

        return fileBytes;
    }

    /**
     * Collects the program's translatable strings through a new assistant bound to the current
     * program.
     */
    public Collection<String> getLocalizableText() throws Exception {
        InternationalizedResourceAssistant ira = new InternationalizedResourceAssistant(controlProgram,
                                                                                        serviceDirector, this);

        return ira.getLocalizableText();
    }

    public void insertLocalizedText(LocalizedStringManager stringManager) throws Exception {
        InternationalizedResourceAssistant ira = new InternationalizedResourceAssistant(controlProgram,
                                                                                        serviceDirector, this);

        // The manager is wrapped so the assistant can read keys and per-locale text in its own
        // types.
        ira.insertLocalizedText(new LocalizedStringManagerInternationalizedStringManager(stringManager));
    }

    /**
     * Repaint requests are ignored; there is nothing to display.
     * @param dirtyRegion       What has become dirty
     */
    @Override
    public void needsRepainting(DirtyRegion dirtyRegion) {}

    /**
     * Notifications that an element attribute has stopped editing are ignored.
     * @param dirtyRegion       What has become dirty
     */
    @Override
    public void editingStopped(DirtyRegion dirtyRegion) {}

    /**
     * Removes the translation-assist resource, loads the resources for locale, then has the
     * assistant strip every other language. The removal runs outside the try, so a failure there
     * propagates, while failures in loading or stripping are only printed.
     */
    public void removeAllButOneLanguage(Locale locale) {

        removeTranslationProperties();

        try {
            internationalizationLord.getResourceLord().loadLocaleResources(locale);

            InternationalizedResourceAssistant ira =
                new InternationalizedResourceAssistant(controlProgram, serviceDirector, this);

            ira.removeAllButOneLanguage(locale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTranslationProperties() {
        // Drops the stored translation-assist properties from the program's resources by their
        // fixed path.
        controlProgram.getResourceDirector().removeResource("addon/system/translationAssistProperties");
    }
}
