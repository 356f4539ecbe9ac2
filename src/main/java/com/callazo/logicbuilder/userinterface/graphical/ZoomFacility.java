/*
 * Builds a Zoom menu with three radio items for 50, 100 and 200 percent, keeps track of the
 * selected level, and enables the items only while a control program view is active. intialize
 * must run before getMenu returns a menu. The radio items share one synchronization group, and an
 * extra SynchronizedItem on that group copies each newly selected ID, cast to Float, into
 * currentZoomLevel, which getCurrentZoomLevel returns. At the end of intialize the 100 percent
 * action's selection ID is announced as selected, so the group starts at 100 percent.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractSynchronizedAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButtonMenuItem;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizationGroup;
import com.callazo.green.common.ui.synchronize.SynchronizedItem;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.ZoomAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ZoomFacility implements ActiveControlProgramObserver {
  private InternationalizedMenu menu;
  private SynchronizationGroup zoomSynchronizationGroup;
  private List menuItems = new ArrayList();
  /**
   * 1 stands for 100 percent, and it is the level that intialize selects at the end.
   */
  private float currentZoomLevel = 1;

  public JMenu getMenu() {
    return menu;
  }

  public void intialize(ControlProgramViewInfoLord controlProgramViewInfoLord, final ControlProgramUI controlProgramUI, InternationalizationLord internationalizationLord) {
    LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

    menu = new InternationalizedMenu(languageInfo, "Zoom", "zoom-mnemonic");
    internationalizationLord.addInternationalizationObserver(menu, true);

    controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

    zoomSynchronizationGroup = new BasicSynchronizationGroup();
    // Cleared so that setEnabled only walks the items of the menu built by this call.
    menuItems.clear();

    // Held in a variable because its selection ID is needed below to preselect 100 percent.
    ZoomAction oneHundredPercentZoomAction = new ZoomAction(1, "zoom-100-mnemonic", controlProgramViewInfoLord, controlProgramUI, languageInfo);

    addRadioButtonMenuItem(menu, new ZoomAction(0.5f, "zoom-50-mnemonic", controlProgramViewInfoLord, controlProgramUI, languageInfo),
                           zoomSynchronizationGroup, internationalizationLord);
    addRadioButtonMenuItem(menu, oneHundredPercentZoomAction, zoomSynchronizationGroup, internationalizationLord);
    addRadioButtonMenuItem(menu, new ZoomAction(2, "zoom-200-mnemonic", controlProgramViewInfoLord, controlProgramUI, languageInfo),
                           zoomSynchronizationGroup, internationalizationLord);
    // Registered before the initial notice so that the 100 percent selection reaches
    // currentZoomLevel; deselection notices are ignored.
    zoomSynchronizationGroup.addSynchronizedItem(new SynchronizedItem() {
      public void select(Object selectionID, boolean isSelected) {
        if (isSelected) {
          currentZoomLevel = (Float)selectionID;
        }
      }
    });
    zoomSynchronizationGroup.notifySelectionChange(oneHundredPercentZoomAction.getSelectionID(), true);
  }

  /**
   * Add an InternationalizedRadioButtonMenuItem to the given menu for the given action.
   */
  private InternationalizedRadioButtonMenuItem addRadioButtonMenuItem(JMenu menu, InternationalizedAbstractSynchronizedAction action, SynchronizationGroup synchronizationGroup, InternationalizationLord internationalizationLord) {
    InternationalizedRadioButtonMenuItem menuItem = new InternationalizedRadioButtonMenuItem(action, internationalizationLord.getCurrentApplicationLanguageInfo(), 1, synchronizationGroup);
    // Each item follows language changes on its own, like the menu registered above.
    internationalizationLord.addInternationalizationObserver(menuItem, true);
    menu.add(menuItem);
    menuItems.add(menuItem);
    return menuItem;
  }

  public void availableControlProgramsChanged() {
  }

  public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
    // With no active view, every zoom item and the menu itself are disabled.
    setEnabled(controlProgramViewInfo != null);
  }

  private void setEnabled(boolean isEnabled) {
    Iterator iterator = menuItems.iterator();
    while (iterator.hasNext()) {
      JMenuItem menuItem = (JMenuItem)iterator.next();
      menuItem.setEnabled(isEnabled);
    }
    menu.setEnabled(isEnabled);
  }

  public float getCurrentZoomLevel() {
    return currentZoomLevel;
  }

}
