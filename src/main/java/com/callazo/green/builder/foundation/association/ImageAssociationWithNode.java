/*
 * Models one clickable item of an image map: a node path that also serves as the item's key, link
 * settings (action, category, instance, facet), hover text per locale, a common link id and a
 * variable-colour expression. Label text, style, alignment, colour, font size, underline and label
 * lines are all read and written on the association's Label part, fetched through getPart on each
 * call. Turning a navigation region on when it has no joints builds a rectangular region around
 * the label rectangle first. Equality, hash code and string form are computed by reflection over
 * the fields.
 */
package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.common.MultilingualString;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.association.parts.AssociationPart;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.label.LabelAssociationPart;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Stores info associated with a single item in an image association
 */

public class ImageAssociationWithNode extends ImageAssociation {

    /**
     * Sentinel held by commonLinkID until setCommonLinkID stores a real id.
     */
    public static final int COMMON_LINK_NOT_USED = -1;

	private String path;
    /**
     * Defaults to "~color" until setProperty replaces it.
     */
    private String property = "~color";
	/**
	 * Final, so getHoverText() always returns this same instance and edits made through it change
	 * this association.
	 */
	private final MultilingualString mlHoverText = new MultilingualString();
	private String action = "";
	private String actionCategory = "";
	private String instance = "";
	private String facet = "";			
	private boolean workIndependently = false;
    private int commonLinkID = COMMON_LINK_NOT_USED;
	private String variableColorExpression = "";

	/**
	 * Only the path is kept here; the point, colour and parts go to ImageAssociation, and every
	 * other field keeps its initializer.
	 */
	public ImageAssociationWithNode(String referenceName, String path, Point originalPoint, int originalColor, List<AssociationPart> parts) {
        super(referenceName, originalPoint, originalColor, parts);
		this.path = path;
	}

	/**
     * @return Returns the path.
     */
    public String getPath() {
        return this.path;
    }
    /**
     * @param path The path to set.
     */
    public void setPath(String path) {
        this.path = path;
    }
    /**
     * @return Returns the property.
     */
    public String getProperty() {
        return this.property;
    }
    /**
     * @param property The property to set.
     */
    public void setProperty(String property) {
        this.property = property;
    }    
    /**
     * @return Returns the hoverText.
     */
    public String getHoverText(Locale locale) {
        return mlHoverText.getText(locale);
    }
    /**
     * @param hoverText The hoverText to set.
     */
    public void setHoverText(String hoverText, Locale locale) {
        mlHoverText.setText(hoverText, locale);
    }
	/**
	 * Returns the live object, not a copy.
	 */
	public MultilingualString getHoverText(){
		return mlHoverText;
	}
	
	/**
     * @return Returns the facet.
     */
    public String getFacet() {
        return this.facet;
    }
    /**
     * @param facet The facet to set.
     */
    public void setFacet(String facet) {
        this.facet = facet;
    }
    /**
     * @return Returns the action.
     */
    public String getAction() {
        return this.action;
    }
    /**
     * @param action The action to set.
     */
    public void setAction(String action) {
        this.action = action;
    }
    /**
     * @return Returns the actionCategory.
     */
    public String getActionCategory() {
        return this.actionCategory;
    }
    /**
     * @param actionCategory The actionCategory to set.
     */
    public void setActionCategory(String actionCategory) {
        this.actionCategory = actionCategory;
    }
    /**
     * @return Returns the instance.
     */
    public String getInstance() {
        return this.instance;
    }
    /**
     * @param instance The instance to set.
     */
    public void setInstance(String instance) {
        this.instance = instance;
    }
	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#getLabelText()
	 */
	@Override
	public String getLabelText(Locale locale) {
		// associations with an oval part use the path as their label.
		if(this.hasOvalPart()) {
			// Example: a path of "/trees/geographic/north/east" yields the label "north/east".
			return this.getLabelFromPath();
		}
		else {
			return this.getLabelPart().getLabelText(locale);
		}
	}

	private String getLabelFromPath() {
		// String.replace removes every literal occurrence, not only a leading one, and gives the
		// path back unchanged when the text is absent.
		return this.path.replace("/trees/geographic/", "");
	}
	
	/**
	 * Always writes to the Label part, even for oval associations, whose getLabelText(Locale)
	 * reads from the path, so for them the stored text is not what getLabelText returns.
	 */
	public void setLabelText(String labelText, Locale locale) {
		this.getLabelPart().setLabelText(labelText, locale);
	}
	
	/**
	 * Almost every label accessor calls through this result, so they rely on the association
	 * holding a Label part.
	 */
	private LabelAssociationPart getLabelPart() {
		return (LabelAssociationPart)this.getPart(PartType.Label);
	}
	
	private boolean hasOvalPart() {
		return this.getPart(PartType.Oval) != null;
	}
	
	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#getStyle()
	 */
	@Override
	public Style getStyle() {
		return this.getLabelPart().getStyle();
	}

	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#setStyle(com.callazo.green.builder.foundation.entities.traits.style.Style)
	 */
	@Override
	public void setStyle(Style style) {
		this.getLabelPart().setStyle(style);
	}	
	
	public int getLabelFontSize() {
		return this.getLabelPart().getLabelFontSize();
	}

