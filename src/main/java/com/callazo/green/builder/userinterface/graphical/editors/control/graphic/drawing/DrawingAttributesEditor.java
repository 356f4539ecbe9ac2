/*
 * Swing panel that edits one DrawingAttributes object in place: line thickness and line colour,
 * background fill colour, and fill pattern with its colour. A left column of check boxes and
 * labels sits beside a right column of pickers, row for row, and each check box enables its
 * pickers and writes either their values or cleared values into the attributes. load swaps in the
 * object to edit and pushes its values into the widgets with listeners detached, then reattaches
 * them. From then on each picker, combo or check box change is written straight into that shared
 * object, which callers read through getDrawingAttributes or observe directly.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.drawing;

import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.DrawingAttributes;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.ColorPickerPanel;
import com.callazo.green.builder.userinterface.graphical.PatternPickerPanel;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DrawingAttributesEditor  extends JPanel
{
  /**
   * The type only chooses the resource key for the titled border; init builds every widget and
   * attaches the listeners, but nothing is edited until load supplies an object.
   */
  public DrawingAttributesEditor(Type type, LanguageInfo languageInfo)
  {
    this.type = type;
    init(languageInfo);
  }
  private void init(LanguageInfo languageInfo)
  {
    // The whole editor is a single vertically stacked child built by getDrawingAttributesTool.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(getDrawingAttributesTool(languageInfo));
  }
  /**
   * Returns the same object last passed to load, which the listeners mutate directly, or null if
   * load has not been called.
   */
  public DrawingAttributes getDrawingAttributes()
  {
    return drawingAttributes;
  }
  /**
   * The Standard initializer is always overwritten by the constructor before init reads it.
   */
  private Type type = Type.Standard;
  /**
   * Each constant carries the resource key that is looked up through LanguageInfo for the border
   * title, so Default and Standard editors differ only in their heading.
   */
  public enum Type
  {
    Default("drawing.default-attributes"),
    Standard("drawing.attributes");

    private String titleResourceKey;

    public String getTitleResourceKey()
    {
      return titleResourceKey;
    }

    Type(String titleResourceKey)
    {
      this.titleResourceKey = titleResourceKey;
    }
  }
  /**
   * Builds the two-column form and stores the interactive widgets in fields so load and the
   * listeners can reach them; listeners are attached at the end, so they are live from
   * construction onward.
   */
  private Component getDrawingAttributesTool(LanguageInfo languageInfo)
  {
    JPanel outterPanel = new JPanel();
    {
      // Horizontal glue on both sides of innerPanel keeps the bordered form centred when the outer
      // panel is wider than it.
      outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.X_AXIS));
      JPanel innerPanel = new JPanel();
      {
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
        innerPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText(type.getTitleResourceKey())));
        JPanel labelPanel = new JPanel();
        {
          labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));
          // This one check box governs both the thickness combo and the line colour picker; the
          // line colour row has only a plain label.
          lineThicknessCheckBox = new JCheckBox(languageInfo.getText("drawing.attribute.line-thickness.name"));
          {
            BasicEditorAbstract.sizeField(lineThicknessCheckBox);
          }
          JLabel lineColorLabel = new JLabel(languageInfo.getText("drawing.attribute.line-color.name"));
          {
            BasicEditorAbstract.sizeLabel(lineColorLabel);
          }
          JPanel lineColorLabelPanel = new JPanel();
          {
            lineColorLabelPanel.setLayout(new BoxLayout(lineColorLabelPanel, BoxLayout.X_AXIS));
            // A 21-pixel strut indents the plain label, and alignment X of 0 asks the vertical
            // BoxLayout to place the wrapper at the left edge; the fill pattern colour label below
            // uses the same arrangement.
            lineColorLabelPanel.add(Box.createRigidArea(new Dimension(21, 0)));
            lineColorLabelPanel.add(lineColorLabel);
            lineColorLabelPanel.setAlignmentX(0);
            lineColorLabelPanel.setAlignmentY(.5f);
          }
          backgroundColorCheckBox = new JCheckBox(languageInfo.getText("drawing.attribute.background-fill-color.name"));
          {
            BasicEditorAbstract.sizeField(backgroundColorCheckBox);
          }
          fillPatternCheckBox = new JCheckBox(languageInfo.getText("drawing.attribute.fill-pattern.name"));
          {
            BasicEditorAbstract.sizeField(fillPatternCheckBox);
          }
          JLabel fillPatternColorLabel = new JLabel(languageInfo.getText("drawing.attribute.fill-pattern-color.name"));
          {
            BasicEditorAbstract.sizeLabel(fillPatternColorLabel);
          }
          JPanel fillPatternColorLabelPanel = new JPanel();
          {
            fillPatternColorLabelPanel.setLayout(new BoxLayout(fillPatternColorLabelPanel, BoxLayout.X_AXIS));
            fillPatternColorLabelPanel.add(Box.createRigidArea(new Dimension(21, 0)));
            fillPatternColorLabelPanel.add(fillPatternColorLabel);
            fillPatternColorLabelPanel.setAlignmentX(0);
            fillPatternColorLabelPanel.setAlignmentY(.5f);
          }
          // Rows here must stay in the same order as fieldPanel's five rows (thickness, line
          // colour, background, pattern, pattern colour); the uneven 5, 9, 4 and 5 pixel struts
          // pair against the right column's uniform 5-pixel gaps, so changing any widget height
          // means retuning them to keep labels level with their pickers.
          labelPanel.add(lineThicknessCheckBox);
          labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          labelPanel.add(lineColorLabelPanel);
          labelPanel.add(Box.createRigidArea(new Dimension(0, 9)));
          labelPanel.add(backgroundColorCheckBox);
          labelPanel.add(Box.createRigidArea(new Dimension(0, 4)));
          labelPanel.add(fillPatternCheckBox);
          labelPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          labelPanel.add(fillPatternColorLabelPanel);
          labelPanel.add(Box.createVerticalGlue());
        }
        JPanel fieldPanel = new JPanel();
        {
          fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.Y_AXIS));
          JPanel lineThicknessFieldPanel = new JPanel();
          {
            lineThicknessFieldPanel.setLayout(new BoxLayout(lineThicknessFieldPanel, BoxLayout.X_AXIS));
            // Offers thicknesses 1 to 20 as Integer items; zero (no line) is never an item and is
            // expressed only by clearing the check box.
            lineThicknessComboBox = new ViewBuilderComboBox(new Integer[]
                {
                    1, 2, 3, 4, 5,
                    6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15,
                    16, 17, 18, 19, 20
                });
            {
              BasicEditorAbstract.sizeField(lineThicknessComboBox);
              // The maximum width fits five digits, so BoxLayout will not stretch the combo across
              // the column; a minimum width of 0 lets it shrink.
              lineThicknessComboBox.setMaximumSize(new Dimension(BasicEditorAbstract.getWidthForText("00000", lineThicknessComboBox), BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
              lineThicknessComboBox.setMinimumSize(new Dimension(0, BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT));
            }
            lineThicknessFieldPanel.add(lineThicknessComboBox);
            // Glue after the combo pushes it to the left edge of its row.
            lineThicknessFieldPanel.add(Box.createHorizontalGlue());
            ((JLabel)lineThicknessComboBox.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
          }
          // The three colour pickers are the same type, so MyColorChangeListener tells them apart
          // by object identity against these fields.
          lineColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);
          backgroundColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);
          patternPickerPanel = new PatternPickerPanel(languageInfo);
          fillPatternColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);
          fieldPanel.add(lineThicknessFieldPanel);
          fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          fieldPanel.add(lineColorPickerPanel);
          fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          fieldPanel.add(backgroundColorPickerPanel);
          fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          fieldPanel.add(patternPickerPanel);
          fieldPanel.add(Box.createRigidArea(new Dimension(0, 5)));
          fieldPanel.add(fillPatternColorPickerPanel);
          fieldPanel.add(Box.createVerticalGlue());
        }
        // 10-pixel margins on the outside and a 5-pixel gap between the label and field columns.
        innerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        innerPanel.add(labelPanel);
        innerPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        innerPanel.add(fieldPanel);
        innerPanel.add(Box.createRigidArea(new Dimension(10, 0)));
      }
      outterPanel.add(Box.createHorizontalGlue());
      outterPanel.add(innerPanel);
      outterPanel.add(Box.createHorizontalGlue());
    }
    // Attaching here makes addListeners and removeListeners a balanced pair from the start, which
    // load relies on when it detaches and reattaches.
    addListeners();
    return outterPanel;
  }
  /**
   * Detaching first stops widget updates such as setSelectedItem, which fires an ActionEvent on a
   * JComboBox, from writing values back into the object being loaded. The check boxes are derived
   * from the values: a thickness of 0 clears the line box and disables the combo and line colour
   * picker; a null background colour clears the background box; a null fill pattern clears the
   * pattern box and disables both pattern pickers.
   */
  public void load(DrawingAttributes drawingAttributes)
  {
    removeListeners();
    this.drawingAttributes = drawingAttributes;
    {
      patternPickerPanel.setDrawingAttributes(drawingAttributes);
      lineColorPickerPanel.setCurrentColor(drawingAttributes.getLineColor());
      backgroundColorPickerPanel.setCurrentColor(drawingAttributes.getBackgroundColor());
      fillPatternColorPickerPanel.setCurrentColor(drawingAttributes.getFillPatternColor());
      lineThicknessComboBox.setSelectedItem(drawingAttributes.getLineThickness());
      lineThicknessCheckBox.setSelected(drawingAttributes.getLineThickness() != 0);
      backgroundColorCheckBox.setSelected(drawingAttributes.getBackgroundColor() != null);
      fillPatternCheckBox.setSelected(drawingAttributes.getFillPattern() != null);
      lineThicknessComboBox.setEnabled(lineThicknessCheckBox.isSelected());
      lineColorPickerPanel.setEnabled(lineThicknessCheckBox.isSelected());
      backgroundColorPickerPanel.setEnabled(backgroundColorCheckBox.isSelected());
      patternPickerPanel.setEnabled(fillPatternCheckBox.isSelected());
      patternPickerPanel.setEnabled(fillPatternCheckBox.isSelected());
      fillPatternColorPickerPanel.setEnabled(fillPatternCheckBox.isSelected());
    }
    addListeners();
    // Repaint so the new values show even where a widget setter does not repaint on its own.
    repaint();
  }
  /**
   * Registers the one shared instance of each listener; each register call has a matching remove
   * in removeListeners, so a load cycle leaves every widget with a single registration.
   */
  protected void addListeners()
  {
    lineColorPickerPanel.addColorChoiceListener(myColorChangeListener);
    backgroundColorPickerPanel.addColorChoiceListener(myColorChangeListener);
    fillPatternColorPickerPanel.addColorChoiceListener(myColorChangeListener);
    lineThicknessComboBox.addActionListener(lineThicknessListener);
    patternPickerPanel.addPatternChoiceListener(myPatternChangeListener);
    lineThicknessCheckBox.addActionListener(optionListener);
    backgroundColorCheckBox.addActionListener(optionListener);
    fillPatternCheckBox.addActionListener(optionListener);
  }
  protected void removeListeners()
  {
    lineColorPickerPanel.removeColorChoiceListener(myColorChangeListener);
    backgroundColorPickerPanel.removeColorChoiceListener(myColorChangeListener);
    fillPatternColorPickerPanel.removeColorChoiceListener(myColorChangeListener);
    lineThicknessComboBox.removeActionListener(lineThicknessListener);
    patternPickerPanel.removePatternChoiceListener(myPatternChangeListener);
    lineThicknessCheckBox.removeActionListener(optionListener);
    backgroundColorCheckBox.removeActionListener(optionListener);
    fillPatternCheckBox.removeActionListener(optionListener);

  }
  /**
   * Routes a colour change by comparing the reporting picker with the three picker fields and
   * writes both the alpha and the colour of the matching attribute pair; a picker matching none of
   * them changes nothing.
   */
  private class MyColorChangeListener implements ColorPickerPanel.ColorChoiceListener
  {
    public void colorChanged(ColorPickerPanel colorPickerPanel)
    {
      if (lineColorPickerPanel == colorPickerPanel)
      {
        drawingAttributes.setLineColorAlpha(colorPickerPanel.getCurrentColor().getAlpha());
        drawingAttributes.setLineColor(colorPickerPanel.getCurrentColor());
      } else if (backgroundColorPickerPanel == colorPickerPanel)
      {
        drawingAttributes.setBackgroundAlpha(colorPickerPanel.getCurrentColor().getAlpha());
        drawingAttributes.setBackgroundColor(colorPickerPanel.getCurrentColor());
      } else if (fillPatternColorPickerPanel == colorPickerPanel)
      {
        drawingAttributes.setFillPatternAlpha(colorPickerPanel.getCurrentColor().getAlpha());
        drawingAttributes.setFillPatternColor(colorPickerPanel.getCurrentColor());
      }

    }
  }
  private ColorPickerPanel.ColorChoiceListener myColorChangeListener = new MyColorChangeListener();
  /**
   * Writes the picker's current pattern as the fill pattern, ignoring any picker other than this
   * editor's own.
   */
  private class MyPatternChangeListener implements PatternPickerPanel.PatternChoiceListener
  {
    public void patternChanged(PatternPickerPanel patternPickerPanel)
    {
      if (DrawingAttributesEditor.this.patternPickerPanel == patternPickerPanel)
        drawingAttributes.setFillPattern(patternPickerPanel.getCurrentPattern());
    }
  }
  private PatternPickerPanel.PatternChoiceListener myPatternChangeListener = new MyPatternChangeListener();
  /**
   * The cast holds because the combo is filled only with Integer values.
   */
  private class LineThicknessListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      drawingAttributes.setLineThickness((Integer)lineThicknessComboBox.getSelectedItem());
    }
  }
  private ActionListener lineThicknessListener = new LineThicknessListener();
  /**
   * Each check box switches its pickers on or off and then sets the attributes to match. For
   * example, clearing the line box sets thickness 0, alpha 255 and a null line colour; ticking it
   * again copies the combo's current item and the picker's current colour back in, restoring
   * whatever the still-showing widgets hold.
   */
  private class OptionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == lineThicknessCheckBox)
      {
        lineThicknessComboBox.setEnabled(lineThicknessCheckBox.isSelected());
        lineColorPickerPanel.setEnabled(lineThicknessCheckBox.isSelected());
        if (lineThicknessCheckBox.isSelected())
        {
          drawingAttributes.setLineThickness((Integer)lineThicknessComboBox.getSelectedItem());
          drawingAttributes.setLineColor(lineColorPickerPanel.getCurrentColor());
          drawingAttributes.setLineColorAlpha(lineColorPickerPanel.getCurrentColor().getAlpha());
        }  
        else
        {
          drawingAttributes.setLineThickness(0);
          drawingAttributes.setLineColorAlpha(255);
          drawingAttributes.setLineColor(null);
        }
      } else if (e.getSource() == backgroundColorCheckBox)
      {
        backgroundColorPickerPanel.setEnabled(backgroundColorCheckBox.isSelected());
        // Testing the picker's enabled state works because the previous line has just copied the
        // check box state into it.
        if (backgroundColorPickerPanel.isEnabled())
        {  
          drawingAttributes.setBackgroundColor(backgroundColorPickerPanel.getCurrentColor());
          drawingAttributes.setBackgroundAlpha(backgroundColorPickerPanel.getCurrentColor().getAlpha());
        }  
        else
        {
          drawingAttributes.setBackgroundColor(null);
          drawingAttributes.setBackgroundAlpha(255);
        }  
      } else if (e.getSource() == fillPatternCheckBox)
      {
        patternPickerPanel.setEnabled(fillPatternCheckBox.isSelected());
        fillPatternColorPickerPanel.setEnabled(fillPatternCheckBox.isSelected());
        if (patternPickerPanel.isEnabled())
        {
          drawingAttributes.setFillPattern(patternPickerPanel.getCurrentPattern());
          drawingAttributes.setFillPatternColor(fillPatternColorPickerPanel.getCurrentColor());
          drawingAttributes.setFillPatternAlpha(fillPatternColorPickerPanel.getCurrentColor().getAlpha());
        }
        else
        {
          // Clearing the pattern also nulls its colour and resets alpha to 255, mirroring the line
          // and background branches above.
          drawingAttributes.setFillPattern(null);
          drawingAttributes.setFillPatternColor(null);
          drawingAttributes.setFillPatternAlpha(255);
        }

      }
    }
  }
  private ActionListener optionListener = new OptionListener();
  /**
   * The widget fields are assigned once in getDrawingAttributesTool and then shared with load and
   * the listeners.
   */
  private JComboBox lineThicknessComboBox;
  private ColorPickerPanel lineColorPickerPanel;
  private ColorPickerPanel backgroundColorPickerPanel;
  private PatternPickerPanel patternPickerPanel;
  private ColorPickerPanel fillPatternColorPickerPanel;
  private JCheckBox lineThicknessCheckBox;
  private JCheckBox backgroundColorCheckBox;
  private JCheckBox fillPatternCheckBox;
  /**
   * The object being edited, held by reference rather than copied; it stays null until load is
   * called, and every listener dereferences it.
   */
  private DrawingAttributes drawingAttributes;
}
