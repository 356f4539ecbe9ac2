/*
 * Opens and saves control programs by fetching serializers from the service director and giving
 * each one an interaction object that collects errors in the current application language. A file
 * of unknown format is handed to the file serialization service, which may choose among the
 * native, native compiled and Xeikon serializers. A raw stream is copied to a temporary file for
 * the native compiled serializer, while an Eikon stream is deserialized from memory by the Xeikon
 * serializer. Both save methods first correct the file extension, then write, and report success
 * as the absence of fatal errors. The constructor sets the language and service sources once, and
 * every method reads them.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.salamander.api.logic.SalEquipmentException;
import com.callazo.salamander.api.utility.StringUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Utility functions used by logic renderer clients
 */
public class LogicRendererUtility {

    /**
     * Supplies the current application language info passed to every interaction and serializer,
     * and the locale used to render the first error message when opening fails.
     */
    private InternationalizationLord internationalizationLord;
    /**
     * Looks up the file serialization, buffer serialization, lock and value-set services by class
     * on each call.
     */
    private ServiceDirector serviceDirector;

    public LogicRendererUtility(InternationalizationLord internationalizationLord, ServiceDirector serviceDirector) {
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;
    }

    /**
     * Opens a file whose format is detected by the file serialization service. Throws
     * SalEquipmentException carrying the first collected error's message when any fatal error was
     * recorded; otherwise returns whatever the service produced, which may be null.
     */
    public ControlProgram openControlProgram(File fileToOpen, SerializationContext serializationContext)
    throws SalEquipmentException {
        EquipmentBuilderSerializeInUnknownInteraction unknownInteraction =
            new EquipmentBuilderSerializeInUnknownInteraction(fileToOpen,
                internationalizationLord.getCurrentApplicationLanguageInfo());

        // Only these three serializer classes are offered to the service for format detection.
        Class[] allowedSerializers = {NativeSerializer.class, NativeCompiledSerializer.class, XeikonSerializer.class};

        ControlProgram controlProgram = serviceDirector.getService(FileSerializationService.class).
                                            serializeInUnknownFileType(allowedSerializers,
                                                internationalizationLord.getCurrentApplicationLanguageInfo(), false,
                                                unknownInteraction, internationalizationLord, serializationContext);

        // Errors are gathered in the interaction's list rather than thrown, so they are checked
        // here. This check comes before the null test, so a fatal error raises an exception even
        // when a program was returned.
        if (unknownInteraction.getErrorList().hasFatalErrors()) {
            throw new SalEquipmentException(unknownInteraction.getErrorList().get(0).
                getMessage(internationalizationLord.getCurrentApplicationLanguageInfo().getLocale()));
        }

        if (controlProgram == null) {
            return null;
        }

        return controlProgram;
    }


