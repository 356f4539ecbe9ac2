/*
 * Implements the hidden fixbboalarmsettings command, which puts the session in field data mode and
 * goes through every equipment instance that was not discovered. For each microblock of type 215,
 * and each type-215 child of any microblock, it turns off alarm, return and fault reporting and
 * clears the alarm-source flag. All changes are committed once at the end; a CJException is shown
 * and the command returns 2.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;

public class Fixbboalarmsettings extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_HIDDEN;
        info.userPriv = 212;
        info.description = "Changes BBOs so they are not alarms sources.";
        info.usage = "fixbboalarmsettings";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
       try
       {
            // The session is put in field data mode before any equipment is read or changed.
            currentNode.getSession().useFieldDataSession();

            Iterator<CoreEquipmentNode> eqsIt = CoreEquipmentNode.getAllEquipmentInstances(currentNode.getSession()).iterator();
            while (eqsIt.hasNext())
            {
                CoreEquipmentNode eq = eqsIt.next();
                // Discovered equipment is left unchanged, so only the other equipment has its
                // microblocks scanned.
                if (eq.isDiscovered())
                {
                    continue;
                }
                Iterator<MicroblockAdapter> mbsIt = eq.getAllMicroblocks().iterator();
                while (mbsIt.hasNext())
                {
                    CoreNode mb = mbsIt.next().getNode();
                    if (mb.getNodeType() == 215)
                    {
                        setValues(mb);
                    }
                    // Each microblock is checked itself and through its direct type-215 children,
                    // so a type-215 microblock with type-215 children has every one of them set.
                    Iterator<CoreNode> childrenIt = mb.getChildrenByType((short) 215).iterator();
                    while (childrenIt.hasNext())
                    {
                        setValues(childrenIt.next());
                    }
                }
            }
            currentNode.getSession().commit();

            stdout.println("Command complete.");
        } catch (CJException e)
        {
            showException(e);
            return 2;
        }

        return 0;
    }

    private void setValues(CoreNode mb) throws CJException
    {
        // Nodes without an event_enable child are returned unchanged.
        if(!mb.hasChild("event_enable"))
        {
            return;
        }

        CoreNode alarmSource = mb.getChild(RefName.EQ_EVENT_IS_ALARM_SRC);

        EventAdapter adapter = EventAdapter.createAdapter(mb);
        // The message is printed only when some setting was on, but the four values below are
        // written every time. As a result every visited node ends with all four false.
        if (adapter.isAlarmEnabled() || adapter.isReturnEnabled() || adapter.getFaultEnabled() || alarmSource.getBooleanAttribute(CoreNode.VALUE))
        {
            stdout.println("Fixing BBO at " + mb.getPath());
        }
        adapter.setAlarmEnabled(false);
        adapter.setReturnEnabled(false);
        adapter.setFaultEnabled(false);
        alarmSource.setBooleanAttribute(CoreNode.VALUE, false);
    }
}
