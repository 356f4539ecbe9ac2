/*
 * Builds one option element from an option definition: a flat set of attributes for its display
 * name and every has_ flag, then child sections for each part the flags enable, each delegated to
 * its own exporter. CCN properties are looked up in the cross database from the settings, and ice
 * help is added whenever present, without a flag. Logic and graphic exporters also receive the
 * directory path, and logic export writes files to disk and feeds locales into the shared
 * i18nHelper, so calling export has side effects beyond the returned tree.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class OptionExporter implements DataStoreConstants {
    /**
     * Fixed locale for the option's display_name; nothing here changes it.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(OptionDef optionDef, String directoryPath, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception{
        Element optionElement = Dom4JUtility.createDocument("option");

        optionElement.addAttribute("reference_name", optionDef.getReferenceName());
        optionElement.addAttribute("display_name", optionDef.getDisplayName(locale));
        // The has_ attributes come from the same predicates that gate the sections below.
        optionElement.addAttribute("is_default", String.valueOf(optionDef.isDefault()));
        optionElement.addAttribute("has_point_list", String.valueOf(optionDef.hasPointList()));
        optionElement.addAttribute("has_sequence", String.valueOf(optionDef.hasSequenceOfOperation()));
        optionElement.addAttribute("has_configuration_text", String.valueOf(optionDef.hasConfigurationText()));
        optionElement.addAttribute("has_program_spec", String.valueOf(optionDef.hasProgramSpec()));
        optionElement.addAttribute("has_logic", String.valueOf(optionDef.hasLogic()));
        optionElement.addAttribute("has_graphic", String.valueOf(optionDef.hasGraphic()));
        optionElement.addAttribute("has_bacview", String.valueOf(optionDef.hasBacview()));
        optionElement.addAttribute("has_bacview_alarm", String.valueOf(optionDef.hasBacviewAlarm()));
        optionElement.addAttribute("breaks_zn_rules", String.valueOf(optionDef.breaksZNRules()));

        // Properties
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper
                .findByRelatedObject(exportSettings.getSalCrossDatabase(), optionDef);
        // Properties are attached directly under option, with no wrapper, and only if the lookup
        // finds a record and the exporter returns an element.
        if (ccnPropertiesDef != null) {
            CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
            Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
            if (propertiesRoot != null) optionElement.add(propertiesRoot);
        }

        if (optionDef.hasLogic()) {
            LogicDef logicDef = optionDef.getLogicDef();
            // The wrapper is added as soon as the flag is true, even if the exporter then returns
            // null, so logics can appear empty; the same holds for every wrapped section below.
            Element logicsElement = optionElement.addElement("logics");
            LogicExporter logicExporter = new LogicExporter();
            // Passing the option's directory lets LogicExporter place the logic in a subfolder
            // named by its identifier and add the locales of its .native resources to i18nHelper.
            Element logicRoot = logicExporter.export(logicDef, directoryPath, i18nHelper, exportSettings);
            if (logicRoot!= null) logicsElement.add(logicRoot);
        }

        if (optionDef.hasGraphic()) {
            List<GraphicDef> graphicDefs = optionDef.getGraphicDefs();
            Element graphicsElement = optionElement.addElement("graphics");
            GraphicExporter graphicExporter = new GraphicExporter();
            // One exporter serves all graphics; null results are dropped while the rest keep list
            // order.
            for (GraphicDef graphicDef : graphicDefs) {
                Element graphicRoot = graphicExporter.export(graphicDef, directoryPath, exportSettings);
                if (graphicRoot != null) graphicsElement.add(graphicRoot);
            }
        }

        if (optionDef.hasSequenceOfOperation()) {
            SequenceOfOperationDef sequenceDef = optionDef.getSequenceOfOperationDef();
            Element sequencesElement = optionElement.addElement("sequences");
            SequenceExporter sequenceExporter = new SequenceExporter();
            Element sequenceRoot = sequenceExporter.export(sequenceDef, exportSettings);
            if (sequenceRoot != null) sequencesElement.add(sequenceRoot);
        }

        if (optionDef.hasConfigurationText()) {
            ConfigurationTextDef configurationTextDef = optionDef.getConfigurationTextDef();
            Element configurationTextsElement = optionElement.addElement("configuration_texts");
            ConfigurationTextExporter configurationTextExporter = new ConfigurationTextExporter();
            Element configurationTextRoot = configurationTextExporter.export(configurationTextDef, exportSettings);
            if (configurationTextRoot != null) configurationTextsElement.add(configurationTextRoot);
        }

        // Ice help has no has_ flag and no wrapper; the presence of the definition alone decides.
        IceHelpDef iceHelpDef = optionDef.getIceHelpDef();
        if (iceHelpDef != null) {
            IceHelpExporter iceHelpExporter = new IceHelpExporter();
            Element iceHelpRoot = iceHelpExporter.export(iceHelpDef, exportSettings);
            if (iceHelpRoot != null) optionElement.add(iceHelpRoot);
        }

        if (optionDef.hasProgramSpec()) {
            Element programSpecsElement = optionElement.addElement("program_specs");
            ProgramSpecDef programSpecDef = optionDef.getProgramSpecDef();
            ProgramSpecExporter programSpecExporter = new ProgramSpecExporter();
            // ProgramSpecExporter returns null when the spec has no English text, which leaves
            // program_specs empty.
            Element programSpecRoot = programSpecExporter.export(programSpecDef, exportSettings);
            if (programSpecRoot != null) programSpecsElement.add(programSpecRoot);
        }

        if (optionDef.hasPointList()) {
            PointListDef pointListDef = optionDef.getPointListDef();
            Element pointListsElement = optionElement.addElement("point_lists");
            PointExporter pointExporter = new PointExporter();
            // PointExporter returns null for a missing or empty point list, so point_lists may be
            // present but empty.
            Element pointListRoot = pointExporter.export(pointListDef, exportSettings);
            if (pointListRoot != null) pointListsElement.add(pointListRoot);
        }

        if (optionDef.hasBacview()) {
            List<BacviewTextDef> bacviewTextDefs = optionDef.getBacviews();
            Element bacviewsElement = optionElement.addElement("bacviews");
            BacviewTextExporter bacviewTextExporter = new BacviewTextExporter();
            for(BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                Element bacviewRoot = bacviewTextExporter.export(bacviewTextDef, exportSettings);
                if (bacviewRoot != null) bacviewsElement.add(bacviewRoot);
            }
        }

        if (optionDef.hasBacviewAlarm()) {
            List<BacviewAlarmDef> bacviewAlarmDefs = optionDef.getBacviewAlarms();
            for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs) {
                // A new bacview_alarms element and exporter are made per alarm, so three alarms
                // yield three sibling bacview_alarms elements, each with at most one child, unlike
                // the single bacviews wrapper above.
                Element bacviewsAlarmsElement = optionElement.addElement("bacview_alarms");
                BacviewAlarmExporter bacviewAlarmExporter = new BacviewAlarmExporter();
                Element bacviewAlarmRoot = bacviewAlarmExporter.export(bacviewAlarmDef, exportSettings);
                if (bacviewAlarmRoot != null) bacviewsAlarmsElement.add(bacviewAlarmRoot);
            }
        }

        // Sections are appended in the order written above, which fixes the child order in the
        // output.
        return optionElement;
    }
}
