/*
 * Models a label on a logic page: a box showing a display name, with one junction point on its
 * left edge when it is an input and on its right edge when it is an output. The display name
 * drives the size: calculateBounds measures the text with the glyph set, sizes the bounds, moves
 * the junction to the matching edge, and then calls setLocation so the junction stays at its old
 * spot. setLocation snaps the junction point to the grid and rebuilds the text offset and
 * collision rectangle from it, so both calculateBounds and setLocation keep bounds, junctionPoint
 * and junctionOffset consistent. Painting and highlighting go to the definition's label skin, and
 * generateTestSetupCode writes one source line that rebuilds the label. LabelToken records the
 * current location so a move can be detected or undone.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicPageBoundable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.LabelTextRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the label in the logic program. It has a single
 * junction.
 */
public class Label
    implements Movable, TestSetupGenerator, ReferenceNameable, Selectable, Highlightable, Debuggable, JunctionContainer, Definitionable, Paintable, Mistakable, Collidable,
            UserDisplayable, LogicPageBoundable {
  private static final LabelTextRule LABEL_TEXT_RULE = new LabelTextRule();

  private LabelDefinition definition;
  private BasicJunctionContainer basicJunctionContainer;
  private String referenceName;
  private String displayName;
  private Rectangle bounds = new Rectangle();
  private boolean isInput;
  private Point junctionPoint;
  private Point junctionOffset = new Point();

  private List<Label> equivalentLabels = new ArrayList<Label>();

  private Point textOffset = new Point();
  private static final int NIB_OFFSET = 8;
  private Color color = new Color(168, 168, 168);

  private static final int MINIMUM_HEIGHT = 10;
  private static final int MINIMUM_WIDTH = 10;

  private GlyphSet glyphSet;
  private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);
  private List collisionRectangles = new ArrayList(1);
  private Rectangle collisionRectangle = new Rectangle();
  /**
   * Integer division rounds down, so text 7 high in the 10-pixel minimum box leaves 1; text at
   * least 10 high leaves 0, because the box then takes the text height.
   */
  private int textYOffset; // Vertical space left above the text inside the bounds.

  /**
   * {0} and {1} join into the variable name, such as label0 or selectedLabel3; {3} is the input
   * flag, {4} the quoted display name, {5} the logic block and {6},{7} the junction point.
   */
  private static final String LABEL_FORMAT = "Label {0}{1} = {2}.addLabel( {3}, \"{4}\", {5}, controlProgram, new Point( {6}, {7} ), true );\n";

  public Label(LabelDefinition definition, boolean isInput, LanguageInfo languageInfo) {
    this.definition = definition;
    this.isInput = isInput;

    // The junctions are held in this container and are not created here; getJunction reads them
    // from it.
    basicJunctionContainer = new BasicJunctionContainer(false);

    glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 5);

    // This must exist before setDisplayName, because calculateBounds copies it as the anchor to
    // keep. At this point the junction and bounds both sit at the origin.
    junctionPoint = new Point();
    // This sizes the bounds and places the junction for the first time, so glyphSet and the
    // definition must already be set.
    setDisplayName(languageInfo.getText("LABEL"));
    collisionRectangles.add(collisionRectangle);
  }

  // --- ReferenceNameable
  public String getReferenceName() { return referenceName;   }

  public void setReferenceName(String referenceName) {
    this.referenceName = referenceName;
  }

  public Type getType() {return null;}

  // --- Labels
  public String getDisplayName() {
    return displayName;
  }

  public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
    return getDisplayName();
  }

  /**
   * Only display names are compared; direction, colour and location are ignored.
   */
  public boolean isEquivalent(Label label) {
    return displayName.equals(label.displayName);
  }

  public DisplayedFieldError setDisplayName(String displayName) {
    // A null or empty name becomes "?" before validation, so the label always has some text to
    // measure and paint.
    if (displayName == null || displayName.equals("")) {
      displayName = "?";
    }

    DisplayedFieldError displayedFieldError = LABEL_TEXT_RULE.validate(displayName, null);

    // On a rule error the old name and bounds stay unchanged and the error goes back to the
    // caller; null means the name was accepted.
    if (displayedFieldError != null) {
      return displayedFieldError;
    }

    this.displayName = displayName;
    calculateBounds();
    return null;
  }

  public boolean isInput() {
    return isInput;
  }

  public boolean hasType() {
    return false;
  }

  public void setInput(boolean input) {
    isInput = input;
    calculateBounds();
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setLocation(Point newLocation) {

    // The snap works on the junction point, not the corner: for example, with offset (1,6) and a
    // new corner of (100,50), the point (101,56) is snapped, and the corner is then set so the
    // junction lands exactly on the snapped point.
    Point anchorOffsetToNewLocation = new Point(newLocation.x + junctionOffset.x, newLocation.y + junctionOffset.y);
    Utility.snapPointToGrid(anchorOffsetToNewLocation);
    Point trueLocation = new Point(anchorOffsetToNewLocation.x - junctionOffset.x, anchorOffsetToNewLocation.y - junctionOffset.y);

    bounds.setLocation(trueLocation.x, trueLocation.y);
    junctionPoint.setLocation(trueLocation.x + junctionOffset.x, trueLocation.y + junctionOffset.y);
    Dimension textDimension = glyphSet.getDimension(displayName, DEFAULT_FRC);
    textYOffset = (bounds.height-textDimension.height)/2;
    int receptacleSize = getDefinition().getLabelSkin().getReceptacleSize();

    // These values replace whatever calculateBounds set. An output label's text starts just before
    // its receptacle width, and an input label's text starts past the receptacle and the nib.
    if (isInput) {
      textOffset.setLocation(receptacleSize + NIB_OFFSET, textDimension.height+textYOffset);
    } else {
      textOffset.setLocation(receptacleSize - 1, textDimension.height+textYOffset);
    }

    calculateCollisionRectangle();
  }

  /**
   * The junction offset turns a junction position into a corner, so the junction ends up on the
   * given point after snapping.
   */
  public void setLocationViaJunction(Point newJunctionLocation) {
    Point newLocation = new Point(newJunctionLocation.x - junctionOffset.x, newJunctionLocation.y - junctionOffset.y);
    setLocation(newLocation);
  }

  public Point getLocation() {
    return bounds.getLocation();
  }

  public Point getJunctionOffset() {
    return junctionOffset;
  }

  public Junction getJunctionAt(Point point) {
    return basicJunctionContainer.getJunctionAt(point);
  }

  public void addJunction(Junction junction) {
    basicJunctionContainer.addJunction(junction);
  }

  public List<Junction> getJunctions() {
    return basicJunctionContainer.getJunctions();
  }

  public void removeJunction(Junction junction) {
    basicJunctionContainer.removeJunction(junction);
  }

  public boolean isConnectedTo(JunctionContainer junctionContainer) {
    return basicJunctionContainer.isConnectedTo(junctionContainer);
  }

  public boolean isTerminator() {
    return false;
  }

  /**
   * Returns a junction only when there is exactly one; with none or several the result is null.
   */
  public Junction getJunction() {
    if (basicJunctionContainer.getJunctions().size() == 1) {
      return basicJunctionContainer.getJunctions().get(0);
    }

    return null;
  }

  /**
   * A point exactly bias away still counts as a hit. The returned Point is the live junctionPoint
   * field, so changing it moves the label's junction.
   */
  public Point getJunctionLocation(Point point, double bias) {
    double distance = junctionPoint.distance(point);
    if (distance > bias) {
      return null;
    }

    return junctionPoint;
  }

  public boolean isLabel() { return true; }

  /**
   * The live list is returned and stored as given, so callers share it.
   */
  public List<Label> getEquivalentLabels() {
    return equivalentLabels;
  }

  public void setEquivalentLabels(List<Label> equivalentLabels) {
    this.equivalentLabels = equivalentLabels;
  }

  public Rectangle getBounds() {
    return bounds;
  }

  public boolean contains(Point p) {
    return bounds.contains(p);
  }

  public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
    definition.getLabelSkin().paint(graphics, this, glyphSet, color);
  }

  /**
   * Same skin painting as paint, but always in black whatever the label's colour.
   */
  public void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
    definition.getLabelSkin().paint(graphics, this, glyphSet, Color.BLACK);
  }

  /**
   * Handles go on the four corners of the bounds.
   */
  public void paintHandles(Graphics2D graphics, float zoomFactor, Color color, LanguageInfo languageInfo) {
    graphics.setColor(color);

    Utility.paintHandle(graphics, bounds.x, bounds.y);
    Utility.paintHandle(graphics, bounds.x, bounds.y + bounds.height);
    Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y);
    Utility.paintHandle(graphics, bounds.x + bounds.width, bounds.y + bounds.height);
  }

  public void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
    getDefinition().getLabelSkin().highlight(graphics, this, color);
  }

  public void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
    getDefinition().getLabelSkin().strongerHighlight(graphics, this, color);
  }


  /**
   * The old junction point is the anchor. After resizing, the label is shifted by however far the
   * junction moved. For example, an output label growing from 30 to 54 wide moves its junction 24
   * to the right, so the bounds shift 24 left.
   */
  private void calculateBounds() {
    Point oldAnchorPoint = new Point(junctionPoint);

    Dimension textDimension = glyphSet.getDimension(displayName, DEFAULT_FRC);
    // This reads the height before the new size is set; setLocation below computes it again from
    // the new height.
    textYOffset = (bounds.height-textDimension.height)/2;

    int receptacleSize = getDefinition().getLabelSkin().getReceptacleSize();

    if (isInput) {
      textOffset.setLocation(receptacleSize + NIB_OFFSET, textDimension.height+textYOffset);
    } else {
      textOffset.setLocation(0, textDimension.height+textYOffset);
    }

    int height = textDimension.height;
    // Width is the text plus receptacle plus nib, for example 40 + 6 + 8 = 54, with 10 by 10 as
    // the smallest box.
    int width = textDimension.width + receptacleSize + NIB_OFFSET;

    if (height < MINIMUM_HEIGHT) {
      height = MINIMUM_HEIGHT;
    }

    if (width < MINIMUM_WIDTH) {
      width = MINIMUM_WIDTH;
    }

    bounds.setSize(width, height);
    calculateReceptaclePosition();

    int xDifference = oldAnchorPoint.x - junctionPoint.x;
    int yDifference = oldAnchorPoint.y - junctionPoint.y;

    Point newPoint = new Point(bounds.x + xDifference, bounds.y + yDifference);
    setLocation(newPoint);
    calculateCollisionRectangle();
  }

  private void calculateReceptaclePosition() {
    // The junction sits at mid-height, one pixel inside the left edge for inputs and one pixel
    // inside the right edge for outputs.
    int startY = (bounds.height / 2) + bounds.y;

    int rectX;
    if (isInput) {
      rectX = bounds.x + 1;
    } else {
      rectX = bounds.x + bounds.width - 1;
    }

    // Offset and absolute point are both stored: setLocation needs the offset, while hit tests and
    // collisions use the point.
    junctionOffset.setLocation(rectX - bounds.x, startY - bounds.y);
    junctionPoint.setLocation(rectX, startY);
  }

  public String toString() {
    return "Label '" + getDisplayName() + "'(" + getReferenceName() + ") " + (isInput() ? "input" : "output") + " (" + getBounds().x + ", " + getBounds().y + ") ";
  }

