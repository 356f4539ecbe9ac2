package com.callazo.equipmentbuilder.autogenerate;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Preferences of the headless equipment builder server: kept in memory for the life of the
 * process, so the server needs no writable user or system preference store. Installed through the
 * java.util.prefs.PreferencesFactory system property.
 */
public class EquipmentBuilderPreferenceFactory implements PreferencesFactory
{
    /**
     * One root of each kind serves the whole process. Every call returns the same node, so values
     * set anywhere are seen everywhere until the process ends.
     */
    private static final Preferences SYSTEM_ROOT = new MemoryPreferences(null, "");
    private static final Preferences USER_ROOT = new MemoryPreferences(null, "");

    @Override
    public Preferences systemRoot()
    {
        return SYSTEM_ROOT;
    }

    @Override
    public Preferences userRoot()
    {
        return USER_ROOT;
    }

    /**
     * One preference node held in memory.
     */
    private static class MemoryPreferences extends AbstractPreferences
    {
        /**
         * AbstractPreferences calls the SPI methods while holding this node's lock, so plain
         * HashMaps are enough here.
         */
        private final Map<String, String> values = new HashMap<String, String>();
        private final Map<String, MemoryPreferences> children = new HashMap<String, MemoryPreferences>();

        MemoryPreferences(MemoryPreferences parent, String name)
        {
            super(parent, name);
        }

        @Override
        protected void putSpi(String key, String value)
        {
            values.put(key, value);
        }

        @Override
        protected String getSpi(String key)
        {
            return values.get(key);
        }

        @Override
        protected void removeSpi(String key)
        {
            values.remove(key);
        }

        @Override
        protected void removeNodeSpi()
        {
            // Never runs for a root, since AbstractPreferences refuses to remove one, so parent()
            // is not null. The parent's entry is dropped too, so childSpi later makes a fresh,
            // empty node under the same name.
            values.clear();
            children.clear();
            ((MemoryPreferences) parent()).children.remove(name());
        }

        @Override
        protected String[] keysSpi()
        {
            return values.keySet().toArray(new String[0]);
        }

        @Override
        protected String[] childrenNamesSpi()
        {
            return children.keySet().toArray(new String[0]);
        }

        @Override
        protected AbstractPreferences childSpi(String name)
        {
            // The created child is kept, so later lookups of the same name return the same node
            // and its values.
            MemoryPreferences child = children.get(name);
            if (child == null)
            {
                child = new MemoryPreferences(this, name);
                children.put(name, child);
            }
            return child;
        }

        @Override
        protected void syncSpi()
        {
            // nothing is stored outside the process
        }

        @Override
        protected void flushSpi()
        {
            // nothing is stored outside the process
        }
    }
}
