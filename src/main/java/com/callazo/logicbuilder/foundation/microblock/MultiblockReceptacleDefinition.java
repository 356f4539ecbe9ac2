package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;

/**
 * Implements the receptacle definition for a multiblock.
 */
public class MultiblockReceptacleDefinition extends ReceptacleDefinition {

	private MultiblockIOPoint multiblockIOPoint;
	
	/**
	 * Default text color for multiblock receptacles; the constructor does not apply it itself.
	 */
	public static final Color DEFAULT_RECEPTACLE_TEXT_COLOR = new Color( 190, 150, 255 );

	
	/**
	 * Constructs this MultiblockReceptacleDefinition object.
	 * @param input - true to make this an input receptacle.
	 * @param maximumIndex - the maximum index for this. Also used as minimum index.
	 * @param name - the name of this.
	 * @param type - the type of this.
	 * @param textColor - the text color of this.
	 * @param baseColor - the base color of this.
	 * @param glyphSet - the glyph set to use as default representation for this.
	 * @param skin - the skin of this.
	 * @param multiblockIOPoint - the multiblock IO point that is attached to this.
	 */
	public MultiblockReceptacleDefinition( boolean input, int maximumIndex, String name, Type type, Color textColor, Color baseColor, 
											GlyphSet glyphSet, MicroblockReceptacleSkin skin, MultiblockIOPoint multiblockIOPoint ) {
		// Minimum and maximum index are both set to maximumIndex, so the receptacle has exactly
		// one index. The name is always shown, the description is empty, and there is no
		// conditional path, conditional value or reference name.
		super( input, maximumIndex, maximumIndex, name, "", type, textColor, baseColor, true, glyphSet, skin, null, null, null );
		
		this.multiblockIOPoint = multiblockIOPoint;
	}

	/**
	 * Gets the Multiblock Input/Output point that is attached to this receptacle.
	 * @return - the Multiblock Input/Output point that is attached to this receptacle.
	 */
	public MultiblockIOPoint getMultiblockIOPoint() {
		return multiblockIOPoint;
	}

	@Override
	public String toString() {
		String superText = super.toString();

		// The IO point may be null, which toString reports as "No IO Microblock."
		if( multiblockIOPoint == null ) {
			superText += " No IO Microblock.";
		} else {
			superText += " IO Microblock: " + multiblockIOPoint.getReferenceName();
		}
		return superText;
	}
}
