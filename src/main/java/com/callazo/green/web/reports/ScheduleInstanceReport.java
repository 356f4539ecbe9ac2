/*
 * Renders a JDOM document of schedule instances as an HTML table and writes it to the given
 * writer. generate walks the root's children in order and draws each instance's displayPath
 * segments as a staircase, with one column per segment depth. lastRowSegments remembers the text
 * already printed at each depth, so a shared leading path is printed once, and ignoreSegments
 * shades the columns below an instance marked ignoreAbove. printEnd adds the priority and
 * description cells for each schedule. Callers construct the report, call generate, then call
 * close to flush the output.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ScheduleInstanceReport
{
    private final static CJTrace trace = new CJTrace(ScheduleInstanceReport.class);

    PrintWriter out;
    PropertyResource resource;
    CoreNode location;
    Document doc;
    /**
     * Number of location columns. generate sets it before any row is printed, and printSegments
     * and printEnd rely on it.
     */
    int maxNumSegments;
    /**
     * One flag per location column. A set flag adds the "iaclass iacolor" classes to that column
     * so it shows as shaded below an ignored-above location. It is allocated in generate.
     */
    boolean ignoreSegments[];

    public ScheduleInstanceReport(Document doc, Writer rawout, CoreNode location)
    {
        this.out = new PrintWriter(rawout);
        this.resource = new PropertyResource(location.getSession().getOperator().getUserLocale(), "StaticText");
        this.location = location;
        this.doc = doc;                
    }

    /**
     * Flushes the wrapped writer, which does not close the underlying Writer, and drops the
     * location, resource and document references, so generate cannot run after this.
     */
    public void close()
    {
        out.flush();        
        location = null;
        resource = null;
        doc = null;
    }

    /**
     * Finds the deepest segment index anywhere in the document, not the longest path in a single
     * instance. For example, segment indices 0, 2 and 1 give 2 + 1 = 3 columns. A document with no
     * segments gives 0, and an index attribute that is missing or not numeric throws
     * NumberFormatException.
     */
    private int getNumSegments(Element root) throws JDOMException
    {
        List nodeList = XPath.selectNodes(root,"//displayPath/segment"); //Select all segment elements under ... displayPath elements
        int maxSegment = -1;
        
        Iterator it = nodeList.iterator();
        while (it.hasNext()) {
            Element nextSegment = (Element)it.next();

            int newIndex = Integer.parseInt(nextSegment.getAttributeValue("index"));

            if (newIndex > maxSegment) {
                maxSegment = newIndex;
            }
        }
        return maxSegment+1;
    }

    /**
     * Returns a non-breaking space for a missing or empty element, so the table cell still
     * renders. Otherwise it returns the element text, HTML-escaped.
     */
    private String nbspIfNull(Element test) {
        if (test == null) {
            return "&nbsp;";
        } else {
            String text = test.getText();
            if (text == null || text.length() == 0) {
                return "&nbsp;";
            } else {
                return CJIO.html(text);
            }
        }
    }

    /**
     * Builds the localized "Member_of_groups" prefix followed by the member names separated by
     * commas. For example, members A and B give prefix + "A, B". Returns an empty string when
     * there is no groupList or it has no children, and printEnd treats that as not in a group.
     */
    private String getGroupMembershipString(Element instance, PropertyResource resource)
    {
        String groupMembership = "";
        Element groupListElement = instance.getChild("groupList");
        if (groupListElement != null) {
            List memberList = groupListElement.getChildren();

            if (memberList.size() > 0) {
                groupMembership = resource.lookup("Member_of_groups");
            }

            Iterator memIt = memberList.iterator();
            while (memIt.hasNext()) {
                Element nextMember = (Element)memIt.next();
                groupMembership += (nextMember.getText());

                if (memIt.hasNext()) {
                    groupMembership += (", ");
                }
            }
        }
        return groupMembership;
    }

    /**
     * Opens a row and fills every location column. Columns before segmentIndex are clear blanks,
     * the column at segmentIndex holds segmentText, and later columns are styled blanks. With 3
     * columns and segmentIndex 1, column 0 is blank, column 1 holds the text and column 2 is a
     * blank segment cell. Passing maxNumSegments as the index makes every column a clear blank.
     */
    private void printSegments(int segmentIndex, String segmentText, String rowStyle, String afterStyle)
    {
        out.print("<tr class=\"" + rowStyle + "\">");
        for (int i=0; i< maxNumSegments; i++)
        {
            // Odd columns get the "dark" class, so the columns alternate in shade.
            String extraClass = ((i%2==1) ? "dark" : "");


            if (ignoreSegments[i])
                extraClass += " iaclass iacolor";

            if (i < segmentIndex)
                out.print("<td class=\"" + extraClass + " clear\">&nbsp;</td>");
            else if (i == segmentIndex)
            {
                extraClass += " "+rowStyle;
                out.print("<td class=\"" + extraClass + " "+afterStyle+" segment\">" + segmentText + "</td>");
            }
            else
            {
                extraClass += " "+rowStyle;
                extraClass += " segment "+afterStyle;
                out.print("<td class=\"" + extraClass + "\">&nbsp;</td>");
            }
        }
    }

    /**
     * Fills the priority cell with a blank and the description cell with the escaped message, then
     * closes the row opened by the caller.
     */
    private void printBlankEnd(String extraMsg)
    {
        out.print("<td>&nbsp;</td><td>");
        if (extraMsg.length() > 0)
            out.print(CJIO.html(extraMsg));
        else
            out.print("&nbsp;");

        out.println("</td></tr>");
    }

    /**
     * Finishes the current row with the instance's schedules. When there is a group message, that
     * message first closes the current row on its own. Every schedule after the first, and every
     * schedule when a group row was printed, starts a new row whose location columns are blank.
     */
    private void printEnd(Element nextInstance, String groupMsg)
    {
        List scheduleList = nextInstance.getChildren("schedule");

        boolean inGroup = groupMsg.length() > 0;

        if (inGroup) {
            printBlankEnd(groupMsg);
        }

        // With no schedules and no group message, the row still needs its two trailing cells.
        if (scheduleList.isEmpty() && !inGroup) {
            printBlankEnd("");
        }
        else {
            ListIterator scheduleIt = scheduleList.listIterator();
            while (scheduleIt.hasNext()) {
                Element scheduleElement = (Element)scheduleIt.next();

                if (scheduleElement != null) {
                    // previousIndex is the index of the element just returned, so this is true for
                    // every schedule except the first one when there is no group message.
                    if (scheduleIt.previousIndex() > 0 || inGroup) {
                        if (nextInstance.getAttributeValue("type").equals("group")) {
                            out.print("<td style=\"border-left-width:0;\" class=\"clear\" colspan=\""+maxNumSegments+"\">&nbsp</td>");
                        } else {
                            printSegments(maxNumSegments, "", "", "");
                        }
                    }

                    Element priorityElement = scheduleElement.getChild("priority");
                    out.print("<td>"+nbspIfNull(priorityElement)+"</td>");

                    Element descriptionElement = scheduleElement.getChild("description");
                    out.print("<td>");
                    if (descriptionElement != null && descriptionElement.getTextTrim().length() > 0)
                    {
                        out.print("<div>" + CJIO.html(descriptionElement.getText()) + "</div>");
                    }

                    String typeString = scheduleElement.getChildText("typestring");
                    if (typeString == null || typeString.length() == 0)
                    {
                        out.print(CJIO.html(resource.lookup("no_days")));
                    } 
                    else
                    {
                        out.print(CJIO.html(typeString));                           
                    }       

                    List transitionList = scheduleElement.getChildren("transition");
                    Iterator transIt = transitionList.iterator();

                    while (transIt.hasNext())
                    {
                        Element transitionElement = (Element)transIt.next();

                        out.print("<div style=\"padding-left:20px; white-space:nowrap;\">");

                        out.print(CJIO.html(transitionElement.getChildText("state"))+"&nbsp;");

                        String startTime = transitionElement.getChildText("startTime");
                        String stopTime = transitionElement.getChildText("stopTime");

                        // Transition_Details is filled only when there is a start time, and the
                        // stop time may be null.
                        if (startTime != null)
                        {
                            out.print(CJIO.html(resource.lookup("Transition_Details", new String[]{startTime, stopTime})));
                        }

                        out.print("</div>");
                    }

                    out.print("</td>");

                    out.println("</tr>");
                }
            }
        }
    }

    /**
     * Requires the constructor's document. It must not be called after close.
     */
    public void generate()
    {
        Element root = doc.getRootElement();
        List children = root.getChildren();

        // Built once here and reused for every group instance row.
        String groupPhrase = resource.lookup("Group") + ": ";

        try
        {
            maxNumSegments = getNumSegments(root);

            out.println("<table cellpadding=\"0\" cellspacing=\"0\">");
            out.println("<tr><th  style=\"border-left-width:0;\" colspan="+maxNumSegments+">"+resource.lookup("Location")+"</th><th>"+resource.lookup("Priority")+"</th><th>"+resource.lookup("Description")+"</th></tr>");

            // Text printed at each depth for the previous instance. A null entry forces that depth
            // to be printed again.
            String lastRowSegments[] = new String[maxNumSegments];
            ignoreSegments = new boolean[maxNumSegments];
            ListIterator it = children.listIterator();
            while (it.hasNext())
            {
                String groupMembership = "";
                Element nextInstance = (Element)it.next();
                List segments = nextInstance.getChild("displayPath").getChildren();
                int numCurrentSegments = segments.size();
                boolean currentLocation = (nextInstance.getChild("currentLocation") != null);

                // Group instances print a single row with "Group: name" spanning all location
                // columns, then their schedules. They never update lastRowSegments.
                if (nextInstance.getAttributeValue("type").equals("group"))
                {
                    out.print("<tr>");
                    String groupName = nextInstance.getChild("displayPath").getChild("segment").getText();
                    out.print("<td style=\"border-left-width:0;\" colspan=\""+maxNumSegments+"\">");
                    out.print(groupPhrase);
                    out.print(CJIO.html(groupName));
                    out.print("</td>");
                    printEnd(nextInstance, "");
                    continue;
                }

                for (int i=0; i<numCurrentSegments; i++)
                {
                    Element nextSegment = (Element)segments.get(i);
                    String segmentText = CJIO.html(nextSegment.getText());
                    String rowStyle = (currentLocation && i ==numCurrentSegments-1) ? "darkrow" : "";

                    // ignoreAbove is only read when i is the last segment of this path.
                    boolean ignoreAbove = nextInstance.getChild("ignoreAbove") != null;

                    // A segment matching the text printed above it at the same depth is not
                    // repeated. Only when it is the last segment, meaning the same location
                    // appears again, is a row printed, with all location columns blank.
                    if (segmentText.equals(lastRowSegments[i]))
                    {
                        if (i == numCurrentSegments-1)
                        {
                            printSegments(maxNumSegments, "", rowStyle, "");
                            printEnd(nextInstance,"");
                            if (!ignoreAbove)
                                ignoreSegments[i] = false;
                        }
                    }
                    else
                    {
                        String warningMessage = "";
                        String afterStyle = "";

                        lastRowSegments[i] = segmentText;

                        // A new segment at depth i starts a new subtree, so shading at this depth
                        // and every deeper one is cleared.
                        for (int j=i; j< maxNumSegments; j++)
                            ignoreSegments[j] = false;

                        if (i == numCurrentSegments-1)
                        {

                            // An ignoreAbove location adds a warning above its name and shades its
                            // own column. Later rows keep that shading until a new segment appears
                            // at that depth or above it.
                            if (ignoreAbove)
                            {
                                warningMessage = "<div class=\"warning\">"+resource.lookup("Schedules_Ignored_Above")+"</div>";
                                ignoreSegments[i] = true;
                                afterStyle = "iacolor";
                            }

                            groupMembership = getGroupMembershipString(nextInstance, resource);

                            String segmentContent = warningMessage + "<div>" + segmentText + "</div>";
                            printSegments(i, segmentContent, rowStyle, afterStyle);
                            printEnd(nextInstance, groupMembership);
                        } 
                        else
                        {
                            // An intermediate path segment gets a row of its own with empty
                            // priority and description cells.
                            printSegments(i, segmentText, rowStyle, "");
                            printBlankEnd("");
                        }
                    }
                }
                // Forgets the depth just below this path. For paths A/B, then A, then A/B, the
                // second B is printed again instead of being treated as a repeat.
                if (numCurrentSegments<maxNumSegments)
                    lastRowSegments[numCurrentSegments] = null;
            }
            out.println("</table>");
        } 
        catch (JDOMException e)
        {
            // An XPath failure while counting segments is reported to the user's session. Nothing
            // has been written to the table by then.
            location.getSession().getUserSession().notifyUserOfError(3042, e.getMessage());
        }
    }
}
