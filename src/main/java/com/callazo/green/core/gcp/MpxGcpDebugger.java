/*
 * Reports, for one equipment or drive node, where each instance property sits in the device's
 * parameter, status and o-space files, and what bytes are stored there now. reportAccess resets
 * all per-run state and opens a session. It then hands itself to GcpWalker, which calls
 * gcpNodeCallback once per property in walk order. The callback computes offsets, uploads each
 * file once through readFile, and appends formatted lines to per-type lists, which reportAccess
 * prints at the end. Parameter and status offsets carry on from the previous node when a node
 * gives none, so the results depend on that walk order.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.serviceframework.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Walks the instance properties of a piece of equipment and reports the
 *  access offsets and current raw data of its parameter, status and
 *  o-space values.
 */

public class MpxGcpDebugger implements GcpWalker.NodeCallback
{
    private static final CJTrace trace = new CJTrace(MpxGcpDebugger.class);
    /**
     * Client service and sync tuning value of the session opened in reportAccess; readFile needs
     * both, so it only works during a report.
     */
    private Service service;
    private TuningParameter waitTime;
    /**
     * The definition of the equipment's definition; its "blocks" child is searched to name the
     * exec type of each top-level microblock.
     */
    private CoreNode cpd;

    /**
     * Report lines collected per access type, each a padded offset, the relative path and the
     * value's hex bytes in angle brackets.
     */
    private ArrayList pars;
    private ArrayList stat;
    private ArrayList ospc;
    private ArrayList other;
    private ArrayList mbs;
    private ArrayList invalid;
    /**
     * Padded offset of the most recent node of each type, "n/a" until one is seen; these are
     * prefixed to each microblock line.
     */
    private String lastParsOffsetStr;
    private String lastStatOffsetStr;
    private String lastOspcOffsetStr;

    /**
     * Length of the equipment's full path, used to strip that prefix and its separator from node
     * paths.
     */
    private int initialPathLength;
    private PrintWriter writer;
    /**
     * Uploaded file contents per access type, null until read or when the upload failed.
     */
    private byte[] parData;
    private byte[] statData;
    private byte[] ospcData;
    /**
     * Set after the first upload attempt, so a failed upload, which leaves the data null, is not
     * retried for every later node.
     */
    private boolean parFileTried;
    private boolean statFileTried;
    private boolean ospcFileTried;
    /**
     * Offset just past the previous parameter or status value, including its skip and pad; used
     * when a node's own offset is 0.
     */
    private int lastParOffset;
    private int lastStatOffset;

    /**
     * Choice tracking for parameters: determineTrueSize sets it on a choice node, and
     * gcpNodeCallback clears it once a node outside that choice arrives; choiceOffset holds the
     * bytes added inside the choice on top of lastParOffset.
     */
    private boolean inChoice = false;
    private int choiceOffset = 0;
    private String choiceName = "";
    /**
     * Compared with each keyed node's key; it is only ever reset to 0, so any nonzero key restarts
     * choiceOffset at 2.
     */
    private int currentKey = 0;

