/*
 * Collects core nodes in an export builder and writes them out as a device address CSV file. Nodes
 * are added or removed through the builder. write asks the builder for its current device list,
 * converts each device to a simple addressing node with the node factory, and hands that list to
 * the CSV reader-writer.
 */
package com.callazo.green.config.foundation.addressing.csv.exporting;

import com.callazo.green.config.foundation.addressing.common.AddressingDeviceExportBuilder;
import com.callazo.green.config.foundation.addressing.common.nodes.AddressingNodeFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.csv.DeviceAddressCVSReaderWriter;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceAddressExporter {
    private final AddressingDeviceExportBuilder builder;
    private final AddressingNodeFactory nodeFactory;
    private final DeviceAddressCVSReaderWriter readerWriter;

    public DeviceAddressExporter() {
        // The default builder is given a predicate that returns true for every node.
        this(new AddressingDeviceExportBuilder(n -> true),
                new AddressingNodeFactory(),
                new DeviceAddressCVSReaderWriter());
    }

    public DeviceAddressExporter(AddressingDeviceExportBuilder builder,
                                 AddressingNodeFactory nodeFactory,
                                 DeviceAddressCVSReaderWriter readerWriter) {
        this.builder = builder;
        this.nodeFactory = nodeFactory;
        this.readerWriter = readerWriter;
    }

    public void addNode(CoreNode node) {
        builder.addNode(node);
    }

    public void removeNode(CoreNode node) {
        builder.removeNode(node);
    }

    public List<CoreNode> getDevices() {
        return builder.getDevices();
    }

    public void write(File file) throws IOException {
        List<CoreNode> devices = builder.getDevices();
        // The CSV rows follow the order of the list returned by the builder, one row per device.
        List<SimpleDeviceAddressingNode> addressingNodes = devices.stream().map(nodeFactory::createSimpleDevice).collect(Collectors.toList());
        readerWriter.writeToCsv(file, addressingNodes);
    }
}
