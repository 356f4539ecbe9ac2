/*
 * Builds, once at construction, the Swing menu items, context-menu items and toolbar controls that
 * the editor's menus share, and hands them out by enum key. The constructor stores its
 * collaborators and then runs the create methods. Each create method asks the actions director for
 * an action by class, wraps it in an internationalized menu item or button, and stores the result
 * in one of two hash maps: one for menu and context items, one for toolbar controls. Callers fetch
 * components by key through getMenuItem or getToolbarItem, which throw when nothing is stored, or
 * through getConditionalToolbarItem, which returns null instead. The cache also keeps the undo and
 * redo drop-down buttons and the plugin, developer and window menus. When the license allows, it
 * adds a sales-channel combo box whose list changes with its enabled state.
 */
package com.callazo.green.builder.userinterface.graphical.menus;

import com.callazo.green.builder.common.TipOfTheDayAction;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.SharedSettings;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.Artist;
import com.callazo.green.builder.userinterface.graphical.DeveloperMode;
import com.callazo.green.builder.userinterface.graphical.UndoRedoButton;
import com.callazo.green.builder.userinterface.graphical.WindowMenuFacility;
import com.callazo.green.builder.userinterface.graphical.actions.AboutAction;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.AddonLinkAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignBottomAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignLeftAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignRightAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignTopAction;
import com.callazo.green.builder.userinterface.graphical.actions.ApplyUpdateAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterVerticalAction;
import com.callazo.green.builder.userinterface.graphical.actions.ClearReopenViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.CloseViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.ConfigureApplicationPreferencesAction;
import com.callazo.green.builder.userinterface.graphical.actions.ConfigurePreferencesAction;
import com.callazo.green.builder.userinterface.graphical.actions.ConfigureViewPreferencesAction;
import com.callazo.green.builder.userinterface.graphical.actions.CopyAction;
import com.callazo.green.builder.userinterface.graphical.actions.CutAction;
import com.callazo.green.builder.userinterface.graphical.actions.DeleteAction;
import com.callazo.green.builder.userinterface.graphical.actions.DeselectAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.EditConditionalAction;
import com.callazo.green.builder.userinterface.graphical.actions.EditEnablerConditionalAction;
import com.callazo.green.builder.userinterface.graphical.actions.EditLinkAction;
import com.callazo.green.builder.userinterface.graphical.actions.EditStyleAction;
import com.callazo.green.builder.userinterface.graphical.actions.EditVariableColorAction;
import com.callazo.green.builder.userinterface.graphical.actions.ExitApplicationAction;
import com.callazo.green.builder.userinterface.graphical.actions.ExportImageFromControlAction;
import com.callazo.green.builder.userinterface.graphical.actions.FilePermissionsAction;
import com.callazo.green.builder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.green.builder.userinterface.graphical.actions.GroupEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.GroupViewerToggleAction;
import com.callazo.green.builder.userinterface.graphical.actions.HelpAction;
import com.callazo.green.builder.userinterface.graphical.actions.ImportBacviewHtmlAction;
import com.callazo.green.builder.userinterface.graphical.actions.ImportFrontpageJSPAction;
import com.callazo.green.builder.userinterface.graphical.actions.LockEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveEntityAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToLayerAction;
import com.callazo.green.builder.userinterface.graphical.actions.NewSalamanderViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.NewViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.OpenViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.RedoAction;
import com.callazo.green.builder.userinterface.graphical.actions.SaveViewAction;
import com.callazo.green.builder.userinterface.graphical.actions.SaveViewAsAction;
import com.callazo.green.builder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetExpressionAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetObjectNameAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetSalesChannelAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenVerticalAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleControlPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleSystemWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.ToggleToolPropertiesWindowAction;
import com.callazo.green.builder.userinterface.graphical.actions.UndoAction;
import com.callazo.green.builder.userinterface.graphical.actions.UngroupEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.UnlockAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.UnlockEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.ViewBackgroundColorAction;
import com.callazo.green.builder.userinterface.graphical.actions.ViewPropertiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.bacview.BacviewShowHideConditionalAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteAction;
import com.callazo.green.builder.userinterface.graphical.plugin.ViewBuilderPluginLord;
import com.callazo.green.common.Feature;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.ui.DropDownButton2;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveLanguageActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.SetActiveThemeActuator;
import com.callazo.viewbuilder.touchview.userinterface.ActiveLanguageComboBox;
import com.callazo.viewbuilder.touchview.userinterface.ActiveThemeComboBox;
import com.callazo.viewbuilder.touchview.userinterface.action.TouchView4To5InchUpgradeAction;
import com.callazo.viewbuilder.touchview.userinterface.action.UnifyWidthAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignBottomAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignCenterAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignLeftAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignMiddleAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignRightAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableCellAlignTopAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteColumnAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteRowAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableInsertColumnAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableInsertRowAction;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.HashMap;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.ListCellRenderer;

/**
 * The two maps are filled only while the constructor runs, and no method removes or replaces
 * entries afterwards. Repeated lookups of a key therefore return the same component object, and
 * anything a caller does to that object, such as adding it to a menu, is seen by every other
 * caller of the same key.
 */
public class SharedUICache {
    /**
     * Menu-bar, context and table-context items share this map, so their keys must differ, because
     * a second put under one key replaces the first. A value can be null when createMenuItem
     * rejects an action, and getMenuItem treats a null value exactly like a missing key.
     */
    private HashMap<SHARED_UI_KEY, Component> menuItemsMap = new HashMap<SHARED_UI_KEY, Component>();
    /**
     * Holds toolbar controls by key: plain buttons, the undo and redo components, toggle buttons
     * supplied by the window actions, the language and theme combos and, only under the license
     * condition, the sales-channel combo.
     */
    private HashMap<SHARED_UI_KEY, Component> toolbarItemMap = new HashMap<SHARED_UI_KEY, Component>();
    /**
     * Assigned by createWindowMenu during construction, and getWindowsMenu dereferences it on
     * every call.
     */
    private WindowMenuFacility windowsMenuFacility;
    /**
     * The button objects are kept here so callers can reach them directly, while the toolbar map
     * holds only the components they return from getComponent.
     */
    private UndoRedoButton.UndoButton undoDropDownButton;
    private UndoRedoButton.RedoButton redoDropDownButton;
    /**
     * These fields are assigned at the top of the constructor because the create methods read them
     * from the fields rather than receiving them as parameters.
     */
    private ActionsDirector actionsDirector;
    private ViewDirector viewDirector;
    private SharedSettings sharedSettings;
    /**
     * Its parent is cast to Frame when the undo and redo buttons are built, so the builder must
     * already have a Frame parent, or a null one, when this cache is constructed.
     */
    private BuilderUI builder;
    /**
     * Taken unchanged from the plugin lord, because this class does not build or fill the plugin
     * menu.
     */
    private InternationalizedMenu pluginMenu;
    /**
     * Built during construction, and its visibility is set from developer mode at that moment and
     * not updated anywhere else in this class.
     */
    private InternationalizedMenu developerMenu;

    /**
     * Set only when the sales-channel combo is created, where it becomes the combo's action, and
     * it stays null when the license condition fails.
     */
    protected SetSalesChannelAction setSalesChannelAction;

    /**
     * Keys for both maps. An action that appears in the menu bar, the context menu and the table
     * context menu has a separate key for each place. A Swing component can sit in only one
     * container at a time, so each placement needs its own item object. A key with nothing stored
     * makes getMenuItem and getToolbarItem throw.
     */
    public enum SHARED_UI_KEY {

