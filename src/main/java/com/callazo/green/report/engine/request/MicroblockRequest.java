/*
 * Produces report output for the microblocks found under a location in the node tree: one
 * microblock element for each MicroblockAdapter, plus a nested list of network address entries for
 * networked points. doOutput either maps a single location node straight to its adapter or walks
 * the tree down to equipment, and it hands each equipment's adapters to testAndOutput. Cheap
 * fields are read straight from the adapter. Each field created with a trailing true flag has a
 * makeFresh method that refreshes and returns an object, a comError method that pulls an error
 * from that object, and a getter that receives the same object back. NetAddressListSubRequest
 * builds its address entries from several node layouts, and it reads a static flag that
 * processEquipment sets for each equipment before that equipment's microblocks are output.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CMnetMicroblockAdapter;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.MappedBacnetObject;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.UnsignedData;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;
import com.callazo.green.report.engine.VariantField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The target objects are MicroblockAdapter instances. Every getter below takes the adapter as its
 * first argument. The two-argument getters also take the response object that the makeFresh method
 * with the same suffix returned.
 */
public class MicroblockRequest extends Request
{
    public MicroblockRequest()
    {
        super();

        // Each hyphenated field name matches a getter below with the same words, for example
        // reference-name to getReferenceName, is-point to getIsPoint and cov-increment to
        // getCovIncrement. When renaming, keep the field and its getter in step.
        createField("reference-name", STRING, EvaluationCost.MEDIUM);
        createField("equipment-definition", STRING, EvaluationCost.MEDIUM);
        createField("display-name", I18N_STRING, EvaluationCost.MEDIUM);
        createField("display-path", I18N_STRING, EvaluationCost.MEDIUM);
        createField("io-number", VARIANT, EvaluationCost.MEDIUM);
        createField("channel", HEXINT, EvaluationCost.MEDIUM);
        createField("expander", INT, EvaluationCost.MEDIUM);
        createField("io-type", STRING, EvaluationCost.MEDIUM);
        // locked and locked-value are MEDIUM cost, yet they carry the trailing true flag. Each has
        // a one-argument getter and a two-argument getter, along with
        // makeFreshLocked/comErrorLocked and makeFreshLockedValue/comErrorLockedValue.
        createField("locked", BOOLEAN, EvaluationCost.MEDIUM, true);
        createField("locked-value", STRING, EvaluationCost.MEDIUM, true);
        createField("lock-type", STRING, EvaluationCost.MEDIUM);
        createField("lock-expiration-time", DATETIME, EvaluationCost.MEDIUM);
        createField("lock-start-time", DATETIME, EvaluationCost.MEDIUM);
        createField("offset", REAL, EvaluationCost.MEDIUM);
        createField("gain", REAL, EvaluationCost.MEDIUM);
        createField("sensor-actuator-type", STRING, EvaluationCost.MEDIUM);
        createField("minimum", REAL, EvaluationCost.MEDIUM);
        createField("maximum", REAL, EvaluationCost.MEDIUM);
        createField("resolution", REAL, EvaluationCost.MEDIUM);
        createField("polarity", STRING, EvaluationCost.MEDIUM);
        createField("checkout-status", BOOLEAN, EvaluationCost.MEDIUM);
        createField("checkout-operator", I18N_STRING, EvaluationCost.MEDIUM);
        createField("checkout-time", DATETIME, EvaluationCost.MEDIUM);
        createField("checkout-notation", STRING, EvaluationCost.MEDIUM);
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("object-id", STRING, EvaluationCost.MEDIUM);
        createField("device-id", STRING, EvaluationCost.MEDIUM);
        createField("object-name", STRING, EvaluationCost.MEDIUM);
        createField("network-visible", BOOLEAN, EvaluationCost.MEDIUM);
        createField("cov-increment", REAL, EvaluationCost.MEDIUM);
        createField("is-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-bacnet-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-physical-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-net-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-totalizer", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-enabled-point", BOOLEAN, EvaluationCost.MEDIUM);
        createField("is-integration-point", BOOLEAN, EvaluationCost.MEDIUM);

        // Fields that will be loaded with a background response
        createField("value", VARIANT, EvaluationCost.HIGH, true);
        createField("units", STRING, EvaluationCost.HIGH, true);
        createField("in-alarm", BOOLEAN, EvaluationCost.HIGH, true);
        createField("in-fault", BOOLEAN, EvaluationCost.HIGH, true);
        createField("valid", STRING, EvaluationCost.HIGH, true);
        // net-address-list is backed by a nested SubRequest instead of a getter. Its doOutput
        // casts its target object to MicroblockAdapter and writes one list-item for each address
        // entry.
        createField("net-address-list", new NetAddressListSubRequest(this));
        // The response object for has-error is the List of NetAddressStruct returned by
        // makeFreshHasError, not a single CoreNode.
        createField("has-error", BOOLEAN, EvaluationCost.HIGH, true);
    }

    @Override
    public void doOutput(final Context context, CoreNode location, Object targetObject) throws Exception
    {
        // The walker decides node by node. Equipment in category 2105344 is output only when
        // attached, and its children are not walked. A node in category 4096 is cast to
        // CoreHWDevice; all of its equipment is output without the attached check, and then its
        // category 32768 children are walked. Any other node only walks its category 6 children.
        // Children are sorted with CoreNode.sort before walking, so output order follows that
        // sort.
        TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                if(node.isInCategory(2105344))
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode) node;
                    if (eq.isAttached())
                        processEquipment(eq, context);
                }
                else if (node.isInCategory(4096))
                {
                    List<CoreEquipmentNode> equipment;
                    equipment = new ArrayList<CoreEquipmentNode>();
                    equipment = ((CoreHWDevice) node).getEquipment();
                    Iterator iterator = equipment.iterator();
                    while (iterator.hasNext())
                    {
                        CoreEquipmentNode eq = (CoreEquipmentNode) iterator.next();
                        processEquipment(eq, context);
                    }

                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        };

