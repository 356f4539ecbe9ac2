/*
 * Turns on historical trending in a control program wherever ordinary trending is already on,
 * using rules read once at construction from trending.xml in the resources directory. The
 * constructor parses that file into a map from microblock definition name to pairs of property
 * paths (a trend-enable path and a historical-enable path). processControlProgram then walks the
 * program's top-level logic list and, recursively, every multiblock's nested logic list. For each
 * microblock whose definition has pairs, it checks every value set, and where the trend-enable
 * property reads "true" it writes "true" to the paired historical-enable property through a
 * displayed field editor.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class EnableTrendHistorian {

    /**
     * Keyed by the microblock element's definition attribute. Each list keeps that definition's
     * trend-info pairs in file order, and a microblock whose definition has no key is skipped
     * during processing.
     */
    private HashMap<String, List<HistoricalTrendAssociation>> trendInfoMap = new HashMap<String, List<HistoricalTrendAssociation>>();
    private InternationalizationLord internationalizationLord;
    private ServiceDirector serviceDirector;

    public EnableTrendHistorian(InternationalizationLord internationalizationLord, ServiceDirector serviceDirector) throws JDOMException, IOException {
        this.internationalizationLord = internationalizationLord;
        this.serviceDirector = serviceDirector;

        // The parse happens inside the constructor, so a missing or malformed trending.xml
        // surfaces here as IOException or JDOMException and no instance is created.
        File trendingFile = new File(Foundation.RESOURCES_DIRECTORY, "trending.xml");
        initialize(trendingFile);
    }

    private void initialize(File trendingFile) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        Document document = builder.build(trendingFile);

        // Only direct children of the root named microblock are read, and each trend-info child of
        // one of them becomes one association. The casts are needed because JDOM's getChildren
        // returns an untyped list.
        Iterator iterator = document.getRootElement().getChildren("microblock").iterator();
        while (iterator.hasNext()) {
            Element microblockElement = (Element) iterator.next();
            String definition = microblockElement.getAttributeValue("definition");

            Iterator trendInfoIterator = microblockElement.getChildren("trend-info").iterator();
            while (trendInfoIterator.hasNext()) {
                Element trendInfoElement = (Element) trendInfoIterator.next();

                processTrendInfoAssociation(trendInfoElement, definition);
            }
        }
    }

    private void processTrendInfoAssociation(Element trendInfoElement, String definition) {
        // Both paths come from attributes of the same trend-info element: the trend pair is read
        // and the historical pair is written during processing.
        Path pathToTrendingEnable = getPath(trendInfoElement, "trend-target-path", "trend-target-attribute");
        Path pathToHistoricanTrendingEnable = getPath(trendInfoElement, "historical-target-path", "historical-target-attribute");

        HistoricalTrendAssociation association = new HistoricalTrendAssociation(pathToTrendingEnable, pathToHistoricanTrendingEnable);

        // The list is created on first use of a definition, so a definition repeated across
        // several microblock elements gathers all its pairs in one list. For example, two elements
        // with one trend-info each give a list of two.
        List<HistoricalTrendAssociation> historicalTrendAssociations = trendInfoMap.get(definition);
        if (historicalTrendAssociations == null) {
            historicalTrendAssociations = new ArrayList<HistoricalTrendAssociation>();
            trendInfoMap.put(definition, historicalTrendAssociations);
        }

        historicalTrendAssociations.add(association);
    }

    /**
     * Builds a path from two attributes of one element, one naming the path and one naming the
     * attribute at it. The caller chooses which attribute names to read, so the same helper serves
     * both the trend and the historical target.
     */
    private Path getPath(Element element, String pathAttribute, String attributeAttribute) {
        String path = element.getAttributeValue(pathAttribute);
        String attribute = element.getAttributeValue(attributeAttribute);

        return new PathInstance(path, attribute);
    }

    public void processControlProgram(ControlProgram controlProgram) {
        // The editor info gets an interaction whose repaint and editing-stopped callbacks do
        // nothing.
        DisplayedFieldEditorInfo displayedFieldEditorInfo =
                DisplayedFieldEditorInfo.create(new DummyEditorInteraction(), controlProgram, true, null);

        // Starts at the top-level logic list and passes null for the undo list, which is handed
        // unchanged to every displayed field editor created below.
        processLogicBlock(controlProgram.getLogicBlock().getLogicList(), controlProgram.getValueSetLord(),
                null, displayedFieldEditorInfo, serviceDirector);
    }

    private void processLogicBlock(LogicList logicList, ValueSetIdentifierLord valueSetLord, UndoList undoLord,
                                   DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                   ServiceDirector serviceDirector) {
        // Microblocks at this level are handled first, then each multiblock's own logic list is
        // processed by recursion. Blocks at any nesting depth are reached, all sharing one value
        // set lord, editor info and service director.
        Iterator<Microblock> iterator = logicList.getMicroblocks().iterator();
        while (iterator.hasNext()) {
            Microblock microblock = iterator.next();

            processMicroblock(microblock, valueSetLord, logicList, undoLord, displayedFieldEditorInfo, serviceDirector);
        }

        Iterator<Multiblock> multiblockIterator = logicList.getMultiblocks().iterator();
        while (multiblockIterator.hasNext()) {
            Multiblock multiblock = multiblockIterator.next();

            processLogicBlock(multiblock.getLogicBlock().getLogicList(), valueSetLord, undoLord,
                    displayedFieldEditorInfo, serviceDirector);
        }
    }

    private void processMicroblock(Microblock microblock, ValueSetIdentifierLord valueSetLord,
                                   LogicList destinationLogicList,
                                   UndoList undoLord, DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                   ServiceDirector serviceDirector) {
        // The lookup key is the microblock's definition name, which has to match a definition
        // attribute in trending.xml for anything to happen.
        List<HistoricalTrendAssociation> historicalTrendAssociations = trendInfoMap.get(microblock.getDefinitionName());
        if (historicalTrendAssociations == null)
            // No trending information for this definition
            return;

        processTrendField(microblock, historicalTrendAssociations, valueSetLord, destinationLogicList, undoLord,
                displayedFieldEditorInfo, serviceDirector);
    }

    private void processTrendField(Microblock microblock, List<HistoricalTrendAssociation> historicalTrendAssociations,
                                   ValueSetIdentifierLord valueSetLord,
                                   LogicList destinationLogicList, UndoList undoLord,
                                   DisplayedFieldEditorInfo displayedFieldEditorInfo,
                                   ServiceDirector serviceDirector) {
        // The outer loop runs over value sets and the inner one over associations. A microblock
        // with two value sets and three pairs gets six property reads, and one editor is created
        // for each pair found enabled.
        Iterator<ValueSetIdentifier> valueSetIterator = valueSetLord.getValueSetIdentifiers().iterator();
        while (valueSetIterator.hasNext()) {
            ValueSetIdentifier valueSetIdentifier = valueSetIterator.next();

            Iterator<HistoricalTrendAssociation> trendAssociationIterator = historicalTrendAssociations.iterator();
            while (trendAssociationIterator.hasNext()) {

                HistoricalTrendAssociation association = trendAssociationIterator.next();

                String trendingEnable = microblock.getPropertyValue(association.pathToTrendingEnable, valueSetIdentifier);
                // The comparison is with the exact string "true", so any other value leaves the
                // historical flag untouched. Historical trending is only ever switched on here,
                // never off.
                if (trendingEnable.equals("true") ) {
                    // Trending is enabled, so enable historical trending as well
                    MicroblockDisplayedFieldEditor displayedFieldEditor = (MicroblockDisplayedFieldEditor)
                            microblock.getMicroblockDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                            destinationLogicList, microblock, undoLord, serviceDirector, valueSetIdentifier);
                    // The editor was created for the current value set, and the write goes through
                    // it rather than straight to the microblock.
                    displayedFieldEditor.setPropertyValue(association.pathToHistoricanTrendingEnable, "true");
                }
            }
        }
    }
    
    /**
     * Pairs the property that is read (trend enable) with the property that is set when it is on
     * (historical enable).
     */
    private class HistoricalTrendAssociation {
        private Path pathToTrendingEnable;
        private Path pathToHistoricanTrendingEnable;
        
        public HistoricalTrendAssociation(Path pathToTrendingEnable, Path pathToHistoricanTrendingEnable) {
            this.pathToTrendingEnable = pathToTrendingEnable;
            this.pathToHistoricanTrendingEnable = pathToHistoricanTrendingEnable;
        }
    }

    private class DesignTimeEnabledAlways implements DesignTimeEnabled {
        public boolean isDesignTime() {
            return true;
        }
    }

    /**
     * Satisfies the editor info's interaction requirement with callbacks that do nothing.
     */
    private class DummyEditorInteraction implements EditorInteraction {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    }


}
