/*
 * Shows the devices returned by a supplier as a checkbox list, so the user can choose which
 * existing devices to import, and hands the checked ones to a consumer when the step finishes.
 * Each entry starts checked when its info reports it as imported, and its label, built by the
 * Device wrapper, notes name and address changes or lists errors. When the supplier returns an
 * empty list, the step skips itself in whichever direction the wizard is moving. Two optional
 * checkboxes record whether addresses and display names should be imported, and callers read them
 * through importAddresses and importDisplayName.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Generic over the node type, so one step serves any SimpleDeviceAddressingNode subtype supplied
 * by the caller.
 */
public class SelectDevicesStep<T extends SimpleDeviceAddressingNode> implements StepInterface
{
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JCheckBoxList2<Device<T>> checkBoxList = new JCheckBoxList2<>();
    private final JCheckBox importAddressesCheckBox = new JCheckBox("Import Addresses", false);
    private final JCheckBox importDisplayNamesCheckBox = new JCheckBox("Import Names", false);

    private final StepManager stepManager;
    /**
     * Called on every display to get the current candidates; it must not return null, because
     * isEmpty is called on the result directly.
     */
    private final Supplier<List<ImportedDeviceInfo<T>>> readUpdatedDevicesGetter;
    /**
     * Receives only the checked devices, in list order, each time finish runs.
     */
    private final Consumer<List<ImportedDeviceInfo<T>>> updatedDevicesSetter;

    /**
     * hasImportAddressOption only decides whether the two import checkboxes are placed in the
     * bottom panel; when false they are never shown and stay unselected, so both query methods
     * return false.
     */
    public SelectDevicesStep(StepManager stepManager, boolean hasImportAddressOption, Supplier<List<ImportedDeviceInfo<T>>> readUpdatedDevicesGetter, Consumer<List<ImportedDeviceInfo<T>>> updatedDevicesSetter)
    {
        this.stepManager = stepManager;
        this.readUpdatedDevicesGetter = readUpdatedDevicesGetter;
        this.updatedDevicesSetter = updatedDevicesSetter;

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        mainPanel.add(new JScrollPane(checkBoxList), BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(hasImportAddressOption), BorderLayout.SOUTH);
    }

    private JComponent createHeaderPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        panel.add(new JLabel("Select existing devices to import."));
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component createBottomPanel(boolean hasImportOptions)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // The Check All and Check None buttons set every entry in the list checked or unchecked
        // through checkAllItems.
        Action checkAll = new AbstractAction("Check All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkBoxList.checkAllItems(true);
            }
        };
        JButton checkAllButton = new JButton(checkAll);
        Action checkNone = new AbstractAction("Check None")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                checkBoxList.checkAllItems(false);
            }
        };
        JButton checkNoneButton = new JButton(checkNone);

        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        if (hasImportOptions)
        {
            panel.add(importAddressesCheckBox);
            panel.add(Box.createHorizontalStrut(10));
            panel.add(importDisplayNamesCheckBox);
        }

        panel.add(Box.createHorizontalGlue());
        panel.add(checkAllButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(checkNoneButton);
        return panel;
    }

    @Override
    public boolean start()
    {
        return true;
    }

    @Override
    public boolean displayed()
    {
        // The list is rebuilt from scratch on every display, so choices from an earlier visit are
        // replaced by the imported flags supplied now.
        checkBoxList.clear();

        List<ImportedDeviceInfo<T>> existingDevices = readUpdatedDevicesGetter.get();
        // An empty candidate list makes this step pass-through: moving forward it advances, moving
        // back it retreats, so the user never lands on an empty list.
        if (existingDevices.isEmpty())
        {
            if (stepManager.isGoingForward())
            {
                stepManager.goNext();
            }
            else
            {
                stepManager.goPrevious();
            }
            return true;
        }

        for (ImportedDeviceInfo<T> device : existingDevices)
        {
            // The initial checked state comes from isImported, and isValid is passed as the third
            // argument; the Device wrapper supplies the label text.
            checkBoxList.addElement(new Device<>(device), device.isImported(), device.isValid());
        }

        return true;
    }

    @Override
    public boolean finish()
    {
        // finish always returns true, so this step never blocks leaving it; an empty selection is
        // passed on as an empty list.
        updatedDevicesSetter.accept(getSelectedDevices());
        return true;
    }

    private List<ImportedDeviceInfo<T>> getSelectedDevices()
    {
        List<ImportedDeviceInfo<T>> selectedDevices = new ArrayList<>();

        ListModel<Device<T>> model = checkBoxList.getModel();
        // Walks the model by index and keeps the entries whose checkbox is checked, which
        // preserves display order in the result.
        for (int i = 0; i < model.getSize(); i++)
        {
            Device<T> device = checkBoxList.getElementAt(i);
            boolean isChecked = checkBoxList.isChecked(i);
            if (isChecked)
            {
                selectedDevices.add(device.deviceInfo);
            }
        }
        return selectedDevices;
    }

    @Override
    public JPanel getPanel()
    {
        return mainPanel;
    }

    @Override
    public com.callazo.green.common.SwingWorker getWorker()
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

    /**
     * Reads the checkbox at call time, so the answer reflects the user's last setting; it starts
     * unchecked.
     */
    public boolean importAddresses()
    {
        return importAddressesCheckBox.isSelected();
    }

    public boolean importDisplayName()
    {
        return importDisplayNamesCheckBox.isSelected();
    }

    /**
     * Pairs an ImportedDeviceInfo with a label computed once in the constructor, and toString
     * returns that label.
     */
    private static class Device<T extends SimpleDeviceAddressingNode>
    {
        private final ImportedDeviceInfo<T> deviceInfo;
        private final String toString;

        public Device(ImportedDeviceInfo<T> deviceInfo)
        {
            this.deviceInfo = deviceInfo;

            // Label example: a valid device named "Pump 1" with both changes becomes "Pump 1 (Name
            // Changed, Address Changed)", and with no changes it stays "Pump 1"; an invalid one
            // with errors "A" and "B" becomes "Pump 1 - Error: A,B", joined without a space.
            String toString = deviceInfo.getAddressingNode().getDisplayName();
            if (deviceInfo.isValid())
            {
                List<String> extraOutput = new ArrayList<>();
                if (deviceInfo.didDisplayNameChange())
                {
                    extraOutput.add("Name Changed");
                }
                if (deviceInfo.didAddressChange())
                {
                    extraOutput.add("Address Changed");
                }

                if (!extraOutput.isEmpty())
                {
                    toString += " (" + String.join(", ", extraOutput) + ")";
                }
            }
            else
            {
                toString += " - Error: " + String.join(",", deviceInfo.getErrorMessages());
            }

            this.toString = toString;
        }

        @Override
        public String toString()
        {
            return toString;
        }
    }
}
