/*
 * Assembles the menu bar, popup menu and toolbar for a view editor from prebuilt items held in a
 * SharedUICache. Construction creates the top-level menus and submenus once and stores them in
 * menuMap under SHARED_UI_KEY values. populateMenus then empties and refills each container in a
 * fixed order, so it can be called again without duplicating entries. Submenus are the same
 * menuMap instances that their parent menus hold, so filling one updates it wherever it is
 * attached. setViewProperties links the sales channel drop-down, when one exists, to the
 * permissions marker of the view being edited.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.CloseViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.NewSalamanderViewAction;
import com.callazo.green.builder.userinterface.graphical.menus.SharedUICache.SHARED_UI_KEY;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.MostRecentlyUsedListManager;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import javax.swing.Box;
import javax.swing.JButton;

import static com.callazo.green.builder.userinterface.graphical.menus.SharedUICache.SHARED_UI_KEY.*;

/**
 * Builds all the menu items for BACview.
 */
public class BacviewMenuFacility extends MenuFacility {

    /**
     * Each label key is paired with a mnemonic key, and initMap passes the toString() form of both
     * to InternationalizedMenu.
     */
    private final ResourceKey fileMenuResourceKey                                               = new ResourceKey("file-menu");
    private final ResourceKey fileMenuMnemonicResourceKey                                       = new ResourceKey("file-menu-mnemonic");

    private final ResourceKey editMenuResourceKey                                               = new ResourceKey("edit-menu");
    private final ResourceKey editMenuMnemonicResourceKey                                       = new ResourceKey("edit-menu-mnemonic");

    private final ResourceKey configureMenuResourceKey                                          = new ResourceKey("configure-menu");
    private final ResourceKey configureMenuMnemonicResourceKey                                  = new ResourceKey("configure-menu-mnemonic");

    /**
     * The preferences submenu has only a label key; initMap pairs it with the configure menu's
     * mnemonic key.
     */
    private final ResourceKey configurePreferencesMenuResourceKey                               = new ResourceKey("configure-preferences-menu");


    private final ResourceKey helpMenuResourceKey                                               = new ResourceKey("help-menu");
    private final ResourceKey helpMenuMnemonicResourceKey                                       = new ResourceKey("help-menu-mnemonic");

    private final ResourceKey importMenuResourceKey                                             = new ResourceKey("import-submenu");
    private final ResourceKey importMenuMnemonicResourceKey                                     = new ResourceKey("import-submenu-mnemonic");

    public BacviewMenuFacility(final ActionsDirector actions, final LanguageInfo languageInfo, Artist artist,
            MostRecentlyUsedListManager recentlyUsedListManager){
        super(artist, actions, recentlyUsedListManager);
        // initMap runs after super returns, so this class's field initializers have already set
        // the resource keys it reads.
        initMap(languageInfo);
    }

    @Override
    protected void initMap(LanguageInfo languageInfo){
        // Each menu object is created only here; the populate methods clear and refill it but
        // never replace it, so references held by the menu bar and by parent menus stay valid.
        menuMap.put(SHARED_UI_KEY.FILE_MENU, new InternationalizedMenu(languageInfo, fileMenuResourceKey.toString(),
                                        fileMenuMnemonicResourceKey.toString()));
        menuMap.put(SHARED_UI_KEY.EDIT_MENU, new InternationalizedMenu(languageInfo, editMenuResourceKey.toString(),
                                        editMenuMnemonicResourceKey.toString()));
        menuMap.put(SHARED_UI_KEY.CONFIGURE_MENU, new InternationalizedMenu(languageInfo, configureMenuResourceKey.toString(),
                                        configureMenuMnemonicResourceKey.toString()));
        menuMap.put(SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU, new InternationalizedMenu(languageInfo,
                                         configurePreferencesMenuResourceKey.toString(),
                                         configureMenuMnemonicResourceKey.toString()));
        menuMap.put(SHARED_UI_KEY.HELP_MENU, new InternationalizedMenu(languageInfo, helpMenuResourceKey.toString(),
                                         helpMenuMnemonicResourceKey.toString()));
                  menuMap.put(SHARED_UI_KEY.IMPORT_MENU, new InternationalizedMenu(languageInfo,
                                        importMenuResourceKey.toString(), importMenuMnemonicResourceKey.toString()));


        // The reopen submenu is created here but left empty; populateFileMenu fills it through
        // populateReopenViewSubMenu before adding it to the File menu.
        menuMap.put(SHARED_UI_KEY.REOPEN_VIEW_MENU, getReopenMenu(languageInfo));
    }

