package com.callazo.green.datatable.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;

public class CoreHelper {

    private CoreDataSession testSession; //used for test case

    void setTestSession(CoreDataSession session) {
        this.testSession = session;
    }

    //return the list of reference names of custom Equipment Definitions found in com.callazo.green.core.data.CoreEquipmentNode
    public List<String> getEquipmentDefinitions() {

        List<String> eqList = new ArrayList<>();
        try (CoreDataSession session = CoreDataSession.open()) {
            List<CoreEquipmentNode> allEqDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
            for (CoreEquipmentNode defNode : allEqDefs) {
                if (defNode.isInCategory(4202496)) {
                    eqList.add(defNode.getReferenceName());
                }
            }
        } catch (CoreDatabaseException e) {
            //todo: log error
        }
        Collections.sort(eqList);
        return eqList;
    }

    public Map<String, String> getReportCategories(Locale locale) {

        Map<String, String> catMap = new LinkedHashMap<>();

        try (CoreDataSession cds = CoreDataSession.open()) {
            CoreNode reportCatBase = cds.getExpectedNode(RefName.REPORT_CATEGORIES);
            List<CoreNode> categories = reportCatBase.getChildren();

            CoreNode.sortByAttribute(categories, CoreNode.DISPLAY_NAME);
            for (CoreNode catNode: categories) {
                String ref = catNode.getReferenceName();
                boolean isSystemCategory = catNode.getChild("system_category").getBooleanAttribute(CoreNode.VALUE);
                boolean isDefaultCategory =  "default".equals(ref);
                if (isDefaultCategory) {
                    catMap.put( ref ,  LanguageManager.getLanguageManager().lookupKey( locale, "(none)" ) );
                } else if (!isSystemCategory) {
                    catMap.put( ref, catNode.getDisplayName(locale));
                }
            }

        } catch (CoreDatabaseException e) {
            //todo log error
        }
        return catMap;
    }

    //Return a Map of Operator Login names and display names
    public Map<String, String> getOperatorList( ) {

        Map<String, String> operatorMap = new LinkedHashMap<>();

        try (CoreDataSession cds = CoreDataSession.open()) {

            List<Operator> allOperators = Operator.getAllOperators(cds);
            allOperators.sort( Comparator.comparing( Operator :: getDisplayName ) );
            for (Operator operator: allOperators) {
                operatorMap.put( operator.getLoginName(), operator.getDisplayName() );
            }

        } catch (CoreDatabaseException e) {
            //todo log error
        }
        return operatorMap;
    }

    //Pretty prints input JSON or returns input JSON if error occurs
    public String prettyPrintJson(String input) {
        if (input == null) {return "null";}
        ObjectMapper mapper = new ObjectMapper();
        try {
            Object json = mapper.readValue(input, Object.class);
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        } catch (IOException e) {
            return input;
        }
    }

    public File getSystemDirectory() {
        return Core.getSystemDirectory();
    }


    public boolean isOsWindows() {
        return CJProduct.isOsWindows();
    }

    //@return an URL of localhost, typically ending with port number and no trailing '/'
    public String getLookbackUrlPrefix() {

        WebserverSettingsManager conf = new WebserverSettingsManager();
        conf.loadConfigQuietly();
        String addressString = conf.getAddressString();
        if (addressString.length() == 0) { addressString = "localhost";}

        SSLMode sslMode = conf.getSSLMode();
        if (sslMode == SSLMode.off) {
            return "http://" + addressString + ":" + conf.getPortNumber();
        } else {
            return "https://" + addressString + ":" + conf.getSSLPortNumber();
        }
    }

    SSLSocketFactory sslSocketFactory;

