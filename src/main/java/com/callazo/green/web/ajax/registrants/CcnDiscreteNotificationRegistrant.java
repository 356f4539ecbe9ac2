/*
 * Handles a query that sets one controller primitive and then reports, as JavaScript, how a
 * dependent primitive backed by a CCN table row has changed. The controller value goes into the
 * session's PrimitiveBinder, and the dependent's row value is read from its table. Calls to
 * window.PrimitiveBase.setPrimitiveValue and a set-definition update are collected in a
 * JscriptMsgList, and rows that depend on the dependent's row also get set-value calls. The whole
 * list, with an optional snippet from the caller at the end, is returned as one
 * JscriptResponsePayload; changesets are not handled.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.web.ajax.payload.JscriptResponsePayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.tables.CcnTableCell;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CcnUITable;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.CcnTableValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.jsp.controls.SetDefUpdater;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CcnDiscreteNotificationRegistrant extends CjxRegistrant {
    private static final CJTrace trace = new CJTrace(CcnDiscreteNotificationRegistrant.class);


    public CcnDiscreteNotificationRegistrant(WebBrowserSession wbs) {
        super(wbs);
    }

    @Override
    public List handleQuery(XValueQueryPayload queryPayload) {
        List<JscriptResponsePayload> messagePayloads = new ArrayList<JscriptResponsePayload>();
        QueryParameters queryParams = queryPayload.getParms();
        QueryParameter controllerParam = extractControllerParameter(queryParams);
        PrimitiveBinder pb = wbs.getBinder();
        JscriptMsgList list = new JscriptMsgList();

        // The "dependency" parameter names the association id of the dependent primitive and is
        // read on every query.
        String dependentPrimId = queryParams.getParameter("dependency").getValue();
        boolean setDependentValue = false;
        QueryParameter setDependentParam = queryParams.getParameter("setDependentValue");
        String parameter = setDependentParam != null ? setDependentParam.getValue() : null;
        // Only "true" in any letter case turns setDependentValue on; a missing parameter or any
        // other text leaves it false.
        if (parameter != null && "true".equalsIgnoreCase(parameter)) {
            setDependentValue = true;
        }

        QueryParameter jsReturnParam = queryParams.getParameter("jsreturn");
        // Optional JavaScript from the caller, appended after all generated calls.
        String jsReturnCode = jsReturnParam != null ? jsReturnParam.getValue() : null;

        // synchronize on the binder so that concurrent requests for it are not processed at the same time
        synchronized (pb) {
            // With no controller parameter nothing is set, but the dependent's changes are still
            // produced.
            if (controllerParam != null) {
                setControllerValue(controllerParam, pb);
                // When the dependent's value is not going to be pushed, its table is refreshed
                // right after the controller write. A CcnException is shown to the user instead of
                // stopping the request.
                if (!setDependentValue) {
                    try {
                        Association dependentAssoc = pb.getAssociationById(dependentPrimId);
                        CcnTableValueBinder vb = (CcnTableValueBinder) dependentAssoc.getValueBinder();
                        CcnUITable table = vb.getTableWrapper();
                        // refresh the dependent's table before its value is read
                        table.getTable().makeFresh();
                    } catch (CcnException e) {
                        pb.getCoreDataSession().getUserSession().notifyUser(3000, e.getMessage());
                    }
                }
            }

            // Runs inside the lock so the dependent is read from the same binder state the
            // controller write produced.
            getDependentChanges(pb, dependentPrimId, list, setDependentValue);
        }

        if (jsReturnCode != null)
            list.addItem(new JscriptSimple(jsReturnCode));
        
        messagePayloads.add(new JscriptResponsePayload(list.toString()));
        return messagePayloads;
    }

    /**
     * Returns the first parameter whose name is not one of the four reserved names, in the order
     * getAllParameters gives them. For example, wbs, dependency, then "fan_2_Prim" yields
     * "fan_2_Prim". Returns null when only reserved names are present.
     */
    private QueryParameter extractControllerParameter(QueryParameters queryParams) {
        QueryParameter retVal = null;
        QueryParameter[] paramArray = queryParams.getAllParameters();
        for (QueryParameter param : paramArray) {
            String name = param.getName();
            if (name.equals("wbs") || name.equals("dependency") || name.equals("jsreturn") || name.equals("setDependentValue"))
                continue;
           retVal = param;
           break;
        }
        return retVal;
    }

    private void setControllerValue(QueryParameter controllerParam, PrimitiveBinder pb) {
        String controllerId = controllerParam.getName();
        String value = controllerParam.getValue();
        try {
            // If the conversion throws, the error is logged and the raw request value is used.
            value = AbstractServletBase.getInternationalValue(value);
        }
        catch (Exception i18nex) {
            trace.error("Error converting text to UTF-8: " + i18nex.toString());
        }
        try {
            if (trace.verbose) trace.info("Setting controllerId=" + controllerId + " to value=" + value);
            // Any failure while setting is logged and swallowed, so handleQuery goes on to the
            // dependent read.
            pb.setValue(controllerId, value);
            if (trace.verbose) trace.info("set value for controller controllerId " + controllerId + " - " + new java.util.Date().toString());

        } catch (Exception ex) {
            trace.error("Cannot set controllerId=\"" + controllerId + "\" to value \"" + value + "\"\n" + ex);
        }
    }


    private void getDependentChanges(PrimitiveBinder pb, String dependentId, JscriptMsgList list, boolean setDependentValue) {
        Association dependentAssoc = pb.getAssociationById(dependentId);    // get the dependent association

        CcnTableValueBinder vb = (CcnTableValueBinder) dependentAssoc.getValueBinder(); // get the value binder for the dependent association
        CcnUITable table = vb.getTableWrapper();
        // The dependent's table cell ties the association to one CcnRow; that row's VALUE column
        // is the value sent to the browser.
        CcnTableCell dependentCell = CcnTableCell.getCell(dependentAssoc, table, vb.getPropertyResource());
        CcnRow row = dependentCell.getRow();
        String value = null;         // get the new value from the dependent association
        try {
            // If the read fails, value stays null and the user is notified; a later set-value call
            // then passes the literal null.
            value = row.get(CcnColumn.VALUE);
        } catch (CcnException e) {
                String errorMsg = "Error in getting value for dependent with expression " + ((SingleValuedAssociation) dependentAssoc).getExpression();
                trace.error(errorMsg, e);
                table.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
        }
        // List.indexOf gives -1 when the row is not in the table's row list, and that number then
        // goes into the generated id.
        int rowIndex = table.getTable().getRows().indexOf(row);
        if (setDependentValue)
            generateSetValueCall(dependentCell, rowIndex, list, value);

        // The set-definition association is found through an id derived from the dependent
        // association. Its update code is added whether or not the value itself is pushed.
        SetDefinitionAssociation setDefAssoc = (SetDefinitionAssociation) pb.getAssociationById(ControlDataAccessHelper.generateSetDefId((SingleValuedAssociation) dependentAssoc));
        list.addItem(new JscriptSimple(SetDefUpdater.getSetDefUpdateCode(setDefAssoc, "window")));


        // get the dependencies of this row and set this value to those rows also
        if (row.hasDependencies() && !((NoCoreNodeValueBinder) dependentAssoc.getValueBinder()).hasChanged(dependentAssoc,true)) {
            List dependents = row.getDependencies();
            for (Iterator i = dependents.iterator(); i.hasNext();) {
                int dependentRowIndex = 0;
                try {
                    CcnRow dependent = (CcnRow) i.next();
                    // The index is taken before the value read, so the error message below names
                    // the right row.
                    dependentRowIndex = table.getTable().getRows().indexOf(dependent);
                    String dependentValue = dependent.get(CcnColumn.VALUE);

                    // Each dependent row reuses the original cell's column name with its own row
                    // index.
                    generateSetValueCall(dependentCell, dependentRowIndex, list, dependentValue);
                } catch (CcnException e) {
                    String errorMsg = "Error in getting value for row with index " + dependentRowIndex + " who is a dependent of row with expression " + ((SingleValuedAssociation) dependentAssoc).getExpression();
                    trace.error(errorMsg, e);
                    table.getNode().getSession().getUserSession().notifyUserOfError(3000, errorMsg);
                }
            }
        }

        if (trace.verbose) trace.info("set setdef for dependent with id " + dependentId + " - " + new java.util.Date().toString());
    }

    /**
     * Builds the browser id from the lower-cased column name, an underscore, the row index and
     * "_Prim"; column "Value" at row 4 gives "value_4_Prim".
     */
    private void generateSetValueCall(CcnTableCell dependentCell, int rowIndex, JscriptMsgList list, String value) {
        StringBuffer buff = new StringBuffer();
        buff.append(dependentCell.getColumnName().toLowerCase());
        buff.append("_");
        buff.append(rowIndex);
        buff.append("_Prim");
        list.addItem(new JscriptSetValue(buff.toString(), value));

        if (trace.verbose) trace.info("generating set for dependent controllerId " + buff.toString() + " - " + new java.util.Date().toString());

    }

    @Override
    public List handleChange(XValueChangesetPayload changesetPayload) {
        // Changesets are not supported here; null is returned rather than a list.
        return null;
    }

    /**
     * One JavaScript call to window.PrimitiveBase.setPrimitiveValue with the id quoted and the
     * value quoted, or the bare literal null when the value is null.
     */
    private class JscriptSetValue extends JscriptSimple {
        public JscriptSetValue(String id, String value) {
            super("");
            startMethod("window.PrimitiveBase.setPrimitiveValue");
            addQuotedArg(id);
            if (value == null)
                addArg("null");
            else
                addQuotedArg(value);
            endMethod(true);
        }
    }

}
