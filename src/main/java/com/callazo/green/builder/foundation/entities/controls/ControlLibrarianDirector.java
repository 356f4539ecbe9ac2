/*
 * Holds one ControlFactory per view class, filled once by the constructor, and answers which
 * factory serves a view. A View is first mapped to a class by TouchViewAdapter.getRequiredClass,
 * then looked up by exact key. An unregistered class, including a subclass of a registered one,
 * therefore throws RuntimeException. The two touch-view factories come from the Spring context by
 * bean name, and the graphic and express-area factories share one ControlFactoryAssistantFactory.
 */
package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.GraphicControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ExpressAreaControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette.ControlFactoryAssistantFactory;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.config.ViewBuilderSpringContext;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.EquipmentTouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.SystemTouchViewControlFactory;

import java.util.HashMap;

public class ControlLibrarianDirector
{
    private final ViewBuilderSpringContext springContext;
    protected HashMap<Class, ControlFactory> controlLibrarians = new HashMap<Class, ControlFactory>();

    public ControlLibrarianDirector(LanguageInfo languageInfo, ViewBuilderSpringContext springContext)
    {
        // Assigned before init, which reads springContext to fetch the touch-view beans.
        this.springContext = springContext;
        init(languageInfo);
    }
    private void init(LanguageInfo languageInfo)
    {
        ControlFactoryAssistantFactory controlFactoryAssistantFactory = createControlFactoryAssistantFactory();

        // This factory and the express-area one below receive the same assistant factory instance.
        controlLibrarians.put(GraphicView.class, new GraphicControlFactory(languageInfo, controlFactoryAssistantFactory));
        // Each Bacview view version gets its own BacviewControlFactory instance, and the version-1
        // one is given BacviewView1.class.
        controlLibrarians.put(BacviewView2.class, new BacviewControlFactory());
        controlLibrarians.put(BacviewView1.class, new BacviewControlFactory(BacviewView1.class));
        controlLibrarians.put(ExpressAreaView.class, new ExpressAreaControlFactory(languageInfo, controlFactoryAssistantFactory));
        controlLibrarians.put(EquipmentTouchViewAdapter.class, springContext.getBean("EquipmentTouchViewControlFactory", EquipmentTouchViewControlFactory.class));
        controlLibrarians.put(SystemTouchViewAdapter.class, springContext.getBean("systemTouchViewControlFactory", SystemTouchViewControlFactory.class) );
    }
    private ControlFactoryAssistantFactory createControlFactoryAssistantFactory()
    {
        // Both objects are built around the instance returned by
        // ViewBuilderExtensionLord.getInstance().
        ExtensionProvidedControlFactory extensionProvidedControlFactory = new ExtensionProvidedControlFactory(ViewBuilderExtensionLord.getInstance());
        return new ControlFactoryAssistantFactory(ViewBuilderExtensionLord.getInstance(), extensionProvidedControlFactory);

    }

    public ControlFactory getControlLibrarian(View view)
    {
        Class requiredClass = TouchViewAdapter.getRequiredClass(view);

        return getControlLibrarian(requiredClass);
    }
    /**
     * Uses containsKey rather than a null check on get, so a missing key throws instead of
     * returning null.
     */
    public ControlFactory getControlLibrarian(Class viewClass)
    {
        if (controlLibrarians.containsKey(viewClass) == true)
        {
            ControlFactory controlFactory = controlLibrarians.get(viewClass);

            return controlFactory;
        }

        throw new RuntimeException("View class ( '" + viewClass.getName() + "' ) not found in ControlLibrarianDirector");
    }
    public ControlFactory[] getControlLibrarians()
    {
        // Returns a new array in HashMap order, which is unspecified. The two Bacview factories
        // are separate entries.
        ControlFactory[] controlLibrarianArray = new ControlFactory[controlLibrarians.size()];
        controlLibrarians.values().toArray(controlLibrarianArray);

        return controlLibrarianArray;
    }
}
