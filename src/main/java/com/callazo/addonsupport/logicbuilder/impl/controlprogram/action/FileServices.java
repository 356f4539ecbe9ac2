/*
 * Creates, opens, saves and closes control programs for add-ons, fetching platform services from
 * the ServiceDirector on each call. Open and save both use the NativeCompiledSerializer obtained
 * from FileSerializationService, together with an interaction object from the
 * SerializeInteractionFactory that collects errors. After the serializer returns, any fatal error
 * becomes an IOException whose message joins the error texts in the current application locale.
 * Newly created and opened programs are registered as the current program with the
 * ControlProgramViewInfoLord.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.CloseInteractionForAddOns;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.interactions.SerializeInteractionFactory;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.PermissionsMarkerHolder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileServices implements ControlProgramFileServices {
    @NotNull
    private ServiceDirector serviceDirector;
    @NotNull
    private InternationalizationLord internationalizationLord;
    @NotNull
    private PermissionsMarkerHolder permissionsMarkerHolder;
    @NotNull
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    @NotNull
    private SerializeInteractionFactory serializeInteractionFactory;

    public FileServices(@NotNull ServiceDirector serviceDirector,
                        @NotNull InternationalizationLord internationalizationLord,
                        @NotNull PermissionsMarkerHolder permissionsMarkerHolder,
                        @NotNull ControlProgramViewInfoLord controlProgramViewInfoLord,
                        @NotNull SerializeInteractionFactory serializeInteractionFactory) {
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
        this.permissionsMarkerHolder = permissionsMarkerHolder;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serializeInteractionFactory = serializeInteractionFactory;
    }

    @NotNull
    public ControlProgram createNew() {
        // The last argument is the template marker from the permissions holder passed in at
        // construction; the language info is read at call time rather than stored.
        NewService newService = serviceDirector.getService(NewService.class);
        ControlProgram controlProgram = newService.createNewControlProgram(internationalizationLord,
                internationalizationLord.getCurrentApplicationLanguageInfo(),
                false,
                permissionsMarkerHolder.getTemplateMarker());
        setCurrentControlProgram(controlProgram);
        return controlProgram;
    }

    /**
     * A null program is skipped rather than registered, and the caller still receives whatever the
     * service or serializer returned.
     */
    private void setCurrentControlProgram(ControlProgram controlProgram) {
        if (controlProgram != null) {
            // Register the control program
            controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        }
    }


    @NotNull
    public ControlProgram open(File file) throws IOException {
        NativeCompiledSerializer serializer = getFileSerializer();
        NativeSerializer.NativeInSerializerInteraction openInteraction = serializeInteractionFactory.createOpenInteraction();
        ControlProgram controlProgram = serializer.serializeInSpecificFile(file, true, openInteraction, internationalizationLord, SerializationContext.EndUser);
        // The cast requires the factory's open interaction to be a BasicSerializeErrorInteraction,
        // or a ClassCastException is thrown. The check runs before registration, so a program with
        // fatal errors is never made current and the caller gets an IOException instead.
        reportInteractionErrors((BasicSerializeErrorInteraction) openInteraction);

        setCurrentControlProgram(controlProgram);
        return controlProgram;
    }

    /**
     * Only hasFatalErrors decides whether to throw; when it does, the message is built from the
     * full list that getErrors returns, with no filtering to fatal entries.
     */
    private void reportInteractionErrors(BasicSerializeErrorInteraction errorInteraction) throws IOException {
        if (errorInteraction.hasFatalErrors()) {
            throw new IOException(generateErrorMessage(errorInteraction.getErrors()));
        }
    }

    private String generateErrorMessage(ErrorList errors) {
        Locale locale = internationalizationLord.getCurrentApplicationLanguageInfo().getLocale();

        // Each error is rendered in the application's current locale and the texts are joined with
        // a comma and a space; for example, two errors reading "Missing block" and "Bad link" give
        // "Missing block, Bad link".
        return errors.asList()
                .stream()
                .map(errorHolder -> errorHolder.getMessage(locale))
                .collect(Collectors.joining(", "));
    }

    /**
     * Looked up from the service director on every call with no caching, so each open or save uses
     * whatever serializer is registered at that moment.
     */
    private NativeCompiledSerializer getFileSerializer() {
        FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        return fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
    }

    @Override
    public void save(@NotNull ControlProgramImpl controlProgram) throws IOException {
        File file = controlProgram.getFile();
        // Checked before any interaction or serializer is created, so a program that has no file
        // set fails without serializing anything.
        if (null == file) {
            throw new IOException("This Control Program has not been saved yet and has no file specified.");
        }
        saveInternal(controlProgram, file);
    }

    @Override
    public void save(@NotNull ControlProgramImpl controlProgram, @NotNull File file) throws IOException {
        saveInternal(controlProgram, file);
    }

    public void saveInternal(@NotNull ControlProgramImpl controlProgram, @Nullable File file) throws IOException {
        // The save interaction is built for the same foundation program being written; fatal
        // errors are checked only after serializeOutToSpecificFile returns, with the same cast
        // requirement as in open.
        NativeSerializer.NativeOutFileSerializerInteraction saveInteraction = serializeInteractionFactory.createSaveInteraction(controlProgram.getControlProgram());
        NativeCompiledSerializer outSerializer = getFileSerializer();
        outSerializer.serializeOutToSpecificFile(file, controlProgram.getControlProgram(), saveInteraction, internationalizationLord, "End User");
        reportInteractionErrors((BasicSerializeErrorInteraction) saveInteraction);
    }

    @Override
    public void close(@NotNull ControlProgramImpl controlProgram) {
        // The service is fetched per call and given a fresh CloseInteractionForAddOns each time,
        // along with the wrapped foundation program.
        CloseControlProgramService closeControlProgramService = serviceDirector.getService(CloseControlProgramService.class);
        closeControlProgramService.close(controlProgram.getControlProgram(),
                new CloseInteractionForAddOns(),
                null,
                internationalizationLord);
    }

    @Override
    public boolean equals(Object that) {
        // Reflective equality compares all five collaborator fields using their own equals, so two
        // instances are equal only when built from equal collaborators; hashCode below uses the
        // same fields and stays consistent with it.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
