/*
 * Builds the graphical editor's menu bar, Edit-style popup menu and toolbar from items supplied by
 * a SharedUICache, and locks the sales channel drop-down to a view's permissions. The constructor
 * fills menuMap with localized top-level menus and submenus built from resource-key pairs.
 * populateMenus then clears and refills each menu, submenu, the menu bar and the toolbar, adding
 * cached items and the menuMap menus by reference. Because every fill step clears its container
 * first, populateMenus can run again without duplicating entries. setViewProperties is a separate
 * entry point that only touches the sales channel drop-down.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.CloseViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.NewSalamanderViewAction;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Concrete implementation to the manager creation of the View menu
 */
public class GraphicMenuFacility extends MenuFacility {
    /**
     * Resource keys are passed to InternationalizedMenu as strings, one for the label and one for
     * the mnemonic; the edit and context alignment/arrange menus share the same pair, so they show
     * identical text.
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
    private final ResourceKey importMenuResourceKey = new ResourceKey("import-submenu");
    private final ResourceKey importMenuMnemonicResourceKey = new ResourceKey("import-submenu-mnemonic");

    /**
     * Calls initMap after the superclass constructor so that menuMap holds every menu before
     * populateMenus looks any of them up by key.
     */
    public GraphicMenuFacility(ActionsDirector actions, LanguageInfo languageInfo, Artist artist,
                               MostRecentlyUsedListManager recentlyUsedListManager) {
        super(artist, actions, recentlyUsedListManager);
        initMap(languageInfo);
    }

