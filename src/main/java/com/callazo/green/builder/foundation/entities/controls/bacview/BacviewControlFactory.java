/*
 * Supplies the palette's control classes for Bacview views, choosing the list by the view class
 * given at construction, which defaults to BacviewView2. Instance creation and support checks
 * accept a class from either list, whatever view the factory was built for.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactoryAbstract;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;

import java.util.Arrays;
import java.util.List;

public class BacviewControlFactory extends ControlFactoryAbstract {

    /**
     * This list represents a listing of BacView2 control classes in tree order for the palette tree.
     */
    private static final List bacview2ControlsInOrder = Arrays.asList(new Class[] {
            BacviewNumberControl.class,
            BacviewMultiStateControl.class,
            BacviewAdvancedMultiStateControl.class,
            BacviewDateControl.class,
            BacviewTimeControl.class,
            Bacview2ScreenLinkControl.class });

    /**
     * Unlike the BacView2 list, this one has no advanced multi-state control and uses
     * BacviewScreenLinkControl instead of Bacview2ScreenLinkControl.
     */
    private static final List bacview1ControlsInOrder = Arrays.asList(new Class[] {
            BacviewNumberControl.class,
            BacviewMultiStateControl.class,
            BacviewDateControl.class,
            BacviewTimeControl.class,
            BacviewScreenLinkControl.class });

    private Class bacviewClassType;

    public BacviewControlFactory() {
        this(BacviewView2.class);
    }

    public BacviewControlFactory(Class<? extends BacviewView> bacviewClass) {
        // The stored class only selects which palette list getControlClasses returns.
        this.bacviewClassType = bacviewClass;
    }

    public List<Class<? extends Class>> getControlClasses() {
        // The comparison is by exact class name, so any other class, including a subclass of
        // BacviewView1, gets the BacView2 list.
        if (this.bacviewClassType.getName().equals(BacviewView1.class.getName())) {
            return bacview1ControlsInOrder;
        } else {
            return bacview2ControlsInOrder;
        }
    }

    public Control getControlInstance(Class controlClass) {
        // Only classes in one of the two lists are created. Any other class returns null without
        // reaching the superclass helper.
        if (!bacview1ControlsInOrder.contains(controlClass) && !bacview2ControlsInOrder.contains(controlClass)) {
            return null;
        }

        return getSupportedControlInstance(controlClass);
    }

    public boolean isControlSupported(Class controlClass) {
        // Both lists are passed, so a class counts as supported if it appears in either one.
        return super.isControlSupported(controlClass, new List[] { bacview1ControlsInOrder, bacview2ControlsInOrder });
    }

}
