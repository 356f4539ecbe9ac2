/*
 * Holds the shared settings of a microblock receptacle: direction, data type, glyphs, colors,
 * naming, its skin and an optional condition path and value. ReceptacleInstance objects delegate
 * their description, type, glyph set and painting to their definition, so setters here affect
 * every instance holding this definition. Painting is passed straight to the skin, and equals
 * compares definitions field by field.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;

import java.awt.Color;
import java.awt.Graphics2D;

public class ReceptacleDefinition {
    private boolean isInput;
    private Type type;
    private GlyphSet glyphSet;
    private MicroblockReceptacleSkin skin;
    /**
     * Optional path and value used as a pair; toString reports them as path.attribute == value,
     * and both may be null.
     */
    private Path conditionalPath;
    private String conditionalValue;
    private int minimumIndex;
    private int evaluationIndex;
    protected String name;
    private boolean showName;
    private Color textColor;
    private Color baseColor;
    private String description;
    private String referenceName;
    private static final Color defaultTextColor = java.awt.Color.BLACK;
    
    public static final String DEFAULT_FONT_NAME = "wafer";
    public static final int DEFAULT_FONT_SIZE = 6;
    
    public ReceptacleDefinition(boolean isInput, int minimumIndex,
    		int evaluationIndex, String name, String description, Type type, 
    		Color textColor, Color baseColor, boolean showName, GlyphSet glyphSet, MicroblockReceptacleSkin skin, 
                Path conditionalPath, String conditionalValue, String referenceName) {
        this.isInput = isInput;
        this.minimumIndex = minimumIndex;
        this.evaluationIndex = evaluationIndex;
        this.name = name;
        this.description = description;
        this.type = type;
        this.showName = showName;
        this.glyphSet = glyphSet;
        this.skin = skin;
        this.conditionalPath = conditionalPath;
        this.conditionalValue = conditionalValue;
        this.referenceName = referenceName;
        
        // A null text color falls back to black and a null base color to green, so both fields are
        // non-null after construction unless a setter later stores null.
        if (textColor == null) {
                textColor = defaultTextColor;
        }
        this.textColor = textColor;
        
        if (baseColor == null) {
                baseColor =  java.awt.Color.GREEN;
        }
        this.baseColor = baseColor;
    }
    
    public boolean isInput() {
        return isInput;
    }
    
    public int getMinimumIndex() {
    	return minimumIndex;
    }
    
    public String getName() {
    	return name;
    }
    
    public Type getType() {
        return type;
    }
    
    public GlyphSet getGlyphSet() {
        return glyphSet;
    }
    
    /**
     * Replaces the glyph set for every ReceptacleInstance holding this definition, since instances
     * forward setGlyphSet here.
     */
    public void setGlyphSet(GlyphSet glyphSet) {
        this.glyphSet = glyphSet;
    }
    
    public Path getConditionalPath() {
        return conditionalPath;
    }
    public String getConditionalValue() {
        return conditionalValue;
    }
    /**
     * Drawing is handled entirely by the skin given to the constructor, which must therefore be
     * non-null for painting.
     */
    public void paint(Graphics2D graphics, Receptacle receptacle, java.awt.Color backgroundColor, LanguageInfo info, PaintWhat paintWhat) {
        skin.paint(graphics, receptacle, backgroundColor, info, paintWhat);
    }
    
    public MicroblockReceptacleSkin getSkin() {
        return skin;
    }
    
    public java.awt.Color getTextColor() {
            return textColor;
    }
    
    public void setTextColor(java.awt.Color color) {
            textColor = color;
    }
    
    public java.awt.Color getBaseColor() {
            return baseColor;
    }

    public void setBaseColor(java.awt.Color color) {
            baseColor = color;
    }

    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean showName() {
    	return showName;
    }
    
    public void setShowName(boolean showName) {
    	this.showName = showName;
    }
    
    public int getEvaluationIndex() {
    	return evaluationIndex;
    }

	public void setEvaluationIndex(int evaluationIndex) {
		this.evaluationIndex = evaluationIndex;
	}
    
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Example: minimumIndex 2 and evaluationIndex 5, for a shown input named A with black
		// text, give "ReceptacleDefinition: 2 (5) <type>, input , name: A, desc: ..., show name ,
		// color: (0, 0, 0)".
		buffer.append("ReceptacleDefinition: " + minimumIndex + " (" + evaluationIndex + ") " + type.toString() + ", " + (isInput ? "input " : "output "));
		buffer.append(", name: " + name + ", desc: " + description + ", " + (showName ? "show name " : "hide name "));
		buffer.append(", color: (" + textColor.getRed() + ", " + textColor.getGreen() + ", " + textColor.getBlue() + ")");
		if (conditionalPath != null) {
			buffer.append(", Conditionally show: " + conditionalPath.getPath() + "." + conditionalPath.getAttribute() + " == " + conditionalValue);
		}
		return buffer.toString();
	}
    /**
     * Overloads rather than overrides Object.equals, so it runs only when the static argument type
     * is ReceptacleDefinition, and hash-based and list lookups still use identity. Type is
     * compared by reference, name and description with equals, and the condition value and path
     * null-safely. The glyph set is compared only by name, size and style, and the skin and
     * reference name are not compared.
     */
    public boolean equals(ReceptacleDefinition receptacleDefinition) {
    	if (isInput != receptacleDefinition.isInput) {
            return false;
        }
        if (type != receptacleDefinition.type) {
            return false;
        }
        if (minimumIndex != receptacleDefinition.minimumIndex) {
            return false;
        }
        if (evaluationIndex != receptacleDefinition.evaluationIndex) {
            return false;
        }
        if (!name.equals(receptacleDefinition.name)) {
            return false;
        }
        if (showName != receptacleDefinition.showName) {
            return false;
        }
        if (!textColor.equals(receptacleDefinition.textColor)) {
            return false;
        }
        if (!baseColor.equals(receptacleDefinition.baseColor)) {
            return false;
        }
        if (!description.equals(receptacleDefinition.description)) {
            return false;
        }
        if (!areEqual(conditionalValue, receptacleDefinition.conditionalValue)) {
            return false;
        }
        // Two null paths match; exactly one null path does not.
        if (conditionalPath != null && receptacleDefinition.conditionalPath != null) {
            if (!conditionalPath.equals(receptacleDefinition.conditionalPath)) {
                return false;
            }
        }
        else {
            if (conditionalPath != receptacleDefinition.conditionalPath) {
                return false;
            }
        }
        boolean result = true;
        result = result && glyphSet.getName().equals(receptacleDefinition.glyphSet.getName());
        result = result && glyphSet.getSize() == receptacleDefinition.glyphSet.getSize();
        result = result && glyphSet.getStyle() == receptacleDefinition.glyphSet.getStyle();
        return result;
    }
    
    /**
     * Null-safe string comparison: two nulls are equal, one null is unequal, and otherwise
     * String.equals decides; e.g. (null, null) is true and ("a", null) is false.
     */
    public static boolean areEqual(String string1, String string2) {
        if (string1 != null && string2 != null) {
            return string1.equals(string2);
        }
        else {
            return string2 == string1;
        }
    }

    public String getReferenceName(){
        return referenceName;
    }

}
