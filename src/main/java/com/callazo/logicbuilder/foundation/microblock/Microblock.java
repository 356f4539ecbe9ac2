/*
 * Declares the full contract of a block on a logic page: painting, geometry and receptacles,
 * property values and overrides per value set, a reference name and unique ID, its definition,
 * attached meta microblocks and a property group ID. Because it extends Evaluator, a block can be
 * passed wherever an evaluator is expected, such as to a property association. Most property and
 * painting methods take a ValueSetIdentifier, so values are read and written for one value set at
 * a time.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicPageBoundable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ShapeLayout;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public interface Microblock extends Movable, Selectable, Highlightable, Debuggable, TestSetupGenerator, ReferenceNameable, Definitionable, Paintable, Mistakable, Collidable, Evaluator, UserDisplayable, LogicPageBoundable
{
    public String getReferenceName();

    public void setReferenceName(String referenceName);

    String getDisplayNameKey();

    /**
     * One form is limited to a given value set and one takes none. Either way, the visitor
     * receives each override's value set, path and value.
     */
    public void visitOverrides(ValueSetIdentifier valueSetIdentifier, OverrideVisitor overrideVisitor);

    public void visitOverrides(OverrideVisitor overrideVisitor);

    /**
     * Reads and override checks are keyed by both the path and the value set.
     */
    public String getPropertyValue(Path yellowPath, ValueSetIdentifier valueSetIdentifier);

    boolean isOverridden(Path yellowPath, ValueSetIdentifier valueSetIdentifier);

    /**
     * Returns a DisplayedFieldError so that user edits can report a problem, unlike the
     * non-user-editable setter below, which returns nothing.
     */
    public DisplayedFieldError setPropertyValue(MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo setPropertyInfo);

    // to be used ONLY to set the values of properties that the user CANNOT edit
    public void setNonUserEditablePropertyValue(Path path, String propertyValue, ValueSetIdentifier valueSetIdentifier);

    public EditorType getEditorType(String propertyPath);

    public GQLProperty getGQLProperty(Path yellowPath, boolean considerValueSet);


    public String getDefinitionName();

    public List<Receptacle> getInputReceptacles();

    public List<Receptacle> getOutputReceptacles();

    public Dimension getSize();

    public Point getLocation();

    public void setLocation(Point point);

    public Rectangle getBounds();

    public void paint(Graphics2D g2, Dimension offset, ValueSetIdentifier valueSetIdentifier);

    /**
     * This form takes a zoom factor, a dirty region, an evaluator and a PaintWhat selector in
     * place of a fixed offset.
     */
    public void paint(Graphics2D g2, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator, PaintWhat paintWhat);

    public void getReceptaclesClosestTo(List receptacles, Point point, double proximity);

    public ReceptacleJunctionInformation getReceptacleAt(Point point, double tolerance);

    public Receptacle getReceptacleAtIndex(boolean input, int index);

    public ShapeLayout getShapeLayout();

    public boolean isMultiblock();
    public boolean isMetaMicroblock();

    /**
     * The three flags let the comparison skip unique IDs, reference names or value set
     * identifiers.
     */
    public boolean equals(Microblock microblock, boolean exemptUniqueIDs, boolean exemptReferenceNames, boolean exemptValueSetIdentifiers);

    public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty);

    public String getXData(ValueSetIdentifier valueSetIdentifier, boolean forcePatchingToMostRecentMultiblockDefinition);

    public void updateReceptaclesAndImageCache(ValueSetIdentifier valueSetIdentifier);

    public MicroblockDefinition getMicroblockDefinition();

    public long getUniqueID();

    /**
     * MetaMicroblockDefinitionInstance calls this right after creating a block, using an ID drawn
     * from an IDCounter.
     */
    public void setUniqueID(long id);

    public ValueSetIdentifier getDefaultValueSetIdentifier();

    public void swapValueSetIdentifierInstances(ValueSetIdentifier oldID, ValueSetIdentifier newID);

    public float getMinimumVersion();

    public List<Path> getReadOnlyPropertyPaths();
    public void setReadOnlyPropertyPaths(List<Path> readOnlyPropertyPaths);

    public boolean addMetaMicroblock(MetaMicroblockInstance metaMicroblock);
    public boolean removeMetaMicroblock(MetaMicroblockInstance metaMicroblock);

    /**
     * Meta microblocks can be listed all together or filtered by context, and clearMetaMicroblocks
     * works on one context at a time.
     */
    public List<MetaMicroblockInstance> getMetaMicroblocks();
    public List<MetaMicroblockInstance> getMetaMicroblocks(MetaContextID metaContextID);
    public boolean clearMetaMicroblocks(MetaContextID metaContextID);

    /**
     * The group ID comes with an initialised check and a reset, so callers can tell an assigned ID
     * from none.
     */
    public int getPropertyGroupId();
    public void setPropertyGroupId(int propertyGroupId);
    public void resetPropertyGroupId();
    public boolean isPropertyGroupIdInitialized();

    /**
     * Callback shared by both visitOverrides forms; each call carries one override's value set,
     * path and value.
     */
    public interface OverrideVisitor
    {
        public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path path, String overrideValue);
    }
}
