/*
 * Gathers device nodes through an export builder, turns them into a root addressing tree with the
 * accumulator, and writes that tree to a file with the job file writer. The export version sets
 * both which devices the builder accepts and how the file is written. Devices must be added or
 * removed before write, which reads the builder's device list at that moment.
 */
package com.callazo.green.config.foundation.addressing.mobile.exporting;

import com.callazo.green.config.foundation.addressing.common.AddressingDeviceExportBuilder;
import com.callazo.green.config.foundation.addressing.common.nodes.AddressingNodeFactory;
import com.callazo.green.config.foundation.addressing.common.nodes.LocalAddressingSupport;
import com.callazo.green.config.foundation.addressing.common.nodes.RootAddressingNode;
import com.callazo.green.config.foundation.addressing.mobile.JobFileReaderWriter;
import com.callazo.green.config.foundation.addressing.mobile.MobileExportVersion;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

public class AddressingNodeExporter {

    private final AddressingDeviceExportBuilder builder;
    private final AddressingNodeAccumulator accumulator;
    private final JobFileReaderWriter readerWriter;

    public AddressingNodeExporter() {
        this(MobileExportVersion.VERSION_1);
    }

    public AddressingNodeExporter(MobileExportVersion version) {
        this(
                new AddressingDeviceExportBuilder(createPredicate(version)),
                new AddressingNodeAccumulator(new AddressingNodeFactory()),
                new JobFileReaderWriter(version)
        );
    }

    /**
     * Versions that support dynamic addressing accept any node with local addressing support.
     * Other versions also turn away nodes that use dynamic addressing.
     */
    private static Predicate createPredicate(MobileExportVersion version) {
        Predicate predicate;
        if (version.isDynamicAddressingSupported()) {
            LocalAddressingSupport support = new LocalAddressingSupport();
            predicate = (Predicate<CoreNode>) node -> support.supportsLocalAddressing(node);
        }
        else {
            LocalAddressingSupport support = new LocalAddressingSupport();
            predicate = (Predicate<CoreNode>) node -> support.supportsLocalAddressingAndIsNotUsingDynamicAddressing(node);
        }

        return predicate;
    }

    /**
     * Takes the three collaborators directly. The public constructor builds all of them from one
     * version, so they agree on it.
     */
    AddressingNodeExporter(AddressingDeviceExportBuilder builder, AddressingNodeAccumulator accumulator, JobFileReaderWriter readerWriter) {
        this.builder = builder;
        this.accumulator = accumulator;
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

    /**
     * The accumulator keeps its network tree between calls, so a second write on the same exporter
     * adds to the tree the first write built.
     */
    public void write(File file, Date exportDate) throws IOException {
        List<CoreNode> devices = builder.getDevices();
        RootAddressingNode rootNode = accumulator.accumulate(devices, exportDate);
        readerWriter.write(file, rootNode);
    }
}
