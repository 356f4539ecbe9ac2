/*
 * Shows the conditional of the selected table row in a ConditionalPreviewPanel that is built once
 * in the constructor. load() accepts only adapters wrapping a TableControl. It installs a new
 * TableRowConditionalSelectionListener on the table and immediately calls noRowSelected(), so the
 * tab stays removed until a row is picked. Later row selections call reload(), which looks up the
 * row's conditional by key in the touch view and loads it into the preview panel. reload() relies
 * on touchViewAdapter and controlAdapter, so a successful load() must come first.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.table;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ConditionalActuator;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableRow;
import com.callazo.viewbuilder.touchview.userinterface.editors.conditional.ConditionalPreviewPanel;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewConditionalEditorDialog;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.TouchViewControlAdapterEditor;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TouchViewTableRowConditionalEditor extends BasicEditorAbstract
{
	JComponent mainComponent;
	private ConditionalUser conditionalUser;
	private ConditionalPreviewPanel conditionalPreviewPanel;
	private TouchViewAdapter touchViewAdapter;
	private TableControl tableControl;
	private TouchViewControlAdapter controlAdapter;
	private ImageIcon icon;

	public TouchViewTableRowConditionalEditor(ConditionalActuator conditionalActuator,
	                                          TouchViewConditionalEditorDialog conditionalDialog,
	                                          ImageIcon icon, CustomConditionalFactory customConditionalFactory)
	{
		this.icon = icon;
		// The panel is built here rather than in initialize(), so getInterface() returns a usable
		// component right after construction.
		init(conditionalActuator, conditionalDialog, customConditionalFactory);
	}

	private void init(ConditionalActuator conditionalActuator,
	                  TouchViewConditionalEditorDialog conditionalDialog,
	                  CustomConditionalFactory customConditionalFactory)
	{
		mainComponent = new JPanel();
		mainComponent.setLayout(new BoxLayout(mainComponent, BoxLayout.Y_AXIS));
		mainComponent.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		conditionalPreviewPanel =
			new ConditionalPreviewPanel(conditionalActuator, conditionalDialog, customConditionalFactory);
		mainComponent.add(conditionalPreviewPanel);
		mainComponent.add(Box.createVerticalGlue());
	}

	public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
	{
		// The cast is unconditional, so a non-adapter editClass throws ClassCastException instead
		// of returning false. rootEditor must also be a TouchViewControlAdapterEditor for the
		// listener's cast below.
		TouchViewControl touchViewControl = ((TouchViewControlAdapter) editClass).getTouchViewControl();
		if (touchViewControl instanceof TableControl)
		{
			tableControl = (TableControl) touchViewControl;
			TableRowConditionalSelectionListener listener =
				new TableRowConditionalSelectionListener(this, (TouchViewControlAdapterEditor) rootEditor, icon);
			// Removes this editor's tab at once, so no stale row remains visible after switching
			// tables.
			listener.noRowSelected();
			tableControl.setTableRowSelectionListener(listener);
			controlAdapter = (TouchViewControlAdapter) editClass;
			touchViewAdapter = (TouchViewAdapter) owningView;
			return true;
		}
		else
			return false;
	}

	public void reload(ConditionalUser conditionalUser)
	{
		this.conditionalUser = conditionalUser;
		// The conditional is resolved through the view from the row's key, not held by the row, so
		// the preview shows the view's current conditional for that key.
		Conditional conditional = touchViewAdapter.retrieveConditional(conditionalUser.getConditionalKey());
		conditionalPreviewPanel.load(conditional, conditionalUser, touchViewAdapter, controlAdapter);
	}

	/**
	 * Only marks the editor initialized, because the constructor has already built the components.
	 */
	public void initialize()
	{
		setInitialized();
	}

	public JComponent getInterface()
	{
		return mainComponent;
	}

	public Class getEditClass()
	{
		return TableRow.class;
	}

	/**
	 * Returns the row from the last reload(), or null if no row has been selected since
	 * construction.
	 */
	public Object getEditedObject()
	{
		return conditionalUser;
	}

	public void valuesChanged(Object source)
	{
	}

	public void save()
	{
	}
}
