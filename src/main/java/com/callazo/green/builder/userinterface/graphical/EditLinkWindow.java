/*
 * A modal Swing dialog for editing the link on the focused control of the active view. The
 * constructor builds every widget once, and refresh fills them from the view's LinksDirector and
 * the focused control's Link. show then opens a new modal JDialog around the same panel. OK, Enter
 * or Escape leads to close, and only OK runs applyEdits. applyEdits builds a fresh Link and stores
 * it, together with the selected entities, the view and the underline flag, in fields. It then
 * passes this object to the EditLinkActuator, which reads those values back through the public
 * getters. The dialog size and location are kept between closings so the next show reuses them.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditLinkActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.link.LinksDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * One instance serves as both actuator interactions, so applyEdits passes this object twice to
 * assignLink.
 */
public class EditLinkWindow implements EditLinkActuator.AssignLinkInteraction, EditLinkActuator.AddLinkInteraction {

	// ==== Constants ====
	private static final Dimension LINK_DIALOG_SIZE = new Dimension(350,250);
	
	// ==== Class Structures ====
	private ViewDirector  viewDirector = null;
	/**
	 * Supplies every label and button text, and is also passed to BuilderUtilities to load the
	 * action choices.
	 */
	private LanguageInfo  lookup = null;	
	/**
	 * Looked up once in the constructor and reused for every applyEdits.
	 */
	private EditLinkActuator actuator = null;

	private JPanel mainPanel = null;
	
	/**
	 * Painted onto the text fields when external scope disables them, so they look greyed out.
	 */
	private Color disabledBackgroundColor = UIManager.getColor("Label.background");
	private Color enabledBackgroundColor  = Color.WHITE;
	
	private JTabbedPane tabs = null;
	
	private JLabel linkLabel       = null;
	/**
	 * Backs expressionBox, and refresh replaces its contents with the view's unique links.
	 */
	private DefaultComboBoxModel model = null;
	private JComboBox  expressionBox = null;
	
	private JLabel actionLabel = null;
	private JComboBox actionField = null;
	
	private JLabel actionCategoryLabel = null;
	private JTextField actionCategoryField = null;
	
	private JLabel facetLabel  = null;
	private JTextField facetField = null;

	private JLabel instanceLabel = null;
	private JTextField instanceField = null;
	
	private JLabel scopeLabel = null;
	private JComboBox  scopeBox = null;
	
	private JLabel typeLabel = null;
	private JComboBox typeBox = null;
	
	private JLabel   underlineLabel = null;
	private JCheckBox underlineBox = null;
	
	private JButton okButton     = null;
	private JButton cancelButton = null;
	private JButton helpButton   = null;
	
	/**
	 * A new dialog is created on each show and is null until show is first called.
	 */
	private JDialog showDialog = null;
	
	// True if this link should be underlined when displayed.
	private boolean linkIsUnderlined = true;

	/**
	 * Both stay null until the first close, and until then show uses LINK_DIALOG_SIZE and centres
	 * on the owner.
	 */
	private Dimension dialogDimensions = null;
	private Point     dialogLocation   = null;
	
	/**
	 * Must run before dispose so the next show reopens at the same size and place.
	 */
	private void gatherDialogProperites() {
		
		dialogDimensions = showDialog.getSize();
		dialogLocation   = showDialog.getLocation();
	}
	
	/**
	* 	Creates a new EditLinkWindow.
	*	@param viewDirector The ViewDirector which provides the active view.
	*	@param actuatorsDirector The ActuatorsDirector which supplies the EditLinkActuator.
	*	@param lookup The LanguageInfo object which can lookup string resources.
	*/
	public EditLinkWindow(final ViewDirector viewDirector, final ActuatorsDirector actuatorsDirector, final LanguageInfo lookup) {
		
		this.viewDirector = viewDirector;
		this.lookup      = lookup;
		
		// The actuator is expected to be an EditLinkActuator, or the cast throws
		// ClassCastException.
		this.actuator  = (EditLinkActuator) actuatorsDirector.getActuator(EditLinkActuator.class);
		
		// Runs after lookup is assigned, because init reads every label text through it.
		init();
	}
	
