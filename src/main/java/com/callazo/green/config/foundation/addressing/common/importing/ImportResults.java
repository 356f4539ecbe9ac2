/*
 * Collects the outcome of an import: rows whose devices were altered, rows that failed, nodes that
 * were deleted, and an optional general error. wasSuccessful holds only when there is no general
 * error and no failed row; deletions and successes do not affect it.
 */
package com.callazo.green.config.foundation.addressing.common.importing;

import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ImportResults<T extends SimpleDeviceAddressingNode>
{
    private final List<ImportedDeviceInfo<T>> successfulAlteredDevices = new ArrayList<>();
    private final List<ImportedDeviceInfo<T>> failures = new ArrayList<>();
    private final List<CoreNode> successfullyDeletedNodes = new ArrayList<>();

    private String generalError;

    public void addSuccess(ImportedDeviceInfo<T> node)
    {
        // A success must carry a device node, since getSuccessfullyAlteredDevices returns only
        // those nodes; a row without one throws instead of adding a null.
        if(node.deviceNode == null)
        {
            throw new RuntimeException("Internal error. Successful import with no device");
        }
        successfulAlteredDevices.add(node);
    }

    public void addSuccessfullyDeleteNode(CoreNode node)
    {
        successfullyDeletedNodes.add(node);
    }

    public void addFailure(ImportedDeviceInfo<T> node)
    {
        failures.add(node);
    }

    public List<CoreNode> getSuccessfullyAlteredDevices()
    {
        return successfulAlteredDevices.stream().map(node -> node.deviceNode)
                .collect(Collectors.toList());
    }

    public List<CoreNode> getSuccessfullyDeletedNodes()
    {
        // Returns the live list, so changes made by the caller show up here.
        return successfullyDeletedNodes;
    }

    public List<ImportedDeviceInfo<T>> getFailures()
    {
        return failures;
    }

    public String getGeneralError()
    {
        return generalError;
    }

    public void setGeneralError(String generalError)
    {
        this.generalError = generalError;
    }

    public boolean wasSuccessful()
    {
        return generalError == null && failures.isEmpty();
    }

}
