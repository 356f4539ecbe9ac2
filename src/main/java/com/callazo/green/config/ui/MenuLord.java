/*
 * Builds and owns the application's menu bar, the tree-view context popup and the toolbar, tying
 * each entry to an Action that the ActionLord looks up by class. initialize must run once before
 * anything else. It stores the collaborators, builds the toolbar split pane, subscribes to
 * run-mode changes, and then builds the static menus and the toolbar. Edit-menu and popup entries
 * are recorded in two class-keyed item maps and two id-keyed separator maps. Each time either menu
 * opens, updateEditMenu hides them all, shows only those that fit the active view's selection, and
 * then notifies MenuObservers. Run-mode changes rebuild the Action menu and toggle the toolbar's
 * concurrent-mode controls, and outside code can append its own entries to the end of the popup.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FlatToolBar;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.commontree.TreePropertyConstants;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.foundation.RunMode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.ui.actions.AddUserDefineableSourceTreeAction;
import com.callazo.green.config.ui.actions.ApplyUpdateAction;
import com.callazo.green.config.ui.actions.AssignEquipmentAction;
import com.callazo.green.config.ui.actions.CheckDatabaseIntegrityAction;
import com.callazo.green.config.ui.actions.CheckPermissionsAction;
import com.callazo.green.config.ui.actions.CloseDatabaseAction;
import com.callazo.green.config.ui.actions.ConfigureApplicationPreferencesAction;
import com.callazo.green.config.ui.actions.CopyNodePathAction;
import com.callazo.green.config.ui.actions.CopyNodesAction;
import com.callazo.green.config.ui.actions.CutNodesAction;
import com.callazo.green.config.ui.actions.DeleteNodesAction;
import com.callazo.green.config.ui.actions.ExitApplicationAction;
import com.callazo.green.config.ui.actions.ExportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ExportFileArchiveAction;
import com.callazo.green.config.ui.actions.ExportSystemFragmentAction;
import com.callazo.green.config.ui.actions.ExportToLibraryAction;
import com.callazo.green.config.ui.actions.FindAction;
import com.callazo.green.config.ui.actions.FindControlLinkAction;
import com.callazo.green.config.ui.actions.FindInDebugTreeAction;
import com.callazo.green.config.ui.actions.FindInOtherTreeAction;
import com.callazo.green.config.ui.actions.ForceToBbmdRouterAction;
import com.callazo.green.config.ui.actions.GoToDefinitionAction;
import com.callazo.green.config.ui.actions.GoToHierarchicalServerAction;
import com.callazo.green.config.ui.actions.GoToTargetAction;
import com.callazo.green.config.ui.actions.ImportCheckoutInfoAction;
import com.callazo.green.config.ui.actions.ImportFileArchiveAction;
import com.callazo.green.config.ui.actions.ImportSystemFragmentAction;
import com.callazo.green.config.ui.actions.IndicateNoneAction;
import com.callazo.green.config.ui.actions.IndicateUnattachedAction;
import com.callazo.green.config.ui.actions.MigrateDatabaseAction;
import com.callazo.green.config.ui.actions.ModuleStatusAction;
import com.callazo.green.config.ui.actions.MoveNodeDownAction;
import com.callazo.green.config.ui.actions.MoveNodeUpAction;
import com.callazo.green.config.ui.actions.NewDatabaseAction;
import com.callazo.green.config.ui.actions.OpenDatabaseAction;
import com.callazo.green.config.ui.actions.OpenSystemFolderAction;
import com.callazo.green.config.ui.actions.PasteNodesAction;
import com.callazo.green.config.ui.actions.PrintAction;
import com.callazo.green.config.ui.actions.ReapplySourceTreeRulesAction;
import com.callazo.green.config.ui.actions.RebuildGraphicsAction;
import com.callazo.green.config.ui.actions.RebuildJspAction;
import com.callazo.green.config.ui.actions.RefreshViewAction;
import com.callazo.green.config.ui.actions.ReloadDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadDriverDefinitionAction;
import com.callazo.green.config.ui.actions.ReloadSelectedDefinitionsAction;
import com.callazo.green.config.ui.actions.RemoveUserDefineableSourceTreeAction;
import com.callazo.green.config.ui.actions.ReplicateNodesAction;
import com.callazo.green.config.ui.actions.RunElementPCAction;
import com.callazo.green.config.ui.actions.RunElementPCLocaleAction;
import com.callazo.green.config.ui.actions.RunPointCountAction;
import com.callazo.green.config.ui.actions.SaveDatabaseAction;
import com.callazo.green.config.ui.actions.ScanForNewDeviceDriversAction;
import com.callazo.green.config.ui.actions.SetDefinitionDefaultsAction;
import com.callazo.green.config.ui.actions.SetDriverDefinitionDefaultsAction;
import com.callazo.green.config.ui.actions.SetNodeDisplayOptionSelectionsAction;
import com.callazo.green.config.ui.actions.SetRunModeReadOnlyAction;
import com.callazo.green.config.ui.actions.SetRunModeWritableAction;
import com.callazo.green.config.ui.actions.ShowAboutDialogAction;
import com.callazo.green.config.ui.actions.ShowErrorDialogAction;
import com.callazo.green.config.ui.actions.SwapConcurrentRunModesAction;
import com.callazo.green.config.ui.actions.TreeCollapseAllAction;
import com.callazo.green.config.ui.actions.TreeCollapseBranchAction;
import com.callazo.green.config.ui.actions.TreeExpandAllAction;
import com.callazo.green.config.ui.actions.TreeExpandBranchAction;
import com.callazo.green.config.ui.actions.TreeExpandBranchToPointsAction;
import com.callazo.green.config.ui.actions.UnassignEquipmentAction;
import com.callazo.green.config.ui.actions.UpgradeWebCTRLDatabaseAction;
import com.callazo.green.config.ui.actions.addressing.ExportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ExportMobileAddressingv2Action;
import com.callazo.green.config.ui.actions.addressing.ImportDeviceAddressingAction;
import com.callazo.green.config.ui.actions.addressing.ImportMobileAddressingAction;
import com.callazo.green.config.ui.actions.node.AddAreaAction;
import com.callazo.green.config.ui.actions.node.AddHierarchicalServerAction;
import com.callazo.green.config.ui.actions.node.AddNavLinkAboveAction;
import com.callazo.green.config.ui.actions.node.AddNavLinkAction;
import com.callazo.green.config.ui.actions.node.AddNetworkBACnetAction;
import com.callazo.green.config.ui.actions.node.AddPointAction;
import com.callazo.green.config.ui.actions.node.AddSiteAction;
import com.callazo.green.config.ui.actions.node.DeleteHSTreeAction;
import com.callazo.green.config.ui.actions.node.EditDebugNodePropertiesAction;
import com.callazo.green.config.ui.actions.node.EditNodePropertiesAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceHalfRouterBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddDeviceRouterBACnetAction;
import com.callazo.green.config.ui.actions.node.bacnet.AddEquipmentBACnetAction;
import com.callazo.green.config.ui.actions.node.ccn.AddEquipmentCCNAction;
import com.callazo.green.config.ui.actions.node.ccn.AddEquipmentCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddDeviceCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddDeviceRouterCMnetAction;
import com.callazo.green.config.ui.actions.node.cmnet.AddNetworkCMnetAction;
import com.callazo.green.config.ui.tree.ConfigTreeNode;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.NodeChildrenRules;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This class is the menu lord. It keeps track of all menus and their enabled state. It also produces the toolbar. Any
 * object that needs to know menu state can ask the menu lord. In general, this object is the public face for actions.
 * It also requires access to most everything in this program. :(
 */
public final class MenuLord implements RunMode.RunModeObserver {
    /**
     * Collaborators are assigned only by initialize. Every builder and updater below dereferences
     * them, so no menu can be built and no action fetched before initialize has run.
     */
    private ConfigMainFrame configMainFrame;
    private SiteBuilderController siteBuilderController;
    private ActionLord actionLord;
    /**
     * The toolbar separator and the swap button for concurrent run modes.
     * showConcurrentModeItemsAppropriately shows or hides them together, and they are visible only
     * while the run mode is not normal.
     */
    private Component concurrentSeparator;
    private BuilderButton concurrentModeButton;

