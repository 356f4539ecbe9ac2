package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventFieldCode;
import com.callazo.green.directaccess.LocationExpressionParser;

/**
 * Class implementing EventFieldCode.ExpressionResolver, so it can evaluate expressions.
 */
public class EventExpressionParser implements EventFieldCode.ExpressionResolver {
    /**
     * Implementation of EventFieldCode.ExpressionResolver.getSourceExpression() method.
     * @param node  Core Node
     * @param expression string representation of the expression
     * @return string value for the expression in the context of given Core Node
     * @throws CoreExpressionException if the expression cannot be parsed or uses an alternate location
     */
    @Override
    public String getSourceExpression(CoreNode node, String expression) throws CoreExpressionException {
        // The expression is parsed inside a read action on the root connection; failures are
        // rethrown as CoreExpressionException carrying only the message.
        SystemConnection systemConnection = DirectAccess.getDirectAccess().getRootSystemConnection();
        LocationExpressionParser.LocExpInfo locExpInfo = new LocationExpressionParser.LocExpInfo();

        try {
            systemConnection.runReadAction(systemAccess -> {
                SemanticsLocationExpressionParser locationExpressionParser = new SemanticsLocationExpressionParser(systemAccess, node, expression);
                locationExpressionParser.parse(locExpInfo);
            });
        } catch (SystemException | ActionExecutionException e) {
            throw new CoreExpressionException(e.getMessage());
        }

        // With an alternate location only a constant value can be returned; anything else is
        // rejected.
        if (locExpInfo.altLocation != null) {
            if (locExpInfo.constantValue != null) {
                return locExpInfo.constantValue;
            } else {
                throw new CoreExpressionException("Alternate location not supported");
            }
        }

        BaseNode.BaseExpInfo baseExpInfo = locExpInfo.expInfo;
        // The cast assumes the parser always fills expInfo with a CoreNode.ExpInfo; another
        // subtype throws ClassCastException.
        CoreNode.ExpInfo expInfo = (CoreNode.ExpInfo) baseExpInfo;

        // Order matters: an attribute wins over a method, and only with neither is the node value
        // read.
        if (expInfo.attribute != null) {
            return expInfo.node.getAttribute(expInfo.attribute, LanguageManager.getSystemLocale());
        }

        if (expInfo.method != null) {
            return expInfo.node.getMethod(expInfo.method);
        }

        return uploadValueString(expInfo.node);
    }

    /**
     * Return node value as a string trying to make node fresh before looking at the data.
     */
    private static String uploadValueString(CoreNode node) {
        // Uploaded nodes are read through a separate session, which is always closed in finally
        // even when refreshing fails.
        CoreDataSession uploadSession = null;
        try {
            if (node.getIsUploaded()) {
                CoreDataSession nodeCoreDataSession = node.getSession();
                uploadSession = CoreDataSession.open(nodeCoreDataSession.getUserSession(), 8);
                node = uploadSession.getCorrespondingCoreNode(node);
            }
            try {
                // A failed refresh or a database error returns "?" rather than a stale or missing
                // value.
                node.makeFresh(1);
            } catch (CJException ex) {
                // ignore - we don't bother to do anything with this exception
                return "?";
            }
            return node.getValueString();
        } catch (CoreDatabaseException ex) {
            // on a database error, return question mark
            return "?";
        } finally {
            if (uploadSession != null) {
                uploadSession.close();
            }
        }
    }
}
