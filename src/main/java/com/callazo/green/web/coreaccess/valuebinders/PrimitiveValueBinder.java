package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.pagebuilders.CJDuplicateInstanceException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

/**
 * Reads, validates and writes one attribute of a core node, with extra handling for the node's
 * value and its reference name. For the value attribute, getValue may refresh the node from a live
 * field or trend session before reading; other attributes are read directly. Reference names are
 * checked for syntax and for uniqueness among siblings, and every other attribute goes through the
 * node's own validate. The product property ui.disable_mismatchdelay, together with the node's
 * uploaded and downloaded flags, decides whether the value counts as uploadable or downloadable,
 * and that decision gates reads, refreshes and the busy check.
 */
public class PrimitiveValueBinder extends ValueBinder implements FieldBinder
{
    private static final CJTrace trace = new CJTrace(PrimitiveValueBinder.class);

    public void setValue(Association assoc, String value)
    {
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        NodeAttribute attribute = coreAssoc.getAttribute();
        CoreNode node = coreAssoc.getNode();
        try
        {
            // The reference name is split out because it needs the sibling uniqueness check, which
            // node.validate does not perform.
            if (attribute == CoreNode.REFERENCE_NAME) {
                validateAndSetReferenceName(coreAssoc, value);
            } else{
                validateAndSet(node, attribute, value);
            }
        }
        catch (CJDataValueException e)
        {
            // A rejected write is only logged, and the caller gets no error; validate is the
            // method that reports problems back.
            trace.error("Attribute named " + coreAssoc.getAttribute().getKey() + " value not set for node at " + coreAssoc.getNode().getPath());
        }
    }

    protected void validateAndSet(CoreNode node, NodeAttribute attribute, String value) throws CJDataValueException {
        // A null value skips validation but is still passed to setAttribute.
        if (value != null)
            node.validate(attribute, value);
        node.setAttribute(attribute, value);
    }

    public String getValue(Association assoc)
            throws CoreExpressionException
    {
        String value = null;
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        try
        {
            // Only the value attribute that isUploadable accepts is read from the live node; every
            // other attribute is read as a stored attribute.
            if( isUploadable(coreAssoc) )
            {
                CoreNode node = coreAssoc.getNode();
                try
                {
                    // The node is refreshed with flags 0 only when a field or trend session
                    // exists; without one, the cached value string is returned.
                    if (node.getSession().hasFieldDataSession()  || node.getSession().hasTrendDataSession())
                    {
                        //only make it fresh if there is a DataSession to make it fresh with
                        node.makeFresh(0);                                      // first, always take the current actual value
                        // After a refresh, a value the node does not know leaves the result null.
                        if (node.isKnown())
                        {
                            value = node.getValueString();
                        }
                    }
                    else
                    {
                        value = node.getValueString();
                    }
                }
                catch (CJException e)
                {
                    // Any failure to refresh leaves the result null, which may then be turned into
                    // an empty string by the check below.
                    value = null;				// couldn't 'make fresh'
                }
                // data type 8 that has not been uploaded yet
                if (value == null && !node.getIsUploaded() && DataType.getDataType(node.getNodeType()) == 8)
                    value = "";//return an empty string when upload value has not been uploaded.
            }
            else
                value = coreAssoc.getNode().getAttribute(coreAssoc.getAttribute());
        }
        catch (CoreNodeDeletedException e)
        {
            value = null; //if we get a delete exception, let the value return as null which will be easier for callers to deal w/
            if(trace.verbose)
                trace.info("Attempted to retrieve value on deleted node, setting value to null.  Message: " + e.getMessage());
        }
        return value;
    }


    @SuppressWarnings({ "RedundantThrows" })
	public ValidationDetails validate(Association assoc, String value)
    {
        CoreAssociation coreAssoc = (CoreAssociation)assoc;
        NodeAttribute attribute = coreAssoc.getAttribute();
        CoreNode node = coreAssoc.getNode();
        // A sibling clash reports error 3065, and any other rejected name reports 3044; both pass
        // the name as the message argument.
        if (attribute == CoreNode.REFERENCE_NAME) {
            try {
                validateReferenceName(coreAssoc, value);
            } catch(CJDuplicateInstanceException de) {
                return new ValidationDetails(3065, new String[] {value});
            } catch (CJDataValueException e) {
                return new ValidationDetails(3044, new String[] {value});
            }
        } else {
            if (value != null) {
                try {
                    node.validate(attribute, value);
                } catch (CJDataValueException e) {
                    // For other attributes, the node's own exception message is returned, keyed by
                    // the association id.
                    return new ValidationDetails(assoc.getId(), value, e.getMessage());
                }
            }
        }
        return ValidationDetails.VALID;
    }
    
