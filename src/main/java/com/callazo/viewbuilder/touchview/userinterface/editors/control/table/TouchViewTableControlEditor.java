/*
 * Edits a table control's background colour and border through a BackgroundAndBorderPanel, and
 * prepares a close button for when a table screen is the view's active container. load() accepts
 * either a selected table control, or any control while a table screen is active;
 * findTableAndParent then resolves the table control and its screen. Listeners are removed while
 * the loaded values are written into the panel and are added back afterwards. Each later value
 * change updates the panel state and then calls save(), which pushes colour and border through the
 * actuator and renders a preview.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.table;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.TableControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.BackgroundAndBorderPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.CloseScreenEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TouchViewTableControlEditor extends BasicEditorAbstract implements CloseScreenEditor
{
	private TableControlEditActuator editActuator;

	BackgroundAndBorderPanel backgroundAndBorderPanel = new BackgroundAndBorderPanel();

	private TouchViewAdapter view;
	private TouchViewControlAdapter control;
	private JPanel mainPanel;
	private TableScreen tableScreen;

	private JButton closeTableEditorButton;
	private CloseTableEditorListener closeTableEditorListener;

	public TouchViewTableControlEditor(TableControlEditActuator editActuator, LanguageInfo languageInfo)
	{
		super(languageInfo);
		this.editActuator = editActuator;
	}

	/**
	 * The button must exist before createPanel() runs, because createPanel() sets its text and
	 * alignment.
	 */
	public void initialize()
	{
		closeTableEditorButton = new JButton();

		mainPanel = createPanel();
	}

	public Class getEditClass()
	{
		return TableControl.class;
	}

	public Object getEditedObject()
	{
		return control;
	}

	/**
	 * The panel's control state is refreshed before saving, so save() reads current values.
	 */
	public void valuesChanged(Object source)
	{
		backgroundAndBorderPanel.updateControlState();
		save();
	}

	/**
	 * Colour and border are both applied before renderPreview, so the preview reflects both
	 * changes.
	 */
	public void save()
	{

		editActuator.updateBackgroundColor(backgroundAndBorderPanel.getBackgroundColor(), control, this, view);
		editActuator.setBorderEnabled(backgroundAndBorderPanel.isBorderEnabled(), control, this, view);

		editActuator.renderPreview(control, view);
	}

	public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
	{
		if (editClass instanceof TouchViewControlAdapter)
		{
			view = (TouchViewAdapter) owningView;
			TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) editClass;
            // Also accepts a non-table control when the active container is a table screen, which
            // is the case while cells of a table are being edited.
            if (controlAdapter.getControlClass() == TableControl.class || activeContainerIsTable(view))
            {
				findTableAndParent(controlAdapter, view, activeContainerIsTable(view));
				
				// control stays null only when the view finds no parent for the active table
				// screen. In that case the load is rejected.
				if (control == null)
				{
					return false;
				}
				
				removeListeners();

				// The cast assumes the resolved adapter wraps a TableControl.
				TableControl tableControl = (TableControl) (control.getTouchViewControl());

				backgroundAndBorderPanel.setBackgroundColor(tableControl.getTableScreen().getBackgroundAsColor());
				backgroundAndBorderPanel.setBorderEnabled(tableControl.getTableScreen().getBorderEnabled());
				// Transparent backgrounds are offered only for views of type CUSTOM.
				backgroundAndBorderPanel.setAllowTransparentBackground(view.getType() == TouchViewType.CUSTOM);

				configureControls(view);
				
				addListeners();

				return true;
			}
		}

		return false;
	}
	
	public JPanel createPanel()
	{
		JPanel tableEditorPanel = new JPanel();
		tableEditorPanel.setAlignmentY(0.0F);
		tableEditorPanel.setLayout(new BoxLayout(tableEditorPanel, BoxLayout.Y_AXIS));

		tableEditorPanel.add(Box.createVerticalStrut(10));

		// main control panel
		tableEditorPanel.add(backgroundAndBorderPanel.createColorPanel(languageInfo));

		tableEditorPanel.add(Box.createVerticalGlue());

		// The button is not added to this panel; it is exposed through getCloseButton().
		closeTableEditorButton.setText(languageInfo.getText("touchview.table.close"));
		closeTableEditorButton.setAlignmentX(0.5f);

	
		tableEditorPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));
		
		return tableEditorPanel;
	}

	/**
	 * 
	 * @param view
	 * @return the active control container is a TableScreen
	 */
    private Boolean activeContainerIsTable(TouchViewAdapter view)
    {
        return view.activeControlContainer().isType(ControlContainerType.table);
    }

	/**
	 * Sets both tableScreen and control. When a table screen is active, the screen is that
	 * container and the control is its parent as found by the view, which may be null. Otherwise
	 * the adapter itself wraps the TableControl, and the screen is taken from it.
	 */
	private void findTableAndParent(TouchViewControlAdapter controlAdapter, TouchViewAdapter view,boolean containerIsTable)
	{
        if(containerIsTable)
        {
            tableScreen = (TableScreen) view.activeControlContainer();
            control=view.findControlContainerParent(tableScreen);
        }
        else
        {
            tableScreen = ((TableControl) (controlAdapter.getTouchViewControl())).getTableScreen();
            control =  controlAdapter;
        }
	}

	private void configureControls(TouchViewAdapter owningView)
	{
		Boolean isContainerATableControl = activeContainerIsTable(owningView);

		if(isContainerATableControl)
		{
			// The old listener is removed before a new one is bound to the current view, so
			// repeated loads leave one close listener on the button.
			closeTableEditorButton.removeActionListener(closeTableEditorListener);
			closeTableEditorListener = new CloseTableEditorListener(owningView);
			closeTableEditorButton.addActionListener(closeTableEditorListener);	
		}
	
		// The button is hidden whenever the active container is not a table screen.
		closeTableEditorButton.setVisible(isContainerATableControl);
	}

	public JComponent getInterface()
	{
		return mainPanel;
	}

	private void addListeners()
	{
		backgroundAndBorderPanel.addValueChangeListener(valueChangeListener);
	}
	
	private void removeListeners()
	{
		backgroundAndBorderPanel.removeValueChangeListener(valueChangeListener);
	}

	public JButton getCloseButton()
	{
		return closeTableEditorButton;
	}
	
	private class CloseTableEditorListener implements ActionListener
	{
		private TouchViewAdapter owningView;

		public CloseTableEditorListener(TouchViewAdapter owningView)
		{
			this.owningView = owningView;
		}
		
        @Override
		public void actionPerformed(ActionEvent e) 
		{
			// Makes the view's active screen the active container again, which leaves table
			// editing, then clears cell selection. tableScreen is read at click time, so it is the
			// screen from the latest load().
			owningView.makeActiveScreen(owningView.activeScreen());
			tableScreen.deselectAllCells();
		}
	}
}
