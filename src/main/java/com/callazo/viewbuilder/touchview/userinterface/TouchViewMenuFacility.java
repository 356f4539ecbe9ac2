/*
 * Builds the menu bar, toolbar, main context popup and table popup of a touch-view editor from
 * items supplied by a SharedUICache. The constructor calls initMap, which creates the empty
 * localized menus and submenus keyed by SHARED_UI_KEY in the inherited menuMap. populateMenus
 * fills each submenu before the menu that contains it, then attaches the top-level menus to the
 * menu bar and rebuilds the toolbar. Each menu, popup and toolbar is cleared before items are
 * added, so calling populateMenus again rebuilds them instead of appending. setViewProperties and
 * adjustContextVisibleMenuItems follow the current view: the first enables and sets the
 * sales-channel drop-down from the view's permissions marker, the second shows or hides the 4-inch
 * display upgrade items.
 */
package com.callazo.viewbuilder.touchview.userinterface;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.CloseViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.NewSalamanderViewAction;
import com.callazo.green.builder.userinterface.graphical.menus.MenuFacility;
import com.callazo.green.builder.userinterface.graphical.menus.SharedUICache;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

import static com.callazo.green.builder.userinterface.graphical.menus.SharedUICache.SHARED_UI_KEY.*;

/**
 * Supplies the touch-view menu layout to the MenuFacility base, whose fields menuMap, menuBar,
 * popupMenu, toolbar, closeButton, actions and salesChannelDropDown are used below without being
 * declared here.
 */
public class TouchViewMenuFacility extends MenuFacility {

    /**
     * Components whose visibility depends on the view type, namely the 4-to-5 inch upgrade item
     * and the separator after it; populateFileMenu appends to this list and
     * adjustContextVisibleMenuItems sets visibility on every entry.
     */
    private List<Component> contextVisible4InchDisplayMenuItems = new ArrayList<>();

    /**
     * Label and mnemonic keys for the localized menus; initMap passes each one to
     * InternationalizedMenu as a string through toString.
     */
    private final ResourceKey fileMenuResourceKey = new ResourceKey("file-menu");
    private final ResourceKey fileMenuMnemonicResourceKey = new ResourceKey("file-menu-mnemonic");
    private final ResourceKey editMenuResourceKey = new ResourceKey("edit-menu");
    private final ResourceKey editMenuMnemonicResourceKey = new ResourceKey("edit-menu-mnemonic");
    private final ResourceKey alignEditMenuResourceKey = new ResourceKey("alignment-submenu");
    private final ResourceKey alignEditMenuMnemonicResourceKey = new ResourceKey("alignment-submenu-mnemonic");
    private final ResourceKey arrangeEditMenuResourceKey = new ResourceKey("arrange-submenu");
    private final ResourceKey arrangeEditMenuMnemonicResourceKey = new ResourceKey("arrange-submenu-mnemonic");
    private final ResourceKey configureMenuResourceKey = new ResourceKey("configure-menu");
    private final ResourceKey configureMenuMnemonicResourceKey = new ResourceKey("configure-menu-mnemonic");
    private final ResourceKey configurePreferencesMenuResourceKey = new ResourceKey("configure-preferences-menu");
    private final ResourceKey helpMenuResourceKey = new ResourceKey("help-menu");
    private final ResourceKey helpMenuMnemonicResourceKey = new ResourceKey("help-menu-mnemonic");

    /**
     * Popup for table cells, kept apart from the inherited popupMenu; the object is created once
     * and only its contents are rebuilt by populateTablePopupMenu.
     */
    private JPopupMenu tablePopupMenu = new JPopupMenu();

    public TouchViewMenuFacility(ActionsDirector actions, LanguageInfo languageInfo, Artist artist, MostRecentlyUsedListManager recentlyUsedListManager) {
        super(artist, actions, recentlyUsedListManager);
        // initMap runs here, after super returns, because the ResourceKey fields it reads are only
        // assigned once the superclass constructor has finished; called earlier they would still
        // be null.
        initMap(languageInfo);
    }

