/*
 * Creates a new view for the selected node of the system tree, optionally bound to one of the
 * node's phantom view files that no open view uses yet. On run it builds a list of such files plus
 * one untitled entry and shows it in an OK/Cancel dialog. On OK it asks the new-view actuator to
 * make a view, passing itself as the interaction, so view-type questions go to the selection
 * dialog it created just before. It then runs the base-node action on the new active view and, for
 * a chosen file, sets the view's file and name. Session and selection events decide when it is
 * enabled.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.SetViewPropertiesActuator;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.system.GraphicTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.SelectNewViewDialog;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemSessionObserver;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

@SuppressWarnings("deprecation")
public class NewViewSystemTreeAction extends AbstractAction implements SystemSessionObserver, SystemSelection.ChangeObserver,
		NewViewInteraction {
	private SystemSession systemSession;
	private ViewLibrarian viewLibrarian;
	private NewViewActuator newViewActuator;
	private SetViewPropertiesActuator setViewPropertiesActuator;
	private BaseNodeAction baseNodeAction;
	private LanguageInfo languageInfo;
	private ViewDirector viewDirector;
	private SelectNewViewDialog selectDocumentDialog;
	private static final String VIEW_FILE_EXTENSION = ".view";

	/**
	 * Starts disabled by calling sessionClosed directly; the base-node action it holds is reused
	 * after each view is created.
	 */
	public NewViewSystemTreeAction(SystemSession systemSession, NewViewActuator newViewActuator,
																 SetViewPropertiesActuator setViewPropertiesActuator, BaseNodeAction baseNodeAction,
																 ViewDirector viewDirector, LanguageInfo languageInfo,
																 ViewLibrarian viewLibrarian) {
		this.systemSession = systemSession;
		systemSession.addSystemSessionObserver(this);
		systemSession.addSystemSelectionChangeObserver(this);
		this.newViewActuator = newViewActuator;
		this.languageInfo = languageInfo;
		this.viewDirector = viewDirector;
		this.setViewPropertiesActuator = setViewPropertiesActuator;
		this.baseNodeAction = baseNodeAction;
		this.viewLibrarian = viewLibrarian;

		sessionClosed(systemSession);
		putValue(NAME, languageInfo.getText("system.tree.action.new-view-system-tree"));
	}

	/**
	 * Reports the creator as the express product when the librarian says that product is running,
	 * and as an end user otherwise.
	 */
	public String getViewCreator() {
		if (ViewLibrarian.isViewBuilderExpressProduct())
			return "ViewBuilderExpress";
		return "End User";
	}

	/**
	 * Relies on actionPerformed having created selectDocumentDialog first; before any run the
	 * field is still null.
	 */
	public Class selectNewView(List<Class> viewTypes) {
		return selectDocumentDialog.selectNewView(viewTypes);
	}

	public boolean isViewLockedFromUser() {
		return false;
	}

	public boolean isForInternalUse() {
		return false;
	}

	/**
	 * The view-type dialog is built before the option dialog, so selectNewView can use it while
	 * activate runs.
	 */
	public void actionPerformed(ActionEvent event) {
		if (systemSession.getSystemSelection() instanceof GraphicTreeSystemSelection) {

			SystemTree systemTree = (SystemTree) ((GraphicTreeSystemSelection) systemSession.getSystemSelection()).getTree();
			SystemTreeNode systemTreeNode = systemTree.getSelectedNode();
			CoreNode wrappedCoreNode = (CoreNode) systemTreeNode.getUserObject();
			JList listOfPhantomViews = getPhantomViewsList(wrappedCoreNode);
			listOfPhantomViews.setVisibleRowCount(4);
			JScrollPane scrollPane = new JScrollPane(listOfPhantomViews);

			Window window = getWindowForComponent(systemTree);

			selectDocumentDialog = new SelectNewViewDialog(window, viewLibrarian, languageInfo);
			int buttonPressed = JOptionPane.showOptionDialog(systemTree, scrollPane,
			                                                 languageInfo.getText("system.tree.action.new-view-system-tree.dialog-title"),
			                                                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
			                                                 null, null, null);

			if (buttonPressed == JOptionPane.OK_OPTION)  {
				File selectedViewFile = (File) listOfPhantomViews.getSelectedValue();

				// The view made by the actuator is read back as the active view, and
				// baseNodeAction then toggles the base for the current tree selection; a null
				// event is enough because that action never reads its event.
				newViewActuator.activate(this);
				View view = viewDirector.getActiveView();
				baseNodeAction.actionPerformed(null);

				// Only a chosen file whose name does not start with Untitled is bound; its name
				// loses everything from the first .view on, so Boiler.view names the view Boiler.
				if (selectedViewFile != null && !selectedViewFile.getName().startsWith("Untitled")) {
					setViewPropertiesActuator.setViewsFile(view, selectedViewFile);
					String newViewName = selectedViewFile.getName();
					newViewName = newViewName.substring(0, newViewName.indexOf(VIEW_FILE_EXTENSION));
					setViewPropertiesActuator.setViewsName(view, newViewName);
				}
			}
		}
	}

	/**
	 * Phantom views whose file is already used by an open view are dropped. The array has one slot
	 * more than the remaining files: with two unused files, slots 0 and 1 hold them and slot 2
	 * holds the unique untitled name. Index 0 is preselected, so with no unused files the untitled
	 * entry is the default.
	 */
	private JList getPhantomViewsList(CoreNode coreNode) {
		ActionSetFileManager asfm = new ActionSetFileManager(coreNode);
		List views = asfm.getPhantomViews(ActionSetFileInfo.TYPE_VIEW);

		List<File> unusedViews = new ArrayList<File>();
		for (Object view : views) {
			if (!viewDirector.doesViewWithThisFileExist(((ActionSetFileInfo) view).getFile())) {
				MyFile unusedView = new MyFile(((ActionSetFileInfo) view).getFile());
				unusedViews.add(unusedView);
			}
		}

		File[] viewFiles = new File[unusedViews.size() + 1];

		for (int index = 0; index < unusedViews.size(); index++)
			viewFiles[index] = unusedViews.get(index);
		viewFiles[viewFiles.length - 1] = new File(viewDirector.getUntitledUniqueViewName());

		JList viewList = new JList(viewFiles);
		viewList.setSelectedIndex(0);
		viewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		return viewList;
	}

	public void sessionClosed(SystemSession session) {
		setEnabled(false);
	}

	public void sessionOpened(SystemSession session) {
		setEnabled(true);
	}

	/**
	 * Enabled only for equipment, area or tree root selections of the graphic tree; any other
	 * selection disables it.
	 */
	public void systemSelectionChange(SystemSelection systemSelection) {
		boolean isEnabled = false;
		if (systemSelection instanceof GraphicTreeSystemSelection) {
			GraphicTreeSystemSelection gSystemSelection = (GraphicTreeSystemSelection) systemSelection;
			isEnabled = (gSystemSelection.getType() == GraphicTreeSystemSelection.TYPE.equipment) ||
					(gSystemSelection.getType() == GraphicTreeSystemSelection.TYPE.area) ||
					(gSystemSelection.getType() == GraphicTreeSystemSelection.TYPE.tree_root);
			setEnabled(true);
		}
		setEnabled(isEnabled);
	}

	@SuppressWarnings("serial")
	private class MyFile extends File {
		public MyFile(File aFile) {
			super(aFile.getAbsolutePath());
		}

		public String toString() {
			String name = getName();
			name = name.substring(0, name.indexOf(VIEW_FILE_EXTENSION));
			return name;
		}
	}

	/**
	 * Climbs the parent chain until it finds a Frame or Dialog, which becomes the owner of the
	 * selection dialog.
	 */
	private Window getWindowForComponent(Component parentComponent) {
		if ((parentComponent instanceof Frame) || (parentComponent instanceof Dialog)) {
			return (Window) parentComponent;
		}
		return getWindowForComponent(parentComponent.getParent());
	}

	/**
	 * Keeps, in their order, only types assignable to GraphicView, so GraphicView and its
	 * subtypes; an empty list gives an empty result.
	 */
	public List<Class> filterViews(List<Class> viewTypes) {
		List<Class> filteredViewsArray = new ArrayList<>();
		for (Class viewType : viewTypes) {
			if (GraphicView.class.isAssignableFrom(viewType))
				filteredViewsArray.add(viewType);
		}
		return filteredViewsArray;
	}
}