    /**
     * Fills menuMap with one new menu per key; each later populate step calls removeAll on these
     * instances, so they must exist here or the populate steps would fail on a missing entry.
     */
    @Override
    protected void initMap(LanguageInfo languageInfo) {
        menuMap.put(SharedUICache.SHARED_UI_KEY.FILE_MENU,
                new InternationalizedMenu(languageInfo,
                        fileMenuResourceKey.toString(),
                        fileMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.EDIT_MENU,
                new InternationalizedMenu(languageInfo,
                        editMenuResourceKey.toString(),
                        editMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU,
                new InternationalizedMenu(languageInfo,
                        alignEditMenuResourceKey.toString(),
                        alignEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU,
                new InternationalizedMenu(languageInfo,
                        arrangeEditMenuResourceKey.toString(),
                        arrangeEditMenuMnemonicResourceKey.toString()));
        // The popup menu gets its own alignment and arrange instances, even with the same labels,
        // because a Swing component can sit in only one parent at a time; sharing the edit-menu
        // instances would move them out of the Edit menu when the popup is filled.
        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU,
                new InternationalizedMenu(languageInfo,
                        alignEditMenuResourceKey.toString(),
                        alignEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU,
                new InternationalizedMenu(languageInfo,
                        arrangeEditMenuResourceKey.toString(),
                        arrangeEditMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU,
                new InternationalizedMenu(languageInfo,
                        configureMenuResourceKey.toString(),
                        configureMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU,
                new InternationalizedMenu(languageInfo,
                        configurePreferencesMenuResourceKey.toString(),
                        configureMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.HELP_MENU,
                new InternationalizedMenu(languageInfo,
                        helpMenuResourceKey.toString(),
                        helpMenuMnemonicResourceKey.toString()));
        menuMap.put(SharedUICache.SHARED_UI_KEY.IMPORT_MENU,
                new InternationalizedMenu(languageInfo,
                        importMenuResourceKey.toString(),
                        importMenuMnemonicResourceKey.toString()));
        // The reopen submenu comes from getReopenMenu instead of a resource-key pair;
        // populateFileMenu refills it through populateReopenViewSubMenu before adding it.
        menuMap.put(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU, getReopenMenu(languageInfo));
    }

    /**
     * Prepopulates the menu items with the shared menu items
     * from the SharedUICache.
     *
     * @param sharedUICache the shared menu items
     */
    @Override
    public void populateMenus(SharedUICache sharedUICache) {
        // Submenus are filled inside their parents' populate methods, and parents hold submenus by
        // reference, so their contents are current whatever the call order. The menu bar is
        // assembled after the menus it holds, and the toolbar goes last.
        populateFileMenu(sharedUICache);
        populateEditMenu(sharedUICache);
        populatePopupMenu(sharedUICache);
        populateConfigureMenu(sharedUICache);
        populateConfigurePreferencesSubMenu(sharedUICache);
        populateHelpMenu(sharedUICache);
        populateMenuBar(sharedUICache);
        populateToolBar(sharedUICache);
    }

    /**
     * Rebuilds the menu bar left to right: File, Edit, Configure, the plugin menu, a Windows menu
     * built from four toggle/viewer keys, Help, then a right-aligned developer menu and an
     * icon-only close button.
     */
    private void populateMenuBar(SharedUICache sharedUICache) {
        // Clearing first means a second populateMenus call replaces the bar's contents instead of
        // appending a second set of menus.
        menuBar.removeAll();
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU));
        menuBar.add(sharedUICache.getPluginMenu());
        menuBar.add(sharedUICache.getWindowsMenu(
                new SharedUICache.SHARED_UI_KEY[]{
                        SharedUICache.SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM,
                        SharedUICache.SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM,
                        SharedUICache.SHARED_UI_KEY.GROUP_VIEWER_WINDOW_MENU_ITEM,
                        SharedUICache.SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM
                }));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU));
        // The glue absorbs the spare width, so the developer menu, the 10-pixel strut and the
        // close button are pushed to the right edge of the bar.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(sharedUICache.getDeveloperMenu());
        menuBar.add(Box.createHorizontalStrut(10));
        // A new button is created on every rebuild; the action supplies its behaviour, and the
        // next calls strip the action's text and mnemonic so only the close icon shows.
        closeButton = new JButton(actions.getAction(CloseViewAction.class));
        closeButton.setIcon(VbImage.IMAGE_CLOSE.getIcon());
        // A JButton built from an Action takes the action's name and mnemonic; null text and
        // mnemonic 0 clear both, giving an icon-only button without an Alt shortcut.
        closeButton.setText(null);
        closeButton.setMnemonic(0);
        reinitializeCloseButton();

        menuBar.add(closeButton);
    }

    /**
     * Fills the import and reopen submenus first, then rebuilds File with view commands, optional
     * entries and Exit last.
     */
    private void populateFileMenu(SharedUICache sharedUICache) {
        populateImportSubMenu(sharedUICache);
        populateReopenViewSubMenu(sharedUICache);

        InternationalizedMenu fileMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU);
        // The file menu is cleared on each call, so optional items dropped by a false check here
        // do not linger from an earlier fill.
        fileMenu.removeAll();

        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.NEW_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.OPEN_VIEW_MENU_ITEM));
        fileMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU));
        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CLOSE_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SAVE_VIEW_MENU_ITEM));
        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SAVE_VIEW_AS_MENU_ITEM));
        fileMenu.addSeparator();
        // The new-salamander item is added only when the check passes; otherwise the Import
        // submenu follows the first separator directly.
        if (NewSalamanderViewAction.isEquipmentBuilderAvailable()) {
            fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.NEW_SALAMANDER_VIEW_MENU_ITEM));
        }
        fileMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.IMPORT_MENU));
        fileMenu.addSeparator();
        // The permissions item brings its own trailing separator, so when editing permissions are
        // unsupported there is exactly one separator before Exit, not two.
        if (CJProduct.doesSupportEditingPermissions()) {
            fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.FILE_PERMISSIONS_MENU_ITEM));
            fileMenu.addSeparator();
        }
        fileMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EXIT_APPLICATION_MENU_ITEM));
    }

    /**
     * Both import entries are added after clearing, so the submenu always ends with exactly these
     * two items.
     */
    private void populateImportSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu importMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.IMPORT_MENU);
        importMenu.removeAll();
        // A blank icon is set, presumably to match the icon column of neighbouring items; it does
        // not change the submenu's items.
        importMenu.setIcon(VbImage.BLANK.getIcon());

        importMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.IMPORT_MENU_ITEM));
        importMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.IMPORT_BACVIEW_HTML_MENU_ITEM));
    }

    /**
     * Builds the Edit menu from cached menu items in fixed groups separated by separators, with
     * the alignment and arrange submenus filled first and inserted before Move To Layer.
     */
    private void populateEditMenu(SharedUICache sharedUICache) {
        populateEditMenuAlignmentSubMenu(sharedUICache);
        populateEditMenuArrangeSubMenu(sharedUICache);

        InternationalizedMenu editMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU);
        editMenu.removeAll();

        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNDO_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.REDO_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CUT_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.COPY_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.PASTE_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SET_EXPRESSION_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SELECT_ALL_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.DESELECT_ALL_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.DELETE_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_CONDITIONAL_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_VARIABLE_COLOR_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_LINK_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_SYLE_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ADD_ON_LINK_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.LOCK_ENTITIES_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ENTITIES_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ALL_ENTITIES_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.GROUP_ENTITIES_MENU_ITEM));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNGROUP_ENTITIES_MENU_ITEM));
        editMenu.addSeparator();
        // These are the edit-menu instances from menuMap, separate from the context-menu instances
        // that populatePopupMenu adds.
        editMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU));
        editMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU));
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_LAYER_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_ENTITY_MENU_ITEM));
        editMenu.addSeparator();
        editMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.FIND_REPLACE_MENU_ITEM));

    }

    /**
     * Fills the edit alignment submenu in three groups: horizontal alignment, vertical alignment,
     * then even spacing.
     */
    private void populateEditMenuAlignmentSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu alignEditMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU);
        // The icon is set before removeAll, but removeAll only removes child items, so the icon is
        // kept either way.
        alignEditMenu.setIcon(VbImage.BLANK.getIcon());
        alignEditMenu.removeAll();
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_LEFT_MENU_ITEM));
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_HORIZONTAL_MENU_ITEM));
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_RIGHT_MENU_ITEM));
        alignEditMenu.addSeparator();
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_TOP_MENU_ITEM));
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_VERTICAL_MENU_ITEM));
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_BOTTOM_MENU_ITEM));
        alignEditMenu.addSeparator();
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_MENU_ITEM));
        alignEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_MENU_ITEM));
    }

    /**
     * Fills the arrange submenu with four z-order commands from front to back; the blank icon
     * matches the alignment submenu.
     */
    private void populateEditMenuArrangeSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu arrangeEditMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU);
        arrangeEditMenu.setIcon(VbImage.BLANK.getIcon());
        arrangeEditMenu.removeAll();
        arrangeEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_FRONT_MENU_ITEM));
        arrangeEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_FORWARD_MENU_ITEM));
        arrangeEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_BACKWARD_MENU_ITEM));
        arrangeEditMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_BACK_MENU_ITEM));
    }

    /**
     * Mirrors the Edit menu layout with the CONTEXT_ITEM variants and an export-image item, but
     * leaves out undo/redo, select/deselect all, add-on link and find/replace.
     */
    private void populatePopupMenu(SharedUICache sharedUICache) {
        populateContextMenuAlignmentSubMenu(sharedUICache);
        populateContextMenuArrangeSubMenu(sharedUICache);

        // The popup menu is cleared after its submenus are filled; that order is harmless because
        // the submenus are only attached further down.
        popupMenu.removeAll();

        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CUT_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.COPY_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.PASTE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EXPORT_IMAGE_FROM_CONTROL_MENU_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SET_EXPRESSION_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.DELETE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_CONDITIONAL_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_VARIABLE_COLOR_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_LINK_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_SYLE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.LOCK_ENTITIES_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ENTITIES_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ALL_ENTITIES_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.GROUP_ENTITIES_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNGROUP_ENTITIES_CONTEXT_ITEM));
        popupMenu.addSeparator();
        // Uses the context copies of the alignment and arrange menus; adding the edit-menu copies
        // here would move them out of the Edit menu.
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU));
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_LAYER_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_ENTITY_CONTEXT_ITEM));

    }

    /**
     * Same three groups as the edit alignment submenu, built from the context-item keys so no menu
     * item has to sit in two menus.
     */
    private void populateContextMenuAlignmentSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu alignContextMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU);
        alignContextMenu.setIcon(VbImage.BLANK.getIcon());
        alignContextMenu.removeAll();
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_LEFT_CONTEXT_ITEM));
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_HORIZONTAL_CONTEXT_ITEM));
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_RIGHT_CONTEXT_ITEM));
        alignContextMenu.addSeparator();
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_TOP_CONTEXT_ITEM));
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_VERTICAL_CONTEXT_ITEM));
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_BOTTOM_CONTEXT_ITEM));
        alignContextMenu.addSeparator();
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_CONTEXT_ITEM));
        alignContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_CONTEXT_ITEM));
    }

    /**
     * Context counterpart of the arrange submenu, with the same four z-order commands in the same
     * order.
     */
    private void populateContextMenuArrangeSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu arrangeContextMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU);
        arrangeContextMenu.setIcon(VbImage.BLANK.getIcon());
        arrangeContextMenu.removeAll();
        arrangeContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_FRONT_CONTEXT_ITEM));
        arrangeContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_FORWARD_CONTEXT_ITEM));
        arrangeContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_BACKWARD_CONTEXT_ITEM));
        arrangeContextMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_BACK_CONTEXT_ITEM));
    }

    /**
     * Adds the preferences submenu by reference; populateMenus fills it afterwards, and the change
     * shows through this reference.
     */
    private void populateConfigureMenu(SharedUICache sharedUICache) {
        InternationalizedMenu configMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU);
        configMenu.removeAll();

        configMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.VIEW_PROPERTIES_MENU_ITEM));
        configMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.VIEW_BACKGROUND_COLOR_MENU_ITEM));
        configMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU));

    }

    /**
     * Rebuilds the preferences submenu with the graphics and application items only.
     */
    private void populateConfigurePreferencesSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu preferencesSubMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU);
        preferencesSubMenu.removeAll();

        preferencesSubMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.GRAPHICS_MENU_ITEM));
        preferencesSubMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.APPLICATION_MENU_ITEM));

    }

    /**
     * Builds Help with an optional tip-of-the-day item, help, apply-update and about, separated
     * into three groups.
     */
    private void populateHelpMenu(SharedUICache sharedUICache) {
        InternationalizedMenu helpMenu = menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU);
        helpMenu.removeAll();

        // The cast requires that the cache return an InternationalizedMenuItem for this key; any
        // other type raises ClassCastException here.
        InternationalizedMenuItem tipOfTheDayMenuItem =
                (InternationalizedMenuItem) sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.TIP_OF_THE_DAY_MENU_ITEM);
        // The check runs only at fill time: if the tip action is disabled now and enabled later,
        // the item appears only after populateMenus runs again.
        if (tipOfTheDayMenuItem.getAction().isEnabled()) {
            helpMenu.add(tipOfTheDayMenuItem);
        }
        helpMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.HELP_MENU_ITEM));
        helpMenu.addSeparator();
        helpMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.APPLY_UPDATE_MENU_ITEM));
        helpMenu.addSeparator();
        helpMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ABOUT_MENU_ITEM));
    }

    /**
     * Rebuilds the toolbar with the file, edit, conditional, link/style, window-toggle and help
     * buttons, separated by flat separators.
     */
    private void populateToolBar(SharedUICache sharedUICache) {
        toolbar.removeAll();

        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.NEW_VIEW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.OPEN_VIEW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.SAVE_VIEW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.UNDO_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.REDO_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.CUT_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.COPY_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.PASTE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.DELETE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.EDIT_CONDITIONAL_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.EDIT_VARIABLE_COLOR_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.EDIT_LINK_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.EDIT_SYLE_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.GROUP_VIEWER_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.HELP_TOOLBAR_ITEM));
        // The glue pushes whatever addSalesChannelDropListIfApplicable adds to the right end of
        // the toolbar.
        toolbar.add(Box.createHorizontalGlue());
        addSalesChannelDropListIfApplicable(sharedUICache);
    }

    /**
     * Only the sales channel drop-down reacts to a new view; menus and toolbar stay as populated.
     */
    @Override
    public void setViewProperties(View view) {
        lockDropDownToChannel(view);
    }

    // Lock the drop down to the sales channel the view's permissions support.
    private void lockDropDownToChannel(View view) {
        // The drop-down may never have been created, so the method does nothing for any view in
        // that case.
        if (salesChannelDropDown != null) {
            Marker marker = view.getPermissionsMarker();
            final SupportedVendors supportedVendors = marker.getSupportedVendors();

            // The drop-down is disabled before selection so the user cannot switch channel; the
            // view's marker alone decides the value.
            salesChannelDropDown.setEnabled(false);

            // Only the oem vendor is tested; for example, a marker whose vendors include oem
            // selects oem, and any other marker, including one with no active vendor, selects alc.
            if (supportedVendors.isActiveVendor(VendorIdentifier.oem.name()))
                setSelectedSalesChannel(VendorIdentifier.oem);
            else
                setSelectedSalesChannel(VendorIdentifier.alc);
        }
    }
}
