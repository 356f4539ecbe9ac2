/*
 * Provides a palette control whose preview is one of two stock images, chosen by its size,
 * optionally overlaid with a bold placeholder value. Its microblock path can be found and
 * rewritten by the editor's search. The constructor sets the version pair and the defaults.
 * renderPreview builds a fresh image and resizes the boundary to match it. search wraps a match in
 * an inner result object that writes replacements back to this control. Size and the show flag are
 * instance state that is read only when a preview is rendered, so changes to them appear on the
 * next renderPreview call.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.express;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

public class EquipmentColorControl extends ControlAbstract {

  public EquipmentColorControl() {
    version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
    // Defaults are applied after the version is set. makeLarge reapplies the Large value the size
    // field already starts with, and the control is left non-editable with the placeholder hidden.
    initializeDefaults();
  }

  private void initializeDefaults() {
    setPreviewText("point name");
    makeLarge();
    editable = false;
    showPrimeVariable = false;
  }

  private static String CURRENT_VERSION = "10.0.001";
  private static String MINIMUM_VERSION_REQUIRED = "10.0";
  private static String COLOR_TEMP_LARGE_IMAGE_NAME = "purple_EC_50x20.png";
  private static String COLOR_TEMP_SMALL_IMAGE_NAME = "purple_EC_20x10.png";
  /**
   * Both stock images load once, when the class is initialised, after the name strings above them.
   * They are shared by every instance, and renderPreview copies them rather than drawing on them.
   */
  public static final BufferedImage COLOR_TEMP_LARGE_IMAGE = loadImage(COLOR_TEMP_LARGE_IMAGE_NAME);
  public static final BufferedImage COLOR_TEMP_SMALL_IMAGE = loadImage(COLOR_TEMP_SMALL_IMAGE_NAME);

  @Override
  public String getName() {
    return "zone";
  }

  @Override
  public ImageIcon getIconForPalette() {
    return VbImage.COLOR_TEMP_CONTROL.getIcon();
  }

  @Override
  public String getTitleResourceKey() {
    return "equipment-color-control";
  }

  public enum Size {
    Large, Small
  }

  /**
   * Offset from the image's top-left corner to the baseline start of the placeholder text. It is
   * public and mutable, so a change affects every later render.
   */
  public static Point PRIME_VARIABLE_LOCATION = new Point(11, 15);
  private static String PRIME_VARIABLE_PLACE_HOLDER = "999.9";

  private Size size = Size.Large;
  private boolean showPrimeVariable; // false by default

  public Size getEquipmentColorControlSize() {
    return size;
  }

  public void setSize(Size size) {
    this.size = size;
  }

  public void makeLarge() {
    setSize(Size.Large);
  }

  public void makeSmall() {
    setSize(Size.Small);
  }

  public boolean isLarge() {
    return getEquipmentColorControlSize() == Size.Large;
  }

  public boolean isSmall() {
    return getEquipmentColorControlSize() == Size.Small;
  }

  /**
   * The placeholder can only appear on the large image; isShowPrimeVariable alone is not enough.
   */
  public boolean isPrimeVariableEnabled() {
    return isLarge();
  }

  public boolean isShowPrimeVariable() {
    return showPrimeVariable;
  }

  public void setShowPrimeVariable(boolean showPrimeVariable) {
    this.showPrimeVariable = showPrimeVariable;
  }

  private final static Traits allowableTraitsForControl = Traits.DEFAULT_EMPTY_TRAITS;

  /**
   * <p>Gets the traits that are allowed for equipment color control. The only valid traits for a equipment color control are
   * the DEFAULT_EMPTY_TRAITS
   *
   * @return a predefined Traits object that contains no traits.
   */
  @Override
  public Traits getTraits() {
    return allowableTraitsForControl;
  }

  @Override
  public void renderPreview(View view) {
    // Releases the resources of the previous preview before it is replaced.
    if (previewImage != null) {
      previewImage.flush();
    }

    BufferedImage tempStockImage = null;

    if (isLarge()) {
      tempStockImage = COLOR_TEMP_LARGE_IMAGE;
    }
    else if (isSmall()) {
      tempStockImage = COLOR_TEMP_SMALL_IMAGE;
    }

    // This is null only when size was set to null, since the two branches cover both enum values;
    // the boundary then collapses to zero.
    if (tempStockImage != null) {

      // Copying into a new ARGB image keeps the placeholder drawing off the shared static image.
      previewImage = new BufferedImage(tempStockImage.getWidth(), tempStockImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

      Graphics g = previewImage.getGraphics();

      g.drawImage(tempStockImage, 0, 0, null);

      boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));

      if (isPrimeVariableEnabled() && isShowPrimeVariable()) {
        // With x and y of 0 and the default location, the placeholder baseline starts at (11, 15)
        // on the large image.
        drawOvalPreview(g, 0, 0, PRIME_VARIABLE_LOCATION);
      }
    }
    else {
      boundary.setSize(0, 0);
    }

  }

  public static void drawOvalPreview(Graphics g, int x, int y, Point primeVariableLocation) {

    // The caller's font and colour are saved and restored, so the Graphics is left as it was
    // found. The bold font keeps the current family and size.
    Font oldFont = g.getFont();
    Color oldColor = g.getColor();

    Font boldFont = new Font(oldFont.getFamily(), Font.BOLD, oldFont.getSize());

    g.setColor(Color.BLACK);
    g.setFont(boldFont);

    g.drawString(PRIME_VARIABLE_PLACE_HOLDER, x + primeVariableLocation.x, y + primeVariableLocation.y);

    g.setColor(oldColor);
    g.setFont(oldFont);
  }

  @Override
  public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
    // Only the microblock path is searched; a control with no path never reports a match.
    String expression = getMicroblockPath();
    if (expression != null) {
      if (SearchUtils.isMatch(expression, forWhat, caseSensitive)) {
        interaction.foundAMatch(new ControlsSearchResult(this, expression, ControlsSearchResult.EXPRESSION_KEY), true);
      }
    }
  }

  /**
   * <p>The available keys for searching depend on the type of control.</p>
   */
  private class ControlsSearchResult implements SearchResult {
    public static final String EXPRESSION_KEY = "editor.microblock";
    private String value;
    private EquipmentColorControl control;
    private String key;

    public ControlsSearchResult(EquipmentColorControl zone, String value, String key) {
      this.value = value;
      control = zone;
      this.key = key;
    }

    @Override
    public List getControls() {
      return Arrays.asList((Control) control);
    }

    @Override
    public String displayValue(LanguageInfo lookup) {
      return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
    }

    @Override
    public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive) {
      // The replacement is computed from the value captured at search time and overwrites the
      // whole path. Any key other than the expression key reports failure without changing the
      // control.
      String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
      boolean success = true;
      if (key.equals(EXPRESSION_KEY)) {
        control.setMicroblockPath(newValue);
      }
      else {
        success = false;
      }
      return success;
    }
  }
}
