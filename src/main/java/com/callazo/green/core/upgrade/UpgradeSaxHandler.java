/*
 * Executes an upgrade script written in XML while it is being parsed with SAX, and requires an
 * UPGRADE root element. Commands inside it act on the node at the top of the path stack kept by
 * CoreSaxHandler: they delete children, clear, add or replace attributes, print messages, or run
 * UpgradeTask classes named in the script. LOCATION-IF and PROCESS-IF push a node or null onto
 * that stack, and each node command skips its work when the top is null, so a failed condition
 * silences the whole nested block. Each start tag first checks for cancellation and reports
 * progress, and version attributes let the upgrade context skip messages and tasks.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.xml.CoreSaxHandler;
import com.callazo.green.core.xml.SAXParsingStopException;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpgradeSaxHandler extends CoreSaxHandler
{
    private static final CJTrace trace              = new CJTrace(UpgradeSaxHandler.class)  ;

    /**
     * These are the element codes that processElement and endElement switch on; initElementTypeMap
     * binds each upgrade tag name to one of them.
     */
    protected static final int UPGRADE              = 100                                   ;
    protected static final int REPORT_MSG           = 101                                   ;
    protected static final int DELETE               = 102                                   ;
    protected static final int DELETE_ATTR          = 103                                   ;
    protected static final int UPGRADE_TASK         = 104                                   ;
    protected static final int UPGRADE_ATTR         = 105                                   ;
    protected static final int LOCATION_IF          = 106                                   ;
    protected static final int ADD_ATTR             = 107                                   ;
    protected static final int PROCESS_IF           = 108                                   ;

    /**
     * Supplies the progress reporter, the cancel check, the version filter and the session used
     * for error logging.
     */
    private UpgradeContext upgradeCtx               = null                                  ;

    /**
     * constructor
     *
     * @param file              A file handle for the XML file to be parsed
     * @param ctx               Upgrade context
     */
    public UpgradeSaxHandler(File file, UpgradeContext ctx)
    {
        super(file, null, null, new HashMap<String,String>(0));
        upgradeCtx = ctx;
    }

    /**
     * Build up a list of the elements and strings from the XML file that
     * will be parsed and mapped against numeric values for faster processing.
     */
    @Override
    protected void initElementTypeMap()
    {
        // Calling super first keeps the base element names, and the upgrade names are added on
        // top. The keys are uppercase, and endElement uppercases the local name before looking it
        // up.
        super.initElementTypeMap();

        elementTypeMap.put("UPGRADE",           UPGRADE         )                           ;
        elementTypeMap.put("REPORT-MSG",        REPORT_MSG      )                           ;
        elementTypeMap.put("DELETE",            DELETE          )                           ;
        elementTypeMap.put("DELETE-ATTR",       DELETE_ATTR     )                           ;
        elementTypeMap.put("UPGRADE-TASK",      UPGRADE_TASK    )                           ;
        elementTypeMap.put("ADD-ATTR",          ADD_ATTR        )                           ;
        elementTypeMap.put("UPGRADE-ATTR",      UPGRADE_ATTR    )                           ;
        elementTypeMap.put("LOCATION-IF",       LOCATION_IF     )                           ;
        elementTypeMap.put("PROCESS-IF",        PROCESS_IF      )                           ;
    }

    /**
     * There is no DTD or schema to validate against.  Simple validation
     * that the current element type is an "UPGRADE" tag.
     *
     * @param name          the element name as a string
     * @param atts          the XML attributes associated with this element
     *
     * @return              true if it is a valid Upgrade XML document
     */
    @Override
    protected boolean validateDocument(String name, Attributes atts)
    {
        if(currentElementType  != UPGRADE)
        {
            throwFatalError("The Upgrade XML document does not begin with <UPGRADE> tag");
        }

        return(true);
    }

    /**
     * Process the upgrade elements here, otherwise call the super class.
     *
     * @param name          the element name as a string
     * @param atts          the XML attributes associated wth this element
     */
    @Override
    protected void processElement(String name, Attributes atts)
    {
        // Upgrade commands are handled here; any other code, including the base elements, goes to
        // the superclass.
        switch(currentElementType)
        {
            case UPGRADE:
                processUpgrade(atts);
                break;

            case REPORT_MSG:
                processReportMessage(atts);
                break;

            case DELETE:
                processDelete(atts);
                break;

            case DELETE_ATTR:
                processDeleteAttribute(atts);
                break;

            case ADD_ATTR:
                processAddAttribute(atts);
                break;

            case UPGRADE_ATTR:
                processUpgradeAttribute(atts);
                break;

            case UPGRADE_TASK:
                processUpgradeTask(atts);
                break;

            case LOCATION_IF:
                processLocationIf(atts);
                break;

            case PROCESS_IF:
                processProcessIf(atts);
                break;

            default:
                super.processElement(name, atts);
        }
    }

    /**
     * @param namespaceURI      the namespace of the start element
     * @param localName         a local name (if namespace processing is
     *                          being performed) otherwise, an empty string
     * @param qName             the element's qualified name
     * @param atts              the attributes defined for this element
     *
     * @throws SAXException     thrown when the upgrade has been cancelled, or by the superclass
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException
    {
        // Checked before each element, so a cancel request stops parsing at the next tag rather
        // than at the end of the file.
        if(upgradeCtx.upgradeCancelRequested())
        {
            throw(new SAXParsingStopException());
        }
        // Progress is reported once per start tag, whether or not the element is an upgrade
        // command.
        upgradeCtx.getReporter().reportProgress();

        super.startElement(namespaceURI, localName, qName, atts);
    }

    /**
     * Ends the version upgrade section at the end of an UPGRADE element; elements
     * not handled here are passed to the superclass.
     *
     * @param namespaceURI      the namespace of the start element
     * @param localName         a local name (if namespace processing is
     *                          being performed) otherwise, an empty string
     * @param qName             the element's qualified name
     *
     * @throws SAXException     see com.callazo.green.core.xml.CoreSaxHandler#endElement()
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        // Every nested start tag overwrote currentElementType, so it is recomputed from this end
        // tag's name before the switch.
        currentElementType = getElementType(localName.toUpperCase());

        switch(currentElementType)
        {
            case UPGRADE:
                // The version section is closed only when the parse has no errors and no UPGRADE
                // element to version 2.0 has cleared shouldEndSection.
                if(!hasParseErrors())
                {
                    if (shouldEndSection)
                        upgradeCtx.getReporter().endVersionUpgrade();
                }
                break;

            // These commands do all their work at the start tag, so their end tags are kept away
            // from the superclass endElement. LOCATION-IF and PROCESS-IF are not in this list, so
            // their end tags reach the superclass; each of them pushed an entry on pathStack at
            // its start tag.
            case REPORT_MSG:
            case DELETE:
            case DELETE_ATTR:
            case UPGRADE_TASK:
            case UPGRADE_ATTR:
            case ADD_ATTR:
                break;

            default:
                super.endElement(namespaceURI, localName, qName);
                break;
        }
    }

    /**
     * Starts true and is only ever set to false. After one UPGRADE element with to-version 2.0, no
     * later UPGRADE end tag in this handler calls endVersionUpgrade.
     */
    private boolean shouldEndSection = true;

    private void processUpgrade(Attributes atts)
    {
        String fromVersion  = atts.getValue("from-version");
        String toVersion    = atts.getValue("to-version");

        // If either version attribute is missing, nothing is reported at the start tag.
        if ( (fromVersion != null) && (toVersion != null) )
        {
            upgradeCtx.getReporter().beginVersionUpgrade(false, false, fromVersion, toVersion);

            // The version section is not ended for an upgrade to 2.0.
            if (toVersion.equals("2.0"))
                shouldEndSection = false;
        }
    }

    private void processReportMessage(Attributes attrs)
    {
        String msg          = attrs.getValue("message");
        String color        = attrs.getValue("color");
        String versionTag   = attrs.getValue("version");

        // A version attribute makes the message depend on the upgrade context; without one, the
        // message is always reported.
        if ( (versionTag != null) && (!upgradeCtx.shouldVersionedTaskExecute(versionTag)) )
        {
            return;
        }

        if (color == null)
        {
            upgradeCtx.getReporter().reportMessage(msg);
        }
        else
        {
            // Only red and blue are recognised, ignoring case; any other colour value, such as
            // green, falls back to black.
            Color c = Color.black;

            if (color.equalsIgnoreCase("red"))
            {
                c=Color.RED;
            }
            else if (color.equalsIgnoreCase("blue"))
            {
                c=Color.BLUE;
            }

            upgradeCtx.getReporter().reportMessage(msg, c);
        }
    }

    private void processDelete(Attributes attrs)
    {
        // A null top, such as one pushed by a failed LOCATION-IF or PROCESS-IF, skips the command,
        // and the same check starts each node command below.
        CoreNode currentNode = getTopOfPathStack()   ;

        if(currentNode == null)
        {
            return;
        }
        String refName      = attrs.getValue("reference-name");

        try
        {
            // A child that is not found makes nodeToDelete null, and then nothing is deleted.
            CoreNode nodeToDelete = currentNode.getChild(refName);

            if(trace.detail)
            {
                trace.info("Deleting node " + nodeToDelete);
            }

            if(nodeToDelete != null)
            {
                nodeToDelete.delete();
            }
        }
        catch (CoreDatabaseException e)
        {
            // A failed delete is only traced; no parse error is recorded.
            if(trace.general)
            {
                trace.error("Node could not be deleted :", e);
            }
        }
    }

    private void processDeleteAttribute(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack()   ;

        if(currentNode == null)
        {
            return;
        }

        String attrName = attrs.getValue("attribute");

        if(trace.detail)
        {
            trace.info("Deleting attribute " + attrName);
        }
        // flags is not looked up as a NodeAttribute here; it is cleared by setting the flags from
        // an empty XML value.
        if(attrName.equals("flags"))
        {
            currentNode.setFlagsFromXml("");
        }
        else
        {
            // An unknown attribute name is ignored.
            NodeAttribute attr = NodeAttribute.lookup(attrName);
            if(attr != null)
            {
                currentNode.clearAttribute(attr);
            }
        }
    }


    private void processUpgradeTask(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack();

        if(currentNode == null)
        {
            return;
        }

        String versionTag = attrs.getValue("version");

        // This is the same version filter as REPORT-MSG: a task tagged with a version the context
        // rejects is skipped.
        if ( (versionTag != null) && (!upgradeCtx.shouldVersionedTaskExecute(versionTag)) )
        {
            return;
        }

        String className = attrs.getValue("class");

        try
        {
            // The class attribute must name a class that implements UpgradeTask and has an
            // accessible no-argument constructor. A missing class or an inaccessible or absent
            // constructor lands in the catch blocks below, while a class of another type throws
            // ClassCastException, which is not caught here.
            Class classObject           = Class.forName(className);
            UpgradeTask classInstance   = (UpgradeTask)classObject.newInstance();

            // commit the current session before running the task in its own session
            session.commit();

            UpgradeUtility.blockOnBreakpoint();

            // The task works on this node's counterpart in the temporary session, and its changes
            // are committed there before that session closes.
            try (CoreDataSession tempSession = CoreDataSession.open(session))
            {
                classInstance.doWork(upgradeCtx, tempSession.getCorrespondingCoreNode(currentNode), attrs);
                tempSession.commit();
            }
            catch(CoreDatabaseException e)
            {
                // On a CoreDatabaseException from the temporary-session block, the task runs again
                // on the original node in the handler's session, with no separate commit.
                if (trace.general)
                {
                    trace.error("Unexpected exception: ", e);
                }
                classInstance.doWork(upgradeCtx, currentNode, attrs);
            }
        }
        catch(IllegalAccessException e)
        {
            String msg = "Illegal access exception: ";

            if(trace.general)
            {
                trace.error(msg, e);
            }

            // Each failure is written to the session's error log and also recorded with
            // setParseError.
            upgradeCtx.getSession().logError(0, msg + e.getMessage());
            setParseError(msg + e.getMessage());
        }
        catch(InstantiationException e)
        {
            String msg = "Instantiation Exceptionn: ";

            if(trace.general)
            {
                trace.error(msg, e);
            }

            upgradeCtx.getSession().logError(0, msg + e.getMessage());
            setParseError(msg + e.getMessage());
        }
        catch(ClassNotFoundException e)
        {
            String msg = className + " class not found: ";
            if(trace.general)
            {
                trace.error(msg, e);
            }

            upgradeCtx.getSession().logError(0, msg + e.getMessage());
            setParseError(msg + e.getMessage());
        }
    }

    private void processAddAttribute(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack();

        if(currentNode == null)
        {
            return;
        }

        String attrName = attrs.getValue("attribute");
        String value = attrs.getValue("value");

        NodeAttribute attr = NodeAttribute.lookup(attrName, true);

        // Unlike DELETE-ATTR, an unknown name here is an error: it is logged to the session and
        // recorded as a parse error.
        if(attr == null)
        {
            String msg = "Attribute " + attrName + " not found";

            if(trace.general)
            {
                trace.error(msg);
            }
            upgradeCtx.getSession().logError(0, msg);
            setParseError(msg);
            return;
        }

        // flags is always overwritten from the value, even when flags are already set. Other
        // attributes are only added when absent, so an existing value is never replaced.
        if(attrName.equals("flags"))
        {
            if(trace.detail)
            {
                trace.info("Adding flags=" + value);
            }
            currentNode.setFlagsFromXml(value);
        }
        else if(!currentNode.hasAttribute(attr))
        {
            if(trace.detail)
            {
                trace.info("Adding attribute " + attrName + "=" + value);
            }
            try
            {
                currentNode.setAttribute(attr, value);
            }
            catch(CJDataValueException e)
            {
                // A value the attribute rejects is only traced; no parse error is recorded.
                if(trace.general)
                {
                    trace.error("Updating Attribute Exception :" + e.getMessage(), e);
                }
            }
        }
        else
        {
            if(trace.detail)
            {
                trace.info("Not adding existing attribute " + attrName);
            }
        }
    }

    private void processUpgradeAttribute(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack()   ;

        if(currentNode == null)
        {
            return;
        }

        String attrName = attrs.getValue("attribute");
        if(attrName.equals("flags") && trace.general)
        {
            trace.error("Cannot upgrade flags attribute, use delete- or add-attr commands instead. ");
        }

        String oldValue = attrs.getValue("old");
        NodeAttribute curAttribute = NodeAttribute.lookup(attrName, true);
        String attrValue = currentNode.getAttribute(curAttribute);

        // Replacement happens only when the current value equals old exactly. For example, old 1
        // and new 2 turn a value of 1 into 2, but leave 10 or a missing attribute unchanged.
        if(curAttribute != null && attrValue != null && attrValue.equals(oldValue))
        {
            try
            {
                currentNode.setAttribute(curAttribute, attrs.getValue("new"));
                if(trace.detail)
                {
                    trace.info("Upgrading attribute " + attrName + " in node " + currentNode.toString());
                }
            }
            catch(CJDataValueException e)
            {
                if(trace.general)
                {
                    trace.error("Updating Attribute Exception :" + e.getMessage(), e);
                }
            }
        }
        else
        {
            if(trace.detail)
            {
                trace.info("Not upgrading attribute " + attrName + " in node " + currentNode.toString()
                        + ": old value=" + attrValue + ", was looking for old value=" + oldValue);
            }
        }
    }

    private void processLocationIf(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack();

        if(currentNode == null)
        {
            // Pushing null instead of returning keeps one stack entry per LOCATION-IF and keeps
            // the nested block skipped.
            pathStack.push(null, false);
            return;
        }

        String locationPath = attrs.getValue("location");
        CoreNode locationNode = null;

        try
        {
            // The location expression is evaluated relative to the current node; an expression
            // error leaves locationNode null.
            locationNode = currentNode.evalToNode(locationPath);

            if(trace.verbose)
            {
                trace.info("Found location " + locationNode);
            }
        }
        catch(CoreExpressionException e)
        {
            if(trace.verbose)
            {
                trace.info("Cannot find location " + locationPath + " from location " + currentNode);
            }
        }
        // push the node on the stack, even if it is null so processing continues on the null node
        pathStack.push(locationNode, false);
    }

    private void processProcessIf(Attributes attrs)
    {
        CoreNode currentNode = getTopOfPathStack();

        if(currentNode == null)
        {
            pathStack.push(null, false);
            return;
        }

        String locationPath = attrs.getValue("location");
        // Boolean.valueOf yields true only for true in any letter case, so a missing or other
        // found value means the block is processed only when the location is absent.
        boolean processIfExists = Boolean.valueOf(attrs.getValue("found"));
        CoreNode locationNode = null;

        // This is the same evaluation as LOCATION-IF; only the choice of what to push differs.
        try
        {
            locationNode = currentNode.evalToNode(locationPath);

            if(trace.verbose)
            {
                trace.info("Found location " + locationNode);
            }
        }
        catch(CoreExpressionException e)
        {
            if(trace.verbose)
            {
                trace.info("Cannot find location " + locationPath + " from location " + currentNode);
            }
        }
        // push currentNode if and only if either
        //   processIfExists and  locationNode != null
        // or
        //   !processIfExists and locationNode == null
        if((locationNode == null && !processIfExists) || (locationNode != null && processIfExists))
        {
            // Unlike LOCATION-IF, a match pushes the current node again, so nested commands act
            // where they already were, not on the located node. For example, found true with an
            // existing location keeps the current node, while found true with a missing location
            // pushes null.
            pathStack.push(currentNode, false);
        }
        else
        {
            pathStack.push(null, false);
        }
    }
}
