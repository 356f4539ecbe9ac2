/*
 * Sends property writes and reads to a BACnet device as service requests over the connection found
 * for the owning node. A write goes as one encoded value, as an array resize followed by one write
 * per element, or, for several nodes, as values grouped by object into a write-property-multiple
 * request. A read fetches one property, walks an array by size and index when the caller waits, or
 * bundles consecutive specifiers per object into one read-property-multiple request when the
 * device supports that service. Each request carries the node's session id and this field data
 * session as requester and monitor.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.serviceframework.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Supports communications with a BACnet device by requesting property values.
 */
class BACnetPropFieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(BACnetPropFieldAccess.class);

    public BACnetPropFieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    /**
     * Requests a property change to be downloaded.  The value is normally sent in a single
     * write; arrays that cannot be written at once are resized and then written one index at a time.
     *
     * @param access a specifier describing the property to be set.
     * @param downloadPriority the request priority used for the per-index writes.
     */
    @Override
    public void download(AccessSpecifier access, int downloadPriority) throws CJException
    {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        Service service = cs.getConnection().getClientService();
        String device = access.getDevice();
        String object = access.getObject();
        int property = access.getProperty();
        int index = access.getIndex();
        int priority = access.getPriority();
        
        // Node type 502 is handled as an array. An array with index -1 first tries one whole-value
        // write; an array with any other index goes straight to the per-element writes.
        boolean isArray = node.getNodeType() == 502;
        boolean writeOneByOne = isArray && index != -1; //if index is -1, try making one write by default.
        if (!writeOneByOne)
        {
            ASNCoder coder = ASNCoder.getCoder();
            BACnetPropertyContainer container = new BACnetPropertyContainer(device, object, property, index, priority);
            // The whole value is encoded into a 480-byte buffer. When the device lacks
            // segmentation and the encoded size exceeds its max APDU, the abort exception is
            // thrown before anything is queued.
            ASNBuffer buffer = new ASNBuffer(480);
            try
            {
                coder.encode(node, buffer);
            
                DeviceInfo devinfo = ObjectDiscovery.getDeviceInformation(cs.getConnection(), BACnet.stringToInt(device));
                if (!devinfo.isSegmentationSupported())
                {
                    if (buffer.getBufferSize() > devinfo.getMaxAPDU())
                    {
                        throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "download");
                    }
                }
            
                container.setBuffer(buffer);
                // This single write uses the specifier's own priority as the request priority,
                // while the per-element path below uses downloadPriority.
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, priority,
                                                                        container, new DownloadServiceCallback(node));
                request.setGroupId(node.getSession().getSessionId());
                request.setRequester(fds);                    //Monitor related
                request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related
                service.putAsyncRequest(request);
            }
            catch (BACnetException e)
            {
                // For an array, error number 4006 switches to the per-element path. Any other
                // BACnet error, and any error for a non-array, is rethrown to the caller.
                if (isArray && e.getErrorNumber() == 4006)
                {
                    writeOneByOne = true;
                }
                else
                {
                    throw e;
                }
            }
        }
        if (writeOneByOne)
        {
            ASNCoder coder = ASNArrayCoder.getCoder();

            // The loop runs size + 1 times: pass 0 resizes, and passes 1 to size each write one
            // child. Three children give four queued requests: the resize, then indexes 1, 2 and
            // 3, in that order.
            int size = node.getChildren().size();
            for(int i = 0; i < size + 1; i++)
            {
                ASNBuffer buffer = new ASNBuffer(480);
                BACnetPropertyContainer container;
                if (i == 0)
                {
                    //special case, this is how we resize arrays.
                    CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) node.findMyDevice();
                    // The device's array_resize_write_index protocol item picks the resize form:
                    // true writes the element count to index 0, false sends an empty buffer to
                    // index -1.
                    boolean resizeByIndex = myDevice.getBacnetProtocolItem("array_resize_write_index").getBooleanAttribute(CoreNode.VALUE);
                    if (resizeByIndex)
                    {
                        buffer.encodeUnsigned(-1, size); //array size.
                        container = new BACnetPropertyContainer(device, object, property, 0/*index*/, priority);
                    }
                    else
                        container = new BACnetPropertyContainer(device, object, property, -1/*index*/, priority);
                }
                else
                {
                    coder.encode(node, buffer, i); // fills buffer in with ONE item, index 1, 2, 3 etc.
                    container = new BACnetPropertyContainer(device, object, property, i/*index*/, priority);
                }
                container.setBuffer(buffer);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, downloadPriority,
                        container, new DownloadServiceCallback(node));
                request.setGroupId(node.getSession().getSessionId());
                request.setRequester(fds);                    //Monitor related
                request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related
                // Only the per-element writes carry the session's auto-mark state.
                request.setDisableAutoMark(fds.getAutoMarkState());
                service.putAsyncRequest(request);
            }
        }
    }

    /**
     * Returns one inner list holding every container in HashMap iteration order, or an empty outer
     * list when the map is empty.
     */
    private ArrayList<ArrayList<BACnetObjectPropertyContainer>> createSublistsToSend(HashMap<String,BACnetObjectPropertyContainer> propsbyObj)
    {
        //all object containers are currently sent together in a single list
        ArrayList<ArrayList<BACnetObjectPropertyContainer>> sendables = new ArrayList<ArrayList<BACnetObjectPropertyContainer>>();
        ArrayList<BACnetObjectPropertyContainer> props2send = new ArrayList<BACnetObjectPropertyContainer>();
        for(BACnetObjectPropertyContainer container : propsbyObj.values())
        {
            props2send.add(container);
        }
        if (props2send.size() > 0)
            sendables.add(props2send);

        return sendables;
    }

    /**
     * A single node is handed to the single-specifier download. For any other count, each node is
     * encoded into its own value pair, and pairs for the same object share one container whose
     * device comes from the first node seen for that object. An empty list queues nothing.
     */
    @Override
    public void download(List<CoreNode> nodes, int downloadPriority) throws CJException
    {
        if (nodes.size() == 1)
        {
            CoreNode node = nodes.get(0);
            AccessSpecifier method = node.getAccess();
            download(method, downloadPriority);
        }
        else
        {
            HashMap<String,BACnetObjectPropertyContainer> propsbyObj = new HashMap<>();
            HashMap<String,CoreNode> nodebyObj = new HashMap<>();
            ASNCoder coder = ASNCoder.getCoder();
            for (CoreNode node : nodes)
            {
                AccessSpecifier access = node.getAccess();
                String device = access.getDevice();
                String object = access.getObject();
                int property = access.getProperty();
                int index = access.getIndex();
                int priority = access.getPriority();

                //normalize the obj text
                object = BACnet.intToDisplayString(BACnet.stringToInt(object));
                //we shove the first node with all its access methods into the hash map
                if (!nodebyObj.containsKey(object))
                    nodebyObj.put(object, node);
                ASNBuffer buffer = new ASNBuffer(480);
                BACnetPropertyContainer valuePair = new BACnetPropertyContainer(device, object, property, index, priority);
                coder.encode(node, buffer);
                valuePair.setBuffer(buffer);

                if (!propsbyObj.containsKey(object))
                    propsbyObj.put(object, new BACnetObjectPropertyContainer(device, object));
                BACnetObjectPropertyContainer container = propsbyObj.get(object);
                container.addValuePair(valuePair);
            }

            ArrayList<ArrayList<BACnetObjectPropertyContainer>> sendables = createSublistsToSend(propsbyObj);
            for(ArrayList<BACnetObjectPropertyContainer> props : sendables)
            {
                //grab any node and grab its priority
                BACnetObjectPropertyContainer firstObj = props.get(0);
                // The first container's object id is normalized again to find the node stored for
                // it. That node supplies the priority, session id and connection for the whole
                // request.
                CoreNode node = nodebyObj.get(BACnet.intToDisplayString(firstObj.getObjid()));
                AccessSpecifier access = node.getAccess();
                int priority = access.getPriority();
                BACnetServiceRequest request;
                // Write-property-multiple is used for several objects, or for one object with
                // several values, with a callback over all nodes. One object with one value goes
                // as a plain download whose callback covers only that node.
                if ((props.size() > 1) || (props.get(0).getValuePairList().size() > 1))
                    request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_WRITE_PROPERTY_MULTI, priority, props, new DownloadServiceMultiCallback(nodes));
                else
                    request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, priority, props.get(0).getValuePairList().get(0), new DownloadServiceCallback(node));

                //the session info of the first node is attached to the request.
                request.setGroupId(node.getSession().getSessionId());
                request.setRequester(fds);                    //Monitor related
                request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related

                ConnectionSession cs = ConnectionManager.connectTo(node);
                Service service = cs.getConnection().getClientService();
                service.putAsyncRequest(request);
            }
        }
    }
    
    @Override
    public void upload(AccessSpecifier access, boolean waitForReturn,
	    CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        // Arrays get the array callback whether or not the caller waits. Only a waited array read
        // takes the size-and-index route; every other read is a single request.
        CoreNode node = access.getOwner();
        CJServiceCallback callback;
        if (node.getNodeType() == 502)
            callback = new UploadArrayPropertyCallback(fds, node, access, waitForReturn);
        else
            callback = new UploadPropertyCallback(fds, node);
	if (waitForReturn && node.getNodeType() == 502)
	    uploadArrayProperty(access,waitForReturn, callback, priority);
	else
	    uploadProperty(access, waitForReturn, callback, priority);

    }
    
    // Reads an array property: whole array at once if possible, otherwise the size and then each index.
    private void uploadArrayProperty(AccessSpecifier access, boolean waitForReturn,
	    CJServiceCallback callback, int priority) throws CJException
    {
	if (!waitForReturn)
	{
	    uploadProperty(access, waitForReturn, callback, priority);
	}
	else
	{
	    // With index -1, the whole array is read first. A CJException is swallowed only when the
	    // array callback reports that the loop should run; otherwise it propagates.
	    if (access.getIndex() == -1)
	    {
		try
		{
		    //Try and read it in all in one shot.
		    uploadProperty(access, waitForReturn, callback, priority);
		    if(trace.verbose)
			trace.info("Read entire array in one shot.");
		    return; //We were successful, so no need to do something what the next block of code says.
		}
		catch (CJException ex)
		{
		    if (!((UploadArrayPropertyCallback)callback).needToProcessLoop()) 
		    {
			if (trace.general)
			    trace.error("Error received did not convert to mean to continue processing.  Stopping array upload. ", ex);
			//rethrow so that interesting errors propagate.
			throw ex;
		    }
		}
	    }
	    // The loop never changes access, so each read uses whatever index access holds when the
	    // call is made, including after a failed index -1 attempt. The count comes from the
	    // callback after the index-0 read: a size of 3 gives four reads in all.
	    if (access.getIndex() == 0)
	    {
		//Read 0 index for the size of array.
		uploadProperty(access, waitForReturn, callback, priority);
		int size = ((UploadArrayPropertyCallback)callback).getSize();
		if(trace.verbose)
		    trace.info("Size of the array is "+size);
		for(int i = 1; i <= size; i++)
		{
		    uploadProperty(access, waitForReturn, callback, priority);
		    if(trace.verbose)
			trace.info("Read index "+i);
		}
	    }		
	    else
	    {
		//Read just the requested index
		if(trace.verbose)
		    trace.info("Reading just index "+access.getIndex());
		uploadProperty(access, waitForReturn, callback, priority);
	    }
	}
    }

    /**
     * Reads the specifier's device, object, property and index with container priority -1, and
     * tags the container with the node type. waitForReturn is passed to commandHelper with the
     * node's connection.
     */
    protected void uploadProperty(AccessSpecifier access, boolean waitForReturn, 
	    CJServiceCallback callback, int priority) throws CJException
    {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
            
        String device = access.getDevice();
        String object = access.getObject();
        int property = access.getProperty();
        int index = access.getIndex();
        BACnetPropertyContainer container = new BACnetPropertyContainer(device, object, property, index, -1);
        container.setType(node.getNodeType());
            
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, priority,
                    container, callback);
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);                    //Monitor related
        request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related
        commandHelper(cs.getConnection(), request, waitForReturn);
    }
    
    @Override
    public void uploadFileDeferred(DeferredAccessGroup accessGroup, boolean waitForReturn,
                                   CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        // connect to the access specifier's object. cs will be used to get the connection to the
        // device for connecting to the master client service.
        AccessSpecifier firstAccess = accessGroup.first();
        CoreNode node = firstAccess.getOwner();
        List<AccessSpecifier> accessSpecifierList = accessGroup.getAccessSpecifierList();

        CoreBACnetHWDevice devNode = (CoreBACnetHWDevice) node.findMyDevice();
        // When the node's device lacks ReadPropertyMultiple support, each specifier goes through
        // upload on its own and nothing else is sent.
        if (!devNode.supportsService(BACnetServicesSupported.READ_PROPERTY_MULTIPLE))
        {
            for (AccessSpecifier accessSpecifier : accessSpecifierList)
            {
                upload(accessSpecifier, waitForReturn, monitor, priority);
            }
            return;
        }
        ConnectionSession cs = ConnectionManager.connectTo(node);
        String device = firstAccess.getDevice();

        List<BACnetMultiplePropertyContainer> contlist = new ArrayList<BACnetMultiplePropertyContainer>();
        List<BACnetMultiplePropertyContainer.PropertyData> props = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
        String object = firstAccess.getObject();
        String lastobject = object;

        // Consecutive specifiers with the same object text share one container, and a change of
        // object closes the current one. Objects A, A, B, A give three containers: A with two
        // properties, B with one, and A with one. Object text is compared as given, not
        // normalized.
        for (AccessSpecifier access : accessSpecifierList)
        {
            object = access.getObject();
            if(trace.verbose)
                trace.info( "Asking for: " + BACnet.intToDisplayString(BACnet.stringToInt(object)));

            if (!lastobject.equals(object))
            {
                BACnetMultiplePropertyContainer container = new BACnetMultiplePropertyContainer(device, lastobject, props);
                contlist.add(container);
                props = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
                lastobject = object;
            }
            BACnetMultiplePropertyContainer.PropertyData item = new BACnetMultiplePropertyContainer.PropertyData(access.getProperty(), access.getIndex(), -1);
            props.add(item);
            if(trace.verbose)
                trace.info( "Adding property: " + access.getProperty());
        }

        // Adds the last run; at this point object equals lastobject. Every container uses the
        // first specifier's device.
        if (props.size() > 0) {
            BACnetMultiplePropertyContainer container = new BACnetMultiplePropertyContainer(device, object, props);
            contlist.add(container);
        }

        // create the upload request
        CJServiceCallback callback = new UploadReadPropMultiCallback(node.getSession(), accessSpecifierList, fds, waitForReturn);
        // The combined read is sent at fixed request priority 20, and its callback receives the
        // full specifier list and the first node's session.
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI_FALLBACK, 20, contlist, callback );
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);                    //Monitor related
        request.setRequestMonitor(fds.getRequestMonitor());  //Monitor related
        commandHelper(cs.getConnection(), request, waitForReturn);
    }
}
