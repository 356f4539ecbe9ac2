/*
 * Checks that the boolean given to getMicroblockProperty chooses which expression the name is
 * matched against: true matches the compiled form, false the pure form. The property is a proxy
 * that answers getPureGQL with "gain" and every other method with "~gain". So "~gain" with true
 * and "gain" with false both find it, while "gain" with true finds nothing.
 */
package com.callazo.logicbuilder.foundation.microblock.code;

import com.callazo.logicbuilder.foundation.microblock.code.properties.MicroblockProperty;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A coded definition's property is found by its compiled or by its pure expression, as asked.
 */
class CodedMicroblockDefinitionInstanceTest
{
    @Test
    void propertyIsFoundByTheAskedExpression()
    {
        MicroblockProperty property = (MicroblockProperty) Proxy.newProxyInstance(MicroblockProperty.class.getClassLoader(),
                new Class<?>[]{MicroblockProperty.class}, (proxy, method, args) -> method.getName().equals("getPureGQL") ? "gain" : "~gain");
        CodedMicroblockDefinitionInstance definition = new CodedMicroblockDefinitionInstance();
        definition.addMicroblockProperty(property);
        assertSame(property, definition.getMicroblockProperty("~gain", true));
        assertSame(property, definition.getMicroblockProperty("gain", false));
        assertNull(definition.getMicroblockProperty("gain", true));
    }
}
