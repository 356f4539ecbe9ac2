/*
 * Wizard step that lists devices flagged for deletion as a checklist, lets the user confirm which
 * ones to delete, and passes on only the checked ones. Each time the step is displayed it pulls a
 * fresh list from the supplied getter and rebuilds the checklist, and it skips itself when that
 * list is empty. When the wizard finishes the step, it hands the checked entries to the supplied
 * consumer. The step does no background work, cannot be cancelled and has no help topic.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.config.foundation.addressing.common.importing.DeletedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class DeleteDevicesStep<T extends SimpleDeviceAddressingNode> implements StepInterface
{
    private final JPanel mainPanel = new JPanel((new BorderLayout()));
    private final JCheckBoxList2<DeviceHolder<T>> checkBoxList = new JCheckBoxList2<>();
    private final StepManager stepManager;
    /**
     * Called once per display, so the list always reflects whatever the earlier wizard steps have
     * produced.
     */
    private final Supplier<List<DeletedDeviceInfo<T>>> deviceInfoGetter;
    /**
     * Receives only the entries the user checked, and may receive an empty list.
     */
    private final Consumer<List<DeletedDeviceInfo<T>>> saverOfConfirmedDeletedDevices;

    public DeleteDevicesStep(StepManager stepManager, Supplier<List<DeletedDeviceInfo<T>>> deviceInfoGetter, Consumer<List<DeletedDeviceInfo<T>>> saverOfConfirmedDeletedDevices)
    {
        this.stepManager = stepManager;
        this.deviceInfoGetter = deviceInfoGetter;
        this.saverOfConfirmedDeletedDevices = saverOfConfirmedDeletedDevices;

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(checkBoxList), BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);

    }

    private JComponent createHeaderPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5,  0));
        panel.add(new JLabel("Confirm devices marked for deletion."));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private JComponent createBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));



        JButton checkAllButton = new JButton(new AbstractAction("Check All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkBoxList.checkAllItems(true);
            }
        });

        JButton checkNoneButton = new JButton(new AbstractAction("Check None")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkBoxList.checkAllItems(false);
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(checkAllButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(checkNoneButton);
        return panel;
    }

    @Override
    public boolean displayed()
    {
        // Clearing first stops a return visit to this step from appending a second copy of every
        // device.
        checkBoxList.clear();
        List<DeletedDeviceInfo<T>> deletedDevices = deviceInfoGetter.get();
        // An empty list skips the step in the direction the user was moving, so stepping back past
        // it does not send the user forward again. The loop below then adds nothing, and the
        // method still returns true.
        if (deletedDevices.isEmpty())
         {
             //skip this step if no devices to delete.
             if (stepManager.isGoingForward())
                 stepManager.goNext();
             else
                 stepManager.goPrevious();
         }

         for (DeletedDeviceInfo<T> device:deletedDevices)
        {
            // Each entry starts unchecked, so a device is deleted only when the user checks it or
            // uses Check All.
            checkBoxList.addElement(new DeviceHolder<T>(device), false);
        }
        return true;
    }



    /**
     * Walks the model indices in order and keeps the checked entries. For example, with three
     * devices and only index 1 checked, the result is a one-element list holding the second
     * device.
     */
    private List<DeletedDeviceInfo<T>> getConfirmedDeletedDevices()
    {
        List<DeletedDeviceInfo<T>> deleted = new ArrayList<>();
        ListModel<DeviceHolder<T>> model = checkBoxList.getModel();
        for (int index = 0; index < model.getSize(); index++)
        {
            DeviceHolder<T> holder = checkBoxList.getElementAt(index);
            boolean isChecked = checkBoxList.isChecked(index);
            if (isChecked)
                deleted.add(holder.device);
        }

        return deleted;
    }


    @Override
    public boolean finish()
    {
        // Always returns true, so this step never blocks finishing, even when nothing is checked.
        saverOfConfirmedDeletedDevices.accept(getConfirmedDeletedDevices());
        return true;
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public boolean start()
    {
        return true;
    }

    /**
     * Returns null because the step runs no background work.
     */
    @Override
    public SwingWorker getWorker()
    {
        return null;
    }

    @Override
    public String getHelpID()
    {
        return null;
    }

    @Override
    public boolean isCancelable()
    {
        return false;
    }

    @Override
    public boolean cancel()
    {
        return false;
    }


    private static class DeviceHolder<T extends SimpleDeviceAddressingNode>
    {
        private final DeletedDeviceInfo<T> device;
        private final String toString;


        public DeviceHolder(DeletedDeviceInfo<T> device)
        {
            this.device = device;
            // Computed once for the list cell. A device with a core node shows only its display
            // name; one without shows the name, then " - Node not present ", then its full path.
            toString = device.getDisplayName() + (device.hasCoreNode() ? "" : " - Node not present " + device.getFullPath());
        }

        @Override
        public String toString()
        {
            return toString;
        }
    }
}
