package com.callazo.salamander.foundation.types;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * A SAL (equipment library) the program knows: its id (as stored in a .sal file's sal_id), its
 * authoring database, display name, vendor, licence id and file name prefix. The discovery library
 * is built in; others are listed in the optional class path resource /salamander/sals.properties,
 * and ids met in library files that are not listed are registered with defaults (getSalFromId):
 * <pre>
 * sals=id1,id2
 * sal.id1.database=...   sal.id1.name=...   sal.id1.vendor=...   sal.id1.license=...
 * sal.id1.prefix=...     sal.id1.internal=true|false   sal.id1.showZn=true|false
 * sal.id1.classification=number (an EquipmentClassification value)
 * </pre>
 */
public final class Sal {
    private static final String RESOURCE = "/salamander/sals.properties";
    /**
     * Insertion order is kept, so values() lists discovery first, then the resource's ids in
     * order, then ids registered later.
     */
    private static final Map<String, Sal> SALS = new LinkedHashMap<>();

    /** The library the discovery renderer builds equipment from. */
    public static final Sal IVU_DISCOVERY = register(new Sal("discovery", "discovery", "Discovery", null,
            "discovery", "discovery", true, false, null));

    static {
        loadDefinitions();
    }

    private final String id;
    private final String databaseName;
    private final String displayName;
    private final Vendor vendor;
    private final String licenseId;
    private final String fileNamePrefix;
    private final boolean internal;
    private final boolean showZn;
    private final Integer equipmentClassification;

    private Sal(String id, String databaseName, String displayName, Vendor vendor, String licenseId,
                String fileNamePrefix, boolean internal, boolean showZn, Integer equipmentClassification) {
        this.id = id;
        this.databaseName = databaseName;
        this.displayName = displayName;
        this.vendor = vendor;
        this.licenseId = licenseId;
        this.fileNamePrefix = fileNamePrefix;
        this.internal = internal;
        this.showZn = showZn;
        this.equipmentClassification = equipmentClassification;
    }

    private static Sal register(Sal sal) {
        SALS.put(sal.id, sal);
        return sal;
    }

    private static void loadDefinitions() {
        // A missing resource is not an error. Only discovery and ids registered on first use are
        // known then.
        try (InputStream in = Sal.class.getResourceAsStream(RESOURCE)) {
            if (in == null)
                return;
            Properties properties = new Properties();
            properties.load(in);
            String ids = properties.getProperty("sals", "");
            for (String id : ids.split(",")) {
                id = id.trim();
                // Blank ids are skipped, including the single empty entry when "sals" is missing.
                // Repeated ids are skipped too, so the first definition wins.
                if (id.isEmpty() || SALS.containsKey(id))
                    continue;
                String prefix = "sal." + id + ".";
                String classification = properties.getProperty(prefix + "classification");
                // Missing database, name, licence and prefix default to the id. Missing internal
                // and showZn give false. An unknown vendor gives null.
                register(new Sal(id,
                        properties.getProperty(prefix + "database", id),
                        properties.getProperty(prefix + "name", id),
                        Vendor.getVendorFromName(properties.getProperty(prefix + "vendor")),
                        properties.getProperty(prefix + "license", id),
                        properties.getProperty(prefix + "prefix", id),
                        Boolean.parseBoolean(properties.getProperty(prefix + "internal")),
                        Boolean.parseBoolean(properties.getProperty(prefix + "showZn")),
                        classification == null || classification.trim().isEmpty() ? null : Integer.valueOf(classification.trim())));
            }
        } catch (IOException | NumberFormatException e) {
            // Failing here fails class initialisation. The first use of Sal throws
            // ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
            throw new IllegalStateException("Cannot read the SAL definitions " + RESOURCE, e);
        }
    }

    public static synchronized List<Sal> values() {
        // This returns a snapshot, so ids registered later do not appear in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(SALS.values()));
    }

    /**
     * A library file names its own id; an id not listed is registered on first use with the id as
     * its database name, display name, licence id and file name prefix.
     * @param id a sal_id as stored in a .sal file or project
     * @return the SAL, or null when the id is null or empty
     */
    public static synchronized Sal getSalFromId(String id) {
        if (id == null || id.trim().isEmpty())
            return null;
        // The key is trimmed but matched with case, so " x " and "x" are the same SAL, while "X"
        // and "x" are registered as separate SALs.
        String key = id.trim();
        Sal sal = SALS.get(key);
        if (sal == null)
            sal = register(new Sal(key, key, key, null, key, key, false, false, null));
        return sal;
    }

    /**
     * @param databaseName the name of a SAL authoring database
     * @return the SAL, or null when no SAL uses that database
     */
    public static synchronized Sal getSalFromDBName(String databaseName) {
        for (Sal sal : SALS.values()) {
            // Every registered SAL has a non-null database name. A null argument matches nothing
            // and gives null.
            if (sal.databaseName.equalsIgnoreCase(databaseName))
                return sal;
        }
        return null;
    }

    /**
     * @return true when equipment of this SAL is shown with ZN (zone) options
     */
    public static boolean shouldShowZn(Sal sal) {
        return sal != null && sal.showZn;
    }

    /**
     * @return the equipment classification every equipment of this SAL has, if the SAL fixes one
     */
    public static Optional<Integer> getEquipmentClassificationFromSal(Sal sal) {
        return sal == null ? Optional.empty() : Optional.ofNullable(sal.equipmentClassification);
    }

    public String getId() {
        return id;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getLicenseId() {
        return licenseId;
    }

    /**
     * @return true for libraries used only inside the program, which are not offered to users
     */
    public boolean isInternal() {
        return internal;
    }

    /**
     * @return a new assembler of .sal file names for this SAL
     */
    public SalFileNameAssembler getNameAssembler() {
        // Each call gives a new assembler, so the versions one caller sets do not leak into
        // another caller's name.
        return new SalFileNameAssembler(fileNamePrefix);
    }

    @Override
    public String toString() {
        return id;
    }
}
