/*
 * Adds microblocks, wires, labels, figures or whole logic lists to a target logic list, and
 * records each add as an undoable step. The single-item add methods refuse a fully grouped target,
 * give the item a unique reference name, wrap it in a one-item source list and pass it to
 * addInternal. addInternal merges the source, renumbers microblock ids, connects, updates the edit
 * and Rnet menu orders, registers figure resources, copies graphic properties and meta
 * microblocks, and marks the program modified. The AddMemento it stores undoes the add through
 * DeleteService. initialize must be called first, because addInternal and the memento use the
 * injected services.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.IDCounter;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicInfo;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService.GraphicProperty;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class AddService implements IDCounter.Identifiable {
    private DeleteService deleteService;
    private OrderedMicroblockListService editOrderService;

    private SizeService sizeService;

    /**
     * Last microblock id handed out by either updateMicroblockIds overload; getLastIDUsed reports
     * it to the IDCounter built from this service.
     */
    private long lastUniqueIDUsed;

    public void initialize(DeleteService deleteService, OrderedMicroblockListService editOrderService, SizeService sizeService) {
        this.deleteService = deleteService;
        this.editOrderService = editOrderService;
        this.sizeService = sizeService;
    }

    /**
     * When useExistingReferenceName is true, the name is replaced by the definition's default
     * name, or, if that is null, by a name unique across every microblock in the control program.
     * When false, the microblock keeps its current name.
     */
    boolean addMicroblock(UndoList undoList, LogicList target, Microblock microblock, Modifiable modifiable, EditOrderContainer editOrderContainer, RnetMenuOrderContainer rnetMenuOrderContainer, ResourceDirector resourceDirector, GraphicInfo graphicInfo, ControlProgram controlProgram, boolean useExistingReferenceName) {
        if (isGrouped(target)) {
            return false;
        }

        if (useExistingReferenceName) {
            String defaultReferenceName = microblock.getMicroblockDefinition().getDefaultReferenceName();
            if (defaultReferenceName == null) {
                generateUniqueReferenceName(microblock, controlProgram.getLogicBlock().getLogicList().getMicroblocksAsFlatList());
            } else {
                microblock.setReferenceName(defaultReferenceName);
            }
        }

        LogicList source = new LogicListInstance();
        source.addMicroblock(microblock);

        addInternal(undoList, target, source, modifiable, true, editOrderContainer, rnetMenuOrderContainer, true, resourceDirector, graphicInfo, null, null, null, true);
        return true;
    }

    /**
     * peerReferenceNames lets a caller adding several wires share one lower-cased name set, so
     * each new name is checked against the earlier ones in the batch. When it is null, the name is
     * checked against the target's wires instead.
     */
    public boolean addWire(UndoList undoList, LogicList target, Wire wire, Modifiable modifiable, EditOrderContainer editOrderContainer, ResourceDirector resourceDirector, GraphicInfo graphicInfo, Set<String> peerReferenceNames, boolean makeConnections) {
        if (isGrouped(target)) {
            return false;
        }

        if (peerReferenceNames == null) {
            generateUniqueReferenceName(wire, target.getWires());
        } else {
            generateUniqueReferenceName(wire, peerReferenceNames);
            peerReferenceNames.add(wire.getReferenceName().toLowerCase());
        }

        LogicList source = new LogicListInstance();
        source.addWire(wire);

        addInternal(undoList, target, source, modifiable, true, editOrderContainer, null, true, resourceDirector, graphicInfo, null, null, null, makeConnections);
        return true;
    }

    public boolean addLabel(UndoList undoList, LogicList target, Label label, Modifiable modifiable, EditOrderContainer editOrderContainer, ResourceDirector resourceDirector, GraphicInfo graphicInfo) {
        if (isGrouped(target)) {
            return false;
        }

        generateUniqueReferenceName(label, target.getLabels());
        LogicList source = new LogicListInstance();
        source.addLabel(label);

        addInternal(undoList, target, source, modifiable, true, editOrderContainer, null, true, resourceDirector, graphicInfo, null, null, null, true);
        return true;
    }

    public boolean addFigure(UndoList undoList, LogicList target, Figure figure, Modifiable modifiable, EditOrderContainer editOrderContainer, ResourceDirector resourceDirector, GraphicInfo graphicInfo) {
        if (isGrouped(target)) {
            return false;
        }

        generateUniqueReferenceName(figure, target.getFigures());
        LogicList source = new LogicListInstance();
        source.addFigure(figure);

        // Figures skip validation and connection making, unlike the other single-item adds.
        addInternal(undoList, target, source, modifiable, false, editOrderContainer, null, true, resourceDirector, graphicInfo, null, null, null, false);
        return true;
    }

    /**
     * A fully grouped target refuses every add: the caller gets false and nothing is renamed or
     * changed.
     */
    private boolean isGrouped(LogicList target) {
        return target.getGroupings().isLogicFullyGrouped();
    }

    /**
     * Same as addInternal with connections always made; returns the old-to-new microblock id map.
     */
    Map<Long, Long> add(UndoList undoList, LogicList target, LogicList source, Modifiable modifiable, boolean requiresValidation, EditOrderContainer editOrderContainer, RnetMenuOrderContainer rnetMenuOrderContainer, boolean resetMicroblockIds, ResourceDirector resourceDirector, GraphicInfo graphicInfo, List<GraphicProperty> propertiesToAdd, ControlProgramMetaMicroblocks sourceMeta, ControlProgramMetaMicroblocks targetMeta) {
        return addInternal(undoList, target, source, modifiable, requiresValidation, editOrderContainer, rnetMenuOrderContainer, resetMicroblockIds, resourceDirector, graphicInfo, propertiesToAdd, sourceMeta, targetMeta, true);
    }

    private Map<Long, Long> addInternal(UndoList undoList, LogicList target, LogicList source, Modifiable modifiable, boolean requiresValidation, EditOrderContainer editOrderContainer, @Nullable RnetMenuOrderContainer rnetMenuOrderContainer, boolean resetMicroblockIds, ResourceDirector resourceDirector, GraphicInfo graphicInfo, @Nullable List<GraphicProperty> propertiesToAdd, @Nullable ControlProgramMetaMicroblocks sourceMeta, @Nullable ControlProgramMetaMicroblocks targetMeta, boolean makeConnections) {

        // An empty source returns an immutable empty map and leaves no undo entry and no modified
        // flag.
        if (source.isEmpty()) {
            return Collections.emptyMap();
        }

        // The bounds are copied before merging so a change in the target's size can be detected
        // afterwards.
        Rectangle bounds = new Rectangle(target.getBounds());
        target.addAll(source);

        if (!bounds.equals(target.getBounds())) {
            sizeService.notifyLogicListSizeChange(target);
        }

        Map<Long, Long> idMap = new HashMap<Long, Long>();
        // The id map stays empty when ids are not reset, so callers then get an empty result.
        if (resetMicroblockIds) {
            updateMicroblockIds(source, new IDCounter(this), idMap);
        }

        if (makeConnections) {
            ConnectionAssistant.makeConnections(source, target);
        }
        editOrderService.appendToEndOfEditOrder(editOrderContainer, source.getMicroblocks());
        // The Rnet container is only touched inside the loop, so the null that addWire and
        // addFigure pass is only tolerated while the source has no microblocks.
        addToRnetMenuOrder(rnetMenuOrderContainer, source.getMicroblocks());
        notifyFiguresOfAddition(source, resourceDirector);
        if (propertiesToAdd != null) {
            graphicInfo.addAll(propertiesToAdd);
        }

        if (sourceMeta != null && targetMeta != null) {
            for (MetaMicroblockInstance metaMicroblock : sourceMeta.getFlatList()) {
                targetMeta.add(metaMicroblock);
            }
        }

        if (undoList != null) {
            // The memento keeps the same target, containers and meta lists, so undo removes
            // exactly this add from them.
            AddMemento addMemento = new AddMemento(target, source, editOrderContainer, rnetMenuOrderContainer, resourceDirector, graphicInfo, propertiesToAdd, sourceMeta, targetMeta);
            undoList.add(addMemento);
        }

        // Code 2 is used when any microblock, label or wire was added; a source holding only
        // figures or multiblocks keeps 4.
        int changeType = 4;
        if (!source.getMicroblocks().isEmpty() || !source.getLabels().isEmpty() || !source.getWires().isEmpty()) {
            changeType = 2;
        }
        modifiable.setModified(requiresValidation, changeType);

        return idMap;
    }

    @Override
    public long getLastIDUsed() {
        return lastUniqueIDUsed;
    }

    private void addToRnetMenuOrder(RnetMenuOrderContainer rnetMenuOrderContainer, List<Microblock> microblocks) {

        for (Microblock microblock : microblocks) {
            rnetMenuOrderContainer.getRnetMenuOrder().add(microblock);
        }
    }

    /**
     * One IDCounter is shared through the recursion, so microblocks inside nested multiblocks
     * continue the same numbering. Example: two top-level microblocks get the counter's next two
     * ids, then a multiblock's inner microblock gets the third. Each old id maps to its new one.
     */
    private void updateMicroblockIds(LogicList source, IDCounter idCounter, Map<Long, Long> idMap) {
        for (Microblock microblock : source.getMicroblocks()) {
            long uniqueID = idCounter.getNextID();
            idMap.put(microblock.getUniqueID(), uniqueID);
            microblock.setUniqueID(uniqueID);
            lastUniqueIDUsed = uniqueID;
        }

        for (Multiblock multiblock : source.getMultiblocks()) {
            updateMicroblockIds(multiblock.getLogicBlock().getLogicList(), idCounter, idMap);
        }
    }

    /**
     * Renumbers a flat list without descending into multiblocks, using a fresh IDCounter each
     * call.
     */
    Map<Long, Long> updateMicroblockIds(List<Microblock> microblocks) {
        Map<Long, Long> idMap = new HashMap<Long, Long>();
        IDCounter idCounter = new IDCounter(this);
        for (Microblock microblock : microblocks) {
            long uniqueID = idCounter.getNextID();
            idMap.put(microblock.getUniqueID(), uniqueID);
            microblock.setUniqueID(uniqueID);
            lastUniqueIDUsed = uniqueID;
        }

        return idMap;
    }

    private void notifyFiguresOfAddition(LogicList source, ResourceDirector resourceDirector) {
        for (Figure figure : source.getFigures()) {
            figure.addResources(resourceDirector);
        }
    }

    public class AddMemento implements Memento {
        private LogicList source;
        private LogicList target;
        private EditOrderContainer editOrderContainer;
        private List<GraphicProperty> propertiesToAdd;
        private ControlProgramMetaMicroblocks sourceMeta;
        private ControlProgramMetaMicroblocks targetMeta;
        private ResourceDirector resourceDirector;
        private RnetMenuOrderContainer rnetMenuOrderContainer;
        private GraphicInfo graphicInfo;

        public AddMemento(LogicList target, LogicList source, EditOrderContainer editOrderContainer, RnetMenuOrderContainer rnetMenuOrderContainer, ResourceDirector resourceDirector, GraphicInfo graphicInfo, List<GraphicProperty> propertiesToAdd, ControlProgramMetaMicroblocks sourceMeta, ControlProgramMetaMicroblocks targetMeta) {
            this.rnetMenuOrderContainer = rnetMenuOrderContainer;
            this.graphicInfo = graphicInfo;
            this.editOrderContainer = editOrderContainer;
            this.propertiesToAdd = propertiesToAdd;
            this.sourceMeta = sourceMeta;
            this.targetMeta = targetMeta;
            // The memento keeps its own list of the added items, so undo deletes them even if the
            // caller reuses the source list afterwards.
            this.source = new LogicListInstance();
            this.source.addAll(source);
            this.target = target;
            this.resourceDirector = resourceDirector;
        }

        @Override
        public void restore(UndoList undoLord, Modifiable modifiable) {
            // Undo is a delete of the same items, graphic properties and meta microblocks that the
            // add put in place.
            deleteService.deleteAbsolute(undoLord, target, source, modifiable, editOrderContainer, rnetMenuOrderContainer, resourceDirector, graphicInfo, propertiesToAdd, targetMeta, sourceMeta);
        }

        @Override
        public String getDescription(LanguageInfo languageInfo) {
            // A single item gets a specific message, and figures and microblocks also insert their
            // display names. Any other count uses the plural message with the total. Multiblocks
            // are not counted, so a source holding only multiblocks reads as 0.
            String description = null;
            int figures = source.getFigures().size();
            int microblocks = source.getMicroblocks().size();
            int labels = source.getLabels().size();
            int wires = source.getWires().size();
            int numberOfItems = figures + microblocks + labels + wires;
            if (numberOfItems == 1) {
                if (figures == 1) {
                    String[] arguments = new String[]{languageInfo.getText(source.getFigures().get(0).getDefinition().getDisplayNameResourceKey())};
                    description = MessageFormat.format(languageInfo.getText("Added_Figure"), (Object[]) arguments);
                } else if (microblocks == 1) {
                    String[] arguments = new String[]{languageInfo.getText(source.getMicroblocks().get(0).getDisplayNameKey())};
                    description = MessageFormat.format(languageInfo.getText("Added_Microblock"), (Object[]) arguments);
                } else if (labels == 1) {
                    description = languageInfo.getText("Added_Label");
                } else if (wires == 1) {
                    description = languageInfo.getText("Added_Wire");
                }
                // now for the default case - multiples
            } else {
                description = languageInfo.getText("add-msg-plural");
                String[] coords = new String[]{"" + numberOfItems};
                description = MessageFormat.format(description, (Object[]) coords);
            }
            return description;
        }
    }

    /**
     * The item is renamed only when its name is null or already used by a peer; names are compared
     * without regard to case. The search starts at peer count plus one and goes up until a name is
     * free. Example: prefix "W" and peers W001, W002, W004 give 4, so "W004" is tried, found
     * taken, and "W005" is used. The "000" pattern pads to three digits, and larger numbers simply
     * get more digits. Every peer must have a non-null name, and the item must be Definitionable.
     */
    public static void generateUniqueReferenceName(ReferenceNameable referenceNameable, List peerReferenceNameables) {
        if (referenceNameable.getReferenceName() == null || isReferenceNameInList(referenceNameable.getReferenceName(), peerReferenceNameables)) {
            String prefix = ((Definitionable) referenceNameable).getDefinition().getReferenceNamePrefix();
            NumberFormat formatter = new DecimalFormat("000");
            int number = peerReferenceNameables.size() + 1;
            String proposedNewReferenceName = prefix + formatter.format(number);
            while (isReferenceNameInList(proposedNewReferenceName, peerReferenceNameables)) {
                number++;
                proposedNewReferenceName = prefix + formatter.format(number);
            }

            referenceNameable.setReferenceName(proposedNewReferenceName);
        }
    }

    /**
     * Same search against a set that must already hold lower-cased names. The chosen name is not
     * added to the set; callers such as addWire and generateUniqueReferenceNames add it
     * themselves.
     */
    public static void generateUniqueReferenceName(ReferenceNameable referenceNameable, Set<String> peerReferences) {
        if (referenceNameable.getReferenceName() == null || peerReferences.contains(referenceNameable.getReferenceName().toLowerCase())) {
            String prefix = ((Definitionable) referenceNameable).getDefinition().getReferenceNamePrefix();
            NumberFormat formatter = new DecimalFormat("000");
            int number = peerReferences.size() + 1;
            String proposedNewReferenceName = prefix + formatter.format(number);
            while (peerReferences.contains(proposedNewReferenceName.toLowerCase())) {
                number++;
                proposedNewReferenceName = prefix + formatter.format(number);
            }

            referenceNameable.setReferenceName(proposedNewReferenceName);
        }
    }

    /**
     * Builds the lower-cased peer set once and checks every item against it. Each item's name is
     * added back to the set, so two items in the same batch receive distinct names.
     */
    void generateUniqueReferenceNames(List referenceNameables, List peerReferenceNameables) {
        Set<String> peerReferenceNames = convertToHashSetOfReferenceNames(peerReferenceNameables);
        for (Object referenceNameableObject : referenceNameables) {
            ReferenceNameable referenceNameable = (ReferenceNameable) referenceNameableObject;
            generateUniqueReferenceName(referenceNameable, peerReferenceNames);
            peerReferenceNames.add(referenceNameable.getReferenceName().toLowerCase());
        }
    }

    /**
     * Every item must have a non-null reference name, since each one is lower-cased.
     */
    private Set<String> convertToHashSetOfReferenceNames(List referenceNameableList) {
        Set<String> set = new HashSet<String>();
        for (Object referenceNameableObject : referenceNameableList) {
            ReferenceNameable referenceNameable = (ReferenceNameable) referenceNameableObject;
            set.add(referenceNameable.getReferenceName().toLowerCase());
        }

        return set;
    }

    /**
     * Compares without regard to case and stops at the first match; each peer must have a non-null
     * name.
     */
    public static boolean isReferenceNameInList(String referenceName, List referenceNameableList) {
        boolean foundAMatch = false;
        //noinspection ForLoopWithMissingComponent
        for (Iterator iterator = referenceNameableList.iterator(); iterator.hasNext() && !foundAMatch;) {
            ReferenceNameable referenceNameable = (ReferenceNameable) iterator.next();
            if (referenceNameable.getReferenceName().equalsIgnoreCase(referenceName)) {
                foundAMatch = true;
            }
        }

        return foundAMatch;
    }
}
