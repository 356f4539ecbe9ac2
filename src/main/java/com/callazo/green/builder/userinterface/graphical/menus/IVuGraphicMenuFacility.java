/*
 * Builds and refills the builder's menu bar, edit and context menus and toolbar from components
 * looked up in a SharedUICache. The constructor fills the inherited menuMap with empty localized
 * menus, one per key. populateMenus then clears each menu, submenu, the popup menu, the menu bar
 * and the toolbar, and adds cached items to them in a fixed order. Every populate step calls
 * removeAll before adding, so populateMenus can run again to rebuild the layout without
 * duplicating entries. setViewProperties locks the optional sales channel drop list to a single
 * vendor whenever view properties are applied.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.CloseViewAction;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * Menu facility whose menu containers live in the inherited menuMap, keyed by SHARED_UI_KEY, while
 * the items that fill them come from the SharedUICache passed to populateMenus.
 */
public class IVuGraphicMenuFacility extends MenuFacility
{
    // key for accessing the resource bundle
    private final ResourceKey fileMenuResourceKey = new ResourceKey("file-menu");
    private final ResourceKey fileMenuMnemonicResourceKey = new ResourceKey("file-menu-mnemonic");

    private final ResourceKey editMenuResourceKey = new ResourceKey("edit-menu");
    private final ResourceKey editMenuMnemonicResourceKey = new ResourceKey("edit-menu-mnemonic");

    private final ResourceKey alignEditMenuResourceKey = new ResourceKey("alignment-submenu");
    private final ResourceKey alignEditMenuMnemonicResourceKey = new ResourceKey("alignment-submenu-mnemonic");

    private final ResourceKey arrangeEditMenuResourceKey = new ResourceKey("arrange-submenu");
    private final ResourceKey arrangeEditMenuMnemonicResourceKey = new ResourceKey("arrange-submenu-mnemonic");

    /**
     * The context-menu submenus use the same resource keys as the edit-menu submenus, so both show
     * the same localized text and mnemonic, but they get their own fields and their own menu
     * objects.
     */
    private final ResourceKey alignContextMenuResourceKey = new ResourceKey("alignment-submenu");
    private final ResourceKey alignContextMenuMnemonicResourceKey = new ResourceKey("alignment-submenu-mnemonic");

    private final ResourceKey arrangeContextMenuResourceKey = new ResourceKey("arrange-submenu");
    private final ResourceKey arrangeContextMenuMnemonicResourceKey = new ResourceKey("arrange-submenu-mnemonic");

    private final ResourceKey configureMenuResourceKey = new ResourceKey("configure-menu");
    private final ResourceKey configureMenuMnemonicResourceKey = new ResourceKey("configure-menu-mnemonic");

    private final ResourceKey helpMenuResourceKey = new ResourceKey("help-menu");
    private final ResourceKey helpMenuMnemonicResourceKey = new ResourceKey("help-menu-mnemonic");

    /**
     * Key pair for the import submenu, which populateImportSubMenu fills.
     */
    private final ResourceKey importMenuResourceKey = new ResourceKey("import-submenu");
    private final ResourceKey importMenuMnemonicResourceKey = new ResourceKey("import-submenu-mnemonic");

    /**
     * The preferences submenu has a text key only; initMap pairs it with the configure menu's
     * mnemonic key.
     */
    private final ResourceKey configurePreferencesMenuResourceKey = new ResourceKey("configure-preferences-menu");


    /**
     * The super call takes artist first and actions second, which is not the order of this
     * constructor's parameters; languageInfo is not stored by this class and is only handed on to
     * initMap.
     */
    public IVuGraphicMenuFacility(ActionsDirector actions, LanguageInfo languageInfo, Artist artist, MostRecentlyUsedListManager recentlyUsedListManager)
    {
        super(artist, actions, recentlyUsedListManager);
        // initMap must finish before populateMenus runs, because every populate method fetches its
        // container from menuMap by key and adds children to whatever it gets back.
        initMap(languageInfo);
    }

