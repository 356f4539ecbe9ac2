/*
 * Enumerates the per-node settings for the ornament and details areas, each with a short key, a
 * display text key and a save position. Declaration order gives display order, while getSaveOrder
 * rearranges the settings by saveOrder. The static getPermitted methods build the lists a session
 * or location may use, adding the privileges entry only when privilege check 201 passes.
 */
package com.callazo.green.web.trees;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/*
 *  Each setting is related to a component in the details or ornament area.
 */
public enum TreeSetting {
    //display order = order in list

    ornament_schedules("oS,", "Schedules",0),
    ornament_graphs("oG,", "Trend_Graph_Tree_Setting",1),
    ornament_reports("oR,", "Reports",4),
    ornament_alarm_actions("oA,", "Alarm_Actions",2),
    ornament_privileges("oP,", "Privileges",3),

    details_schedules("dS,", "Schedules",5),
    details_graphs("dG,", "Trend_Graph_Tree_Setting",6),
    details_reports("dR,", "Reports",9),
    details_alarm_actions("dA,", "Alarm_Actions",7),
    details_privileges("dP,", "Privileges",8),

    details_locked("dL,", "Point_Locked",10),
    details_files("dF,","Attached_Files",11),
    details_device("dD,","Device",12);

    private String key;
    private String displayKey;
    private boolean detail;
    private int saveOrder;

    TreeSetting(String key, String displayKey, int saveOrder){
        this.key = key;
        this.displayKey = displayKey;
        this.saveOrder = saveOrder;
        // Details keys start with "d" and ornament keys with "o", so the key alone sets the flag.
        this.detail = key.startsWith("d");
    }

    public boolean isDetail(){
        return detail;
    }

    public String getKey(){
        return key;
    }

    public String getName(){
        return this.name();
    }

    public String getDisplayKey(){
        return displayKey;
    }

    /**
     * Each setting is placed at index saveOrder; for example ornament_reports (4) lands at index 4
     * and ornament_alarm_actions (2) at index 2. The values 0 to 12 are each used once, so the
     * array is full. A duplicate would leave a null slot, and a value of 13 or more would throw.
     */
    public static TreeSetting[] getSaveOrder(){
       TreeSetting[] originalArray = TreeSetting.values();
        TreeSetting[] saveOrderArray = new TreeSetting[TreeSetting.values().length];

        for (int i = 0; i < originalArray.length; i++) {
            TreeSetting setting = originalArray[i];
            saveOrderArray[setting.saveOrder] = setting;
        }
        return saveOrderArray;
    }

    public static List<TreeSetting> getPermittedSettings(CoreDataSession session){
        CoreNode location = session.getRoot();
        List<TreeSetting> settings = new ArrayList<TreeSetting>();
        settings.add(ornament_schedules);
        settings.add(ornament_graphs);
        settings.add(ornament_reports);
        settings.add(ornament_alarm_actions);
        // Here the privilege is checked on the session root node, whereas getPermittedDetails asks
        // the operator.
        if(location.hasFuncPriv(201))
            settings.add(ornament_privileges);

        return settings;
    }

     public static List<TreeSetting> getPermittedDetails(CoreDataSession session){
         List<TreeSetting> settings = new ArrayList<TreeSetting>();
         settings.add(details_schedules);
         settings.add(details_graphs);
         settings.add(details_reports);
         settings.add(details_alarm_actions);
         if(session.getOperator().hasFunctionalPrivilege(201))
             settings.add(details_privileges);

         return settings;
     }

    public static List<TreeSetting> getPermittedDetailsAt(CoreNode location){
        List<TreeSetting> settings = new ArrayList<TreeSetting>();

        // Without view privilege at the location no detail is offered, not even the base four.
        if(!location.hasViewPriv()){
           return settings;
        }
        settings.add(details_schedules);
        settings.add(details_graphs);
        settings.add(details_reports);
        settings.add(details_alarm_actions);
        if(location.hasFuncPriv(201))
            settings.add(details_privileges);

        return settings;
    }
}
