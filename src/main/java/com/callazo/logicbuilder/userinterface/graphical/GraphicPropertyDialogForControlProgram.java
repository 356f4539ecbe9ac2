/*
 * A modal Swing dialog that lists a control program's editable graphic properties, lets the user
 * remove entries and edit the program comments, and highlights the chosen property on the logic
 * block canvas. show stores the editor and lock flag, builds the widgets once, fills the list from
 * the editor, adds itself as a post-decorator on the canvas, then blocks in setVisible until close
 * hides the dialog. Selecting a list entry selects its microblock through the selection service,
 * scrolls the canvas to it when needed and repaints, so paintDecorator draws the extra highlight.
 * Closing removes the decorator and stores window settings, and only OK writes the comments back
 * and saves the editor. The active logic block is tracked through the control program observer
 * callback.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.ScrollUtility;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.GraphicPropertiesForControlProgramEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GraphicPropertyDialogForControlProgram
		implements InternationalizationObserver, ActiveControlProgramObserver, LogicBlockCanvas.Decorator {
	
	/**
	 * Key under which the dialog's window settings are saved on close and restored when the
	 * widgets are built.
	 */
	private static final String PREF_ID = "GraphicPropertyList";

	private javax.swing.JFrame parent;
	private LanguageInfo languageInfo;
	private ControlProgramUI controlProgramUI;
	private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    /**
     * Logic block that a selected microblock must belong to; kept current by
     * controlProgramActivated and null when no program is active, in which case selecting an entry
     * highlights nothing.
     */
    private LogicBlock currentLogicBlock;
    
	private JDialog dialog;
	private InternationalizedButton okButton;
	private InternationalizedButton cancelButton;
	private InternationalizedBuilderButton removeButton;
	private JList list;
	private DefaultListModel model;
	private JTextArea commentsTextArea;
	private InternationalizedLabel commentsLabel;
	private SelectionService selectionService;
	/**
	 * Set on each show call; when true, OK, remove and the comments area are disabled, while
	 * Cancel, Escape and help still work.
	 */
	private boolean isLockedFromUserEditing;
	
	private GraphicPropertiesForControlProgramEditor graphicPropertyEditor;
	
	/**
	 * List entry for one editable property; JList renders it through toString, so the cached name
	 * must be refreshed whenever the language changes.
	 */
	private class PropertyHolderWrapper {
		private GraphicPropertiesForControlProgramEditor.EditableGraphicProperty editableGraphic;
		private String displayName;
		
		public PropertyHolderWrapper(GraphicPropertiesForControlProgramEditor.EditableGraphicProperty editableGraphic) {
			this.editableGraphic = editableGraphic;
			updateDisplayName();
		}
		public String toString() {
			return displayName;
		}
		
		public void updateDisplayName() {
			displayName = editableGraphic.toString(languageInfo);
		}
	}
	
	/**
	 * Entry whose graphic paintDecorator highlights; null when nothing is selected, no logic block
	 * is active, or the selected microblock is not in the current logic block.
	 */
	private PropertyHolderWrapper selectedWrapper;
	
	public GraphicPropertyDialogForControlProgram(JFrame parent, LanguageInfo languageInfo,
			ControlProgramUI controlProgramUI, ControlProgramViewInfoLord controlProgramViewInfoLord,
			ServiceDirector serviceDirector, FrameParentHTMLViewer mainFrameParentHTMLViewer) {
		this.parent = parent;
		this.languageInfo = languageInfo;
		this.controlProgramUI = controlProgramUI;
		this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
		
		selectionService = serviceDirector.getService(SelectionService.class);

		// Modal, so the setVisible(true) call in show does not return until close hides the
		// dialog.
		dialog = new JDialog(parent, true);	

		controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);
		// Seeds the block from the current view so selection works before any activation callback
		// arrives.
		currentLogicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
	}
	
	/**
	 * setupUI must run first because populateList, setText and enableButtonsAppropriately use the
	 * widgets it creates; the decorator is added before setVisible because that call blocks until
	 * close removes it again.
	 */
	public void show(boolean isLockedFromUserEditing, GraphicPropertiesForControlProgramEditor graphicPropertyEditor) {
		this.isLockedFromUserEditing = isLockedFromUserEditing;
		this.graphicPropertyEditor = graphicPropertyEditor;
		setupUI();
		populateList();
		commentsTextArea.setText(graphicPropertyEditor.getControlProgramComments());
		enableButtonsAppropriately();
		controlProgramUI.getLogicBlockCanvas().addPostDecorator(this);
		languageInfoChanged(languageInfo);
		dialog.setVisible(true);
	}
	
	private void enableButtonsAppropriately() {
		okButton.setEnabled(!isLockedFromUserEditing);
		// Remove also needs at least one selected entry, so this is re-evaluated on every settled
		// selection change.
		removeButton.setEnabled(!isLockedFromUserEditing && !list.getSelectionModel().isSelectionEmpty());
		commentsTextArea.setEnabled(!isLockedFromUserEditing);
	}

	private void setupUI() {
		// A non-null okButton marks the widgets as already built; later show calls reuse them and
		// only refresh their contents.
		if (okButton != null) {
            return;
        }

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		dialog.getContentPane().add(mainPanel);
		// Window closing is routed through close(false) so the decorator is still removed and the
		// settings still saved.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(false);
			}
		});
		
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(getPropertyListPanel(), BorderLayout.CENTER);
		innerPanel.add(getCommentsComponent(), BorderLayout.SOUTH);
		
		mainPanel.add(innerPanel, BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		mainPanel.add(getSidePanel(), BorderLayout.EAST);
		dialog.setSize(400, 600);
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.getRootPane().setDefaultButton(okButton);
		
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				close(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Runs after setSize, so saved geometry overrides the 400 by 600 default.
		PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
		languageInfoChanged(languageInfo);
	}

	private Component getPropertyListPanel() {
        // The model and list created here are the ones populateList, remove and
        // languageInfoChanged work on.
        model= new DefaultListModel<PropertyHolderWrapper>();
		list = new JList(model);
		JScrollPane scroll = new JScrollPane(list);
		
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while the selection is still adjusting are skipped, so selection,
				// scrolling and button state run once per settled selection.
				if (!e.getValueIsAdjusting()) {
					scrollToSelection();
					enableButtonsAppropriately();
				}
			}
		});
		
		return scroll;
	}
	private Component getCommentsComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		commentsTextArea = new JTextArea(8,0);
		commentsTextArea.setLineWrap(true);
		commentsTextArea.setWrapStyleWord(true);
		commentsLabel = new InternationalizedLabel("graphic-properties-comments", languageInfo);
		
		panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		commentsLabel.setBorder(BorderFactory.createEmptyBorder(0,0,2,0));
		commentsTextArea.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(commentsTextArea, BorderLayout.CENTER);
		panel.add(commentsLabel, BorderLayout.NORTH);

		return panel;
	}
	
	/**
	 * Despite its name this also drives canvas selection and the highlight; the repaint is queued,
	 * so the canvas redraws with selectedWrapper as set below.
	 */
	private void scrollToSelection() {
		controlProgramUI.getLogicBlockCanvas().repaint();
		if (currentLogicBlock == null) {
			selectedWrapper = null;
			return;
		}
		// With several entries selected, JList returns the first selected one, so only that
		// property is selected and highlighted.
		selectedWrapper = (PropertyHolderWrapper)list.getSelectedValue();
		if (selectedWrapper == null) {
			// An empty list selection also clears the selection on the canvas.
			selectionService.clearSelection(
					currentLogicBlock.getLogicList(), currentLogicBlock.getSelectionLord(), this);
			return;
		}
		
		Microblock microblock = selectedWrapper.editableGraphic.getMicroblock();
		// A property whose microblock is outside the logic block currently shown gets no selection
		// and no highlight.
		if (!currentLogicBlock.getLogicList().contains(microblock)) {
			selectedWrapper = null;
			return;
		}
        selectionService.selectObject(microblock,
                currentLogicBlock.getLogicList(),
                currentLogicBlock.getSelectionLord(),
                null, this);
		
		Rectangle scrollToRect = microblock.getBounds();

		// Scrolls only when the bounds are not already visible, passing the dialog bounds along
		// with a prefer-above-or-below method.
		if (controlProgramUI.getLogicBlockCanvas().isContainedInVisibleRect(scrollToRect)) {
			return;
		}
		controlProgramUI.getLogicBlockCanvas().scrollToCenterRectangle(
				scrollToRect,
				dialog.getBounds(),
				ScrollUtility.PREFER_ABOVE_OR_BELOW_METHOD);
	}

	private Component getButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		okButton = new InternationalizedButton(
			new InternationalizedAbstractAction(languageInfo, "okButtonText") {
					public void actionPerformed(ActionEvent e) {
			        	close(true);
			        }
			},
			languageInfo, 1);
		cancelButton = new InternationalizedButton(
				new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
						public void actionPerformed(ActionEvent e) {
		        			close(false);
		        		}
				},
				languageInfo, 1);
		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());
		
		panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

		return panel;
	}
	
	private Component getSidePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		removeButton = new InternationalizedBuilderButton(
    		new InternationalizedAbstractAction(languageInfo, null, "remove.png", null, "remove-property-for-graphics", null) {
				public void actionPerformed(ActionEvent e) {
					remove();
				}
    		},
            languageInfo, 2);
		InternationalizedBuilderButton helpButton = new InternationalizedBuilderButton(
				new InternationalizedAbstractAction(languageInfo,
						null, "resources/toolbar/help.gif", "help-mnemonic", "logicbuilder-help-tooltip", null) {
							public void actionPerformed(ActionEvent e) {
								displayHelp();
							}
				},
	            languageInfo, 2);
		panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
		panel.add(removeButton);
		panel.add(Box.createVerticalStrut(20));
		panel.add(helpButton);
		panel.add(Box.createVerticalGlue());
		
		return panel;
	}
	
	private void displayHelp() {
		mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("control-program-properties-for-graphics", parent);	
	}

	/**
	 * Rebuilds the whole model from the editor in index order, so entries removed from the editor
	 * disappear from the list.
	 */
	private void populateList() {
		model.clear();
		for (int index = 0; index < graphicPropertyEditor.getSize(); ++index) {
			GraphicPropertiesForControlProgramEditor.EditableGraphicProperty editableGraphicProperty =
					graphicPropertyEditor.getPropertyAt(index);
			PropertyHolderWrapper wrapper = new PropertyHolderWrapper(editableGraphicProperty);
			model.addElement(wrapper);
		}
	}

	/**
	 * Decorator removal and settings storage happen for both OK and Cancel; hiding the dialog last
	 * releases the blocked show call.
	 */
	private void close(boolean save) {
		controlProgramUI.getLogicBlockCanvas().removePostDecorator(this);
		PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
		if (save) {
            saveProperties();
        }
		dialog.setVisible(false);
	}

	private void saveProperties() {
		// Comments go into the editor before save so they are part of what it saves.
		graphicPropertyEditor.setControlProgramComments(commentsTextArea.getText());
		graphicPropertyEditor.save();
	}

	/**
	 * Also called from show and setupUI; the title can be set before the widgets exist, but
	 * everything after the check needs them.
	 */
	public void languageInfoChanged(LanguageInfo languageInfo) {
		this.languageInfo = languageInfo;
		dialog.setTitle(languageInfo.getText("graphic-properties-title"));
		if (okButton == null) { // UI not built yet
            return;
        }
		list.setFont(languageInfo.getFont());
		okButton.languageInfoChanged(languageInfo);
		cancelButton.languageInfoChanged(languageInfo);
        for (int index = 0; index<list.getModel().getSize(); ++index) {
            PropertyHolderWrapper wrapper = (PropertyHolderWrapper)model.getElementAt(index);
            wrapper.updateDisplayName();
        }
        commentsTextArea.setFont(languageInfo.getFont());
		commentsLabel.languageInfoChanged(languageInfo);
	}
	
	/**
	 * The editor removes the selected indices and returns the index to select next, or -1 for
	 * none; the list is rebuilt because indices shift, and selecting the new index fires the
	 * listener, which re-highlights.
	 */
	private void remove() {
		int[] selectedIndices = list.getSelectedIndices();
		int newlySelectedIndex = graphicPropertyEditor.remove(selectedIndices);
		
		populateList();
		if (newlySelectedIndex != -1) {
            list.setSelectedIndex(newlySelectedIndex);
        }
	}
	
	public void availableControlProgramsChanged() {
	}
	/**
	 * A null view info means no program is active, so later selections highlight nothing.
	 */
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
		if (controlProgramViewInfo == null) {
            currentLogicBlock = null;
        } else {
            currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();
        }
	}

    /**
     * Called by the canvas while this dialog is registered as a post-decorator, and draws the
     * stronger highlight only for the selected property.
     */
    public void paintDecorator(Graphics2D gr, LogicBlock logicBlock, float zoomFactor, DirtyRegion damageRegion, LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier) {
		if (selectedWrapper != null) {
			selectedWrapper.editableGraphic.strongerHighlight(gr, logicBlock, zoomFactor, damageRegion, valueSetIdentifier);
		}
    }
}
