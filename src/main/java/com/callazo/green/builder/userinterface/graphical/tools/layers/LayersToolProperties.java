/*
 * Builds and maintains the layers property panel: a row of add, delete and show/hide-condition
 * buttons above a scrollable table of the active graphic view's layers. The constructor creates
 * the table model and table, then the panel and its button listeners, which share that model and
 * table, and then registers for view, selection and modification-flag notifications. Every view
 * notification is funneled into repaintTable, which points the table at the view when it is a
 * graphic view and rebuilds the model rows. Row selections reported back by the table decide which
 * buttons are enabled.
 */
package com.callazo.green.builder.userinterface.graphical.tools.layers;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.tools.NegateMyMinimumSizeEffectPanel;
import com.callazo.green.builder.userinterface.graphical.tools.PropertyPanel;
import com.callazo.green.builder.userinterface.graphical.tools.Tool;
import com.callazo.green.builder.userinterface.graphical.tools.ToolChangeObserver;
import com.callazo.green.builder.userinterface.graphical.tools.ToolPropertiesPanelAbstract;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTable;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTableListener;
import com.callazo.green.builder.userinterface.graphical.tools.layers.table.LayersTableModel;
import com.callazo.green.builder.userinterface.utility.OptionDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//-------------------------------------------------------------------
public class LayersToolProperties
		extends ToolPropertiesPanelAbstract
		implements PropertyPanel, LayersTableListener, ViewObserver, ViewChangeObserver, ToolChangeObserver, ChangeListener, SelectionObserver
{

	////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	private ViewDirector viewDirector;
	/**
	 * Handed to the table model and to the show/hide-condition listener.
	 */
	private ActuatorsDirector actuatorsDirector;
	private ModificationObservable modificationObservable;
	private LanguageInfo languageInfo;
	/**
	 * Localized once at construction from the "layers-window-title" key and returned by getTitle.
	 */
	private String title;
	private JPanel mainPanel;
	private JButton addButton;
	private JButton deleteButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton showHideConditionButton;
	/**
	 * Shared with the button listeners and this panel's notification handlers; it is assigned only
	 * in createModelAndTable.
	 */
	private LayersTableModel model;
	private LayersTable table;
	private BuilderUI builderUI;

	////////////////////////////////////////////////////////////////////////////////
	//
	// Methods


	//-------------------------------------------------------------------
	public LayersToolProperties
	(
			BuilderUI builderUI,
			ViewDirector viewDirector,
			ActuatorsDirector actuatorsDirector,
			ModificationObservable modificationObservable,
			LanguageInfo languageInfo
	) // end parameter list
	{
		this.builderUI = builderUI;
		this.viewDirector = viewDirector;
		this.actuatorsDirector = actuatorsDirector;
		this.modificationObservable = modificationObservable;
		this.languageInfo = languageInfo;
		this.title = languageInfo.getText("layers-window-title");
		// The model and table must exist before setupUI, because the button listeners capture
		// them; observers are registered only once both are built.
		createModelAndTable();
		setupUI();
		// Registering last means no notification can reach repaintTable before the table and panel
		// exist.
		viewDirector.addViewObserver(this);
		viewDirector.addSelectionObserver(this);
		modificationObservable.addViewFlagObserver(this, false);
	} /* end constructor */

	//----------------------------------------------------------------------------
	@Override
	public String getTitle() {
		return title;
	}

	private void setupUI() {
		mainPanel = new NegateMyMinimumSizeEffectPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
		innerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
		// The button panel must be built before the table panel, because createTablePanel sets the
		// enabled state of buttons that createButtonPanel creates.
		innerPanel.add(createButtonPanel());
		innerPanel.add(Box.createRigidArea(new Dimension(0, 1)));
		innerPanel.add(createTablePanel());
		innerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		mainPanel.add(innerPanel);
		mainPanel.add(Box.createVerticalGlue());
	}

	public JPanel getPanel() {
		return mainPanel;
	}

	/**
	 * Buttons are added left to right in creation order; the show/hide-condition button is
	 * right-justified and gets an empty label, unlike the localized labels of add and delete.
	 */
	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		addButton = createButton(buttonPanel, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(),
								 null, languageInfo.getText("layers-add-button-label"), 5, false,
								 new AddLayerButtonListener(model, table, this));

		// The delete listener and its ChooseLayerDialog use the same parent component, so the
		// merge dialog is positioned relative to it.
		Component parent = builderUI.getParent();
		ChooseLayerDialog dialog = new ChooseLayerDialog(parent, languageInfo);
		deleteButton = createButton(buttonPanel, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(),
									null, languageInfo.getText("layers-remove-button-label"), 5, false,
									new DeleteLayerButtonListener(model, table, this, parent, dialog, languageInfo));


		showHideConditionButton = createButton(buttonPanel, VbImage.ICON_CONDITIONAL_BUTTON.getIcon(), VbImage.ICON_CONDITIONAL_BUTTON_PRESSED.getIcon(),
											   null, "", 5, true,
											   new AddLayerShowHideConditionButtonListener(model, table, actuatorsDirector, viewDirector, builderUI.getParent(), languageInfo));

		// The row height is fixed to the pressed move-down icon's image height; with unbounded
		// maximum width and a minimum width of 1, BoxLayout stretches the row sideways but never
		// vertically.
		int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
		buttonPanel.setPreferredSize(new Dimension(1440, maxButtonHeight));
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
		buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
		return buttonPanel;
	}

	//-------------------------------------------------------------------------------
	public JButton createButton(JPanel buttonPanel, ImageIcon icon, ImageIcon pressedIcon,
								ImageIcon disabledIcon, String stringSubstitute, int preSpacerSize,
								boolean rightJustify, ActionListener listener) {
		// A strut of preSpacerSize pixels goes only before buttons after the first, so the first
		// sits flush left. With rightJustify, glue goes before the button and takes all spare
		// width: add, strut 5, delete, strut 5, glue, condition.
		JButton button = BasicEditor.createIconButton(icon, pressedIcon, disabledIcon, stringSubstitute, listener);
		if (buttonPanel.getComponentCount() > 0)
			buttonPanel.add(Box.createHorizontalStrut(preSpacerSize));

		if (rightJustify) {
			buttonPanel.add(Box.createHorizontalGlue());
		}
		buttonPanel.add(button);
		return button;
	}

	private JPanel createTablePanel()
	{
		// Sets the starting button states: delete is enabled only when the model holds more than
		// one layer, and show/hide starts enabled before any row is selected.
		enableDeleteButton();
		showHideConditionButton.setEnabled(true);
		JScrollPane scrollPane = new JScrollPane(table);
		// A white viewport makes the empty space below the last row match the table.
		scrollPane.getViewport().setBackground(Color.white);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(scrollPane);
		return panel;
	}

	////////////////////////////////////////////////////////////////////////////////

	private void createModelAndTable()
	{
		// The tool box is built in the background, so the user may have made another kind of view
		// active by now; the table then takes the next graphic view made active.
		View activeView = viewDirector.getActiveView();
		GraphicView graphicView = activeView instanceof GraphicView ? (GraphicView) activeView : null;
		// With no graphic view active the model is built with a null view; the table is pointed at
		// a view later through setActiveView in repaintTable.
		model = new LayersTableModel(graphicView, actuatorsDirector, modificationObservable, languageInfo, new OptionDialog(builderUI.getParent()));
		table = new LayersTable(model, languageInfo);
		table.setupTable();
		// Lets the table report row selections back to this panel through the LayersTableListener
		// callbacks such as rowSelected.
		table.addLayersTableListener(this);
	}

	/**
	 * Package-private so the add and delete listeners can refresh it after the layer count
	 * changes; once a single layer remains, delete is disabled, so the last layer cannot be
	 * removed.
	 */
	void enableDeleteButton()
	{
		deleteButton.setEnabled(model.getLayerCount() > 1);
	}

	//////////////////////////////////////////////////////////////////
	//
	//  Enable the move buttons: up unless on the first row,
	//  down unless on the last row.
	//
	////////////////////////////////////////////////////////////////////////
	void enableMoveButtons(int row, int rowCount) {
		moveUpButton.setEnabled(row > 0);
		moveDownButton.setEnabled(row != rowCount - 1);
	} /* end enableMoveButtons()*/

	/**
	 * Rows that are not layers disable all three buttons; on a layer row, add is enabled, delete
	 * follows the layer count, and show/hide is enabled only when that layer is not locked.
	 */
	public void rowSelected(int row, int rowCount)
	{
		if (model.isLayer(row)) {
			addButton.setEnabled(true);
			enableDeleteButton();
			showHideConditionButton.setEnabled(!(model.isLayerLocked(row)));
		}
		else {
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
			showHideConditionButton.setEnabled(false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////

	//------------------------------------------------------------------------------
	@Override
	public void selectionChanged(View view, Entity newFocusedEntity) {
		// The table is re-targeted at the view first, so the active entity's row is looked up
		// among that view's rows.
		activate(view);
		table.selectActiveEntity();
	}

	//-------------------------------------------------------------
	@Override
	public void activeViewChanged(View view) {
		activate(view);
	}

	//-------------------------------------------------------------
	public void viewOpened(View view) {
		activate(view);
	}

	//--------------------------------------------------------------------
	@Override
	public void viewClosed(View view) {
		// The closed view itself is ignored; the table follows whatever view the director now
		// reports as active, and if that is null, repaintTable does nothing.
		activate(viewDirector.getActiveView());
	}

	//---------------------------------------------------------------------------
	@Override
	public void viewSaved(View view) {
	}

	//--------------------------------------------------------------------
	private void activate(View view) {
		repaintTable(view);
	}

	//----------------------------------------------------------------------------------------
	public void viewChange(View view) {
		repaintTable(view);
	}

	////////////////////////////////////////////////////////////////////////////////
	private void repaintTable(View view) {
		// Null and non-graphic views leave the table as it was. For a graphic view, the table is
		// pointed at it and the active layer's controls are shown, and the rows are rebuilt last
		// so they reflect both steps.
		if (view != null) {
			if (view instanceof GraphicView) {
				table.setActiveView((GraphicView) view);
				Layer activeLayer = ((GraphicView) view).getActiveLayer();
				activeLayer.showControls();
				((GraphicView) view).getFocusedControl();
				model.updateRows();
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	//
	//  Interface Tool Change
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void toolChange(Tool tool)
	{
		// A tool change rebuilds the rows from the model's current view.
		model.updateRows();
	} /* end toolChange() */

	//------------------------------------------------------------------------------------
	@Override
	public void stateChanged(ChangeEvent e) {
		// Change events rebuild the rows the same way a tool change does.
		model.updateRows();
	}

	private class MoveButtonListener implements ActionListener
	{
		private boolean isMoveUp;
		private MoveButtonListener(boolean isMoveUp)
		{
			this.isMoveUp = isMoveUp;
		}

		public void actionPerformed(ActionEvent e)
		{
			if(isMoveUp) {
				model.moveLayerUp(table.getSelectedRow());
				updateSelectedRow(table.getSelectedRow()-1);
			}
			else {
				model.moveLayerDown(table.getSelectedRow());
				updateSelectedRow(table.getSelectedRow()+1);
			}
			table.repaint();
		}
		private void updateSelectedRow(int selectedIndex)
		{
			table.setRowSelectionInterval(selectedIndex, selectedIndex);
		}
	}


}