    /**
     * Holds the registered MenuObservers. updateEditMenu notifies them through it at the end of
     * each full refresh.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();

    private JMenuBar menuBar;
    /**
     * Context menu for the tree views. It is built from the same Action instances as the Edit
     * menu, so an Action's enabled state shows in both menus, while visibility is set on each item
     * separately.
     */
    private JPopupMenu popupMenu;
    private FlatToolBar toolbar;
    private FlatToolBar searchToolbar;
    /**
     * Returned by getToolbar. The flat toolbar sits on the left and the reference-name search
     * toolbar on the right, with an 8-pixel divider.
     */
    private JSplitPane toolbarPane;

    private JMenu fileMenu;
    private JMenu editMenu;
    private JMenu treeMenu;
    private JMenu viewMenu;
    private ConfigRadioMenu indicateMenu;
    private JMenu actionMenu;
    private ConfigRadioMenu runModeMenu;
    private JMenu configMenu;
    private JMenu helpMenu;

    /**
     * Cached Run Mode submenu. updateActionMenu adds it only while this field is non-null and the
     * run mode is not normal, so the field must be set before buildActionMenu first runs.
     */
    private JComponent actionRunModeSubmenu;

    /**
     * Added as the last fixed popup entry in buildEditMenu. Items from addExternalMenuItemInfo are
     * appended after it, and appendExternalMenuItemsToMenu shows it only when at least one of them
     * is visible.
     */
    private JSeparator externalMenuItemsSeparator = new JSeparator();
    private List<ExternalMenuItemInfo> externalMenuItems = new ArrayList<ExternalMenuItemInfo>();

    private BuilderButton cutButton;
    private BuilderButton copyButton;
    private BuilderButton pasteButton;
    private BuilderButton deleteButton;
    private BuilderButton moveDownButton;
    private BuilderButton moveUpButton;

    private JMenuItem helpItem = null;

    /**
     * Current highlight mode. getViewIndicateText gives labels for 1 and 2 and an empty string for
     * anything else, and the Highlight submenu offers radio items for 0 and 2.
     */
    private int viewIndicateFlags = 0;

    /**
     * Read once in initialize from whether the run mode is read-only. updateEditMenu keeps the
     * navigation-link items hidden while this is true.
     */
    private boolean concurrentMode = false;

    /**
     * Created in initialize from the main frame. It supplies the library import submenus that
     * buildEditMenu places in the Edit menu and the popup.
     */
    private LibraryEntryOverlord libraryEntryOverlord;

    public LibraryEntryOverlord getLibraryEntryOverlord() {
        return libraryEntryOverlord;
    }

    /**
     * Edit-menu and popup items keyed by the runtime class of their Action. Entries are added only
     * for items built with a non-null popup, and hideAllDynamicItems and setMenuItemVisible act on
     * these entries alone. LibraryEntryOverlord.class is the key for the library import submenus.
     */
    private HashMap<Class, JMenuItem> editMenuItems = new HashMap<Class, JMenuItem>();
    private HashMap<Class, JMenuItem> popupMenuItems = new HashMap<Class, JMenuItem>();
    /**
     * Separators keyed by the ids "0" to "17" plus "hs". addEditSeparator gives every id an entry
     * in both maps, even when the popup copy is never placed in the popup.
     */
    private HashMap<String, Component> editMenuSeparators = new HashMap<String, Component>();
    private HashMap<String, Component> popupMenuSeparators = new HashMap<String, Component>();

    /**
     * This is the public construction protocol
     */
    public MenuLord() {
    }

    /**
     * Get the menu bar.
     *
     * @return JMenuBar - The app main menubar.
     */
    public JMenuBar getMenuBar() {
        // Null until initialize has run.
        return menuBar;
    }

    /**
     * Get the toolbar.
     *
     * @return JComponent - The toolbar
     */
    public JComponent getToolbar() {
        // Returns the split pane that also holds the search toolbar, not the flat toolbar itself.
        // getRealToolbar returns the flat one, which is also where addToolbarButton places
        // buttons.
        return toolbarPane;
    }

    public JComponent getRealToolbar() {
        return toolbar;
    }

    /**
     * Get the view indicate flags.
     *
     * @return int - The current indicate mode
     */
    public int getViewIndicateFlags() {
        return viewIndicateFlags;
    }

    /**
     * Set the view indicate flags
     *
     * @param flags - The indicate mode
     */
    public void setViewIndicateFlags(int flags) {
        this.viewIndicateFlags = flags;
    }

    /**
     * Get an action associated with this Menu Lord. All inquiries should be done through this lady.
     *
     * @param actionClass - The class of the desired action
     * @return Action - The action
     */
    public Action getAction(Class actionClass) {
        // Delegates to the ActionLord given to initialize, so calling this earlier throws a
        // NullPointerException on the null field.
        return actionLord.getAction(actionClass);
    }

    /**
     * Must be called once, before any other member is used, and the order inside matters. The
     * popup and flags must exist before buildStaticMenus, because buildEditMenu attaches listeners
     * and items to popupMenu and the Highlight submenu reads the flags. buildToolbar runs last and
     * ends by matching the concurrent-mode controls to the current run mode.
     */
    public void initialize(ConfigMainFrame configMainFrame, SiteBuilderController siteBuilderController,
                           ActionLord newActionLord, int defaultIndicatorFlags) {
        this.actionLord = newActionLord;
        this.configMainFrame = configMainFrame;
        this.siteBuilderController = siteBuilderController;
        this.libraryEntryOverlord = new LibraryEntryOverlord(configMainFrame);

        // A snapshot taken at this moment. Later run-mode changes reach runModeChanged, which does
        // not assign this field.
        concurrentMode = configMainFrame.getSiteBuilderController().getFoundation().getRunMode().isReadOnly();

        menuBar = new JMenuBar();
        popupMenu = new JPopupMenu();
        toolbar = new FlatToolBar();
        searchToolbar = new ReferenceNameSearchToolBar(configMainFrame);
        this.toolbarPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        toolbarPane.setBorder(null);
        toolbarPane.setLeftComponent(toolbar);
        toolbarPane.setRightComponent(searchToolbar);
        toolbarPane.setDividerSize(8);

        setViewIndicateFlags(defaultIndicatorFlags);

        // From here on, each run-mode change rebuilds the Action menu and toggles the toolbar's
        // concurrent-mode controls.
        siteBuilderController.getFoundation().getRunMode().addRunModeObserver(this, true);

        // Create the static menus
        buildStaticMenus();

        // Create the toolbar
        buildToolbar();
    }

    private void buildStaticMenus() {
        menuBar.add(buildFileMenu());
        menuBar.add(buildEditMenu());
        menuBar.add(buildTreeMenu());
        menuBar.add(buildViewMenu());
        menuBar.add(buildConfigureMenu());
        // Fetched before buildActionMenu, because updateActionMenu adds the Run Mode submenu only
        // when this field is already set. Menus appear left to right in call order, and the plugin
        // menu from the main frame's plugin lord sits between Action and Help.
        actionRunModeSubmenu = getActionRunModeSubmenu();
        menuBar.add(buildActionMenu());
        menuBar.add(configMainFrame.getPluginLord().getMenu());
        menuBar.add(buildHelpMenu());
    }