    @Override
    protected void initMap(LanguageInfo languageInfo) {
        // Only creates the menus, each holding a language source and label and mnemonic keys; they
        // stay empty until populateMenus adds their items.
        menuMap.put(SharedUICache.SHARED_UI_KEY.FILE_MENU, new InternationalizedMenu(languageInfo, fileMenuResourceKey.toString(), fileMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.EDIT_MENU, new InternationalizedMenu(languageInfo, editMenuResourceKey.toString(), editMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU, new InternationalizedMenu(languageInfo, alignEditMenuResourceKey.toString(), alignEditMenuMnemonicResourceKey.toString()));
        // The table cell submenu is built from the alignment label and mnemonic keys, so it
        // carries the same title as the alignment submenus.
        menuMap.put(SharedUICache.SHARED_UI_KEY.TABLE_CONTEXT_MENU, new InternationalizedMenu(languageInfo, alignEditMenuResourceKey.toString(), alignEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU, new InternationalizedMenu(languageInfo, arrangeEditMenuResourceKey.toString(), arrangeEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU, new InternationalizedMenu(languageInfo, alignEditMenuResourceKey.toString(), alignEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU, new InternationalizedMenu(languageInfo, arrangeEditMenuResourceKey.toString(), arrangeEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU, new InternationalizedMenu(languageInfo, configureMenuResourceKey.toString(), configureMenuMnemonicResourceKey.toString()));
        // The preferences submenu has its own label key but reuses the Configure menu's mnemonic
        // key.
        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU, new InternationalizedMenu(languageInfo, configurePreferencesMenuResourceKey.toString(), configureMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.HELP_MENU, new InternationalizedMenu(languageInfo, helpMenuResourceKey.toString(), helpMenuMnemonicResourceKey.toString()));
        // The reopen submenu comes from the inherited getReopenMenu rather than a new
        // InternationalizedMenu, and populateFileMenu fills it before adding it.
        menuMap.put(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU, getReopenMenu(languageInfo));
    }

    @Override
    public void populateMenus(final SharedUICache sharedUICache) {
        // Order matters: each populate method fills the submenus it embeds before adding them, and
        // the menu bar and toolbar are assembled last, once every menu they show holds its items.
        populateFileMenu(sharedUICache);
        populateEditMenu(sharedUICache);
        populatePopupMenu(sharedUICache);
        populateTablePopupMenu(sharedUICache);
        populateConfigureMenu(sharedUICache);
        // The configure menu has already added this submenu object at the previous step; filling
        // it afterwards still works because the same instance stays in the menu.
        populateConfigurePreferencesSubMenu(sharedUICache);
        populateHelpMenu(sharedUICache);

        populateMenuBar(sharedUICache);
        populateToolBar(sharedUICache);
    }

    private void populateMenuBar(final SharedUICache sharedUICache) {
        // Clearing first means a second call to populateMenus replaces the bar contents rather
        // than adding a second set of menus.
        menuBar.removeAll();
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU));
        menuBar.add(sharedUICache.getPluginMenu());
        // The Windows menu is built by the cache from the three property-window toggle keys given
        // here.
        menuBar.add(sharedUICache.getWindowsMenu(new SharedUICache.SHARED_UI_KEY[]{
                TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM,
                TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM,
                TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM
        }));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU));

        // Glue takes up the spare width, so the developer menu and close button after it sit at
        // the right end of the bar, with a 10-pixel strut between them.
        menuBar.add(Box.createHorizontalGlue());

        menuBar.add(sharedUICache.getDeveloperMenu());
        menuBar.add(Box.createHorizontalStrut(10));

        // create an icon-only close button to be used in the menu bar.
        closeButton = new JButton(actions.getAction(CloseViewAction.class));
        closeButton.setIcon(VbImage.IMAGE_CLOSE.getIcon()); // set icon
        // Clears the text the action gives the button, leaving the icon set just above as its only
        // visible content.
        closeButton.setText(null); // no unnecessary text
        // Removes any mnemonic key the action assigns, so no keyboard shortcut is bound to the
        // button.
        closeButton.setMnemonic(KeyEvent.VK_UNDEFINED); // no mnemonic
        reinitializeCloseButton();

        menuBar.add(closeButton);
    }

    private void populateFileMenu(final SharedUICache sharedUICache) {
        // The reopen submenu is refreshed first, so it is already filled when the file menu adds
        // it below.
        populateReopenViewSubMenu(sharedUICache);

        InternationalizedMenu fileMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU);

        fileMenu.removeAll();
        fileMenu.add(sharedUICache.getMenuItem(NEW_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(OPEN_VIEW_MENU_ITEM));
        fileMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU));
        fileMenu.add(sharedUICache.getMenuItem(CLOSE_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(SAVE_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(SAVE_VIEW_AS_MENU_ITEM));
        fileMenu.addSeparator();

        //Only add create new SS view, if equipmentbuilder is available
        if (NewSalamanderViewAction.isEquipmentBuilderAvailable()) {
            fileMenu.add(sharedUICache.getMenuItem(NEW_SALAMANDER_VIEW_MENU_ITEM));
        }
        fileMenu.addSeparator();

        // permission menu item only where editing permissions is supported
        if (CJProduct.doesSupportEditingPermissions()) {
            fileMenu.add(sharedUICache.getMenuItem(FILE_PERMISSIONS_MENU_ITEM));
            fileMenu.addSeparator();
        }

        // The upgrade item is kept in contextVisible4InchDisplayMenuItems as well as being added
        // to the menu, so its visibility can later follow the view type.
        Component upgrade4to5incheComponent = sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UPGRADE_4TO5_INCH_TOUCHVIEW_DISPLAY_MENU_ITEM);
        contextVisible4InchDisplayMenuItems.add(upgrade4to5incheComponent);
        fileMenu.add(upgrade4to5incheComponent);

        // A Separator instance is created here instead of calling addSeparator, so a reference is
        // kept and the separator can be hidden together with the upgrade item.
        Component separator = new JPopupMenu.Separator();
        contextVisible4InchDisplayMenuItems.add(separator);
        fileMenu.add(separator);

        fileMenu.add(sharedUICache.getMenuItem(EXIT_APPLICATION_MENU_ITEM));
    }

    private void populateEditMenu(final SharedUICache sharedUICache) {
        // Both edit submenus are filled before this menu adds them near the end of the list.
        populateEditMenuAlignmentSubMenu(sharedUICache);
        populateEditMenuArrangeSubMenu(sharedUICache);
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU);

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(UNDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(REDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(CUT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(COPY_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(PASTE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SET_EXPRESSION_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SELECT_ALL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(DESELECT_ALL_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(DELETE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(LOCK_ENTITIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(UNLOCK_ENTITIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(UNLOCK_ALL_ENTITIES_MENU_ITEM));
        menu.addSeparator();
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU));
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU));
        menu.add(sharedUICache.getMenuItem(UNIFY_WIDTH_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(FIND_REPLACE_MENU_ITEM));
    }

    private void populateEditMenuAlignmentSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU);

        // A blank icon gives the submenu an icon slot with nothing drawn in it; the same step is
        // repeated for every submenu built in this class.
        menu.setIcon(VbImage.BLANK.getIcon());

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(ALIGN_LEFT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(CENTER_HORIZONTAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(ALIGN_RIGHT_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(ALIGN_TOP_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(CENTER_VERTICAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(ALIGN_BOTTOM_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SPACE_EVENLY_BETWEEN_HORIZONTAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SPACE_EVENLY_BETWEEN_VERTICAL_MENU_ITEM));
    }

    private void populateEditMenuArrangeSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU);

        menu.setIcon(VbImage.BLANK.getIcon());

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(MOVE_TO_FRONT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_FORWARD_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_BACKWARD_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_TO_BACK_MENU_ITEM));
    }

    private void populateTablePopupMenu(final SharedUICache sharedUICache) {
        // The table cell alignment submenu is filled before it is added to this popup at the
        // TABLE_CONTEXT_MENU entry.
        populateContextMenuTableSubMenu(sharedUICache);

        // Works on the tablePopupMenu field, the same object getTablePopupMenu returns, so callers
        // that already hold it see the rebuilt contents.
        JPopupMenu menu = tablePopupMenu;

        menu.removeAll();

        menu.add(sharedUICache.getMenuItem(TABLE_CUT_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_COPY_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_PASTE_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(TABLE_SET_EXPRESSION_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(TABLE_DELETE_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(TABLE_LOCK_ENTITIES_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_UNLOCK_ENTITIES_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_UNLOCK_ALL_ENTITIES_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.TABLE_CONTEXT_MENU));
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_UNIFY_WIDTH_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(TABLE_INSERT_ROW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_INSERT_COLUMN_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_DELETE_ROW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_DELETE_COLUMN_MENU_ITEM));
    }

    private void populateContextMenuTableSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.TABLE_CONTEXT_MENU);

        menu.setIcon(VbImage.BLANK.getIcon());

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_LEFT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_CENTER_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_RIGHT_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_TOP_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_MIDDLE_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(TABLE_CELL_ALIGN_BOTTOM_MENU_ITEM));
    }

    private void populatePopupMenu(final SharedUICache sharedUICache) {
        // The two context submenus are filled before the popup adds them.
        populateContextMenuAlignmentSubMenu(sharedUICache);
        populateContextMenuArrangeSubMenu(sharedUICache);

        // popupMenu is the inherited main context popup, separate from tablePopupMenu, and holds
        // the *_CONTEXT_ITEM entries rather than the menu-bar items.
        popupMenu.removeAll();

        popupMenu.add(sharedUICache.getMenuItem(CUT_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(COPY_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(PASTE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SET_EXPRESSION_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(DELETE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(LOCK_ENTITIES_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(UNLOCK_ENTITIES_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(UNLOCK_ALL_ENTITIES_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU));
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU));
        popupMenu.add(sharedUICache.getMenuItem(UNIFY_WIDTH_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(MOVE_ENTITY_CONTEXT_ITEM));
    }

    private void populateContextMenuAlignmentSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU);

        menu.setIcon(VbImage.BLANK.getIcon());

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(ALIGN_LEFT_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(CENTER_HORIZONTAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(ALIGN_RIGHT_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(ALIGN_TOP_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(CENTER_VERTICAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(ALIGN_BOTTOM_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SPACE_EVENLY_BETWEEN_HORIZONTAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SPACE_EVENLY_BETWEEN_VERTICAL_CONTEXT_ITEM));
    }

    private void populateContextMenuArrangeSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU);

        menu.setIcon(VbImage.BLANK.getIcon());

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(MOVE_TO_FRONT_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_FORWARD_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_BACKWARD_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(MOVE_TO_BACK_CONTEXT_ITEM));
    }

    private void populateConfigureMenu(final SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU);

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(VIEW_PROPERTIES_MENU_ITEM));
        // Adds the preferences submenu by static-imported key; populateConfigurePreferencesSubMenu
        // fills it in the next step of populateMenus.
        menu.add(menuMap.get(CONFIGURE_PREFERENCES_MENU));
    }

    private void populateConfigurePreferencesSubMenu(final SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU);

        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(GRAPHICS_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(APPLICATION_MENU_ITEM));
    }

    private void populateHelpMenu(final SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU);

        menu.removeAll();

        // The cast requires the cache to return an InternationalizedMenuItem for this key; any
        // other type throws ClassCastException here.
        InternationalizedMenuItem tipOfTheDayMenuItem = (InternationalizedMenuItem) sharedUICache.getMenuItem(TIP_OF_THE_DAY_MENU_ITEM);

        // add tip of the day only if its action is enabled
        if (tipOfTheDayMenuItem.getAction().isEnabled()) {
            menu.add(tipOfTheDayMenuItem);
        }

        menu.add(sharedUICache.getMenuItem(HELP_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(APPLY_UPDATE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(ABOUT_MENU_ITEM));
    }

    private void populateToolBar(final SharedUICache sharedUICache) {
        // Cleared first so repeated rebuilds replace the toolbar buttons instead of duplicating
        // them.
        toolbar.removeAll();

        toolbar.add(sharedUICache.getToolbarItem(NEW_VIEW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(OPEN_VIEW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SAVE_VIEW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(UNDO_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(REDO_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(CUT_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(COPY_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(PASTE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(DELETE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(HELP_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(CURRENT_LANGUAGE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(CURRENT_THEME_TOOLBAR_ITEM));
        // Glue fills the remaining width, so anything added after it, including a sales-channel
        // drop-down, is placed at the right end of the toolbar.
        toolbar.add(Box.createHorizontalGlue());

        // Runs after the glue, so any component it adds lands after the horizontal glue at the
        // right end.
        addSalesChannelDropListIfApplicable(sharedUICache);
    }

    /**
     * Override in order to allow / disallow changing of the sales channel
     *
     * @param view set the view properties on the toolbar elements. These should enable disable as the view changes
     */
    @Override
    public void setViewProperties(View view) {
        // Only the sales-channel drop-down is updated from the view here.
        unlockChannelDropDownAndSetValue(view);
    }

    private void unlockChannelDropDownAndSetValue(View view) {
        // Does nothing while salesChannelDropDown is null, so a view's marker is only read once
        // the drop-down exists.
        if (salesChannelDropDown != null) {
            Marker marker = view.getPermissionsMarker();
            SupportedVendors supportedVendors = marker.getSupportedVendors();
            // The drop-down is editable only when Manager.isFileForSuperSet accepts the view's
            // marker; otherwise it is disabled but still shows a value.
            boolean shouldEnable = Manager.isFileForSuperSet(marker);
            salesChannelDropDown.setEnabled(shouldEnable);
            // The selection is set from the marker's supported vendors whether or not the
            // drop-down is enabled.
            setSelectedSalesChannel(supportedVendors);
        }
    }

    /**
     * Returns the popup for table cells that populateTablePopupMenu fills; the same instance is
     * returned across rebuilds.
     */
    public JPopupMenu getTablePopupMenu() {
        return tablePopupMenu;
    }

    /**
     * Context based adjust touch screen context controlled menu items
     *
     * @param view the view that matters with this context
     */
    @Override
    public void adjustContextVisibleMenuItems(final View view) {
        // Defaults to hidden: a view that is not a TouchViewAdapter, or one whose type is neither
        // IMPRESS nor SYSTEM_TOUCH, hides the items.
        boolean setVisible = false;
        if (view instanceof TouchViewAdapter) {
            TouchViewAdapter touchView = (TouchViewAdapter) view;
            //show only if impress or system touch
            TouchViewType viewType = touchView.getType();
            // For example a SYSTEM_TOUCH view sets true and shows both the upgrade item and its
            // separator, while any other TouchViewType leaves false and hides both.
            if (viewType == TouchViewType.IMPRESS || viewType == TouchViewType.SYSTEM_TOUCH) {
                setVisible = true;
            }
        }
        // Copied into a final local because the lambda below cannot capture setVisible, which is
        // reassigned above.
        final boolean visibilityAssignment = setVisible;
        // Applies the same visibility to every recorded component, including any added by earlier
        // runs of populateFileMenu.
        contextVisible4InchDisplayMenuItems.forEach(c -> c.setVisible(visibilityAssignment));
    }
}
