/*
 * Carries one fetch outcome: the table with its warnings and variables on success, or a null table
 * and the exception on failure.
 */
package com.callazo.green.web.coreaccess.valuebinders.colormap;

import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.variable.TableVariable;

import java.util.List;
import java.util.Map;

public class TableResult
{
    public Table table;
    public Exception exception;
    public List<String> warnings;
    public Map<String, TableVariable> tableVariables;
}
