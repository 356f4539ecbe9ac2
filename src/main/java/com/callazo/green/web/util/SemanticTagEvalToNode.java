/*
 * Resolves a location expression to a core node relative to a root node. Plain paths go straight
 * to the root's own evaluation. Any expression containing '@' is parsed by a semantics-aware
 * parser inside a read action on the operator's system connection, and the parsed node is mapped
 * back to its core node.
 */
package com.callazo.green.web.util;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.aspect.impl.DirectAccessImpl;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.directaccess.LocationExpressionParser;
import com.callazo.green.semantics.SemanticsLocationExpressionParser;

public class SemanticTagEvalToNode {
    public static CoreNode evalToNodeWithTags(final CoreNode root, final String exp) throws CoreExpressionException {
        if (!exp.contains("@")) return root.evalToNode(exp);  //simple path exp handled by Core
        try { //this exp contains tags, parse it in a read action on the system connection
            DirectAccessImpl da = (DirectAccessImpl) DirectAccess.getDirectAccess();
            SystemConnection conn = da.getUserSystemConnection(root.getSession().getOperator());
                // Declared outside the lambda and final so the read action can fill it through
                // parse; its node is read only after runReadAction returns.
                final LocationExpressionParser.LocExpInfo locExpInfo = new LocationExpressionParser.LocExpInfo();
                conn.runReadAction((ReadActionResult) systemAccess -> {
                    LocationExpressionParser locationExpressionParser = new SemanticsLocationExpressionParser(systemAccess, root, exp);
                    return locationExpressionParser.parse(locExpInfo);
                });

            if (locExpInfo.expInfo.node == null) {
                throw new CoreExpressionException("'"+exp+"' does not eval to a node");
            } else {
                return root.getSession().getCorrespondingCoreNode(locExpInfo.expInfo.node);
            }
        } catch (CoreExpressionException e) {
            throw e;
        } catch (Exception e) {
            // Exceptions from the read action that wrap a CoreExpressionException are unwrapped so
            // callers see the original error; any other exception is rethrown as a
            // CoreExpressionException carrying its cause.
            if (e.getCause() instanceof CoreExpressionException) {
                throw (CoreExpressionException) e.getCause();
            } else {
                throw new CoreExpressionException("unexpected ActionExecutionException", e.getCause());
            }
        }
    }
}
