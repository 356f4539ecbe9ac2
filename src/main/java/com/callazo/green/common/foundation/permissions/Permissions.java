/*
 * Holds a permitted flag per PermissionsType in an EnumMap, where a missing entry reads as
 * permitted, so a new instance permits everything. setPermissionsValue and setPermissionsValues
 * tell the listeners only when stored values change, while addPermissionIfMissing and restore
 * write values silently. equals, hashCode and toString all read through getPermissionsValue, so an
 * unset type and an explicit true count as the same. save and restore keep one boolean per type
 * under the prefix plus the type name.
 */
package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.ObserverLord;

import java.util.EnumMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Which operations (see PermissionsType) are permitted. An operation that was never set is
 * permitted. Listeners are told when a value changes.
 */
public class Permissions
{
    /**
     * Told when permissions change.
     */
    public static interface PermissionsChangedListener
    {
        public void permissionsChanged(Permissions permissions);
    }

    private static final String PREFERENCE_PREFIX = "permission-";

    /**
     * Holds only the operations set explicitly; an absent key reads as permitted.
     */
    private final EnumMap<PermissionsType, Boolean> values = new EnumMap<PermissionsType, Boolean>(PermissionsType.class);
    private final transient ObserverLord<PermissionsChangedListener> listeners = new ObserverLord<PermissionsChangedListener>();

    public Permissions()
    {
    }

    /**
     * Copies the values (not the listeners).
     */
    public Permissions(Permissions other)
    {
        // The copy's listener list starts empty, so changes to it notify no one watching the
        // original.
        values.putAll(other.values);
    }

    /**
     * @return whether the operation is permitted
     */
    public boolean getPermissionsValue(PermissionsType type)
    {
        Boolean value = values.get(type);
        // A null here means never set and is read as permitted; for example, a new Permissions
        // returns true for PermitEdit.
        return value == null || value.booleanValue();
    }

    void setPermissionsValue(PermissionsType type, boolean permitted)
    {
        Boolean old = values.put(type, permitted);
        // Storing the value already held notifies no one; a first explicit true still notifies,
        // because old was null.
        if (old == null || old.booleanValue() != permitted)
        {
            manualNotifyChange();
        }
    }

    /**
     * Copies the values of the other permissions.
     */
    void setPermissionsValues(Permissions other)
    {
        // Compares the raw maps, so an empty map and one holding only true values differ and
        // trigger a notification, even though every getPermissionsValue answer is the same.
        if (!values.equals(other.values))
        {
            values.clear();
            values.putAll(other.values);
            manualNotifyChange();
        }
    }

    /**
     * Makes the operation explicitly permitted if it has no value yet.
     */
    public void addPermissionIfMissing(PermissionsType type)
    {
        if (!values.containsKey(type))
        {
            // No listener is told here.
            values.put(type, Boolean.TRUE);
        }
    }

    /**
     * @return whether some operation is forbidden
     */
    public boolean hasAnyRestrictions()
    {
        for (Map.Entry<PermissionsType, Boolean> entry : values.entrySet())
        {
            // Only an explicit false counts as a restriction; unset types are permitted.
            if (!entry.getValue().booleanValue())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the user may change these permissions
     */
    public boolean canModify()
    {
        return true;
    }

    public void addPermissionsChangeListener(PermissionsChangedListener listener, boolean notifyInEventQueue)
    {
        listeners.addObserver(listener, notifyInEventQueue);
    }

    public void removePermissionsChangeListener(PermissionsChangedListener listener)
    {
        listeners.removeObserver(listener);
    }

    /**
     * Tells the listeners that these permissions changed.
     */
    public void manualNotifyChange()
    {
        listeners.notifyObservers(new ObserverLord.ObserverNotification<PermissionsChangedListener>()
        {
            public void notify(PermissionsChangedListener toBeNotified)
            {
                toBeNotified.permissionsChanged(Permissions.this);
            }
        });
    }

    public void save(Preferences prefs)
    {
        for (PermissionsType type : PermissionsType.values())
        {
            // Writes every type, unset ones as true, so the stored set is complete; for example,
            // the key is "permission-PermitUpload".
            prefs.putBoolean(PREFERENCE_PREFIX + type.name(), getPermissionsValue(type));
        }
    }

    public void restore(Preferences prefs)
    {
        for (PermissionsType type : PermissionsType.values())
        {
            // The current reading is the default, so a type missing from prefs keeps its value;
            // afterwards every type is explicit, and no listener is told.
            values.put(type, prefs.getBoolean(PREFERENCE_PREFIX + type.name(), getPermissionsValue(type)));
        }
    }

    public boolean equals(Object object)
    {
        if (this == object) return true;
        // Only objects of exactly the same class compare equal.
        if (object == null || getClass() != object.getClass()) return false;
        Permissions other = (Permissions) object;
        for (PermissionsType type : PermissionsType.values())
        {
            if (getPermissionsValue(type) != other.getPermissionsValue(type))
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        int result = 0;
        for (PermissionsType type : PermissionsType.values())
        {
            // Folds the types in declaration order into a 31-based hash; it agrees with equals
            // because both read getPermissionsValue.
            result = 31 * result + (getPermissionsValue(type) ? 1 : 0);
        }
        return result;
    }

    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (PermissionsType type : PermissionsType.values())
        {
            if (text.length() > 0)
            {
                text.append(", ");
            }
            text.append(type.name()).append('=').append(getPermissionsValue(type));
        }
        return text.toString();
    }
}
