package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.PoolManager;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * MultiblockBreadCrumbTrailPanel.java
 * <p>
 * Class to provide a components that navigates through the layers of multiblocks
 * that have been entered in a trail of "breadcrumbs".
 */
public abstract class MultiblockBreadCrumbTrailPanel implements InternationalizationObserver
{
    // ---------------------------------------------------------------------------
    // Class variables
    // ---------------------------------------------------------------------------

    // User interface components
    private JPanel mainNavigationPanel;
    private JPanel outterPanel;
    private PoolManager buttonPool;
    private PoolManager labelPool;
    private PoolManager menuPool;
    private JLabel currentPositionLabel;

    private ImageIcon arrayIcon;

    protected LanguageInfo applicationLanguageInfo;

    private Border borderWhenEmpty;
    private Border borderWhenNotEmpty;

    private JPopupMenu popupMenu;
    private JButton menuButton;

    private boolean isAtControlProgram = false;

    // ----------------------------------------------------------------------------
    // Method:     getMainPanel
    //
    // Purpose:    Retrieves the main panel of this panel.
    //
    // Parameters: None
    //
    // Returns:    JPanel - the main panel that has been generated
    // ----------------------------------------------------------------------------
    public JPanel getMainPanel()
    {
        return this.outterPanel;
    }

    // ----------------------------------------------------------------------------
    // Method:     MultiblockBreadCrumbTrailPanel constructor
    //
    // Purpose:    Creates a new MultiblockBreadCrumbTrailPanel with the
    //             parameters that are passed.
    //
    // Parameters: internationalizationLord - the internationalization to get string resources and fonts
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    public MultiblockBreadCrumbTrailPanel(InternationalizationLord internationalizationLord)
    {
        // Starts as true so the menu button stays hidden until updateLevel sees a path deep enough
        // to clear it.
        this.isAtControlProgram = true;
        this.applicationLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        // This must be loaded before labelPool is built, because each pooled arrow label is
        // created with this icon.
        this.arrayIcon = internationalizationLord.getCurrentApplicationLanguageInfo().getImageIcon("hierarchy-arrow.gif");

        this.buttonPool = new PoolManager(new PoolManager.PoolInteraction()
        {
            public Object instantiateNewObject(Object[] args)
            {
                // Each pooled button gets its own GoToLevelAction, so setting the multiblock on
                // one button never affects another. The action takes applicationLanguageInfo as it
                // is when the button is first created.
                InternationalizedBuilderButton button = new InternationalizedBuilderButton(new GoToLevelAction(), applicationLanguageInfo, 1);
                return button;
            }
        });

        this.labelPool = new PoolManager(new PoolManager.PoolInteraction()
        {
            public Object instantiateNewObject(Object[] args)
            {
                return new JLabel(arrayIcon);
            }
        });

        this.menuPool = new PoolManager(new PoolManager.PoolInteraction()
        {
            public Object instantiateNewObject(Object[] args)
            {
                InternationalizedMenuItem button = new InternationalizedMenuItem(new GoToLevelAction(), applicationLanguageInfo, 1);
                return button;
            }
        });

        // Called last because setupUI reads applicationLanguageInfo for the label font and the
        // drop-down icon. Subclasses overriding setupUI run before their own fields are
        // initialised.
        this.setupUI();
    }

