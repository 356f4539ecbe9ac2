/*
 * Offers the same evaluation operations as Eval but takes the user name and password as the first
 * two parameters of each call. Only single-expression gets and sets are offered, plus getProperty,
 * and the work is delegated to BaseEval helpers.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;

import java.rmi.RemoteException;

public class EvalExpService extends BaseEval {

        public String getValue(String user, String passwd, String expression) throws RemoteException {
            return getValueHelper(user, passwd, expression, true);
        }

        public String getDisplayValue(String user, String passwd, String expression) throws RemoteException {
            return getValueHelper(user, passwd, expression, false);
        }

        /**
         * Authenticates the credentials first and discards the operator object, so a bad login
         * surfaces as RemoteException before any property is read.
         */
        public String getProperty(String user, String passwd, String propertyName) throws RemoteException {
            try {
                getOperatorObject(user, passwd);
            } catch (CJException ex) {
                throw new RemoteException(ex.getMessage());
            }
            return getPropertyHelper(propertyName);
        }

        /**
         * Builds one-element arrays for the shared set helper; the trailing true marks a
         * single-value call, the same as in Eval.setValue.
         */
        public void setValue(String user, String passwd, String expression, String newValue, String changeReason) throws RemoteException {
            String[] expressions = new String[1];
            expressions[0] = expression;
            String[] newValues = new String[1];
            newValues[0] = newValue;
            setValueHelper(user, passwd, expressions, newValues, changeReason, false, true);
        }

        public void setDisplayValue(String user, String passwd, String expression, String newDisplayValue, String changeReason) throws RemoteException {
            String[] expressions = new String[1];
            expressions[0] = expression;
            String[] newDisplayValues = new String[1];
            newDisplayValues[0] = newDisplayValue;
            setValueHelper(user, passwd, expressions, newDisplayValues, changeReason, true, true);
        }

        public String[] getChildren(String user, String passwd, String expression) throws RemoteException {
            return getChildrenHelper(user, passwd, expression);
        }

        public GQLNode[] getFilteredChildren(String user, String passwd, String expression, String filter) throws RemoteException {
            return getChildrenHelper(user, passwd, expression, filter);
        }

        public GQLNode getNamedTrendLog(String user, String passwd, String eqRefPath, String trendLogRefName) throws RemoteException {
            return getNamedTrendLogHelper(user, passwd, eqRefPath, trendLogRefName);
        }
    }
