/*
 * Gathers server, license, database, equipment and operator figures into a Jackson ObjectNode for
 * one named system. The constructor opens the product and the core database in read-only mode.
 * something then writes each section through its own method, and close shuts the database only if
 * it is available. Open failures are printed to stderr rather than thrown, so the object exists
 * even when the database did not open, and the sections that catch database errors write an
 * "error" field instead.
 */
package com.callazo.green.core.metrics;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreStatistics;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.CoreApp;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseStats implements Closeable {
    private final String systemName;

    public DatabaseStats(String sysName) {
        this.systemName = sysName;

        // The constructor runs open, so the database is open before something or the section
        // methods are called.
        open();
    }

    public void open() {

        try {
            CoreApp.initCJProduct();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CoreDatabaseServer.open(systemName,true,true,CoreDatabaseServer.READ_ONLY_MODE);
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
        }
    }

    public void something(ObjectNode node) {
        node.put("system-name", systemName);
        serverInfo(node.putObject("server-info"));
        dbInfo(node.putObject("db-info"));
        equipment(node.putObject("equipment"));
        // Operators are written straight into the top-level node rather than into a sub-object.
        operators(node);
    }

    public void equipment(ObjectNode node) {
        try (CoreDataSession session = CoreDataSession.open()) {
            ArrayNode instances = node.putArray("instances");
            // Each equipment type maps to its instance count. Every type becomes a one-field
            // object in the "instances" array, keyed by its reference name.
            Map<CoreEquipmentNode, Integer> coreEquipmentNodeIntegerMap = CoreStatistics.countEquipmentInstances(session);
            Set<Map.Entry<CoreEquipmentNode, Integer>> entries = coreEquipmentNodeIntegerMap.entrySet();
            for (Map.Entry<CoreEquipmentNode, Integer> e : entries) {
                instances.addObject().put(e.getKey().getReferenceName(), e.getValue());
            }

            // The total sums the per-type counts: types with 3 and 5 instances give 8.
            node.put("total", entries.stream().mapToInt(Map.Entry::getValue).sum());
        } catch (CoreDatabaseException e) {
            node.put("error", e.getMessage());
        }
    }

    public void serverInfo(ObjectNode node) {
        node.put("product-name", CJProduct.getDistProductName());
        node.put("product-version", CJProduct.getVersion());
        // Owner, vendor and license features all use the English language extension rather than
        // the system locale.
        node.put("owner-name", CJProduct.getOwnerName(LanguageManager.ENGLISH_LANG_INFO.getLangExt()));
        node.put("serial-number", CJProduct.getSerialNumber());
        node.put("vendor", CJProduct.getVendorName(LanguageManager.ENGLISH_LANG_INFO.getLangExt()));
        node.put("license-features", CJProduct.getEnabledFeatures(LanguageManager.ENGLISH_LANG_INFO.getLangExt()));
        node.put("location-based-security-enabled", Operator.securityDomainsEnabled());
        // The list is stored as its toString text, such as "[a, b]", not as a JSON array.
        node.put("active-languages", getActiveLanguages().toString());
    }

    private ArrayList<String> getActiveLanguages() {
        ArrayList<String> activeLanguages = new ArrayList<>();
        for (LanguageManager.LangInfo activeLanguage : CoreLanguageManager.getCoreLanguageManager().getActiveLanguages()) {
            activeLanguages.add(activeLanguage.toString());
        }
        return activeLanguages;
    }

    public void dbInfo(ObjectNode node) {
        try {
            // Only a DatabaseException is caught here. It replaces the type with an "error" field,
            // although the subversion may already have been written.
            node.put("db-subversion", CJProduct.getProperty("database.subversion"));
            node.put("db-type", CoreDatabaseServer.getCoreDB().getInfo().dbType);
        } catch (DatabaseException e) {
            node.put("error", e.getMessage());
        }
    }

    public void operators(ObjectNode node) {
        try (CoreDataSession session = CoreDataSession.open()) {
            List<Operator> operators = Operator.getAllOperators(session);
            // Only the count of operators is reported, not their details.
            node.put("total-operators", operators.size());
        } catch (CoreDatabaseException e) {
            node.put("error", e.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        if (CoreDatabaseServer.isDatabaseAvailable()) {
            CoreDatabaseServer.close();
        }
    }
}