    // ----------------------------------------------------------------------------
    // Method:     setupUI
    //
    // Purpose:    Setup the initial interface for the panel.  Primarily this method
    //             creates and lays out the components of the panel.
    //
    // Parameters: None
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    protected void setupUI()
    {
        this.popupMenu = new JPopupMenu();

        // build up the components for the main panel
        this.outterPanel = new JPanel(new BorderLayout());
        this.mainNavigationPanel = new JPanel();
        this.mainNavigationPanel.setLayout(new BoxLayout(this.mainNavigationPanel, BoxLayout.X_AXIS));

        // set the border of the outter panel
        this.borderWhenEmpty = null;
        this.borderWhenNotEmpty = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x999999)),
                BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // The panel starts with no border until updateLevel finds a non-empty path.
        this.outterPanel.setBorder(this.borderWhenEmpty);

        // build the label that will be used to show the current path position
        this.currentPositionLabel = new JLabel();

        this.currentPositionLabel.setBackground(new Color(0x9999CC));
        this.currentPositionLabel.setForeground(Color.white);
        this.currentPositionLabel.setBorder(BorderFactory.createLineBorder(new Color(0x08246B)));
        this.currentPositionLabel.setOpaque(true);
        this.currentPositionLabel.setFont(applicationLanguageInfo.getFont());

        this.menuButton = new BuilderButton(new AbstractAction(null, applicationLanguageInfo.getImageIcon("drop-down-arrow.gif"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showPopupMenu();
            }
        });

        // add the components to the main panel
        this.outterPanel.add(this.mainNavigationPanel, BorderLayout.CENTER);
        this.outterPanel.add(this.menuButton, BorderLayout.EAST);

        // Add component listener to the navigation panel so we can determine when we need to show the menu button
        this.mainNavigationPanel.addComponentListener(new ComponentListener()
        {
            public void componentHidden(ComponentEvent e)
            {

            }

            public void componentMoved(ComponentEvent e)
            {

            }

            // Resizing changes the width available to the trail, which decides whether the
            // overflow menu button is needed.
            public void componentResized(ComponentEvent e)
            {
                enableMenuButtonAppropriately();
            }

            public void componentShown(ComponentEvent e)
            {
                enableMenuButtonAppropriately();
            }
        });

    }

    // ----------------------------------------------------------------------------
    // Method:     getCurrentMultiblockPath
    //
    // Purpose:    Retrieves the current multiblock path.
    //
    // Parameters: None
    //
    // Returns:    List - the list of the current multiblocks in the path
    // ----------------------------------------------------------------------------
    protected abstract List<Multiblock> getCurrentMultiblockPath();

    // ----------------------------------------------------------------------------
    // Method:     updateLevel
    //
    // Purpose:    Updates the path levels to reflect the current path through the
    //             multiblocks.
    //
    // Parameters: None
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    protected void updateLevel()
    {
        // remove all of the old path levels from the panel
        this.mainNavigationPanel.removeAll();

        // get the current multiblock path
        List<Multiblock> path = getCurrentMultiblockPath();
        // A null path and an empty path are treated alike. The border is dropped and the trail
        // stays empty, with not even the control program button shown.
        if(path ==  null || path.size() == 0)
        {
            this.outterPanel.setBorder(this.borderWhenEmpty);
            this.isAtControlProgram = true;
        }
        else
        {
            this.outterPanel.setBorder(this.borderWhenNotEmpty);

            // start with the control program (it is the first part of the path)
            this.addNavigationButton(null);

            // add arrow label after the control program
            this.addArrowLabel();

            // add all of the multiblocks in the path, except for the last one
            int index;
            // Stops one short of the end, so every ancestor becomes a clickable button. After the
            // loop, index equals path.size() - 1 and points at the current multiblock.
            for (index = 0; index < path.size() - 1; index++)
            {
                Multiblock multiblock = path.get(index);
                addNavigationButton(multiblock);

                // add arrow label after the multiblock
                this.addArrowLabel();
                // This flag is cleared only when the loop runs, which needs a path of at least two
                // entries. A one-entry path leaves it as it was, and only an empty or null path
                // sets it back to true.
                this.isAtControlProgram = false;
            }

            // build up the label for the current location of the path
            Multiblock multiblock = path.get(index);
            if(multiblock != null)
            {
                this.currentPositionLabel.setText(getMultiblockText(multiblock));
                this.mainNavigationPanel.add(this.currentPositionLabel);
            }
            // The glue takes up the spare width, so the trail stays packed against the left edge.
            this.mainNavigationPanel.add(Box.createHorizontalGlue());
        }
        
        // Run after the trail is rebuilt, because both the flag and the preferred width of the
        // navigation panel may have changed.
        enableMenuButtonAppropriately();
        // Components were removed and added above, so the layout must be redone for the new trail
        // to appear.
        this.mainNavigationPanel.invalidate();
        this.mainNavigationPanel.revalidate();
    }

    // ----------------------------------------------------------------------------
    // Method:     addArrowLabel
    //
    // Purpose:    Adds the label that will be used to provide the arrow in the trail.
    //             Note that this method will elide the creation of additional labels
    //             by managing a pool of labels.  This will help to improve performance
    //             of the panel.
    //
    // Parameters: None
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    protected void addArrowLabel()
    {
        // get hold of a label from the label pool
        JLabel label = (JLabel) this.labelPool.getObject(null);

        // add label and slight gap to the main navigation panel
        this.mainNavigationPanel.add(label);
        // Each arrow is followed by a 5-pixel gap, the same gap used after each button.
        this.mainNavigationPanel.add(Box.createHorizontalStrut(5));
    }

    // ----------------------------------------------------------------------------
    // Method:     languageInfoChanged
    //
    // Purpose:    Handles any message that the language has been changed.
    //
    // Parameters: languageInfo - the new language information
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // This must be stored before updateLevel runs, because addNavigationButton takes each
        // button's font from this field.
        this.applicationLanguageInfo = languageInfo;

        // update the font of the label (everything else is handled by the buttons)
        this.currentPositionLabel.setFont(languageInfo.getFont());

        // clear out the existing objects so they can be regenerated
        this.buttonPool.reset();

        // update the view to reflect the language change
        this.updateLevel();
    }

    // ----------------------------------------------------------------------------
    // Method:     getMultiblockText
    //
    // Purpose:    Builds the text representation of a given multiblock.
    //
    // Parameters: multiblock - the multiblock to display the text for
    //
    // Returns:    String - the text represention that was formed
    // ----------------------------------------------------------------------------
    protected String getMultiblockText(Multiblock multiblock)
    {
        // Both the trail and the menu get their text from here, so overriding this method changes
        // both.
        return multiblock.getShortDescription(this.getValueSetIdentifier());
    }

    // ----------------------------------------------------------------------------
    // Method:     getValueSetIdentifier
    //
    // Purpose:    Retrieves the value set identifier being used currently.
    //
    // Parameters: None
    //
    // Returns:    ValueSetIdentifier - the identifier
    // ----------------------------------------------------------------------------
    protected abstract ValueSetIdentifier getValueSetIdentifier();

    // ----------------------------------------------------------------------------
    // Method:     addNavigationButton
    //
    // Purpose:    Adds the button to the panel that would be used to navigate to
    //             the object represented by the multiblock.
    //
    // Parameters: multiblock - the multiblock that this action will refer to
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    private void addNavigationButton(Multiblock multiblock)
    {
        // get hold of a button from the button pool
        JButton button = (JButton) buttonPool.getObject(null);

        // set the action of the button to be the go to level action
        GoToLevelAction action = (GoToLevelAction) button.getAction();
        // Pooled buttons are reused, so the multiblock must be set on every use. Otherwise a
        // button would keep navigating to the level it was given last time.
        action.setMultiblock(multiblock);
        // The text comes from the value set identifier's language info, not from
        // applicationLanguageInfo, while the font comes from the application language.
        button.setText(action.getText(this.getValueSetIdentifier().getLanguageInfo()));
        button.setFont(this.applicationLanguageInfo.getFont());

        // add button and slight gap to the main navigation panel
        this.mainNavigationPanel.add(button);
        this.mainNavigationPanel.add(Box.createHorizontalStrut(5));
    }

    // ----------------------------------------------------------------------------
    // Method:     goToMultiblock
    //
    // Purpose:    Goes to the given multiblock in the path.
    //
    // Parameters: multiblock - the multiblock to go to in the path
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    protected abstract void goToMultiblock(Multiblock multiblock);

    // ----------------------------------------------------------------------------
    // Method:     goToControlProgram
    //
    // Purpose:    Goes to the control program at the base of the path.
    //
    // Parameters: None
    //
    // Returns:    N/A
    // ----------------------------------------------------------------------------
    protected abstract void goToControlProgram();

    // ---------------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------------

    // ----------------------------------------------------------------------------
    // Class:      GoToLevelAction
    //
    // Purpose:    GoToLevelAction is an action class for the breadcrumb trail
    //             that will go to whatever level is represented by the
    //             multiblock that this action represents.
    //
    // Usage:      Used by the navigation buttons and the popup menu items
    // ----------------------------------------------------------------------------
    private class GoToLevelAction extends InternationalizedAbstractAction
    {
        // the multiblock this action pertains to (if null, then the action
        // will cause navigation to the base level control program)
        private Multiblock multiblock;

        // ----------------------------------------------------------------------------
        // GoToLevelAction  constructor
        //
        // Purpose:    Creates a new GoToLevelAction using the current application
        //             language information.
        //
        // ----------------------------------------------------------------------------
        public GoToLevelAction()
        {
            // The null passed here is replaced, because button text is set explicitly each time
            // the button is taken from the pool.
            super(applicationLanguageInfo, null);
        }

        // ----------------------------------------------------------------------------
        // actionPerformed
        //
        // Purpose:    Handles the event when the action has been performed.
        //
        // Parameters: actionEvent - the action event that occurred
        //
        // Returns:    N/A
        // ----------------------------------------------------------------------------
        public void actionPerformed(ActionEvent actionEvent)
        {
            // determine where to go to, and actually go there
            if (this.multiblock == null)
            {
                goToControlProgram();
            }
            else
            {
                goToMultiblock(this.multiblock);
            }

            // update the view to show the new path
            updateLevel();
        }

        // ----------------------------------------------------------------------------
        // setMultiblock
        //
        // Purpose:    Sets the multiblock to the given object.
        //
        // Parameters: multiblock - the new multiblock for this action
        //
        // Returns:    N/A
        // ----------------------------------------------------------------------------
        public void setMultiblock(Multiblock multiblock)
        {
            this.multiblock = multiblock;
        }

        public String getText(LanguageInfo languageInfo)
        {
            // Kept consistent with actionPerformed: a null multiblock is labelled as the control
            // program, and any other multiblock uses its short description.
            if (this.multiblock == null)
            {
                return languageInfo.getText("control-program");
            }
            else
            {
                return getMultiblockText(multiblock);
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Main navigation panel popup menu methods
    // ---------------------------------------------------------------------------

    private void showPopupMenu()
    {
        // if we are already at the control program, then ignore
        if(this.isAtControlProgram)
        {
            return;
        }
        
        // Determine all of the pieces of the current path
        updatePopupMenu();
    
        // get the dimensions of the menu button and present the menu immediately below it
        Dimension size = this.menuButton.getSize();
        // Opening at y equal to the button's height puts the menu's top edge at the button's
        // bottom edge.
        this.popupMenu.show(this.menuButton, 0, size.height);
    }

    private void updatePopupMenu()
    {
        // clear out the existing menu items
        this.popupMenu.removeAll();

        // get the current multiblock path
        List<Multiblock> path = getCurrentMultiblockPath();
        // A null or empty path leaves the menu with no items.
        if(path != null && path.size() != 0)
        {
            // always go to the control program first
            addNavigationMenu(null);
            
            // add all of the multiblocks in the path
            for (int index = 0; index < path.size(); index++)
            {
                Multiblock multiblock = path.get(index);
                addNavigationMenu(multiblock);
            }
        }
        this.popupMenu.invalidate();
        this.popupMenu.revalidate();
    }

    private void addNavigationMenu(Multiblock multiblock)
    {
        // get hold of a menu item from the menu item pool
        JMenuItem menuItem = (JMenuItem) menuPool.getObject(null);

        // set the action of the menu item to be the go to level action
        GoToLevelAction action = (GoToLevelAction) menuItem.getAction();
        // The same reuse rule applies to menu items: the multiblock and the text are overwritten
        // each time an item is taken from the pool.
        action.setMultiblock(multiblock);
        menuItem.setText(action.getText(this.getValueSetIdentifier().getLanguageInfo()));
        this.popupMenu.add(menuItem);
    }

    private void enableMenuButtonAppropriately()
    {
        if(this.isAtControlProgram)
        {
            this.menuButton.setVisible(false);
        }
        else
        {
            Dimension navigationPreferredSize = this.mainNavigationPanel.getPreferredSize();
            Dimension actualSize = this.outterPanel.getSize();

            // The 10 matches the 5-pixel left and right empty insets of borderWhenNotEmpty (the
            // matte line adds no width), so the trail is measured against the space actually
            // inside the border. For example, an outer width of 300 leaves 290, so a trail
            // preferring 295 pixels shows the menu button and one preferring 280 hides it.
            if(actualSize.width - 10 < navigationPreferredSize.width)
            {
                this.menuButton.setVisible(true);
            }
            else
            {
                this.menuButton.setVisible(false);
            }
        }
    }
}
