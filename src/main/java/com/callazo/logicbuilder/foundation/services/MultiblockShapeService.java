/*
 * Rebuilds a multiblock's input and output receptacle definitions from the IO point microblocks
 * inside the multiblock's own logic list. The IO points are split by direction and sorted top to
 * bottom by their y location, then compared position by position with the current receptacle
 * definitions. Only when a point or its shortened display name differs are the definitions
 * rebuilt. In that case the containing list's connections are removed, both definition lists are
 * replaced, the receptacles are recalculated, connections are optionally remade, the image cache
 * is refreshed and the modifiable is marked as structurally changed.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiblockShapeService {
    /**
     * Display names longer than this are cut to their first six characters, so "Temperature"
     * becomes "Temper" in both the rebuild and the comparison.
     */
    private static final int MAXIMUM_CHARACTERS = 6;
    /**
     * A single sorter instance is shared by both directions; it orders only by y.
     */
    private PointSorterByLocation pointSorterByLocation = new PointSorterByLocation();
    /**
     * This is the font size passed to every glyph set lookup for receptacle labels.
     */
    private static final int DEFAULT_FONT_SIZE = 5;
    private GlyphLord glyphLord;

    public MultiblockShapeService(GlyphLord glyphLord) {
        this.glyphLord = glyphLord;
    }

    /**
     * Rebuilds the receptacles if they changed, and reconnects the containing logic list
     * afterwards.
     */
    public void refreshReceptacles(Multiblock multiblock, LogicList logicListContainingMultiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        refreshReceptaclesInternal(multiblock, logicListContainingMultiblock, modifiable, valueSetIdentifier, true);
    }

    /**
     * Does the same as refreshReceptacles, but connections removed by a rebuild stay removed.
     */
    public void refreshReceptaclesMakeNoConnections(Multiblock multiblock, LogicList logicListContainingMultiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier) {
        refreshReceptaclesInternal(multiblock, logicListContainingMultiblock, modifiable, valueSetIdentifier, false);
    }

    private void refreshReceptaclesInternal(Multiblock multiblock, LogicList logicListContainingMultiblock, Modifiable modifiable, ValueSetIdentifier valueSetIdentifier,
                                            boolean makeConnections) {
        List<MultiblockIOPoint> inputMicroblocks = getMultiblockIOPoints(multiblock, true);
        List<MultiblockIOPoint> outputMicroblocks = getMultiblockIOPoints(multiblock, false);
        // Sorting must match the order used when the definitions were created, because matches
        // compares the two lists index by index.
        Collections.sort(inputMicroblocks, pointSorterByLocation);
        Collections.sort(outputMicroblocks, pointSorterByLocation);
        MultiblockDefinition definition = (MultiblockDefinition) multiblock.getDefinition();
        // When nothing changed, the method returns before any connection is removed and before the
        // modifiable is flagged.
        if (!wereChangesMadeToReceptacles(inputMicroblocks, outputMicroblocks, definition, valueSetIdentifier)) return;

        // Connections in the containing list are dropped before any receptacle definition is
        // replaced.
        ConnectionAssistant.removeConnections(logicListContainingMultiblock);

        MicroblockReceptacleSkin skin = multiblock.getShapeLayout().getDefinition().getMicroblockSkin().getMicroblockReceptacleSkin();

        createReceptacleDefinitions(multiblock, inputMicroblocks, true, skin, valueSetIdentifier);
        createReceptacleDefinitions(multiblock, outputMicroblocks, false, skin, valueSetIdentifier);
        // This runs only after both the input list and the output list have been rebuilt.
        definition.calculateReceptacles(multiblock, valueSetIdentifier);

        // The list is connected to itself, which remakes connections among the blocks it contains.
        if (makeConnections) ConnectionAssistant.makeConnections(logicListContainingMultiblock, logicListContainingMultiblock);

        ((MicroblockInstance) multiblock).updateImageCache();
        modifiable.setModified(true, Modifiable.STRUCTURAL_CHANGE);
    }

    private boolean wereChangesMadeToReceptacles(List<MultiblockIOPoint> inputMicroblocks, List<MultiblockIOPoint> outputMicroblocks,
                                                 MultiblockDefinition definition, ValueSetIdentifier valueSetIdentifier) {
        // Outputs are compared only when the inputs match; a mismatch in either direction counts
        // as a change.
        if (!matches(inputMicroblocks, definition.getLayoutDefinition().getInputReceptacleDefinitions(), valueSetIdentifier)) return true;
        if (!matches(outputMicroblocks, definition.getLayoutDefinition().getOutputReceptacleDefinitions(), valueSetIdentifier)) return true;
        return false;
    }

    private boolean matches(List<MultiblockIOPoint> microblocks, List<ReceptacleDefinition> receptacleDefinitions, ValueSetIdentifier valueSetIdentifier) {
        // A count difference, for example three IO points against two definitions, is a change
        // without any further checks.
        if (microblocks.size() != receptacleDefinitions.size()) return false;

        boolean matches = true;
        // The loop stops at the first mismatch.
        for (int index = 0; index < microblocks.size() && matches; index++) {
            // This cast assumes every definition in the list is a MultiblockReceptacleDefinition.
            MultiblockReceptacleDefinition receptacleDefinition = (MultiblockReceptacleDefinition) receptacleDefinitions.get(index);
            MultiblockIOPoint multiblockIOPoint = microblocks.get(index);
            // This is an identity check, so two points that swap their vertical positions count as
            // a change. Renaming a point also counts as a change through the name check below.
            if (receptacleDefinition.getMultiblockIOPoint() != multiblockIOPoint) matches = false;
            else {
                String name = generateReceptacleName(multiblockIOPoint, valueSetIdentifier);
                if (!(receptacleDefinition.getName().equals(name))) matches = false;
            }
        }
        return matches;
    }

    private String generateReceptacleName(MultiblockIOPoint multiblockIOPoint, ValueSetIdentifier valueSetIdentifier) {
        Path displayNamePropertyPath = multiblockIOPoint.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        // The name is the display-name property value read under the given value set.
        String name = multiblockIOPoint.getPropertyValue(displayNamePropertyPath, valueSetIdentifier);
        if (name.length() > MAXIMUM_CHARACTERS) name = name.substring(0, MAXIMUM_CHARACTERS);
        return name;
    }

    /**
     * Points come back in the order of the inner logic list; callers sort them afterwards.
     */
    private List<MultiblockIOPoint> getMultiblockIOPoints(Multiblock multiblock, boolean wantInputs) {
        List<MultiblockIOPoint> points = new ArrayList<MultiblockIOPoint>();
        for (Object element : multiblock.getLogicBlock().getLogicList().getMicroblocks()) {
            Microblock microblock = (Microblock) element;
            if (isMultiblockIOPoint(microblock)) {
                MultiblockIOPoint multiblockIOPoint = (MultiblockIOPoint) microblock;
                if (wantInputs == multiblockIOPoint.isInput()) points.add(multiblockIOPoint);
            }
        }
        return points;
    }

    private boolean isMultiblockIOPoint(Microblock microblock) {
        // This is an exact class comparison, so instances of subclasses of MultiblockIOPoint are
        // not picked up.
        return microblock.getClass() == MultiblockIOPoint.class;
    }

    /**
     * This is a raw comparator on y alone. Points with equal y compare as 0, and Collections.sort
     * is stable, so such points keep their logic-list order.
     */
    private class PointSorterByLocation implements Comparator {
        public int compare(Object one, Object two) {
            Microblock microblock1 = (Microblock) one;
            Microblock microblock2 = (Microblock) two;
            int y1 = microblock1.getLocation().y;
            int y2 = microblock2.getLocation().y;
            if (y1 < y2) return -1;
            if (y1 == y2) return 0;
            return 1;
        }
    }

    private void createReceptacleDefinitions(Multiblock multiblock, List<MultiblockIOPoint> ioPoints, boolean isInput, MicroblockReceptacleSkin skin, ValueSetIdentifier valueSetIdentifier) {
        // The loop below removes items, so it works on a copy to leave the caller's list
        // untouched.
        ioPoints = new ArrayList<MultiblockIOPoint>(ioPoints);
        List<ReceptacleDefinition> newReceptacleDefinitions = new ArrayList<ReceptacleDefinition>(ioPoints.size());
        // Indices are 1-based in sorted order, so the topmost point gets 1, the next 2, and so on.
        int index = 1;
        while (ioPoints.size() > 0) {
            MultiblockIOPoint ioMicroblock = ioPoints.remove(0);
            MultiblockReceptacleDefinition receptacleDefinition = generateReceptacleDefinition(multiblock, ioMicroblock, skin, index, isInput, valueSetIdentifier);
            newReceptacleDefinitions.add(receptacleDefinition);

            index++;
        }

        List<ReceptacleDefinition> oldReceptacleDefinitions;

        if (isInput) {
            oldReceptacleDefinitions = multiblock.getShapeLayout().getDefinition().getInputReceptacleDefinitions();
        } else {
            oldReceptacleDefinitions = multiblock.getShapeLayout().getDefinition().getOutputReceptacleDefinitions();
        }

        // The layout's own list object is cleared and refilled in place rather than replaced, so
        // anything holding that list sees the new contents.
        oldReceptacleDefinitions.clear();
        oldReceptacleDefinitions.addAll(newReceptacleDefinitions);
    }

    private MultiblockReceptacleDefinition generateReceptacleDefinition(Multiblock multiblock, MultiblockIOPoint IOMicroblock, MicroblockReceptacleSkin skin, int minimumIndex, boolean isInput, ValueSetIdentifier valueSetIdentifier) {
        Type type = IOMicroblock.getType();
        String name = generateReceptacleName(IOMicroblock, valueSetIdentifier);
        // Every receptacle label uses the same glyph set, with style 0 and DEFAULT_FONT_SIZE.
        GlyphSet glyphSet = glyphLord.getGlyphSet("wafer", 0, DEFAULT_FONT_SIZE);
        // This cast assumes the shape layout definition is a SimpleLayoutDefinition; the
        // receptacle takes its base color from it.
        Color baseColor = ((SimpleLayoutDefinition) multiblock.getShapeLayout().getDefinition()).getBaseColor();
        // The 1-based position from createReceptacleDefinitions is passed on as the minimum index.
        MultiblockReceptacleDefinition definition = new MultiblockReceptacleDefinition(isInput, minimumIndex, name, type, MultiblockReceptacleDefinition.DEFAULT_RECEPTACLE_TEXT_COLOR,
                baseColor, glyphSet, skin, IOMicroblock);
        return definition;
    }

}
