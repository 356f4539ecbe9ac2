package com.callazo.green.core.main;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The product as the server sees it: everything of {@link CJProduct} (licence, names, features)
 * plus the features only the server asks about (reporting actions, reports, SOAP, ...), the
 * feature limits, and the folders of the running system.
 */
public class CoreProduct extends CJProduct
{
    /** Feature methods of this class, looked up by name for {@link #hasFeature(String)}. */
    private static final Map<String, Method> coreFeatureMap = new ConcurrentHashMap<String, Method>();

    protected CoreProduct() {}

    /**
     * Same as {@link CJProduct#hasFeature(String)}, but the name may also be one of the feature
     * methods added here (e.g. "doesSoap").
     */
    public static boolean hasFeature(String name) throws CJParameterException {
        try {
            // Cache of lookups. Two threads may both look up a new name, which only stores the
            // same Method twice.
            Method method = coreFeatureMap.get(name);
            if (method == null) {
                // getMethod finds public methods without parameters, declared here or inherited
                // from CJProduct, so any such name is accepted.
                method = CoreProduct.class.getMethod(name);
                coreFeatureMap.put(name, method);
            }
            // Invoked with no target, so only static methods work; an instance method fails with
            // NullPointerException and is reported as wrong type.
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (NoSuchMethodException e) {
            throw new CJParameterException("Unknown feature requested, '"+name+"'");
        } catch (IllegalAccessException e) {
            throw new CJParameterException("Bad feature requested (security problem), '"+name+"'");
        } catch (InvocationTargetException | ClassCastException | NullPointerException e) {
            // Also covers a void or null result (NullPointerException on unboxing), a non-Boolean
            // result, an exception thrown by the feature method, and a null name, which
            // ConcurrentHashMap.get rejects.
            throw new CJParameterException("Bad feature requested (wrong type), '"+name+"'");
        }
    }

    /**
     * Developer mode for a user: the session's own developer flag (set by the support
     * challenge) or a developer licence. Without a session only the licence counts.
     */
    public static boolean isDeveloper(UserSession user) {
        // The no-argument isDeveloper is the licence check.
        return user != null ? user.isDeveloper() : isDeveloper();
    }

    /** Whether this is a released distribution (the signed product properties say so). */
    public static boolean isReleased() { return getSecuredProperty("product.released", "false").equals("true"); }

    public static boolean doesAdvPassword() { return Feature.AdvPassword.isSupported(); }

    public static boolean doesAnyRAs() { return Feature.AnyRAs.isSupported(); }

    public static boolean doesCustomReporting() { return Feature.CustomReporting.isSupported(); }

    public static boolean doesDatabaseAudit() { return Feature.DatabaseAudit.isSupported(); }

    public static boolean doesDelayedActions() { return Feature.DelayedActions.isSupported(); }

    public static boolean doesReportEditing() { return Feature.EditReports.isSupported(); }

    public static boolean doesScheduledActions() { return Feature.ScheduledActions.isSupported(); }

    public static boolean doesScheduledReports() { return Feature.ScheduledReports.isSupported(); }

    public static boolean doesSecurityDomains() { return Feature.SecurityDomains.isSupported(); }

    public static boolean doesShowTrendCountWarning() { return Feature.ShowTrendCountWarning.isSupported(); }

    public static boolean doesSignedReports() { return Feature.SignedReports.isSupported(); }

    public static boolean doesSimpleNetTree() { return Feature.SimpleNetTree.isSupported(); }

    public static boolean doesSoap() { return Feature.Soap.isSupported(); }

    // Reporting actions; each also needs reporting actions at all.

    public static boolean doesAlphaPagerRA() { return doesAnyRAs() && Feature.AlphaPagerRA.isSupported(); }

    /**
     * A licence feature alone does not enable a reporting action; when doesAnyRAs is false, all of
     * these are false.
     */
    public static boolean doesDatabaseWriteRA() { return doesAnyRAs() && Feature.DatabaseWriteRA.isSupported(); }

    public static boolean doesEmailRA() { return doesAnyRAs() && Feature.EmailRA.isSupported(); }

    public static boolean doesFileWriteRA() { return doesAnyRAs() && Feature.FileWriteRA.isSupported(); }

    public static boolean doesPopupRA() { return doesAnyRAs() && Feature.PopupRA.isSupported(); }

    public static boolean doesPrintRA() { return doesAnyRAs() && Feature.PrintRA.isSupported(); }

    public static boolean doesPropServRA() { return doesAnyRAs() && Feature.PropServRA.isSupported(); }

    public static boolean doesRunProgramRA() { return doesAnyRAs() && Feature.RunProgramRA.isSupported(); }

    public static boolean doesSnmpRA() { return doesAnyRAs() && Feature.SnmpRA.isSupported(); }

    public static boolean doesWebServiceRA() { return doesAnyRAs() && Feature.WebServiceRA.isSupported(); }

    public static boolean doesWritePropertyRA() { return doesAnyRAs() && Feature.WritePropertyRA.isSupported(); }

    // Limits; a negative value means no limit.

    public static int getMaxAlarmsCount() { return Feature.MaxAlarmsCount.intValue(); }

    public static int getMaxAuditDays() { return Feature.MaxAuditDays.intValue(); }

    public static int getMaxTrendDays() { return Feature.MaxTrendDays.intValue(); }

    // Folders of the running system.

    public static File getSystemDir() { return Core.getSystemDirectory(); }

    /**
     * Built from Core.getSystemDirectory on every call and never cached here.
     */
    public static File getSystemProgramsDir() { return new File(getSystemDir(), CoreDatabaseServer.DIR_PROGRAMS); }

    public static File getSystemDriversDir() { return new File(getSystemDir(), CoreDatabaseServer.DIR_DRIVERS); }

    /** The graphics views (views/graphics), beside the BACview and touchscreen views. */
    public static File getSystemViewsDir() { return new File(getSystemViewsRoot(), CoreDatabaseServer.DIR_GRAPHICS); }

    public static File getSystemBacviewsDir() { return new File(getSystemViewsRoot(), CoreDatabaseServer.DIR_BACVIEWS); }

    public static File getSystemTouchviewsDir() { return new File(getSystemViewsRoot(), CoreDatabaseServer.DIR_TOUCHVIEWS); }

    /**
     * Common parent of the graphics, BACview and touchscreen view folders.
     */
    private static File getSystemViewsRoot() { return new File(getSystemDir(), CoreDatabaseServer.DIR_VIEWS); }
}