        // TOP LEVEL MENUS
        FILE_MENU,
        EDIT_MENU,
        ALIGN_EDIT_MENU,
        ARRANGE_EDIT_MENU,
        ALIGN_CONTEXT_MENU,
        TABLE_CONTEXT_MENU,
        ARRANGE_CONTEXT_MENU,
        CONFIGURE_MENU,
        CONFIGURE_PREFERENCES_MENU,
        HELP_MENU,
        IMPORT_MENU,
        REOPEN_VIEW_MENU,
        /**
         * The item stored under this key has the localized application title appended to its text
         * in createMenuItems.
         */
        ABOUT_MENU_ITEM,

        // ALIGN MENU ITEMS
        ALIGN_BOTTOM_MENU_ITEM,
        ALIGN_LEFT_MENU_ITEM,
        ALIGN_RIGHT_MENU_ITEM,
        ALIGN_TOP_MENU_ITEM,

        // APPLICATION MENU ITEM
        APPLICATION_MENU_ITEM,

        // APPLY UPDATE ITEM
        APPLY_UPDATE_MENU_ITEM,

        // CENTER MENU ITEMS
        CENTER_HORIZONTAL_MENU_ITEM,
        CENTER_VERTICAL_MENU_ITEM,

        // CLOSE VIEW MENU ITEM
        CLOSE_VIEW_MENU_ITEM,

        // CONFIGURE PREFERENCES MENU ITEMS
        CONFIGURE_PREFERENCES_MENU_ITEM,

        /**
         * These are the menu-bar copy and cut items. The context and table-context lists each hold
         * their own item objects for the same actions under other keys.
         */
        COPY_MENU_ITEM,
        CUT_MENU_ITEM,

        // DELETE MENU ITEM
        DELETE_MENU_ITEM,

        // DESELECT ALL MENU ITEM
        DESELECT_ALL_MENU_ITEM,

        // EDIT CONDITIONALS MENU ITEMS
        EDIT_CONDITIONAL_MENU_ITEM,
        EDIT_ENABLER_CONDITIONAL_MENU_ITEM,
        EDIT_LINK_MENU_ITEM,
        EDIT_SYLE_MENU_ITEM,
        ADD_ON_LINK_MENU_ITEM,
        EDIT_VARIABLE_COLOR_MENU_ITEM,
        /**
         * This is the menu key for the action whose toolbar key is
         * BACVIEW_SHOW_HIDE_CONDITIONAL_TOOLBAR_ITEM, and the word order differs between the two
         * keys.
         */
        BACVIEW_CONDITIONAL_SHOW_HIDE_MENU_ITEM,

        // EXIT APPLICATION MENU ITEM
        EXIT_APPLICATION_MENU_ITEM,

        // FIND REPLACE MENU ITEM
        FIND_REPLACE_MENU_ITEM,

        // GRAPHICS MENU ITEM
        GRAPHICS_MENU_ITEM,

        // GROUP ENTITIES MENU ITEM
        GROUP_ENTITIES_MENU_ITEM,

        // HELP MENU ITEM
        HELP_MENU_ITEM,

        // IMPORT MENU ITEM
        IMPORT_MENU_ITEM,
        IMPORT_BACVIEW_HTML_MENU_ITEM,

        // LOCK ENTITIES MENU ITEM
        LOCK_ENTITIES_MENU_ITEM,

        // MOVE MENU ITEM
        MOVE_BACKWARD_MENU_ITEM,
        MOVE_ENTITY_MENU_ITEM,
        MOVE_FORWARD_MENU_ITEM,
        MOVE_TO_BACK_MENU_ITEM,
        MOVE_TO_FRONT_MENU_ITEM,

        // NEW SALAMANDER VIEW MENU ITEM
        NEW_SALAMANDER_VIEW_MENU_ITEM,

        // NEW VIEW MENU ITEM
        NEW_VIEW_MENU_ITEM,

        // FILE PERMISSIONS ITEM
        FILE_PERMISSIONS_MENU_ITEM,

        // OPEN VIEW MENU ITEM
        OPEN_VIEW_MENU_ITEM,

        // PASTE MENU ITEM
        PASTE_MENU_ITEM,

        // REDO MENU ITEM
        REDO_MENU_ITEM,

        // SAVE MENU ITEM
        SAVE_VIEW_MENU_ITEM,

        // SAVE VIEW AS MENU ITEM
        SAVE_VIEW_AS_MENU_ITEM,

        // SET EXPRESSION MENU ITEM
        SET_EXPRESSION_MENU_ITEM,

        // SET OBJECT NAME MENU ITEM
        SET_OBJECT_NAME_MENU_ITEM,

        // SELECT ALL MENU ITEM
        SELECT_ALL_MENU_ITEM,

        // SPACE EVENLY BETWEEN MENU ITEM
        SPACE_EVENLY_BETWEEN_HORIZONTAL_MENU_ITEM,
        SPACE_EVENLY_BETWEEN_VERTICAL_MENU_ITEM,

        // TIP OF THE DAY MENU ITEM
        TIP_OF_THE_DAY_MENU_ITEM,

        /**
         * The window-toggle menu items are built from the same actions whose getButton supplies
         * the matching toolbar toggles. Keys like these are what getWindowsMenu expects to
         * receive.
         */
        GROUP_VIEWER_WINDOW_MENU_ITEM,
        TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM,
        TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM,
        TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM,

        // UNDO MENU ITEM
        UNDO_MENU_ITEM,

        // UNGROUP ENTITIES MENU ITEM
        UNGROUP_ENTITIES_MENU_ITEM,

        // UNIFY WIDTH MENU ITEM
        UNIFY_WIDTH_MENU_ITEM,

        // UNLOCK ENTITIES MENU ITEM
        UNLOCK_ALL_ENTITIES_MENU_ITEM,
        UNLOCK_ENTITIES_MENU_ITEM,

        // UPGRADE 4 TO 5 INCH DISPLAY
        UPGRADE_4TO5_INCH_TOUCHVIEW_DISPLAY_MENU_ITEM,

        // VIEW PROPERTIES MENU ITEM
        VIEW_PROPERTIES_MENU_ITEM,
        VIEW_BACKGROUND_COLOR_MENU_ITEM,

        // MOVE TO LAYER MENU ITEM
        MOVE_TO_LAYER_MENU_ITEM,

        // CLEAR REOPEN VIEW MENU ITEM
        CLEAR_REOPEN_VIEW_MENU_ITEM,

        // CONTEXT MENUS
        ALIGN_BOTTOM_CONTEXT_ITEM,
        /**
         * Filled by createContextItems from the same actions as the menu-bar keys, with a separate
         * item object for each key.
         */
        ALIGN_LEFT_CONTEXT_ITEM,
        ALIGN_RIGHT_CONTEXT_ITEM,
        ALIGN_TOP_CONTEXT_ITEM,

        CENTER_HORIZONTAL_CONTEXT_ITEM,
        CENTER_VERTICAL_CONTEXT_ITEM,

        COPY_CONTEXT_ITEM,
        CUT_CONTEXT_ITEM,
        DELETE_CONTEXT_ITEM,

        EDIT_CONDITIONAL_CONTEXT_ITEM,
        EDIT_ENABLER_CONDITIONAL_CONTEXT_ITEM,
        EDIT_LINK_CONTEXT_ITEM,
        EDIT_SYLE_CONTEXT_ITEM,
        EDIT_VARIABLE_COLOR_CONTEXT_ITEM,

        GROUP_ENTITIES_CONTEXT_ITEM,

        LOCK_ENTITIES_CONTEXT_ITEM,

        MOVE_BACKWARD_CONTEXT_ITEM,
        MOVE_ENTITY_CONTEXT_ITEM,
        MOVE_FORWARD_CONTEXT_ITEM,
        MOVE_TO_BACK_CONTEXT_ITEM,
        MOVE_TO_FRONT_CONTEXT_ITEM,
        MOVE_TO_LAYER_CONTEXT_ITEM,

