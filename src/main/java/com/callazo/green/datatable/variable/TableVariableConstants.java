/*
 * Fixed reference names for two reserved variables, each wrapped in double underscores.
 */
package com.callazo.green.datatable.variable;

public class TableVariableConstants {
    public static final String PREVIEW_MODE_VARIABLE_NAME = "__previewMode__";
    public static final String GQL_PATHS_VARIABLE_NAME = "__gqlPaths__";
}
