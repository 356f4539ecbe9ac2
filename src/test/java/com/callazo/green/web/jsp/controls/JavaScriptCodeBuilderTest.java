/*
 * A stub binder always returns "0010" for a primitive named flow, and the builder's script output
 * must show it as the number 10.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import org.junit.jupiter.api.Test;

import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A number primitive written to the page: its value is a script number literal of the same value.
 */
class JavaScriptCodeBuilderTest
{
    @Test
    void numberStoredWithLeadingZerosKeepsItsValue() throws Exception
    {
        SingleValuedAssociation number = new SingleValuedAssociation("flow", new ValueBinder() {
            public void setValue(Association assoc, String newValue) {}
            public String getValue(Association assoc) { return "0010"; }
        });
        // Called before the builder writes, so the association takes the stub's "0010".
        number.getLatestValue();
        StringWriter script = new StringWriter();
        new JavaScriptCodeBuilder(script).appendPrimitiveNumber(number);
        // The leading zeros are dropped: "0010" must be written as 10.
        assertTrue(script.toString().contains("\"flow\", false, 10, "), script.toString());
    }
}
