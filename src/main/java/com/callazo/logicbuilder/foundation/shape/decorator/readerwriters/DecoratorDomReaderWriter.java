/*
 * Defines one decorator type's persistence: read builds a decorator from its element, and write
 * appends that decorator's element to a parent.
 */
package com.callazo.logicbuilder.foundation.shape.decorator.readerwriters;

import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;

import org.jdom.Element;

public interface DecoratorDomReaderWriter {
    public DecoratorComponent read(Element decoratorElement);
    public void write(DecoratorComponent decorator, Element parentElement);
}
