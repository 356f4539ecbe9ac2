/*
 * Represents one placed receptacle on a microblock. It combines a shared ReceptacleDefinition,
 * which supplies type, name, glyphs and painting, with per-instance state: the owning microblock,
 * an index, an offset and the junctions wired to it. Junction handling is delegated to an internal
 * BasicJunctionContainer, and each add or remove asks the owning microblock to rebuild its image
 * cache. Positions are derived on demand from the microblock's location plus the offset, so moving
 * the microblock moves the receptacle without updating it.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceptacleInstance implements Receptacle {

    private BasicJunctionContainer basicJunctionContainer = new BasicJunctionContainer(false);
    private List<ReceptacleInstance> potentialJunctions = new ArrayList<ReceptacleInstance>();
    /**
     * Stays -1 until setIndex is called. Because equals(Receptacle) compares it, two unindexed
     * receptacles with equal definitions match.
     */
    private int index = -1;
    protected ReceptacleDefinition definition;
    
    /**
     * setOffset copies coordinates into this point rather than keeping the caller's Point, but
     * getOffset returns this object itself, so changing the returned Point moves the receptacle.
     */
    private java.awt.Point offset = new java.awt.Point();
    private Microblock microblock = null;
	private Path inOutPath;

    public ReceptacleInstance(Microblock microblock, ReceptacleDefinition definition) {
        this.microblock = microblock;
        this.definition = definition;
        potentialJunctions.add(this);
    }
    
    public String getDescription() {
        return definition.getDescription();
    }
    public void setDescription(String description) {
        definition.setDescription(description);
    }
    
    public String getShortName() {
        return definition.getName();
    }
    
    
    public Type getType() {
        return definition.getType();
    }
    
    public boolean isInput() {
        return definition.isInput();
    }
    
    public boolean hasType() {
        return true;
    }
    
    public int getIndex() {
        return index;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ReceptacleInstance: " 
                        + index 
                        + ", " 
                        + definition.getType().toString() 
                        + ", " 
                        + (definition.isInput() ? "input" : "output"));
        buffer.append(" , " + definition.getName());
        // Needs a non-null microblock, because both the reference name and getLocation read it.
        buffer.append(" Microblock: " + microblock.getReferenceName());
        Point location = getLocation();
        buffer.append(" \nAbsolute Location: " 
                        + "(" 
                        + location.x 
                        + ", " 
                        + location.y 
                        + ")");
        buffer.append(" \nOffset: " 
                        + "(" 
                        + offset.x 
                        + ", " 
                        + offset.y 
                        + ")");

        return buffer.toString();
    }
    
    public String getDebugInfo() {
        return toString();
    }
    
    public java.awt.Point getOffset() {
        return offset;
    }
    
    public Microblock getMicroblock() {
        return microblock;
    }
    
    public void setMicroblock(Microblock microblock) {
        this.microblock = microblock;
    }
    
    public void setOffset(Point offset) {
        this.offset.setLocation(offset);
    }
    
    /**
     * The absolute diagram position is the microblock origin plus the offset; e.g. origin (100,
     * 40) and offset (-5, 12) give (95, 52). A new Point is returned on each call.
     */
    public java.awt.Point getLocation() {
        //offset our receptacle within the microblock
        java.awt.Point origin = microblock.getLocation();
        java.awt.Point myLocation = new java.awt.Point(origin.x + offset.x, origin.y + offset.y);
        return myLocation;
    }
    

    /**
     * Matches only when the junction's location equals this receptacle's absolute location
     * exactly; a junction reporting a null location never matches.
     */
    public boolean equals(Junction junction) {
        boolean areEqual = false;
        java.awt.Point otherPoint = junction.getJunctionLocation();
        if (otherPoint != null) {
            areEqual = otherPoint.equals(getLocation());
        }
        return areEqual;
    }
    
    public boolean equals(Point point) {
        boolean areEqual = false;
        if (point != null) {
            areEqual = point.equals(getLocation());
        }
        return areEqual;
    }
    
    /**
     * Both add and remove rebuild the microblock's image cache afterwards. This requires the
     * owning microblock to be a MicroblockInstance, or the cast throws ClassCastException.
     */
    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
        informMicroblockOfChange();
    }
    
    public List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }
    
    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
        informMicroblockOfChange();
    }
    
    public Junction getJunctionAt(Point point) {
        return basicJunctionContainer.getJunctionAt(point);
    }
    
    public Point getJunctionLocation(Point locationOfReference, double distance) {
        return basicJunctionContainer.getJunctionLocation(locationOfReference, distance);
    }
    
    public boolean isConnectedTo(JunctionContainer junctionContainer) {
        return basicJunctionContainer.isConnectedTo(junctionContainer);
    }
    
    /**
     * Returns null with zero junctions and with two or more, so this call alone cannot tell an
     * unconnected receptacle from a multiply connected one.
     */
    public Junction getJunction() {
        if (basicJunctionContainer.getJunctions().size() == 1) {
            return basicJunctionContainer.getJunctions().get(0);
        }
        else {
            return null;
        }
    }
    
    /**
     * Relies on the field-by-field definition comparison and the index. The owning microblock and
     * offset play no part, so receptacles with equal definitions and index on different
     * microblocks compare equal.
     */
    public boolean equals(Receptacle toCompare) {
        return definition.equals(toCompare.getDefinition()) && index == toCompare.getIndex();
    }
    
    public void paint(Graphics2D graphics2D, java.awt.Color paintColor, LanguageInfo languageInfo, PaintWhat paintWhat) {
        definition.paint(graphics2D, this, paintColor, languageInfo, paintWhat);
    }
    
    public void paintHandles(Graphics2D graphics2D, float scale, java.awt.Color borderColor, LanguageInfo languageInfo) {
        definition.getSkin().paintHandles(graphics2D, scale, this, borderColor, languageInfo);
    }

    /**
     * Draws the skin highlight first, then repaints the whole microblock over it with a null third
     * argument; strongerHighlight follows the same order.
     */
    public void highlight(Graphics2D graphics2D, float scale, java.awt.Color borderColor, ValueSetIdentifier identifier) {
        definition.getSkin().highlight(graphics2D, scale, this, borderColor, identifier.getLanguageInfo());
        microblock.paint(graphics2D, scale, null, identifier);
    }
    
    public void strongerHighlight(Graphics2D graphics2D, float scale, java.awt.Color borderColor, ValueSetIdentifier identifier) {
        definition.getSkin().strongerHighlight(graphics2D, scale, this, borderColor, identifier.getLanguageInfo());
        microblock.paint(graphics2D, scale, null, identifier);
    }
    
    public boolean isTerminator() {
        return true;
    }
    
    public boolean isLabel() {
        return false;
    }

    public List getEquivalentLabels() {
        return Collections.EMPTY_LIST;
    }

    public ReceptacleDefinition getDefinition() {
        return definition;
    }

    @Override
    public Rectangle getBounds() {
        // An 8 by 8 box centred vertically on the location, lying to the left for inputs and to
        // the right for outputs; e.g. an input at (95, 52) gets (87, 48, 8, 8), and an output
        // there gets (95, 48, 8, 8).
        java.awt.Point point = getLocation();

        if (definition.isInput()){
            return new Rectangle(point.x - 8, point.y - 4, 8, 8);
        }
        else {
            return new Rectangle(point.x, point.y - 4, 8, 8);
        }
    }
    
    //tells the belonging microblock that there's been a change so it can update
    //its image cache
    private void informMicroblockOfChange() {
        ((MicroblockInstance)getMicroblock()).updateImageCache();
    }


    public GlyphSet getGlyphSet() {
        return definition.getGlyphSet();
    }

    public void setGlyphSet(GlyphSet glyphSet) {
        definition.setGlyphSet(glyphSet);
    }

    /**
     * Picks the localized pattern by whether the definition has a name. The named pattern gets
     * four MessageFormat arguments (direction, type, name, index) at positions 0 to 3, and the
     * unnamed one gets three (direction, type, index) at positions 0 to 2.
     */
    public String getShortDescription(ValueSetIdentifier identifier) {
		String inputType;
		if (isInput()) {
			inputType = identifier.getLanguageInfo().getText("input");
		}
		else {
			inputType = identifier.getLanguageInfo().getText("output");
		}
		String pattern;
		String[] arguments;
		if (getDefinition().getName() != null) {
                    pattern = identifier.getLanguageInfo().getText("Receptacle_description_with_name");
                    arguments = new String[] {inputType, getType().toString(identifier.getLanguageInfo()), getDefinition().getName(), Integer.toString(getIndex())};
		}
		else {
                    pattern = identifier.getLanguageInfo().getText("Receptacle_description_without_name");
                    arguments = new String[] {inputType, getType().toString(identifier.getLanguageInfo()),  Integer.toString(getIndex())};

		}
		return MessageFormat.format(pattern, (Object[])arguments);
	}

    public String getReallyShortDescription(ValueSetIdentifier identifierValueSetIdentifier) {
        return null;
    }

    /**
     * Acts only when exactly one junction is attached. That junction is removed from each
     * container it lists except the one identical to this receptacle's internal container, leaving
     * it recorded here but detached from the rest.
     */
    public void hasBeenHidden() {
    	Junction ourJunction = getJunction();
		if (ourJunction != null) {
			for (JunctionContainer junctionContainer : ourJunction.getJunctionContainers()) {
				if (junctionContainer != basicJunctionContainer) {
					junctionContainer.removeJunction(ourJunction);
				}
			}
		}
	}

}
