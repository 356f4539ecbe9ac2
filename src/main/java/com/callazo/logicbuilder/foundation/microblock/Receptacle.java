package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A connection point on a microblock that can hold junctions and be selected, debugged, flagged
 * and shown to the user.
 */
public interface Receptacle extends JunctionContainer, Selectable, Debuggable, Mistakable, UserDisplayable {

    public String getDescription();
    public void setDescription(String description);
    
    public String getShortName();
    
    /**
     * Sets the receptacle index within the microblock
     * @param index the receptacle index
     */
    public void setIndex(int index);
    
    /**
     * @return the receptacle index within the microblock
     */
    public int getIndex();

    /**
     * Sets the location,as an offset from the parent Microblock's origin 
     * @param offset
     */
    public void setOffset(Point offset);
    
    /**
     * @return the offset from the owning Microblock's location
     */
    public Point getOffset();
    
    public GlyphSet getGlyphSet();
    
    public void setGlyphSet(GlyphSet glyphSet);
    
    public boolean isInput();
    
    public Type getType();
    
    public Microblock getMicroblock();
    /**
     * Sets the microblock that owns this Receptacle
     * @param microblock the microblock to which this Receptacle belongs 
     */
    public void setMicroblock(Microblock microblock);
    
    /**
     * Get the actual location in Diagram coordinates
     * @return Point in diagram coords
     */
    public Point getLocation();

    /**
     * The bounding rectangle in diagram coordinate space
     *
     * @return Rectangle the bounding rectangle
     */
    public Rectangle getBounds();
    
    /**
     * Drawing is left to the implementation; ReceptacleInstance hands it to its definition's skin.
     */
    public void paint(Graphics2D graphics, Color backgroundColor, LanguageInfo info, PaintWhat paintWhat);

    public ReceptacleDefinition getDefinition();
    /**
     * Returns the Junction if only one is attached to this Receptacle. Returns null otherwise
     * @return The single Junction or null
     */
    public Junction getJunction();
    
    /**
     * Overload taking a Receptacle, so it does not override Object.equals and is not used by
     * hash-based collections.
     */
    public boolean equals(Receptacle toCompare);
    /**
     * Called when the receptacle is hidden so that it can detach its connections.
     */
    public void hasBeenHidden();
}