        PASTE_CONTEXT_ITEM,
        SET_EXPRESSION_CONTEXT_ITEM,
        SET_OBJECT_NAME_CONTEXT_ITEM,

        SPACE_EVENLY_BETWEEN_HORIZONTAL_CONTEXT_ITEM,
        SPACE_EVENLY_BETWEEN_VERTICAL_CONTEXT_ITEM,

        UNGROUP_ENTITIES_CONTEXT_ITEM,

        UNIFY_WIDTH_CONTEXT_ITEM,

        UNLOCK_ALL_ENTITIES_CONTEXT_ITEM,
        UNLOCK_ENTITIES_CONTEXT_ITEM,

        // TOOLBAR ITEMS
        //Cache key Naming Convention
        //
        //<object_action>_toolbar_item
        //
        //Make the name accurate to the action of the items stored in accordance with naming convention shown
        //
        //For example:
        //
        //      toolbar button object to be stored is a copy button
        //
        //      Format shall be.
        //
        //      copy_toolbar_item
        //
        //      Keep the name consistent and ensure it is same object as JButton or DropdownButton2 object


        //COPY
        COPY_TOOLBAR_ITEM,

        //CUT
        CUT_TOOLBAR_ITEM,

        //DELETE
        DELETE_TOOLBAR_ITEM,

        //BACVIEW SHOW HIDE
        BACVIEW_SHOW_HIDE_CONDITIONAL_TOOLBAR_ITEM,

        //EDIT CONDITIONAL
        EDIT_CONDITIONAL_TOOLBAR_ITEM,

        //EDIT ENABLER CONDITIONAL
        EDIT_ENABLER_CONDITIONAL_TOOLBAR_ITEM,

        //EDIT LINK
        EDIT_LINK_TOOLBAR_ITEM,

        //EDIT STYLE
        EDIT_SYLE_TOOLBAR_ITEM,

        //EDIT VARIABLE COLOR
        EDIT_VARIABLE_COLOR_TOOLBAR_ITEM,

        //HELP
        HELP_TOOLBAR_ITEM,

        //NEW VIEW
        NEW_VIEW_TOOLBAR_ITEM,

        //OPEN VIEW
        OPEN_VIEW_TOOLBAR_ITEM,

        //PASTE
        PASTE_TOOLBAR_ITEM,

        //REDO
        REDO_TOOLBAR_ITEM,

        //SAVE VIEW
        SAVE_VIEW_TOOLBAR_ITEM,

        // GROUP VIEWER WINDOWS
        GROUP_VIEWER_WINDOW_TOOLBAR_ITEM,

        //TOGGLE CONTROL PROPERTIES WINDOW
        TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM,

        //TOGGLE SYSTEM PROPERTIES WINDOW
        TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM,

        //TOGGLE TOOL PROPERTIES WINDOW
        TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM,

        //UNDO
        UNDO_TOOLBAR_ITEM,

        //Salescombo box
        SALES_CHANNEL_DROPDOWN,


        // TOUCHVIEW METHODS
        CURRENT_LANGUAGE_TOOLBAR_ITEM,

        /**
         * The language and theme combos stored under these keys are registered with the view
         * director as view and view-modified observers when they are built.
         */
        CURRENT_THEME_TOOLBAR_ITEM,

        /**
         * The table-context keys are filled by createTouchViewTableContextItems. They reuse the
         * generic cut, copy, paste, delete, expression and lock actions as new item objects.
         */
        TABLE_COPY_CONTEXT_ITEM,

        TABLE_CUT_CONTEXT_ITEM,

        TABLE_PASTE_CONTEXT_ITEM,

        TABLE_DELETE_CONTEXT_ITEM,

        TABLE_SET_EXPRESSION_CONTEXT_ITEM,

        TABLE_LOCK_ENTITIES_CONTEXT_ITEM,

        TABLE_UNLOCK_ALL_ENTITIES_CONTEXT_ITEM,

        TABLE_UNLOCK_ENTITIES_CONTEXT_ITEM,

        /**
         * Despite the MENU_ITEM suffix, the table-cell, row and column keys are filled in the
         * table-context pass and live in the menu-item map.
         */
        TABLE_CELL_ALIGN_LEFT_MENU_ITEM,

        TABLE_CELL_ALIGN_CENTER_MENU_ITEM,

        TABLE_CELL_ALIGN_RIGHT_MENU_ITEM,

        TABLE_CELL_ALIGN_TOP_MENU_ITEM,

        TABLE_CELL_ALIGN_MIDDLE_MENU_ITEM,

        TABLE_CELL_ALIGN_BOTTOM_MENU_ITEM,

        TABLE_CELL_UNIFY_WIDTH_MENU_ITEM,

        TABLE_INSERT_ROW_MENU_ITEM,

        TABLE_DELETE_ROW_MENU_ITEM,

        TABLE_INSERT_COLUMN_MENU_ITEM,

        TABLE_DELETE_COLUMN_MENU_ITEM,

        /**
         * Stored in the menu-item map by createContextItems rather than by createMenuItems, and
         * fetched with getMenuItem.
         */
        EXPORT_IMAGE_FROM_CONTROL_MENU_ITEM,

        BRING_HOTSPOTS_TO_FRONT_MENU_ITEM

    }

    /**
     * Order matters here. The fields are assigned before any create call because those methods
     * read actionsDirector, viewDirector, builder and sharedSettings from fields. Menu items,
     * toolbar controls, context items, table-context items and the window facility are then built
     * in turn, and the developer menu comes last. An exception in any step, such as a failed cast
     * of the builder's parent to Frame, aborts construction, leaving no usable cache.
     */
    public SharedUICache(BuilderUI builder,
                         ActuatorsDirector actuatorsDirector,
                         ActionsDirector actionsDirector,
                         ViewDirector viewDirector,
                         ViewLibrarian viewLibrarian,
                         ModificationObservable modificationObservable,
                         Artist artist,
                         LanguageInfo languageInfo,
                         ViewBuilderPluginLord pluginLord,
                         SharedSettings sharedSettings) {
        this.builder = builder;
        this.actionsDirector = actionsDirector;
        this.viewDirector = viewDirector;
        this.sharedSettings = sharedSettings;

        createMenuItems(languageInfo);
        // Besides filling the toolbar map, this step creates the undo and redo button objects and
        // stores them in their fields, which the two public getters then return.
        createToolbarButtons(languageInfo, actuatorsDirector);
        createContextItems(languageInfo);
        createTouchViewTableContextItems(languageInfo);
        // This must run before getWindowsMenu can be used, since that method calls the facility
        // without a null check.
        createWindowMenu(actuatorsDirector, modificationObservable, languageInfo);

        // The plugin menu is only referenced here, and getPluginMenu returns this same object.
        pluginMenu = pluginLord.getMenu();

        // Reads the viewDirector and sharedSettings fields set at the top of the constructor, so
        // it depends on those assignments having run.
        createDeveloperMenu(languageInfo, actionsDirector, artist, viewLibrarian);
    }

    /**
     * Set during construction by createToolbarButtons. This returns the button object itself,
     * whereas the toolbar map under UNDO_TOOLBAR_ITEM holds only its component.
     */
    public UndoRedoButton.UndoButton getUndoDropDownButton() {
        return undoDropDownButton;
    }

    /**
     * Set during construction alongside the undo button. The toolbar map under REDO_TOOLBAR_ITEM
     * holds only this button's component.
     */
    public UndoRedoButton.RedoButton getRedoDropDownButton() {
        return redoDropDownButton;
    }

    public InternationalizedMenu getPluginMenu() {
        return pluginMenu;
    }

    public InternationalizedMenu getDeveloperMenu() {
        return developerMenu;
    }

