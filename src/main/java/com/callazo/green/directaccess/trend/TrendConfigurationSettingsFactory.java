package com.callazo.green.directaccess.trend;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

public abstract class TrendConfigurationSettingsFactory {
    /**
     * Filled lazily from the application context and then reused for every later call.
     */
    private static ITrendConfigurationSettingsFactory impl;

    /**
     * Synchronized so that concurrent first callers do not race on the unguarded static field;
     * once set, the bean is never looked up again.
     */
    private static synchronized ITrendConfigurationSettingsFactory getImpl() {
        if (impl == null) {
            impl = ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), ITrendConfigurationSettingsFactory.class);
        }
        return impl;
    }

    /**
     * This method is used to retrieve the settings for a specific trend graph, given that graph's
     * path name.
     * <p>For example, given the path
     * "Drinks Schedule_TL_01.AV_1", you could obtain the TrendConfigurationSettings easily, using the
     * following code (within UserAccess mode):
     * <pre>
     *                 String myPath = "Drinks Schedule_TL_01.AV_1";
     *                 TrendConfigurationSettings settings = TrendConfigurationSettingsFactory.getFromGQLPath(systemAccess, myPath);
     *          </pre>
     *
     * @param systemAccess  The systemAccess variable from the UserAccess command
     * @param graphPathName The name of the graph, in the format: "Drinks Schedule_TL_01.AV_1"
     * @return The TrendConfigurationSettings object if found.
     */
    public static TrendConfigurationSettings getFromGQLPath(SystemAccess systemAccess, String graphPathName) {
        // Every call delegates to the shared implementation, whose contract allows an
        // IllegalArgumentException to reach the caller.
        return getImpl().getFromGQLPath(systemAccess, graphPathName);
    }

    public interface ITrendConfigurationSettingsFactory {

        TrendConfigurationSettings getFromGQLPath(SystemAccess systemAccess, String name) throws IllegalArgumentException;
    }
}
