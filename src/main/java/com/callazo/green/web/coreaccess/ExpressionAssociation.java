/*
 * Describes a read-only single-valued association whose content is an expression and which carries
 * a set of dependant ids. Its value binder returns null on read and discards writes.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.Set;

public class ExpressionAssociation extends SingleValuedAssociation {
    /**
     * Holds no state, so a single instance is shared by every ExpressionAssociation.
     */
    private static ValueBinder NOTHING_BINDER = new ValueBinder() {
        @Override
        public String getValue(Association assoc) throws CoreExpressionException {
            return null;
        }

        @Override
        public void setValue(Association assoc, String value) throws CJException {
        }
    };

    private Set<String> dependants;


    public ExpressionAssociation(String id, String expression, Set<String> dependants) {
        super(id, null);
        setId(id);
        setValueType((short) 0);
        setExpression(expression);
        setReadOnly();
        setValueBinder(NOTHING_BINDER);
        // Keeps the caller's set itself, so later changes to that set show through getDependants.
        this.dependants = dependants;
    }

    public Set<String> getDependants() {
        return dependants;
    }
}
