/*
 * Combines several child editors for one TouchViewControlAdapter into a tabbed panel, with an
 * optional close button stacked below the tabs. Child editors are initialized as they are added
 * with addTab and kept in tabbedEditors. load stores the adapter and view, then passes the same
 * adapter on to each child. save, also run by valuesChanged, asks each child to save in the order
 * it was added. clear empties both the tabs and the list, so editors must be added again before
 * the next load reaches them.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.table.TouchViewTableRowConditionalEditor;

import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TouchViewControlAdapterEditor implements BasicEditor
{
	private JTabbedPane tabbedPane = new JTabbedPane();
	private JPanel basePanel = new JPanel();
	private JPanel closeButtonPanel;
	private JButton closeButton;
	/**
	 * Editors whose load and save are driven from here; this list is kept apart from the tab pane,
	 * so a tab and its entry can differ (see removeTab).
	 */
	private ArrayList<BasicEditor> tabbedEditors = new ArrayList<BasicEditor>();

	private TouchViewControlAdapter controlAdapter;
	private View owningView;
	private boolean initialized = false;

	public TouchViewControlAdapterEditor()
	{
		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
		basePanel.add(tabbedPane);
	}

	public void addTab(ImageIcon icon, BasicEditor editor)
	{
		// Initialized before its interface is fetched; the style editor in this package, for one,
		// returns null from getInterface until initialize has built its panel.
		editor.initialize();
		tabbedEditors.add(editor);
		tabbedPane.addTab(null, icon, editor.getInterface());
		tabbedPane.setFocusable(false);
	}

	public void reAddTab(ImageIcon icon, TouchViewTableRowConditionalEditor editor)
	{
		//check and if the editor is in the tabbed pane do nothing.  Otherwise call regular method.
		for (int x = 0; x < tabbedPane.getTabCount(); x++)
		{
			// Matches by component identity, so an editor already shown is not added twice, which
			// avoids a second initialize and a duplicate list entry.
			if (tabbedPane.getComponentAt(x) == editor.getInterface())
				return;
		}
		addTab(icon, editor);
	}

	public void clear()
	{
		tabbedPane.removeAll();
		tabbedEditors.clear();
		if (closeButtonPanel != null)
		{
			basePanel.remove(closeButtonPanel);
			if (closeButton != null)
			{
				basePanel.remove(closeButton);
				closeButton = null;
			}
			closeButtonPanel = null;
		}
	}

	public void removeTab(BasicEditor editor)
	{
		//remove the editor's tab if it is in the tabbed pane.
		for (int x = 0; x < tabbedPane.getTabCount(); x++)
		{
			if (tabbedPane.getComponentAt(x) == editor.getInterface())
			{
				// Only the tab is removed; the editor stays in tabbedEditors, so later load and
				// save calls still reach it.
				tabbedPane.remove(x);
				return;
			}
		}
	}

	public void addCloseScreenButton(JButton closeButton)
	{
		// Each call replaces the stored panel and button, so clear removes only the panel added
		// last.
		closeButtonPanel = createCloseButtonPanel(closeButton);
		basePanel.add(closeButtonPanel);
		this.closeButton = closeButton;
	}

	private JPanel createCloseButtonPanel(JButton closeButton)
	{
		final JPanel closeButtonPanel = new JPanel();
		closeButtonPanel.setLayout(new BoxLayout(closeButtonPanel, BoxLayout.Y_AXIS));
		closeButtonPanel.add(Box.createVerticalStrut(5));
		closeButtonPanel.add(closeButton);
		closeButtonPanel.add(Box.createVerticalStrut(5));
		return closeButtonPanel;
	}

	@Override
	public Class getEditClass()
	{
		return TouchViewControlAdapter.class;
	}

	@Override
	public Object getEditedObject()
	{
		return controlAdapter;
	}

	@Override
	public void valuesChanged(Object source)
	{
		save();
	}

	@Override
	public void save()
	{
		for (BasicEditor editor : tabbedEditors)
		{
			editor.save();
		}
	}

	@Override
	public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
	{
		// Any other object gives false and leaves the stored adapter, view and children untouched;
		// the children's own load results are ignored.
		if (editClass instanceof TouchViewControlAdapter)
		{
			this.controlAdapter = (TouchViewControlAdapter) editClass;
			this.owningView = owningView;
			for (BasicEditor editor : tabbedEditors)
			{
				editor.load(controlAdapter, owningView, rootEditor);
			}
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	public JComponent getInterface()
	{
		return basePanel;
	}

	@Override
	public String getHelp()
	{
		return null;
	}

	@Override
	public boolean isInitialized()
	{
		return initialized;
	}

	@Override
	public void initialize()
	{
		initialized = true;
	}

	@Override
	public View getView()
	{
		return owningView;
	}

	public boolean hasTabs()
	{
		return tabbedPane.getTabCount() > 0;
	}

	@Override
	public String getTitleResourceKey()
	{
		throw new RuntimeException("This method cannot be called on 'this' editor until it is overridden in 'this' editors class declaration!");
	}
}