    /**
     * Each button wraps an Action from the ActionLord and has its mnemonic cleared with
     * setMnemonic(0). The cut, copy, paste, delete, move and concurrent-mode buttons are also kept
     * in fields.
     */
    private void buildToolbar() {

        toolbar.setFloatable(false);

        BuilderButton button;

        button = new BuilderButton(getAction(NewDatabaseAction.class));
        button.setMnemonic(0);
        toolbar.add(button);

        button = new BuilderButton(getAction(OpenDatabaseAction.class));
        button.setMnemonic(0);
        toolbar.add(button);

        button = new BuilderButton(getAction(SaveDatabaseAction.class));
        button.setMnemonic(0);
        toolbar.add(button);

        toolbar.addFlatSeparator();

        cutButton = new BuilderButton(getAction(CutNodesAction.class));
        cutButton.setMnemonic(0);
        toolbar.add(cutButton);

        copyButton = new BuilderButton(getAction(CopyNodesAction.class));
        copyButton.setMnemonic(0);
        toolbar.add(copyButton);

        pasteButton = new BuilderButton(getAction(PasteNodesAction.class));
        pasteButton.setMnemonic(0);
        toolbar.add(pasteButton);

        toolbar.addFlatSeparator();

        deleteButton = new BuilderButton(getAction(DeleteNodesAction.class));
        deleteButton.setMnemonic(0);
        toolbar.add(deleteButton);

        toolbar.addFlatSeparator();

        moveDownButton = new BuilderButton(getAction(MoveNodeDownAction.class));
        moveDownButton.setMnemonic(0);
        toolbar.add(moveDownButton);

        moveUpButton = new BuilderButton(getAction(MoveNodeUpAction.class));
        moveUpButton.setMnemonic(0);
        toolbar.add(moveUpButton);

        toolbar.addFlatSeparator();

        button = new BuilderButton(getAction(TreeExpandBranchAction.class));
        button.setMnemonic(0);
        toolbar.add(button);

        button = new BuilderButton(getAction(TreeCollapseAllAction.class));
        button.setMnemonic(0);
        toolbar.add(button);

        // The separator returned here is kept so that it can be hidden together with the swap
        // button that follows it.
        concurrentSeparator = toolbar.addFlatSeparator();

        // The cast needs the ActionLord to hold a SwapConcurrentRunModesAction under that class.
        // The action is given the button through setButton.
        SwapConcurrentRunModesAction action
                = (SwapConcurrentRunModesAction) actionLord.getAction(SwapConcurrentRunModesAction.class);
        concurrentModeButton = new BuilderButton(action);
        concurrentModeButton.setMnemonic(0);
        action.setButton(concurrentModeButton);
        toolbar.add(concurrentModeButton);

        // Reads concurrentSeparator and concurrentModeButton, so it must come after both have been
        // created above.
        showConcurrentModeItemsAppropriately();
    }

    /**
     * Add a button to the main toolbar based on the given Action
     *
     * @param action      - The action
     * @param toolTipText - Tool tip text
     * @param image       - An image resource name
     * @return The newly created button
     */
    protected JButton addToolbarButton(AbstractAction action, String toolTipText, String image) {
        // Clearing the text leaves only the icon and the tooltip. If ConfigIconContainer returns
        // no icon for the name, the button keeps any icon configured from the action. The button
        // is appended after everything already on the flat toolbar.
        BuilderButton button = new BuilderButton(action);
        button.setText(null);
        button.setMnemonic(0);
        button.setToolTipText(toolTipText);

        ImageIcon icon = ConfigIconContainer.getIcon(image, false);
        if (icon != null) {
            button.setIcon(icon);
        }
        toolbar.add(button);
        return button;
    }

    /**
     * Construct the <b>File</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildFileMenu() {
        fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');

        buildMenuItem(fileMenu, NewDatabaseAction.class, 'N',
                ConfigResource.IDS_MENU_FILE_NEW_ACCELERATOR);
        buildMenuItem(fileMenu, OpenDatabaseAction.class, 'O',
                ConfigResource.IDS_MENU_FILE_OPEN_ACCELERATOR);
        buildMenuItem(fileMenu, CloseDatabaseAction.class, 'C',
                ConfigResource.IDS_MENU_FILE_CLOSE_ACCELERATOR);
        fileMenu.addSeparator();
        buildMenuItem(fileMenu, SaveDatabaseAction.class, 'S',
                ConfigResource.IDS_MENU_FILE_SAVE_ACCELERATOR);
        fileMenu.addSeparator();
        buildMenuItem(fileMenu, PrintAction.class, 'P',
                ConfigResource.IDS_MENU_FILE_PRINT_ACCELERATOR);
        fileMenu.addSeparator();
        //noinspection ConstantConditions
        OpenSystemFolderAction openSystemFolderAction = (OpenSystemFolderAction) getAction(OpenSystemFolderAction.class);
        if (openSystemFolderAction.isSupported()) {
            buildMenuItem(fileMenu, OpenSystemFolderAction.class, 'F', null);
            fileMenu.addSeparator();
        }
        buildMenuItem(fileMenu, ShowErrorDialogAction.class, 'L', null);
        fileMenu.addSeparator();

        // The four submenus are added in this order with no separators between them. Their items
        // are built without a popup, so updateEditMenu never touches them.
        buildFileClippingSubmenu(fileMenu);
        buildFileArchiveSubmenu(fileMenu);
        buildMobileAddressSubMenu(fileMenu);
        buildDeviceAddressSubMenu(fileMenu);

        fileMenu.addSeparator();

        buildFileManageDatabaseSubmenu(fileMenu);

        fileMenu.addSeparator();

        buildUpgradeSubmenu(fileMenu);

        fileMenu.addSeparator();

        buildMenuItem(fileMenu, ExitApplicationAction.class, 'X', null);

        return fileMenu;
    }

    private void buildUpgradeSubmenu(JMenu parentMenu) {
        buildMenuItem(parentMenu, UpgradeWebCTRLDatabaseAction.class, 'U', null);
    }

    private void buildFileClippingSubmenu(JMenu parentMenu) {
        JMenu clippingMenu = new JMenu("Clipping");
        clippingMenu.setMnemonic('I');
        parentMenu.add(clippingMenu);

        buildMenuItem(clippingMenu, null, ImportSystemFragmentAction.class, 'I', null);
        buildMenuItem(clippingMenu, null, ExportSystemFragmentAction.class, 'E', null);
    }

    private void buildFileArchiveSubmenu(JMenu parentMenu) {
        JMenu fileArchiveMenu = new JMenu("All Source Files");
        fileArchiveMenu.setMnemonic('F');
        parentMenu.add(fileArchiveMenu);

        buildMenuItem(fileArchiveMenu, null, ImportFileArchiveAction.class, 'I', null);
        buildMenuItem(fileArchiveMenu, null, ExportFileArchiveAction.class, 'E', null);
    }

    private void buildMobileAddressSubMenu(JMenu parentMenu) {
        JMenu subMenu = new JMenu("AddressIT");
        parentMenu.add(subMenu);

        buildMenuItem(subMenu, null, ImportMobileAddressingAction.class, 'i', null);
        buildMenuItem(subMenu, null, ExportMobileAddressingAction.class, '1', null);
        // The version-2 export item exists only in developer builds. Otherwise the AddressIT
        // submenu holds just the import and export items.
        if (CJProduct.isDeveloper())
            buildMenuItem(subMenu, null, ExportMobileAddressingv2Action.class, 'e', null);
    }

    private void buildDeviceAddressSubMenu(JMenu parentMenu) {
        JMenu subMenu = new JMenu("Device Addressing");
        parentMenu.add(subMenu);

        buildMenuItem(subMenu, null, ImportDeviceAddressingAction.class, 'i', null);
        buildMenuItem(subMenu, null, ExportDeviceAddressingAction.class, 'e', null);
    }

    /**
     * Construct the <b>File|Manage Database</b> submenu to add to the menu bar
     *
     * @param parentMenu the File menu
     */
    private void buildFileManageDatabaseSubmenu(JMenu parentMenu) {
        // Create a submenu
        JMenu manageDbMenu = new JMenu("Manage Database");
        manageDbMenu.setMnemonic('M');
        // Uses the same blank icon as the other submenus here that have no icon of their own.
        manageDbMenu.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
        parentMenu.add(manageDbMenu);

        buildMenuItem(manageDbMenu, MigrateDatabaseAction.class, 'M', null);
    }

