package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.security.AccessController;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This class is similar to {@link AlarmManager}, but it also allows alarms to be inserted.</p>
 * <p/>
 * Objects of this class are obtained via static methods.
 */
public abstract class AlarmManagerInternal extends AlarmManager {
    /**
     * Each call does a fresh permission check and lookup for the given connection.
     */
    @NotNull
    public static AlarmManagerInternal getAlarmManagerInternal(SystemConnection systemConnection) {
        // Checked before the bean lookup, so a caller without the alarm manager permission gets a
        // security exception and never receives an instance.
        AccessController.checkPermission(AddOnAPIPermission.ALARM_MANAGER);
        // The bean is looked up by class and by the name "alarmManagerInternal", and the
        // connection is passed as a constructor argument. The cast assumes that bean is an
        // AlarmManagerInternal.
        return ApplicationContextFactory.getBean(AlarmManagerInternal.class,
                "alarmManagerInternal", new Object[]{systemConnection});
    }

    /**
     * Insert an alarm into the alarm manager.
     * @throws AlarmSystemException if the alarm cannot be inserted
     */
    public abstract void insertAlarm(@NotNull Location location, @NotNull AlarmCategory alarmCategory, boolean updateExisting, @NotNull Date date, @NotNull String title, @NotNull String text)
            throws AlarmSystemException;
}
