package com.callazo.green.builder.userinterface.graphical;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Implements the tabbed application preferences dialog. */
public class PreferencesDialog extends JDialog {
	// The panel showing all other "Tab" style panels.
	private JTabbedPane tabs = new JTabbedPane();

	/** Constructs a new PreferencesDialog for the provided parent container. 
	 * @param parent the parent of the dialog.
	 * @param title the title of the dialog.
	 * @param interfacedPanels the list of panels to show as Tabs. Only entries whose
	 * "shouldUse" returns true are shown.
	 */
	public PreferencesDialog( Frame parent, String title, List<PreferencesDialogInterface> interfacedPanels ) {
		// Modal: setVisible(true) blocks the caller until Ok or Cancel disposes the dialog.
		super( parent, title, true );
		init( interfacedPanels );
	}

	/** Constructs a new PreferencesDialog for the provided parent container. 
	 * @param parent the parent of the dialog.
	 * @param title the title of the dialog.
	 * @param interfacedPanels the list of panels to show as Tabs. Only entries whose
	 * "shouldUse" returns true are shown.
	 */
	public PreferencesDialog( Dialog parent, String title, List<PreferencesDialogInterface> interfacedPanels ) {
		super( parent, title, true );
		init( interfacedPanels );
	}
	
	/**
	 * Only panels whose shouldUse() is true become tabs; the tab title is the panel's toString().
	 */
	private void init( List<PreferencesDialogInterface> interfacedPanels ) {
		Container container = getContentPane();
		container.setLayout( new BoxLayout( container, BoxLayout.Y_AXIS ) );

		// create panel tabs.
		for (PreferencesDialogInterface preferencesPanel : interfacedPanels) {
			// Skipped panels never become tabs, so applyTabs and getHelp never reach them.
			if (preferencesPanel.shouldUse()) {
				// The cast means getDisplay() must return the component added to the tabs;
				// applyTabs and getHelp later cast tab components back to
				// PreferencesDialogInterface, so getDisplay() should return the panel itself.
				tabs.add( preferencesPanel.toString(), preferencesPanel.getDisplay() );
			}
		}
		
		// create panel group buttons.
    	JButton okButton = new JButton("Ok");
    	JButton cancelButton = new JButton( "Cancel" );    
    	JButton helpButton = new JButton( "Help" );    
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add( Box.createHorizontalGlue() );
		buttonPanel.add( Box.createRigidArea( new Dimension(10, 0) ) );
		buttonPanel.add( okButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(5, 0) ) );
		buttonPanel.add( cancelButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(5, 0) ) );
		buttonPanel.add( helpButton );
		buttonPanel.add( Box.createRigidArea( new Dimension(10, 0) ) );
		// Layout top to bottom: tabs, 10 pixel gap, right-aligned button row, 10 pixel gap.
		container.add( tabs );
		container.add( Box.createRigidArea( new Dimension(0, 10) ) );
		container.add( buttonPanel );
		container.add( Box.createRigidArea( new Dimension(0, 10) ) );
    	
    	// create panel group button listeners.
    	okButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ){
				// Ok applies every tab before closing; Cancel closes without applying anything.
				applyTabs();
				dispose();
			}
    	});
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ){
				dispose();
			}
		});
		helpButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ){
				getHelp();
			}
		});
	}

	/** Invokes the "apply" method on each of the tab panels.   */
	private  void applyTabs() {
		// Walks the tab components rather than the constructor list, so only shown panels are
		// applied, in tab order.
		Component[] interfacedPanels = tabs.getComponents();
		for (int index = 0; index < interfacedPanels.length; index++) {
			((PreferencesDialogInterface)interfacedPanels[ index ]).apply();
		}
	}
	
	/** Shows the help page of the selected tab panel. */
	private  void getHelp() {
		// Help goes to the selected tab only; with no tabs the selected component is null.
		PreferencesDialogInterface interfacedPanel = (PreferencesDialogInterface)tabs.getSelectedComponent();
		HTMLViewer.runViewer( interfacedPanel.getHelp(), this );
	}
	
	public void setVisible( boolean visible ) {
		// Packs and centres on the parent each time it is shown, so sizes reflect the current
		// tabs.
		this.pack();
		this.setLocationRelativeTo( getParent() );
		super.setVisible( visible );
	}

	/** All preference panels displayed in this modal dialog must implement this interface. */
	public static interface PreferencesDialogInterface{
		/** Get the help page associated with this preference window. */
		public abstract String getHelp(); 
		
		/** Get the associate GUI component for this preference window. */
		public abstract Component getDisplay(); 
		
		/** Apply the new preferences. */
		public abstract void apply(); 
		
		/** Return "true" if this preference window should be shown. */
		public abstract boolean shouldUse(); 
	}
}
