/*
 * Adapts a UserSession to the editor platform's UserContext, so locale, location token,
 * localization settings and feature checks all come from that session. Localization settings are
 * built once in each constructor from the session's numeric time and date format codes.
 * getPlatformContext returns a new anonymous object on each call, but its product type lookup
 * writes into this instance's productTypeCache. That lets the device-definition lookup, and the
 * GCP lookup it falls back to, run only until a value is stored. Later calls return the stored
 * value.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.ui.UserSession;
import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.PlatformContext;
import com.callazo.purple.editor.platform.api.UserContext;
import com.callazo.purple.editor.platform.api.localization.DateDisplayOrder;
import com.callazo.purple.editor.platform.api.localization.LocalizationSettings;
import com.callazo.purple.editor.platform.api.localization.TimeDisplayType;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public class WbsUserContext implements UserContext {
    private static final CJTrace trace = new CJTrace(WbsUserContext.class);
    
    /**
     * Feature names matched directly by isSupportedFeature; any other name is treated as a
     * privilege member name.
     */
    private static final String FEATURE_DEVELOPER = "developer";
    private static final String FEATURE_ACCEPT_CANCEL = "accept_cancel";
    private static final String FEATURE_MULTIPLE_INSTANCES = "multiple_instances";
    /**
     * Sentinel compared with != by reference in getProductType, so only this exact constant marks
     * the cache as not yet filled.
     */
    private static final String EMPTY_CACHE = "EMPTY_CACHE";
    private UserSession wbs;

    private CoreNode driverNode;

    private LocalizationSettings localizationSettings;
    private String productTypeCache = EMPTY_CACHE;

    @SuppressWarnings("UnusedParameters")
    public WbsUserContext(final UserSession wbs, final Map<String, String> settings) {
        this.wbs = wbs;
        localizationSettings = new WbsLocalizationSettings(this.wbs);
    }

    /**
     * Gets the user session from the node's own session, then builds localization settings from it
     * the same way as the other constructor.
     */
    public WbsUserContext(final CoreNode driverNode, final Map<String, String> settings) {
        this.wbs = driverNode.getSession().getUserSession();
        localizationSettings = new WbsLocalizationSettings(this.wbs);
    }

    @Override
    public Locale getLocale() {
        return this.wbs.getOperator().getUserLocale();
    }

    @Override
    public LocalizationSettings getLocalizationSettings() {
        return localizationSettings;
    }

    @Override
    public String getLocationToken() {
        // The session id as a decimal string; DriverPageContextImpl appends this value to page
        // URLs as the wbs query parameter.
        return String.valueOf(this.wbs.getId());
    }

    public UserSession getUserSession() {
        return wbs;
    }

    @Override
    public PlatformContext getPlatformContext() {
        
        // A fresh object is created per call, but every such object reads and fills the same
        // productTypeCache of the enclosing instance.
        return new PlatformContext() {

            @Override
            public boolean isLocal() {
                return false;
            }

            @Override
            public int getProductId() {
                // Non-numeric product types map to 0, and so does the "0" fallback;
                // Integer.parseInt also throws NumberFormatException for null, giving 0.
                try {
                    return Integer.parseInt(getProductType());
                } catch(NumberFormatException e) {
                    return 0;
                }
            }

            @Override
            public String getProductType() {

                // After the first lookup stores any result, including "0" from the fallback, later
                // calls skip both lookups.
                if (productTypeCache != EMPTY_CACHE) {
                    return productTypeCache;
                }

                try {
                    productTypeCache = getProductTypeFromDeviceDefinition();
                    return productTypeCache;
                } catch (ProductTypeException e) {
                    // If this fails then it is a user defined GCP
                    productTypeCache = getProductTypeForUserDefined();
                    return productTypeCache;
                }
            }

            @Override
            public String getSerialNumber() {
                // The serial number is read from the parent of the current location; any exception
                // on the way, such as a missing location or parent, yields "".
                try {
                    CoreNode driverNode = wbs.getCurrentLocation();
                    return driverNode.getParent().getAttribute(CoreNode.SERIAL_NUMBER, "");
                } catch(Exception e) {
                    return "";
                }
            }

            /**
             * Reads the vendor-theme.css file from resources
             */
            @Override
            public InputStream retrieveThemeFile() throws EditorPlatformException{
                // For example, a vendor key of "x" looks for "x-theme.css" at the root of the
                // class loader's resource path.
                String cssFileName = CJProduct.getVendorKey() + "-theme.css";
                
                InputStream cssFileIS = getClass().getClassLoader().getResourceAsStream(cssFileName);
                
                // The caller receives an open stream and is responsible for closing it.
                if (cssFileIS != null) {
                    return cssFileIS;
                }
                
                throw new EditorPlatformException("Failed to read theme file \"" + cssFileName + "\".");
            }
        };
    }

    @Override
    public boolean isSupportedFeature(String featureName, boolean fallback) {
    	
        // A switch on a String throws NullPointerException when featureName is null.
        switch (featureName) {
        	case FEATURE_DEVELOPER:
        		return wbs.isDeveloper();
        	case FEATURE_ACCEPT_CANCEL:
        		return true;
        	case FEATURE_MULTIPLE_INSTANCES: 
        		return true;
        	default: {
                // PrivilegeSet returns -1 for a name it does not know, in which case the caller's
                // fallback decides; known privileges are checked against the session's operator.
                int privId = PrivilegeSet.getNumberFromMemberName(featureName);
                if (privId == -1) {
                    return fallback;
                }
                return wbs.getOperator().hasFunctionalPrivilege(privId);
            }
        }
    }


    /**
     * A distinct checked type lets getProductType tell a failed device-definition lookup apart and
     * fall back to the GCP lookup.
     */
    private static class ProductTypeException extends CoreNotFoundException {
        ProductTypeException(final String msg, final Throwable cause) {
            super(msg, cause);
        }
    }
    
    /**
     * Walks from the current location to its device, then to the node in its DEFINITION attribute,
     * then info/product_type. Any exception along that chain is rethrown as ProductTypeException
     * with the cause kept.
     */
    private String getProductTypeFromDeviceDefinition() throws ProductTypeException
    {
        // Declared outside the try so the error message can name the node; it stays null if
        // getCurrentLocation itself fails.
        CoreNode driverNode = null;
        try
        {
            driverNode = wbs.getCurrentLocation();
            CoreNode deviceDef = driverNode.findMyDevice().getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            
            return deviceDef.getChild("info").getChild("product_type").getValueString();
            
        }
        catch (Exception e)
        {
            String msg = "Unable to find device definition info for " + driverNode + ".";
            // Logging depends on the trace switch, but the exception is thrown either way.
            if (trace.on) {
                trace.error(msg);
            }
            throw new ProductTypeException(msg, e);
        }
    }

    private String getProductTypeForUserDefined()
    {
        CoreNode driverNode = null;
        try
        {
            driverNode = wbs.getCurrentLocation();
            // A GCP with a "models" child is searched for the model whose VALUE attribute equals
            // the device's model name, and its firmware/product_type is read; otherwise
            // driver_info/firmware/product_type is used.
            if (driverNode.findMyGcp().hasChild("models"))
            {
                String modelName = driverNode.findMyDevice().getAttribute(CoreNode.MODEL_NAME);
                return driverNode.findMyGcp().getExpectedChild("models").getChildByAttribute(CoreNodeConstants.VALUE, modelName).getExpectedChild("firmware").getChild("product_type").getValueString();
            }
            else
            {
                return driverNode.findMyGcp().getExpectedChild("driver_info").getExpectedChild("firmware").getChild("product_type").getValueString();
            }        	
        }
        catch (CoreNotFoundException | CoreIntegrityException e)
        {
            // Only these two exception types are handled; any other exception propagates out of
            // getProductType. The returned "0" is cached and parses to product id 0.
            CJProduct.logFault("Unable to determine product type of device: " + driverNode + ". This driver is either unsupported or generated incorrectly.", e);

            return "0";
        }

    }

    /**
     * Starts at half-day time and month-day-year order. Time code 2 switches to full day; date
     * code 2 gives DMY and 3 gives YMD, while any other code keeps MDY.
     */
    private static class WbsLocalizationSettings implements LocalizationSettings {
        DateDisplayOrder dateDisplay = DateDisplayOrder.MDY;
        TimeDisplayType timeDisplay = TimeDisplayType.halfday;
        
        public WbsLocalizationSettings(UserSession wbs) {
            final int timeFormat = wbs.getTimeFormat();
            if(timeFormat == 2) {
                timeDisplay = TimeDisplayType.fullday;
            }
            final int dateFormat = wbs.getDateFormat();
            if(dateFormat == 2) {
                dateDisplay = DateDisplayOrder.DMY;
            }
            else if(dateFormat == 3) {
                dateDisplay = DateDisplayOrder.YMD;
            }
            
        }
        
        @Override
        public TimeDisplayType getTimeDisplayType() {
            return timeDisplay;
        }

        @Override
        public DateDisplayOrder getDateDisplayOrder() {
            return dateDisplay;
        }
    }
}