    /**
     * Construct the <b>Edit</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildEditMenu() {
        editMenu = new JMenu("Edit");
        editMenu.setMnemonic('E');
        // The menu listener and the popup listener both call updateEditMenu, so the Edit menu and
        // the popup are recomputed from the current selection each time either opens. No other
        // code in this class changes their visibility.
        editMenu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                updateEditMenu();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });

        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                updateEditMenu();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

        // Each item built here with popupMenu is added to both menus from one Action and
        // registered under that Action's class. The items start out visible and stay that way
        // until the first updateEditMenu hides them.
        buildMenuItem(editMenu, popupMenu, AddAreaAction.class, 'A', null);
        buildMenuItem(editMenu, popupMenu, AddEquipmentBACnetAction.class, 'E', null);
        buildMenuItem(editMenu, popupMenu, AddEquipmentCCNAction.class, 'N', null);
        buildMenuItem(editMenu, popupMenu, AddEquipmentCMnetAction.class, 'Q', null);
        buildMenuItem(editMenu, popupMenu, AddSiteAction.class, 'S', null);
        buildMenuItem(editMenu, popupMenu, AddNetworkBACnetAction.class, 'N', null);
        buildMenuItem(editMenu, popupMenu, ForceToBbmdRouterAction.class, 'Q', null);
        buildMenuItem(editMenu, popupMenu, AddNetworkCMnetAction.class, 'C', null);
        buildMenuItem(editMenu, popupMenu, AddDeviceBACnetAction.class, 'V', null);
        buildMenuItem(editMenu, popupMenu, AddDeviceCMnetAction.class, 'C', null);
        buildMenuItem(editMenu, popupMenu, AddDeviceRouterBACnetAction.class, 'O', null);
        buildMenuItem(editMenu, popupMenu, AddDeviceHalfRouterBACnetAction.class, 'L', null);
        buildMenuItem(editMenu, popupMenu, AddDeviceRouterCMnetAction.class, 'O', null);
        buildMenuItem(editMenu, popupMenu, AddPointAction.class, 'P', null);
        // Each addEditSeparator call closes the group above it. updateEditMenu decides per id
        // whether to show it, mostly only when an item of that group was shown.
        addEditSeparator("0", true);

        buildMenuItem(editMenu, popupMenu, AddHierarchicalServerAction.class, 'H', null);
        buildMenuItem(editMenu, popupMenu, AddNavLinkAction.class, 'J', null);
        buildMenuItem(editMenu, popupMenu, AddNavLinkAboveAction.class, 'I', null);
        buildMenuItem(editMenu, popupMenu, DeleteHSTreeAction.class, 'K', null);
        addEditSeparator("hs", true);

        buildMenuItem(editMenu, popupMenu, AssignEquipmentAction.class, 'A', null);
        buildMenuItem(editMenu, popupMenu, UnassignEquipmentAction.class, 'R', null);
        buildMenuItem(editMenu, popupMenu, ReapplySourceTreeRulesAction.class, 'R', null);
        addEditSeparator("1", true);

        buildMenuItem(editMenu, popupMenu, CutNodesAction.class, 'Q', ConfigResource.IDS_MENU_EDIT_CUT_ACCELERATOR);
        buildMenuItem(editMenu, popupMenu, CopyNodesAction.class, 'Q', ConfigResource.IDS_MENU_EDIT_COPY_ACCELERATOR);
        buildMenuItem(editMenu, popupMenu, PasteNodesAction.class, 'Q', ConfigResource.IDS_MENU_EDIT_PASTE_ACCELERATOR);
        buildMenuItem(editMenu, popupMenu, ReplicateNodesAction.class, 'R', null);
        addEditSeparator("2", true);

        buildMenuItem(editMenu, popupMenu, DeleteNodesAction.class, 'Q', ConfigResource.IDS_MENU_EDIT_DELETE_ACCELERATOR);
        addEditSeparator("3", true);

        buildMenuItem(editMenu, popupMenu, FindAction.class, 'f', ConfigResource.MENU_EDIT_FIND_ACCELERATOR);
        buildMenuItem(editMenu, popupMenu, FindInDebugTreeAction.class, 'f', ConfigResource.MENU_EDIT_FIND_ACCELERATOR);
        addEditSeparator("4", true);

        // These are built with a null popup, so the move items appear only in the Edit menu and
        // are not entered in editMenuItems. Separator "5" is likewise kept out of the popup.
        buildMenuItem(editMenu, null, MoveNodeUpAction.class, 'U', ConfigResource.IDS_MENU_EDIT_MOVE_UP_ACCELERATOR);
        buildMenuItem(editMenu, null, MoveNodeDownAction.class, 'D', ConfigResource.IDS_MENU_EDIT_MOVE_DOWN_ACCELERATOR);
        addEditSeparator("5", false);

        buildMenuItem(editMenu, popupMenu, ReloadDriverDefinitionAction.class, 'L', null);
        buildMenuItem(editMenu, popupMenu, ReloadDefinitionAction.class, 'L', null);
        buildMenuItem(editMenu, popupMenu, RebuildJspAction.class, 'G', null);
        buildMenuItem(editMenu, popupMenu, RebuildGraphicsAction.class, 'G', null);
        buildMenuItem(editMenu, popupMenu, SetDefinitionDefaultsAction.class, 'Q', null);
        buildMenuItem(editMenu, popupMenu, SetDriverDefinitionDefaultsAction.class, 'Q', null);
        addEditSeparator("6", true);

        // A mnemonic of (char) 0 leaves the item without one.
        buildMenuItem(editMenu, popupMenu, ModuleStatusAction.class, (char) 0, null);
        addEditSeparator("7", true);

        buildMenuItem(editMenu, popupMenu, FindControlLinkAction.class, (char) 0, null);
        buildMenuItem(editMenu, popupMenu, FindInOtherTreeAction.class, 'S',
                ConfigResource.IDS_MENU_EDIT_SYNCHRONIZE_ACCELERATOR);
        addEditSeparator("8", true);

        buildMenuItem(editMenu, popupMenu, CopyNodePathAction.class, (char) 0, null);
        addEditSeparator("9", true);

        buildMenuItem(editMenu, popupMenu, GoToDefinitionAction.class, (char) 0, null);
        addEditSeparator("10", true);

        buildMenuItem(editMenu, popupMenu, GoToTargetAction.class, (char) 0, null);
        addEditSeparator("11", true);

        buildMenuItem(editMenu, popupMenu, GoToHierarchicalServerAction.class, (char) 0, null);
        addEditSeparator("12", true);

        // The library import submenus are not Action-based, so they are registered by hand under
        // LibraryEntryOverlord.class. That lets updateEditMenu show and hide them the same way as
        // the action items.
        JMenu importEditMenu = libraryEntryOverlord.getImportEditMenu();
        JMenu importContextMenu = libraryEntryOverlord.getImportContextMenu();
        editMenuItems.put(LibraryEntryOverlord.class, importEditMenu);
        popupMenuItems.put(LibraryEntryOverlord.class, importContextMenu);
        editMenu.add(libraryEntryOverlord.getImportEditMenu());
        popupMenu.add(libraryEntryOverlord.getImportContextMenu());

        buildMenuItem(editMenu, popupMenu, ExportToLibraryAction.class, 'X', null);
        addEditSeparator("13", true);

        buildMenuItem(editMenu, popupMenu, ExportCheckoutInfoAction.class, 'Z', null);
        buildMenuItem(editMenu, popupMenu, ImportCheckoutInfoAction.class, 'W', null);
        addEditSeparator("14", true);

        buildMenuItem(editMenu, popupMenu, RunElementPCLocaleAction.class, 'L', null);
        buildMenuItem(editMenu, popupMenu, RunElementPCAction.class, 'G', null);
        addEditSeparator("15", true);

        buildMenuItem(editMenu, popupMenu, RunPointCountAction.class, 'C', null);
        addEditSeparator("16", true);

        // this action checks server permissions against all selected BACnetDevices if a single node of this type is selected
        buildMenuItem(editMenu, popupMenu, CheckPermissionsAction.class, (char) 0, null);
        addEditSeparator("17", true);

        buildMenuItem(editMenu, popupMenu, EditNodePropertiesAction.class, 'I',
                ConfigResource.IDS_MENU_EDIT_PROPERTIES_ACCELERATOR);
        // Last fixed popup entry. External items added later land after this separator.
        popupMenu.add(externalMenuItemsSeparator);

        return editMenu;
    }

    /**
     * Creates a separate JSeparator for each menu, because one component cannot sit in two
     * containers. The popup copy is stored under the id even when addToPopup is false, and it is
     * then toggled but never displayed. Reusing an id would replace the earlier map entries and
     * leave the older separators untracked.
     */
    private void addEditSeparator(String id, boolean addToPopup) {
        JSeparator item = new JSeparator();
        editMenu.add(item);
        editMenuSeparators.put(id, item);
        // there are some separators we don't want to add to the popup
        JSeparator item2 = new JSeparator();
        popupMenuSeparators.put(id, item2);
        if (addToPopup) {
            popupMenu.add(item2);
        }
    }