	/**
	 * Unlike getLabelText(Locale), this ignores the oval rule and always returns the Label part's
	 * multilingual text.
	 */
	public MultilingualString getLabelText(){
		return this.getLabelPart().getLabelTextMultilingualString();
	}
	
	public List<Point> getLabelLineJoints() {
		return this.getLabelPart().getLabelLineJoints();		
	}
	
	public void setLabelLineJoints(List<Point> labelLineJoints) {
		this.getLabelPart().setLabelLineJoints(labelLineJoints);
	}	
	
	public boolean hasAutoLabelLine() {
		return this.getLabelPart().hasAutoLabelLine();
	}
	
	public boolean hasActualLabelLines() {
		return this.getLabelPart().hasActualLabelLines();
	}

	/**
	 * Setter overload sharing its name with the boolean query above.
	 */
	public void hasAutoLabelLine(boolean autoLabelLine) {
		this.getLabelPart().hasAutoLabelLine(autoLabelLine);
	}
	
	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#getLabelAlignment()
	 */
	@Override
	public int getLabelAlignment() {
		return this.getLabelPart().getLabelAlignment();
	}

	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#setLabelAlignment(int)
	 */
	@Override
	public void setLabelAlignment(int labelAlignment) {
		this.getLabelPart().setLabelAlignment(labelAlignment);		
	}	

	public boolean worksIndependently() {
		return this.workIndependently;
	}

	public void workIndependently(boolean workIndependently) {
		this.workIndependently = workIndependently;
	}
	
	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#debugText()
	 */
	@Override
	public String debugText() {
		// Path and hover text come first, followed by the superclass output.
		String superDebug = super.debugText();
		StringBuffer buffer = new StringBuffer();
		buffer.append("Path: '" + this.path + "'\n");
		buffer.append("Hover Text: '" + mlHoverText + "'\n");		
		buffer.append(superDebug);
		return buffer.toString();
	}

	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#getKey()
	 */
	@Override
	public String getKey() {
		// ImageMap matches on this value in getAllAssocations and hasAssociation.
		return this.path;
	}

	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#updateLabelRectangleSize(java.util.Locale, com.callazo.green.builder.foundation.Theme, com.callazo.green.builder.foundation.association.ImageMap)
	 */
	@Override
	public void updateLabelRectangleSize(Locale locale, Theme viewTheme,
			ImageMap map) {
		this.getLabelPart().updateLabelRectangleSize(locale, viewTheme, map);
	}

	public Point getLabelLineTerminationPoint() {
		// Passes this association so the label part can work out the end point from it.
		return this.getLabelPart().getLabelLineTerminationPoint(this);
	}

	private void generateNavigationRegionBasedOnLabel() {
		Rectangle rect = this.getLabelRectangle();
		// With no label rectangle, the navigation region is left as it is.
		if(rect == null) {
			return;
		}
		
		// generate 4 joints around the label
		List<Point> joints = new ArrayList<Point>();
		// Example: a label rectangle at x=10, y=20, width 30, height 8 yields the joints (5,15),
		// (45,15), (45,33), (5,33), going top-left, top-right, bottom-right, bottom-left.
		int buffer = 5;
		joints.add(new Point(rect.x - buffer, rect.y - buffer));
		joints.add(new Point((int) rect.getMaxX() + buffer, rect.y - buffer));
		joints.add(new Point((int) rect.getMaxX() + buffer, (int) rect.getMaxY() + buffer));
		joints.add(new Point(rect.x - buffer, (int) rect.getMaxY() + buffer));
		((NavigationRegionAssociationPart)this.getPart(PartType.NavigationRegion)).setNavigationRegion(joints);
	}

	/**
	 * @see com.callazo.green.builder.foundation.association.ImageAssociation#hasNavigationRegion()
	 */
	@Override
	public void hasNavigationRegion(boolean hasNavigationRegion) {
		// Generates joints only when the region is switched on and has none yet, so joints that
		// already exist are kept; generation runs before the superclass records the flag.
		if (hasNavigationRegion && (this.getNavigationRegionJoints() == null || this.getNavigationRegionJoints().isEmpty())) {
			this.generateNavigationRegionBasedOnLabel();
		}
		super.hasNavigationRegion(hasNavigationRegion);
	}

    /**
     * @return the commonLinkID, or COMMON_LINK_NOT_USED if none is set
     */
    public int getCommonLinkID() {
        return this.commonLinkID;
    }

    public void setCommonLinkID(int commonLinkID) {
        this.commonLinkID = commonLinkID;
    }

	/**
	 * @return the variableColorExpression
	 */
	public String getVariableColorExpression() {
		return this.variableColorExpression;
	}

	/**
	 * @param variableColorExpression the variableColorExpression to set
	 */
	public void setVariableColorExpression(String variableColorExpression) {
		this.variableColorExpression = variableColorExpression;
	}

    public boolean hasUnderline() { return this.getLabelPart().hasUnderline(); }
    public void hasUnderline(boolean underline) {
        this.getLabelPart().hasUnderline(underline);
    }


	@Override
	public Color getLabelColor() {
		return this.getLabelPart().getLabelColor();
	}

	/**
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals (Object that) {
        // Every field is compared by reflection, so two distinct instances with equal values are
        // equal, and ImageMap.remove can remove such an equal twin.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode () {
        // Built from the same fields as equals, so any setter call changes the hash of an instance
        // already stored in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString () {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
