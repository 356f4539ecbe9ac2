/*
 * Orders entities by the y coordinate of their location, smallest first. Equal y values compare as
 * equal, so a stable sort keeps such entities in their earlier order. Both arguments must be
 * Entity instances.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.Entity;

import java.util.Comparator;
import java.util.List;

public class YAxisLocationEntityComparator implements Comparator{
    private List zOrderEntityList = null;

    public int compare(Object entity1, Object entity2) {
        Entity e1 = (Entity)entity1;
        Entity e2 = (Entity)entity2;

        int entity1YAxisLocation = e1.getLocation().y;
        int entity2YAxisLocation = e2.getLocation().y;

        if (entity1YAxisLocation > entity2YAxisLocation){
            return 1;
        }
        else if (entity1YAxisLocation < entity2YAxisLocation){
            return -1;
        }
        else{
            return 0;
        }
    }

}
