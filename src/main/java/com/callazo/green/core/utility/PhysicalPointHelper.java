/*
 * Works on the physical points of equipment in two independent ways. An instance collects, once at
 * construction, the equipment's child nodes that pass the physical-type point criterion, in the
 * order CoreNodeUtility.sort gives. The static getPhysicalOutputConflicts gathers enabled physical
 * outputs that have an IO node and groups them by expander, channel and analog flag. It returns
 * every output that shares its group with another, sorted. Devices in category 524288 are skipped
 * and yield an empty list.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhysicalPointHelper {
    private final CoreEquipmentNode equipment;

    /**
     * Filled only during construction, and a null equipment leaves it empty; getAllPhysicalPoints
     * hands out this list itself.
     */
    private final List<CoreNode> allPhysicalPoints = new ArrayList<>();

    public PhysicalPointHelper(CoreEquipmentNode equipment){
        this.equipment = equipment;

        initialize();
    }

    public List<CoreNode> getAllPhysicalPoints(){
        return allPhysicalPoints;
    }

    private void initialize(){
        if(equipment == null) {
            return;
        }

        getPhysicalPoints();
    }

    private void getPhysicalPoints(){
        PointFilter.PhysicalTypePointCriterion pointCriterion = new PointFilter.PhysicalTypePointCriterion();

        for(CoreNode child : CoreNodeUtility.sort(equipment.getChildren())){
            if(pointCriterion.validate(child)){
                allPhysicalPoints.add(child);
            }
        }
    }


    public static List<ConflictEntry> getPhysicalOutputConflicts(CoreHWDevice device, CoreEquipmentNode equipment){
        if(device.isInCategory(524288)) {
            return Collections.emptyList();
        }

        List<CoreEquipmentNode> equipmentList = getEquipmentToCheckForConflicts(device, equipment);
        List<MicroblockAdapter> enabledPhysicalOutputs = getEnabledPhysicalOutputs(equipmentList);

        return getPhysicalOutputConflicts(enabledPhysicalOutputs);
    }

    /**
     * For a device matched by isUNIDevice, only the given equipment is checked; otherwise every
     * equipment of the device is checked and the equipment argument is ignored.
     */
    private static List<CoreEquipmentNode> getEquipmentToCheckForConflicts(CoreHWDevice device, CoreEquipmentNode equipment){
        List<CoreEquipmentNode> equipmentToCheck;
        if(isUNIDevice(device)){
            equipmentToCheck = Collections.singletonList(equipment);
        }else{
            equipmentToCheck = device.getEquipment();
        }

        return equipmentToCheck;
    }

    private static boolean isUNIDevice(CoreHWDevice device){
        String compatibleProductTypes;
        try {
            compatibleProductTypes = DriverInfo.create(device).getCompatibleTypesValue();
        }catch(CoreNotFoundException exception){
            return false;
        }

        // Codes are matched with a space on each side, so " 95 " does not match inside " 195 ". If
        // DriverInfo cannot be created the device counts as not matching, and all its equipment is
        // checked.
        return compatibleProductTypes.contains(" 168 ")
                || compatibleProductTypes.contains(" 95 ")
                || compatibleProductTypes.contains(" 93 ")
                || compatibleProductTypes.contains(" 76 ")
                || compatibleProductTypes.contains(" 80 ");
    }

    private static List<MicroblockAdapter> getEnabledPhysicalOutputs(List<CoreEquipmentNode> equipmentList){
        List<MicroblockAdapter> enabledPhysicalOutputs = new ArrayList<>();
        for(CoreEquipmentNode equipment : equipmentList){
            List<MicroblockAdapter> microblocks = equipment.getAllMicroblocks();
            for(MicroblockAdapter microblock : microblocks){
                // All four tests must hold; outputs without an IO node are dropped here, before
                // ConflictEntry parses that node's value.
                if(microblock.isPhysicalPoint() && microblock.getIONode() != null && microblock.isOutput() && microblock.isEnabledPoint()){
                    enabledPhysicalOutputs.add(microblock);
                }
            }
        }

        return enabledPhysicalOutputs;
    }

    private static List<ConflictEntry> getPhysicalOutputConflicts(List<MicroblockAdapter> enabledPhysicalOutputs){
        List<ConflictEntry> conflictList = new ArrayList<>();

        registerConflicts(enabledPhysicalOutputs, conflictList);

        // sort by expander, then channel, then analog flag, then device number
        conflictList.sort(null);

        return conflictList;
    }

    /**
     * Entries are bucketed by ConflictEntry's equals and hashCode, so a bucket holds outputs on
     * the same expander, channel and analog flag. Buckets of one are discarded and every entry of
     * a larger bucket is kept: three outputs on expander 0 channel 5 plus one on channel 6 give
     * three entries.
     */
    private static void registerConflicts(List<MicroblockAdapter> microblockAdapters, List<ConflictEntry> conflictRegistry){
        Map<ConflictEntry, List<ConflictEntry>> potentialConflictMap = new HashMap<>();
        for(MicroblockAdapter microblockAdapter : microblockAdapters){
            ConflictEntry entry = new ConflictEntry(microblockAdapter);
            potentialConflictMap.computeIfAbsent(entry, value -> new ArrayList<>()).add(entry);
        }

        potentialConflictMap.values().stream().filter(value -> value.size() > 1).forEach(conflictRegistry::addAll);
    }

    /**
     * Represents one enabled physical output. Equality and hashing use only channel, expander and
     * the analog flag, while ordering also uses the device number.
     */
    @SuppressWarnings({"unused"})
    public static class ConflictEntry implements Comparable{
        private final int channel;
        private final int expander;
        private final boolean isAnalog;
        private final MicroblockAdapter adapter;

        private final CoreHWDevice device;

        public String getName(){
            return adapter.getNode().getDisplayPath();
        }

        public int getChannel()
        {
            return channel;
        }

        public int getExpander(){
            return expander;
        }

        // Climbs from the output's node until its parent is in category 8192 and returns the path
        // of the last node below that parent. If the node's own parent qualifies, the node's own
        // path is returned.
        public String getLink(){
            CoreNode node = adapter.getNode();
            while(!node.getParent().isInCategory(8192)){
                node = node.getParent();
            };

            return node.getPath();
        }

        ConflictEntry(MicroblockAdapter adapter){
            this.adapter = adapter;
            this.device = findDevice(adapter);
            // Channel and expander are parsed as decimal text; non-numeric text makes parseInt
            // throw NumberFormatException out of getPhysicalOutputConflicts.
            this.channel = Integer.parseInt(adapter.getIONode().getValueString());
            this.expander = Integer.parseInt(adapter.getExpander());
            // The analog flag is set only for node type 212.
            this.isAnalog = adapter.getNode().getNodeType() == 212;
        }

        private CoreHWDevice findDevice(MicroblockAdapter adapter){
            CoreHWDevice myDevice;

            try{
                // A CoreNotFoundException leaves the device null.
                myDevice = (CoreHWDevice) adapter.getNode().findMyDevice();
            }catch(CoreNotFoundException exception){
                myDevice = null;
            }

            return myDevice;
        }

        @Override
        public boolean equals(Object o){
            if(this == o){
                return true;
            }else {
                if (o == null || getClass() != o.getClass()) {
                    return false;
                } else {
                    ConflictEntry that = (ConflictEntry) o;
                    if (this.channel != that.channel) {
                        return false;
                    } else if (this.expander != that.expander) {
                        return false;
                    } else if (this.isAnalog != that.isAnalog) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        @Override
        public int hashCode(){
            // Combines the same three fields that equals compares, so equal entries share a hash:
            // channel 5, expander 2 and analog give 31*5+2+1 = 158.
            int result = this.channel;
            result = 31 * result + this.expander;

            if(this.isAnalog){
                result++;
            }

            return result;
        }

        @Override
        public int compareTo(Object obj){
            // A null or non-ConflictEntry argument returns -1. Otherwise differences are returned
            // by subtraction, so expander 1 against expander 3 gives -2, and when the other fields
            // are equal a non-analog entry comes before an analog one.
            if(obj == null || obj.getClass() != this.getClass()){
                return -1;
            }

            ConflictEntry other = (ConflictEntry) obj;
            if(this.expander != other.expander){
                return this.expander - other.expander;
            }else if(this.channel != other.channel){
                return this.channel - other.channel;
            }else if(this.isAnalog != other.isAnalog){
                return this.isAnalog ? 1 : -1;
            }else {
                return this.device.getDeviceNumber() - other.device.getDeviceNumber();
            }
        }
    }
}
