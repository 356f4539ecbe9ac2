/*
 * Keeps a menu and a combo box in step with the value sets of the current control program, lets
 * the user pick the current set from either widget, and opens an organize dialog for them. The
 * constructor registers for language, active-program and value-set notices, then setupUI builds
 * the widgets. updateMenu rebuilds both widgets from the current program's value set lord, and
 * indicateCurrentValueSet marks the view's current set with a check icon and selects it in the
 * combo box. Picks go through setCurrentValueSetIdentifier, which stores the choice on the current
 * view info and notifies the value set observable. The combo box listener is detached around every
 * change the code itself makes, so those changes are not taken as user picks.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.services.ValueSetEditor;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class ValueSetFacility implements ActiveControlProgramObserver, ValueSetObserver, InternationalizationObserver {
  private InternationalizedMenu menu;
  private List<JMenuItem> menuItems;
  private ImageIcon checkedImage, emptyImage;
  private ControlProgramViewInfoLord controlProgramViewInfoLord;

  private OrganizeValueSetsAction organizeValueSetsAction;
  private InternationalizedMenuItem organizeValueSetsMenuItem;
  private LanguageInfo languageInfo;
  private ValueSetService valueSetService;

  private BetterSizedComboBox valueSetComboBox;
  private ActionListener combBoxChangeListener;
  private ValueSetObservable valueSetObservable;

  public ValueSetFacility(final JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord, ValueSetService valueSetService) {
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    this.valueSetService = valueSetService;
    // The same service object serves both as the editor factory and as the observable that
    // broadcasts current value set changes.
    this.valueSetObservable = valueSetService;

    menuItems = new Vector<JMenuItem>();
    internationalizationLord.addInternationalizationObserver(this, true);
    controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
    valueSetService.addValueSetObserver(this, true);

    setupUI(parent, internationalizationLord);
  }

  private void setupUI(JFrame parent, InternationalizationLord internationalizationLord) {
    LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

    menu = new InternationalizedMenu(languageInfo, "valueset-menu", null, "resources/toolbar/empty.gif");
    valueSetComboBox = new BetterSizedComboBox();
    valueSetComboBox.setEditable(false);

    organizeValueSetsAction = new OrganizeValueSetsAction(parent, controlProgramViewInfoLord, internationalizationLord);
    organizeValueSetsMenuItem = new InternationalizedMenuItem(organizeValueSetsAction, languageInfo, 3);

    checkedImage = languageInfo.getImageIcon("check.gif");
    emptyImage = languageInfo.getImageIcon("empty.gif");

    // Turns a user pick in the combo box into a change of the view's current value set; the null
    // check skips events where the box has no selection.
    combBoxChangeListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ValueSetIdentifier valueSetIdentifier = (ValueSetIdentifier)valueSetComboBox.getSelectedItem();
        if (valueSetIdentifier != null) {
          setCurrentValueSetIdentifier(valueSetIdentifier);
        }
      }
    };
    valueSetComboBox.addActionListener(combBoxChangeListener);
  }

  public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
    updateMenu();
  }

  public void availableControlProgramsChanged() {
  }
 
  /**
   * Reacts only when the notice concerns the current program's value set lord, compared by
   * reference, so changes in other programs leave the widgets alone.
   */
  public void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord, ValueSetIdentifier valueSetIdentifier, Object changedBy) {
    ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
    final ValueSetIdentifierLord currentControlProgramValueSetLord = controlProgram.getValueSetLord();

    if (currentControlProgramValueSetLord == valueSetIdentifierLord) {
      indicateCurrentValueSet();
    }
  }

  public void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord) {
    updateMenu();
  }

  public InternationalizedMenu getMenu() {
    return menu;
  }

  public JComboBox getValueSetComboBox() {
    return valueSetComboBox;
  }

  /**
   * The listener is removed first because removeAllItems and addItem change the combo box
   * selection and fire action events, which would otherwise set the current value set to whichever
   * item was selected along the way.
   */
  private void updateMenu() {
    valueSetComboBox.removeActionListener(combBoxChangeListener);
    clearAllValueSets();

    final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
    if (controlProgram == null) {
      return;
    }

    Iterator<ValueSetIdentifier> iterator = controlProgram.getValueSetLord().getValueSetIdentifiers().iterator();
    while (iterator.hasNext()) {
      ValueSetIdentifier valueSetIdentifier = iterator.next();
      addValueSetToMenu(valueSetIdentifier);
      valueSetComboBox.addItem(valueSetIdentifier);
    }

    // The separator and the organize item are always placed after the value set items.
    menu.addSeparator();
    menu.add(organizeValueSetsMenuItem);

    // Popup width depends on the longest item, so it is recomputed after the items are replaced.
    valueSetComboBox.updatePopupSize();
    valueSetComboBox.addActionListener(combBoxChangeListener);
    indicateCurrentValueSet();
  }

  /**
   * menuItems must be cleared together with the menu, because indicateCurrentValueSet and
   * languageInfoChanged walk that list and cast each item's action.
   */
  private void clearAllValueSets() {
    menu.removeAll();
    menuItems.clear();
    valueSetComboBox.removeAllItems();
  }

  private JMenuItem addValueSetToMenu(ValueSetIdentifier valueSetIdentifier) {
    String valueSetName = valueSetIdentifier.getName();
    String description = valueSetIdentifier.getDescription();
    // Every item created here carries a SelectValueSetAction, which indicateCurrentValueSet relies
    // on when it casts getAction.
    JMenuItem menuItem = new JMenuItem(new SelectValueSetAction(controlProgramViewInfoLord, valueSetIdentifier, valueSetName));
    menuItem.setToolTipText(description);
    // Uses the facility's current language font, so items built after a language change get the
    // new font.
    menuItem.setFont(languageInfo.getFont());
    menu.add(menuItem);
    menuItems.add(menuItem);
    return menuItem;
  }

  /**
   * Nothing is marked when no control program view is active.
   */
  private void indicateCurrentValueSet() {
    ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
    if (controlProgramViewInfo == null) {
      return;
    }

    ValueSetIdentifier valueSetIdentifier = controlProgramViewInfo.getValueSetIdentifier();
    Iterator<JMenuItem> iterator = menuItems.iterator();
    while (iterator.hasNext()) {
      JMenuItem menuItem = iterator.next();
      SelectValueSetAction action = (SelectValueSetAction)menuItem.getAction();
      // Matching is by identity: with three sets and the view holding the second, only the second
      // item gets the check icon and the other two get the empty icon.
      if (action.getValueSetIdentifier() == valueSetIdentifier) {
        menuItem.setIcon(checkedImage);
      }
      else {
        menuItem.setIcon(emptyImage);
      }
    }

    // The selection is set with the listener detached so it does not loop back into
    // setCurrentValueSetIdentifier; BetterSizedComboBox.setSelectedItem also resizes the box to
    // the new text.
    valueSetComboBox.removeActionListener(combBoxChangeListener);
    valueSetComboBox.setSelectedItem(valueSetIdentifier);
    valueSetComboBox.addActionListener(combBoxChangeListener);
  }

  public void languageInfoChanged(LanguageInfo languageInfo) {
    // Stored so later menu items and the organize dialog's editor use the new language.
    this.languageInfo = languageInfo;

    menu.languageInfoChanged(languageInfo);
    organizeValueSetsMenuItem.languageInfoChanged(languageInfo);

    valueSetComboBox.setFont(languageInfo.getFont());
    // The box's width is derived from the selected text in the current font, so it must be
    // recomputed after the font changes.
    valueSetComboBox.resizeBasedOnSizeOfSelectedItem();

    Iterator<JMenuItem> iterator = menuItems.iterator();
    while (iterator.hasNext()) {
      JMenuItem menuItem = iterator.next();
      menuItem.setFont(languageInfo.getFont());
    }
  }

  /**
   * Opens the organize dialog for the current program's value sets; does nothing when no program
   * is current.
   */
  private class OrganizeValueSetsAction extends InternationalizedJavaResourceAbstractAction {
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    private OrganizeValueSetsDialog dialog;

    public OrganizeValueSetsAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfoLord, InternationalizationLord internationalizationLord) {
      super(internationalizationLord.getCurrentApplicationLanguageInfo(), "organize-valuesets", "/resources/toolbar/empty.gif", null, null, null);
      this.parent = parent;
      this.controlProgramViewInfoLord = controlProgramViewInfoLord;
      this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e) {
      ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
      if (controlProgram == null) {
        return;
      }

      // The dialog is created on first use and reused afterwards, while a fresh editor is created
      // on every invocation with the facility's current language.
      if (dialog == null) {
        dialog = new OrganizeValueSetsDialog(parent, internationalizationLord);
      }
      ValueSetEditor valueSetEditor = ValueSetFacility.this.valueSetService.createValueSetEditor(controlProgram.getValueSetLord(), controlProgram, ValueSetFacility.this.languageInfo);
      dialog.show(valueSetEditor);
    }
  }

  /**
   * The action associated with each value set menu item.
   */
  private class SelectValueSetAction extends AbstractAction {
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    /**
     * Also read by indicateCurrentValueSet to decide which item gets the check icon.
     */
    private ValueSetIdentifier valueSetIdentifier;

    public SelectValueSetAction(ControlProgramViewInfoLord controlProgramViewInfoLord, ValueSetIdentifier valueSetIdentifier, String name) {
      super(name);
      this.controlProgramViewInfoLord = controlProgramViewInfoLord;
      this.valueSetIdentifier = valueSetIdentifier;
    }

    public void actionPerformed(ActionEvent e) {
      setCurrentValueSetIdentifier(valueSetIdentifier);
    }

    public ValueSetIdentifier getValueSetIdentifier() {
      return valueSetIdentifier;
    }
  }

  /**
   * Shared path for picks from the menu and the combo box; it is a no-op when no view is active
   * and passes this facility as the source of the change.
   */
  private void setCurrentValueSetIdentifier(ValueSetIdentifier valueSetIdentifier) {
    ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
    if (controlProgramViewInfo == null) {
      return;
    }
    ValueSetIdentifierLord valueSetIdentifierLord = controlProgramViewInfo.getControlProgram().getValueSetLord();

    controlProgramViewInfo.setValueSetIdentifier(valueSetIdentifier);
    valueSetObservable.notifyCurrentValueSetChange(valueSetIdentifierLord, valueSetIdentifier, this);
  }

  /**
   * A combo box whose popup will match the size of the items, and whose primary
   * display will resize based on how large the selected item is.
   */
  private class BetterSizedComboBox extends JComboBox {
    /**
     * Takes the popup as accessible child 0 of the installed UI, which the cast requires to be a
     * BasicComboPopup, and recomputes its width each time it opens.
     */
    public BetterSizedComboBox() {
      BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);
      popup.addPopupMenuListener(new PopupMenuListener() {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          updatePopupSize();
        }
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }
        public void popupMenuCanceled(PopupMenuEvent e) {
        }
      });
    }

    /**
     * Overridden so every selection change, by the user or by code, resizes the box to fit the
     * newly selected text.
     */
    public void setSelectedItem(Object anObject) {
      super.setSelectedItem(anObject);
      resizeBasedOnSizeOfSelectedItem();
    }

    private void resizeBasedOnSizeOfSelectedItem() {
      // Resize so that the combo box is just wide enough for the selected item.
      Object selected = getSelectedItem();
      if (selected == null) {
        return;
      }
      FontMetrics fm = getFontMetrics(getFont());
      String text = selected.toString();
      // For example, a 70 pixel wide name gives a preferred and maximum width of 100 pixels.
      int width = fm.stringWidth(text);
      // Leave room for the arrow button
      width += 30;
      // Resize, but DO NOT change the height.
      Dimension preferredSize = getPreferredSize();
      setPreferredSize(new Dimension(width, preferredSize.height));
      setMaximumSize(new Dimension(width, preferredSize.height));
      invalidate();

      // The parent is revalidated so the new width takes effect at once; a box not yet added to a
      // container is only invalidated.
      if(getParent() != null){
        getParent().validate();
      }
    }

    /**
     * Modify the popup's size.  This action will always need to be called at least once, and
     * needs to be called whenever value sets are added or removed.
     */
    public void updatePopupSize() {
      // Width is the widest item text, plus the vertical scroll bar's width when it is visible,
      // plus 20, and never less than the popup's current width. For example, with a widest item of
      // 120 pixels and a 17 pixel visible bar this gives 157, but a popup already 200 wide stays
      // 200.
      FontMetrics fm = getFontMetrics(getFont());
      BasicComboPopup popup = (BasicComboPopup) getUI().getAccessibleChild(this, 0);
      if (popup == null) {
        return;
      }
      // This is our new width
      int width = 0;

      // Find the width of the widest member
      for (int i = 0; i < getItemCount(); i++) {
        Object item = getItemAt(i);
        String text = item.toString();
        if (text != null) {
          int stringWidth = fm.stringWidth(text);
          if (width < stringWidth) {
            width = stringWidth;
          }
        }
      }

      // Get ready to add the scroll bar's width
      Component comp = popup.getComponent(0);
      if (comp instanceof JScrollPane) {
        JScrollPane scrollpane = (JScrollPane) comp;
        if (scrollpane.getVerticalScrollBar().isVisible()) {
          width += scrollpane.getVerticalScrollBar().getWidth();
        }
      }
      // Allow for a bit of space around the text
      width += 20;

      // Never make the popup narrower than its current width.
      Dimension preferredSize = popup.getPreferredSize();
      width = Math.max(popup.getSize().width, width);
      popup.setPreferredSize(new Dimension(width, preferredSize.height));
      // After the layout is replaced, the scroll pane is added again at the center so that it
      // fills the popup's new preferred width.
      popup.setLayout(new BorderLayout());

      // Re-add the scroll pane under the new layout.
      popup.add(comp, BorderLayout.CENTER);
    }
  }

}
