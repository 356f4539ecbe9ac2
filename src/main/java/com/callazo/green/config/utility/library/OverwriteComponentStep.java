/*
 * Wizard step that lists library components already present in the system so the user can choose,
 * one checkbox each, which ones the import overwrites. When the step is shown, it reads the
 * unreconciled component list from the shared LibraryInfo; an empty list makes the step advance by
 * itself, otherwise the list is shown sorted and fully checked. On finish, each unchecked
 * component is removed from that same list, leaving only the components the import will overwrite.
 * Errors are stored on the LibraryInfo instead of being thrown.
 */
package com.callazo.green.config.utility.library;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.JCheckBoxList;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.ZipComponent;
import com.callazo.green.core.proxy.library.Library;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OverwriteComponentStep implements StepInterface {
    /**
     * Holds ZipComponent wrappers; a checked row means the imported version replaces the system's
     * version.
     */
    JCheckBoxList list = null;
    private StepManager stepManager;
    private LibraryInfo libraryContainer;
    private JButton selectAllButton = new JButton("Select All");
    private JButton selectNoneButton = new JButton("Select None");

    public OverwriteComponentStep(StepManager stepManager, LibraryInfo libraryContainer) {
        this.stepManager = stepManager;
        this.libraryContainer = libraryContainer;
        list = new JCheckBoxList();
        setupListeners();
    }

    public boolean start() {
        return true; // always go forward
    }

    /**
     * Called each time the step is shown. An empty list calls goNext so the user never sees an
     * empty page. Otherwise the list is rebuilt from a TreeSet, so duplicates show once, in sorted
     * order.
     */
    public boolean displayed() {
        try {
            List componentList = libraryContainer.getUnreconciledCompList();
            if (componentList.isEmpty())
                stepManager.goNext();  // nothing to reconcile, skip this step
            else
                populateList(new TreeSet(componentList));
        }
        catch (Exception e) {
            libraryContainer.setError(e.toString());
        }
        return true;
    }

    /**
     * Returning true lets the wizard move on even if saveSettings recorded an error on
     * libraryContainer.
     */
    public boolean finish() {
        saveSettings();
        return true;
    }

    public JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        panel.setLayout(new java.awt.BorderLayout());
        panel.add(getListPanel(), "Center");
        panel.add(getButtonPanel(), "South");
        return panel;
    }

    public JPanel getListPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new java.awt.BorderLayout());
        JScrollPane scrollDeal = new JScrollPane(list);
        MultilineLabel label = new MultilineLabel("The following components already exist in this system. Uncheck any components to use the existing version. Any checked components will use the import's version and overwrite the system's current version.");
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        panel.add(label, "North");
        panel.add(scrollDeal, "Center");
        return panel;
    }

    public JPanel getButtonPanel() {
        JPanel panel = new JPanel();
        panel.add(selectAllButton);
        panel.add(selectNoneButton);
        return panel;
    }

    /**
     * No background work; the step does all its work in displayed and finish.
     */
    public SwingWorker getWorker() {
        return null;
    }

    public String getHelpID() {
        return HelpLinks.HELP_LINK_5.toString();
    }

    /**
     * Returning true marks the step as dynamic; its content depends on the import's conflicts.
     */
    public boolean isDynamicStep() {
        return true;
    }

    public boolean isCancelable() {
        return false;
    }

    public boolean cancel() {
        return true;
    }

    private void setupListeners() {
        // Both buttons change every row and then repaint, so the new check marks show at once.
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                for (int index = 0; index < list.getModel().getSize(); index++)
                    list.checkElement(index, true);
                list.repaint();
            }
        });
        selectNoneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                for (int index = 0; index < list.getModel().getSize(); index++)
                    list.checkElement(index, false);
                list.repaint();
            }
        });
    }

    /**
     * Clears rows left from an earlier display, then adds every component checked, so overwriting
     * is the default.
     */
    private void populateList(Set componentList) {
        if (componentList == null)
            return;
        list.clear();
        Iterator iterator = componentList.iterator();
        while (iterator.hasNext()) {
            Library.Component entry = (Library.Component) iterator.next();
            list.addElement(new ZipComponent(entry), true);
        }
    }

    /**
     * Any row left checked is kept in the list. For each unchecked row, the loop removes every
     * equal element, not just the first, so a component listed twice is fully kept at its existing
     * version.
     */
    private void saveSettings() {
        try {
            List componentList = libraryContainer.getUnreconciledCompList();
            for (int index = 0; index < list.getModel().getSize(); index++) {
                if (!list.isChecked(index)) {
                    Library.Component component = ((ZipComponent) list.getElementAt(index)).getEntry();
                    int idx;
                    // indexOf uses equals, so the wrapped entry matches list elements equal to it,
                    // not only the same instance.
                    while ((idx = componentList.indexOf(component)) != -1) {
                        componentList.remove(idx);
                    }
                }
            }
        }
        catch (Exception e) {
            // Stored as the error text on the LibraryInfo so the wizard can report it.
            libraryContainer.setError(e.toString());
        }
    }
}
