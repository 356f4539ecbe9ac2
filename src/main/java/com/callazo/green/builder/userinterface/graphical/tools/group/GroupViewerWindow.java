/*
 * Floating tool window that keeps a GroupViewerPanel in step with the editor. It observes
 * selection, view properties, active view and entity changes, and each of these reloads the panel
 * with the top-level group of the view's focused control. After a reload it scrolls to the
 * selected button later on the event thread, and returns keyboard focus to that button if a button
 * had focus before. It hides itself when a non-graphic view becomes active and reappears only if
 * it was hidden that way. Its position and size persist in Java user preferences.
 */
package com.callazo.green.builder.userinterface.graphical.tools.group;

import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PropertiesWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class GroupViewerWindow extends PropertiesWindow implements SelectionObserver, EntityModificationObserver,
                                                                   ViewPropertiesModifiedObserver, ViewObserver
{
    private GroupViewerPanel groupViewerPanel;
    private JScrollPane scrollPane;

    private ViewDirector viewDirector;
    private ModificationObservable modificationObservable;
    private ActuatorsDirector actuatorsDirector;
    private LanguageInfo languageInfo;

    private static final String PREFIX_PROPERTY_KEY = "group viewer";
    private static final String X_PROPERTY_KEY = PREFIX_PROPERTY_KEY + " x";
    private static final String Y_PROPERTY_KEY = PREFIX_PROPERTY_KEY + " y";
    private static final String WIDTH_PROPERTY_KEY = PREFIX_PROPERTY_KEY + " width";
    private static final String HEIGHT_PROPERTY_KEY = PREFIX_PROPERTY_KEY + " height";

    public GroupViewerWindow(JFrame owner, ViewDirector viewDirector, ModificationObservable modificationObservable,
                             ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
                             PreferencesContainer preferences)
    {
        super(owner, languageInfo.getText("group-viewer.title"), preferences, languageInfo.getImageIcon("group-viewer.png"));
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
        this.actuatorsDirector = actuatorsDirector;
        this.languageInfo = languageInfo;
        // Starts hidden and registers its observers only afterwards.
        setVisible(false);
        init();
    }

    /**
     * Set only when hideMe hides a window that was visible, so showMe reopens only a window the
     * user already had open.
     */
    private boolean isHidden = false;

    private void init()
    {
        viewDirector.addSelectionObserver(this);
        viewDirector.addViewModifiedObserver(this);
        viewDirector.addViewObserver(this);
        modificationObservable.addEntityObserver(this, false);

        Container dialogContainer = this.getContentPane();
        groupViewerPanel = new GroupViewerPanel(actuatorsDirector, languageInfo);
        scrollPane = new JScrollPane(groupViewerPanel);
        // One scroll step moves 20 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);

        dialogContainer.add(scrollPane);

        // Runs last, so the stored size applies to the finished window.
        restoreState();
    }


    private void hideMe()
    {
        if (this.isVisible())
        {
            this.setVisible(false);
            isHidden = true;
        }
    }

    private void showMe()
    {
        if (isHidden)
        {
            this.setVisible(true);
        }
        // Cleared whether or not the window was shown, so the next hideMe starts fresh.
        isHidden = false;
    }

    private void scrollToSelectedControlButton()
    {
        // Deferred because load only queues a new layout through revalidate; run later, the row
        // bounds used for scrolling are already set.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                GroupViewerPanel.ControlSelectionButton controlSelectionButton = groupViewerPanel.getSelectedControlButton();

                if (controlSelectionButton != null)
                {
                    JComponent selectedButtonsParentPanel = (JComponent) controlSelectionButton.getParent();
                    // Rows are direct children of the panel, so the row's bounds are already in
                    // the panel's coordinates, which scrollRectToVisible expects.
                    groupViewerPanel.scrollRectToVisible(selectedButtonsParentPanel.getBounds());
                }
            }
        });


    }


    @Override
    public void selectionChanged(View view, Entity newFocusedEntity)
    {
        // Captured before load, because load removes the button that currently holds focus.
        boolean regainFocus = getFocusOwner() instanceof GroupViewerPanel.ControlSelectionButton;
        // A null view gives a null group, which leaves the panel empty.
        Group highestGroup = view !=null ? GroupFacilitator.getTopLevelGroup(view.getFocusedControl()) : null;
		groupViewerPanel.load(highestGroup, view);
	    scrollToSelectedControlButton();
	    GroupViewerPanel.ControlSelectionButton selectedButton = groupViewerPanel.getSelectedControlButton();
	    if (regainFocus && selectedButton != null) {
		selectedButton.requestFocus();
	    }
    }

    @Override
    public void entitiesModified(List entityList, View view, Object changedBy, EntityModificationHint hint)
    {
        // Each entity notification rebuilds the whole panel from the view's current focus rather
        // than updating single rows.
        selectionChanged(view, view.getFocusedControl());
    }

    @Override
    public void entityCreated(Entity entity, View view, Object createdBy)
    {
        selectionChanged(view, view.getFocusedControl());
    }

    @Override
    public void entityRemoved(List removedEntities, Object removedBy, View view)
    {
        selectionChanged(view, view.getFocusedControl());
    }

    @Override
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint)
    {
        selectionChanged(view, entity);
    }

    @Override
    public void viewPropertiesModified(View view)
    {
        selectionChanged(view, view.getFocusedControl());
    }

    @Override
    public void activeViewChanged(View view)
    {
        // Non-graphic views hide the window; a graphic view reloads the panel before the window is
        // shown again.
        if (view instanceof GraphicView)
        {
            selectionChanged(view, view.getFocusedControl());
            showMe();
        }
        else
            hideMe();
    }

    @Override
    public void viewOpened(View view)
    {
    }

    @Override
    public void viewClosed(View view)
    {
    }

    @Override
    public void viewSaved(View view)
    {
    }

    /**
     * Defaults are position (100, 100) and size 230x450. A stored width or height below 50 falls
     * back to its default, so a stored width of 20 becomes 230.
     */
    public void restoreState()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        int x = prefs.getInt(X_PROPERTY_KEY, 100);
        int y = prefs.getInt(Y_PROPERTY_KEY, 100);
        Dimension defaultWindowSize = new Dimension(230, 450);
        int width = prefs.getInt(WIDTH_PROPERTY_KEY, defaultWindowSize.width);
        int height = prefs.getInt(HEIGHT_PROPERTY_KEY, defaultWindowSize.height);
        if (width < 50)
        {
            width = defaultWindowSize.width;
        }
        if (height < 50)
        {
            height = defaultWindowSize.height;
        }
        setSize(width, height);
        setLocation(x, y);
    }

    public void storeState()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        Point p = getLocation();
        Dimension d = getSize();
        prefs.putInt(X_PROPERTY_KEY, p.x);
        prefs.putInt(Y_PROPERTY_KEY, p.y);
        // A width or height of zero or less is not written, so the last stored positive size is
        // kept.
        if (d.width > 0)
        {
            prefs.putInt(WIDTH_PROPERTY_KEY, d.width);
        }
        if (d.height > 0)
        {
            prefs.putInt(HEIGHT_PROPERTY_KEY, d.height);
        }
    }

    @Override
    public void showWindow()
    {
        super.showWindow();
        // Scrolls after showing, so the selected row is in view each time the window opens.
        scrollToSelectedControlButton();
    }
}
