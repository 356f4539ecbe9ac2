package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;

/**
 * Implements the receptacle definition for a multiblock IO point.
 */
public class MultiblockIOPointReceptacleDefinition extends ReceptacleDefinition {

	

	
	/**
	 * Constructs this MultiblockIOPointReceptacleDefinition object.
	 * @param input - true to make this an input receptacle.
	 * @param minimumIndex - the minimum index for this. Also used as maximum index.
	 * @param name - the name of this.
	 * @param description the description of this.
	 * @param type - the type of this.
	 * @param textColor - the text color of this.
	 * @param baseColor - the base color of this.
	 * @param showName - show the name inside the shape of the multiblock.
	 * @param glyphSet - the glyph set to use as default representation for this.
	 * @param skin - the skin of this.
	 * @param conditionalPath - the path that has the value that is used to determine if this is active.
	 * @param conditionalValue - the conditional value of this.
	 * @param referenceName - reference name of this.
	 */
	public MultiblockIOPointReceptacleDefinition( boolean input, int minimumIndex, String name, String description, Type type, Color textColor, Color baseColor, 
											boolean showName, GlyphSet glyphSet, MicroblockReceptacleSkin skin, Path conditionalPath, String conditionalValue, 
											String referenceName ) {
		// The minimum index is passed as both minimum and maximum, so an IO point receptacle
		// always covers exactly one index.
		super( input, minimumIndex, minimumIndex, name, description, type, textColor, baseColor, showName, glyphSet, skin, conditionalPath, conditionalValue, referenceName );
	}
	

	/**
	 * Constructs this MultiblockIOPointReceptacleDefinition object.
	 * @param definition - the definition to copy the settings from.
	 */
	public MultiblockIOPointReceptacleDefinition( ReceptacleDefinition definition ) {
		// Only the minimum index is copied, so a source definition with a wider index range is
		// narrowed to that single index.
		this( definition.isInput(), 
				definition.getMinimumIndex(), 
				definition.getName(), 
				definition.getDescription(), 
				definition.getType(), 
				definition.getTextColor(), 
				definition.getBaseColor(), 
				definition.showName(), 
				definition.getGlyphSet(), 
				definition.getSkin(), 
				definition.getConditionalPath(), 
				definition.getConditionalValue(), 
				definition.getReferenceName() );
	}
}
