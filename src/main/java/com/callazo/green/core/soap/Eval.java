/*
 * Exposes the expression-evaluation SOAP operations, taking credentials from getUsername and
 * getPassword instead of from method parameters. Each method delegates to a BaseEval helper. Gets
 * and sets come in raw-value and display-value forms, chosen by a boolean flag, and in single and
 * array forms.
 */
package com.callazo.green.core.soap;

import java.rmi.RemoteException;

public class Eval extends BaseEval {

        /**
         * true selects the raw value, while getDisplayValue passes false for the display form.
         */
        public String getValue(String expression) throws RemoteException {
            return getValueHelper(getUsername(), getPassword(), expression, true);
        }

        public String[] getValues(String[] expressions) throws RemoteException {
            return getValuesHelper(getUsername(), getPassword(), expressions, true);
        }

        public String getDisplayValue(String expression) throws RemoteException {
            return getValueHelper(getUsername(), getPassword(), expression, false);
        }

        public String[] getDisplayValues(String[] expressions) throws RemoteException {
            return getValuesHelper(getUsername(), getPassword(), expressions, false);
        }

        /**
         * Wraps the single expression and value in one-element arrays. The last flag is true for
         * single-value calls and false for setValues, and any array the helper returns is
         * discarded here.
         */
        public void setValue(String expression, String newValue, String changeReason) throws RemoteException {
            String[] expressions = new String[1];
            expressions[0] = expression;
            String[] newValues = new String[1];
            newValues[0] = newValue;
            setValueHelper(getUsername(), getPassword(), expressions, newValues, changeReason, false, true);
        }

        public String[] setValues(String[] expressions, String[] newValues, String changeReason) throws RemoteException {
            return setValueHelper(getUsername(), getPassword(), expressions, newValues, changeReason, false, false);
        }

        /**
         * The display flag is true here, so newDisplayValue goes to the helper in its display
         * form.
         */
        public void setDisplayValue(String expression, String newDisplayValue, String changeReason) throws RemoteException {
            String[] expressions = new String[1];
            expressions[0] = expression;
            String[] newDisplayValues = new String[1];
            newDisplayValues[0] = newDisplayValue;
            setValueHelper(getUsername(), getPassword(), expressions, newDisplayValues, changeReason, true, true);
        }

        public String[] setDisplayValues(String[] expressions, String[] newValues, String changeReason) throws RemoteException {
            return setValueHelper(getUsername(), getPassword(), expressions, newValues, changeReason, true, false);
        }

        public String[] getChildren(String expression) throws RemoteException {
            return getChildrenHelper(getUsername(), getPassword(), expression);
        }

        /**
         * Uses the same helper name as getChildren, but the extra filter argument selects the
         * overload that returns GQLNode records.
         */
        public GQLNode[] getFilteredChildren(String expression, String filter) throws RemoteException {
            return getChildrenHelper(getUsername(), getPassword(), expression, filter);
        }

        public GQLNode getNamedTrendLog(String eqRefPath, String trendLogRefName) throws RemoteException {
            return getNamedTrendLogHelper(getUsername(), getPassword(), eqRefPath, trendLogRefName);
        }
    }
