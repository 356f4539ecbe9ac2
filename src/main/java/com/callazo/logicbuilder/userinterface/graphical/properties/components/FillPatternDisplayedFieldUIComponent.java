/*
 * Edits a fill pattern field through a clickable preview that opens a pattern picker below itself.
 * The field's string holds "patternKey;foreground;background", where the colors are ints from
 * Color.getRGB. setDisplayedField parses that string into figurePatternValue and the preview. The
 * popup reports a pick through patternChanged, which stores the new value and writes the string
 * back. In definition mode the preview is disabled and its clicks are reported to a
 * SelectionListener instead.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.graphics.patterns.FillPattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.PatternInteraction;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.PatternPreviewLabel;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FillPatternDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent implements PatternInteraction
{
  private JPanel mainPanel;
  private PatternPreviewLabel currentPatternPreview;
  /**
   * The current pattern and colors, read by the preview, handed to each popup and encoded by save;
   * patternChanged replaces it.
   */
  private ColorPattern figurePatternValue = new ColorPattern();
  /**
   * Null until setDefinitionMode installs a click reporter.
   */
  private MouseListener selectionMouseListener;

  /**
   * A 2 px empty margin around a gray line border.
   */
  public static final Border BORDER = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), BorderFactory.createLineBorder(Color.gray));
  private PatternPopup patternPopup;

  public FillPatternDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
  {
    super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
  }

  protected void setupUI()
  {
    mainPanel = new JPanel(new BorderLayout());
    currentPatternPreview = new PatternPreviewLabel();
    mainPanel.add(currentPatternPreview);
    mainPanel.setBorder(BORDER);
    currentPatternPreview.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent mouseEvent)
      {
        // A disabled preview opens no popup, which is how read-only and definition mode block
        // editing.
        if (!currentPatternPreview.isEnabled())
          return;

        if (mouseEvent.getButton() == MouseEvent.BUTTON1)
        {
          displayPopup();
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
          showPopup(currentPatternPreview, e.getPoint());
      }
    });

    // The panel is fixed at 100 by 20 for layout, and may shrink to 20 by 20.
    mainPanel.setMinimumSize(new Dimension(20, 20));
    mainPanel.setPreferredSize(new Dimension(100, 20));
    mainPanel.setMaximumSize(new Dimension(100, 20));
  }

  public void setDisplayedField(DisplayedField displayedField)
  {
    super.setDisplayedField(displayedField);
    String value = displayedField.getValue();
    // For "key;-16777216;-1", the key is "key", the foreground is -16777216 and the background is
    // -1; new Color(int) ignores the top byte, so both colors come out opaque.
    int indexOfFirstSemiColon = value.indexOf(';');
    // Without two semicolons, figurePatternValue and the preview keep their previous state;
    // non-numeric color parts make parseInt throw NumberFormatException.
    if (indexOfFirstSemiColon != -1)
    {
      String patternKey = value.substring(0, indexOfFirstSemiColon);
      int indexOfSecondSemiColon = value.indexOf(';', indexOfFirstSemiColon+1);
      if (indexOfSecondSemiColon != -1)
      {
        String foregroundColorString = value.substring(indexOfFirstSemiColon + 1, indexOfSecondSemiColon);
        String backgroundColorString = value.substring(indexOfSecondSemiColon + 1);
        Color foreground = new Color(Integer.parseInt(foregroundColorString));
        Color background = new Color(Integer.parseInt(backgroundColorString));
        FillPattern pattern = PatternLord.getInstance().getFillPattern(patternKey);
        figurePatternValue.initialize(pattern, foreground, background);
        currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);
        mainPanel.repaint();
      }
    }
  }

  public JComponent getComponent()
  {
    return mainPanel;
  }

  public Object getActualUIObject()
  {
    return getComponent();
  }

  /**
   * Display the popup.
   */
  public void displayPopup()
  {
    if (!currentPatternPreview.isEnabled())
      return;

    // Create a popup window and display it.
    List patterns = PatternLord.getInstance().getPatterns();
    // A new popup is built on each call, with this component as its callback; only the latest is
    // kept, and that is the one finished hides.
    patternPopup = new PatternPopup(this, figurePatternValue, patterns, 9, 4);
    // Placed at the panel's left edge, directly below it.
    patternPopup.show(mainPanel, 0, mainPanel.getHeight());
  }

  /**
   * Called when the user picks a new pattern
   * @param figurePatternValue a non-null pattern
   */
  public void patternChanged(ColorPattern figurePatternValue)
  {
    // Keeps the popup's object itself rather than a copy, then encodes and stores it.
    this.figurePatternValue = figurePatternValue;
    save();
  }

  private void save()
  {
    // Written as "patternKey;foreground;background", the form setDisplayedField reads back; the
    // colors are left off only when the value held none.
    String value = figurePatternValue.getPattern().getKey();
    if (figurePatternValue.getForeground() != null && figurePatternValue.getBackground() != null)
      value += ";" + figurePatternValue.getForeground().getRGB() + ";" + figurePatternValue.getBackground().getRGB();
    displayedField.setValue(value);
    currentPatternPreview.getPatternPreview().setColorPattern(figurePatternValue);
    mainPanel.repaint();
  }

  public void finished()
  {
    if (patternPopup != null)
      patternPopup.setVisible(false);
    // Detaches the definition-mode click reporter, if one was installed.
    currentPatternPreview.removeMouseListener(selectionMouseListener);
  }

  public void setDefinitionMode(final SelectionListener selectionListener)
  {
    super.setDefinitionMode(selectionListener);
    // Disabling the preview blocks the popup through the isEnabled checks, while clicks still go
    // to the reporter below.
    currentPatternPreview.setEnabled(false);
    // Removes any earlier reporter so repeated calls do not stack listeners.
    currentPatternPreview.removeMouseListener(selectionMouseListener);
    selectionMouseListener = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // The last argument is false when Control is held during the click.
        selectionListener.selected(displayedField, FillPatternDisplayedFieldUIComponent.this, !e.isControlDown());
      }
    };

    currentPatternPreview.addMouseListener(selectionMouseListener);
  }

  @Override
  public void highlight(boolean isHighlighted, Color highlightColor)
  {
    RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
  }

  public void setFocus()
  {
    EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(currentPatternPreview);
    // displayPopup returns at once if the preview is disabled.
    displayPopup();
  }

  public void setEditable(boolean editable)
  {
    super.setEditable(editable);
    currentPatternPreview.setEnabled(editable);
  }
}
