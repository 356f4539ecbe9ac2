/*
 * Exports one ICE and everything attached to it as an "ice" element. export writes the ICE's own
 * flags and English display name as attributes, then exportICEChildren appends one section per
 * kind of related definition, each built by its own exporter. These cover properties, sequences,
 * configuration texts, help, program specs, bacview texts and alarms, point lists, links,
 * graphics, logics, logic units and published options. The directory is the ICE's folder: graphics
 * and logics receive it and each option gets a subfolder of it, so the file tree follows the XML
 * nesting. The I18nHelper is passed down to the logic and option exporters, so it collects locales
 * from the whole subtree.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.BacviewAlarmDef;
import com.callazo.salamander.foundation.datastore.definitions.BacviewTextDef;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.ConfigurationTextDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.IceHelpDef;
import com.callazo.salamander.foundation.datastore.definitions.LinkDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicDef;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.PointListDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class ICEExporter implements DataStoreConstants {
    /**
     * Display names are always read in English.
     */
    private Locale locale = Locale.ENGLISH;

    public Element export(ICEDef iceDef, String directory, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        Element iceRoot = Dom4JUtility.createDocument("ice");

        // export ICE
        addICEToXML(iceDef, iceRoot);

        // export ICE children
        exportICEChildren(iceDef, iceRoot, directory, i18nHelper, exportSettings);

        return iceRoot;
    }

    private void addICEToXML(ICEDef iceDef, Element iceRoot) {
        iceRoot.addAttribute("display_name", iceDef.getDisplayName(locale));
        iceRoot.addAttribute("reference_name", iceDef.getReferenceName());
        iceRoot.addAttribute("is_selected", String.valueOf(iceDef.isDefaultSelected()));
        iceRoot.addAttribute("is_hidden", String.valueOf(iceDef.isHidden()));
        iceRoot.addAttribute("has_option", String.valueOf(iceDef.getHasOption()));
        iceRoot.addAttribute("show_in_spec", String.valueOf(iceDef.isShowInSpec()));
        iceRoot.addAttribute("breaks_zn_rules", String.valueOf(iceDef.breaksZNRules()));
        iceRoot.addAttribute("show_in_engineering", String.valueOf(iceDef.isShowInEngineering()));
    }

    /**
     * Sections are appended in the order of the steps below, so the element's child order is
     * fixed, with properties first and options last; reordering the steps reorders the output. A
     * step adds nothing when its definition is null or its list is null or empty, except graphics,
     * which only needs a non-null list.
     */
    private void exportICEChildren(ICEDef iceDef, Element iceRoot, String directory, I18nHelper i18nHelper, ExportSettings exportSettings) throws Exception {
        // export properties
        CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(exportSettings.getSalCrossDatabase(), iceDef);
        if (ccnPropertiesDef != null) {
            CcnPropertiesExporter propertiesExporter = new CcnPropertiesExporter();
            Element propertiesRoot = propertiesExporter.export(ccnPropertiesDef, exportSettings);
            if (propertiesRoot != null) iceRoot.add(propertiesRoot);
        }

        // export related sequence of operations
        SequenceOfOperationDef sequenceDef = iceDef.getSequenceOfOperation();
        if (sequenceDef != null) {
            // The wrapper is added before the exporter runs, so an empty "sequences" element
            // remains when the exporter returns null. The same holds for configuration texts,
            // program specs, bacviews, bacview alarms, point lists, graphics and logics.
            Element sequencesElement = iceRoot.addElement("sequences");
            SequenceExporter sequenceExporter = new SequenceExporter();
            Element sequenceRoot = sequenceExporter.export(sequenceDef, exportSettings);
            if (sequenceRoot != null) sequencesElement.add(sequenceRoot);
        }

        // export related configuration text
        ConfigurationTextDef configurationTextDef = iceDef.getConfigurationTextDef();
        if (configurationTextDef != null) {
            Element configurationTextsElement = iceRoot.addElement("configuration_texts");
            ConfigurationTextExporter configurationTextExporter = new ConfigurationTextExporter();
            Element configurationTextRoot = configurationTextExporter.export(configurationTextDef, exportSettings);
            if (configurationTextRoot != null) configurationTextsElement.add(configurationTextRoot);
        }

        // export related ice help
        IceHelpDef iceHelpDef = iceDef.getIceHelpDef();
        if (iceHelpDef != null) {
            IceHelpExporter iceHelpExporter = new IceHelpExporter();
            Element iceHelpRoot = iceHelpExporter.export(iceHelpDef, exportSettings);
            // Help and properties have no wrapper; their element, when present, is appended
            // straight to the ICE.
            if (iceHelpRoot != null) iceRoot.add(iceHelpRoot);
        }

        // export related program spec
        ProgramSpecDef programSpecDef = iceDef.getProgramSpecDef();
        if (programSpecDef != null) {
            Element programSpecsElement = iceRoot.addElement("program_specs");
            ProgramSpecExporter programSpecExporter = new ProgramSpecExporter();
            Element programSpecRoot = programSpecExporter.export(programSpecDef, exportSettings);
            if (programSpecRoot != null) programSpecsElement.add(programSpecRoot);
        }

        // export related bacview
        List<BacviewTextDef> bacviewTextDefs = iceDef.getBacviews();
        // Only bacview text definitions that yield a non-null element end up in the wrapper, and
        // the list order is kept.
        if (bacviewTextDefs != null && bacviewTextDefs.size() > 0) {
            Element bacviewsElement = iceRoot.addElement("bacviews");
            BacviewTextExporter bacviewTextExporter = new BacviewTextExporter();
            for (BacviewTextDef bacviewTextDef : bacviewTextDefs) {
                Element bacviewRoot = bacviewTextExporter.export(bacviewTextDef, exportSettings);
                if (bacviewRoot != null) bacviewsElement.add(bacviewRoot);
            }
        }

        List<BacviewAlarmDef> bacviewAlarmDefs = iceDef.getBacviewAlarms();
        if (bacviewAlarmDefs != null && !bacviewAlarmDefs.isEmpty()) {
            Element bacviewAlarmsElement = iceRoot.addElement("bacview_alarms");
            for (BacviewAlarmDef bacviewAlarmDef : bacviewAlarmDefs) {

                BacviewAlarmExporter bacviewAlarmExporter = new BacviewAlarmExporter();
                Element bacviewRoot = bacviewAlarmExporter.export(bacviewAlarmDef, exportSettings);
                if (bacviewRoot != null) bacviewAlarmsElement.add(bacviewRoot);
            }
        }

        // export related point list
        PointListDef pointListDef = iceDef.getPointList();
        if (pointListDef != null) {
            Element pointListsElement = iceRoot.addElement("point_lists");
            PointExporter pointExporter = new PointExporter();
            Element pointListRoot = pointExporter.export(pointListDef, exportSettings);
            if (pointListRoot != null) pointListsElement.add(pointListRoot);
        }

        // export links
        List<LinkDef> linkList = iceDef.getLinks();
        if (linkList != null && linkList.size() > 0) {
            LinkExporter linkExporter = new LinkExporter();
            // The whole link list goes to one call, which returns a single "links" element holding
            // only the links whose target ICE and its category are published.
            Element linkRoot = linkExporter.export(linkList, exportSettings);
            if (linkRoot != null) iceRoot.add(linkRoot);
        }

        // export related graphics
        List<GraphicDef> graphicDefs = iceDef.getGraphicDefs();
        if (graphicDefs != null) {
            // A non-null but empty list still yields an empty "graphics" element, unlike the other
            // list sections.
            Element graphicsElement = iceRoot.addElement("graphics");
            GraphicExporter graphicExporter = new GraphicExporter();
            for (GraphicDef graphicDef : graphicDefs) {
                // Each graphic is passed this ICE's folder and writes its file into a subfolder
                // named by its identifier.
                Element graphicRoot = graphicExporter.export(graphicDef, directory, exportSettings);
                if (graphicRoot != null) graphicsElement.add(graphicRoot);
            }
        }

        // export related logics
        LogicDef logicDef = iceDef.getLogic();
        if (logicDef != null) {
            Element logicsElement = iceRoot.addElement("logics");
            LogicExporter logicExporter = new LogicExporter();
            // The logic exporter receives this ICE's folder and the I18nHelper shared by the whole
            // export.
            Element logicRoot = logicExporter.export(logicDef, directory, i18nHelper, exportSettings);
            if (logicRoot != null) logicsElement.add(logicRoot);
        }

        // export related logic units
        List<LogicUnitDef> logicUnits = iceDef.getLogicUnits();
        if (logicUnits != null && logicUnits.size() > 0) {
            LogicUnitExporter logicUnitExporter = new LogicUnitExporter();
            // Like links, logic units go to one call that returns a single element appended
            // directly to the ICE.
            Element logicUnitRoot = logicUnitExporter.export(logicUnits, exportSettings);
            if (logicUnitRoot != null) iceRoot.add(logicUnitRoot);
        }

        // export related options
        OptionExporter optionExporter = new OptionExporter();
        // Options come from the database rather than from the ICEDef itself, limited to this ICE's
        // published ones in the mapper's sorted order.
        List<OptionDef> optionList = OptionMapper.findByICEIDandPublishedSorted(exportSettings.getSalCrossDatabase(), iceDef.getID());
        if (optionList != null && optionList.size() > 0) {
            // The "options" element is built separately and attached only after the loop, so it
            // appears only when the query returns at least one option, and it comes after all
            // other sections.
            Element optionListElement = Dom4JUtility.createDocument("options");
            for (OptionDef optionDef : optionList) {
                // Each option gets a folder named by its reference name inside this ICE's folder,
                // so two options with the same reference name would share one folder.
                String optionPath = ExportUtility.makeDirectory(directory, optionDef.getReferenceName());
                Element optionRoot = optionExporter.export(optionDef, optionPath, i18nHelper, exportSettings);
                if (optionRoot != null) optionListElement.add(optionRoot);
            }
            iceRoot.add(optionListElement);
        }
    }
}