    /**
     * Populates all the menus with pre-built menu items in SharedUICache.
     */
    @Override
    public void populateMenus(SharedUICache sharedUICache){
        // The import submenu is filled before the File menu adds it. The menu bar is built after
        // the menus it holds, and the toolbar is built last.
        populateImportSubMenu(sharedUICache);
        populateFileMenu(sharedUICache);
        populateEditMenu(sharedUICache);
        populatePopupMenu(sharedUICache);
        populateConfigureMenu(sharedUICache);
        populateConfigurePreferencesSubMenu(sharedUICache);
        populateHelpMenu(sharedUICache);
        populateMenuBar(sharedUICache);
        populateToolBar(sharedUICache);
    }

    private void populateMenuBar(SharedUICache sharedUICache){
        // Clearing first means repeated calls rebuild the bar rather than append a second set of
        // menus.
        menuBar.removeAll();
        menuBar.add(menuMap.get(SHARED_UI_KEY.FILE_MENU));
        menuBar.add(menuMap.get(SHARED_UI_KEY.EDIT_MENU));
        menuBar.add(menuMap.get(SHARED_UI_KEY.CONFIGURE_MENU));
        menuBar.add(sharedUICache.getPluginMenu());
        // The Windows menu is given the three toggle keys for the tool, control and system
        // properties windows, which match the three toggle buttons that populateToolBar adds.
        menuBar.add(sharedUICache.getWindowsMenu(new SHARED_UI_KEY[]{TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM,
                        TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM, TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM}));
        menuBar.add(menuMap.get(SHARED_UI_KEY.HELP_MENU));
        // The glue takes up the spare width, which pushes the developer menu and the close button
        // to the right end, with a 10 pixel strut between them.
        menuBar.add(Box.createHorizontalGlue());
        menuBar.add(sharedUICache.getDeveloperMenu());
        menuBar.add(Box.createHorizontalStrut(10));

        // A new close button is built on every call and bound to CloseViewAction. The text is
        // cleared and the mnemonic is set to 0, so the button shows only the close icon and
        // carries no keyboard mnemonic from the action.
        closeButton = new JButton(actions.getAction(CloseViewAction.class));
        closeButton.setIcon(VbImage.IMAGE_CLOSE.getIcon());
        closeButton.setText(null);
        closeButton.setMnemonic(0);

        // reinitializeCloseButton runs before the button is added to the bar.
        reinitializeCloseButton();
        menuBar.add(closeButton);
    }

    private void populateFileMenu(SharedUICache sharedUICache) {
        // The reopen submenu is refilled first, so the instance added below already holds current
        // entries.
        populateReopenViewSubMenu(sharedUICache);
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.FILE_MENU);
        menu.removeAll();

        menu.add(sharedUICache.getMenuItem(NEW_VIEW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(OPEN_VIEW_MENU_ITEM));
        menu.add(menuMap.get(REOPEN_VIEW_MENU));
        menu.add(sharedUICache.getMenuItem(CLOSE_VIEW_MENU_ITEM));

        menu.add(sharedUICache.getMenuItem(SAVE_VIEW_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(SAVE_VIEW_AS_MENU_ITEM));
        menu.addSeparator();
        // The new Salamander view item appears only when NewSalamanderViewAction reports that the
        // equipment builder is available. Otherwise the import submenu follows the separator
        // directly.
        if(NewSalamanderViewAction.isEquipmentBuilderAvailable()) {
            menu.add(sharedUICache.getMenuItem(NEW_SALAMANDER_VIEW_MENU_ITEM));
        }
        menu.add(menuMap.get(SHARED_UI_KEY.IMPORT_MENU));
        menu.addSeparator();
        // The permissions item and its trailing separator are added together, so products without
        // permission editing get only one separator before Exit.
        if(CJProduct.doesSupportEditingPermissions()) {
            menu.add(sharedUICache.getMenuItem(FILE_PERMISSIONS_MENU_ITEM));
            menu.addSeparator();
        }
        menu.add(sharedUICache.getMenuItem(EXIT_APPLICATION_MENU_ITEM));

    }

    /**
     * Populate the import Sub-Menu.
     * @param sharedUICache The SharedUICache holding pre-built menu items.
     */ 
    private void populateImportSubMenu(SharedUICache sharedUICache){
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.IMPORT_MENU);
        menu.removeAll();
        // The import submenu is given the blank icon before its two import items are added.
        menu.setIcon(VbImage.BLANK.getIcon());
        menu.add(sharedUICache.getMenuItem(IMPORT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(IMPORT_BACVIEW_HTML_MENU_ITEM));
    }

    /**
     * Populate the Edit Menu.
     * @param sharedUICache The SharedUICache holding pre-built menu items.
     */ 
    private void populateEditMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.EDIT_MENU);
        menu.removeAll();

