/*
 * Reports equipment found under a location with identity, checkout and live-value fields. doOutput
 * walks the tree with an anonymous walker. Equipment nodes are output directly, device nodes
 * output their equipment and then descend into their sub-nodes, and other nodes descend into their
 * children. Before each equipment row, checkAndOutput records in noCommStatus whether the owning
 * device can be read from the field. The color refresh methods return null while that status is
 * set, and getColor then shows the status text. The checkout getters read the program node's
 * ~checkout children and return null when it is absent.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class EquipmentRequest extends Request
{
    /**
     * Localized status text for the device of the equipment being output, or null when that device
     * can be read; each checkAndOutput call resets it, so it only holds for the current row.
     */
    private String noCommStatus = null;
    /**
     * Message lookup table, created anew on each doOutput call and used by checkAndOutput.
     */
    private PropertyResource infoResources;

    public EquipmentRequest()
    {
        createField("reference-name", STRING, EvaluationCost.LOW);
        createField("display-name", I18N_STRING, EvaluationCost.LOW);
        createField("display-path", I18N_STRING, EvaluationCost.LOW);
        createField("program-number", INT, EvaluationCost.LOW);
        createField("definition", STRING, EvaluationCost.LOW);
        createField("notation", STRING, EvaluationCost.LOW);
        createField("is-driver", BOOLEAN, EvaluationCost.LOW);

        createField("checkout-status", STRING, EvaluationCost.MEDIUM);
        createField("checkout-operator", I18N_STRING, EvaluationCost.MEDIUM);
        createField("checkout-time", DATETIME, EvaluationCost.MEDIUM);
        createField("checkout-notation", STRING, EvaluationCost.MEDIUM);

        // These three fields are marked high cost, and their getters take a response node in
        // addition to the equipment.
        createField("color", STRING, EvaluationCost.HIGH, true);
        createField("color-number", STRING, EvaluationCost.HIGH, true);
        createField("prime-variable", STRING, EvaluationCost.HIGH, true);

    }


    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        // Lookups use the session operator's user locale.
        infoResources = new PropertyResource(location.getSession().getOperator().getUserLocale(),
                "MessageLanguageResource");
        TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // Category 2105344 nodes are equipment: unattached, phantom and discovered ones
                // are skipped, and the walk does not descend below them.
                if (node.isInCategory(2105344))
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode) node;
                    if (!eq.isAttached()) return;
                    if (eq.isPhantom()) return;
                    if (eq.isDiscovered()) return;
                    checkAndOutput(context, eq);
                }
                else if (node.isInCategory(4096))
                {
                    // Category 4096 nodes are devices; their equipment is output without the
                    // attachment check, skipping only phantom and discovered equipment, and the
                    // walk then continues into the sorted category 32768 children.
                    List eqForDevice = ((CoreHWDevice) node).getEquipment();
                    Iterator it = eqForDevice.iterator();
                    while (it.hasNext())
                    {
                        CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
                        if (eq.isPhantom() || eq.isDiscovered())
                            continue;
                        checkAndOutput(context, eq);
                    }
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else // its a common folder
                {
                    // Any other node descends into its sorted category 6 children.
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));

                }
            }
        };
        walker.start(location);
    }

    /**
     * Decides per equipment whether field reads should be attempted, then outputs the row; the
     * check is made on the owning device, so every equipment of one device gets the same status.
     */
    private void checkAndOutput(Context context, CoreEquipmentNode eq) throws Exception
    {
        // avoid slow comms to devices when possible
        CoreHWDevice device = (CoreHWDevice) eq.findMyDevice();
        if (device.isOutOfService() || !DeviceEquipmentStatusList.canReadFromField(device))
        {
            FieldStatus fieldStatus = device.getFieldStatus();
            // The lookup key is built from the field status integer, so status 3 looks up "i3s".
            noCommStatus = infoResources.lookup("i" + fieldStatus.getInteger() + "s");
        }
        else
            noCommStatus = null;
        // noCommStatus is set before this call, and the refresh and getter methods for this row
        // read it.
        testAndOutput(context, "equipment", eq, eq);
    }

    protected Class getTargetObjectClass()
    {
        return CoreEquipmentNode.class;
    }

    /**
     * Response objects handed to the getters are CoreNode instances.
     */
    protected Class getComResponseClass()
    {
        return CoreNode.class;
    }

    public I18NField.Values getDisplayPath(CoreEquipmentNode eqNode)
    {
        I18NField.Values holder = new I18NField.Values();
        holder.value = eqNode.getDisplayPath();
        // The value uses the default display path and the test value the system-locale path;
        // getDisplayName follows the same pattern.
        holder.testValue = eqNode.getDisplayPath(LanguageManager.getSystemLocale());
        return holder;
    }

    public String getReferenceName(CoreEquipmentNode eqNode)
    {
        return eqNode.getReferenceName();
    }

    public I18NField.Values getDisplayName(CoreEquipmentNode eqNode)
    {
        I18NField.Values holder = new I18NField.Values();
        holder.value = eqNode.getDisplayName();
        holder.testValue = eqNode.getDisplayName(LanguageManager.getSystemLocale());
        return holder;
    }

    public String getProgramNumber(CoreEquipmentNode eqNode)
    {
        return String.valueOf(eqNode.getProgramNumber());
    }

    public CoreNode makeFreshColor(CoreEquipmentNode eqNode)
    {
        // No refresh is attempted when the device cannot be read; a missing color node or any
        // other CJException also gives null.
        if (noCommStatus != null) return null;
        try
        {
            CoreNode colorCoreNode = eqNode.findMyColor();

            colorCoreNode.makeFresh(0);
            return colorCoreNode;
        }
        catch (CJException e)
        {
            return null;
        }
    }

    public String getColor(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
        // With a response its display value is used; otherwise the no-communication text, which is
        // null when the device was readable but no response came.
        if (comResponseNode != null)
            return comResponseNode.getDisplayValueString();
        return noCommStatus;
    }

    public CoreNode makeFreshColorNumber(CoreEquipmentNode eqNode)
    {
        // Delegates to makeFreshColor, so both color fields refresh the same color node.
        if (noCommStatus != null) return null;
        return makeFreshColor(eqNode);
    }

    public String getColorNumber(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
        if (comResponseNode != null)
            return comResponseNode.getValueString();
        // Without a response the fixed value "15" is returned, including when the device could not
        // be read.
        return "15";
    }

    /**
     * Returns null only when the equipment has no prime variable; other CJExceptions from the
     * refresh propagate to the caller.
     */
    public CoreNode makeFreshPrimeVariable(CoreEquipmentNode eqNode) throws CJException
    {
        CoreNode primeVariableNode;
        try
        {
            primeVariableNode = eqNode.findMyPrime();
            // For category 524288 equipment the field session is switched to cache access before
            // the prime variable is refreshed, and switched back once the refresh ends.
            if (eqNode.isInCategory(NodeType.PROTOCOL_CMNET))
            {
                eqNode.getSession().getFieldDataSession().useCacheAccess(true);
            }
            // The finally block restores normal access even when makeFresh throws.
            try
            {
                primeVariableNode.makeFresh(0);
            }
            finally
            {
                if (eqNode.isInCategory(NodeType.PROTOCOL_CMNET))
                    eqNode.getSession().getFieldDataSession().useCacheAccess(false);
            }
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
        return primeVariableNode;
    }

    public String getPrimeVariable(CoreEquipmentNode eqNode, CoreNode comResponseNode)
    {
        // A null response gives null, unlike getColor, which falls back to the status text.
        if (comResponseNode == null)
            return null;
        return comResponseNode.getDisplayValueString();
    }

    public String getDefinition(CoreEquipmentNode eqNode)
    {
        // Keeps the text after the final '/', as the schedules report does; a path with no '/' is
        // returned whole.
        String defFullPath = eqNode.getAttribute(CoreNode.DEFINITION);
        return defFullPath.substring(defFullPath.lastIndexOf('/') + 1);
    }

    public String getNotation(CoreEquipmentNode eqNode)
    {
        // Null when the equipment has no notations attribute.
        if (eqNode.hasAttribute(CoreNode.NOTATIONS))
            return eqNode.getAttribute(CoreNode.NOTATIONS);
        return null;
    }

    public Boolean getIsDriver(CoreEquipmentNode eqNode)
    {
        if (eqNode.isInCategory(1048576))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Returns the ~checkout/done value as a string, or null when the program node has no ~checkout
     * child.
     */
    public String getCheckoutStatus(CoreEquipmentNode eqNode) throws CoreNotFoundException
    {
        CoreNode pNode = eqNode.getChild("program");
        CoreNode cNode = null;
        CoreNode sNode = null;
        if (pNode.hasChild("~checkout"))
        {
            cNode = pNode.getChild("~checkout");
            sNode = cNode.getChild("done");
            return sNode.getValueString();
        }
        return null;
    }

    public I18NField.Values getCheckoutOperator(CoreEquipmentNode eqNode) throws CJException
    {
        CoreNode pNode = eqNode.getChild("program");
        CoreNode oNode = null;
        if (pNode.hasChild("~checkout"))
        {
            // The stored operator key is resolved to a display name; if the operator is not found,
            // the key itself fills both values.
            oNode = pNode.getChild("~checkout").getChild("operator");
            String key = oNode.getValueString();
            if (key == null)
                return null;  //TODO -- Should we set to empty?
            I18NField.Values holder = new I18NField.Values();
            try
            {
                holder.value = Operator.getOperatorDisplayName(eqNode.getSession(), key);
                holder.testValue = holder.value;
            }
            catch (CoreNotFoundException e)
            {
                holder.value = key;
                holder.testValue = key;
            }
            finally
            {
                return holder;
            }
        }
        return null;
    }

    public String getCheckoutNotation(CoreEquipmentNode eqNode) throws CJException
    {
        CoreNode pNode = eqNode.getChild("program");
        CoreNode noteNode = null;
        if (pNode.hasChild("~checkout"))
        {
            // Returns the checkout notation's value, or null when there is no ~checkout child.
            noteNode = pNode.getChild("~checkout").getChild("notation");
            return noteNode.getValueString();
        }
        return null;
    }

    /**
     * Combines the checkout date and time nodes into one Date in the default time zone. The date's
     * month is one-based and is shifted for GregorianCalendar, so month 3 becomes March. An
     * unreadable date or time value gives null.
     */
    public Date getCheckoutTime(CoreEquipmentNode eqNode) throws CJException
    {
        CoreNode pNode = eqNode.getChild("program");
        CoreNode cNode = null;
        CoreDateNode dateNode = null;
        CoreTimeNode timeNode = null;
        if (pNode.hasChild("~checkout"))
        {
            cNode = pNode.getChild("~checkout");
            dateNode = (CoreDateNode) cNode.getChild("date");
            timeNode = (CoreTimeNode) cNode.getChild("time");
            try
            {
                CJDateContent dateVal = dateNode.getValue();
                CJTimeContent timeVal = timeNode.getValue();

                Calendar startDateTimeCal = new GregorianCalendar(
                        dateVal.year, dateVal.month - 1, dateVal.day,
                        timeVal.hour, timeVal.minute, timeVal.second);
                return startDateTimeCal.getTime();
            }
            catch (CJDataValueException e)
            {
                return null;
            }
        }
        return null;
    }
}
