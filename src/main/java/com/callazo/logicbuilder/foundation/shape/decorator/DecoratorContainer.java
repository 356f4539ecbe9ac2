/*
 * Contract for objects that hold DecoratorComponent items. decoratorIterator returns a raw
 * Iterator, so callers must cast each element to DecoratorComponent.
 */
package com.callazo.logicbuilder.foundation.shape.decorator;

import java.util.Iterator;

/*
 * Defines methods used by objects that contain DecoratorComponent objects
 */
public interface DecoratorContainer {

    public void addDecoratorComponent(DecoratorComponent decoratorComponent);
    public boolean removeDecoratorComponent(DecoratorComponent decoratorComponent);
    public Iterator decoratorIterator();
    public boolean hasDecorators();
    public boolean hasDecorator(DecoratorComponent foundationDecoratorComponent);


}
