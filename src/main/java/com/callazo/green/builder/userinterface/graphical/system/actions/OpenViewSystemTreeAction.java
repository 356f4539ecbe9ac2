/*
 * Builds a list of the view files attached to the selected node, shows it in an OK/Cancel dialog
 * and, on OK, hands the open-view actuator an inner interaction whose promptForFile returns the
 * entry left selected. The list is kept in a field because that interaction reads it after the
 * dialog closes, so the field must be set before activate runs. Session events and graphic tree
 * selection changes set the enabled state.
 */
package com.callazo.green.builder.userinterface.graphical.system.actions;

import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.system.BaseNodeSystemSelection;
import com.callazo.green.builder.foundation.system.GraphicTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemSessionObserver;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

// Lets the user pick and open one of the view files attached to the selected node
// of the system tree
public class OpenViewSystemTreeAction extends AbstractAction implements SystemSelection.ChangeObserver, SystemSessionObserver {
  private SystemSession systemSession;
	private OpenViewActuator openViewActuator;
  private JList listOfViews;
	private MySerializationInteraction mySerializationInteraction = new MySerializationInteraction();
  private LanguageInfo languageInfo;
  private static final String VIEW_FILE_EXTENSION = ".view";

  /**
   * Starts disabled through sessionClosed until the session reports that it is open.
   */
  public OpenViewSystemTreeAction(SystemSession systemSession, OpenViewActuator openViewActuator, LanguageInfo languageInfo) {
    this.systemSession = systemSession;
		this.openViewActuator = openViewActuator;
    this.languageInfo = languageInfo;
    systemSession.addSystemSessionObserver(this);
    systemSession.addSystemSelectionChangeObserver(this);
    sessionClosed(systemSession);
    putValue(NAME, languageInfo.getText("system.tree.action.open-view-system-tree"));
  }

  /**
   * Runs only for base-node selections; Cancel or closing the dialog opens nothing.
   */
  public void actionPerformed(ActionEvent event) {
		if (systemSession.getSystemSelection() instanceof BaseNodeSystemSelection) {
      SystemTree systemTree = (SystemTree) ((BaseNodeSystemSelection) systemSession.getSystemSelection()).getTree();
			SystemTreeNode systemTreeNode = systemTree.getSelectedNode();
			CoreNode wrappedCoreNode = (CoreNode) systemTreeNode.getUserObject();
			ActionSetFileManager asfm = new ActionSetFileManager(wrappedCoreNode);
			List views = asfm.getAttachedViews(ActionSetFileInfo.TYPE_VIEW);
      listOfViews = getViewsList(views);
			listOfViews.setVisibleRowCount(4);
			JScrollPane scrollPane = new JScrollPane(listOfViews);
			int buttonPressed = JOptionPane.showOptionDialog(systemTree, scrollPane,
			                                                 languageInfo.getText("system.tree.action.open-view-system-tree.dialog-title"),
			                                                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
			                                                 null, null, null);
      if (buttonPressed == JOptionPane.OK_OPTION)
        openViewActuator.activate(mySerializationInteraction, languageInfo);
    }
  }

  @SuppressWarnings("deprecation")
	private JList getViewsList(List views) {
    File[] viewFiles = new File[views.size()];

    for (int index = 0; index < views.size(); index++)
      viewFiles[index] = new MyFile(((ActionSetFileInfo) views.get(index)).getFile());

    JList viewList = new JList(viewFiles);
    if (viewFiles.length > 0)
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
   * Enabled for equipment, area or tree root selections; anything else, including selections that
   * are not from the graphic tree, disables it.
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

	/**
	 * Answers the actuator's questions for this open: the file comes from the list, the file names
	 * the view, attachment info is read, permissions are respected, and only one copy of a view is
	 * allowed. The inform methods do nothing, so invalid, locked or mismatched files produce no
	 * message here.
	 */
	private class MySerializationInteraction implements SerializationDirector.SerializeInInteraction
	{
    public File promptForFile() {
      return (File) listOfViews.getSelectedValue();
    }

    public void informUserOfInvalidView(String exceptionMessage) {
    }

    public void informUserOfLockedView(String exceptionMessage) {
    }

    public boolean nameViewFile() {
      return true;
    }

    public void entityAdded(Entity entity) {
    }

    public boolean readAttachmentInfo() {
      return true;
    }

    public void informUserOfVersionMismatch(int versionMismatchType) {
    }

    public boolean allowMultipleCopiesOfViews() {
      return false;
    }

    public boolean isForInternalUse() {
      return false;
    }

    public boolean respectPermissionsOnFileOpen() {
      return true;
    }

  }

  @SuppressWarnings("serial")
	private class MyFile extends File {
    public MyFile(File aFile) {
      super(aFile.getAbsolutePath());
    }

    @Override
    public String toString() {
      String name = getName();
      name = name.substring(0, name.indexOf(VIEW_FILE_EXTENSION));
      return name;
    }

  }
}