    /**
     * Looks up each key through getMenuItem, so a key with no stored item throws a
     * RuntimeException, and an item that is not a JMenuItem throws a ClassCastException. The array
     * keeps the order of the keys. For example, {GROUP_VIEWER_WINDOW_MENU_ITEM,
     * TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM} gives a two-element array with the group viewer
     * item first. An empty key array passes an empty array. The items are handed to the facility
     * on every call before its menu is returned.
     */
    public InternationalizedMenu getWindowsMenu(SHARED_UI_KEY[] keys) {
        JMenuItem[] items = new JMenuItem[keys.length];
        int index = 0;
        for (SHARED_UI_KEY key : keys) {
            // These are the cached item objects themselves, not copies, so the window menu shares
            // them with any other caller of the same keys.
            items[index] = (JMenuItem) getMenuItem(key);
            index++;
        }
        windowsMenuFacility.setToggleWindowMenuItems(items);
        return windowsMenuFacility.getMenu();
    }

    /**
     * Only builds the facility. Its toggle items arrive later, each time getWindowsMenu is called.
     */
    private void createWindowMenu(ActuatorsDirector actuatorsDirector,
                                  ModificationObservable modificationObservable,
                                  LanguageInfo lookup) {
        windowsMenuFacility = new WindowMenuFacility(actuatorsDirector, viewDirector, modificationObservable, lookup);
    }

    /**
     * The developer menu is always built, whatever the developer mode. The mode only decides
     * whether it starts visible, so the menu object exists for callers in both cases.
     */
    private void createDeveloperMenu(LanguageInfo languageInfo,
                                     ActionsDirector actions,
                                     Artist artist,
                                     ViewLibrarian viewLibrarian) {
        developerMenu = new DeveloperMenu(languageInfo, actions, artist, viewLibrarian, viewDirector, sharedSettings);
        developerMenu.setVisible(DeveloperMode.singleton().isDeveloperModeEnabled());
    }

