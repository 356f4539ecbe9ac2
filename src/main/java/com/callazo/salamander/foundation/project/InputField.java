package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * An input of a sequence of operation or configuration text: its name, the value the user gave
 * (or the default), how the value combines with the logic property ("replace", "append",
 * "prepend"), and the GQL expressions ("microblock/PROPERTY") of the logic properties it sets.
 */
public abstract class InputField {
    /** The microblock property that holds a reference name. */
    private static final String REFERENCE_NAME_PROPERTY = "REFNAME";

    private String name;
    private String value;
    private String behavior;
    private int sizeInChars;
    /**
     * This list is never null; setExpressionList replaces it with a new list.
     */
    private List<String> expressionList = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public int getSizeInChars() {
        return sizeInChars;
    }

    public void setSizeInChars(int sizeInChars) {
        this.sizeInChars = sizeInChars;
    }

    /**
     * Empty expressions are dropped.
     */
    public void setExpressionList(List<String> expressionList) {
        // The argument's list is not kept, so later changes to it do not reach the field. A null
        // argument gives an empty list. Each expression is stored trimmed.
        this.expressionList = new ArrayList<String>();
        if (expressionList != null) {
            for (String expression : expressionList) {
                if (expression != null && expression.trim().length() > 0)
                    this.expressionList.add(expression.trim());
            }
        }
    }

    public List<String> getExpressionList() {
        return expressionList;
    }

    public boolean hasExpressions() {
        return !expressionList.isEmpty();
    }

    /**
     * @return true when one of the expressions sets a microblock's reference name, so that the
     * field must be applied after the others
     */
    public boolean doesModifyReferenceName() {
        for (String expression : expressionList) {
            // Only the part after the last '/' is compared. "ahu/sub/refname" gives "refname",
            // which matches ignoring case. An expression without a '/' is compared whole.
            int slash = expression.lastIndexOf('/');
            String property = slash < 0 ? expression : expression.substring(slash + 1);
            if (REFERENCE_NAME_PROPERTY.equalsIgnoreCase(property.trim()))
                return true;
        }
        return false;
    }
}