    /**
     * Every per-run field is reset here and filled by the callbacks, so the method is synchronized
     * to keep runs apart. Any failure after the type check is rethrown as a CJException carrying
     * only the original message.
     */
    public synchronized void reportAccess(CoreNode equipment, PrintWriter output) throws CJException
    {
        // only BEQU (207) and BDRV (253) nodes are supported
        if(equipment.getNodeType() != 207 && equipment.getNodeType() != 253)
            throw new CJException("Cannot only report access for BEQU or BDRV");

        // open a connection session to the device
        ConnectionSession cs = ConnectionManager.connectTo(equipment);
        service = cs.getConnection().getClientService();
        waitTime = cs.getConnection().getTuningParameter(TuningParameter.DOSYNC);

        pars = new ArrayList();
        stat = new ArrayList();
        ospc = new ArrayList();
        other = new ArrayList();
        mbs = new ArrayList();
        invalid = new ArrayList();
        lastParsOffsetStr = "n/a";
        lastStatOffsetStr = "n/a";
        lastOspcOffsetStr = "n/a";

        initialPathLength = 0;
        writer = output;
        parData = null;
        statData = null;
        ospcData = null;
        parFileTried = false;
        statFileTried = false;
        ospcFileTried = false;
        lastParOffset = 0;
        lastStatOffset = 0;


        // get the DEFINITION node
        try
        {
            cpd = equipment.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION);
            // Example: equipment path "/site/eq1" has length 9, so a node at "/site/eq1/pid/gain"
            // gets the relative path "pid/gain".
            initialPathLength = equipment.getFullPath().length();

            // walk around all the instance properties
            GcpWalker.walkInstanceProperties(equipment, this);
            // Printing waits until the walk has visited every node, so lines come out grouped by
            // type rather than interleaved.
            printList(writer, "Parameters:", pars);
            printList(writer, "Status:", stat);
            printList(writer, "O Space:", ospc);
            printList(writer, "Invalid:", invalid);
        }
        catch(Exception e)
        {
            throw new CJException("reportAccess() failed: " + e.getMessage());
        }
    }

    /**
     * Walks up from the node's parent, comparing each ancestor's reference name with the choice
     * name, and returns true at the first match. The node itself is not compared, and the walk
     * returns false once the next parent is the root, so the root's name is never compared either.
     */
    private boolean amIStillInChoice(String choiceName, CoreNode node) {
        CoreNode testNode = node;
        while (true) {
            if (testNode.getParent().isRootNode()) {
                return false;
            }
            testNode = testNode.getParent();

            String refName = testNode.getReferenceName();
            if (refName.equals(choiceName)) {
                return true;
            }
        }
    }

    @Override
    public void gcpNodeCallback(CoreNode node)
    {
        try
        {
            // ignore nodes that don't have access attributes
            AccessSpecifier access = node.getAccess();

            String accessType = access.getType();

            // The +1 skips the separator after the equipment path.
            int start = initialPathLength + 1;
            String fullPath = node.getFullPath();
            String relativePath = fullPath.substring(start);

            String dataString = "";


            // add the node to the table for its type
            if(accessType.equals("par"))
            {
                // The first par node's device, object and owner decide which file is uploaded;
                // later par nodes read from the same bytes.
                if(parFileTried==false && parData==null)
                {
                    parData = readFile(access.getDevice(), access.getObject(), access.getOwner());
                    parFileTried = true;
                }

                int currentOffset = (access.getOffset() != 0) ? access.getOffset() : lastParOffset;
                // This test runs before determineTrueSize, so the choice node itself is placed
                // without choiceOffset and only switches choice mode on for the nodes after it.
                if (inChoice)
                {
                    // Example with zero skip and pad: lastParOffset 100 and a size-2 choice node
                    // at offset 0 leave choiceOffset 2. A keyed child of size 4 restarts it at 2,
                    // sits at 102 and raises it to 6. A second keyed alternative also sits at 102.
                    // The first node after the choice then lands at 106.
                    if (!amIStillInChoice(choiceName, node))
                    {
                        inChoice = false;
                        // this kicks in when we get to the end of a choice node to accomodate the key
                        currentOffset = currentOffset + choiceOffset;
                        lastParOffset = currentOffset;
                        choiceOffset = 0;
                        currentKey = 0;
                    }
                    else
                    {
                        if (node.hasAttribute(CoreNode.KEY))
                        {
                            int key = node.getIntAttribute(CoreNode.KEY, 0);
                            if (key != currentKey)
                            {
                                // this number gets added to the offset each time we expand one of the
                                // nodes under the choice, only the active one will be shown though
                                // so the offset can increase at the end of a choice
                                choiceOffset = 2;
                            }
                        }
                        currentOffset = currentOffset + choiceOffset;
                    }
                }

                String offsetString = makeOffsetString(currentOffset);

                // Must run after the offset is fixed, because for choice node types it turns
                // inChoice on, which decides just below where this node's size is accumulated.
                int size = determineTrueSize(node, access);

                // Bytes are shown only when the whole value lies inside the uploaded file;
                // otherwise, or when no file was read, the brackets stay empty.
                if(parData!=null && parData.length>=currentOffset+size)
                    for(int i=0; i<size; i++)
                        dataString += toHex(parData[i+currentOffset],2) + " ";

                // Inside a choice, sizes grow choiceOffset instead of lastParOffset, so the
                // alternatives overlay the same base until the choice ends.
                if (inChoice)
                    choiceOffset += size + access.getSkip() + access.getPad();
                else
                {
                    lastParOffset = currentOffset + size + access.getSkip() + access.getPad();
                }
                lastParsOffsetStr = offsetString;
                pars.add(offsetString + " " + relativePath +  " <" + dataString + ">");

            }
            else if(accessType.equals("stat"))
            {
                if(statFileTried==false && statData==null)
                {
                    statData = readFile(access.getDevice(), access.getObject(), access.getOwner());
                    statFileTried = true;
                }
                // Status values are chained like parameters but have no choice handling.
                int currentOffset = (access.getOffset() != 0) ? access.getOffset() : lastStatOffset;
                String offsetString = makeOffsetString(currentOffset);

                int size = determineTrueSize(node, access);

                if(statData!=null && statData.length>=currentOffset+size)
                    for(int i=0; i<size; i++)
                        dataString += toHex(statData[i+currentOffset],2) + " ";

                lastStatOffset = currentOffset + size + access.getSkip() + access.getPad();
                lastStatOffsetStr = offsetString;
                stat.add(offsetString + " " + relativePath +  " <" + dataString + ">");

            }
            else if(accessType.equals("ospc"))
            {
                if(ospcFileTried==false && ospcData==null)
                {
                    ospcData = readFile(access.getDevice(), access.getObject(), access.getOwner());
                    ospcFileTried = true;
                }

                // O-space values always use their declared offset and size, with no chaining and
                // no size correction by node type.
                String offsetString = makeOffsetString(access.getOffset());
                if(ospcData!=null && ospcData.length>=access.getOffset()+access.getSize())
                    for(int i=0; i<access.getSize(); i++)
                        dataString += toHex(ospcData[i+access.getOffset()],2) + " ";

                lastOspcOffsetStr = offsetString;
                ospc.add(offsetString + " " + relativePath +  " <" + dataString + ">");
            }
            else if(accessType.equals("prop") || accessType.equals("obj"))
            {
                other.add(relativePath + " -- " + node.getAccessString());
            }

            // A method of "?" puts the node in the Invalid list as well as in its type list.
            if(access.getMethod().equals("?"))
            {
                invalid.add(relativePath + " -- " + access.toString());
            }

            // see if it's a top level microblock, if so, find its type
            if(relativePath.indexOf('/') == -1)
            {
                // Only top-level nodes, whose relative path has no '/', are looked up as
                // microblocks; any failure in the lookup leaves the type as "none".
                String mbName = "none";
                try
                {
                    CoreNode mbList = cpd.getChild("blocks");
                    CoreNode mbNode = mbList.getChild(relativePath);
                    CoreNode mbCN = mbNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                    mbCN = mbCN.getChild("exec");
                    mbName = mbCN.getValueString();
                }
                catch(Exception e)
                {
                    mbName = "none";
                }
                mbs.add(lastParsOffsetStr + lastStatOffsetStr + lastOspcOffsetStr + relativePath + " (" + mbName + ") ");
            }
        }
        catch(Exception e)      // couldn't find access attributes
        {
        }
    }


    /**
     * Returns the access size, except that node types 502 and 503 always count 10 and 14 bytes,
     * and choice types 501 and 507 count 2 and 0. Choice types also record the choice's reference
     * name and set inChoice.
     */
    private int determineTrueSize(CoreNode node, AccessSpecifier access)
    {
        int size = access.getSize();
        switch(node.getNodeType())
        {
            case 502:
                size = 10;
                break;
            case 503:
                size = 14;
                break;

            // choice nodes: the following nodes belong to this choice
            case 501:
                inChoice = true;
                choiceName = node.getReferenceName();
                size = 2;
                break;

            case 507:
                inChoice = true;
                choiceName = node.getReferenceName();
                size = 0;
                break;
        }
        return size;
    }

    /**
     * Right-aligns the offset to five characters and adds a trailing space, so 42 becomes three
     * spaces, "42" and a space; it expects offsets of at most five digits.
     */
    private String makeOffsetString(int offset)
    {
        String offsetString = offset + "";
        offsetString = "     ".substring(offsetString.length()) + offsetString + " ";
        return offsetString;
    }


    /**
     * Uploads the file object synchronously through the session's service and wait time, applying
     * the concurrency settings looked up for the owning node. Returns the bytes, or null after
     * tracing when the request throws a CJException.
     */
    private byte[] readFile(String dev, String object, CoreNode device)
    {
        try
        {
            // read from the device
            BACnetFileContainer container = new BACnetFileContainer(dev, object, 0, -1);
            
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(device,
                    ConnectionManager.getConnectionSession(device).getConnection(), object));
            
            
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
            service.doSyncRequest(request, waitTime);

            // return the data
            return container.getBuffer().getData();
        }
        catch (CJException e)
        {
            if(trace.general)
                trace.error("Couldn't read file: " + dev + " : " + object, e);
            return null;
        }
    }

    private void printList(PrintWriter writer, String title, List list)
    {
        writer.println(title);
        for (Iterator iter = list.iterator(); iter.hasNext();)
        {
            String elem = (String) iter.next();
            writer.println(elem);
        }
    }


    /**
     * Writes the access report for the given node to the output file
     */
    public static void GcpDebug(CoreNode node, File outputFile)
    {
        // Errors from opening the file or running the report are only traced, never thrown to the
        // caller.
        MpxGcpDebugger debug = new MpxGcpDebugger();
        OutputStream fout = null;
        PrintWriter writer = null;
        try
        {
            // Open the output file
            fout = new FileOutputStream(outputFile);
            writer = new PrintWriter(fout);
            debug.reportAccess(node, writer);
        }
        catch (Exception e)
        {
            if(trace.general)
                trace.error("Exception in MpxGcpDebugger", e);
        }
        finally
        {
            try
            {
                // Closing the PrintWriter also closes the stream beneath it; the stream is closed
                // directly only when the writer was never created.
                if (writer != null)
                    writer.close();
                else if (fout != null)
                    fout.close();
            }
            catch (IOException e)
            {
                if(trace.general)
                    trace.error("Could not close file", e);
            }
        }
    }
    /**
     * Setting the high 32 bits makes Long.toHexString return exactly 16 characters, so the
     * substring keeps the last digits. Byte 0x0A gives "ffffffff0000000a", then "0a"; byte -1,
     * sign-extended, gives "ff".
     */
    private String toHex(int value, int digits)
    {
        long buildit = value;
        buildit |= 0xFFFFFFFF00000000L;
        String newstr = Long.toHexString(buildit).substring(16-digits);
        return newstr;
    }
}
