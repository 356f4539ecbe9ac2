package com.callazo.salamander.renderer.services.schematic;

import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;

/**
 * Helpers for deciding which schematic layers to keep, with user-point layers named "user_defined"
 * followed by a 1-based point number.
 */
public class SchematicUtility
{
    /**
     * Extracts the user point number from the layer name. Ensures the letters in the
     * layer name are lower case and then uses the number of letters in the string "user_defined"
     * to extract the remainder of the string as a user point number.
     * @param layerName String name of the layer to parse.
     * @return The user point number from the string
     * @throws NumberFormatException if there is no user point number at the end of the layer name.
     */
    public static int parseUserPointNumberFromLayerName(String layerName)
    {

        layerName = layerName.toLowerCase();

        // "user_defined" is 12 characters, so "user_defined3" yields 3.
        String pointNumberStr = layerName.substring("user_defined".length());
        return Integer.parseInt(pointNumberStr);
    }

    public static Point getPointFromLayerName(String layerName, PointList userPoints)
    {
        layerName = layerName.toLowerCase();

        int num = parseUserPointNumberFromLayerName(layerName);

        // Layer numbers are 1-based while the point list is 0-based: layer 1 reads index 0.
        int index = num - 1;
        return userPoints.getPoint(index);
    }

    public static boolean shouldRemoveLayer(Equipment equipment, String layerName, PointList userPoints, boolean isCSB, boolean removeFrame)throws Exception
    {
        layerName = layerName.toLowerCase();
        boolean shouldRemoveLayer;
        // Names are compared in lower case, so any casing of the prefix or frame name matches.
        if (layerName.startsWith("user_defined"))
        {
            shouldRemoveLayer = shouldDeleteUserPointLayer(layerName, userPoints);
        }
        else if(removeFrame && "drawing_frame".equals(layerName))
        {
            shouldRemoveLayer = true;
        }
        else
        {
            LayerEvaluator layerEvaluator = new LayerEvaluator(equipment, isCSB);
            shouldRemoveLayer = layerEvaluator.shouldRemoveLayer(layerName);
        }
        return shouldRemoveLayer;
    }

    private static boolean shouldDeleteUserPointLayer(String layerName, PointList userPoints)
    {
        layerName = layerName.toLowerCase();

        int pointNumber = parseUserPointNumberFromLayerName(layerName);
        // A layer numbered past the equipment's user point count is removed; e.g. with 4 user
        // points, user_defined5 goes and user_defined4 stays.
        if (pointNumber > userPoints.getNumUserPoints())
        {
            return true;
        }
        return false;
    }
}