        menu.add(sharedUICache.getMenuItem(UNDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(REDO_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(CUT_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(COPY_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(PASTE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(SET_OBJECT_NAME_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(DELETE_MENU_ITEM));
        menu.addSeparator();
        // The conditional show/hide item sits alone after its own separator at the end of the Edit
        // menu.
        menu.add(sharedUICache.getMenuItem(BACVIEW_CONDITIONAL_SHOW_HIDE_MENU_ITEM));
    }

    /**
     * Populate the Popup Menu.
     *  @param sharedUICache The SharedUICache holding pre-built menu items.
     */
    private void populatePopupMenu(SharedUICache sharedUICache) {
        // The popup uses separate context item keys instead of the Edit menu items, since a Swing
        // component can belong to only one container at a time.
        popupMenu.removeAll();
        popupMenu.add(sharedUICache.getMenuItem(CUT_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(COPY_CONTEXT_ITEM));
        popupMenu.add(sharedUICache.getMenuItem(PASTE_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(SET_OBJECT_NAME_CONTEXT_ITEM));
        popupMenu.addSeparator();
        popupMenu.add(sharedUICache.getMenuItem(DELETE_CONTEXT_ITEM));
    }

    /**
     * Populate the Configure (View) Menu.
     * @param sharedUICache The SharedUICache holding the pre-built menu items
     */
    private void populateConfigureMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.CONFIGURE_MENU);
        menu.removeAll();
        
        menu.add(sharedUICache.getMenuItem(VIEW_PROPERTIES_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(VIEW_BACKGROUND_COLOR_MENU_ITEM));
        // The preferences submenu is added here while still holding its old contents.
        // populateMenus refills the same instance right after this method returns.
        menu.add(menuMap.get(SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU));
    }

    private void populateConfigurePreferencesSubMenu(SharedUICache sharedUICache) {
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU);
        menu.removeAll();

        menu.add(sharedUICache.getMenuItem(GRAPHICS_MENU_ITEM));
        menu.add(sharedUICache.getMenuItem(APPLICATION_MENU_ITEM));

    }

    private void populateHelpMenu(SharedUICache sharedUICache){
        InternationalizedMenu menu = menuMap.get(SHARED_UI_KEY.HELP_MENU);
        menu.removeAll();
        // The cached item is cast to InternationalizedMenuItem so that its action can be checked.
        // Tip of the Day is added only when that action is enabled at the moment the menu is
        // rebuilt.
        InternationalizedMenuItem tipMenuItem = (InternationalizedMenuItem)sharedUICache
                        .getMenuItem(SharedUICache.SHARED_UI_KEY.TIP_OF_THE_DAY_MENU_ITEM);
        if(tipMenuItem.getAction().isEnabled()){
            menu.add(tipMenuItem);
        }
        menu.add(sharedUICache.getMenuItem(HELP_MENU_ITEM));
        menu.addSeparator();
        // Apply Update is set apart by separators from Help above and from About below.
        menu.add(sharedUICache.getMenuItem(APPLY_UPDATE_MENU_ITEM));
        menu.addSeparator();
        menu.add(sharedUICache.getMenuItem(ABOUT_MENU_ITEM));
    }

    /**
     * The toolbar is cleared and refilled with toolbar-specific item keys, with flat separators
     * between groups.
     */
    private void populateToolBar(SharedUICache sharedUICache) {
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
        toolbar.add(sharedUICache.getToolbarItem(BACVIEW_SHOW_HIDE_CONDITIONAL_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.add(sharedUICache.getToolbarItem(TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM));
        toolbar.addFlatSeparator();
        toolbar.add(sharedUICache.getToolbarItem(HELP_TOOLBAR_ITEM));
        // The glue pushes anything added after it, such as the sales channel drop-down, to the
        // right end of the toolbar.
        toolbar.add(Box.createHorizontalGlue());
        // Whether the drop-down is added is decided inside addSalesChannelDropListIfApplicable.
        addSalesChannelDropListIfApplicable(sharedUICache);
    }

    /**
     * Sets the View's properties to be updated based on the permissions of the current view.
     * @param view View whose permissions are applied to the currently open view.
     */ 
    @Override 
    public void setViewProperties(View view) {
        // All view-dependent state handled here is the sales channel drop-down, so this only
        // delegates.
        unlockChannelDropDownAndSetValue(view);
    }

    /**
     * Unlocks the channel drop-down menu, if that's supported in the product and loads it's value
     * based on the markers in the view. 
     * 
     * @param view current view being operated on.
     */
    private void unlockChannelDropDownAndSetValue(View view){
        // salesChannelDropDown stays null when no drop-down was created. In that case the view's
        // marker is not read at all.
        if (salesChannelDropDown != null) {
            Marker marker = view.getPermissionsMarker();
            SupportedVendors vendors = marker.getSupportedVendors();
            // The drop-down is enabled only when Manager.isFileForSuperSet accepts the view's
            // marker. The selected channel is still set from the marker's supported vendors when
            // it is disabled, so a locked drop-down shows the file's value.
            boolean shouldEnable = Manager.isFileForSuperSet(marker);
            salesChannelDropDown.setEnabled(shouldEnable);
            this.setSelectedSalesChannel(vendors);
        }
    }
    

}