 	/**
 	*	Initializes the main panel, and all nested panels.
 	*/
 	private void init() {
  
		mainPanel = new JPanel(); 

		tabs = new JTabbedPane();
		
		linkLabel        = new JLabel(lookup.getText("link.link"));
		actionLabel          = new JLabel(lookup.getText("link.action"));
		actionCategoryLabel    = new JLabel(lookup.getText("link.action-category"));
		facetLabel  = new JLabel(lookup.getText("link.facet"));
		instanceLabel = new JLabel(lookup.getText("link.instance"));
		scopeLabel = new JLabel(lookup.getText("link.scope"));
		typeLabel = new JLabel(lookup.getText("link.type"));
		underlineLabel   = new JLabel(lookup.getText("link.underline-link"));
		
		model = new DefaultComboBoxModel();
		
		// Editable and backed by model, so its selected item may be a Link from the list or plain
		// typed text, and applyEdits uses its toString either way.
		expressionBox = new ViewBuilderComboBox(model);
		
		actionField = new ViewBuilderComboBox();
		actionCategoryField = new ViewBuilderTextField();
		facetField = new ViewBuilderTextField();
		instanceField = new ViewBuilderTextField();
		scopeBox = new ViewBuilderComboBox();
		typeBox = new ViewBuilderComboBox();
		
		underlineBox = new JCheckBox();
		
		okButton     = new JButton(lookup.getText("general.ok"));
		cancelButton = new JButton(lookup.getText("general.cancel"));
		helpButton   = new JButton(lookup.getText("general.help"));

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
			// General tab
			JPanel generalPane = new JPanel();   
			generalPane.setLayout(new BoxLayout(generalPane, BoxLayout.X_AXIS));

				generalPane.add(Box.createRigidArea( new Dimension( 10, 0)));

				JPanel generalLabelPanel = new JPanel();
				generalLabelPanel.setLayout(new BoxLayout(generalLabelPanel, BoxLayout.Y_AXIS));
				
					generalLabelPanel.add(Box.createRigidArea( new Dimension( 0, 10)));

					setLabelDimensions(linkLabel);
					generalLabelPanel.add(linkLabel);

					generalLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

					setLabelDimensions(scopeLabel);
					generalLabelPanel.add(scopeLabel);

					generalLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

					setLabelDimensions(actionLabel);
					generalLabelPanel.add(actionLabel);

					generalLabelPanel.add(Box.createVerticalGlue());

				JPanel generalFieldPanel = new JPanel();
				generalFieldPanel.setLayout(new BoxLayout(generalFieldPanel, BoxLayout.Y_AXIS));
				
					generalFieldPanel.add(Box.createRigidArea( new Dimension( 0, 10)));

					expressionBox.setEditable(true);
					expressionBox.setPreferredSize(new Dimension(240, 22));
					expressionBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
					expressionBox.setMinimumSize(new Dimension(1, 22));
					generalFieldPanel.add(expressionBox);

					generalFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));
					
					// This replaces the combo built above. The exact string "system" switches on
					// the advanced fields, and any other item counts as external.
					scopeBox = new JComboBox(new String[] { "system", "external" });
					scopeBox.setPreferredSize(new Dimension(240, 22));
					scopeBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
					scopeBox.setMinimumSize(new Dimension(1, 22));
					scopeBox.setSelectedIndex(0);
					generalFieldPanel.add(scopeBox);

					generalFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

					actionField.setPreferredSize(new Dimension(240, 22));
					actionField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
					actionField.setMinimumSize(new Dimension(1, 22));
					generalFieldPanel.add(actionField);
					
					actionField.setEditable(false);
					// Fills the action choices once, and later refreshes only change the
					// selection.
					populateActionComboBox();
					
					generalFieldPanel.add(Box.createRigidArea( new Dimension( 0, 10)));

					generalFieldPanel.add(Box.createVerticalGlue());

				generalPane.add(generalLabelPanel);

					generalPane.add(Box.createRigidArea( new Dimension( 3, 0)));

				generalPane.add(generalFieldPanel);
				
					generalPane.add(Box.createRigidArea( new Dimension( 10, 0)));

			tabs.add(generalPane,lookup.getText("general.general-tab"));
			
			// Advanced tab
			JPanel advancedPanel = new JPanel();
			advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
			
				advancedPanel.add(Box.createRigidArea( new Dimension( 10, 0)));
			
				JPanel advancedLabelPanel = new JPanel();
				advancedLabelPanel.setLayout(new BoxLayout(advancedLabelPanel, BoxLayout.Y_AXIS));

				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 10)));

				setLabelDimensions(facetLabel);
				advancedLabelPanel.add(facetLabel);
				
				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

				setLabelDimensions(actionCategoryLabel);
				advancedLabelPanel.add(actionCategoryLabel);
			
				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));
				
				setLabelDimensions(instanceLabel);
				advancedLabelPanel.add(instanceLabel);
				
				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

				setLabelDimensions(typeLabel);
				advancedLabelPanel.add(typeLabel);
			
				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 3)));
				
				setLabelDimensions(underlineLabel);
				advancedLabelPanel.add(underlineLabel);

				advancedLabelPanel.add(Box.createRigidArea( new Dimension( 0, 10)));
				
				advancedLabelPanel.add(Box.createVerticalGlue());
				
				advancedPanel.add(advancedLabelPanel);
				
				advancedPanel.add(Box.createRigidArea( new Dimension( 5, 0)));
				
				JPanel advancedFieldPanel = new JPanel();
				advancedFieldPanel.setLayout(new BoxLayout(advancedFieldPanel, BoxLayout.Y_AXIS));
				
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 10)));

				facetField.setPreferredSize(new Dimension(240, 22));
				facetField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
				facetField.setMinimumSize(new Dimension(1, 22));
				advancedFieldPanel.add(facetField);
				
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

				actionCategoryField.setPreferredSize(new Dimension(240, 22));
				actionCategoryField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
				actionCategoryField.setMinimumSize(new Dimension(1, 22));
				advancedFieldPanel.add(actionCategoryField);
				
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));
		
				instanceField.setPreferredSize(new Dimension(240, 22));
				instanceField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
				instanceField.setMinimumSize(new Dimension(1, 22));
				advancedFieldPanel.add(instanceField);
		
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));
				
				// Replaces the combo built above, and its items come from Link.LinkType.
				typeBox = new JComboBox(Link.LinkType.getLinkTypes());
				typeBox.setPreferredSize(new Dimension(240, 22));
				typeBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
				typeBox.setMinimumSize(new Dimension(1, 22));
				typeBox.setSelectedIndex(0);
				advancedFieldPanel.add(typeBox);
				
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 3)));

				// Checked by default, matching the system scope selected at index 0.
				underlineBox.setSelected(true);
				advancedFieldPanel.add(underlineBox);
				
				advancedFieldPanel.add(Box.createRigidArea( new Dimension( 0, 10)));
				
				advancedFieldPanel.add(Box.createVerticalGlue());
				
				advancedPanel.add(advancedFieldPanel);
				
				advancedPanel.add(Box.createRigidArea( new Dimension( 10, 0)));
	
			tabs.add(advancedPanel, lookup.getText("general.advanced-tab"));
			
			mainPanel.add(tabs);

		mainPanel.add(Box.createRigidArea( new Dimension( 0, 8)));
		
		JPanel buttonPanel = new JPanel(); 
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(okButton);
			buttonPanel.add(Box.createRigidArea( new Dimension( 5, 0)));
			buttonPanel.add(cancelButton);
			buttonPanel.add(Box.createRigidArea( new Dimension( 5, 0)));
			buttonPanel.add(helpButton);
			buttonPanel.add(Box.createHorizontalGlue());

		mainPanel.add(buttonPanel);
		
		mainPanel.add(Box.createRigidArea( new Dimension( 0, 8)));
		
		// Listeners are added only after the initial setSelectedIndex(0) calls, so those
		// selections fire nothing, and the two calls at the end sync the fields instead.
		scopeBox.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
                scopeChangeReaction();
            }
		});

		typeBox.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent event) {
				typeChangeReaction();
			}
		});
		
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Save path, which applies the edits and then disposes the dialog.
				close(true);
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				close(false);
			}
		});
		
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				getHelp();
			}
		});
		
		// Needs scopeBox and typeBox to be the replacement combos, so these calls stay after they
		// are built.
		scopeChangeReaction();
		typeChangeReaction();
	}
	
 	/**
 	*	Reacts to changes in the scope item.
 	*/
	private void scopeChangeReaction() {
		
		// Example: "external" gives false, so the action, category, facet, instance and type
		// inputs are all disabled.
		boolean internalIsSelected = scopeBox.getSelectedItem().toString().equals("system");
		
		actionField.setEnabled(internalIsSelected);
		actionCategoryField.setEnabled(internalIsSelected);
		facetField.setEnabled(internalIsSelected);
		instanceField.setEnabled(internalIsSelected);
		typeBox.setEnabled(internalIsSelected);
		
		// Every scope change overwrites the underline box, clearing it for external and setting it
		// for system, so a user's earlier choice is lost.
		if (!internalIsSelected) {
			actionCategoryField.setBackground(disabledBackgroundColor);
			facetField.setBackground(disabledBackgroundColor);
			instanceField.setBackground(disabledBackgroundColor);
			underlineBox.setSelected(false);
		} else {
			actionCategoryField.setBackground(enabledBackgroundColor);
			facetField.setBackground(enabledBackgroundColor);
			instanceField.setBackground(enabledBackgroundColor);
			underlineBox.setSelected(true);
		}
		
		facetLabel.setEnabled(internalIsSelected);
		actionLabel.setEnabled(internalIsSelected);
		actionCategoryLabel.setEnabled(internalIsSelected);
		instanceLabel.setEnabled(internalIsSelected);
		typeLabel.setEnabled(internalIsSelected);
		
		final Object expression = expressionBox.getSelectedItem();

		if (expression != null && !internalIsSelected && (expression == null || expression.toString().length() <= 0)) {

			expressionBox.setSelectedItem("https://");
		}
	}

	private void typeChangeReaction() {

		// Type only affects underlining for system scope. A Source type clears the box, any other
		// type sets it, and external scope leaves it alone.
		final boolean isInternalLink = scopeBox.getSelectedItem().toString().equals("system");

		if ( isInternalLink ) {

			final boolean isSourceLink = Link.LinkType.Source.equals(typeBox.getSelectedItem().toString());

			if (isSourceLink)	{

				underlineBox.setSelected(false);
			}
			else {

				underlineBox.setSelected(true );
			}
		}
	}
	
 	/**
 	*	Sets the dimensions of the label to fit the label text.
 	*	@param label The JLabel to set the dimensions.
 	*/
	private void setLabelDimensions(final JLabel label) {
		
		// The width is measured from the label's own font. Example: text measuring 48 pixels fixes
		// the preferred, maximum and minimum sizes to 48x22, so the 22-pixel height lines labels
		// up with the 22-pixel fields beside them.
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		
		final int width = metrics.stringWidth(label.getText());
		
		label.setPreferredSize(new Dimension(width,22));
		label.setMaximumSize(new Dimension(width,22));
		label.setMinimumSize(new Dimension(width,22));
	}
	
 	/**
 	*	Shows this dialog, blocking until the dialog is dismissed.
 	*	@param owner The top-level component that is showing this dialog.
 	*/
 	public void show(final Component owner) {
  		
    	// The owner must be a Frame, or the cast throws ClassCastException; true makes the dialog
    	// modal.
    	showDialog = new JDialog((Frame) owner,lookup.getText("actions.edit.link.title"),true);

    	showDialog.getContentPane().add(mainPanel);

		// Pressing Enter activates OK, which saves and closes.
		showDialog.getRootPane().setDefaultButton(okButton);
    	
    	// Must come after showDialog is assigned, because the method returns early when it is
    	// null.
    	equateEscapeWithClose();
		
		if (dialogDimensions == null) {
        
			showDialog.setSize(LINK_DIALOG_SIZE);	
			
		} else {
		
			showDialog.setSize(dialogDimensions);
		}

		if (dialogLocation == null) {
		
			// Centres on the owner only when no earlier location was recorded.
			showDialog.setLocationRelativeTo(showDialog.getParent());
			
		} else {
			
			showDialog.setLocation(dialogLocation);
		}
		
		// Each showing starts on the General tab, whatever tab was open last time.
		tabs.setSelectedIndex(0);
		
        // Deferred to the event queue so the request runs while the modal dialog is up, because
        // setVisible below does not return until the dialog closes.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
        	expressionBox.getEditor().getEditorComponent().requestFocus();
        }});
        
		// Blocks here until close disposes the dialog.
		showDialog.setVisible(true);
 	}
	
	public void refresh() {
		
		// With no active view nothing changes, so the fields keep their last values.
		if (viewDirector.getActiveView() == null) return;

		// The active view must be a TraitableView, or the cast throws ClassCastException.
		final LinksDirector linksDirector = (LinksDirector) ((TraitableView)viewDirector.getActiveView()).getTraitDirector(Link.class);
		
		if (linksDirector != null) {
			
			final Iterator iterator = linksDirector.getUniqueLinks().iterator();
			
			// The list is cleared only when a LinksDirector exists, so with none the old entries
			// stay.
			model.removeAllElements();
			
			while (iterator.hasNext()) {
				
				final Link link = (Link)iterator.next();
				
				model.addElement(link);
			}
		}
		
		final Control focusedControl = viewDirector.getActiveView().getFocusedControl();
			
		// A focused control that is not Traitable leaves every field as it was.
		if (focusedControl instanceof Traitable) {

			final Link link = (Link) ((Traitable)focusedControl).getTrait(Link.class);
			
			if (link != null) {

				// Setting scope and type fires their listeners, which rewrite the underline box,
				// so the underline value from Style is applied last to win.
				expressionBox.setSelectedItem(link);
				BuilderUtilities.selectReferenceNameChoiceComboBoxItem(actionField,link.getActionValue());
				
				actionCategoryField.setText(link.getActionCategoryValue());
				scopeBox.setSelectedItem(link.getScopeValue());
				facetField.setText(link.getFacetValue());
				instanceField.setText(link.getInstanceValue());

				// A null or empty stored type falls back to the default type; otherwise the
				// matching LinkType is selected.
				typeBox.setSelectedItem(link.getTypeValue() == null || link.getTypeValue().length() < 1
						? Link.LinkType.getDefault() : Link.LinkType.getLinkType(link.getTypeValue()));

				underlineBox.setSelected(Style.shouldBeUnderlined(focusedControl));
				
			} else {
			
				// With no link on the control, every field is reset to a blank link of system
				// scope.
				expressionBox.setSelectedItem("");
				actionField.setSelectedIndex(0);
				actionCategoryField.setText("");
				scopeBox.setSelectedIndex(0);
				facetField.setText("");
				instanceField.setText("");
				typeBox.setSelectedIndex(0);
				underlineBox.setSelected(true);
			}
		}
	}
	
	/**
 	*	Closes this dialog.
 	*/
 	private void close(boolean save) {
  		
		// Only OK passes true, so Cancel and Escape discard edits and just record size and
		// location.
		if (save) applyEdits();
		
		gatherDialogProperites();
		
 	 	showDialog.dispose();
	}
	
	private void equateEscapeWithClose() {
		
	     if (showDialog == null) return;
	 	
	    final JRootPane rootPane = showDialog.getRootPane();
	     
	    class EscapeWithCloseAction implements ActionListener {
	      public void actionPerformed(ActionEvent actionEvent) {
	    	  close(false);
	      }
	    }
	    
	    // Registered on each new dialog's root pane, so Escape anywhere in the window closes it
	    // without saving.
	    rootPane.registerKeyboardAction(new EscapeWithCloseAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	  }

	/**
	 * Holds the link built by the last applyEdits, which the actuator reads through getLink.
	 */
	private Link trait = null;

	public void setLink(final Link trait) { this.trait = trait; }
	
	/**
 	*	Returns the link for the interested party.
 	*	@return The link to associate with the graphics.
 	*/
	public Link getLink() { return trait; }

 	/**
 	*	Returns whether or not the link should be underlined.
 	*	@return True if the link should be underlined; false if otherwise.
 	*/
	public boolean linkIsUnderlined() { return linkIsUnderlined; }
	
	/**
	 * The active view's selected entities, captured at apply time for the actuator.
	 */
	private List entities = null;
	
	public void setEntities(final List entities) { this.entities = entities;}
	
	public List getEntities() { return entities;}
	
	private View view = null;
	
	public void setView(final View view) { this.view = view; }
	
	public View getView() { return view; }

 	/**
 	*	Applys the edits made in this dialog box.
 	*/
 	public void applyEdits() {
  		
  		// A fresh Link is built on every apply, and nothing from the link loaded by refresh is
  		// edited in place.
  		final Link link = new Link();
  		
  		// Scope is stored before the link value because fixLinkValue reads it back from the link.
  		if (scopeBox.isEnabled() && scopeBox.getSelectedItem() != null) {
  			
  			link.setScopeValue(scopeBox.getSelectedItem().toString());
  			
  		} else {
  			
  			link.setScopeValue(null);
  		}
  		
  		if (expressionBox.isEnabled() && expressionBox.getSelectedItem() != null) {

			// The stored scope is passed so fixLinkValue can add a scheme to external links.
			link.setLinkValue(fixLinkValue(expressionBox.getSelectedItem().toString(), link.getScopeValue()));
  			
  		} else {
  			
  			link.setLinkValue(null);
  		}

  		// Action items are ReferenceNameChoice objects, and the stored value is kept rather than
  		// the displayed name.
  		if (actionField.isEnabled() && actionField.getSelectedItem() != null) {
  			
  			BuilderUtilities.ReferenceNameChoice rnc = (BuilderUtilities.ReferenceNameChoice) actionField.getSelectedItem();
  			
  			link.setActionValue(rnc.getStoredValue());
  			
  		} else {
  			
  			link.setActionValue(null);
  		}
  		  		
  		// Enabled text fields store their text, including an empty string, and disabled fields
  		// under external scope store null.
  		if (actionCategoryField.isEnabled()) {
  			
  			link.setActionCategoryValue(actionCategoryField.getText());
  			
  		} else {
  		  			
  			link.setActionCategoryValue(null);
  		}
  		  		
  		if (facetField.isEnabled()) {
  			
  			link.setFacetValue(facetField.getText());
  			
  		} else {
  			
  			link.setFacetValue(null);
  		}

		if (instanceField.isEnabled()) {

			link.setInstanceValue(instanceField.getText());
			
		} else {
			
			link.setInstanceValue(null);
		}

		// When the type box is disabled or empty, no type value is set on the new link.
		if (typeBox.isEnabled() && typeBox.getSelectedItem() != null) {

			link.setTypeValue(typeBox.getSelectedItem().toString());
		}

		// Captured here so the actuator can read it through linkIsUnderlined.
		this.linkIsUnderlined = (underlineBox.isSelected());
  		  		
		setLink(link);
		setEntities(viewDirector.getActiveView().getSelectedEntities());
		setView(viewDirector.getActiveView());
		
		// The actuator receives this object as both interactions and pulls the link, entities,
		// view and underline flag from it.
		actuator.assignLink(this, this);
		
		// Reloads the list so the newly assigned link appears among the choices.
		refresh();
	}
 	
 	/**
	*	Tries to assign the correct scheme to the link value.  For example, if scope is "external", this'll
	*   try to assign "https://".
	*	@param linkTarget The link which may need to be adjusted.
	*/
 	private String fixLinkValue(final String linkTarget, final String linkScope) {
 		
 		// If we don't know the link scope, we'll have to assume the target is okay.
 		if (linkScope == null) return linkTarget;
 		
 		// Only an external scope is rewritten, and "system" targets are returned unchanged.
 		if ("external".equalsIgnoreCase(linkScope)) {
 			
 			final int protocol = linkTarget.indexOf("://");
 			
 			if (protocol < 0) {
 				
 				String linkTargetPostfix;
 				
 				if (linkTarget.startsWith("\\\\")) {
 					
 					linkTargetPostfix = linkTarget.substring(2);
 					
 				} else {
 					
 					linkTargetPostfix = linkTarget;
 				}
 				
 				return("https://" + linkTargetPostfix);
 				
 			} else if (protocol == 0) {
 				
 				final String linkTargetPostfix = linkTarget.substring(3);
 				
 				return("https://" + linkTargetPostfix);
 				
 			} else if (protocol == 1) {
 				
 				final String linkTargetPostfix = linkTarget.substring(4);
 				
 				return("https://" + linkTargetPostfix);
 				
 			} else {
 				
 				return linkTarget;
 			}
 		} else {
 			
 			return linkTarget;
 		}
 	}
 	
 	private void populateActionComboBox() {
 		
		// Each item is a ReferenceNameChoice, which is what refresh and applyEdits expect to find
		// in actionField.
		final Iterator iterator = BuilderUtilities.loadActionValues(lookup).iterator();
		
		while (iterator.hasNext()) {
			
			final BuilderUtilities.ReferenceNameChoice rnc = (BuilderUtilities.ReferenceNameChoice)iterator.next();
			
			actionField.addItem(rnc);
		}
 	}
 	
	/**
 	*	Displays the help screen for this window.
 	*/
	public void getHelp() {
		
		// Passes the current dialog as the viewer's parent.
		HTMLViewer.runViewer(HelpLinks.HELP_LINK_7.toString(),showDialog);
	}
}
