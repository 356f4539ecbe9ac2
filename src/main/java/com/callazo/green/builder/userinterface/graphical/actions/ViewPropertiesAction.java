/*
 * Builds and shows a modal view-properties dialog for the active view. The dialog has one tab per
 * document editor supplied by the librarian, then a summary tab for author, notes and revision
 * history, then OK, Cancel and Help buttons. Each opening rebuilds every component and stores it
 * in fields that the listeners and the close routine read later. OK saves only after every
 * validating editor accepts its input. Saving sets author and notes, saves each editor without its
 * own undo token, and records a single undo entry for the whole change when any editor reports a
 * change.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SummaryPropertiesActuator;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.view.Validateable;
import com.callazo.green.builder.userinterface.graphical.editors.view.ViewPropertiesEditorLibrarian;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.toolscommon.revision.Revision;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ViewPropertiesAction extends InternationalizedAbstractAction{

	private BuilderUI builder;
	private LanguageInfo languageInfo;
	private JDialog dialog;
	/**
	 * Initial dialog size in pixels, applied by setSize before the dialog is centered over its
	 * parent.
	 */
	private int dialogWidth = 420;
	private int dialogHeight = 570;
	private ViewPropertiesEditorLibrarian editorLibrarian;
	private ViewDirector viewDirector;
	private SummaryPropertiesActuator summaryPropertiesActuator;
	/**
	 * Takes the before and after snapshots of the view and records them as one undo entry when
	 * properties are saved.
	 */
	TokenActuator undoRedoTokenActuator;

	/**
	 * The summary-tab widgets are recreated on every setupUI call, so they belong to the dialog
	 * currently open.
	 */
	DefaultListModel historyModel;
	JList historyList;
	JTextArea notesField;
	JTextField authorField;
	private JTabbedPane tabs;
	/**
	 * Editors shown as tabs, in tab order starting at index 0. getHelp and the OK validation rely
	 * on editor i sitting at tab index i.
	 */
	private List<NoTokenSaveEditor> documentEditors;

	public ViewPropertiesAction(ActuatorsDirector actuatorsDirector, ViewPropertiesEditorLibrarian editorLibrarian,
								ViewDirector viewDirector, BuilderUI builder, LanguageInfo languageInfo, LanguageFontRelations languageFontRelations,
								PreferencesContainer preferences) {
		super(languageInfo,"configure-view-properties", "view-properties.gif",
				"configure-view-properties-mnemonic", "configure-view-properties-tooltip", null);
		this.editorLibrarian = editorLibrarian;
		this.viewDirector = viewDirector;
		this.languageInfo = languageInfo;
		this.builder = builder;
		// Fetched with getViewActuator, unlike the token actuator, which comes from getActuator.
		summaryPropertiesActuator = (SummaryPropertiesActuator) actuatorsDirector.getViewActuator(SummaryPropertiesActuator.class);
		undoRedoTokenActuator = (TokenActuator) actuatorsDirector.getActuator(TokenActuator.class);
	}

	public void actionPerformed(ActionEvent event) {
		// Opens with the general tab selected. If no tab carries that localized title, the
		// JTabbedPane default applies, which is the first tab added.
		setupUI("general.general-tab");
	}

	/**
	 * Show the local variables editor tab.
	 */
	public void showLocalVariablesEditor() {
		// Does nothing when the librarian has no local-variables editor for the active view.
		// Otherwise the tab is chosen by its localized title.
		if(editorLibrarian.hasLocalVariablesEditor(viewDirector.getActiveView()))
			setupUI("local-variables-title");
	}

	/**
	 * Blocks until the dialog closes, because the dialog is modal and setVisible(true) is the last
	 * step. Every field the listeners use must be assigned before that call.
	 */
	private void setupUI(String selectedTab) {
		historyModel = new DefaultListModel();
		historyList = new JList(historyModel);
		notesField = new JTextArea();
		authorField = new ViewBuilderTextField();


		// The cast assumes the builder's parent is a Frame.
		dialog = new JDialog((Frame)builder.getParent(), languageInfo.getText("configure.view-properties.window-title"), true);
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		tabs = new JTabbedPane();

		View activeView = viewDirector.getActiveView();
		documentEditors = editorLibrarian.getViewDocumentEditors(activeView);

		for(BasicEditor basicEditor: documentEditors)
		{
			// Each editor is loaded before it is added as a tab, so its tab shows the view's
			// current values when the dialog appears.
			basicEditor.load(viewDirector.getActiveView(), viewDirector.getActiveView(), basicEditor);
			tabs.add(languageInfo.getText(basicEditor.getTitleResourceKey()), basicEditor.getInterface());
		}


		// The summary tab is added after all editor tabs. With three editors, for example, tabs 0
		// to 2 are editors and tab 3 is the summary.
		tabs.add(languageInfo.getText("general.summary-tab"), getSummaryPanel());
		// Both the selection and the tooltip find tabs by their localized titles, so these calls
		// must come after every tab has been added.
		setTabSelection(selectedTab);
		setTabsToolTip();

		// Place tabbed panels on main panel
		mainPanel.add(tabs);

		addButtonPanel(mainPanel);

		dialog.setContentPane(mainPanel);
		dialog.setSize(dialogWidth, dialogHeight);
		// setSize must run before this call so that centering uses the final dialog size.
		dialog.setLocationRelativeTo(dialog.getParent());
		dialog.setVisible(true);
	}

	private void setTabSelection(String selectedTab) {
		// Tabs are matched by display text, so the key is translated first. A key whose text
		// matches no tab title gives -1, and the selection is left unchanged.
		int index = tabs.indexOfTab(languageInfo.getText(selectedTab));
		if (index >= 0) {
			tabs.setSelectedIndex(index);
		}
	}

	private void setTabsToolTip() {
		// The tooltip is set only when a local-variables tab is present. Otherwise indexOfTab
		// returns -1 and nothing changes.
		int index = tabs.indexOfTab(languageInfo.getText("local-variables-title"));
		if (index >= 0) {
			tabs.setToolTipTextAt(index, languageInfo.getText("local-variables-tooltip"));
		}
	}

	private void addButtonPanel(JPanel mainPanel) {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Glue at both ends of the row centers the three buttons horizontally, with 10-pixel
		// struts between them.
		buttonPanel.add(Box.createHorizontalGlue());

		JButton okButton = new JButton(languageInfo.getText("general.ok"));
		okButton.addActionListener(new OkButtonActionListener());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createHorizontalStrut(10));

		JButton cancelButton = new JButton(languageInfo.getText("general.cancel"));
		cancelButton.addActionListener(new CancelButtonActionListener());
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalStrut(10));

		JButton helpButton = new JButton(languageInfo.getText("general.help"));
		helpButton.addActionListener(new HelpButtonActionListener());
		buttonPanel.add(helpButton);

		buttonPanel.add(Box.createHorizontalGlue());

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// Pressing Enter triggers OK, which runs the same validation as a click.
		dialog.getRootPane().setDefaultButton(okButton);
		// Called after setupUI has created the dialog, so the null check in equateEscapeWithClose
		// does not skip the Escape binding.
		equateEscapeWithClose();
	}

	/**
	 * Checks every Validateable editor. Each invalid one switches the tab selection, so when
	 * several are invalid, the last one in tab order is shown and the dialog stays open.
	 */
	private class OkButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			boolean proceed = true;
			for(BasicEditor basicEditor: documentEditors)
			{
				if(basicEditor instanceof Validateable && !((Validateable)basicEditor).isInputValid())
				{
					proceed = false;
					tabs.setSelectedComponent(basicEditor.getInterface());
				}
			}
			if( proceed )
				closeDialog(true);
		}
	}

	private class CancelButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			closeDialog(false);
		}
	}

	private class HelpButtonActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			getHelp();
		}
	}

	/**
	 * Builds the summary tab from the author, notes and history widgets created at the start of
	 * setupUI, so it must run after they are assigned. Labels sit in a column beside the inputs,
	 * and the history list sits below them.
	 */
	private JPanel getSummaryPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.Y_AXIS));

		JLabel authorLabel = new JLabel(languageInfo.getText("view.summary.author"));
		authorLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		labelPanel.add(Box.createVerticalStrut(2));
		labelPanel.add(authorLabel);

		labelPanel.add(Box.createVerticalStrut(12));

		JLabel notesLabel = new JLabel(languageInfo.getText("view.summary.notes"));
		notesLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		labelPanel.add(notesLabel);
		labelPanel.add(Box.createVerticalBox());

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

		// author
		authorField.setPreferredSize(new Dimension(500, 22));
		// The field can stretch horizontally with the panel, but its height stays at 22 pixels, so
		// the BoxLayout never grows it vertically.
		authorField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		authorField.setMinimumSize(new Dimension(1, 22));
		authorField.setAlignmentX(Component.LEFT_ALIGNMENT);
		controlPanel.add(authorField);

		controlPanel.add(Box.createVerticalStrut(10));

		// notes
		notesField.setFont(languageInfo.getFont());
		notesField.setLineWrap(true);
		notesField.setWrapStyleWord(true);
		JScrollPane notesPane = new JScrollPane(notesField);
		notesPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		controlPanel.add(notesPane);

		labelPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		topPanel.add(labelPanel);

		topPanel.add(Box.createHorizontalStrut(10));

		controlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		topPanel.add(controlPanel);

		topPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(topPanel);

		// History

		panel.add(Box.createVerticalStrut(10));

		JLabel historyLabel = new JLabel(languageInfo.getText("view.summary.revision-history"));
		historyLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(historyLabel);

		JScrollPane historyPane = new JScrollPane(historyList);
		historyPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(historyPane);

		populateSummaryPanelControls();

		return panel;
	}

	/**
	 * Copies author, notes and revisions from the active view into the widgets, clearing the
	 * history model first so entries are not duplicated. It then scrolls the history so the final
	 * entry is in view.
	 */
	private void populateSummaryPanelControls() {

		authorField.setText(viewDirector.getActiveView().getAuthor());
		notesField.setText(viewDirector.getActiveView().getNotes());

		historyModel.clear();
		for (Revision revision :  viewDirector.getActiveView().getRevisionHistory()) {
			historyModel.addElement(revision);
		}
		// With five revisions, lastItem is 4. With none, it is -1 and no scrolling is attempted,
		// since there is no cell to scroll to.
		int lastItem = historyModel.getSize() - 1;   // scroll to last item
		if (lastItem > -1) {
			Rectangle rect = historyList.getCellBounds(lastItem, lastItem);
			historyList.scrollRectToVisible(rect);
		}
	}

	private void equateEscapeWithClose() {

		// Escape key closes the dialog without saving

		if (dialog == null)
			return;

		JRootPane rootPane = dialog.getRootPane();
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape cancels from
		// whichever component in the dialog holds focus.
		rootPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				closeDialog(false);
			}
		},
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * When save is false, the method only disposes the dialog, and the edits are discarded.
	 */
	private void closeDialog(boolean save) {
		if( save )
		{
			View activeView = viewDirector.getActiveView();
			List snapshotObjects = activeView.getViewPropertiesEffectedSnapshotObjects();
			// The before snapshot must be taken before setAuthor, setNotes and the editor saves.
			// Otherwise the undo entry would record the new values as its starting state.
			Snapshot beforeState = undoRedoTokenActuator.takeSnapshot(activeView, snapshotObjects);

			summaryPropertiesActuator.setAuthor(authorField.getText(), activeView);
			summaryPropertiesActuator.setNotes(notesField.getText(), activeView);

			// save the editors; record an undo token only if something changed
			boolean changed = false;

			for(NoTokenSaveEditor basicEditor: documentEditors)
				changed |= basicEditor.saveWithNoUndoRedoToken();

			if (changed) {
				Snapshot afterState = undoRedoTokenActuator.takeSnapshot(activeView, snapshotObjects);
				EntityModificationHint hint = new EntityModificationHint();
				// Records one undo entry that spans all the saved edits. When no editor changed,
				// no entry is recorded here.
				undoRedoTokenActuator.actuate(beforeState, afterState, activeView, hint, 0, "event-descriptor.view-property-change");
			}
		}
		// Runs for both save and cancel, closing the modal dialog and returning control from
		// setVisible in setupUI.
		dialog.dispose();
	}

	public void getHelp() {
		int tabIndex = tabs.getSelectedIndex();
		// The selected tab index is used to pick an editor; the summary tab, which is last, has
		// no editor and so no help page.
		if (tabIndex >= documentEditors.size())
			return;
		HTMLViewer.runViewer(documentEditors.get(tabIndex).getHelp(), dialog);
	}

}
