/*
 * Serves the editor platform for one driver. It creates transactions rooted at nodes under the
 * user's current location, exposes the files of the enclosing BACnet device and runs named
 * commands against that device. Every entry point takes the current location from a
 * WbsUserContext. create rejects other context types with an exception, while file and command
 * cast the context directly. Commands act on the device through connection, firmware and BACnet
 * utilities, or hand BBMD import and export to BbmdFileConverter and return its text.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.FileSegmentDownloader;
import com.callazo.green.core.gcp.FirmwareDownloadFactory;
import com.callazo.green.core.gcp.IFirmwareDownload;
import com.callazo.green.core.gcp.MpxException;
import com.callazo.green.core.gcp.fwex.FWEXUtility;
import com.callazo.green.driversupport.data.impl.transaction.DriverTransaction;
import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.PlatformFactory;
import com.callazo.purple.editor.platform.api.UserContext;
import com.callazo.purple.editor.platform.api.definition.PlatformDefinitionProvider;
import com.callazo.purple.editor.platform.api.transaction.CommandRequest;
import com.callazo.purple.editor.platform.api.transaction.FileTransaction;
import com.callazo.purple.editor.platform.api.transaction.FileTransactionRequest;
import com.callazo.purple.editor.platform.api.transaction.Transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class DriverSessionFactory implements PlatformFactory
{
    /**
     * This is the name of the driver extension, passed in by DriverAppManager.
     */
    String urlBase;

    public DriverSessionFactory(String urlBase)
    {
        this.urlBase = urlBase;
    }

    @Override
    public Transaction create(String basePath, UserContext context, PlatformDefinitionProvider definitionProvider)
            throws EditorPlatformException
    {
        try
        {
            // Only WbsUserContext is handled, and any other context falls through to the
            // wrong-type exception after the try block.
            if (context instanceof WbsUserContext)
            {
                CoreNode coreNode = getNodeFromContext((WbsUserContext) context);
                FieldDataSession fds = coreNode.getSession().getFieldDataSession();
                // Field data access on the session is deferred before the transaction is built.
                // This happens only when a field data session exists and is not already deferred.
                if (fds != null && !fds.isDeferred())
                    fds.deferAccess();
                basePath = removeDriverPrefix(basePath);
                CoreNode baseNode = coreNode;
                // If the path is empty after stripping, the transaction is rooted at the current
                // location itself.
                if (!basePath.isEmpty())
                    baseNode = new Gen5NodeLocator().findForGen5StringPath(coreNode, basePath);
                return new DriverTransaction(baseNode, definitionProvider);
            }
        } catch (Exception e)
        {
            // Any failure, including a path the locator cannot resolve, is wrapped in one generic
            // exception.
            throw new EditorPlatformException("Failed to create Transaction for editor platform", e);
        }

        throw new EditorPlatformException("Wrong context type: " + context.getClass());
    }

    @NotNull
    private String removeDriverPrefix(String basePath)
    {
        if (basePath.startsWith("driver"))
            basePath = basePath.substring("driver".length());
        if (basePath.startsWith("/driver"))
            basePath = basePath.substring("/driver".length());
        if (basePath.startsWith("/"))
            basePath = basePath.substring(1);
        return basePath;
    }

    private CoreNode getNodeFromContext(WbsUserContext context)
    {
        WbsUserContext wus = context;
        return wus.getUserSession().getCurrentLocation();
    }

    @Override
    public Optional<FileTransaction> file(FileTransactionRequest request, UserContext userContext)
    {
        try
        {
            CoreNode coreNode = getNodeFromContext((WbsUserContext) userContext);
            // Returns empty when no enclosing device is found. The device found is cast to a
            // BACnet device.
            return Optional.of(new BacnetFileTransaction(request, (CoreBACnetHWDevice) coreNode.findMyDevice()));
        } catch (CoreNotFoundException e)
        {
            return Optional.empty();
        }
    }

    @Override
    public String command(CommandRequest command, UserContext userContext) throws EditorPlatformException
    {
        CoreNode coreNode = getNodeFromContext((WbsUserContext) userContext);
        // Commands that break out of the switch return an empty string, and only bbmd_file_read
        // returns content.
        switch (command.getName())
        {
            case "delete_all_logs":
                deleteAllLogsCommand(coreNode);
                break;
            case "restart_ports":
                restartPortsCommand(coreNode);
                break;
            case "warm_start":
                warmStartCommand(coreNode);
                break;
            case "set_value":
                setValue(coreNode, command.getArguments());
                break;
            case "bbmd_file_write":
                // The messages come from the "StaticText" bundle in the user's locale. Each BBMD
                // command builds a new converter, which opens its own connection to the device.
                PropertyResource writeErrorResource = new PropertyResource(userContext.getLocale(), "StaticText");
                new BbmdFileConverter(coreNode, writeErrorResource).writeBbmd(command.getArguments());
                break;
            case "bbmd_file_read":
                PropertyResource readErrorResource = new PropertyResource(userContext.getLocale(), "StaticText");
                return new BbmdFileConverter(coreNode, readErrorResource).readBbmd(command.getArguments());
            default:
                throw new EditorPlatformException("Unknown command: '" + command.getName() + "'");

        }

        return "";
    }

    private void setValue(CoreNode coreNode, String[] arguments) throws EditorPlatformException
    {
        // arguments are: String[] {driver_relative_path, property_name, new_value}
        String path = arguments[0];
        // The leading "/" and then "driver/" are removed, so "/driver/ahu/fan" becomes "ahu/fan".
        // After the property is set, the session is committed.
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.startsWith("driver/"))
            path = path.substring("driver/".length());
        String property = arguments[1];
        String value = arguments[2];
        try
        {
            CoreNode node = new Gen5NodeLocator().findForGen5StringPath(coreNode, path);
            Gen5Node propertyNode = new Gen5NodeLocator().findPropertyNodeByName(node, property);
            propertyNode.setValueString(value);
            coreNode.getSession().commit();
        } catch (CJException e)
        {
            // A CJException from the lookup, the set or the commit is reported with the cleaned
            // path, the property name and the value.
            throw new EditorPlatformException("Failed to set '" + path + "/" + property + "' to '" + value + "'", e);
        }
    }

    private Future<String> restartPortsCommand(CoreNode coreNode) throws EditorPlatformException
    {
        try
        {
            // This takes the enclosing device through findMyDevice. The returned future is already
            // complete and is ignored by command.
            CoreHWDevice device = (CoreHWDevice) coreNode.findMyDevice();
            // Changes are activated through the firmware download object built for the device.
            IFirmwareDownload fwDownload = FirmwareDownloadFactory.create(device);
            fwDownload.activateChanges();
        } catch (CJException | MpxException e)
        {
            throw new EditorPlatformException("Failed to activate changes", e);
        }
        return CompletableFuture.completedFuture("");
    }

    private void warmStartCommand(CoreNode coreNode) throws EditorPlatformException
    {
        try
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) coreNode.findMyDevice();
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            // Any exception from finding the device, connecting or warm-starting is wrapped as a
            // warm start failure.
            BACnetDeviceUtilities.createUtility(connection, device).warmStartModule(device, "ZAP");
        }catch (Exception e)
        {
            throw new EditorPlatformException("Failed to perform warmstart", e);
        }
    }

    private Future<String> deleteAllLogsCommand(CoreNode coreNode) throws EditorPlatformException
    {
        try
        {
            // delete_all_logs is carried out by sending reset counters to the enclosing device
            // with the flag set to true.
            FWEXUtility.sendUnconfirmedResetCounters((CoreHWDevice) coreNode.findMyDevice(), true);
        } catch (CJException e)
        {
            throw new EditorPlatformException("Failed to delete logs", e);
        }
        return CompletableFuture.completedFuture("");
    }

    /**
     * Maps one file request onto a device file, using the request id as the file instance number.
     */
    private static class BacnetFileTransaction implements FileTransaction
    {
        FileTransactionRequest request;
        CoreBACnetHWDevice device;

        public BacnetFileTransaction(FileTransactionRequest request, CoreBACnetHWDevice device)
        {
            this.request = request;
            this.device = device;
        }

        @Override
        public String getFileName()
        {
            return request.getName();
        }

        @Override
        public InputStream readContent() throws EditorPlatformException
        {
            try
            {
                int instance = request.getId();
                if (instance == 3) // file 3 is served from the module status
                {
                    Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
                    String moduleStatus = CommServiceUtility.getModuleStatus(connection, device);
                    // Instance 3 is not read from the device. The module status string is encoded
                    // with the platform default charset.
                    return new ByteArrayInputStream(moduleStatus.getBytes());
                }
                return FWEXUtility.readFileStreamFromDevice(device, instance);
            } catch (CJException e)
            {
                // For a CJException the user message gets a network failure detail. Both catch
                // branches notify the user with code 1009 and then rethrow.
                NetworkFailureDetail detail = NetworkFailureDetail.getCommFailureDetailFromException(e);
                String message = detail.getDetailMessage(e);
                device.getSession().getUserSession().notifyUserOfError(1009,
                        "Cannot read file from device: " + message);
                throw new EditorPlatformException("Failed to upload file " + request.getName() + " - " + request.getId(), e);
            } catch (Exception e)
            {
                device.getSession().getUserSession().notifyUserOfError(1009,
                        "Cannot read file from device: " + e.getMessage());
                throw new EditorPlatformException("Failed to upload file " + request.getName() + " - " + request.getId(), e);
            }
        }

        @Override
        public void writeContent(Consumer<OutputStream> consumer) throws EditorPlatformException
        {
            try
            {
                int instance = request.getId();

                // For example, id 5 gives the object identifier "File:5".
                String objID = "File:" + instance;

                Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
                BACnetDeviceCommunications deviceCommunication = new BACnetDeviceCommunications(connection);

                // The whole content is buffered in memory before sending, so the consumer has to
                // finish writing inside accept.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                consumer.accept(outputStream);
                final byte[] contents = outputStream.toByteArray();

                sendContent(contents, objID, deviceCommunication);
            } catch (CJException e)
            {
                throw new EditorPlatformException("Failed to upload file " + request.getName() + " - " + request.getId(), e);
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void sendContent(byte[] contents, String objID, BACnetDeviceCommunications deviceCommunication)
                throws ConnectionException, CommException
        {
            int maxSegs = 0;
            // The buffered bytes are written in one call through a segment downloader created for
            // that file object.
            FileSegmentDownloader segmentDownloader = deviceCommunication.createFileDownloader(device, objID, maxSegs);
            segmentDownloader.writeFileContent(contents);
        }


        @Override
        public void delete() throws EditorPlatformException
        {
            // Deleting a device file is always refused.
            throw new EditorPlatformException("File delete not supported");
        }
    }
}
