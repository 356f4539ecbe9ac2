package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.foundation.addressing.common.importing.DeletedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.AddedDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.DeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.ui.addressing.common.added.SelectDeviceNetworkPanel;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Step for handling new devices that have been imported, but do not directly match to devices already in the
 * database.
 */
public class HandleNewDevicesStep<T extends SimpleDeviceAddressingNode> implements StepInterface {
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final StepManager stepManager;
    private final CoreNode rootNetworkNodeInRootSession;
    private final Supplier<List<ImportedDeviceInfo<AddedDeviceAddressingNode>>> newDeviceGetter;
    private final Consumer<List<ImportedDeviceInfo<T>>> newDeviceSaver;
    private final Supplier<List<DeletedDeviceInfo<T>>> deletedDevicesGetter;
    private final SelectDeviceNetworkPanel selectDeviceNetworkPanel = new SelectDeviceNetworkPanel();

    /**
     * Creates a new step with the specified properties. This will display when the new devices getter
     * returns a non-empty list.
     *
     * @param stepManager the manager controlling the steps
     * @param rootNetworkNodeInRootSession the root network database node from the root CJ session (not imported)
     * @param newDeviceGetter a Supplier which will provide the content
     * @param newDeviceSaver a Consumer providing new devices after user input
     * @param deletedDevicesGetter a Supplier which will provide the deleted devices
     */
    public HandleNewDevicesStep(StepManager stepManager,
                                CoreNode rootNetworkNodeInRootSession,
                                Supplier<List<ImportedDeviceInfo<AddedDeviceAddressingNode>>> newDeviceGetter,
                                Consumer<List<ImportedDeviceInfo<T>>> newDeviceSaver,
                                Supplier<List<DeletedDeviceInfo<T>>> deletedDevicesGetter) {
        this.stepManager = stepManager;
        this.rootNetworkNodeInRootSession = rootNetworkNodeInRootSession;
        this.newDeviceGetter = newDeviceGetter;
        this.newDeviceSaver = newDeviceSaver;
        this.deletedDevicesGetter = deletedDevicesGetter;

        setupUI();
    }

    private void setupUI() {
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(selectDeviceNetworkPanel.getMainPanel(), BorderLayout.CENTER);
    }

    /**
     * With no new devices the step moves itself on in the direction the wizard is travelling, so
     * it is skipped both ways. It still populates the panel and returns true after that.
     */
    @Override
    public boolean displayed() {
        List<ImportedDeviceInfo<AddedDeviceAddressingNode>> addedDevices = newDeviceGetter.get();
        if (addedDevices.isEmpty()) {
            if (stepManager.isGoingForward()) {
                stepManager.goNext();
            } else {
                stepManager.goPrevious();
            }
        }

        // The double cast through List<?> reuses the deleted-device list under the panel's element
        // type without copying it; it relies on T being a DeviceAddressingNode.
        selectDeviceNetworkPanel.populate(addedDevices, rootNetworkNodeInRootSession,
                (List<DeletedDeviceInfo<DeviceAddressingNode>>)(List<?>)deletedDevicesGetter.get());
        return true;
    }

    @Override
    public boolean finish() {
        // Whatever the panel holds is passed to the saver each time the step finishes, and the
        // step always lets the wizard leave.
        newDeviceSaver.accept((List<ImportedDeviceInfo<T>>)(List<?>)selectDeviceNetworkPanel.getAddedDevices());
        return true;
    }

    @Override
    public JPanel getPanel() {
        return mainPanel;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public SwingWorker getWorker() {
        return null;
    }

    @Override
    public String getHelpID() {
        return null;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean cancel() {
        return false;
    }
}
