/*
 * Turns one event record into a dataCache.addEvent(...) script call. Its first argument is a
 * hand-built new EventRow(...), followed by the previous and next record ids. The constructor
 * opens its own CoreDataSession and has AlarmDataEntry resolve the record into named string
 * values. It then reads those values by key in the exact order the EventRow constructor expects,
 * and makeJScriptLinks supplies the nested LinkList argument. Text values go inside quotes through
 * CJIO.js, while flags and numbers are appended raw. The session is closed in a finally block, and
 * a database failure is traced and rethrown.
 */
package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.EventRangeContext;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.lvl5.AlarmDataEntry;

/**
 * Encodes an event record into a JscriptSimple object.
 * This ultimately becomes an argument to a dataCache.addEvent call in the client browser code.
 */

public class JscriptEventRecord extends JscriptSimple {
    private static final CJTrace trace = new CJTrace(JscriptEventRecord.class);

    /**
     * prev and next are neighbouring record ids, where 0 means none; from erc only the sort view
     * is used, and the flag given to AlarmDataEntry.create is true only when it equals 2.
     */
    public JscriptEventRecord(CoreEventRecordUnmodifiable eventRecord, final long prev, long next, EventContext ectx, EventRangeContext erc) throws CoreDatabaseException {
        super("");
        CoreDataSession cs = null;
        try {
            cs = CoreDataSession.open(ectx.getSession());
            PropertyResource pr = ectx.getPr();
            LocaleSpecificInfo lsi = ectx.getLsi();
            AlarmDataEntry eventEntry = AlarmDataEntry.create(eventRecord, cs, pr, lsi, erc.getSortView() == 2);

            // startMethod has to run before any addArg call, and the endMethod(true) call at the
            // end closes the call.
            startMethod("dataCache.addEvent");
            StringBuffer buff = new StringBuffer("new EventRow(");

            // The arguments are appended in the order of the EventRow constructor.
            String categoryReferenceName = eventEntry.getValue("category_refname");
            // The category reference name is joined with Normal and written unquoted, so it
            // reaches the client as a bare token rather than a string; for example, a reference
            // name of Fault gives FaultNormal. The same token is written again after the detail
            // text.
            buff.append("");
            buff.append(categoryReferenceName);
            buff.append("Normal");
            buff.append(", \"");
            buff.append(CJIO.js(eventEntry.getValue("source_name")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("generation_date")));
            buff.append("\",\n" +
                    "                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("todo_display")));
            buff.append("\",\n" +
                    "                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("short_text")));
            buff.append("\",\n" +
                    "                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("to_state_text")));   // to_state_text
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("generation_time")));
            buff.append("\",\n                                                      ");
            buff.append(makeJScriptLinks(eventEntry));
            buff.append(" ,\n");
            buff.append("                                                     \"");
            // The following is the detail text of the event row.
            String templateName = CJIO.js(eventEntry.getValue("template_name"));
            if(templateName != null) {
                // Labels come from pr.lookup, and each \\n literal writes a backslash-n escape
                // into the quoted script string, which the client reads as a line break.
                buff.append(pr.lookup("Alarm"));
                buff.append(": ");
                buff.append(templateName);
                buff.append("\\n");
            }
            buff.append(pr.lookup("Category"));
            buff.append(": ");
            buff.append(CJIO.js(eventEntry.getValue("category_name")));
            buff.append("\\n");
            String prevState = eventEntry.getValue("previous_state");
            if(prevState == null) {
                buff.append("\\n");   // normally the previous state would appear. Substitute with a blank line if it's not there.
            }else {
                buff.append(pr.lookup("Previous_state"));
                buff.append(": ");
                buff.append(CJIO.js(prevState));   // previous_state
                buff.append("\\n");
            }
            String acknowledgedBy = eventEntry.getValue("acknowledged_by");
            String acknowledgedTime = eventEntry.getValue("acknowledged_time");
            // Set when the acknowledged block or the returned-to-normal block is written; either
            // one adds an extra break before the long text. For example, an acknowledged event
            // gets two breaks there, while one neither acknowledged nor returned gets one.
            boolean emptyLinePrinted = false;
            if(acknowledgedBy != null) {
                buff.append("\\n");   // Put in empty line above acknowledged-by line
                buff.append(pr.lookup("Acknowledged_by"));
                buff.append(": ");
                buff.append(CJIO.js(acknowledgedBy));
                buff.append(" ");
                buff.append(pr.lookup("at"));
                buff.append(" ");
                buff.append(CJIO.js(acknowledgedTime));   // acknowledged_time
                emptyLinePrinted = true;
            }
            // Comments appear in the detail text only when non-empty, but they are also passed
            // again as a separate argument near the end of EventRow.
            String comments = eventEntry.getValue("comments");
            if(comments != null && comments.length() > 0) {
                buff.append("\\n");
                buff.append(pr.lookup("Acknowledge_Comments"));
                buff.append(": ");
                buff.append(CJIO.js(comments));   // comments
            }
            String returnedToNormal = eventEntry.getValue("returned_to_normal_time");
            if(returnedToNormal != null) {
                buff.append("\\n");   // Put in line break above returned-to-normal line
                buff.append(pr.lookup("Returned_to_Normal"));
                buff.append(": ");
                buff.append(CJIO.js(returnedToNormal));   // returned_to_normal_time
                emptyLinePrinted = true;
            }
            if(emptyLinePrinted) {
                buff.append("\\n");
            }
            buff.append("\\n");
            buff.append(CJIO.js(eventEntry.getValue("long_text")));
            buff.append("\\n\",\n                                                      ");
            buff.append("");
            buff.append(categoryReferenceName);
            buff.append("Normal");
            buff.append(",\n                                                     \"");
            buff.append(CJIO.js(eventEntry.getValue("return_pending")));   // return_pending
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("record_id")));
            buff.append("\", \"");
            buff.append(CJIO.js(eventEntry.getValue("incidents")));   // incidents
            buff.append("\", \n                                                     \"");
            String templateRefname = eventEntry.getValue("template_refname");
            buff.append(CJIO.js(templateRefname));   // template refname. This identifies the template.
            buff.append("\",");
            // These values are appended with no quotes and no CJIO.js, so each lands in the script
            // as a raw token such as a number or true/false.
            buff.append(eventEntry.getValue("critical_state"));   // critical_state
            buff.append(",");
            buff.append(eventEntry.getValue("return_to_normal_required"));   // return_to_normal_required
            buff.append(", \n                                                     ");
            buff.append(eventEntry.getValue("todo_sort"));   // todo_sort
            buff.append(",");
            buff.append(eventEntry.getValue("incident_start_id"));   // incident_start_id
            buff.append(",");
            buff.append(eventEntry.getValue("to_state"));   // to_state
            buff.append(",");
            buff.append(eventEntry.getValue("generation_millis"));   // generation_millis
            buff.append(", \"");
            buff.append(CJIO.js(eventEntry.getValue("comments")));   // comments
            buff.append("\", ");
            buff.append(eventEntry.getValue("req_change_reason"));   // requires change reason for ack/return to normal
            buff.append(")");
            addArg(buff.toString());
            // An id of 0 becomes the literal null, and any other id goes through addQuotedArg; for
            // example, prev 17 with next 0 gives a quoted 17 followed by null.
            if (prev == 0) {
                addArg("null");
            } else {
                addQuotedArg(prev);
            }
            if (next == 0) {
                addArg("null");
            } else {
                addQuotedArg(next);
            }
            endMethod(true);
        } catch (CoreDatabaseException e) {
            trace.error(e.getMessage());
            throw e;
        } finally {
            if(cs != null) {
                cs.close();
                cs = null;
            }
        }
    }

    /**
     * Builds a LinkList holding the event's parent link and link.
     * @param entry the alarm data entry
     * @return the LinkList script, or "null" when there are no links
     */
    private String makeJScriptLinks(AlarmDataEntry entry)
    {
        // Sources under /trees/geographic count as system links. These change only spacing and,
        // like hierarchical sources, omit the 'properties' argument of the second EventLink.
        boolean isSystem = "/trees/geographic".equals(entry.getValue("source_path"));
        boolean hierarchical = "true".equalsIgnoreCase(entry.getValue("is_hierarchical"));
        StringBuffer buf = new StringBuffer();
        if (isSystem)
            buf.append("new LinkList ( ");
        else
            buf.append("new LinkList( ");
        int itemCount = 0;
        String parentLink = entry.getValue("link_parent");
        String parentDisplay = entry.getValue("link_parent_display");
        String link = entry.getValue("link");
        String linkDisplay = entry.getValue("link_display");
        // With neither link value set there is no LinkList at all. This check runs before the
        // disabled override, so a link of disabled still yields a list.
        if(link == null && parentLink == null) {
            return "null";
        }
        // Disabled is an over-ride. Turning off the whole thing.
        if("disabled".equalsIgnoreCase(link)) {
            // Clearing both values drops the parent entry and makes the own-link entry render as
            // disabled, because that entry's disabled flag is link == null.
            link = null;
            parentDisplay = null;
        }
        if (parentDisplay != null) {
            buf.append("new EventLink('");
            buf.append(CJIO.js(parentDisplay));
            buf.append("','");
            // The parent link is resolved to its getGqlPath value through LocationRequest. A link
            // that fails to parse writes fixed error text rather than aborting the row, and with
            // no parent link the source parent path is used instead.
            if(parentLink != null) {
                try {
                    buf.append(CJIO.js((new LocationRequest(parentLink)).getUrlBean().getGqlPath()));
                } catch (InvalidLocationException e) {
                    buf.append("bad location 1");
                }
            }else {
                buf.append(CJIO.js(entry.getValue("source_parent_path")));
            }
            buf.append("','");
            buf.append(CJIO.js(entry.getValue("tree")));
            buf.append("',");
            buf.append(parentLink == null);   // disabled when there is no parent link
            buf.append(",'graphics') ");
            itemCount++;
        }
        if (linkDisplay != null) {
            if (parentDisplay != null)
                buf.append(", ");
            buf.append("new EventLink('");
            buf.append(CJIO.js(linkDisplay));
            buf.append("','");
            buf.append(CJIO.js(entry.getValue("source_path")));
            buf.append("','");

            buf.append(CJIO.js(entry.getValue("tree")));
            buf.append("',");
            buf.append(link == null);
            if(isSystem || hierarchical){
                buf.append(")");
            }else {
                buf.append(",'properties'");
                buf.append(") ");
            }
            itemCount++;
        }
        // The list ends with its entry count. For a non-system source, both displays give two
        // EventLinks followed by ", 2) ", while neither gives "new LinkList( 0) ".
        if (itemCount > 0)
            buf.append(", ");
        buf.append(itemCount);
        if (isSystem)
            buf.append(")");
        else
            buf.append(") ");
        return buf.toString();
    }
}
