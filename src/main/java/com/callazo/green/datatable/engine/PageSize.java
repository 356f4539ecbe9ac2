/*
 * Page sizes for table output; the underscore makes 11X17 a legal identifier.
 */
package com.callazo.green.datatable.engine;

public enum  PageSize
{
    Letter, Legal, _11X17, A2, A3, A4;
}
