/*
 * Contract for an association whose value is a set definition. It tracks the associations that use
 * it (getWhoUses/addWhoUses) and exposes its SetDefinitionValueBinder, value setter, expression
 * setter and initialization state.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;

import java.util.Map;

public interface SetDefinitionAssociation
{
    Map getWhoUses();

    void addWhoUses(Association whoUses);


    SetDefinitionValueBinder getSetDefinitionValueBinder();

    void close();

    void setValue(String value) throws CJDataValueFormatException;

    void setExpression(String expression);

    boolean isInitialized();
}
