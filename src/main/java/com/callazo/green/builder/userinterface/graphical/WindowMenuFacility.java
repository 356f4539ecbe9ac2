package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SetActiveViewActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;

/**
 * Facility which manages the window menu, listing the toggle window items and the open views
 */
public class WindowMenuFacility implements ViewObserver, ViewChangeObserver
{
    /**
     * Each window menu holds the toggle items first, then a separator, then one item per open view
     * in director order.
     */
    private final ResourceKey windowMenuResourceKey = new ResourceKey("window-menu");
    private final ResourceKey windowMenuMnemonicResourceKey = new ResourceKey("window-menu-mnemonic");
    private InternationalizedMenu menu;
    private JMenuItem[] toggleMenuItems;
    private java.util.List viewMenuItems;
    private ActuatorsDirector actuatorsDirector;
    private ViewDirector viewDirector;
    private LanguageInfo lookup;

    public WindowMenuFacility()
    {
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    /*
      construction and initialization
    */
    public WindowMenuFacility(JMenuItem[] toggleItems, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ModificationObservable modificationObservable, LanguageInfo lookup)
    {
        toggleMenuItems = toggleItems;
        this.actuatorsDirector = actuatorsDirector;
        this.viewDirector = viewDirector;
        this.lookup = lookup;
        // Holds only the view items so the active-view check mark can be updated without
        // rebuilding the menu.
        viewMenuItems = new Vector();

        // The menu is built before the observers register, so it exists before any view event
        // arrives.
        setupUI();

        // attach to the view director so we get informed about changes to the view directory
        viewDirector.addViewObserver(this);

        // attach to view director modifications so we get informed about modification flag changes
        modificationObservable.addViewFlagObserver(this, true);
    }


    public WindowMenuFacility(ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ModificationObservable modificationObservable, LanguageInfo lookup)
    {
        // With no toggle items the menu begins with the separator.
        this(new JMenuItem[0], actuatorsDirector, viewDirector, modificationObservable, lookup);
    }

    public InternationalizedMenu getMenu()
    {
        return menu;
    }

    private void setupUI()
    {
        // create the views menu
        menu = new InternationalizedMenu(lookup, windowMenuResourceKey.toString(), windowMenuMnemonicResourceKey.toString());

        // synchronize the contents of the menu with the directory of views
        synchronizeViewsWithMenu();
    }

    public void setToggleWindowMenuItems(JMenuItem[] toggleMenuItems)
    {
        // Setting new toggle items rebuilds the whole menu.
        this.toggleMenuItems = toggleMenuItems;

        synchronizeViewsWithMenu();
    }

    /**
     * Synchronize the views in the directory with the list of views in the menu.
     */
    private void synchronizeViewsWithMenu()
    {
        // remove all of the current menu items
        menu.removeAll();

        // add the toggle window menu items
        addToggleWindowMenuItems();

        // add a separator before the views
        menu.addSeparator();

        // clear the list of our menu items
        viewMenuItems.clear();

        // add all of the views in the view directory to the menu
        View[] views = viewDirector.getAllViews();
        for (View view : views)
        {
            addViewToMenu(view);
        }
    }

    private void addToggleWindowMenuItems()
    {
        for (JMenuItem toggleMenuItem : toggleMenuItems)
        {
            menu.add(toggleMenuItem);
        }
    }

    /**
     * The menu and action parameters create the item, but the item is not added to the menu passed
     * in.
     */
    public InternationalizedMenuItem addMenuItem(InternationalizedMenu menu, InternationalizedAbstractAction action)
    {
        InternationalizedMenuItem menuItem = new InternationalizedMenuItem(action, lookup, 3);

        return menuItem;
    }

    private void addViewToMenu(View view)
    {
        // get the name and determine if it is modified
        String viewName = view.getName();
        if (view.isModified())
        {
            // An asterisk after the name marks a view with unsaved changes.
            viewName += " *";
        }

        // create the menu item
        InternationalizedMenuItem menuItem = new InternationalizedMenuItem(new SelectViewAction(lookup, view),
                lookup,
                3);
        menuItem.setText(viewName);
        // Clears the tooltip that the internationalized item set up for the shared "untitled-view"
        // key.
        menuItem.setToolTipText(null);
        menu.add(menuItem);

        // add this to the list
        viewMenuItems.add(menuItem);

        // is this the active view?
        if (view == viewDirector.getActiveView())
            menuItem.setIcon(VbImage.IMAGE_CHECK.getIcon());
        else
            menuItem.setIcon(VbImage.BLANK.getIcon());
    }

    private class SelectViewAction extends InternationalizedAbstractAction
    {
        private View view;

        public SelectViewAction(LanguageInfo languageInfo, View view)
        {
            // Every view action uses the same resource key, and the real name is set on the menu
            // item afterwards.
            super(languageInfo, "untitled-view");
            this.view = view;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The actuator is looked up on every click rather than kept in a field.
            SetActiveViewActuator act = (SetActiveViewActuator) actuatorsDirector.getActuator(SetActiveViewActuator.class);

            // activate the view
            act.activate(view);
        }

        public View getView()
        {
            return view;
        }
    }

    /**
     * Sent when the view which should be active changed.
     *
     * @param view the view which should now be active.
     */
    public void activeViewChanged(View view)
    {
        // indicate which of the views is the selected view
        indicateCurrentView();
    }

    /**
     * Sent when the view has been opened
     *
     * @param view the view which was opened
     */
    public void viewOpened(View view)
    {
        // synchronize the views and generate a new menu
        synchronizeViewsWithMenu();
    }

    /**
     * Sent when a view has been closed
     *
     * @param view the view object that was closed
     */
    public void viewClosed(View view)
    {
        // synchronize the views and generate a new menu
        synchronizeViewsWithMenu();
    }

    /**
     * Sent when a view has saved.
     *
     * @param view the view which has just been saved.
     */
    public void viewSaved(View view)
    {
        // synchronize the views and generate a new menu
        synchronizeViewsWithMenu();
    }

    /**
     * Sent when a view has changed, such as its modification status.
     *
     * @param view the view which has changed.
     */
    public void viewChange(View view)
    {
        // synchronize the views and generate a new menu
        synchronizeViewsWithMenu();
    }

    /**
     * Indicate which view in the directory of views is the current view.
     */
    private void indicateCurrentView()
    {
        for (Object viewMenuItem : viewMenuItems)
        {
            // Every item in viewMenuItems was created by addViewToMenu, so each one holds a
            // SelectViewAction.
            InternationalizedMenuItem menuItem = (InternationalizedMenuItem) viewMenuItem;

            SelectViewAction action = (SelectViewAction) menuItem.getAction();
            if (action.getView() == viewDirector.getActiveView())
            {
                menuItem.setIcon(VbImage.IMAGE_CHECK.getIcon());
            }
            else
            {
                menuItem.setIcon(VbImage.BLANK.getIcon());
            }
        }
    }
}
