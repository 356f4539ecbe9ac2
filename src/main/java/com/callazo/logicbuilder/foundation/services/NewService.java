/*
 * Creates new control programs, sets them up and registers them with the control program lord. The
 * untitled entry point builds a localized title from a static counter and assigns a sales channel,
 * while the titled entry point does neither. Both share one private builder, which sets the
 * marker, title, metric flag, format version, equipment classification, user names and serializer
 * class. The builder then adds the program to the lord, runs the microblock fixers, passes each
 * source fixer to the program, and finally announces the program as opened.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.fixers.microblockfixer.FixRunner;
import com.callazo.logicbuilder.foundation.fixers.sourcefixer.SourceFixer;
import com.callazo.logicbuilder.foundation.fixers.sourcefixer.SourceFixerRunner;

import java.text.MessageFormat;
import java.util.List;

public class NewService {
    /**
     * This counter is shared by every instance and advances once per untitled program, so the
     * first one gets 1, the next 2, and so on.
     */
    private static int untitled = 1;
    private ControlProgramLord controlProgramLord;
    private Foundation.ApplicationContext applicationContext;
    private DefaultFormatVersion defaultFormatVersion;
    private SetSalesChannelService setSalesChannelService;

    public NewService(ControlProgramLord controlProgramLord, Foundation.ApplicationContext applicationContext,
                      DefaultFormatVersion defaultFormatVersion, SetSalesChannelService setSalesChannelService) {
        this.controlProgramLord = controlProgramLord;
        this.applicationContext = applicationContext;
        this.defaultFormatVersion = defaultFormatVersion;
        this.setSalesChannelService = setSalesChannelService;
    }

    public ControlProgram createNewControlProgram(LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, boolean isMetric, TemplateMarker templateMarker) {
        FormatVersion formatVersion = defaultFormatVersion.getFormatVersion();
        String pattern = languageInfo.getText("Untitled_0");
        // The counter becomes argument 0 of the localized pattern.
        String[] arguments = new String[]{Integer.toString(untitled)};
        String title = MessageFormat.format(pattern, (Object[]) arguments);
        // The number is used up before the program is built, so a failure during creation still
        // skips it.
        untitled++;
        ControlProgram controlProgram = createNewControlProgram(title, languageLocaleCorrelator, languageInfo, isMetric, templateMarker, formatVersion);
        // Only untitled programs get a sales channel here.
        setSalesChannelService.setSalesChannel(controlProgram);
        return controlProgram;
    }


    public ControlProgram createNewControlProgram(String title, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, boolean isMetric,
                                                  TemplateMarker templateMarker) {
        // Programs created with this overload use the default format version, but they do not
        // advance the counter and get no sales channel.
        FormatVersion formatVersion = defaultFormatVersion.getFormatVersion();
        return createNewControlProgram(title, languageLocaleCorrelator, languageInfo, isMetric, templateMarker, formatVersion);
    }

    private ControlProgram createNewControlProgram(String title, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo, boolean isMetric,
                                                   TemplateMarker templateMarker, FormatVersion formatVersion) {
        ControlProgram controlProgram = new ControlProgram(controlProgramLord, languageLocaleCorrelator, languageInfo);
        controlProgram.setMarker(templateMarker.getMarkerInstance(controlProgram));
        controlProgram.setTitle(title);
        controlProgram.getValueSetLord().getDefaultValueSetIdentifier().setMetric(isMetric);
        // When the permissions feature is supported, WithPermissions wins. Otherwise, a product
        // without permission editing forces WithoutPermissions, and any other case keeps the
        // version that was passed in.
        if (Feature.RequiresPermissions.isSupported()) {
            formatVersion = FormatVersion.WithPermissions;
        } else {
            if (!CJProduct.doesSupportEditingPermissions()) {
                formatVersion = FormatVersion.WithoutPermissions;
            }
        }
        controlProgram.setFormatVersion(formatVersion);

        // With no licensed classification, none is set. Otherwise the application default is used
        // if it is licensed, and the first licensed classification if it is not.
        List<EquipmentClassification> equipmentClassifications = EquipmentClassification.getAll(getLicensedEquipmentClassifications());
        if (!equipmentClassifications.isEmpty()) {
            if (equipmentClassifications.contains(applicationContext.getDefaultEquipmentClassification())) {
                controlProgram.setEquipmentClassification(applicationContext.getDefaultEquipmentClassification());
            } else {
                controlProgram.setEquipmentClassification(equipmentClassifications.get(0));
            }
        }

        controlProgram.setCreatedBy(applicationContext.getEndUserName());
        controlProgram.setLastEditedBy(applicationContext.getEndUserName());
        // The serializer class depends on the final format version, so it must be chosen after the
        // override above.
        controlProgram.setLastFileSerializerClass(applicationContext.getDefaultFileSerializerClass(formatVersion));
        // The program is registered before the fixers run, and the opened notification is sent
        // last, after the fixing is done.
        controlProgramLord.addControlProgram(controlProgram);
        FixRunner.create().fix(controlProgram);
        // Each source fixer the runner lists is passed to applySourceFixer on the new program.
        markSourceFixersAsApplied(controlProgram);
        controlProgramLord.notifyControlProgramOpened(controlProgram);
        return controlProgram;
    }

    public String getLicensedEquipmentClassifications() {
        // The licensed classifications come from a secured product property and are parsed by
        // EquipmentClassification.getAll.
        return CJProduct.getSecuredProperty(CJProduct.Product.LOGICBUILDER, EquipmentClassification.LICENSE_KEY);
    }

    private void markSourceFixersAsApplied(ControlProgram controlProgram) {
        SourceFixerRunner sourceFixerRunner = SourceFixerRunner.create();
        for (SourceFixer sourceFixer : sourceFixerRunner.getFixers()) {
            controlProgram.applySourceFixer(sourceFixer);
        }
    }
}
