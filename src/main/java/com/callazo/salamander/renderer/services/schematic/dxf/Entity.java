package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.io.BufferedReader;

public class Entity
{
    private StringBuilder stringBuilder;
    private String layerName;

    public Entity(StringBuilder stringBuilder, BufferedReader reader, PointList userPoints) throws Exception
    {
        this.stringBuilder = stringBuilder;
        readEntityDefinition(reader, userPoints);
    }

    public String getLayerName()
    {
        return this.layerName;
    }

    public StringBuilder getStringBuilder()
    {
        return this.stringBuilder;
    }

    private void readEntityDefinition(BufferedReader reader, PointList userPoints) throws Exception
    {
        boolean shouldContinue = true;

        while (shouldContinue)
        {
            String nextLine = reader.readLine();

            if(nextLine.equals(DxfConstants.LAYER_NAME_DELIMITER))
            {
                stringBuilder.append(nextLine).append("\n");
                nextLine = reader.readLine();
                stringBuilder.append(nextLine).append("\n");
                reader.mark(1000);
                layerName = nextLine;
            }
            else if(nextLine.equals(DxfConstants.OBJECT_TYPE_DELIMITER))
            {
                reader.reset();
                shouldContinue = false;
                handleUserPointName(userPoints);
            }
            else
            {
                stringBuilder.append(nextLine).append("\n");
                reader.mark(1000);
            }
        }
    }

    private void handleUserPointName(PointList userPoints)
    {
        if (isEntityAUserPointTextShape())
        {
            Point userPoint = SchematicUtility.getPointFromLayerName(this.layerName, userPoints);

            if(userPoint != null)
            {
                int pointNameStart = stringBuilder.lastIndexOf(DxfConstants.USER_POINT_NAME);
                if (pointNameStart > -1)
                {
                    int lineEnd = stringBuilder.indexOf("\n", pointNameStart);
                    stringBuilder.replace(pointNameStart, lineEnd, getUserPointDisplayName(userPoint));
                }
            }
        }
    }

    private boolean isEntityAUserPointTextShape()
    {
        return stringBuilder.indexOf(DxfConstants.USER_DEFINED_LAYER_PREFIX) > -1 && stringBuilder.indexOf(DxfConstants.ENTITY_TYPE_MTEXT) > -1;
    }

    private String getUserPointDisplayName(Point userPoint)
    {
        return userPoint.getType().toString() + " - " + userPoint.getDisplayName();
    }

}