    /**
     * Each step fetches an action by class, wraps it in a new menu item and stores it under its
     * menu-bar key. If the director returns something that is not an
     * InternationalizedAbstractAction, createMenuItem gives null and null is stored, which
     * getMenuItem later reports as not found. Every key in this method is distinct, so no step
     * overwrites another.
     */
    private void createMenuItems(LanguageInfo languageInfo) {

        InternationalizedMenuItem menuItem;

        //  NEW VIEW
        menuItem = createMenuItem(actionsDirector.getAction(NewViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.NEW_VIEW_MENU_ITEM);

        //  OPEN VIEW
        menuItem = createMenuItem(actionsDirector.getAction(OpenViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.OPEN_VIEW_MENU_ITEM);

        //  CLEAR REOPEN VIEW
        menuItem = createMenuItem(actionsDirector.getAction(ClearReopenViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CLEAR_REOPEN_VIEW_MENU_ITEM);

        //  CLOSE VIEW
        menuItem = createMenuItem(actionsDirector.getAction(CloseViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CLOSE_VIEW_MENU_ITEM);

        //  SAVE VIEW
        menuItem = createMenuItem(actionsDirector.getAction(SaveViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SAVE_VIEW_MENU_ITEM);

        //  SAVE VIEW AS
        menuItem = createMenuItem(actionsDirector.getAction(SaveViewAsAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SAVE_VIEW_AS_MENU_ITEM);

        //  NEW SALAMANDER VIEW
        menuItem = createMenuItem(actionsDirector.getAction(NewSalamanderViewAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.NEW_SALAMANDER_VIEW_MENU_ITEM);

        //  EXIT APPLICATION
        menuItem = createMenuItem(actionsDirector.getAction(ExitApplicationAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EXIT_APPLICATION_MENU_ITEM);

        //  FILE PERMISSIONS
        menuItem = createMenuItem(actionsDirector.getAction(FilePermissionsAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.FILE_PERMISSIONS_MENU_ITEM);

        //  IMPORT JSP
        menuItem = createMenuItem(actionsDirector.getAction(ImportFrontpageJSPAction.class), languageInfo);
        // The front-page JSP import item is stored under IMPORT_MENU_ITEM, while the HTML import
        // has its own key below.
        cacheMenuItem(menuItem, SHARED_UI_KEY.IMPORT_MENU_ITEM);

        //  IMPORT BacView HTML
        menuItem = createMenuItem(actionsDirector.getAction(ImportBacviewHtmlAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.IMPORT_BACVIEW_HTML_MENU_ITEM);

        // Touchview 4 to 5 inch display upgrade
        menuItem = createMenuItem(actionsDirector.getAction(TouchView4To5InchUpgradeAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UPGRADE_4TO5_INCH_TOUCHVIEW_DISPLAY_MENU_ITEM);

        //  UNDO UNDOACTION
        menuItem = createMenuItem(actionsDirector.getAction(UndoAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNDO_MENU_ITEM);

        //  REDO ACTION
        menuItem = createMenuItem(actionsDirector.getAction(RedoAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.REDO_MENU_ITEM);

        //  Cut ACTION
        menuItem = createMenuItem(actionsDirector.getAction(CutAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CUT_MENU_ITEM);

        //  Copy ACTION
        menuItem = createMenuItem(actionsDirector.getAction(CopyAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.COPY_MENU_ITEM);

        //  PASTE ACTION
        menuItem = createMenuItem(actionsDirector.getAction(PasteAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.PASTE_MENU_ITEM);

        //  SET EXPRESSION
        menuItem = createMenuItem(actionsDirector.getAction(SetExpressionAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SET_EXPRESSION_MENU_ITEM);

        //  SET OBJECT NAME
        menuItem = createMenuItem(actionsDirector.getAction(SetObjectNameAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SET_OBJECT_NAME_MENU_ITEM);

        //  SELECT ALL
        menuItem = createMenuItem(actionsDirector.getAction(SelectAllAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SELECT_ALL_MENU_ITEM);

        //  DESELECT ALL
        menuItem = createMenuItem(actionsDirector.getAction(DeselectAllAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.DESELECT_ALL_MENU_ITEM);

        //  DELETE ENTITY
        menuItem = createMenuItem(actionsDirector.getAction(DeleteAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.DELETE_MENU_ITEM);

        // EDIT CONDITIONS
        menuItem = createMenuItem(actionsDirector.getAction(EditConditionalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_CONDITIONAL_MENU_ITEM);

        // EDIT ENABLER CONDITIONAL
        menuItem = createMenuItem(actionsDirector.getAction(EditEnablerConditionalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_MENU_ITEM);

        // EDIT VARIABLE COLOR
        menuItem = createMenuItem(actionsDirector.getAction(EditVariableColorAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_VARIABLE_COLOR_MENU_ITEM);

        // EDIT LINK
        menuItem = createMenuItem(actionsDirector.getAction(EditLinkAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_LINK_MENU_ITEM);

        // BACVIEW CONDITIONAL SHOW HIDE
        menuItem = createMenuItem(actionsDirector.getAction(BacviewShowHideConditionalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.BACVIEW_CONDITIONAL_SHOW_HIDE_MENU_ITEM);

        // EDIT STYLE
        menuItem = createMenuItem(actionsDirector.getAction(EditStyleAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_SYLE_MENU_ITEM);

        //  ADD-ON LINK
        menuItem = createMenuItem(actionsDirector.getAction(AddonLinkAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ADD_ON_LINK_MENU_ITEM);

        //  LOCK ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(LockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.LOCK_ENTITIES_MENU_ITEM);

        //  UNLOCK ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UnlockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNLOCK_ENTITIES_MENU_ITEM);

        //  UNLOCK ALL ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UnlockAllAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNLOCK_ALL_ENTITIES_MENU_ITEM);

        //  GROUP ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(GroupEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.GROUP_ENTITIES_MENU_ITEM);

        //  UNGROUP ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UngroupEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNGROUP_ENTITIES_MENU_ITEM);

        //  ALIGN LEFT ACTION
        menuItem = createMenuItem(actionsDirector.getAction(AlignLeftAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_LEFT_MENU_ITEM);

        //  ALIGN CENTER HORIZONTAL ACTION
        menuItem = createMenuItem(actionsDirector.getAction(CenterHorizontalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CENTER_HORIZONTAL_MENU_ITEM);

        //  ALIGN RIGHT ACTION
        menuItem = createMenuItem(actionsDirector.getAction(AlignRightAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_RIGHT_MENU_ITEM);

        //  ALIGN TOP ACTION
        menuItem = createMenuItem(actionsDirector.getAction(AlignTopAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_TOP_MENU_ITEM);

        //  ALIGN VERTICAL CENTER ACTION
        menuItem = createMenuItem(actionsDirector.getAction(CenterVerticalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CENTER_VERTICAL_MENU_ITEM);

        //  ALIGN BOTTOM ACTION
        menuItem = createMenuItem(actionsDirector.getAction(AlignBottomAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_BOTTOM_MENU_ITEM);

        //  SPACE EVENLY BETWEEN HORIZONTAL ACTION
        menuItem = createMenuItem(actionsDirector.getAction(SpaceEvenlyBetweenHorizontalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_MENU_ITEM);

        //  SPACE EVENLY BETWEEN VERTICAL ACTION
        menuItem = createMenuItem(actionsDirector.getAction(SpaceEvenlyBetweenVerticalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_MENU_ITEM);

        //  UNIFY WIDTH ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UnifyWidthAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNIFY_WIDTH_MENU_ITEM);

        //  MOVE TO FRONT ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveToFrontAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_FRONT_MENU_ITEM);

        //  MOVE FORWARD ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveForwardAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_FORWARD_MENU_ITEM);

        //  MOVE BACKWARD ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveBackwardAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_BACKWARD_MENU_ITEM);

        //  MOVE TO BACK ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveToBackAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_BACK_MENU_ITEM);

        //  MOVE TO LAYER ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveToLayerAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_LAYER_MENU_ITEM);

        //  MOVE ENTITY ACTION
        menuItem = createMenuItem(actionsDirector.getAction(MoveEntityAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_ENTITY_MENU_ITEM);

        //  FIND REPLACE ACTION
        menuItem = createMenuItem(actionsDirector.getAction(FindReplaceAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.FIND_REPLACE_MENU_ITEM);

        //  VIEW PROPERTIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(ViewPropertiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.VIEW_PROPERTIES_MENU_ITEM);

        //  VIEW BACKGROUND COLOR ACTION
        menuItem = createMenuItem(actionsDirector.getAction(ViewBackgroundColorAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.VIEW_BACKGROUND_COLOR_MENU_ITEM);

        //  GRAPHICS PREFERENCES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(ConfigureViewPreferencesAction.class), languageInfo);
        // The view-preferences action is stored under GRAPHICS_MENU_ITEM. The
        // application-preferences and general preferences actions follow under their own keys.
        cacheMenuItem(menuItem, SHARED_UI_KEY.GRAPHICS_MENU_ITEM);

        //  APPLICATION PREFERENCES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(ConfigureApplicationPreferencesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.APPLICATION_MENU_ITEM);

        //  CONFIGURE PREFERENCES
        menuItem = createMenuItem(actionsDirector.getAction(ConfigurePreferencesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CONFIGURE_PREFERENCES_MENU_ITEM);

        //  GROUP VIEWER TOGGLE
        menuItem = createMenuItem(actionsDirector.getAction(GroupViewerToggleAction.class), languageInfo);
        // The four window-toggle actions below also provide toolbar buttons through getButton in
        // createToolbarButtons. These menu items are separate objects from those buttons.
        cacheMenuItem(menuItem, SHARED_UI_KEY.GROUP_VIEWER_WINDOW_MENU_ITEM);

        //  TOOL PROPERTIES TOGGLE
        menuItem = createMenuItem(actionsDirector.getAction(ToggleToolPropertiesWindowAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_MENU_ITEM);

        //  CONTROL PROPERTIES TOGGLE
        menuItem = createMenuItem(actionsDirector.getAction(ToggleControlPropertiesWindowAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_MENU_ITEM);

        //  SYSTEM PROPERTIES TOGGLE
        menuItem = createMenuItem(actionsDirector.getAction(ToggleSystemWindowAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_MENU_ITEM);

        //  TIP OF THE DAY
        menuItem = createMenuItem(actionsDirector.getAction(TipOfTheDayAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TIP_OF_THE_DAY_MENU_ITEM);

        //  HELP
        menuItem = createMenuItem(actionsDirector.getAction(HelpAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.HELP_MENU_ITEM);


        //  APPLY UPDATE
        menuItem = createMenuItem(actionsDirector.getAction(ApplyUpdateAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.APPLY_UPDATE_MENU_ITEM);


        //  ABOUT
        menuItem = createMenuItem(actionsDirector.getAction(AboutAction.class), languageInfo);
        // This step requires a non-null item, so the AboutAction from the director must be an
        // InternationalizedAbstractAction. The text becomes the action's label, one space, then
        // the localized title looked up under general.application-title. For a label L and title
        // T, the result is L + " " + T.
        menuItem.setText(menuItem.getText()
                .concat(" ")
                .concat(languageInfo.getText("general.application-title")));
        cacheMenuItem(menuItem, SHARED_UI_KEY.ABOUT_MENU_ITEM);
    }

    /**
     * Builds an independent set of items for the canvas context menu from the same actions. The
     * menu-bar items cannot also sit in a popup. Rejected actions are handled as in
     * createMenuItems, with null stored under the key. The export-image item is built only in this
     * pass.
     */
    private void createContextItems(LanguageInfo languageInfo) {

        InternationalizedMenuItem menuItem;

        //  CUT
        menuItem = createMenuItem(actionsDirector.getAction(CutAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CUT_CONTEXT_ITEM);

        //  COPY
        menuItem = createMenuItem(actionsDirector.getAction(CopyAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.COPY_CONTEXT_ITEM);

        //  PASTE
        menuItem = createMenuItem(actionsDirector.getAction(PasteAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.PASTE_CONTEXT_ITEM);

        //  SET EXPRESSION
        menuItem = (createMenuItem(actionsDirector.getAction(SetExpressionAction.class), languageInfo));
        cacheMenuItem(menuItem, SHARED_UI_KEY.SET_EXPRESSION_CONTEXT_ITEM);

        //  SET OBJECT NAME
        menuItem = (createMenuItem(actionsDirector.getAction(SetObjectNameAction.class), languageInfo));
        cacheMenuItem(menuItem, SHARED_UI_KEY.SET_OBJECT_NAME_CONTEXT_ITEM);

        //  DELETE ENTITY
        menuItem = (createMenuItem(actionsDirector.getAction(DeleteAction.class), languageInfo));
        cacheMenuItem(menuItem, SHARED_UI_KEY.DELETE_CONTEXT_ITEM);

        //  EDIT CONDITIONAL
        menuItem = createMenuItem(actionsDirector.getAction(EditConditionalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_CONDITIONAL_CONTEXT_ITEM);

        //  EDIT ENABLER CONDITIONAL
        menuItem = createMenuItem(actionsDirector.getAction(EditEnablerConditionalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_CONTEXT_ITEM);

        //  EDIT VARIABLE COLOR
        menuItem = createMenuItem(actionsDirector.getAction(EditVariableColorAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_VARIABLE_COLOR_CONTEXT_ITEM);

        //  EDIT LINK
        menuItem = createMenuItem(actionsDirector.getAction(EditLinkAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_LINK_CONTEXT_ITEM);

        //  EDIT STYLE
        menuItem = createMenuItem(actionsDirector.getAction(EditStyleAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.EDIT_SYLE_CONTEXT_ITEM);

        //  LOCK ENTITIES
        menuItem = createMenuItem(actionsDirector.getAction(LockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.LOCK_ENTITIES_CONTEXT_ITEM);

        //  UNLOCK ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UnlockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNLOCK_ENTITIES_CONTEXT_ITEM);

        //  UNLOCK ALL ENTITIES
        menuItem = createMenuItem(actionsDirector.getAction(UnlockAllAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNLOCK_ALL_ENTITIES_CONTEXT_ITEM);

        //  GROUP ENTITIES
        menuItem = createMenuItem(actionsDirector.getAction(GroupEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.GROUP_ENTITIES_CONTEXT_ITEM);

        //  UNGROUP ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UngroupEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNGROUP_ENTITIES_CONTEXT_ITEM);

        //  ALIGN LEFT
        menuItem = createMenuItem(actionsDirector.getAction(AlignLeftAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_LEFT_CONTEXT_ITEM);

        //  CENTER HORIZONTAL
        menuItem = createMenuItem(actionsDirector.getAction(CenterHorizontalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CENTER_HORIZONTAL_CONTEXT_ITEM);

        //  ALIGN RIGHT ACTION
        menuItem = createMenuItem(actionsDirector.getAction(AlignRightAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_RIGHT_CONTEXT_ITEM);

        //  ALIGN TOP
        menuItem = createMenuItem(actionsDirector.getAction(AlignTopAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_TOP_CONTEXT_ITEM);

        //  CENTER VERTICAL
        menuItem = createMenuItem(actionsDirector.getAction(CenterVerticalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.CENTER_VERTICAL_CONTEXT_ITEM);

        //  ALIGN BOTTOM
        menuItem = createMenuItem(actionsDirector.getAction(AlignBottomAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.ALIGN_BOTTOM_CONTEXT_ITEM);

        //  SPACE EVENLY BETWEEN HORIZONTAL
        menuItem = createMenuItem(actionsDirector.getAction(SpaceEvenlyBetweenHorizontalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_HORIZONTAL_CONTEXT_ITEM);

        //  SPACE EVENLY BETWEEN VERTICAL
        menuItem = createMenuItem(actionsDirector.getAction(SpaceEvenlyBetweenVerticalAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.SPACE_EVENLY_BETWEEN_VERTICAL_CONTEXT_ITEM);

        //  MOVE TO FRONT
        menuItem = createMenuItem(actionsDirector.getAction(MoveToFrontAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_FRONT_CONTEXT_ITEM);

        //  MOVE FORWARD
        menuItem = createMenuItem(actionsDirector.getAction(MoveForwardAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_FORWARD_CONTEXT_ITEM);

        //  MOVE BACKWARD
        menuItem = createMenuItem(actionsDirector.getAction(MoveBackwardAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_BACKWARD_CONTEXT_ITEM);

        //  MOVE TO BACK
        menuItem = createMenuItem(actionsDirector.getAction(MoveToBackAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_BACK_CONTEXT_ITEM);

        //  UNIFY WIDTH
        menuItem = createMenuItem(actionsDirector.getAction(UnifyWidthAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.UNIFY_WIDTH_CONTEXT_ITEM);

        //  MOVE TO LAYER
        menuItem = createMenuItem(actionsDirector.getAction(MoveToLayerAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_TO_LAYER_CONTEXT_ITEM);

        // MOVE ENTITY
        menuItem = createMenuItem(actionsDirector.getAction(MoveEntityAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.MOVE_ENTITY_CONTEXT_ITEM);

        //EXPORT IMAGE FROM CONTROL
        menuItem = createMenuItem(actionsDirector.getAction(ExportImageFromControlAction.class), languageInfo);
        // Stored under a MENU_ITEM key although built in the context pass, and callers read it
        // with getMenuItem like the other entries.
        cacheMenuItem(menuItem, SHARED_UI_KEY.EXPORT_IMAGE_FROM_CONTROL_MENU_ITEM);
    }

    /**
     * Builds a third set of items for the table context menu. The generic edit and lock actions
     * come again as new objects, along with the table-cell alignment, row and column actions.
     * Object naming, grouping, arranging and layer actions are not included in this set.
     */
    private void createTouchViewTableContextItems(LanguageInfo languageInfo) {

        InternationalizedMenuItem menuItem;

        //  CUT
        menuItem = createMenuItem(actionsDirector.getAction(CutAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CUT_CONTEXT_ITEM);

        //  COPY
        menuItem = createMenuItem(actionsDirector.getAction(CopyAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_COPY_CONTEXT_ITEM);

        //  PASTE
        menuItem = createMenuItem(actionsDirector.getAction(PasteAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_PASTE_CONTEXT_ITEM);

        //  SET EXPRESSION
        menuItem = (createMenuItem(actionsDirector.getAction(SetExpressionAction.class), languageInfo));
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_SET_EXPRESSION_CONTEXT_ITEM);
        //  DELETE ENTITY
        menuItem = (createMenuItem(actionsDirector.getAction(DeleteAction.class), languageInfo));
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_DELETE_CONTEXT_ITEM);

        //  LOCK ENTITIES
        menuItem = createMenuItem(actionsDirector.getAction(LockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_LOCK_ENTITIES_CONTEXT_ITEM);

        //  UNLOCK ENTITIES ACTION
        menuItem = createMenuItem(actionsDirector.getAction(UnlockEntitiesAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_UNLOCK_ENTITIES_CONTEXT_ITEM);

        //  UNLOCK ALL ENTITIES
        menuItem = createMenuItem(actionsDirector.getAction(UnlockAllAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_UNLOCK_ALL_ENTITIES_CONTEXT_ITEM);

        //  TABLE CELL ALIGN LEFT
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignLeftAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_LEFT_MENU_ITEM);

        //  TABLE CELL ALIGN CENTER
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignCenterAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_CENTER_MENU_ITEM);

        //  TABLE CELL ALIGN RIGHT
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignRightAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_RIGHT_MENU_ITEM);

        //  TABLE CELL ALIGN TOP
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignTopAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_TOP_MENU_ITEM);

        //  TABLE CELL ALIGN MIDDLE
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignMiddleAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_MIDDLE_MENU_ITEM);

        //  TABLE CELL ALIGN BOTTOM
        menuItem = createMenuItem(actionsDirector.getAction(TableCellAlignBottomAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_ALIGN_BOTTOM_MENU_ITEM);

        //  TABLE CELL UNIFY WIDTH
        menuItem = createMenuItem(actionsDirector.getAction(UnifyWidthAction.class), languageInfo);
        // UnifyWidthAction also backs UNIFY_WIDTH_MENU_ITEM and UNIFY_WIDTH_CONTEXT_ITEM, and each
        // of the three keys gets its own item.
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_CELL_UNIFY_WIDTH_MENU_ITEM);

        //  INSERT ROW
        menuItem = createMenuItem(actionsDirector.getAction(TableInsertRowAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_INSERT_ROW_MENU_ITEM);

        //  DELETE ROW
        menuItem = createMenuItem(actionsDirector.getAction(TableDeleteRowAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_DELETE_ROW_MENU_ITEM);

        //  TABLE INSERT COLUMN
        menuItem = createMenuItem(actionsDirector.getAction(TableInsertColumnAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_INSERT_COLUMN_MENU_ITEM);

        //  TABLE DELETE COLUMN
        menuItem = createMenuItem(actionsDirector.getAction(TableDeleteColumnAction.class), languageInfo);
        cacheMenuItem(menuItem, SHARED_UI_KEY.TABLE_DELETE_COLUMN_MENU_ITEM);

    }

    /**
     * Fills the toolbar map in a fixed order. Plain action buttons come from createToolbarButton,
     * which stores null for rejected actions. Undo and redo come from dedicated builders that also
     * set the undo and redo fields. The four window toggles reuse the button each action owns
     * through getButton. The language and theme combos are built and registered with the view
     * director. The sales-channel combo is added only under the license condition at the end.
     */
    private void createToolbarButtons(LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector) {
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(NewViewAction.class), languageInfo), SHARED_UI_KEY.NEW_VIEW_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(OpenViewAction.class), languageInfo),SHARED_UI_KEY.OPEN_VIEW_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(SaveViewAction.class), languageInfo),SHARED_UI_KEY.SAVE_VIEW_TOOLBAR_ITEM);
           // Stores the component returned by the button, not the UndoButton object, which stays
           // reachable through getUndoDropDownButton.
           cacheToolbarItem(getUndoDropDownButton(languageInfo, actuatorsDirector), SHARED_UI_KEY.UNDO_TOOLBAR_ITEM);
           cacheToolbarItem(getRedoDropDownButton(languageInfo, actuatorsDirector), SHARED_UI_KEY.REDO_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(CutAction.class), languageInfo),SHARED_UI_KEY.CUT_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(CopyAction.class), languageInfo), SHARED_UI_KEY.COPY_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(PasteAction.class), languageInfo), SHARED_UI_KEY.PASTE_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(DeleteAction.class), languageInfo), SHARED_UI_KEY.DELETE_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(BacviewShowHideConditionalAction.class), languageInfo), SHARED_UI_KEY.BACVIEW_SHOW_HIDE_CONDITIONAL_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditConditionalAction.class), languageInfo), SHARED_UI_KEY.EDIT_CONDITIONAL_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditConditionalAction.class), languageInfo), SHARED_UI_KEY.EDIT_CONDITIONAL_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditEnablerConditionalAction.class), languageInfo), SHARED_UI_KEY.EDIT_ENABLER_CONDITIONAL_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditVariableColorAction.class), languageInfo), SHARED_UI_KEY.EDIT_VARIABLE_COLOR_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditLinkAction.class), languageInfo), SHARED_UI_KEY.EDIT_LINK_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(EditStyleAction.class), languageInfo), SHARED_UI_KEY.EDIT_SYLE_TOOLBAR_ITEM);
           // The cast needs the director to return an action of exactly this type for the class.
           // The button comes from the action rather than being created here, unlike the buttons
           // from createToolbarButton.
           cacheToolbarItem(((ToggleToolPropertiesWindowAction)actionsDirector.getAction(ToggleToolPropertiesWindowAction.class)).getButton(), SHARED_UI_KEY.TOGGLE_TOOL_PROPERTIES_WINDOW_TOOLBAR_ITEM);
           cacheToolbarItem(((ToggleControlPropertiesWindowAction)actionsDirector.getAction(ToggleControlPropertiesWindowAction.class)).getButton(), SHARED_UI_KEY.TOGGLE_CONTROL_PROPERTIES_WINDOW_TOOLBAR_ITEM);
           cacheToolbarItem(((ToggleSystemWindowAction)actionsDirector.getAction(ToggleSystemWindowAction.class)).getButton(), SHARED_UI_KEY.TOGGLE_SYSTEM_PROPERTIES_WINDOW_TOOLBAR_ITEM);
           cacheToolbarItem(((GroupViewerToggleAction)actionsDirector.getAction(GroupViewerToggleAction.class)).getButton(), SHARED_UI_KEY.GROUP_VIEWER_WINDOW_TOOLBAR_ITEM);
           cacheToolbarItem(createToolbarButton(actionsDirector.getAction(HelpAction.class), languageInfo),SHARED_UI_KEY.HELP_TOOLBAR_ITEM);

           // TOUCHVIEW
           cacheToolbarItem(getActiveLanguageComboBox(viewDirector, languageInfo, actuatorsDirector), SHARED_UI_KEY.CURRENT_LANGUAGE_TOOLBAR_ITEM);
           // Both combos are registered inside their builders as view and view-modified observers,
           // so no further wiring is needed here.
           cacheToolbarItem(getActiveThemeComboBox(viewDirector, languageInfo, actuatorsDirector), SHARED_UI_KEY.CURRENT_THEME_TOOLBAR_ITEM);

           // Sales channel selection
        if (License.isMultiChannel() && License.supportsTargetVendors() && !Feature.CanEditPermissions.isSupported()) {
            // Reached only when the license is multi-channel and supports target vendors, and the
            // CanEditPermissions feature is not supported. Otherwise SALES_CHANNEL_DROPDOWN has no
            // entry: getToolbarItem would throw for it, and getConditionalToolbarItem returns
            // null. The action field is assigned first because createSalesChannelDropdown binds it
            // to the combo.
            setSalesChannelAction = (SetSalesChannelAction) actionsDirector.getAction(SetSalesChannelAction.class);
            cacheToolbarItem(createSalesChannelDropdown(), SHARED_UI_KEY.SALES_CHANNEL_DROPDOWN);
        }
    }

    //  SALES CHANNEL DROPDOWN MENU
    private Component createSalesChannelDropdown() {
        // The combo fills its model with the supported vendors in its own constructor, and the
        // renderer turns each VendorPermissions entry into a display name.
        JComboBox salesChannelDropdown = new SalesChannelCombo();
        salesChannelDropdown.setRenderer(new SalesChannelRenderer());
        // JComboBox.setAction binds the combo's enabled state to the action and applies it at
        // once. An enabled action therefore runs SalesChannelCombo.setEnabled(true) here and
        // removes the OEM entry straight away. Later changes to the action's enabled state add or
        // remove that entry again, and selecting an entry fires the action.
        salesChannelDropdown.setAction(setSalesChannelAction);
        return salesChannelDropdown;
    }

    /**
     * Returns whatever HashMap.put gives back, the previous value or null, and the callers ignore
     * it. A null item is stored as a null value.
     */
    private Component cacheMenuItem(Component menuItem, SHARED_UI_KEY shareUIKey) {
        return menuItemsMap.put(shareUIKey, menuItem);
    }

    /**
     * Public, so other code can build extra items from an action. Only an
     * InternationalizedAbstractAction is accepted, and any other action, or a null one, gives
     * null. The item is new on every call and is not cached by this method.
     */
    public InternationalizedMenuItem createMenuItem(Action action, LanguageInfo languageInfo) {
        if (action instanceof InternationalizedAbstractAction) {
            return new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
        } else {
            return null;
        }
    }

    /**
     * Same put behaviour as cacheMenuItem: a later put under a key replaces the earlier component.
     */
    private Component cacheToolbarItem(Component button, SHARED_UI_KEY shareUIKey) {
        return toolbarItemMap.put(shareUIKey, button);
    }

    /**
     * Uses the same acceptance rule as createMenuItem, returning null for other action types. The
     * button is new on each call and is not cached by this method.
     */
    public InternationalizedBuilderButton createToolbarButton(Action action, LanguageInfo languageInfo) {
        if (action instanceof InternationalizedAbstractAction) {
            InternationalizedBuilderButton iButton = new InternationalizedBuilderButton((InternationalizedAbstractAction) action, languageInfo, 2);
            // Key code zero is what Swing treats as no mnemonic, so buttons built here carry no
            // keyboard mnemonic even if the action defines one.
            iButton.setMnemonic(0);
            return iButton;
        } else {
            return null;
        }
    }

    /**
     * Builds a new UndoButton on every call and overwrites the field, and the constructor calls it
     * once. The builder's parent is cast to Frame: a non-Frame parent throws ClassCastException,
     * and a null parent passes through as null.
     */
    private Component getUndoDropDownButton(LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector) {
        undoDropDownButton = new UndoRedoButton.UndoButton((Frame) builder.getParent(), languageInfo, viewDirector, actuatorsDirector);
        return undoDropDownButton.getComponent();
    }

    /**
     * Mirrors the undo builder for the redo button and its field, with the same Frame cast on the
     * builder's parent.
     */
    private Component getRedoDropDownButton(LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector) {
        redoDropDownButton = new UndoRedoButton.RedoButton((Frame) builder.getParent(), languageInfo, viewDirector, actuatorsDirector);
        return redoDropDownButton.getComponent();
    }

    /**
     * Fetches the theme actuator by class and casts it, so the director must return a
     * SetActiveThemeActuator. This combo receives the view director in its constructor, unlike the
     * language combo. It is also registered as both a view observer and a view-modified observer.
     */
    private Component getActiveThemeComboBox(ViewDirector viewDirector, LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector) {
        SetActiveThemeActuator actuator = (SetActiveThemeActuator) actuatorsDirector.getActuator(SetActiveThemeActuator.class);
        ActiveThemeComboBox activeThemeComboBox = new ActiveThemeComboBox(languageInfo, actuator, viewDirector);
        viewDirector.addViewObserver(activeThemeComboBox);
        viewDirector.addViewModifiedObserver(activeThemeComboBox);
        return activeThemeComboBox;
    }

    /**
     * Follows the same pattern as the theme combo, except that this combo is built from the
     * language info and actuator only. The view director reaches it solely through the two
     * observer registrations below.
     */
    private Component getActiveLanguageComboBox(ViewDirector viewDirector, LanguageInfo languageInfo, ActuatorsDirector actuatorsDirector) {
        SetActiveLanguageActuator actuator = (SetActiveLanguageActuator) actuatorsDirector.getActuator(SetActiveLanguageActuator.class);
        ActiveLanguageComboBox activeLanguageComboBox = new ActiveLanguageComboBox(languageInfo, actuator);
        viewDirector.addViewObserver(activeLanguageComboBox);
        viewDirector.addViewModifiedObserver(activeLanguageComboBox);
        return activeLanguageComboBox;
    }


    /**
     * Throws an unchecked RuntimeException instead of returning null, both for keys never stored
     * and for keys stored with a null item. Toolbar keys live in the other map, so asking for
     * TOOLBAR keys here also throws.
     */
    public Component getMenuItem(SHARED_UI_KEY shareUIKey) {
        Component menuItem = menuItemsMap.get(shareUIKey);
        if (menuItem == null) {
            throw new RuntimeException(
                    "SharedUICache.getMenuItem( Class actionClass ): Menu item for '" + shareUIKey + "' key not found! "
            );
        } else {
            return menuItem;
        }
    }

    /**
     * Fails fast on a missing or null entry, like getMenuItem. When the stored object is a
     * DropDownButton2, its getComponent result is returned instead of the object itself; anything
     * else is returned as stored.
     */
    public Component getToolbarItem(SHARED_UI_KEY shareUIKey) {
        Object menuObject = toolbarItemMap.get(shareUIKey);
        if (menuObject == null) {
            throw new RuntimeException(
                    "SharedUICache.getToolbarItem( Class actionClass ): Toolbar item for '" + shareUIKey + "' key not found! "
            );
        }

        if (menuObject instanceof DropDownButton2) {
            return ((DropDownButton2) menuObject).getComponent();
        } else {
            return (Component) menuObject;
        }
    }

    /**
     * A lenient variant for entries that may be absent, such as SALES_CHANNEL_DROPDOWN when the
     * license condition fails. It returns null rather than throwing and does no DropDownButton2
     * unwrapping.
     */
    public Component getConditionalToolbarItem(SHARED_UI_KEY shareUIKey) {
        Object menuObject = toolbarItemMap.get(shareUIKey);
        return (Component) menuObject;
    }

    /**
     * One JLabel instance renders every cell: each call sets its text from the entry's vendor name
     * and returns itself. Only the vendor identifiers alc, carrier and oem set any text. For any
     * other name the label keeps whatever text it showed for the previous cell.
     */
    private class SalesChannelRenderer extends JLabel implements ListCellRenderer {
        /**
         * The value is cast to VendorPermissions, which is the type SalesChannelCombo puts in its
         * model. The isSelected and cellHasFocus flags do not change how the label looks.
         */
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            VendorPermissions vendorPermissions = (VendorPermissions) value;
            // Compares against the enum constants' names with String.equals, so a vendor name must
            // match them exactly, case included.
            if (VendorIdentifier.alc.name().equals(vendorPermissions.getVendorName())) {
                setText("Automated Logic");
            } else if (VendorIdentifier.carrier.name().equals(vendorPermissions.getVendorName())) {
                setText("Carrier");
            } else if (VendorIdentifier.oem.name().equals(vendorPermissions.getVendorName())) {
                setText("OEMCtrl");
            }
            return this;
        }
    }

    /**
     * Lists the supported vendors, removes the OEM entry when enabled and restores it when
     * disabled, remembering it in oemPermissions between the two.
     */
    private class SalesChannelCombo extends JComboBox {
        /**
         * Null until an enable first removes an OEM entry. Afterwards it holds that entry so a
         * later disable can add it back.
         */
        protected VendorPermissions oemPermissions;

        /**
         * The maximum height is taken from the preferred size before any entries are added, and
         * the width is capped at 300.
         */
        private SalesChannelCombo() {
            // limit the combo box width by setting a maximum size on it
            setMaximumSize(new Dimension(300, getPreferredSize().height));

            // The default JComboBox model is a DefaultComboBoxModel, so the cast holds. Entries
            // are added in the order the supported vendors list gives them, and the model selects
            // the first one added.
            DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
            SupportedVendors supportedVendors = Manager.getSupportedVendors();
            for (VendorPermissions vendorPermissions : supportedVendors.getVendorPermissionsList()) {
                model.addElement(vendorPermissions);
            }
        }

        /**
         * super.setEnabled runs first, then the list changes. Trace: with the model [alc, carrier,
         * oem], setEnabled(true) stores oem and removes it, leaving [alc, carrier].
         * setEnabled(false) then finds no oem and appends the stored one, giving [alc, carrier,
         * oem]. A disable before any enable finds the original oem entry and adds nothing.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (enabled) {
                // the OEM channel is only listed while the combo is disabled
                removeOEMChannel();
            } else {
                // Checked first so that repeated disables do not add the entry a second time.
                boolean found = hasOEMChannel();
                if (!found) {
                    addOEMChannel();
                }
            }
        }

        /**
         * A linear scan by vendor name that stops at the first OEM match and returns false for an
         * empty list.
         */
        private boolean hasOEMChannel() {
            for (int i = 0; i < getItemCount(); i++) {
                VendorPermissions vendorPermissions = (VendorPermissions) getItemAt(i);
                if (VendorIdentifier.oem.name().equals(vendorPermissions.getVendorName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each match is remembered in oemPermissions before removal, so the last entry matched is
         * the one addOEMChannel restores. If the removed entry was the selected one, the model
         * moves the selection to another entry.
         */
        private void removeOEMChannel() {
            for (int i = 0; i < getItemCount(); i++) {
                VendorPermissions vendorPermissions = (VendorPermissions) getItemAt(i);
                if (VendorIdentifier.oem.name().equals(vendorPermissions.getVendorName())) {
                    oemPermissions = vendorPermissions;
                    removeItem(vendorPermissions);
                }
            }
        }

        /**
         * Does nothing until removeOEMChannel has stored an entry. addItem appends to the end of
         * the list, so the restored entry lands last rather than at its original position.
         */
        private void addOEMChannel() {
            if (oemPermissions != null) {
                addItem(oemPermissions);
            }
        }
    }
}
