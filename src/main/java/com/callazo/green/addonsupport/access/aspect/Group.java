/*
 * Group aspect that exposes the group's locations in three lists: members, exploded members and
 * affected equipment.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;
import java.util.List;

/**
 * A group location.
 */
public interface Group extends Aspect {
    List<Location> getMembers();

    List<Location> getExplodedMembers();

    List<Location> getAffectedEquipment();
}
