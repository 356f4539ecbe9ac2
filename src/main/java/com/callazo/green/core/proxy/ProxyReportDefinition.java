/*
 * Carries one report definition between the /defs/reports tree and XML: its reference name,
 * display names and three optional meta-inf values, a file name and ad hoc and created flags. copy
 * registers the proxy with the context as a report component and reads the values, and paste
 * deletes and recreates the definition node and writes them back. The XML methods store the same
 * fields. An existing system report is left as it is on paste.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.IOException;

import org.jdom.Element;

public class ProxyReportDefinition extends ProxyObject {
    private String referenceName;        // technical name

    protected DisplayNames dispNames;                // list of display names by language

    private String fileName;
    private boolean isAdhoc;
    private boolean isCreated;

    public ProxyReportDefinition() {
    }

    public int getTreeType(){
        return 0;
    }

    protected void copy(CopyContextImpl context, CoreNode target) throws CopyException {
        referenceName = target.getReferenceName();
        // The proxy is registered in the context under its reference name as a REPORT component
        // before its other fields are filled.
        context.insertComponent(ComponentType.REPORT, referenceName, this);

        // names
        dispNames = DisplayNames.copy(context, target);

        try {
            // Each meta-inf value is read on its own, so a missing or mistyped child leaves only
            // that field at its default (null or false), and a missing ~meta-inf leaves all three.
            CoreNode metaInf = target.getChild("~meta-inf");
            try {
                fileName = metaInf.getChild("file_name").getValueString();
            }catch (CJException e) {
            }
            try {
                isAdhoc = ((CoreBooleanNode)metaInf.getChild("adhoc")).getValue();
            }catch (CJException e) {
            }
            try {
                isCreated = ((CoreBooleanNode)metaInf.getChild("create")).getValue();
            }catch (CJException e) {
            }
        } catch (CoreNotFoundException e) {
            // report without meta-inf
        }
    }

    protected void paste(PasteContextImpl context, CoreNode parent) throws PasteException {
        // The passed parent is replaced; definitions always go under /defs/reports of the same
        // session.
        parent = parent.getSession().getExpectedNode("/defs/reports");
        CoreNode target;
        int oldSort = -1;                 // used to place new node in same spot as old node

        // look for preexisting node. If it exists, delete it.
        if (parent.hasChild(referenceName)) {
            try {
                CoreNode old = parent.getChild(referenceName);
                // A system report under the same name ends the paste at once, so neither its node
                // nor its names or meta-inf change.
                if (isSystemReport(old)) {
                    return;  // do not mess with system reports
                }
                oldSort = old.getSort();
                old.delete();   // delete old object
            }

            catch (CoreDatabaseException e) {
                throw new PasteException(e.getMessage(), e);
            }
        }

        try {
            // The new definition is built by CoreReportNode instead of createNewChild; parsing or
            // I/O failures become a PasteException.
            target = CoreReportNode.createDefinition(referenceName, parent.getSession());
        }
        catch (CoreXmlParsingException e) {
            throw new PasteException(e.getMessage(), e);
        }
        catch (IOException e) {
            throw new PasteException(e.getMessage(), e);
        }

        // e.g. an old definition at sort 5 is replaced and the new one moved back to 5; -1 means
        // there was no old one.
        if (oldSort != -1) {                             // in this case, we want to move node up to where old node was.
            target.setSort(oldSort);
        }
        dispNames.paste(context, target);
        try {
            // each meta-inf value is optional
            CoreNode metaInf = target.getChild("~meta-inf");
            // Writes mirror copy: a value whose node is missing in the new definition is skipped
            // without error.
            try {
                metaInf.getChild("file_name").setValueString(fileName);
            }catch (CJException e) {
            }
            try {
                ((CoreBooleanNode)metaInf.getChild("adhoc")).setValue(isAdhoc);
            }catch (CJException e) {
            }
            try {
                    ((CoreBooleanNode)metaInf.getChild("create")).setValue(isCreated);
            }catch (CJException e) {
            }
        } catch (CoreNotFoundException e) {
            // report without meta-inf
        }
    }

    static final String[] xmlElementNames = new String[] {"REPORT-DEFINITION"};
    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);
        elem.setAttribute("name", referenceName);
        dispNames.toXmlElement(elem);
        JDomHelper.addChildWithText(elem, "FILE", fileName);
        JDomHelper.addChildWithText(elem, "IS-ADHOC", String.valueOf(isAdhoc));
        JDomHelper.addChildWithText(elem, "IS-CREATED", String.valueOf(isCreated));
    }

    protected void fromXmlElement(Element elem)
    throws XMLInputException {
        super.fromXmlElement(elem);
        referenceName = elem.getAttributeValue("name");
        dispNames = DisplayNames.fromXmlElement(elem);
        fileName = elem.getChildTextTrim("FILE");
        // Boolean.valueOf yields false for a missing element, the same default copy leaves.
        isAdhoc = Boolean.valueOf(elem.getChildTextTrim("IS-ADHOC"));
        isCreated = Boolean.valueOf(elem.getChildTextTrim("IS-CREATED"));
    }

    /**
     * Two proxies are equal when their reference names match, both null included; all other fields
     * are ignored.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof ProxyReportDefinition))
            return false;
        ProxyReportDefinition prd = (ProxyReportDefinition)obj;
        return referenceName==null?prd.referenceName==null:referenceName.equals(prd.referenceName);
    }

    public int hashCode() {
        return referenceName==null?0:referenceName.hashCode();
    }

    /**
     * Mount points always count as system reports; otherwise the system_report feature flag
     * decides, and any exception on the way, such as a missing node or a node that is not boolean,
     * gives false.
     */
    public static boolean isSystemReport(CoreNode reportDef) {
        try {
            if (reportDef.getIsMountPoint())
                return true;
            CoreNode sysReport = reportDef.getChild("~meta-inf").getChild("features").getChild("system_report");
            return ((CoreBooleanNode)sysReport).getValue();
        }catch (Exception e) {
            return false;
        }
    }
}
