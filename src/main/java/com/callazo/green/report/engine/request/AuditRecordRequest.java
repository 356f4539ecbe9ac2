/*
 * Runs an audit-log report. init scans the request's where-clause once to derive an operator list,
 * a date window, three allow flags and an optional shift window. doOutput then queries AuditDB
 * with these and passes each returned record to AuditRecordConsumer, which resolves the record's
 * location, drops records that the flags or location rules exclude, fills the request's fields and
 * emits an audit-record. When the location lies in tree 2, a tree walk first collects equipment
 * dbids so that records on that equipment can also pass. The tree walk and the consumer store
 * failures in the shared exception field, and doOutput rethrows a stored failure after the query.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.report.ShiftDateAndTimeVO;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.ShiftReportValidation;
import com.callazo.green.report.engine.predicate.After;
import com.callazo.green.report.engine.predicate.Before;
import com.callazo.green.report.engine.predicate.FieldEquals;
import com.callazo.green.report.engine.predicate.ShiftEndTime;
import com.callazo.green.report.engine.predicate.ShiftStartTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class AuditRecordRequest extends Request
{
    private Field location;
    private Field operatorName;
    private Field date;
    private Field description;
    private Field detail;
    private Field reason;
    private Field dispPath;
    private Field allowAdmin;
    private Field allowGroupChanges;
    private Field allowLocation;
    private Field serialNumber;


    /**
     * Null until an operator-name equality is seen; it then holds each name twice, once as given
     * and once with " (%" appended, and is passed to getAuditLogInfo.
     */
    private List<String> operators;
    /**
     * Widest lower and upper date bounds gathered by init; either one stays null when no predicate
     * sets it.
     */
    private Date afterDate;
    private Date beforeDate;
    /**
     * Each flag is set only from an allow-* equality whose value is exactly "true". Any other
     * value, or no predicate at all, leaves it false, and process then rejects the matching
     * records.
     */
    private boolean allowAdminCheck = false;
    private boolean allowGroupChangesCheck = false;
    private boolean allowLocationCheck = false;
    /**
     * Holds a failure from the tree walk or the consumer; doOutput rethrows it after tracing.
     */
    private Exception exception;
    /**
     * Dbids of equipment found under a tree-2 location, plus the targets of their table links;
     * because this is a set, nodes reached twice collapse to one entry.
     */
    private Collection<Long> eqDbids = new HashSet<>();
    private boolean isNetTree = false;
    private final static CJTrace trace = new CJTrace(AuditRecordRequest.class);

    /**
     * Taken from the first ShiftStartTime and ShiftEndTime predicates seen; later ones are
     * ignored.
     */
    private Date shiftStartDate;
    private Date shiftEndDate;
    /**
     * Starts empty and is filled only once both shift bounds are known.
     */
    private List<ShiftDateAndTimeVO> shiftList = new ArrayList<ShiftDateAndTimeVO>();
    private ShiftReportValidation shiftReportValidation;

    public AuditRecordRequest()
    {
        location        = createField("location", STRING, EvaluationCost.MEDIUM, null, null);
        operatorName    = createField("operator-name",STRING, EvaluationCost.MEDIUM, null, null, true);
        date            = createField("date", DATETIME, EvaluationCost.MEDIUM, null, null);
        description     = createField("description", STRING, EvaluationCost.MEDIUM, null, null);
        detail          = createField("detail", STRING, EvaluationCost.MEDIUM, null, null);
        reason          = createField("reason", STRING, EvaluationCost.MEDIUM, null, null);
        dispPath        = createField("display-path", STRING, EvaluationCost.MEDIUM, null,null);
        allowAdmin      = createField("allow-system", STRING, EvaluationCost.LOW, null, null);
        allowGroupChanges = createField("allow-group-changes", STRING, EvaluationCost.LOW, null, null);
        allowLocation   = createField("allow-location", STRING, EvaluationCost.LOW, null, null);
        serialNumber    = createField("serial-number", STRING, EvaluationCost.LOW, null, null);
    }

    protected void init(Element elem) throws MalformedQueryException
    {
        // super.init must run first so that where and the fields exist before the visitor compares
        // predicate fields to them by identity.
        super.init(elem);
        shiftReportValidation = new ShiftReportValidation();
        where.accept(new Predicate.Visitor()
        {
            public void visit(Predicate pred)
            {
                if (pred instanceof FieldEquals)
                {
                    FieldEquals equalsPred = (FieldEquals) pred;
                    // Each date equality widens the window instead of narrowing it: with
                    // equalities on the 3rd and the 5th, afterDate becomes the 3rd and beforeDate
                    // the 5th.
                    if (equalsPred.getField() == date)
                    {
                        try
                        {
                            Date d = DateTimeField.parse(equalsPred.getValue());
                            if (afterDate == null || d.before(afterDate))
                                afterDate = d;
                            if (beforeDate == null || d.after(beforeDate))
                                beforeDate = d;
                        }
                        catch (ParseException e)
                        {
                            // no valid date was specified
                        }
                    }
                    else if (equalsPred.getField() == operatorName)
                    {
                        // For operator "jdoe", the query list gains "jdoe" and "jdoe (%", and the
                        // predicate also accepts values starting with "jdoe (" as a match.
                        if (operators == null)
                            operators = new ArrayList<>();
                        String operName = equalsPred.getValue();
                        operators.add(operName);
                        operators.add(operName + " (%");
                        equalsPred.setAltStartsWith(operName + " (");
                    }
                    else if (equalsPred.getField() == allowAdmin)
                    {
                        allowAdminCheck = "true".equals(equalsPred.getValue());
                    }
                    else if (equalsPred.getField() == allowGroupChanges)
                    {
                        allowGroupChangesCheck = "true".equals(equalsPred.getValue());
                    }
                    else if (equalsPred.getField() == allowLocation)
                    {
                        allowLocationCheck = "true".equals(equalsPred.getValue());
                    }
                }
                else if (pred instanceof Before)
                {
                    Before beforePred = (Before) pred;
                    // Before and After also keep the widest bound: Before predicates on the 10th
                    // and the 20th leave beforeDate at the 20th, so the query window covers every
                    // bound seen.
                    if (beforeDate == null || beforePred.getDate().after(beforeDate))
                        beforeDate = beforePred.getDate();
                }
                else if (pred instanceof After)
                {
                    After afterPred = (After) pred;
                    if (afterDate == null || afterPred.getDate().before(afterDate))
                        afterDate = afterPred.getDate();
                }
                else if(pred instanceof ShiftStartTime)
                {
                    ShiftStartTime startPred = (ShiftStartTime) pred;
                    if (shiftStartDate == null)
                        shiftStartDate = startPred.getDate();
                }
                else if(pred instanceof ShiftEndTime)
                {
                    ShiftEndTime endPred = (ShiftEndTime) pred;
                    if (shiftEndDate == null)
                        shiftEndDate = endPred.getDate();
                }
                try
                {
                    // Runs after every visited predicate, so shiftList is recomputed from the
                    // fixed bounds once both exist. A MalformedQueryException keeps the previous
                    // list, which is empty at first.
                    if(shiftStartDate != null && shiftEndDate != null)
                    {
                        shiftList = shiftReportValidation.getShiftDateAndTimeVOList(shiftStartDate, shiftEndDate);
                    }
                }
                catch(MalformedQueryException me)
                {}
            }
        });
    }

    /**
     * Walks the subtree below location and fills eqDbids; a TreeWalkerException stops the walk and
     * is stored in exception instead of being thrown.
     */
    private void findDescendantEquipments(CoreNode location)
    {
        final TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                // Nodes in either equipment category are collected and not descended into. Nodes
                // in none of the listed categories are walked through their category-4 children,
                // in sorted order.
                if (node.isInCategory(3145728) || node.isInCategory(2105344))
                {
                    addEquipmentToList((CoreEquipmentNode)node);
                }
                else if (node.isInCategory(4096))
                {
                    // hardware device: collect its equipment, then walk its child category 32768 nodes
                    List eqForDevice = ((CoreHWDevice) node).getEquipment();
                    for (Iterator i = eqForDevice.iterator(); i.hasNext(); )
                    {
                        addEquipmentToList((CoreEquipmentNode)i.next());
                    }
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(32768)));
                }
                else
                {
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(4,true)));
                }
            }

            private void addEquipmentToList(CoreEquipmentNode equipment)
            {
                // An equipment node in category 8192 also contributes the node reached by
                // ~crtablelink/~target; if that expression fails, only the equipment itself is
                // kept.
                eqDbids.add(equipment.getDbidObject());
                if (equipment.isInCategory(8192))
                {
                    try
                    {
                        eqDbids.add(equipment.evalToNode("~crtablelink/~target").getDbidObject());
                    }
                    catch(CoreExpressionException cee)
                    {
                    }
                }
            }
        };
        try
        {
            walker.start(location);
        }
        catch (TreeWalkerException e)
        {
            exception = e;
        }
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        // Elapsed time is traced in whole seconds by integer division, so 2500 ms reports "2s".
        long startTime = System.currentTimeMillis();
        // Only a location in tree 2 enables the equipment test in process; otherwise isNetTree
        // stays false and this call does not fill eqDbids.
        if (location.isInTree(2))
        {
            isNetTree = true;
            findDescendantEquipments(location);
        }
        String locPath = null;
        // A path is passed to the query only when admin records are not allowed, the location is
        // in category 2105344 and it has no ~crtablelink child; in every other case locPath stays
        // null.
        if (!allowAdminCheck
            && location.isInCategory(2105344)
            && !location.hasChild("~crtablelink"))
        {
            // restrict the audit search to this node's path
            locPath = location.getPath();
        }

        // The consumer is built per call, so its counters and serial numbers start at zero for
        // each output.
        AuditRecordConsumer consumer = new AuditRecordConsumer(context, location);
        AuditDB auditDB = CoreDatabaseServer.getAuditDB();
        // Cleared just before the query, so the rethrow below reflects failures recorded while
        // this query's records are consumed.
        exception = null;
        auditDB.getAuditLogInfo(operators, afterDate, beforeDate, locPath, consumer);
        // Counts are traced before the rethrow, so they are logged even when a consumer failure is
        // raised.
        traceInfo("Dead record count " + consumer.deadRecordCount, location);
        traceInfo("Rejected record count " + consumer.rejectedRecordCount, location);
        traceInfo("Size of bad paths set is " + consumer.badPaths.size(), location);
        traceInfo("Time running " + (System.currentTimeMillis() - startTime)/1000 + "s", location);
        if (exception != null)
            throw exception;
    }


    /**
     * Receives each record from getAuditLogInfo and decides whether it becomes an audit-record
     * output. It reads and writes the enclosing request's fields and flags.
     */
    public class AuditRecordConsumer implements AuditDB.AuditLogConsumer
    {
        Context myContext;

        CoreNode loc;
        /**
         * Passed to evalToNodeStopAtEquipment while record locations are resolved; here only its
         * size is read, for tracing.
         */
        private Set badPaths = new HashSet();
        long deadRecordCount = 0;
        long rejectedRecordCount = 0;
        /**
         * Incremented before use, so the first record that reaches the serial-number field gets
         * "1".
         */
        long serialNumberValue = 0;

        public AuditRecordConsumer(Context context, CoreNode location)
        {
            myContext = context;
            loc = location;
        }

        public boolean process(AuditDB.AuditLogInfo auditInfo)
        {
            myContext.reportProgress();
            CoreNode recordLoc;
            try
            {
                String auditLocString = auditInfo.getLocation();
                // A location of "-" or a blank location resolves to no node, which later counts as
                // a system record. A path that cannot be resolved is counted as dead and skipped.
                if ("-".equals(auditLocString) || auditLocString.isBlank())
                    recordLoc = null;
                else
                    recordLoc = loc.evalToNodeStopAtEquipment(auditLocString, badPaths);
            } catch (CoreNotFoundException e)
            {
                // Records with bad paths should be ignored.
                reset();
                deadRecordCount++;
                return true;
            }
            // A system record has a null or CFG location, and a group record has a GRP location,
            // so a group record is never a system record. A group record therefore needs both
            // allowLocationCheck and allowGroupChangesCheck; with only allow-location true, a GRP
            // record is still rejected.
            boolean isSystem = isSystemAudit(recordLoc, auditInfo);
            boolean isGroup = isGroupAudit(recordLoc, auditInfo);
            if (isSystem && !allowAdminCheck
                    || !isSystem && !allowLocationCheck
                    || isGroup && !allowGroupChangesCheck)
            {
                rejectedRecordCount++;
                return true;
            }
            // Only the allow-* fields whose check is on get the value "true" written here.
            if (allowAdminCheck) allowAdmin.setValue("true");
            if (allowGroupChangesCheck) allowGroupChanges.setValue("true");
            if (allowLocationCheck) allowLocation.setValue("true");
            date.setValue(auditInfo.getDateStamp());
            operatorName.setValue(auditInfo.getOperator());
            dispPath.setValue(auditInfo.getDisplayPath());
            serialNumber.setValue(Long.toString(++serialNumberValue));
            location.setValue(auditInfo.getLocation());
            description.setValue(auditInfo.getDescription());
            // Whitespace-only details and reasons are stored as null, so "  " becomes null while "
            // x " is stored unchanged.
            if (auditInfo.getDetails().trim().length() == 0)
                detail.setValue(null);
            else
                detail.setValue(auditInfo.getDetails());
            if (auditInfo.getChangeReason().trim().length() == 0)
                reason.setValue(null);
            else
                reason.setValue(auditInfo.getChangeReason());

            boolean resultFlag = true;
            // System and group records, and records at or under loc, go straight to output. Any
            // other record is kept only when loc is in tree 2 and the record's node is collected
            // equipment; otherwise it is counted as rejected.
            if (!isSystem && !isGroup && !isAChangeWeCareAboutFromTheGeoTree(recordLoc))
            {
                if (isNetTree && isAChangeWeCareAboutFromTheNetTree(recordLoc))
                {
                    resultFlag = validateShiftReportBeforeTestAndOutput(recordLoc);
                }
                else
                {
                    reset();
                    rejectedRecordCount++;
                }
            }
            else
            {
                resultFlag = validateShiftReportBeforeTestAndOutput(recordLoc);
            }

            return resultFlag;
        }

        /**
         * Returns false only when output raises SAXException or MaxCountExceededException, after
         * storing it in exception; every other path returns true.
         */
        private boolean validateShiftReportBeforeTestAndOutput(CoreNode recordLoc)
        {
            try
            {
                // Without both shift bounds, every record is output. With both, outputItems is
                // scanned and the record is output at most once, for the first DateTimeField whose
                // date falls in shiftList, and not at all if none does.
                if(shiftStartDate == null | shiftEndDate == null)
                {
                    testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                    return true;
                }
                ListIterator outputItemsIterator = outputItems.listIterator();
                while (outputItemsIterator.hasNext())
                {
                    Field dateField = (Field) outputItemsIterator.next();
                    boolean isShiftReport = shiftReportValidate(recordLoc, dateField);
                    if (isShiftReport)
                    {
                        return true;
                    }
                }
                return true;
            }
            catch (SAXException saxe)
            {
                exception = saxe;
                return false;
            }
            catch (MaxCountExceededException maxe)
            {
                exception = maxe;
                return false;
            }
        }

        private boolean shiftReportValidate(CoreNode recordLoc, Field dateField) throws SAXException, MaxCountExceededException
        {
            DateTimeField tempDateTimeField;
            // Output items that are not DateTimeField return false, so the scan moves on to the
            // next item.
            if (dateField instanceof DateTimeField)
            {
                tempDateTimeField = (DateTimeField) dateField;
                if (shiftReportValidation.isShiftReport(tempDateTimeField.getDate(dateField), shiftList))
                {
                    testAndOutput(myContext, "audit-record", recordLoc, recordLoc);
                    return true;
                }
            }
            return false;
        }

        /**
         * A null record location counts as inside the geo tree, as do loc itself and any of its
         * descendants.
         */
        private boolean isAChangeWeCareAboutFromTheGeoTree(CoreNode recordLoc)
        {
            return (recordLoc == null || loc == recordLoc || loc.isAncestorOf(recordLoc));
        }

        /**
         * Only equipment nodes whose dbid was gathered by findDescendantEquipments pass.
         */
        private boolean isAChangeWeCareAboutFromTheNetTree(CoreNode recordLoc)
        {
            return (recordLoc instanceof CoreEquipmentNode && eqDbids.contains(recordLoc.getDbidObject()));
        }
    }

    private boolean isSystemAudit(CoreNode recordLocation, AuditDB.AuditLogInfo auditInfo)
    {
        // Null locations are treated as system events, as are locations in tree type 8.
        return (recordLocation == null || recordLocation.getTreeType() == TreeType.CFG);
    }

    /**
     * A null location is never a group record, although isSystemAudit treats it as a system one.
     */
    private boolean isGroupAudit(CoreNode recordLocation, AuditDB.AuditLogInfo auditInfo)
    {
        return recordLocation == null ? false : recordLocation.getTreeType() == TreeType.GRP;
    }

    /**
     * Messages are built and logged only when general tracing is on.
     */
    private void traceInfo(String msg, CoreNode location)
    {
        if(trace.general)
            trace.info( msg + " for location " + location);
    }
}