// return a description of the bounds and the junction location
   public String getDebugInfo() {
     StringBuffer buffer = new StringBuffer();

     // Prints the right and bottom edges rather than the width and height, which follow in
     // brackets.
     buffer.append("Bounds: (" +
                   bounds.x + ", " +
                   bounds.y + ", " +
                   (bounds.x + bounds.width) + ", " +
                   (bounds.y + bounds.height) + ") [w=" + bounds.width + ", h=" + bounds.height + "]\n");

     buffer.append("Junction Location: (" + junctionPoint.x + ", " + junctionPoint.y + ") offset (" + junctionOffset.x + "," + junctionOffset.y + ")\n");

     // Checks the container for a junction at the current junction point; a junction kept anywhere
     // else reports as missing.
     if (basicJunctionContainer.getJunctionAt(junctionPoint) != null) {
       buffer.append("Has Junction");
     } else {
       buffer.append("Doesn't Have Junction");
     }

     return buffer.toString();
   }

  public Point getJunctionPoint() {
    return junctionPoint;
  }

  public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
    Point point = getJunctionPoint();

    String[] arguments = new String[8];

    String labelVariableBaseName;

    // Selected and unselected labels use separate counters, so their variable numbers run on their
    // own.
    if ( interaction.isSelected( this, parentLogicBlock ) )
    {
      labelVariableBaseName = "selectedLabel";
    }
    else
    {
      labelVariableBaseName = "label";
    }

    arguments[0] = labelVariableBaseName;
    // The current index is read before it is incremented, so the next label with the same base
    // name gets the next number.
    arguments[1] = Integer.toString( interaction.getVariableIndex(labelVariableBaseName) );

    interaction.incrementVariableIndex( labelVariableBaseName );

    arguments[2] = testFoundationName;
    arguments[3] = isInput() ? "true" : "false";
    arguments[4] = getDisplayName();
    arguments[5] = logicBlockName;
    // The numbers are turned into strings first, because MessageFormat would otherwise format them
    // with locale grouping, such as 1,200.
    arguments[6] = Integer.toString(point.x);
    arguments[7] = Integer.toString(point.y);

    String result = MessageFormat.format( LABEL_FORMAT, (Object[]) arguments );
    interaction.addString(result);
  }

  public LabelDefinition getDefinition() {
    return definition;
  }

  public Color getColor() {
    return color;
  }

  public Point getTextOffset() {
    return textOffset;
  }

  public LabelToken getLabelToken() {
    return new LabelToken(this);
  }

  /**
   * Records the label's top-left corner when created. restore moves the label back through
   * setLocation, which snaps the junction again; hasChanged compares the current corner with the
   * recorded one.
   */
  public class LabelToken {
    private Point originalLocation;
    private Label label;

    private LabelToken(Label label) {
      this.label = label;
      originalLocation = new Point(label.getLocation());
    }

    public void restore() {
      label.setLocation(originalLocation);
    }

    public Label getLabel() {
      return label;
    }

    public boolean hasChanged() {
      return !label.getLocation().equals(originalLocation);
    }
  }


  /**
   * The rectangle is updated in place, and it is the single object held in collisionRectangles, so
   * that list always reflects the current junction.
   */
  private void calculateCollisionRectangle() {
    Utility.setCollisionRectangle(junctionPoint, collisionRectangle);
  }

  public List<Rectangle> getCollisionRectangles() {
    return collisionRectangles;
  }

  public int getCollidableType() {
    return 2;
  }

  /**
   * This overload does not override Object.equals. Location and reference name can be skipped,
   * while direction, colour and display name are always compared.
   */
  public boolean equals(Label otherLabel, boolean ignoreLocation, boolean ignoreReferenceName) {
    if (!ignoreLocation && !getLocation().equals(otherLabel.getLocation())) return false;
    if (!ignoreReferenceName && !referenceName.equals(otherLabel.referenceName)) return false;

    return (isInput == otherLabel.isInput() &&
            color.equals(otherLabel.color) &&
            displayName.equals(otherLabel.displayName));
  }

  /**
   * An input label is described with the "input" text, and an output label with "output".
   */
  public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
    String inputType;
    if (isInput()) {
      inputType = valueSetIdentifier.getLanguageInfo().getText("input");
    }
    else {
      inputType = valueSetIdentifier.getLanguageInfo().getText("output");

    }
    // The localized pattern gets the display name as {0} and the localized word "input" or
    // "output" as {1}.
    String pattern = valueSetIdentifier.getLanguageInfo().getText("Label_0_1");
    String[] arguments = {displayName, inputType};
    return MessageFormat.format(pattern, (Object[]) arguments);
  }

  public Rectangle getLogicPageBounds() {
    // Returns a new rectangle at the same origin, 5 pixels wider and 2 pixels shorter than the
    // bounds, so changing it does not touch the label.
    return new Rectangle(bounds.x, bounds.y, bounds.width +5, bounds.height -2);
  }
}
