package com.callazo.green.addonsupport.access.impl.navigation;

/**
 * Microblock Component Mapping - This class was implemented to provide access to MicroBlock Components in a base way
 * even though their parent actually has a different core expression in Core.
 */
public class MBCMapping {
    private String componentName;
    private String coreExpression;

    /**
     * coreExpression is evaluated relative to the microblock node; componentName is the name
     * callers ask for.
     */
    public MBCMapping(String componentName, String coreExpression){
        this.componentName = componentName;
        this.coreExpression = coreExpression;
    }
    /**
     * if this mapping's name is the CoreExpression
     */
    public MBCMapping(String componentName){
        // The component's name doubles as the expression, which selects a child of that name.
        this(componentName, componentName);
    }

    public String getComponentName() {
        return componentName;
    }

    public String getCoreExpression() {
        return coreExpression;
    }
}
