/*
 * Builds a test-and-balance summary by walking the tree from a location to find equipment in the
 * field. For each qualifying piece it finds the micro blocks of four node types beneath it and
 * compares the equipment with the field. On a parameter mismatch it tries to upload airflow
 * parameters, then writes one "test-and-balance-summary" row per micro block. Calibration status,
 * technician, organization and time are read from the block's flow_tab child, and the loop name
 * comes from its flow loop definition. Three nested sub-requests supply the remaining sections,
 * and the upload outcome reaches each row through the uploaded-pars field.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.FieldStatus;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class TestAndBalanceSummaryRequest extends Request
{
    // node types of the micro blocks reported on
    private short[] types = new short[]
            {        
                270,
                256,
                274,
				277
            };

    /**
     * This field is held so that processEquipment can set its value per row; the other fields need
     * no reference.
     */
    private Field uploadedPars;

    public TestAndBalanceSummaryRequest()
    {
        createField("calibration-status", STRING, EvaluationCost.LOW);
        createField("calibration-technician", STRING, EvaluationCost.LOW);
        createField("calibration-organization", STRING, EvaluationCost.LOW);
        createField("calibration-time", DATETIME, EvaluationCost.LOW);
        createField("loop", STRING, EvaluationCost.LOW);
        // The nested sub-requests receive this request as their parent.
        createField("design-flows", new DesignFlowsSubRequest(this));
        createField("damper-motor", new DamperMotorSubRequest(this));
        createField("calibration-table", new CalibrationTableSubRequest(this));

        // true when parameters were uploaded for the equipment
        uploadedPars = createField("uploaded-pars", BOOLEAN, EvaluationCost.FREE, null, null);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        location.getSession().useFieldDataSession();
        // The field data session is enabled first, because the following calls act on it through
        // getFieldDataSession.
        location.getSession().getFieldDataSession().deferAccess();

        // Field equipment optimization
        location.getSession().getFieldDataSession().useCacheAccess(false);

        // just setup a tree walker
        EquipmentFinder finder = new EquipmentFinder(context);
        finder.start(location);
    }
    
    private class EquipmentFinder extends TreeWalker
    {
        Context myContext;
        
        public EquipmentFinder(Context context)
        {
            super(true);
            myContext = context;
        }
        
        protected void process(CoreNode node) throws Exception
        {
            // Equipment is processed but not descended into. A hardware device has its attached
            // equipment processed and then its category 32768 children walked. Any other node just
            // has its category 6 children walked.
            if (node.isInCategory(2105344))
            {
                // process this equipment
                CoreEquipmentNode eq = (CoreEquipmentNode) node;
                processEquipment(eq);
            }
            else if (node.isInCategory(4096))
            {
                // also process any equipment which may be attached to this device
                List eqForDevice = ((CoreHWDevice) node).getEquipment(false);
                for(Iterator it = eqForDevice.iterator(); it.hasNext(); )
                {
                    CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
                    processEquipment(eq);
                }
                // also walk these children, which might lead to more equipment
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
            }
            else
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
        }

        private void processEquipment(CoreEquipmentNode eq) throws SAXException, MaxCountExceededException
        {
            // only equipment that is in the field is eligible
            // NOTE: we only do this check for equipment, not for arbitrary hardware
            if ( ! (eq.isAttached() && !eq.isDiscovered() && !eq.isPhantom()) )
                return;

            // find the micro blocks of these types that are under the equipment
            List bafs = CoreNode.sort( eq.getChildrenByType(types) );
            if (!bafs.isEmpty())
            {
                // the equipment has baf descendants, check the parent equipment against the field
				// initializing to UNKNOWN so if an error is thrown it doesn't change anything
                FieldStatus fieldStatus = FieldStatus.UNKNOWN;
                try
                {
				    fieldStatus = eq.checkNodeAgainstField();
                }
                catch(CoreNotFoundException ignore){}

                boolean isUploaded = false;

                // Only a parameter mismatch triggers an upload attempt. Any other status,
                // including UNKNOWN after a lookup failure, leaves isUploaded false.
                if (fieldStatus == FieldStatus.PARAMETER_MISMATCH)
                {
                    try
                    {
                        isUploaded = ParameterUpload.uploadAirflowParametersUsingDownloadService(eq);
                    }
                    catch(CJException ignore)
                    {
                        // A failed upload is reported in the output as error 4000, and the rows
                        // are still written with uploaded-pars false.
                        myContext.writeError(4000, "Error occurred while uploading parameters for equipment " + eq);
                    }
                }

                //Output the test and balance reports for this equip
                for(Iterator it = bafs.iterator(); it.hasNext(); )
                {
                    CoreNode airflowMb = (CoreNode) it.next();
                    // Every micro block of one piece of equipment gets the same uploaded value. It
                    // is set before each row because the field is shared across all equipment.
                    uploadedPars.setValue(isUploaded);
                    // The micro block is both the location and the target object, so the getters
                    // below receive it directly.
                    testAndOutput(myContext, "test-and-balance-summary", airflowMb, airflowMb);
                }
            }
        }
    }
            
    @Override
    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }

    /**
     * Get the display name of the loop selected on the point, for node types 270 and 256
     * @param node The source node
     * @return The text value of the loop name.
     */
    public String getLoop(CoreNode node) throws Exception
    {
        short type = node.getNodeType();

        CoreNode flowLoop;
        // Type 270 keeps its loop under flow_tab and type 256 keeps it directly; every other type
        // reports "N/A". The loop's value string is then used as the key to find the chosen loop
        // among the children of its definition node.
        if ( type == 270 )
            flowLoop = node.evalToNode("flow_tab/flow_loop");
        else
        if ( type == 256 )
            flowLoop = node.getChild("flow_loop");
        else
            return "N/A";
        CoreNode loopDef = flowLoop.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        CoreNode primaryLoop = loopDef.getChildByAttribute(CoreNode.KEY, flowLoop.getValueString());
        return primaryLoop.getDisplayName();
    }

    public String getCalibrationStatus(CoreNode node) throws CJException
    {
        // Only types 270, 274 and 277 are checked. An empty technician name means "Uncalibrated",
        // otherwise null is returned, so status and technician never both have a value.
        if (node.getNodeType() == 270 || node.getNodeType() == 274 || node.getNodeType() == 277)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String techName = flowTab.getChild("tabtech_name").getValueString();
            if (techName.length() == 0)
                return "Uncalibrated";
        }
        return null;
    }

    public String getCalibrationTechnician(CoreNode node) throws CJException
    {
        if (node.getNodeType() == 270 || node.getNodeType() == 274 || node.getNodeType() == 277)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String techName = flowTab.getChild("tabtech_name").getValueString();
            if (techName.length() > 0)
                return techName;
        }
        return null;
    }

    public String getCalibrationOrganization(CoreNode node) throws CJException
    {
        // Uses the same type filter, and an empty organization name gives null rather than an
        // empty string.
        if (node.getNodeType() == 270 || node.getNodeType() == 274 || node.getNodeType() == 277)
        {
            CoreNode flowTab = node.getChild("flow_tab");
            String orgName = flowTab.getChild("taborg_name").getValueString();
            if (orgName.length() > 0)
                return orgName;
        }
        return null;
    }

    public Date getCalibrationTime(CoreNode node) throws CJException
    {
        // Get the dateNode and timeNode.
        CoreNode flowTab = node.getChild("flow_tab");
        CoreNode dateTab = flowTab.getChild("lasttab_date_time");
        CoreDateNode dateNode = (CoreDateNode)(Object)dateTab.getChild("date");
        CoreTimeNode timeNode = (CoreTimeNode)(Object)dateTab.getChild("time");
        CJDateContent dateVal = null;
        CJTimeContent timeVal = null;
        try{
            //if the date has an unspecified field, return null
            dateVal = dateNode.getValue();
            // A date with any unspecified field yields null, and the time is then not read.
            if(dateVal.hasANYField())
                return null;
            else{
                timeVal = timeNode.getValue();

                // Calendar months start at 0, so a stored month of 3 becomes 2, which
                // GregorianCalendar reads as March. The date and time are interpreted in the
                // default time zone.
                Calendar cal = new GregorianCalendar(dateVal.year, dateVal.month - 1, dateVal.day, timeVal.hour, timeVal.minute, timeVal.second);
                return cal.getTime();
            }

        }
        catch(CJDataValueException e){
            // A value that cannot be read as a date or time gives a null calibration time instead
            // of failing the row.
            return null;
        }
    }
}