    protected void validateAndSetReferenceName(CoreAssociation assoc, String value) throws CJDataValueException {
        // The comparison ignores case, so renaming "Fan" to "FAN" counts as no change and nothing
        // is validated or written.
        if (!assoc.getNode().getReferenceName().equalsIgnoreCase(value)) {
            /* If validation fails, an exception is thrown. If it is successful, reference names don't match */
            validateReferenceName(assoc, value);
            assoc.getNode().setReferenceName(value);
        }
    }

    @SuppressWarnings({ "RedundantThrows" })
    protected void validateReferenceName(CoreAssociation assoc, String value) throws CJDataValueException {
        RefName.validate(value);
        // The siblings are the parent's children. The node itself is skipped by dbid, so keeping
        // its own name is not a clash. This match is case-sensitive, unlike the change test in
        // validateAndSetReferenceName.
        for(CoreNode child : assoc.getNode().getParent().getChildren()) {
            if (child.getReferenceName().equals(value) && child.getDbid() != assoc.getNode().getDbid()) {
                throw new CJDuplicateInstanceException("duplicate reference name: " + value);
            }
        }
    }

    /**
     * Will try to "make fresh" if uploadable or downloadable
     * @param coreAssoc
     * @param flags
     * @param timeToWait
     * @throws CJException if the node could not be made fresh
     */
    public void refreshFieldValue(CoreAssociation coreAssoc, int flags, long timeToWait) throws CJException
    {
        // Nothing is refreshed unless the bound attribute is the value and it passes the
        // uploadable or downloadable test.
        if (isUploadable(coreAssoc) || isDownloadable(coreAssoc))
        {
            coreAssoc.getNode().makeFresh(flags, timeToWait);
        }
    }

    public boolean isFieldValueReadyForChange(CoreAssociation coreAssoc)
    {
        boolean busy;
        try
        {
            // Anything that is not downloadable is always ready for change.
            if (!isDownloadable(coreAssoc))
            {
                return true;
            }

            CoreNode node = coreAssoc.getNode();
            FieldDataSession fds = node.getSession().getFieldDataSession();
            // With no field data session, or before ConnectionManager is initialised, there is
            // nothing to wait on, so the value is reported ready.
            if (fds == null || !ConnectionManager.isInitialized()) return true;
            // If this precheck throws a CJException, the catch below also reports the value as
            // ready.
            fds.freshnessPrecheck(node);

            NetworkStatus status = new NetworkStatus();
            // The node's equipment is cast to CoreEquipmentNode and checked for an upload or
            // download in progress.
            CoreEquipmentNode eq = (CoreEquipmentNode)node.findMyEquipment();
            busy = status.isEquipmentAffected(eq);
            if (busy && trace.detail)
                trace.info("Equipment for " + node.getPath() + " is busy uploading or downloading");
        }
        catch (CJException e)
        {
            return true; /* all-is-ready-to-change */
        }
        // Ready means the equipment is not busy uploading or downloading.
        return !busy; /* ready for change */
    }

    private boolean isDelayMismatchCheck()
    {
        String disableMismatchDelay = CJProduct.getProperty("ui.disable_mismatchdelay");
        // The delay stays on unless the property is exactly "true"; a missing property or "TRUE"
        // leaves it enabled.
        boolean delay = !"true".equals(disableMismatchDelay);
        if (trace.detail)
            trace.info("Delayed mismatch check = " + delay);
        return delay;
    }

    private boolean isUploadable(CoreAssociation coreAssoc)
    {
        // With the delay on, the value counts as uploadable only after the node has been uploaded;
        // with it off, any value attribute counts.
        if (isDelayMismatchCheck())
            return (coreAssoc.getAttribute() == CoreNode.VALUE && coreAssoc.getNode().getIsUploaded());
        else
            return (coreAssoc.getAttribute() == CoreNode.VALUE);
    }

    private boolean isDownloadable(CoreAssociation coreAssoc)
    {
        // Downloadable also requires the delay to be on, so turning the delay off turns off
        // refreshes of downloaded values and the busy check.
        return (isDelayMismatchCheck() && coreAssoc.getAttribute() == CoreNode.VALUE && coreAssoc.getNode().getIsDownloaded());
    }
}