    /**
     * The id must have been registered through addEditSeparator. The edit-map lookup is used
     * without a null check, so an unknown id throws a NullPointerException.
     */
    private void setEditSeparatorVisible(String id, boolean enable) {
        editMenuSeparators.get(id).setVisible(enable);
        // some separators do not show up on popup menu
        Component c = popupMenuSeparators.get(id);
        if (c != null) c.setVisible(enable);
    }

    /**
     * Construct the <b>Tree</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildTreeMenu() {
        treeMenu = new JMenu("Tree");
        treeMenu.setMnemonic('T');

        buildMenuItem(treeMenu, TreeExpandAllAction.class, 'X', null);
        buildMenuItem(treeMenu, TreeExpandBranchAction.class, 'E',
                ConfigResource.IDS_MENU_TREE_EXPAND_BRANCH_ACCELERATOR);
        buildMenuItem(treeMenu, TreeExpandBranchToPointsAction.class, 'P',
                ConfigResource.IDS_MENU_TREE_EXPAND_BRANCH_TO_POINTS_ACCELERATOR);
        treeMenu.addSeparator();
        buildMenuItem(treeMenu, TreeCollapseAllAction.class, 'C', null);
        buildMenuItem(treeMenu, TreeCollapseBranchAction.class, 'O',
                ConfigResource.IDS_MENU_TREE_COLLAPSE_BRANCH_ACCELERATOR);

        // The two source-tree items, with their separator, are added only when CoreProduct reports
        // source-tree support.
        if (CoreProduct.doesSourceTrees()) {
            treeMenu.addSeparator();
            buildMenuItem(treeMenu, AddUserDefineableSourceTreeAction.class, 'D', null);
            buildMenuItem(treeMenu, RemoveUserDefineableSourceTreeAction.class, 'R', null);
        }
        return treeMenu;
    }

    /**
     * Construct the <b>View</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildViewMenu() {
        viewMenu = new JMenu("View");
        viewMenu.setMnemonic('V');

        buildMenuItem(viewMenu, SetNodeDisplayOptionSelectionsAction.class, 'D', null);
        buildViewIndicatorSubmenu(viewMenu);

        viewMenu.addSeparator();
        buildMenuItem(viewMenu, RefreshViewAction.class, 'R', ConfigResource.IDS_MENU_VIEW_REFRESH_ACCELERATOR);

        return viewMenu;
    }

    private void buildViewIndicatorSubmenu(JMenu parentMenu) {
        // The radio items are tied to the indicate values 0 and 2. The item whose value equals the
        // current flags starts selected, so with flags of 1 neither starts selected. The
        // ButtonGroup keeps at most one selected afterwards.
        ButtonGroup layoutGroup = new ButtonGroup();

        indicateMenu = new ConfigRadioMenu("Highlight");
        indicateMenu.setMnemonic('H');
        indicateMenu.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
        parentMenu.add(indicateMenu);

        addAndSelectRadioButton(layoutGroup, buildRadioButtonMenuItem(indicateMenu,
                IndicateNoneAction.class, 'N'),
                0, getViewIndicateFlags());

        addAndSelectRadioButton(layoutGroup, buildRadioButtonMenuItem(indicateMenu,
                IndicateUnattachedAction.class, 'U'),
                2, getViewIndicateFlags());
    }

    /**
     * Only joins the item to the group. It selects the item when its id equals the selected id and
     * otherwise leaves its selection unchanged.
     */
    private void addAndSelectRadioButton(ButtonGroup group, JMenuItem menuItem, int thisResourcesID, int selectedResourceID) {
        group.add(menuItem);
        if (thisResourcesID == selectedResourceID) menuItem.setSelected(true);
    }

    /**
     * Construct the <b>Configure</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildConfigureMenu() {
        configMenu = new JMenu("Configure");
        configMenu.setMnemonic('C');

        buildMenuItem(configMenu, ConfigureApplicationPreferencesAction.class, 'P', null);

        return configMenu;
    }

    /**
     * Construct the <b>Action</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildActionMenu() {
        actionMenu = new JMenu("Action");
        actionMenu.setMnemonic('A');

        // The menu's contents come from updateActionMenu, which runRunModeChanged-style callbacks
        // reuse, so the menu built here and the one after a run-mode change are assembled the same
        // way.
        updateActionMenu();

        return actionMenu;
    }

    private void updateActionMenu() {
        // Rebuilds the menu from scratch on every call, clearing it first so repeated run-mode
        // changes do not duplicate items. Example: in normal mode the menu holds the reload, scan
        // and integrity items. In any other mode the Run Mode submenu sits between scan and
        // integrity.
        actionMenu.removeAll();

        buildMenuItem(actionMenu, ReloadSelectedDefinitionsAction.class, 'R', null);
        buildMenuItem(actionMenu, ScanForNewDeviceDriversAction.class, 'S', null);

        if (!configMainFrame.getSiteBuilderController().getFoundation().getRunMode().isNormal() && actionRunModeSubmenu != null)
            actionMenu.add(actionRunModeSubmenu);

        buildMenuItem(actionMenu, CheckDatabaseIntegrityAction.class, 'D', null);
    }

    /**
     * Construct the <b>Action|Run Mode</b> submenu to add to the menu bar
     *
     * @return A new menu
     */
    private JComponent getActionRunModeSubmenu() {
        // Built only on the first call and cached in runModeMenu, so later calls return the same
        // submenu. Read-only is registered with value 0 against a selection of 0 and starts
        // selected, while writable (value 1) starts unselected.
        if (runModeMenu == null) {
            ButtonGroup buttonGroup = new RunModeButtonGroup(configMainFrame);
            runModeMenu = new ConfigRadioMenu("Run Mode");
            runModeMenu.setIcon(ConfigIconContainer.getIcon("BLANK_ICON", false));
            runModeMenu.setMnemonic('M');

            JMenuItem radioButton = buildRadioButtonMenuItem(runModeMenu, SetRunModeReadOnlyAction.class, 'R');
            addAndSelectRadioButton(buttonGroup, radioButton, 0, 0);
            radioButton.setAction(getAction(SetRunModeReadOnlyAction.class));

            radioButton = buildRadioButtonMenuItem(runModeMenu, SetRunModeWritableAction.class, 'W');
            addAndSelectRadioButton(buttonGroup, radioButton, 1, 0);
            radioButton.setAction(getAction(SetRunModeWritableAction.class));
        }

        return runModeMenu;
    }

