/*
 * Only when the product exports credentials, creates the cVu auth file after a client change set
 * has been applied, using the operators folder of the bound configuration tree, and turns core
 * failures into handler exceptions after logging them.
 */
package com.callazo.green.web.cjx.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.MgtToolHelper;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandler;
import com.callazo.green.web.cjx.AbstractDatasourcePrePostHandlerException;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

public class CvuMgtAuthHandler extends AbstractDatasourcePrePostHandler
{
    private static final CJTrace trace = new CJTrace(CvuMgtAuthHandler.class);

    public CvuMgtAuthHandler(PrimitiveAssociator primBinder)
    {
        super(primBinder);
    }

    /**
     * Nothing is done before the changes are applied; the file is written only afterwards.
     */
    public void handlePreChanges(XmlChangeSet changeSetFromClient) throws AbstractDatasourcePrePostHandlerException
    {
    }


    public void handlePostChanges(XmlChangeSet changeSetFromClient) throws AbstractDatasourcePrePostHandlerException
    {
        if (CoreProduct.doesExportCredentials())
        {
            try
            {
                final CoreNode configNode = associator.getNode();
                // The absolute path is evaluated from the associator's node, so the helper always
                // receives the operators folder.
                final CoreNode myOperatorsFolder = configNode.evalToNode("/trees/config/operators");

                MgtToolHelper.createCvuAuthFile(myOperatorsFolder);
            }
            catch (CJException e)
            {
                trace.error("Unable to create cVu auth file:", e);
                // Wrapping the CJException lets the failure propagate through the handler's
                // declared exception type.
                throw new AbstractDatasourcePrePostHandlerException("Core exception while creating the auth.properties file", e);
            }
        }
    }

    /**
     * Applies the same credentials check, but passes the given node to the helper unchanged
     * instead of resolving the operators folder from it.
     */
    public static void checkAndCreateCvuAuthFile(final CoreNode configNode) throws CJException
    {
        if (CoreProduct.doesExportCredentials())
        {
            MgtToolHelper.createCvuAuthFile(configNode);
        }
    }
}
