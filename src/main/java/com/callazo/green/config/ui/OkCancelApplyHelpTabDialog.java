package com.callazo.green.config.ui;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.utility.HTMLViewer;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed dialog with OK, Cancel, Apply and Help buttons whose pages are set up lazily: only the
 * first tab at construction, others the first time they are selected.
 */
public class OkCancelApplyHelpTabDialog extends JDialog
{


    private JTabbedPane tabbedPane;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton applyButton;
    private HelpLinks.HelpButton helpButton;

    public boolean fModified = false;

    /**
     * Trace object
     */
    private static final CJTrace trace = new CJTrace(OkCancelApplyHelpTabDialog.class);
    BasicBasePanel[] basicBasePanels = null;
    /**
     * Null until addPanels runs; stays null when pages is null, so the button and tab handlers
     * would then fail on it.
     */
    boolean [] isPanelInitialized = null; // basicBasePanels and this are related by index

    /**
     * Constructor
     */
    public OkCancelApplyHelpTabDialog(Window Parent, String sTitle, Dialog.ModalityType modalityType,
                                      BasicBasePanel [] pages)
    {
        super(Parent,modalityType);
        basicBasePanels = pages;


        setupUI();
        setTitle(sTitle);
        // Must follow setupUI, which creates the tabbed pane the pages are added to.
        addPanels();

        addListeners();

        setLocationRelativeTo(Parent);

    }

    /**
     * Standard method to set up the main UI components.
     */
    private void setupUI()
    {
        setSize(410, 480);

        setVisible(false);

        tabbedPane = new JTabbedPane();

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        applyButton = new JButton("Apply");
        helpButton = new HelpLinks.HelpButton("Help");
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(applyButton);
        buttonPanel.add(helpButton);

        getContentPane().add("Center", tabbedPane);
        getContentPane().add("South", buttonPanel);
    }


    private void addPanels()
    {
        if (null == basicBasePanels)
        {
            trace.error("BasicBasePanel[] (array) passed in is null; Therefore, no panels will be displayed.");
            return;
        }

        // initialize isPanelInitialized
        isPanelInitialized = new boolean[basicBasePanels.length];

        // Adding the first tab fires a selection change, which can call
        // initializePanelIfNotInitialized and set up page 0 before the explicit call below.
        for (int i=0 ; i < basicBasePanels.length ; i++)
        {
            tabbedPane.add(basicBasePanels[i].toString(), basicBasePanels[i]);

            isPanelInitialized[i] = false; // set all tabs to not be initialized
        }
        // Assumes at least one page; an empty array throws here. Page 0 may already have been set
        // up by the selection change, so its setupUI can run twice.
        basicBasePanels[0].setupUI(); // init the first panel so that it is loaded immediately.
        isPanelInitialized[0] = true; // set first to be initialized
    }


    /**
     * Close the window when OK succeeds
     * or when cancel button is pressed.
     */
    private void close()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Runs setupUI at most once per page; Apply's rebuild calls setupUI directly instead.
     */
    private void initializePanelIfNotInitialized(int panelIndex)
    {
        if (!isPanelInitialized[panelIndex])
        {
            basicBasePanels[panelIndex].setupUI();
            isPanelInitialized[panelIndex] = true;
        }
    }


    /**
     * Standard method to attach action listeners to UI components
     */
    private void addListeners()
    {
        // when a new tab is selected...
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // getSelectedIndex returns -1 when no tab is selected, which would index outside
                // the array.
                initializePanelIfNotInitialized(tabbedPane.getSelectedIndex());
            }
        });

        // when the ok button is pressed.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                if (applyAllTabs())
                    close();
            }
        });

        // when the cancel button is pressed.
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // when the apply button is pressed.
        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                // Pages are rebuilt only after every initialized page validated and applied; a
                // failed validation leaves them as edited.
                if (applyAllTabs())
                    rebuildAllTabs();
            }
        });

        // when the help button is pressed.
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) {
                initiateHelp();
            }
        });

    }

    /**
     * Apply all tabs: Called by the OK and Apply buttons
     * @return boolean false if there is invalid content on a tab
     */
    public boolean applyAllTabs() {

        // go through and check that each initialized panel is valid
        for (int i=0 ; i<basicBasePanels.length ; i++)
        {
            // Pages never opened hold no UI state, so they are neither validated nor applied.
            if (isPanelInitialized[i])
            {
                if (false == basicBasePanels[i].isValidPanel())
                {
                    // display this panel.
                    tabbedPane.setSelectedComponent(basicBasePanels[i]);

                    // make the panel show a problem.
                    basicBasePanels[i].broadcastValidationMessage();
                    // Stops at the first invalid page, before any page's onApply, so a failed OK
                    // or Apply stores nothing.
                    return false;
                }
            }
        }
        // tell all panels to apply from current state.
        for (int i=0 ; i<basicBasePanels.length ; i++)
        {
            if (isPanelInitialized[i])
                basicBasePanels[i].onApply();
        }
        return true;
    }

    /**
     * Rebuild all panels: Called by applyButton
     */
    public void rebuildAllTabs() {

        // go through and tell each panel to rebuild itself
        for (int i=0 ; i<basicBasePanels.length ; i++)
        {
            if (isPanelInitialized[i])
                basicBasePanels[i].setupUI();
        }

        invalidate();
        repaint();
    }

    /**
     * Displays the help topic.
     */
    private void initiateHelp()
    {
        // Assumes every tab component is a BasicBasePanel.
        BasicBasePanel activePanel = (BasicBasePanel)tabbedPane.getSelectedComponent();
        String helpTopic = activePanel.getUIHelpID();
        HTMLViewer.runViewer(helpTopic, this);
    }
}
