/*
 * Edits one displayed field by offering its choices in a combo box and writing the picked choice's
 * value back into the field. setDisplayedField sets the font, refills the items from EnumHint's
 * end-user choices and fixes the height. After that, each selection change runs save, except while
 * the makingInternalChanges flag is set during a refill. The inner BetterSizedComboBox widens
 * itself to fit the selected text and sizes its popup to the widest item. In definition mode,
 * opening the popup only reports the field to a SelectionListener and the popup then closes.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductShared;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.EnumHint;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class EnumerationDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent implements ChoiceUIComponent
{
  @SuppressWarnings("unchecked") private BetterSizedComboBox comboBox;
  /**
   * True only while populateChoices rebuilds the items, so the action listener does not save the
   * selections that the refill itself makes.
   */
  private boolean makingInternalChanges;
  private PopupMenuListener definitionModePopupMenuListener;
  private ChoicesFilterLord choicesFilterLord;
  /**
   * Cached OS test shared by every instance; it stays null until isLinux first runs.
   */
  private static Boolean isLinux;

  public EnumerationDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer, ChoicesFilterLord choicesFilterLord, ExternalPopupAssistant externalPopupAssistant)
  {
    super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
    this.choicesFilterLord = choicesFilterLord;
  }

  protected void setupUI()
  {
    comboBox = new BetterSizedComboBox();
    // The listener fires on every selection change, including programmatic ones from
    // setSelectedChoiceIndex and setSelectedChoiceByValue, so those write to the field too.
    comboBox.addActionListener(new AbstractAction()
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        if (!makingInternalChanges)
          save();
      }
    });

    MouseAdapter rightClickMouseListener = new MouseAdapter()
    {
      public void mouseReleased(MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON3)
          showPopup(comboBox, e.getPoint());
      }
    };
    // On Linux the right-click listener goes on the combo box's first child component.
    if (isLinux())
    {
      comboBox.getComponent(0).addMouseListener(rightClickMouseListener);
    }
    else
    {
      comboBox.addMouseListener(rightClickMouseListener);
    }
  }

  protected JComponent getComponentToAugment() {return comboBox;}

  private void save()
  {
    // A disabled combo (see setEditable) never writes to the field.
    if (!comboBox.isEnabled())
      return;

    ChoiceUIItem choiceUIItem = (ChoiceUIItem) comboBox.getSelectedItem();
    // The selected item is null only when the combo has no items.
    if (choiceUIItem != null)
      displayedField.setValue(choiceUIItem.choice.getValue());
  }

  @Override
  public Object getActualUIObject() { return getComponent(); }

  public void setDisplayedField(DisplayedField displayedField)
  {
    super.setDisplayedField(displayedField);

    // The font is set before the choices, because preselecting a choice fixes the preferred size
    // from the current font.
    comboBox.setFont(displayedField.getControlProgramLanguageInfo().getFont());

    populateChoices();

    // The height is read after populating, so it reflects the new font and items; the width may
    // then grow without bound but not shrink below 25.
    int preferredHieght = comboBox.getPreferredSize().height;
    comboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredHieght));
    comboBox.setMinimumSize(new Dimension(25, preferredHieght));
  }

  private void populateChoices()
  {
    makingInternalChanges = true;
    // Removing and adding items fires action events, which the flag set above keeps from saving.
    comboBox.removeAllItems();
    EnumHint.EndUserChoices endUserChoices = EnumHint.createEndUserChoices(choicesFilterLord, displayedField);
    for (Choice choice : endUserChoices.choices)
    {
      ChoiceUIItem choiceUIItem = new ChoiceUIItem(choice, endUserChoices.showKeyValue);
      comboBox.addItem(choiceUIItem);
      // Uses identity, so selectedChoice must be the very object in the choices list; if none
      // matches, the default model leaves its first added item selected.
      if (choice == endUserChoices.selectedChoice)
        comboBox.setSelectedItem(choiceUIItem);
    }
    makingInternalChanges = false;
  }

  public boolean isLinux()
  {
    if (isLinux == null)
      isLinux = "linux".equalsIgnoreCase(CJProductShared.getOS());
    return isLinux;
  }

  /**
   * Pairs a Choice with its display text, built once; toString is what the combo shows and what
   * getSelectedChoiceText and setSelectedChoiceIndex compare. For example, label "Red" and value
   * "1" with showKeyValue give "Red (1)".
   */
  private class ChoiceUIItem
  {
    private Choice choice;
    private String text;

    public ChoiceUIItem(Choice choice, boolean showKeyValue)
    {
      this.choice = choice;
      if (showKeyValue)
        text = choice.toString(getApplicationLanguageInfo()) + " (" + choice.getValue() + ")";
      else
        text = choice.toString(getApplicationLanguageInfo());

    }

    public String toString() { return text; }

    public String getValue() { return choice.getValue(); }
  }

  public void finished()
  {
    // Detaches the definition-mode listener installed by setDefinitionMode.
    comboBox.removePopupMenuListener(definitionModePopupMenuListener);
  }

  public void setDefinitionMode(final SelectionListener selectionListener)
  {
    super.setDefinitionMode(selectionListener);
    comboBox.setEditable(false);

    // Drops any earlier listener first, so repeated calls leave exactly one attached.
    comboBox.removePopupMenuListener(definitionModePopupMenuListener);

    // in definition mode the popup is shrunk to nothing
    comboBox.forceToNoSize = true;

    definitionModePopupMenuListener = new PopupMenuListener()
    {
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        // Always passes true as the last argument, whatever keys are held.
        selectionListener.selected(displayedField, EnumerationDisplayedFieldUIComponent.this, true);

        // Close the popup once the selection has been reported.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {comboBox.hidePopup();}
        });
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

      public void popupMenuCanceled(PopupMenuEvent e) {}
    };

    comboBox.addPopupMenuListener(definitionModePopupMenuListener);
  }


  @Override
  public void highlight(boolean isHighlighted, Color highlightColor)
  {
    RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
  }

  /**
   * Combo box whose preferred width grows to fit the selected text and whose popup widens to the
   * widest item, or collapses to zero while forceToNoSize is set.
   */
  private class BetterSizedComboBox extends JComboBox
  {
    private boolean forceToNoSize = false;

    public BetterSizedComboBox()
    {
      // The cast requires the look and feel's first accessible child to be a BasicComboPopup.
      BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);
      popup.addPopupMenuListener(new PopupMenuListener()
      {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {updatePopupSize();}
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
        public void popupMenuCanceled(PopupMenuEvent e) {}
      });
    }

    /**
     * Every selection, whether by the user or by code, passes through here and may widen the box.
     */
    public void setSelectedItem(Object anObject)
    {
      super.setSelectedItem(anObject);
      resizeBasedOnSizeOfSelectedItem();
    }

    private void resizeBasedOnSizeOfSelectedItem()
    {
      ChoiceUIItem selected = (ChoiceUIItem) getSelectedItem();
      if (selected == null)
        return;

      FontMetrics fm = getFontMetrics(getFont());
      String text = selected.toString();

      if (text != null)
      {
        int width = fm.stringWidth(text);
        width += 30; // add for dropdown button size
        Dimension preferredSize = getPreferredSize();
        // Width only grows: text 120 px plus 30 gives 150; if the preferred width was 100 it
        // becomes 150, and a later 40 px text (70) leaves it at 150.
        width = Math.max(preferredSize.width, width);
        setPreferredSize(new Dimension(width, preferredSize.height));
        setMinimumSize(new Dimension(30, preferredSize.height));
        setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));

        // Invalidating and validating the parent makes the layout take up the new size at once.
        invalidate();
        if (getParent() != null)
          getParent().validate();

      }
    }

    public void updatePopupSize()
    {
      BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);

      // Set by setDefinitionMode, so the popup shows with no size.
      if (forceToNoSize)
      {
        popup.setPreferredSize(new Dimension(0,0));
        return;
      }

      FontMetrics fm = getFontMetrics(getFont());

      if (popup == null)
        return;

      int width = 0;

      // Finds the pixel width of the widest item text in the current font.
      for (int i = 0; i < getItemCount(); i++)
      {
        ChoiceUIItem item = (ChoiceUIItem) getItemAt(i);
        String text = item.toString();
        if (text != null)
        {
          int stringWidth = fm.stringWidth(text);
          if (width < stringWidth)
            width = stringWidth;
        }
      }

      Component comp = popup.getComponent(0);
      if (comp instanceof JScrollPane)
      {
        JScrollPane scrollpane = (JScrollPane) comp;
        // Room is added for the vertical scroll bar only while it is visible.
        if (scrollpane.getVerticalScrollBar().isVisible())
          width += scrollpane.getVerticalScrollBar().getWidth();
      }

      width += 20;

      Dimension preferredSize = popup.getPreferredSize();
      // For example, a widest text of 80 px with no scroll bar gives 100, but a 150 px wide combo
      // makes the popup 150.
      width = Math.max(this.getSize().width, width);
      popup.setPreferredSize(new Dimension(width, preferredSize.height));

      // outside Mac OS X, place the list component into a border layout
      if (!CJProduct.isOsMacOSX())
      {
        // The list component is re-added at the center of a BorderLayout so it fills the resized
        // popup.
        popup.setLayout(new BorderLayout());
        popup.add(comp, BorderLayout.CENTER);
      }

    }
  }

  public void setFocus()
  {
    ensureParentTabPaneIsVisible(comboBox);
    // Focus and the popup are deferred until after the tab switch above has been processed.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        comboBox.requestFocus();
        comboBox.showPopup();
      }
    });
  }

  /**
   * Walks up from the component, and at each JTabbedPane selects the child that leads down to it,
   * so nested tabs all switch; it then scrolls the component into view.
   */
  public static void ensureParentTabPaneIsVisible(JComponent component)
  {
    Component lastComponent = component;
    Component parent = component.getParent();
    while (parent != null)
    {
      if (parent instanceof JTabbedPane )
        ((JTabbedPane) parent).setSelectedComponent(lastComponent);

      lastComponent = parent;
      parent = parent.getParent();
    }

    component.scrollRectToVisible(component.getBounds());
  }

  public void setEditable(boolean editable)
  {
    super.setEditable(editable);
    // Enabled tracks editable, and save checks isEnabled, so a read-only field is never written.
    comboBox.setEnabled(editable);
  }

  /**
   * Returns the display text, with the " (value)" suffix when one is shown, or null if nothing is
   * selected.
   */
  public String getSelectedChoiceText()
  {
   Object object = comboBox.getSelectedItem();

   if (object == null)
     return null;

   return object.toString();
  }

  /**
   * Matches display text, not the choice value; the first match is selected, and no match or null
   * leaves the selection unchanged.
   */
  public void setSelectedChoiceIndex(String value)
  {
    if (value == null)
      return;

    for (int index = 0; index < comboBox.getItemCount(); index++)
    {
      if (value.equals(comboBox.getItemAt(index).toString()))
      {
        comboBox.setSelectedIndex(index);
        return;
      }
    }
  }

  /**
   * Matches the underlying choice value; the first match wins, and otherwise the selection is left
   * unchanged.
   */
  public void setSelectedChoiceByValue(String value)
  {
    if (value == null)
      return;

    for (int index = 0; index < comboBox.getItemCount(); index++)
    {
      Object itemAt = comboBox.getItemAt(index);
      if (value.equals(((ChoiceUIItem) itemAt).getValue()))
      {
        comboBox.setSelectedIndex(index);
        return;
      }
    }
  }

}