        // A location of node type 72 is treated as one microblock and mapped directly through
        // MappedBacnetObject. Any other location starts the tree walk.
        if (location.getNodeType() == 72)
            processMicroblock(location, context);
        else
            walker.start(location);
    }

    private void processEquipment(CoreEquipmentNode node, Context context) throws SAXException, MaxCountExceededException
    {
        // This must run before the loop below. It sets the static hideErrorNumber flag that
        // NetAddressListSubRequest.doOutput reads while this equipment's microblocks are being
        // output, so each equipment's driver decides the flag for its own points.
        NetAddressListSubRequest.shouldShowErrorNumber(node);

        // Phantom equipment and discovered equipment produce no microblock output, although the
        // flag above has still been updated for them.
        if ((!node.isPhantom()) && (!node.isDiscovered()))
        {
            List<MicroblockAdapter> mbAdapters = node.getAllMicroblocks();
            Iterator it = mbAdapters.iterator();
            while (it.hasNext())
            {
                MicroblockAdapter adapter = (MicroblockAdapter) it.next();
                // Each adapter is output under the element name microblock, with the adapter's
                // node as the location and the adapter itself as the target object.
                testAndOutput(context, "microblock", adapter.getNode(), adapter);
            }
        }
    }

    private void processMicroblock(CoreNode location, Context context)
            throws CoreNotFoundException, MaxCountExceededException, SAXException
    {
        // This path makes no shouldShowErrorNumber call. hideErrorNumber therefore keeps the value
        // set for the last equipment processed, or false if no equipment has been processed yet.
        MappedBacnetObject mapper = new MappedBacnetObject(location);
        MicroblockAdapter mbAdapter = mapper.getMicroblockAdapter();
        testAndOutput(context, "microblock", mbAdapter.getNode(), mbAdapter);
    }

    @Override
    protected Class getTargetObjectClass()
    {
        return MicroblockAdapter.class;
    }

    /**
     * Object covers both kinds of response produced here: a CoreNode from most makeFresh methods
     * and a List from makeFreshHasError.
     */
    @Override
    protected Class getComResponseClass()
    {
        return Object.class; // anything goes
    }

    public String getReferenceName(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getReferenceName();
    }

    public String getEquipmentDefinition(MicroblockAdapter mbAdapter)
    {
        try
        {

            // Keeps the text after the last slash of the equipment's definition path; for example,
            // lib/ahu/vav gives vav. A path with no slash makes lastIndexOf return -1, so
            // substring(0) returns the whole path. A missing equipment node is logged as a fault,
            // and the method returns null.
            CoreNode eqNode = mbAdapter.getNode().findMyEquipment();
            String defFullPath =  eqNode.getAttribute(CoreNode.DEFINITION);
            return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Cant find definition for " + mbAdapter.getNode(), e);
            return null;
        }
    }

    public I18NField.Values getDisplayName(MicroblockAdapter mbAdapter)
    {
        // value takes the adapter's display name and testValue takes its system-language display
        // name.
        I18NField.Values holder = new I18NField.Values();
        holder.value = mbAdapter.getDisplayName();
        holder.testValue =  mbAdapter.getSysLangDisplayName();
        return holder;
    }

    public I18NField.Values getDisplayPath(MicroblockAdapter mbAdapter)
    {
        I18NField.Values holder = new I18NField.Values();
        // testValue holds the path built for LanguageManager.getSystemLocale(), and value holds
        // the path built with no locale argument.
        holder.value = mbAdapter.getNode().getDisplayPath();
        holder.testValue = mbAdapter.getNode().getDisplayPath(LanguageManager.getSystemLocale());
        return holder;
    }

    public VariantField.Result getIoNumber(MicroblockAdapter mbAdapter)
    {
        // io-number is a VARIANT field, so the result pairs the IO node's value string with that
        // node's type. When there is no IO node, the field gets null.
        CoreNode ioNode = mbAdapter.getIONode();
        if (ioNode != null)
        {
            return new VariantField.Result(ioNode.getValueString(), ioNode.getNodeType());
        }
        else
            return null;
    }

    public String getChannel(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getChannel();
    }

    public String getExpander(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getExpander();
    }

    public Boolean getIsPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isPoint();
    }

    public Boolean getIsBacnetPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isBacnetPoint();
    }

    public Boolean getIsPhysicalPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isPhysicalPoint();
    }

    public Boolean getIsNetPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isNetworkPoint();
    }

    public Boolean getIsTotalizer(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isTotalizer();
    }

    public Boolean getIsEnabledPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isEnabledPoint();
    }

    public Boolean getIsIntegrationPoint(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isIntegrationPoint();
    }

    public String getIoType(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getIOType();
    }

    /**
     * Only BACnet adapters that have a units node get a refresh. In every other case null is
     * returned, and comErrorUnits then reports no error. getUnits ignores the response object and
     * reads the units from the adapter either way.
     */
    public Object makeFreshUnits(MicroblockAdapter mbAdapter) throws Exception
    {
        if (mbAdapter.isBacnet())
        {
            CoreNode mbUnitsNode = mbAdapter.getUnitsNode();
            if (mbUnitsNode != null)
            {
                mbUnitsNode.makeFresh(0);
                return mbUnitsNode;
            }
        }

        return null;
    }

    public CJException comErrorUnits(Object responseObj)
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public String getUnits(MicroblockAdapter mbAdapter, Object comResponseObject) throws Exception
    {
        return mbAdapter.getUnits();
    }

    public List makeFreshHasError(MicroblockAdapter mbAdapter) throws Exception
    {
        // Refreshes the error node of each address entry that has one, then returns the whole
        // list, including entries without an error node. Anything other than Boolean.TRUE from
        // isNetworkPoint gives the shared empty list, which getHasError turns into FALSE.
        if (mbAdapter.isNetworkPoint() == Boolean.TRUE)
        {
            List structs = NetAddressListSubRequest.findNetAddresses(mbAdapter);
            Iterator it = structs.iterator();
            while (it.hasNext())
            {
                NetAddressStruct myStruct = (NetAddressStruct) it.next();
                CoreNode errNode = myStruct.getErrorNode();
                if (errNode != null)
                {
                    myStruct.getErrorNode().makeFresh(0);
                }
            }

            return structs;
        }
        else
            return Collections.EMPTY_LIST;
    }

    public CJException comErrorHasError(Object responseObj)
    {
        // Only the first entry's error node is consulted. With primary and secondary addresses,
        // that is the primary entry. A null or empty list means no error.
        if (responseObj == null || ((List) responseObj).isEmpty())
            return null;
        else
        {
            List structs = (List) responseObj;
            NetAddressStruct myStruct = (NetAddressStruct) structs.get(0);
            CoreNode errNode = myStruct.getErrorNode();

            if (errNode != null)
                return  errNode.getError();
            else
                return null;
        }
    }

    /**
     * Returns TRUE as soon as one entry has both a valid address and an error node that is in
     * error. Entries without an error node are skipped. Example: a primary entry with an empty
     * address and code 5 is skipped as invalid, and a secondary entry with a real address and code
     * 0 is not in error, so the result is FALSE.
     */
    public Boolean getHasError(MicroblockAdapter mbAdapter, Object comResponseObject) throws Exception
    {
        List netStructures = (List) comResponseObject;
        Iterator it = netStructures.iterator();
        while (it.hasNext())
        {
            NetAddressStruct myStruct = (NetAddressStruct) it.next();
            CoreNode errNode = myStruct.getErrorNode();
            if (errNode != null)
            {
                boolean isInError;

                if (mbAdapter.isIntegrationPoint())
                {
                    // error node for an integration point is an enumeration; 1 means in error
                    isInError = ((CoreEnumeratedNode)errNode).getValue() == 1;
                }
                else
                {
                    // other networked points hold an unsigned error code; zero means no error
                    isInError = ((UnsignedData)errNode).getValue() !=0;
                }
                if (myStruct.isValidAddress() && isInError)
                {
                    return Boolean.TRUE;
                }

            }
        }
        return Boolean.FALSE;
    }

    public Object makeFreshValue(MicroblockAdapter mbAdapter) throws Exception
    {
        // The value node is refreshed and returned whatever the adapter type. Without a value
        // node, getValue receives null and the field is null.
        CoreNode mbValueNode = mbAdapter.getValueNode();
        if (mbValueNode != null)
        {
            mbValueNode.makeFresh(0);
            return mbValueNode;
        }

        return null;
    }

    public CJException comErrorValue(Object responseObj)
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public VariantField.Result getValue(MicroblockAdapter mbAdapter, Object comResponseObject)
            throws Exception
    {
        CoreNode comResponseNode = ((CoreNode) comResponseObject);
        if (comResponseNode != null)
        {
            // When the legacy mapping returns null, which it does for adapter types other than 4
            // and 5, the code falls through to the ordinary display value below.
            if (mbAdapter.isCMnet())
            {
                // legacy networked points hold a numeric value that is shown as ON/OFF
                String displayValue = findLegacyNetPointDisplayValue(comResponseNode, (CMnetMicroblockAdapter) mbAdapter);
                if (displayValue != null)
                    return new VariantField.Result(displayValue, comResponseNode.getNodeType());
            }

            // narrow precision if resolution is known
            String display = comResponseNode.getDisplayValueString();
            // Only node types 404 and 405 that have a display-resolution attribute are narrowed.
            // The display string and the resolution are both parsed as doubles and passed to
            // CoreDoubleNode.limitPrecision. A display string that is not a number throws
            // NumberFormatException out of this getter, and a null display skips the narrowing.
            if ((comResponseNode.getNodeType() == 404 || comResponseNode.getNodeType() == 405) &&
                    comResponseNode.hasAttribute(CoreNode.DISPLAY_RESOLUTION) && display != null)
            {
                double value = Double.parseDouble(display);
                double resolution = Double.parseDouble(comResponseNode.getAttribute(CoreNode.DISPLAY_RESOLUTION));
                display = String.valueOf(CoreDoubleNode.limitPrecision(value, resolution));
            }

            // A node that has its own display value string is reported with type
            // BaseRequest.STRING. Otherwise the node's own type travels with the text.
            if (comResponseNode.hasDisplayValueString())
                return new VariantField.Result(display, BaseRequest.STRING);
            else
                return new VariantField.Result(display, comResponseNode.getNodeType());
        }
        else
            return null;
    }

    // Maps the value of a legacy networked point (unsigned for adapter type 4, real for type 5) to ON/OFF;
    // returns null for other adapter types
    private String findLegacyNetPointDisplayValue(CoreNode valueNode, CMnetMicroblockAdapter adapter) throws CJDataValueException
    {
        String displayValue = null;
        int adapterType = adapter.getAdapterType();
        if (adapterType == 4)
        {
            int value = ((CoreUnsignedNode) valueNode).getValue();
            if (value == 0)
                displayValue = "OFF";
            else
                displayValue = "ON";
        }
        else if (adapterType == 5)
        {
            float value = ((CoreRealNode) valueNode).getValue();
            // The comparison is with float zero, so both 0.0 and -0.0 map to OFF, while NaN
            // compares unequal and maps to ON.
            if (value == 0)
                displayValue = "OFF";
            else
                displayValue = "ON";
        }
        return displayValue;
    }

    public Object makeFreshInAlarm(MicroblockAdapter mbAdapter) throws Exception
    {
        // Adapters without alarms enabled, or without an alarm status node, return null.
        // getInAlarm may then still read the status directly.
        if (mbAdapter.isAlarmEnabled())
        {
            CoreNode alarmStatusNode = mbAdapter.getAlarmStatusNode();
            if (alarmStatusNode != null)
            {
                alarmStatusNode.makeFresh(0);
                return alarmStatusNode;
            }

        }

        return null;
    }

    public CJException comErrorInAlarm(Object responseObj)
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public Boolean getInAlarm(MicroblockAdapter mbAdapter, Object comResponseObject)
    {
        CoreNode comResponseNode = ((CoreNode) comResponseObject);
        // A refreshed alarm status node answers from its VALUE attribute as a Boolean.
        if (comResponseNode != null)
            return comResponseNode.getBooleanAttribute(CoreNode.VALUE);

        // no response: read the alarm status directly for modeled BACnet objects
        if (mbAdapter.isBacnet() && mbAdapter.isAlarmEnabled() &&
                mbAdapter.getNode() instanceof CoreObjectNode && ((CoreObjectNode)mbAdapter.getNode()).isModeledObject())
        {
            CoreNode alarmStatusNode = mbAdapter.getAlarmStatusNode();
            try
            {
                // Unlike the other refreshes in this class, this one passes 1 to makeFresh. Any
                // CJException from the refresh or the read is swallowed, and the field gets null.
                alarmStatusNode.makeFresh(1);
                return alarmStatusNode.asBoolean().getValue();
            }
            catch(CJException e){}
        }

        return null;
    }

    public Object makeFreshInFault(MicroblockAdapter mbAdapter) throws Exception
    {
        if (mbAdapter.isBacnet())
        {
            // Fault status is only read for BACnet adapters. For others, getInFault receives null
            // and returns null.
            BACnetMicroblockAdapter bac = (BACnetMicroblockAdapter) mbAdapter;
            CoreNode faultStatusNode = bac.getFaultStatusNode();
            if (faultStatusNode != null)
            {
                faultStatusNode.makeFresh(0);
                return faultStatusNode;
            }
        }
        return null;
    }

    public CJException comErrorInFault(Object responseObj)
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public Boolean getInFault(MicroblockAdapter mbAdapter, Object comResponseObject)
    {
            CoreNode comResponseNode = ((CoreNode) comResponseObject);
            if (comResponseNode != null)
                return comResponseNode.getBooleanAttribute(CoreNode.VALUE);

            return null;
    }

    public Object makeFreshValid(MicroblockAdapter mbAdapter) throws Exception
    {
        // Stops only when isNetworkPoint returns Boolean.FALSE. Otherwise, a node with a valid
        // child has that child refreshed and returned, and getValid reports its display string.
        if (mbAdapter.isNetworkPoint() == Boolean.FALSE)
            return null;

        MicroblockAdapter ma = mbAdapter;
        CoreNode mbNode = ma.getNode();
        if (mbNode.hasChild("valid"))
        {
            CoreNode nodeValid = mbNode.getChild("valid");
            nodeValid.makeFresh(0);
            return nodeValid;
        }
        return null;
    }

    public CJException comErrorValid(Object responseObj)
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public String getValid(MicroblockAdapter mbAdapter, Object comResponseObject) throws Exception
    {
        CoreNode comResponseNode = ((CoreNode) comResponseObject);
        if (comResponseNode != null)
            return comResponseNode.getDisplayValueString();
        else
            return null;
    }

    public Boolean getLocked(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLocked();
    }

    /**
     * This overload ignores the response object and reads the lock state from the adapter, like
     * the one-argument form.
     */
    public Boolean getLocked(MicroblockAdapter mbAdapter, Object comDelegate)
    {
        return mbAdapter.getLocked();
    }

    public Object makeFreshLocked(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();

        // Returns the locked node whenever it exists, refreshed or not, so comErrorLocked can read
        // its error. The refresh happens only when a locked_support child exists and is true and
        // the locked node is uploaded. Without a locked child, the result is null.
        CoreNode lockedNode = null;
        if (mbNode.hasChild("locked"))
        {
            lockedNode = mbNode.getExpectedChild("locked");
            if (mbNode.hasChild("locked_support"))
            {
                CoreNode lockedSupportNode = mbNode.getExpectedChild("locked_support");
                boolean hasLockedSupport = lockedSupportNode.asBoolean().getValue();
                // only refresh when the point supports locks and the node is uploaded
                if (hasLockedSupport && lockedNode.getIsUploaded())
                    lockedNode.makeFresh(0);
            }
        }
        return lockedNode;
    }

    public CJException comErrorLocked(Object responseObj) throws Exception
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public String getLockedValue(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLockedValue();
    }

    public String getLockedValue(MicroblockAdapter mbAdapter, Object comDelegate)
    {
        return mbAdapter.getLockedValue();
    }

    public Object makeFreshLockedValue(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();
        CoreNode lockedValueNode = null;
        // Follows the same rules as makeFreshLocked, applied to the locked_value child. The node
        // is returned even when no refresh happens.
        if (mbNode.hasChild("locked_value"))
        {
            lockedValueNode = mbNode.getExpectedChild("locked_value");
            if (mbNode.hasChild("locked_support"))
            {
                CoreNode lockedSupportNode = mbNode.getExpectedChild("locked_support");
                boolean hasLockedSupport = lockedSupportNode.asBoolean().getValue();
                if (hasLockedSupport && lockedValueNode.getIsUploaded())
                    lockedValueNode.makeFresh(0);
            }
        }
        return lockedValueNode;
    }


    public CJException comErrorLockedValue(Object responseObj) throws Exception
    {
        return responseObj == null ? null : ((CoreNode) responseObj).getError();
    }

    public String getLockType(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getLockType();
    }

    public java.util.Date getLockExpirationTime(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getLockExpirationTime();
    }

    public java.util.Date getLockStartTime(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getLockStartTime();
    }

    public String getOffset(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getOffset();
    }

    public String getGain(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getGain();
    }

    public String getSensorActuatorType(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getSensorActuatorType();
    }

    public String getMinimum(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getMinimum();
    }

    public String getMaximum(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getMaximum();
    }

    public String getResolution(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getResolution();
    }

    public String getPolarity(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getPolarity();
    }

    public Boolean getCheckoutStatus(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();

        // Node type 272 never reports checkout data; the same check opens each of the four
        // checkout getters.
        if (mbNode.getNodeType() == 272)
            return null;

        // The ~checkout child is read through its done, operator, date, time and notation
        // children. Here done is cast to CoreBooleanNode.
        if (mbNode.hasChild("~checkout"))
        {
            CoreBooleanNode sNode = (CoreBooleanNode) mbNode.getChild("~checkout").getChild("done");
            return sNode.getValue();
        }

        return null;
    }

    public I18NField.Values getCheckoutOperator(MicroblockAdapter mbAdapter) throws CJException
    {
        CoreNode mbNode = mbAdapter.getNode();
        if (mbNode.getNodeType() == 272)
            return null;

        if (mbNode.hasChild("~checkout"))
        {
            CoreNode oNode = mbNode.getChild("~checkout").getChild("operator");
            String key = oNode.getValueString();
            // A null, empty or whitespace-only operator key means no operator, and the method
            // returns null instead of an empty holder.
            if (key == null || key.trim().length() == 0)
                return null;
            else
            {
                I18NField.Values holder = new I18NField.Values();
                try
                {
                    // value and testValue both get the same display name, unlike the other I18N
                    // fields. An operator that isn't found falls back to the raw key. Any other
                    // Throwable returns the holder with no values assigned here.
                    holder.value = Operator.getOperatorDisplayName(mbNode.getSession(), key);
                    holder.testValue = holder.value;
                    return holder;
                }
                catch(CoreNotFoundException e)
                {
                    holder.value = key;
                    holder.testValue = key;
                    return holder;
                }
                catch(Throwable e)
                {
                    return holder;
                }
            }
        }

        return null;        
    }

    public Date getCheckoutTime(MicroblockAdapter mbAdapter) throws Exception
    {
        CoreNode mbNode = mbAdapter.getNode();

        if (mbNode.getNodeType() == 272)
            return null;

        if (mbNode.hasChild("~checkout"))
        {
            CoreNode cNode = mbNode.getChild("~checkout");
            // The date and time children are combined into one CJTimeStamp. If either value can't
            // be read and a CJDataValueException is thrown, the field is null instead of failing.
            CoreDateNode dateNode = (CoreDateNode) cNode.getChild("date");
            CoreTimeNode timeNode = (CoreTimeNode) cNode.getChild("time");

            try
            {
                CJDateContent dateVal = dateNode.getValue();
                CJTimeContent timeVal = timeNode.getValue();
                CJTimeStamp timeStamp = new CJTimeStamp(dateVal, timeVal);
                return timeStamp.getDate();
            }
            catch (CJDataValueException e)
            {
            }
        }

        return null;
    }

    public String getCheckoutNotation(MicroblockAdapter mbAdapter) throws CJException
    {
        CoreNode mbNode = mbAdapter.getNode();

        if (mbNode.getNodeType() == 272)
            return null;

        if (mbNode.hasChild("~checkout"))
        {
            CoreNode noteNode = mbNode.getChild("~checkout").getChild("notation");
            // The notation is returned as its raw value string, with no trimming or empty check,
            // unlike the operator key.
            return noteNode.getValueString();
        }

        return null;
    }

    public String getType(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getType();
    }

    public String getObjectId(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getObjectId();
    }

    public String getDeviceId(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getDeviceId();
    }

    public String getObjectName(MicroblockAdapter mbAdapter) throws Exception
    {
        return mbAdapter.getObjectName();
    }

    public Boolean getNetworkVisible(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.isNetworkVisible();
    }

    public String getCovIncrement(MicroblockAdapter mbAdapter)
    {
        return mbAdapter.getCovIncrement();
    }

    /**
     * Groups the four nodes that describe one network address entry: the address, the numeric
     * error, the error text and the current value. Any of them may be null, depending on the
     * layout findNetAddresses found. makeFreshHasError, comErrorHasError and getHasError check the
     * error node before using it.
     */
    private static class NetAddressStruct
    {
        private CoreNode addrNode;
        private CoreNode errNode;
        private CoreNode errStrNode;
        private CoreNode curValueNode;

        public NetAddressStruct(CoreNode addressNode, CoreNode errorNode,
                                CoreNode errorDescrNode, CoreNode valueNode)
        {
            this.addrNode = addressNode;
            this.errNode = errorNode;
            this.errStrNode = errorDescrNode;
            this.curValueNode = valueNode;
        }

        public CoreNode getErrorNode()
        {
            return errNode;
        }

        public CoreNode getAddressNode()
        {
            return addrNode;
        }

        public CoreNode getErrorStringNode()
        {
            return errStrNode;
        }

        public CoreNode getCurrentValueNode()
        {
            return curValueNode;
        }

        public boolean isValidAddress()
        {
            // entries without an address node are always treated as valid
            if (addrNode == null)
                return true;
            else
                return NetAddressListSubRequest.isValidAddress(addrNode);
        }
    }

    /**
     * The instance fields hold the nodes of the entry currently being output. doOutput sets them
     * before each testAndOutput call, and the field methods below read them while ignoring their
     * node parameter. Output of one entry must therefore finish before the next entry's nodes are
     * assigned.
     */
    public static class NetAddressListSubRequest extends SubRequest
    {

        private CoreNode addrNode;
        private CoreNode errNode;
        private CoreNode errStrNode;
        private CoreNode curValueNode;

        private Field addressField;
        private Field errorField;
        private Field errorStrField;
        private Field curValueField;


        /**
         * This field is static, so every instance shares it. shouldShowErrorNumber sets it for
         * each equipment, and doOutput reads it. It starts as false.
         */
        private static boolean hideErrorNumber;


        public NetAddressListSubRequest(Request parent)
        {
            super(parent);
            // Only address is MEDIUM cost. error, error-string and cur-value carry the trailing
            // true flag and have makeFresh methods that refresh the current entry's nodes.
            addressField = createField("address", STRING, EvaluationCost.MEDIUM);
            errorField = createField("error", INT, EvaluationCost.HIGH, true);
            errorStrField = createField("error-string", STRING, EvaluationCost.HIGH, true);
            curValueField = createField("cur-value", STRING, EvaluationCost.HIGH, true);
        }

        @Override
        public void doOutput(Context context, CoreNode location, Object targetObject)
                throws SAXException, MaxCountExceededException, Exception
        {

            MicroblockAdapter mbAdapter = (MicroblockAdapter) targetObject;
            // A non-network point writes nothing, not even an empty list wrapper.
            if (mbAdapter.isNetworkPoint() == Boolean.FALSE)
                return;

            // The deferred item wraps every list-item written in the loop, and endDeferredItem
            // closes it after the loop. An exception inside the loop skips that closing call.
            Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "net-adresses");
            List structures = findNetAddresses(mbAdapter);
            Iterator it = structures.iterator();
            while (it.hasNext())
            {
                NetAddressStruct item = (NetAddressStruct) it.next();
                if (item.isValidAddress())
                {
                    // For a valid address, the entry's four nodes are published to the instance
                    // fields so that the makeFresh methods refresh those nodes for this entry.
                    addrNode = item.getAddressNode();
                    errNode = item.getErrorNode();
                    errStrNode = item.getErrorStringNode();
                    curValueNode = item.getCurrentValueNode();

                    // hide a non-zero numeric error code when the driver supports effective properties
                    if (hideErrorNumber && !"0".equalsIgnoreCase(errNode.getValueString()))
                    {
                        errorField.setValue("___");
                    }
                    // Integration entries are built without a value node, so cur-value is given
                    // the placeholder instead.
                    if (mbAdapter.isIntegrationPoint())
                        curValueField.setValue("___");
                }
                else
                {
                    // An invalid address is still listed, with fixed values: error 0, error-string
                    // No Error and no current value.
                    addrNode = item.getAddressNode();
                    errorField.setValue("0");
                    errorStrField.setValue("No Error");
                    curValueField.setValue(null);
                }

                // For CMnet adapters, the address field is taken from the adapter's network
                // address, the same for every entry of that adapter.
                if (mbAdapter.isCMnet())
                {
                    CMnetMicroblockAdapter cmAdapter = (CMnetMicroblockAdapter) mbAdapter;
                    addressField.setValue(cmAdapter.getNetworkAddress());
                }

                // The location and the entry's address node are passed on. getAddress ignores its
                // argument and reads addrNode instead.
                testAndOutput(context, "list-item", location, addrNode);
            }
            context.endDeferredItem(deferred);
        }

        private static boolean isValidAddress(CoreNode addressNode)
        {
            String address = addressNode.getValueString().trim();
            if (address.length() == 0 || address.toLowerCase().equals("bacnet://"))
                return false;
            else
                return true;
        }

        public String getAddress(CoreNode node) throws Exception
        {
            return addrNode == null ? null : addrNode.getValueString();
        }

        /**
         * A null errNode makes this return null, and getError then maps null to a null error.
         */
        public CoreNode makeFreshError(CoreNode dontCare) throws Exception
        {
            if (errNode != null)
                errNode.makeFresh(0);

            return errNode;
        }

        /**
         * The error is the raw value string, for example 0 when there is no error. error-string
         * and cur-value use the display string instead.
         */
        public String getError(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
                return comResponseNode.getValueString();
            else
                return null;
        }

        public CoreNode makeFreshErrorString(CoreNode node) throws Exception
        {
            if (errStrNode != null)
            errStrNode.makeFresh(0);

            return errStrNode;
        }

        public String getErrorString(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
                return comResponseNode.getDisplayValueString();
            else
                return null;
        }

        public CoreNode makeFreshCurValue(CoreNode node) throws Exception
        {
            if (curValueNode != null)
            curValueNode.makeFresh(0);

            return curValueNode;
        }

        public String getCurValue(CoreNode node, CoreNode comResponseNode)
        {
            if (comResponseNode != null)
                return comResponseNode.getDisplayValueString();
            else
                return null;
        }




        @Override
        protected Class getTargetObjectClass()
        {
            return CoreNode.class;
        }

        @Override
        protected Class getComResponseClass()
        {
            return CoreNode.class;
        }

        /**
         * Chooses a node layout by checking, in order, totalizer, CMnet, CCN protocol category,
         * integration point, and then the generic address layout. The first match wins, so a
         * totalizer that is also CMnet uses the totalizer layout. Non-network points get the
         * shared immutable empty list; all other paths return a new ArrayList.
         */
        public static List findNetAddresses(MicroblockAdapter adapter) throws CJException
        {
            if (adapter.isNetworkPoint() == Boolean.FALSE)
                return Collections.EMPTY_LIST;

            List netAddressList = new ArrayList();

            if (adapter.isTotalizer() == Boolean.TRUE)
            {
                CoreNode totNode = adapter.getNode();
                CoreNode avsAddressNode = totNode.getChild("avsaddress");

                // An avsaddress node with no children yields an empty list. Example: three sorted
                // URL children pair with item_status children 0 to 2, and each status child
                // supplies bp_error, bp_error_string and current_value. item_status needs at least
                // as many children as avsaddress.
                if (avsAddressNode.hasChildren())
                {
                    List urlNodes = avsAddressNode.getSortedChildren();
                    List itemStatusList = totNode.getChild("item_status").getSortedChildren();

                    // address and status lists are assumed to be aligned by index
                    for (int i = 0; i < urlNodes.size(); i ++)
                    {
                        CoreNode statusParent = (CoreNode) itemStatusList.get(i);
                        CoreNode addrNode = (CoreNode) urlNodes.get(i);

                        CoreNode errNode = statusParent.getChild("bp_error");
                        CoreNode errStrNode = statusParent.getChild("bp_error_string");
                        CoreNode curValueNode = statusParent.getChild("current_value");

                        NetAddressStruct structure = new NetAddressStruct(addrNode, errNode, errStrNode, curValueNode);
                        netAddressList.add(structure);
                    }
                }
            }
            else if (adapter.isCMnet())
            {
                CMnetMicroblockAdapter cmAdapter = (CMnetMicroblockAdapter) adapter;
                // Only CMnet adapter type 6 produces an entry. That entry has no address node, so
                // isValidAddress treats it as valid. Other CMnet types return an empty list.
                if (cmAdapter.getAdapterType() == 6)
                {
                    CoreNode addrNode = null;
                    CoreNode errNode = cmAdapter.getErrorNode();
                    CoreNode errStrNode = cmAdapter.getErrorStringNode();
                    CoreNode curValueNode = cmAdapter.getValueNode();

                    NetAddressStruct structure = new NetAddressStruct(addrNode, errNode, errStrNode, curValueNode);
                    netAddressList.add(structure);
                }
            }
            else if (adapter.getNode().isInCategory(NodeType.PROTOCOL_CCN))
            {
                CoreNode pointNode = adapter.getNode();
                CoreNode addrNode = null;

                // Node type 615 gets no ccn_path address and so counts as valid. The error node
                // serves as both the error and the error string. Type 619 reads ccn_disp_text
                // instead of present_value.
                if (pointNode.getNodeType() != 615)
                    addrNode = pointNode.getChild("ccn_path");

                CoreNode errNode = pointNode.getChild("error");
                CoreNode errStrNode = errNode;

                CoreNode curValueNode;
                if (pointNode.getNodeType() == 619)
                    curValueNode = pointNode.getChild("ccn_disp_text");
                else
                    curValueNode = pointNode.getChild("present_value");

                NetAddressStruct structure = new NetAddressStruct(addrNode, errNode, errStrNode, curValueNode);
                netAddressList.add(structure);
            }
            else if (adapter.isIntegrationPoint())
            {
                // An integration point gets one entry with no address and no value node. Its state
                // node is treated as the error, and getHasError reads that node as an enumeration
                // where 1 means in error.
                CoreNode errNode = adapter.getNode().getChild("state");
                CoreNode errStrNode = adapter.getNode().getChild("error_message");
                NetAddressStruct structure = new NetAddressStruct(null, errNode, errStrNode, null);
                netAddressList.add(structure);
            }
            else
            {   // a point has either a single address or primary and secondary addresses
                CoreNode pointNode = adapter.getNode();
                // A single address child wins over primary and secondary. With neither, or with
                // only one of primary and secondary, the list stays empty. Primary is added before
                // secondary, which matters because comErrorHasError reads index 0.
                if (pointNode.hasChild("address"))
                {
                    NetAddressStruct structure = prepareNetAddressStruct(pointNode);
                    netAddressList.add(structure);
                }
                else if (pointNode.hasChild("primary") && pointNode.hasChild("secondary"))
                {
                    NetAddressStruct primaryStruct = prepareNetAddressStruct(pointNode.getChild("primary"));
                    NetAddressStruct secondaryStruct = prepareNetAddressStruct(pointNode.getChild("secondary"));
                    netAddressList.add(primaryStruct);
                    netAddressList.add(secondaryStruct);
                }
            }

            return netAddressList;
        }

        /**
         * Reads the four children from one address holder, which is either the point node itself
         * or its primary or secondary child. Any missing child surfaces as CoreNotFoundException,
         * if getChild throws it.
         */
        private static NetAddressStruct prepareNetAddressStruct(CoreNode pointNode)
                throws CoreNotFoundException
        {
            CoreNode addrNode = pointNode.getChild("address");
            CoreNode errNode = pointNode.getChild("bp_error");
            CoreNode errStrNode = pointNode.getChild("bp_error_string");
            CoreNode curValueNode = pointNode.getChild("present_value");

            NetAddressStruct structure = new NetAddressStruct(addrNode, errNode, errStrNode, curValueNode);

            return structure;
        }

        /**
         * Sets hideErrorNumber to the driver's effective-properties support. Any exception from
         * DriverInfo leaves the flag false, so error numbers are shown.
         */
        private static void shouldShowErrorNumber(CoreEquipmentNode node)
        {
            boolean supportsEffectiveProperties = false;
            try
            {
                DriverInfo driverInfo = DriverInfo.create(node);
                supportsEffectiveProperties = driverInfo.getSupportsEffectiveProperties();
            }
            catch (Exception e)
            {
                // assume effective properties are not supported
            }

            hideErrorNumber = supportsEffectiveProperties;
        }
    }

}