    /**
     * The whole stream is read into memory and written to a temporary .logicsymbol file, because
     * the native compiled serializer is called with a File here. Any exception is printed and
     * turns into a null result.
     */
    public ControlProgram openControlProgram(InputStream equipmentInputStream, SerializationContext serializationContext) {
        ControlProgram resultControlProgram;

        try {
            byte[] buffer = StringUtility.getBytesFromInputStream(equipmentInputStream);

            File file = File.createTempFile("deleteme", ".logicsymbol");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buffer);
            // The stream is closed before deserializing so that every written byte is in the file
            // when the serializer reads it.
            fileOutputStream.close();

            NativeCompiledSerializer serializer = serviceDirector.
                getService(FileSerializationService.class).
                getSerializerForClass(NativeCompiledSerializer.class);

            ErrorList errorList = new ErrorList();
            // The interaction records deserialization problems into errorList instead of throwing
            // them.
            EquipmentBuilderSerializeInFileInteraction serializeInteraction =
                new EquipmentBuilderSerializeInFileInteraction(internationalizationLord.getCurrentApplicationLanguageInfo(), errorList);

            resultControlProgram = serializer.serializeInSpecificFile(file, false, serializeInteraction, internationalizationLord, serializationContext);

            file.delete();

            return resultControlProgram;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads an Eikon stream fully into memory and deserializes it from the buffer with the Xeikon
     * serializer; equipmentFileName is passed along with the bytes. Returns null on fatal errors,
     * on a null program or on any exception, which is printed.
     */
    public ControlProgram openEikonInputStream(InputStream eiwInputStream, String equipmentFileName) {
        try {
            byte[] eiwBuffer = StringUtility.getBytesFromInputStream(eiwInputStream);

            ErrorList errorList = new ErrorList();
            EquipmentBuilderSerializeInBufferInteraction equipmentBuilderSerializeInBufferInteraction =
                new EquipmentBuilderSerializeInBufferInteraction(internationalizationLord.getCurrentApplicationLanguageInfo(), errorList);

            XeikonSerializer xeikonSerializer = serviceDirector.
                getService(BufferSerializationService.class).
                getSerializerForClass(XeikonSerializer.class);

            ControlProgram controlProgram = xeikonSerializer.serializeInFromBuffer(eiwBuffer,
                                                    equipmentFileName,
                                                    false,
                                                    equipmentBuilderSerializeInBufferInteraction,
                                                    internationalizationLord,
                                                    internationalizationLord.getCurrentApplicationLanguageInfo());
            // Fatal errors take precedence: the result is dropped even if the serializer produced
            // a program.
            if (errorList.hasFatalErrors()) {
                return null;
            }

            if (controlProgram != null) {
                return controlProgram;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the program in native compiled form, recording lastEditedBy as the last editor.
     * Returns true unless the interaction recorded a fatal error while writing.
     */
    public boolean saveToNativeCompiledFormat(ControlProgram controlProgram, File destinationFile, String lastEditedBy) {

        SerializeOutNativeFileInteraction nativeOutSerializerInteraction =
            new SerializeOutNativeFileInteraction(controlProgram,
                internationalizationLord.getCurrentApplicationLanguageInfo());

        NativeCompiledSerializer nativeCompiledSerializer = serviceDirector.
            getService(FileSerializationService.class).getSerializerForClass(NativeCompiledSerializer.class);

        // The corrected File is written to; the caller's own File reference is not changed by this
        // reassignment.
        destinationFile = nativeCompiledSerializer.ensureFileHasCorrectExtensionAndCase(destinationFile);

        nativeCompiledSerializer.serializeOutToSpecificFile(destinationFile,
                                                       controlProgram,
                                                       nativeOutSerializerInteraction,
                                                       internationalizationLord, lastEditedBy);

        return !nativeOutSerializerInteraction.hasFatalErrors();
    }

    /**
     * Writes the program through the native serializer instead of the native compiled one;
     * extension handling and the success rule match saveToNativeCompiledFormat.
     */
    public boolean saveToNativeFormatWithoutCompile(ControlProgram controlProgram, File destinationFile, String lastEditedBy) {

        SerializeOutNativeFileInteraction nativeOutSerializerInteraction =
            new SerializeOutNativeFileInteraction(controlProgram,
                internationalizationLord.getCurrentApplicationLanguageInfo());

        NativeSerializer serializer = serviceDirector.
            getService(FileSerializationService.class).getSerializerForClass(NativeSerializer.class);

        destinationFile = serializer.ensureFileHasCorrectExtensionAndCase(destinationFile);

        serializer.serializeOutToSpecificFile(destinationFile,
                                                       controlProgram,
                                                       nativeOutSerializerInteraction,
                                                       internationalizationLord, lastEditedBy);

        return !nativeOutSerializerInteraction.hasFatalErrors();
    }

    /**
     * Set the control program metric flag, lock flag and set an alternate icon and set the created by and last edited by fields.
     */
    public void setupControlProgram(ControlProgram controlProgram, boolean isMetric, String alternateIcon, String createdBy) {
        // A null program is ignored, so none of the services below are called.
        if (controlProgram == null) {
            return;
        }

        LockedControlProgramService lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
        // Passing true puts the program into the locked state.
        lockedControlProgramService.changeLockState(controlProgram, true);

        // set units
        ValueSetService valueSetService = serviceDirector.getService(ValueSetService.class);
        // The metric choice is applied to the program's default value set.
        valueSetService.setMetricForDefaultValueSet(controlProgram, isMetric, internationalizationLord.getCurrentApplicationLanguageInfo());

        controlProgram.setCreatedBy(createdBy);
        // A newly set up program has the same creator and last editor.
        controlProgram.setLastEditedBy(createdBy);

        // The icon is looked up from the alternateIcon name before it is stored on the program.
        EquipmentIconUtility.EquipmentIcon equipmentIcon =  EquipmentIconUtility.getEquipmentIcon(alternateIcon);
        controlProgram.setAlternateEquipmentIcon(equipmentIcon);
    }
}