    /**
     * Creates one empty InternationalizedMenu for each key, built from the resource key strings,
     * so the menu label and mnemonic come from languageInfo. Nothing is added to the menus here;
     * populateMenus fills them later.
     */
    @Override
    protected void initMap(LanguageInfo languageInfo)
    {
        menuMap.put(SharedUICache.SHARED_UI_KEY.FILE_MENU,
                new InternationalizedMenu(languageInfo, fileMenuResourceKey.toString(), fileMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.EDIT_MENU,
                new InternationalizedMenu(languageInfo, editMenuResourceKey.toString(), editMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU,
                new InternationalizedMenu(languageInfo, alignEditMenuResourceKey.toString(), alignEditMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU,
                new InternationalizedMenu(languageInfo, arrangeEditMenuResourceKey.toString(), arrangeEditMenuMnemonicResourceKey.toString()));

        // A separate menu object is needed even though the text matches ALIGN_EDIT_MENU. A Swing
        // component can have only one parent, so adding the same submenu to both the edit menu and
        // the popup menu would move it out of the edit menu.
        menuMap.put(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU,
                new InternationalizedMenu(languageInfo, alignContextMenuResourceKey.toString(), alignContextMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU,
                new InternationalizedMenu(languageInfo, arrangeContextMenuResourceKey.toString(), arrangeContextMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU,
                new InternationalizedMenu(languageInfo, configureMenuResourceKey.toString(), configureMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.HELP_MENU,
                new InternationalizedMenu(languageInfo, helpMenuResourceKey.toString(), helpMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.IMPORT_MENU,
                new InternationalizedMenu(languageInfo, importMenuResourceKey.toString(), importMenuMnemonicResourceKey.toString()));

        menuMap.put(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU,
                new InternationalizedMenu(languageInfo, configurePreferencesMenuResourceKey.toString(), configureMenuMnemonicResourceKey.toString()));

        // The reopen submenu comes from the inherited getReopenMenu rather than being created
        // here. It still goes into menuMap so populateFileMenu can place it between Open and
        // Close.
        menuMap.put(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU, getReopenMenu(languageInfo));
    }

    /**
     * Order matters here: the menus and submenus are filled first, then the menu bar adds the
     * finished top-level menus, and the toolbar comes last. Running it a second time rebuilds
     * everything in place.
     */
    @Override
    public void populateMenus(SharedUICache sharedUICache)
    {
        populateFileMenu(sharedUICache);
        populateEditMenu(sharedUICache);
        populatePopupMenu(sharedUICache);
        populateConfigureMenu(sharedUICache);
        // The configure menu has already added the preferences submenu by reference. Filling it
        // afterwards still shows the items, because the menu bar and the configure menu hold that
        // same object.
        populateConfigurePreferencesSubMenu(sharedUICache);
        populateHelpMenu(sharedUICache);

        populateMenuBar(sharedUICache);
        populateToolBar(sharedUICache);
    }

    /**
     * Lays out the menu bar from left to right: File, Edit, Configure, the plugin menu, a Windows
     * menu, and Help. Glue follows, then the developer menu, a gap and the close button, all
     * pushed to the right edge.
     */
    private void populateMenuBar(SharedUICache sharedUICache)
    {
        // Clears the previous layout, including any close button made by an earlier call, so
        // repeated population doesn't stack duplicates.
        menuBar.removeAll();
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU));
        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU));

        // The plugin, Windows and developer menus come from the cache, not from menuMap, so this
        // class neither creates nor fills them.
        menuBar.add(sharedUICache.getPluginMenu());

        // get a Windows menu with the named items
        menuBar.add(sharedUICache.getWindowsMenu(new SharedUICache.SHARED_UI_KEY[]{SharedUICache.SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM,
                SharedUICache.SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM,
        		SharedUICache.SHARED_UI_KEY.GROUP_VIEWER_WINDOW_MENU_ITEM,
                SharedUICache.SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM}));

        menuBar.add(menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU));

        // Push any menu items over this point to the far right of the menubar.
        menuBar.add(Box.createHorizontalGlue());

        // add the developer menu
        menuBar.add(sharedUICache.getDeveloperMenu());
        // A fixed 10-pixel gap keeps the developer menu from touching the close button.
        menuBar.add(Box.createHorizontalStrut(10));

        // add the Close Button
        closeButton = new JButton(actions.getAction(CloseViewAction.class));
        closeButton.setIcon(VbImage.IMAGE_CLOSE.getIcon());
        // An action-backed JButton takes its label from the action, so the text is cleared here to
        // leave only the close icon.
        closeButton.setText(null);
        closeButton.setMnemonic(0);  //  disable mnemonic.
        reinitializeCloseButton();
        menuBar.add(closeButton);
    }

    /**
     * Fills the File menu. Its submenus are refilled first so they are complete when they are
     * added.
     */
    private void populateFileMenu(SharedUICache sharedUICache)
    {
        populateImportSubMenu(sharedUICache);
        populateReopenViewSubMenu(sharedUICache);

        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.FILE_MENU);
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.NEW_VIEW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.OPEN_VIEW_MENU_ITEM));
        // The reopen submenu is placed as a nested menu, so its entries come from
        // populateReopenViewSubMenu and not from this method.
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.REOPEN_VIEW_MENU));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CLOSE_VIEW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SAVE_VIEW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SAVE_VIEW_AS_MENU_ITEM));
        menu.addSeparator();
        // The permissions item and its own trailing separator appear only when the product
        // supports editing permissions. With support the menu has two separators; without it, one,
        // and Exit stays last in both cases.
        if (CJProduct.doesSupportEditingPermissions())
        {
            menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.FILE_PERMISSIONS_MENU_ITEM));
            menu.addSeparator();
        }
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EXIT_APPLICATION_MENU_ITEM));
    }

    /**
     * Rebuilds the import submenu with its two import entries and gives it the blank image as its
     * icon.
     */
    private void populateImportSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.IMPORT_MENU);
        menu.removeAll();
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.IMPORT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.IMPORT_BACVIEW_HTML_MENU_ITEM));
    }

    /**
     * Fills the Edit menu in separator-divided groups: undo/redo and clipboard, expression,
     * selection, delete, conditional and colour editing, link and style, locking, grouping, layout
     * and layer, move, and find/replace.
     */
    private void populateEditMenu(SharedUICache sharedUICache)
    {
        // Both submenus are filled before the Edit menu adds them at the alignment and arrange
        // positions further down.
        populateEditMenuAlignmentSubMenu(sharedUICache);
        populateEditMenuArrangeSubMenu(sharedUICache);

        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.EDIT_MENU);
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.REDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CUT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.COPY_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.PASTE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SET_EXPRESSION_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SELECT_ALL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.DESELECT_ALL_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.DELETE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_CONDITIONAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_VARIABLE_COLOR_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_LINK_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.EDIT_SYLE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.LOCK_ENTITIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ENTITIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNLOCK_ALL_ENTITIES_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.GROUP_ENTITIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.UNGROUP_ENTITIES_MENU_ITEM));
        menu.addSeparator();
        // The alignment and arrange submenus are nested as whole menus, and the layer move item
        // sits in the same group just after them.
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU));
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_LAYER_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_ENTITY_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.FIND_REPLACE_MENU_ITEM));
    }

    /**
     * Three groups of entries: horizontal alignment (left, centre, right), vertical alignment
     * (top, centre, bottom), and even spacing in both directions.
     */
    private void populateEditMenuAlignmentSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_EDIT_MENU);
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_LEFT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_HORIZONTAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_RIGHT_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_TOP_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_VERTICAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_BOTTOM_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_MENU_ITEM));
    }

    /**
     * Front-to-back ordering entries, from move to front through move to back.
     */
    private void populateEditMenuArrangeSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_EDIT_MENU);
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_FRONT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_FORWARD_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_BACKWARD_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_BACK_MENU_ITEM));
    }

    /**
     * Fills the right-click popup menu. It mirrors the Edit menu's groups using the *_CONTEXT_ITEM
     * keys, adds an image-export entry after paste, and leaves out undo/redo, selection and
     * find/replace.
     */
    private void populatePopupMenu(SharedUICache sharedUICache)
    {
        // The context submenus are the separate objects created in initMap, so filling them here
        // doesn't disturb the Edit menu's submenus.
        populateContextMenuAlignmentSubMenu(sharedUICache);
        populateContextMenuArrangeSubMenu(sharedUICache);

        // Clears the inherited popupMenu so a rebuild doesn't leave the old entries in place.
        popupMenu.removeAll();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CUT_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.COPY_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.PASTE_CONTEXT_ITEM));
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
        // Uses the context copies of the alignment and arrange submenus. Re-adding the edit
        // versions would detach them from the Edit menu, because a Swing component can have only
        // one parent.
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU));
        popupMenu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU));
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_LAYER_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_ENTITY_CONTEXT_ITEM));
    }

    /**
     * Same three alignment groups as the edit version, filled from the context item keys.
     */
    private void populateContextMenuAlignmentSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ALIGN_CONTEXT_MENU);
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_LEFT_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_HORIZONTAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_RIGHT_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_TOP_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.CENTER_VERTICAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ALIGN_BOTTOM_CONTEXT_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_CONTEXT_ITEM));
    }

    /**
     * Same four ordering entries as the edit version, filled from the context item keys.
     */
    private void populateContextMenuArrangeSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.ARRANGE_CONTEXT_MENU);
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_FRONT_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_FORWARD_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_BACKWARD_CONTEXT_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.MOVE_TO_BACK_CONTEXT_ITEM));
    }

    /**
     * Fills the Configure menu with view properties, background colour and the preferences
     * submenu. The submenu is added by reference, so populateConfigurePreferencesSubMenu can fill
     * it before or after this runs.
     */
    private void populateConfigureMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_MENU);
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.VIEW_PROPERTIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.VIEW_BACKGROUND_COLOR_MENU_ITEM));
        menu.add(menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU));
    }

    /**
     * Holds the graphics and application preference entries.
     */
    private void populateConfigurePreferencesSubMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU);
        menu.removeAll();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.GRAPHICS_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.APPLICATION_MENU_ITEM));
    }

    /**
     * Fills Help with an optional tip-of-the-day entry, then help, apply update and about, with
     * separators between them.
     */
    private void populateHelpMenu(SharedUICache sharedUICache)
    {
        InternationalizedMenu menu = menuMap.get(SharedUICache.SHARED_UI_KEY.HELP_MENU);
        menu.removeAll();
        // The cast means the cache must hold an InternationalizedMenuItem under this key, or a
        // ClassCastException stops population. getAction is read right away, so the item also
        // needs an action.
        InternationalizedMenuItem tipOfTheDayMenuItem = (InternationalizedMenuItem) sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.TIP_OF_THE_DAY_MENU_ITEM);
        // The enabled state is read only once, at population time. If the action is enabled later,
        // the item appears only after populateMenus runs again; if it is disabled later, the item
        // stays in the menu until the next rebuild.
        if (tipOfTheDayMenuItem.getAction().isEnabled())
        {
            menu.add(tipOfTheDayMenuItem);
        }
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.HELP_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.APPLY_UPDATE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SharedUICache.SHARED_UI_KEY.ABOUT_MENU_ITEM));
    }

    /**
     * Rebuilds the inherited toolbar with file, edit, delete, conditional, link and style, and
     * window-toggle buttons, each group set off by a flat separator, and ends with help.
     */
    private void populateToolBar(SharedUICache sharedUICache)
    {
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
        // These four toggles use the same windows, in the same order, as the keys passed for the
        // Windows menu in populateMenuBar.
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.GROUP_VIEWER_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(SharedUICache.SHARED_UI_KEY.HELP_TOOLBAR_ITEM));
        // Glue pushes anything added after it to the right end of the toolbar, such as the sales
        // channel drop list when addSalesChannelDropListIfApplicable adds one.
        toolbar.add(Box.createHorizontalGlue());
        addSalesChannelDropListIfApplicable(sharedUICache);
    }

    /**
     * Each time view properties are applied, this re-locks the sales channel drop list. It does
     * not read view itself.
     */
    @Override
    public void setViewProperties(View view)
    {
        lockDropDownToChannel();
    }

    /**
     * Does nothing while salesChannelDropDown is null. Otherwise it forces the carrier vendor and
     * disables the control, so the selection can't be changed from the toolbar.
     */
    private void lockDropDownToChannel()
    {
        if (salesChannelDropDown != null) {
            // The value is selected before the control is disabled, so the drop list shows carrier
            // by the time it goes grey.
            setSelectedSalesChannel(VendorIdentifier.carrier);
            salesChannelDropDown.setEnabled(false);
        }
    }

}