    /**
     * Construct the <b>Help</b> menu to add to the menu bar
     *
     * @return A new menu
     */
    private JMenu buildHelpMenu() {

        helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');

        // Not backed by an Action. Its listener opens the HTML viewer on the default help link,
        // owned by the main frame's window.
        helpItem = new JMenuItem("Help");
        helpItem.setIcon(ConfigIconContainer.getIcon("HELP_ICON", false));
        helpItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                HTMLViewer.runViewer(HelpLinks.HELP_LINK_DEFAULT.toString(), configMainFrame.getWindow());
            }
        });
        helpItem.setMnemonic('E');
        helpMenu.add(helpItem);

        helpMenu.addSeparator();

        buildMenuItem(helpMenu, ApplyUpdateAction.class, 'U', null);

        helpMenu.addSeparator();

        // Built directly from the about Action rather than through buildMenuItem, so no
        // accelerator is written to that Action and its tooltip is kept.
        JMenuItem helpAboutItem = new JMenuItem(getAction(ShowAboutDialogAction.class));
        helpAboutItem.setMnemonic('A');
        helpMenu.add(helpAboutItem);

        return helpMenu;
    }

    /**
     * This goes through the last selected tree (Equipment or Debug) and updates the Edit menu based on the currently
     * selected node.
     */
    private void updateEditMenu() {

        // Starts from a blank state in which every registered item and separator is hidden, and
        // each section below shows again what applies. Enabled states are not reset here.
        hideAllDynamicItems();

        // act like this menu is empty if we don't have a database loaded
        if (!siteBuilderController.getFoundation().getDatabaseLord().isDatabaseLoaded()) {
            // Returning here leaves every dynamic item hidden. It also skips the
            // external-separator update, the layout refresh and the observer notification.
            return;
        }

        final TreeView view = siteBuilderController.getTreeViewLord().getActiveView();

        // The selection comes from the active view only. With no view or no selected node, all
        // four stay at their defaults: a selectionCount of 0 skips the Add section, and a null
        // SiteBuilderNode makes every hasFlagSet check false.
        SiteBuilderNode selectedSiteBuilderNode = null;
        CoreNode selectedCoreNode = null;
        CoreNode targetOfSelectedCoreNode = null;
        int selectionCount = 0;

        if (view != null) {
            // The cast requires the active view's tree nodes to be ConfigTreeNode instances.
            ConfigTreeNode configTreeNode = (ConfigTreeNode) view.getFirstSelectedTreeNode();
            if (configTreeNode != null) {
                selectedSiteBuilderNode = configTreeNode.getSiteBuilderNode();
                selectedCoreNode = view.getSelectedCoreNode();
                targetOfSelectedCoreNode = CoreNodeUtility.getTargetCoreNode(selectedCoreNode);
                selectionCount = view.getSelectionCount();
            }
        }

        // endFlag is the value passed to every setEditSeparatorVisible call. unsentItem records
        // whether the current group has shown an item, so the group's closing separator appears
        // only then, and it is reset after each group.
        final boolean endFlag = true;
        boolean unsentItem = false;

        // Add section
        if (selectionCount == 1) {
            // Each check asks NodeChildrenRules whether a child with the given type code may be
            // added under the selected node, and if so shows the matching Add item. Several also
            // require the product to support the protocol involved.
            if (NodeChildrenRules.canAddChild((short) 9, selectedCoreNode)) {

                setMenuItemVisible(AddAreaAction.class);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 68, selectedCoreNode)) {

                setMenuItemVisible(AddHierarchicalServerAction.class);
                // The hierarchical-server and navigation items close with separator "hs", so each
                // of those branches turns it on directly instead of going through unsentItem.
                setEditSeparatorVisible("hs", true);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 67, selectedCoreNode)) {

                setMenuItemVisible(AddNavLinkAction.class);
                setEditSeparatorVisible("hs", true);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 207, selectedCoreNode)) {
                if (CJProduct.doesBACnetProtocol()) { // BACnet
                    setMenuItemVisible(AddEquipmentBACnetAction.class);
                    unsentItem = true;
                }
                // Checked apart from the BACnet test, so the BACnet and CCN add-equipment items
                // can both appear for one node.
                if (ServerSettings.isUseCcn(selectedCoreNode.getSession())) { // CCN
                    setMenuItemVisible(AddEquipmentCCNAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 302, selectedCoreNode)) {
                if (CJProduct.doesCMnetProtocol()) {
                    setMenuItemVisible(AddEquipmentCMnetAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 105, selectedCoreNode)) {

                setMenuItemVisible(AddSiteAction.class);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 202, selectedCoreNode)
                    && CJProduct.doesBACnetProtocol()) {

                setMenuItemVisible(AddNetworkBACnetAction.class);
                unsentItem = true;
            }
            // signature for ForceToBBMDRouterAction
            if ((NodeChildrenRules.canAddChild((short) 202, selectedCoreNode)
                    && CJProduct.doesBACnetProtocol())
                    && selectedCoreNode.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false)) {

                setMenuItemVisible(ForceToBbmdRouterAction.class);
                // only enable if the network is not already a BBMD router
                enableMenuItem(ForceToBbmdRouterAction.class, isNotBBMDRouter(selectedCoreNode));
                unsentItem = true;
            }

            // signature for ForceToBBMDRouterAction
            if (selectedCoreNode.getNodeType() == 204
                    && selectedCoreNode.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false)
                    && CJProduct.doesBACnetProtocol() ) { // it is an IP device trying to force to router here

                final CoreHWDevice hardwareDevice = (CoreHWDevice) selectedCoreNode;

                if (hardwareDevice.isCapableOfBBMD()) {
                    setMenuItemVisible(ForceToBbmdRouterAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 300, selectedCoreNode)) {
                if (CJProduct.doesCMnetProtocol()) {
                    setMenuItemVisible(AddNetworkCMnetAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 204, selectedCoreNode)
                    && CJProduct.doesBACnetProtocol()) {

                setMenuItemVisible(AddDeviceBACnetAction.class);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 301, selectedCoreNode)) {
                if (CJProduct.doesCMnetProtocol()) {
                    setMenuItemVisible(AddDeviceCMnetAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 233, selectedCoreNode)
                    && CJProduct.doesBACnetProtocol()) {

                setMenuItemVisible(AddDeviceRouterBACnetAction.class);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 237, selectedCoreNode) && CJProduct.doesBACnetProtocol()) {

                setMenuItemVisible(AddDeviceHalfRouterBACnetAction.class);
                unsentItem = true;
            }

            if (NodeChildrenRules.canAddChild((short) 305, selectedCoreNode)) {
                if (CJProduct.doesCMnetProtocol()) {
                    setMenuItemVisible(AddDeviceRouterCMnetAction.class);
                    unsentItem = true;
                }
            }

            if (NodeChildrenRules.canAddChild((short) 214, selectedCoreNode)) {

                setMenuItemVisible(AddPointAction.class);
                unsentItem = true;
            }

            if (selectedCoreNode != null) {
                // The add-navigation-link-above item needs tree type 1, node type 5 and
                // concurrentMode false. The delete-navigation-tree check below uses node type 66
                // with the same other conditions.
                if ((selectedCoreNode.getTreeType() == 1)
                        && (selectedCoreNode.getNodeType() == 5) && !concurrentMode) {
                    // add navigation link
                    setMenuItemVisible(AddNavLinkAboveAction.class);
                    setEditSeparatorVisible("hs", true);
                    unsentItem = true;
                }
            }

            if (selectedCoreNode != null) {
                if ((selectedCoreNode.getTreeType() == 1)
                        && (selectedCoreNode.getNodeType() == 66) && !concurrentMode) {
                    // delete navigation tree
                    setMenuItemVisible(DeleteHSTreeAction.class);
                    setEditSeparatorVisible("hs", true);
                    unsentItem = true;
                }
            }

        } // end outer if

        // Closes the Add group, so separator "0" shows only when at least one item above was made
        // visible.
        if (unsentItem) {
            setEditSeparatorVisible("0", endFlag);
            unsentItem = false;
        }

        // Equipment assignment, unassignment, and reapplication of rules
        if (NodeChildrenRules.canAddChildLink((short) 207, selectedCoreNode)
                || NodeChildrenRules.canAddChildLink((short) 302, selectedCoreNode)
                || NodeChildrenRules.canAddChildRef((short) 207, selectedCoreNode, targetOfSelectedCoreNode)
                || NodeChildrenRules.canAddChildRef((short) 302, selectedCoreNode, targetOfSelectedCoreNode)) {

            setMenuItemVisible(AssignEquipmentAction.class);
            unsentItem = true;
        }
        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanDetach)) {

            setMenuItemVisible(UnassignEquipmentAction.class);
            unsentItem = true;
        }
        if (selectedCoreNode != null) {
            if (NodeChildrenRules.canReapplySourceTreeRules(selectedCoreNode)) {

                setMenuItemVisible(ReapplySourceTreeRulesAction.class);
                unsentItem = true;
            }
        }
        if (unsentItem) {
            setEditSeparatorVisible("1", endFlag);
            unsentItem = false;
        }


        // Cut, copy and paste appear together for any node that is not discovered. The
        // CanCut-style flags play no part in this.
        if ((selectedCoreNode != null) && (!selectedCoreNode.isDiscovered())) { // exclude discovered node from cut copy and paste
            setMenuItemVisible(CutNodesAction.class);
            setMenuItemVisible(CopyNodesAction.class);
            setMenuItemVisible(PasteNodesAction.class);
            unsentItem = true;
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanReplicate)) {
            // Replicate needs both the CanReplicate flag and a node that is not discovered.
            if ((selectedCoreNode != null) && (!selectedCoreNode.isDiscovered())) { // exclude discovered node from replicas
                setMenuItemVisible(ReplicateNodesAction.class);
                unsentItem = true;
            }
        }

        if (unsentItem) {
            setEditSeparatorVisible("2", endFlag);
            unsentItem = false;
        }

        // Delete section
        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanDelete)) {
            // Delete has a group of its own, so separator "3" is turned on with the item and
            // unsentItem is not needed.
            setMenuItemVisible(DeleteNodesAction.class);

            setEditSeparatorVisible("3", endFlag);
        }

        // Find section
        if (view != null && view.getViewType()
                == TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType()) {
            setMenuItemVisible(FindInDebugTreeAction.class);
        } else {
            setMenuItemVisible(FindAction.class);
        }

        setEditSeparatorVisible("4", endFlag);

        /* Move section */
        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.IsImmovable)) {

            setMenuItemVisible(MoveNodeUpAction.class);
            setMenuItemVisible(MoveNodeDownAction.class);

            setEditSeparatorVisible("5", endFlag);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanReloadDefinition)) {
            // The category test picks which of the two reload items appears, so they never show
            // together. selectedCoreNode is dereferenced here, so any SiteBuilderNode carrying
            // this flag is expected to have a core node as well.
            if (selectedCoreNode.isInCategory(1048576)) {
                setMenuItemVisible(ReloadDriverDefinitionAction.class);
                unsentItem = true;
            } else {
                setMenuItemVisible(ReloadDefinitionAction.class);
                unsentItem = true;
            }
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanRebuildJSPs)
                && (selectionCount == 1)) {

            setMenuItemVisible(RebuildJspAction.class);
            unsentItem = true;
        }

        // Rebuild graphics adds two conditions to its flag: exactly one node selected and a core
        // node with tree type 1.
        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanRebuildGraphics)
                && (selectionCount == 1)
                && (selectedCoreNode.getTreeType() == 1)) {

            setMenuItemVisible(RebuildGraphicsAction.class);
            unsentItem = true;
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanSetToDefault)) {
            setMenuItemVisible(SetDefinitionDefaultsAction.class);
            unsentItem = true;
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanSetDriverDefaults)) {

            setMenuItemVisible(SetDriverDefinitionDefaultsAction.class);
            unsentItem = true;
        }

        // Closes the definition group, so separator "6" follows only when a reload, rebuild or
        // set-defaults item was shown.
        if (unsentItem) {

            setEditSeparatorVisible("6", endFlag);
            unsentItem = false;
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanGetModuleStatus) && (selectionCount == 1)) {

            setMenuItemVisible(ModuleStatusAction.class);
            setEditSeparatorVisible("7", endFlag);
        }

        if (selectionCount == 1) {
            // Both cross-tree items need a single selection. The control-link item also needs an
            // opposing view of tree type 2, a developer build and the node flag. The other-tree
            // item needs either its flag or an opposing view that is the debug view.
            if (configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView() != null &&
                    configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().getTreeType()
                            == 2 && CJProduct.isDeveloper() &&
                    hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanGoToControlLink)) {

                setMenuItemVisible(FindControlLinkAction.class);
            }

            if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.MayExistInOppositeTree) ||
                    (configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView() != null &&
                    configMainFrame.getSiteBuilderController().getTreeViewLord().getOpposingActiveView().getViewType()
                            == TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType())) {

                setMenuItemVisible(FindInOtherTreeAction.class);

                setEditSeparatorVisible("8", endFlag);

                unsentItem = false;
            }
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.DebugCanGetPath)) {

            // Each debug navigation item from here to the library section shows with its own
            // closing separator, "9" to "12".
            setMenuItemVisible(CopyNodePathAction.class);

            setEditSeparatorVisible("9", endFlag);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.DebugCanGoToDefinition)) {

            setMenuItemVisible(GoToDefinitionAction.class);

            setEditSeparatorVisible("10", endFlag);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.DebugCanGoToTarget)) {

            setMenuItemVisible(GoToTargetAction.class);

            setEditSeparatorVisible("11", endFlag);
        }
        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.DebugCanGoToHierarchicalServerValue)) {

            setMenuItemVisible(GoToHierarchicalServerAction.class);

            setEditSeparatorVisible("12", endFlag);
        }
        // Either library flag shows both the import submenus (keyed by LibraryEntryOverlord.class)
        // and the export item.
        if (hasFlagSet(selectedSiteBuilderNode, (SiteBuilderNodeFlag.CanImportLibrary))
                || hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanExportLibrary)) {

            setMenuItemVisible(LibraryEntryOverlord.class);
            setMenuItemVisible(ExportToLibraryAction.class);
            setEditSeparatorVisible("13", endFlag);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanExportPointCount)) {

            setMenuItemVisible(ExportCheckoutInfoAction.class);
            setMenuItemVisible(ImportCheckoutInfoAction.class);
            setEditSeparatorVisible("14", endFlag);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanPerformLocalPointCount)) {

            // Separator "15" is tied to the global point-count flag alone. If only the local flag
            // is set, the local item shows with no separator turned on after it.
            setMenuItemVisible(RunElementPCLocaleAction.class);
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanPerformGlobalPointCount)) {

            setMenuItemVisible(RunElementPCAction.class);
            setEditSeparatorVisible("15", endFlag);   // end of line1
        }

        if (hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanPerformPointCount)) {

            setMenuItemVisible(RunPointCountAction.class);
            setEditSeparatorVisible("16", endFlag);   // end of line 2
        }

        if (selectionCount == 1) {
            // Permission checking is offered only for a single selection whose core node is a
            // CoreBACnetHWDevice.
            if (selectedCoreNode instanceof CoreBACnetHWDevice) {

                setMenuItemVisible(CheckPermissionsAction.class);
                setEditSeparatorVisible("17", endFlag);   // for BACnet devices allows permission checking
            }
        }

        Action action = getAction(EditNodePropertiesAction.class);   // modal properties dialog
        // Properties is controlled through the Action's enabled state rather than by hiding an
        // item, so the change reaches every control built on that Action. Example: with two nodes
        // selected, isEditable is false even when the first node has CanEdit.
        boolean isEditable = hasFlagSet(selectedSiteBuilderNode, SiteBuilderNodeFlag.CanEdit) && (selectionCount == 1);
        action.setEnabled(isEditable);

        // Show the debug or the regular properties item depending on the active view
        if (view != null && view.getViewType()
                == TreePropertyConstants.DEBUG_VIEW_ATTRIBUTES.getViewType()) {
            setMenuItemVisible(EditDebugNodePropertiesAction.class);
        } else {
            setMenuItemVisible(EditNodePropertiesAction.class);
        }

        // do this last to make sure the last separator (which must always be present) is valid
        appendExternalMenuItemsToMenu();

        // Showing and hiding items changes the menus' sizes, so both are marked for layout before
        // they are drawn.
        popupMenu.invalidate();

        editMenu.revalidate();

        // Tell everyone that we've updated the edit menu
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((MenuObserver) observer).editMenuUpdated();
            }
        });
    }

    /**
     * Returns true if our node is not a router.
     *
     * @param selectedCoreNode our node
     * @return true if our node is not a router.
     */
    private boolean isNotBBMDRouter(CoreNode selectedCoreNode) {

        // A missing BBMD_ROUTER attribute reads as false, so such a node counts as not being a
        // BBMD router.
        return !selectedCoreNode.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
    }

    /**
     * Determine if a site builder node has the requested flag. Safe to call when the node is null.
     *
     * @param siteBuilderNode The node
     * @param flag            The flag
     * @return True if this node exists and has the flag, otherwise false
     */
    public boolean hasFlagSet(SiteBuilderNode siteBuilderNode, SiteBuilderNodeFlag flag) {
        if (siteBuilderNode == null) return false;
        return siteBuilderNode.hasFlagSet(flag);
    }

    /**
     * This makes the provided menu item visible if it was set up properly by the build methods.
     *
     * @param actionClass The action class of the menu item
     */
    private void setMenuItemVisible(Class actionClass) {
        // The lookup uses the class passed in, while buildMenuItem stores entries under
        // action.getClass(). The two match only when the ActionLord returns an instance of exactly
        // that class. A class with no entry is ignored without error.
        JMenuItem editMenuItem = editMenuItems.get(actionClass);
        JMenuItem popupMenuItem = popupMenuItems.get(actionClass);
        if (editMenuItem != null) editMenuItem.setVisible(true);
        if (popupMenuItem != null) popupMenuItem.setVisible(true);
    }

    private void enableMenuItem(Class actionClass, boolean enabled) {
        // Sets the enabled state on the two menu items, not on the Action. Toolbar buttons and
        // other controls built on the same Action keep their own state.
        JMenuItem editMenuItem = editMenuItems.get(actionClass);
        JMenuItem popupMenuItem = popupMenuItems.get(actionClass);
        if (editMenuItem != null) editMenuItem.setEnabled(enabled);
        if (popupMenuItem != null) popupMenuItem.setEnabled(enabled);
    }

    /**
     * In order to control more accurately which menu items are visible, they are all set here.
     */
    private void hideAllDynamicItems() {
        // Only registered entries are touched. Items built without a popup, and the separator
        // before the external items, keep whatever visibility they already had.
        for (JMenuItem menuItem : editMenuItems.values()) {
            menuItem.setVisible(false);
        }

        for (JMenuItem menuItem : popupMenuItems.values()) {
            menuItem.setVisible(false);
        }

        for (Component component : editMenuSeparators.values()) {
            component.setVisible(false);
        }

        for (Component component : popupMenuSeparators.values()) {
            component.setVisible(false);
        }
    }

    public String getViewIndicateText() {
        // Example: flags of 1 give "(Incomplete)" and 2 give "(Not Assigned)". A value of 0, or
        // any other value, gives an empty string.
        int indicate = getViewIndicateFlags();
        switch (indicate) {
            case 1:
                return "(Incomplete)";
            case 2:
                return "(Not Assigned)";
            default:
                return "";
        }
    }

    /**
     * Process a popup request for the active tree view.
     *
     * @param component Component responsible for displaying this popup
     * @param point     Position of popup
     */
    public void viewPopupRequested(Component component, Point point) {
        // show fires popupMenuWillBecomeVisible, so updateEditMenu refreshes the items before the
        // menu appears. revalidate then lays out the refreshed contents, and requestFocus moves
        // focus to the popup.
        popupMenu.show(component, point.x, point.y);
        popupMenu.revalidate();
        popupMenu.requestFocus();
    }

    public void runModeChanged(RunMode.Mode newMode) {
        // newMode is not read. Both helpers query the RunMode for its current state instead.
        updateActionMenu();
        showConcurrentModeItemsAppropriately();
    }

    private void showConcurrentModeItemsAppropriately() {
        // Any mode other than normal shows the separator and the swap button. Both fields must
        // already exist, so this depends on buildToolbar having created them.
        boolean isConcurrentModeVisible = !siteBuilderController.getFoundation().getRunMode().isNormal();
        concurrentSeparator.setVisible(isConcurrentModeVisible);
        concurrentModeButton.setVisible(isConcurrentModeVisible);
    }

    /**
     * Construct an action for the menu system.
     *
     * @param menu        - The menu to add to
     * @param popup       - The popup menu to add to or null
     * @param actionClass - The class of the action
     * @param mnemonic    - The mnemonic key code
     * @param accelerator - The accelerator or null
     * @return The new menu item
     */
    private JMenuItem buildMenuItem(JMenu menu, JPopupMenu popup, Class actionClass, int mnemonic, KeyStroke accelerator) {
        // Resolves the Action through getAction, so the ActionLord must hold an instance for
        // actionClass.
        Action action = getAction(actionClass);
        return buildMenuItem(menu, popup, action, mnemonic, accelerator);
    }

    private JMenuItem buildMenuItem(JMenu menu, JPopupMenu popup, Action action, int mnemonic, KeyStroke accelerator) {
        // menu.add(action) creates an item configured from the Action. The accelerator is also
        // written into the Action, so the popup item created next inherits it, and a null
        // accelerator clears any accelerator the Action already had. The tooltip copied from the
        // Action is removed from the menu item.
        JMenuItem menuItem = menu.add(action);
        menuItem.setMnemonic(mnemonic);
        menuItem.setAccelerator(accelerator);
        action.putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
        menuItem.setToolTipText(null);

        if (popup != null) {
            // Only items that have a popup copy are registered. Because the maps key on the
            // Action's runtime class, a second registration for the same class overwrites the
            // first.
            JMenuItem popupMenuItem = popup.add(action);
            editMenuItems.put(action.getClass(), menuItem);
            popupMenuItems.put(action.getClass(), popupMenuItem);
        }

        return menuItem;
    }

    private JMenuItem buildMenuItemAddSeparator(JMenu menu, JPopupMenu popup, Class actionClass, int mnemonic, KeyStroke accelerator) {
        // Builds one item and then closes it with a plain separator in the menu and, when given,
        // in the popup. These separators are not in the id maps, so updateEditMenu never hides
        // them.
        JMenuItem item = buildMenuItem(menu, popup, actionClass, mnemonic, accelerator);
        menu.addSeparator();
        if (popup != null) popup.addSeparator();
        return item;
    }

    private JMenuItem buildMenuItem(JMenu menu, Class actionClass, int mnemonic, KeyStroke accelerator) {
        // Shorthand for items that live only in a menu-bar menu and take no part in the Edit-menu
        // show and hide cycle.
        return buildMenuItem(menu, null, actionClass, mnemonic, accelerator);
    }

    private JMenuItem buildRadioButtonMenuItem(ConfigRadioMenu menu, Class actionClass, int mnemonic) {
        // Adds the item through ConfigRadioMenu.add. Unlike buildMenuItem, it sets no accelerator
        // and registers nothing, and selection is left to the caller's ButtonGroup.
        Action action = getAction(actionClass);
        JMenuItem menuItem = menu.add(action);
        menuItem.setMnemonic(mnemonic);
        menuItem.setToolTipText(null);
        return menuItem;
    }

    public void addMenuObserver(MenuObserver observer, boolean runInDispatchThread) {
        // The dispatch-thread flag is passed to ObservableOverlord together with the observer.
        // editMenuUpdated is the only callback this class sends.
        observableOverlord.addObserver(observer, runInDispatchThread);
    }

    public void removeMenuObserver(MenuObserver observer) {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Callback sent at the end of each completed updateEditMenu pass, after all visibility and
     * layout changes.
     */
    public static interface MenuObserver {
        public void editMenuUpdated();
    }

    /**
     * Wraps one popup item supplied from outside; a null menuItem makes both add and remove do
     * nothing. equals is not overridden, so the list finds entries by identity.
     */
    public static class ExternalMenuItemInfo {
        public JMenuItem menuItem;
    }

    public void addExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {

        // The item goes at the end of the popup, after the external-items separator. It must carry
        // an Action, since that Action's SMALL_ICON is read. An Action with no icon gets the blank
        // icon, which applies to every control sharing that Action.
        if (externalMenuItemInfo.menuItem == null) return;

        externalMenuItems.add(externalMenuItemInfo);
        popupMenu.add(externalMenuItemInfo.menuItem);

        // give external menu items a blank icon to help keep items aligned
        if (externalMenuItemInfo.menuItem.getAction().getValue(Action.SMALL_ICON) == null)
            externalMenuItemInfo.menuItem.getAction().putValue(Action.SMALL_ICON, ConfigIconContainer.getIcon("BLANK_ICON", false));
    }

    public void removeExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {
        // Removes the same wrapper instance from the list and its item from the popup. A wrapper
        // that was never added leaves both unchanged.
        if (externalMenuItemInfo.menuItem == null) return;

        externalMenuItems.remove(externalMenuItemInfo);
        popupMenu.remove(externalMenuItemInfo.menuItem);
    }

    private void appendExternalMenuItemsToMenu() {
        // the separator is only shown when at least one external item is visible

        if (externalMenuItems.isEmpty()) {
            externalMenuItemsSeparator.setVisible(false);
        } else {
            boolean areAnyExternalItemsVisible = false;
            for (Iterator<ExternalMenuItemInfo> iterator = externalMenuItems.iterator(); iterator.hasNext() && !areAnyExternalItemsVisible; ) {
                ExternalMenuItemInfo externalMenuItemInfo = iterator.next();
                areAnyExternalItemsVisible |= externalMenuItemInfo.menuItem.isVisible();
            }
            externalMenuItemsSeparator.setVisible(areAnyExternalItemsVisible);
        }
    }
}
