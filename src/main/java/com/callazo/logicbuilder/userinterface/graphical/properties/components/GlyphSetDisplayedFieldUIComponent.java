/*
 * Edits a glyph set field by its name through a combo box of GlyphSet items. The first
 * setDisplayedField loads the items from a GlyphSetDisplayedField; each call then selects the item
 * whose name equals the field's value. A user selection writes the chosen set's name back, but
 * programmatic loading and selection are kept from saving by a flag. In definition mode the combo
 * is disabled and its clicks go to a SelectionListener.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.figures.GlyphSetDisplayedField;
import com.callazo.logicbuilder.userinterface.common.swing.GlyphSetComboBox;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class GlyphSetDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
  @SuppressWarnings("unchecked")
  private GlyphSetComboBox fontCombo;
  /**
   * Items are loaded only on the first setDisplayedField; a later field reuses that list.
   */
  private boolean hasInitialized = false;
  /**
   * True while code fills or selects items, so the item listener does not save those changes.
   */
  private boolean isInternallyAlteringComboBoxContents = false;
  private MouseListener selectionMouseListener;

  public GlyphSetDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ExternalPopupAssistant externalPopupAssistant)
  {
    super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
  }

  protected void setupUI()
  {
    fontCombo = new GlyphSetComboBox();

    fontCombo.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent itemEvent)
      {
        // A change fires DESELECTED for the old item and SELECTED for the new one; reacting only
        // to SELECTED gives one save per change.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED)
        {
          if (!isInternallyAlteringComboBoxContents)
            save();
        }
      }
    });

    fontCombo.addMouseListener(new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
          showPopup(fontCombo, e.getPoint());
      }
    });

    // Uses the application language font, not the field's language.
    fontCombo.setFont(getApplicationLanguageInfo().getFont());
  }

  public void setDisplayedField(DisplayedField displayedField)
  {
    super.setDisplayedField(displayedField);

    if (!hasInitialized)
    {
      isInternallyAlteringComboBoxContents = true;
      fontCombo.removeAllItems();
      // The cast requires the field to be a GlyphSetDisplayedField.
      GlyphSetDisplayedField glyphSetDisplayedField = (GlyphSetDisplayedField) displayedField;
      fontCombo.addItems(glyphSetDisplayedField.getChoicesAsGlyphsSets());
      hasInitialized = true;
      isInternallyAlteringComboBoxContents = false;
    }

    int preferredHeight = fontCombo.getPreferredSize().height;
    fontCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHeight));
    // Height is fixed at the preferred height; the minimum is 25 by 25.
    fontCombo.setMinimumSize(new Dimension(25, 25));

    fontCombo.validate();
    setSelectedFont();
  }

  private void setSelectedFont()
  {
    isInternallyAlteringComboBoxContents = true;
    String selectedFontName = displayedField.getValue();
    boolean foundAMatch = false;
    // The first name match is selected and ends the loop; with no match the previous selection
    // stays.
    for (int index = 0; index < fontCombo.getItemCount() && !foundAMatch; index++)
    {
      GlyphSet glyphSet = (GlyphSet) fontCombo.getItemAt(index);
      if (glyphSet.getName().equals(selectedFontName))
      {
        fontCombo.setSelectedIndex(index);
        foundAMatch = true;
      }
    }
    isInternallyAlteringComboBoxContents = false;
  }

  public JComponent getComponent() { return fontCombo; }

  public Object getActualUIObject() { return getComponent(); }

  private void save()
  {
    // A disabled combo, whether read-only or in definition mode, never writes to the field.
    if (!fontCombo.isEnabled())
      return;

    GlyphSet glyphSet = (GlyphSet) fontCombo.getSelectedItem();
    // Stores the set's name, the same key setSelectedFont matches on.
    displayedField.setValue(glyphSet.getName());
  }

  public void finished()
  {
    fontCombo.removeMouseListener(selectionMouseListener);
  }

  public void setDefinitionMode(final SelectionListener selectionListener)
  {
    super.setDefinitionMode(selectionListener);
    fontCombo.setEnabled(false);
    // Removes any earlier reporter so repeated calls leave one attached.
    fontCombo.removeMouseListener(selectionMouseListener);

    selectionMouseListener = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // The last argument is false when Control is held during the click.
        selectionListener.selected(displayedField, GlyphSetDisplayedFieldUIComponent.this, !e.isControlDown());
      }
    };

    fontCombo.addMouseListener(selectionMouseListener);
  }

  @Override
  public void highlight(boolean isHighlighted, Color highlightColor)
  {
    RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
  }


  public void setFocus()
  {
    EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(fontCombo);
    // Focus and the popup are deferred until after the tab switch is processed.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        fontCombo.requestFocus();
        fontCombo.showPopup();
      }
    });

  }

  public void setEditable(boolean editable)
  {
    super.setEditable(editable);
    // Enabled tracks editable, and save checks isEnabled.
    fontCombo.setEnabled(editable);
  }

}