    private SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        return sslSocketFactory;
    }

    //@return a connection which uses the default SSL Socket Factory and hostname verifier, so the server's certificate and host name are checked
    public URLConnection getNoAuthHttpsConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        connection.setSSLSocketFactory(getSocketFactory());
        return connection;
    }

    public int getIntSystemProperty(String name, int defaultValue) {
        return CJProduct.getIntProperty(name, defaultValue);
    }

    public String getSystemProperty(String name, String defaultValue) {
        return CJProduct.getProperty(name, defaultValue);
    }





    /**
     * Log an error to the system event log.
     *
     * @param longText      a long text description of the error that will appear in the system event log
     * @param exception       if not null, this exception will be encoded in the log message
     *
     */
    public void sendSystemError(String longText, Exception exception) {
        try (CoreDataSession cds = CoreDataSession.open()) {
            cds.logError(1000, longText, exception);
        } catch (CoreDatabaseException ignored) { //nothing to do
        }
    }


    /**
     * @param location a location to check for CCN equipment
     *
     * @return true if this location is CCN Equipment, otherwise false
     */
    public boolean isLocationCCN(@NotNull Location location) {

        boolean retVal = false;
        if (location.getType() == LocationType.Equipment) {
            try (CoreDataSession cds = ( testSession != null ? testSession : CoreDataSession.open())) {
                CoreNode locationNode = ((CoreNodeLocationInternal) location).getNode(cds);
                if (locationNode instanceof CoreEquipmentNode) {
                    retVal = ((CoreEquipmentNode) locationNode).isCcn();
                }
            } catch (Exception ignored) {
                retVal = false; /* ignore */
            }
        }
        return retVal;
    }

    /**
     *
     * @param location a location to check for CCN router
     *
     * @return true if this location is a CCN4E CAR or a CCN router, otherwise false
     */
    public boolean isRouter(@NotNull Location location) {
        boolean retVal = false;
        if (location.getType() == LocationType.Device) {
            try ( CoreDataSession cds = (testSession != null ? testSession : CoreDataSession.open())) {
                CoreNode locationNode = ((CoreNodeLocationInternal) location).getNode(cds);
                //Core_NodeType.CCN_ROUTER == 233,  CCN4E WSI NODE TYPE == 305
                int nodeType = locationNode.getNodeType();
                switch(nodeType) {
                    case 233:
                    case 305:
                        retVal = true;
                        break;
                    default:
                        retVal = false;
                        break;
                }
            } catch (Exception ignored) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Look up a help link url based on the given key.
     *
     * @param key    the key to search for
     * @param locale a locale for finding the help url if language specific ones are installed
     *
     * @return the help URL found in the "helplinks" resource
     */
    public String lookupHelplinkURL(String key, Locale locale) {
        PropertyResource resolver = new PropertyResource(locale, "helplinks");
        return resolver.lookup(key);
    }

    /**
     * Resolves a location string in the geographic tree, falling back to the network tree.
     *
     * @param loc a location string
     * @param systemAccess a system access used to resolve the location
     * @return the resolved location
     * @throws UnresolvableException if the location cannot be resolved in either tree
     * @throws NodeNotFoundException if the location string does not name a node
     */
    public Location getLocation(String loc, SystemAccess systemAccess) throws UnresolvableException, NodeNotFoundException {
        Node node = systemAccess.getGeoRoot().toNode().evalToNode(loc);
        try {
            return node.resolveToLocation(systemAccess.getGeoRoot().getTree());
        } catch (UnresolvableException e) {
            return node.resolveToLocation(systemAccess.getNetRoot().getTree());
        }
    }

    public String getTimeZoneDisplayName(Locale locale) {
        return getTimeZoneDisplayName(locale, TimeZone.getDefault().getID());
    }

    String getTimeZoneDisplayName(Locale locale, String tzKey) {
        return getTimeZoneDisplayName(locale, tzKey, TimeZone.getDefault().getID());
    }

    String getTimeZoneDisplayName(Locale locale, String tzKey, String defaultTZId) {
        String tzDisplayName = null;
        if ((tzKey == null) || (tzKey.length() == 0)) {
            tzDisplayName = "?";
        } else {
            PropertyResource timeZoneResource = new PropertyResource(locale, "TimeZone");
            tzDisplayName = timeZoneResource.lookup(tzKey);
            if (tzKey.equals("workStationTimeZone")) {
                String defaultTZDisplayName = timeZoneResource.lookup(defaultTZId);
                if (defaultTZDisplayName.startsWith("??")) {
                    defaultTZDisplayName = TimeZone.getTimeZone(defaultTZId).getDisplayName(locale);
                }
                tzDisplayName += " (" + defaultTZDisplayName + ")";
            }
            if (tzDisplayName.startsWith("??")) {
                tzDisplayName = TimeZone.getTimeZone(tzKey).getDisplayName(locale);
            }
        }
        return tzDisplayName;
    }

    public int getDefaultMaxColumns() {
        return getIntSystemProperty("table.maxcolumns", DataTableRegistryFactory.DEFAULT_MAX_COLUMNS);
    }

}
