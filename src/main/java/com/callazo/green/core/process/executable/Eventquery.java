/*
 * Loads an alarm filter description from a JSON file in the system directory and echoes it
 * pretty-printed. It then runs it as an alarm query through the operator's connection and prints
 * each matching alarm.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterRecord;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;

public class Eventquery extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Read JSON query data and executes event DB query";
        info.usage = "Eventquery [eventquery.json]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        String fileName = nextStringArg("eventquery.json");
        File file = new File(Core.getSystemDirectory(), fileName);
        // The check against the system directory and the .json extension runs outside the try. Its
        // failure is therefore not reported as a JSON read failure.
        assertDescendencyAndExtension(Core.getSystemDirectory(), ".json", file);
        try
        {
            // JavaTimeModule lets Jackson map java.time fields. The same mapper prints the record
            // back, showing how the file was read.
            ObjectMapper mapper =
                    JsonMapper.builder()
                            .addModule(new JavaTimeModule())
                            .build();
            AlarmFilterRecord rec = mapper.readValue(file, AlarmFilterRecord.class);

            stdout.println (mapper.writerWithDefaultPrettyPrinter().writeValueAsString(rec));

            DirectAccess directAccess = DirectAccess.getDirectAccess();
            String loginName = getOperator().getLoginName();
            // Inside a read action on the operator's own connection, the filter is built from the
            // record and each alarm returned is printed.
            final SystemConnection connection = ((DirectAccessInternal)directAccess).getOperatorSystemConnection(loginName);

            connection.runReadAction((ReadAction) systemAccess -> {
                AlarmManager alarmManager = AlarmManager.getAlarmManager(connection);
                AlarmFilter alarmFilter = AlarmFilterFactory.newInstance().fromAlarmFilterRecord(alarmManager, rec).create();
                alarmManager.getAlarms(alarmFilter).forEachRemaining( alarm -> {
                    stdout.println(alarm);
                });
            });
        }
        catch (Exception e)
        {
            // Every failure, including ones from the query itself, gets this label, and the
            // command returns 0 regardless.
            stderr.println("JSON read failed: " + e.getMessage());
        }
        return 0;
    }
}
