/*
 * Base for per-view-type menu sets: each instance owns a menu bar, a popup menu and a toolbar set
 * up through ToolbarInputMapper, which subclasses fill in populateMenus from a SharedUICache.
 * Helpers let subclasses add an optional sales channel combo box to the toolbar, select an entry
 * in it, and share one reopen-view menu across all instances. setViewProperties and
 * adjustContextVisibleMenuItems do nothing here.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.ToolbarInputMapper;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.common.FlatToolBar;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * This abstract class forms the base for all menu implementations. It holds the menu bar, toolbar and
 * popup menu used for a particular type of View.
 */
public abstract class MenuFacility {
  /**
   * Static, so every facility shares one reopen menu. The first getReopenMenu call builds it with
   * that caller's list manager, actions and language, and later callers get the same instance.
   */
  private static ReopenViewMenu reopenMenu;
  private MostRecentlyUsedListManager recentlyUsedListManager;


  protected JPopupMenu popupMenu = new JPopupMenu();
  protected JMenuBar menuBar = new JMenuBar();
  protected ActionsDirector actions;
  protected FlatToolBar toolbar;
  protected JButton closeButton;
  protected Component salesChannelDropDown;
  protected final Map<SharedUICache.SHARED_UI_KEY, InternationalizedMenu> menuMap = new HashMap<SharedUICache.SHARED_UI_KEY, InternationalizedMenu>();

  public MenuFacility(Artist artist, ActionsDirector actions, MostRecentlyUsedListManager recentlyUsedListManager) {
    this.actions = actions;
    this.recentlyUsedListManager = recentlyUsedListManager;
    this.toolbar = new FlatToolBar();
    ToolbarInputMapper.initToolbar(toolbar, artist);
  }

  abstract public void populateMenus(SharedUICache sharedUICache);

  abstract protected void initMap(LanguageInfo languageInfo);

  public JMenuBar getMenuBar() {
    return menuBar;
  }

  public JToolBar getToolBar() {
    return toolbar;
  }

  public JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  /**
   * Acts only when a subclass has assigned closeButton: it shrinks the button to 2 by 2 pixels and
   * removes its border.
   */
  public void reinitializeCloseButton() {
    if (closeButton != null) {
      closeButton.setSize(2, 2);
      closeButton.setBorder(null);
    }
  }

  public void setViewProperties(View view) {
  }

  protected void addSalesChannelDropListIfApplicable(final SharedUICache sharedUICache) {
    // When the cache returns null nothing is added; otherwise the dropdown is followed by a
    // 15-pixel gap.
    salesChannelDropDown = sharedUICache.getConditionalToolbarItem(SharedUICache.SHARED_UI_KEY.SALES_CHANNEL_DROPDOWN);
    if (salesChannelDropDown != null) {
      toolbar.add(salesChannelDropDown);
      toolbar.add(Box.createHorizontalStrut(15));
    }
  }

  protected void setSelectedSalesChannel(final VendorIdentifier vendorIdentifier) {
    // Requires the dropdown to have been set as a JComboBox of VendorPermissions items. The loop
    // does not stop at a match, so if several entries share the name, the last one stays selected.
    final JComboBox channelDropDown = (JComboBox) salesChannelDropDown;
    for (int i = 0; i < channelDropDown.getItemCount(); i++) {
      final VendorPermissions vendorPermissions = (VendorPermissions) channelDropDown.getItemAt(i);
      if (vendorIdentifier.name().equals(vendorPermissions.getVendorName())) {
        channelDropDown.setSelectedItem(vendorPermissions);
      }
    }
  }

  protected void setSelectedSalesChannel(final SupportedVendors supportedVendors) {
    String activeVendors = supportedVendors.getActiveVendors();
    // Only the first comma-separated vendor is used, so "A,B" selects A. An empty list, or a
    // vendor that convert maps to null, selects nothing.
    activeVendors = activeVendors.split(",")[0];
    if (activeVendors != null && !"".equals(activeVendors)) {
      final VendorId vendorId = VendorId.makeVendor(activeVendors);
      final VendorIdentifier vendorIdentifier = VendorIdentifier.convert(vendorId);
      if (vendorIdentifier != null) {
        setSelectedSalesChannel(vendorIdentifier);
      }
    }
  }

  protected InternationalizedMenu getReopenMenu(final LanguageInfo languageInfo) {
    if (reopenMenu == null) {
      reopenMenu = new ReopenViewMenu(recentlyUsedListManager, actions, languageInfo);
    }
    return reopenMenu;
  }

  /**
   * getReopenMenu must have run first, because this uses the static menu without creating it.
   */
  protected JMenu populateReopenViewSubMenu(SharedUICache sharedUICache) {
    reopenMenu.buildMenu(sharedUICache);
    return reopenMenu;
  }

  public void adjustContextVisibleMenuItems(View view) {
  }

}
