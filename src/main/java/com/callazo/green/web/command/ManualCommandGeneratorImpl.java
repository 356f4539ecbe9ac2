/*
 * Singleton factory that turns a command class into a fresh command instance and exposes the fixed
 * data-tree path where command definitions live.
 */
package com.callazo.green.web.command;

public class ManualCommandGeneratorImpl implements AbstractCommandGenerator {

    private static final ManualCommandGeneratorImpl instance = new ManualCommandGeneratorImpl();

    private ManualCommandGeneratorImpl() {}

    public static ManualCommandGeneratorImpl getInstance() {
        return instance;
    }

    /**
     * Returns null unless cmdClass is a Class whose no-argument instantiation yields an
     * AbstractCommand; IllegalAccessException and InstantiationException also give null instead of
     * propagating.
     */
    public AbstractCommand generate(Object cmdClass) {
        AbstractCommand retVal = null;
        if(cmdClass == null) return retVal;
        if(cmdClass instanceof Class) {
            try {
                Object retInstance = ((Class)cmdClass).newInstance();
                if(retInstance instanceof AbstractCommand)
                    retVal = (AbstractCommand) retInstance;
                else
                    retVal = null;
            }
            catch(IllegalAccessException excp) { retVal = null; }
            catch(InstantiationException excp) { retVal = null; }
        }
        return retVal;
    }

    /**
     * Always returns the constant "defs/ui/commands".
     */
    public final String getCommandNodePath() {
        return  commandNodePath;
    }

    /// IMPLEMENTATION FIELDS /////////////////////////////////////////////////////////////////////

    private static final String commandNodePath = "defs/ui/commands";
}
