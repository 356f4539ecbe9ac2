package com.callazo.salamander.renderer.services.schematic.dxf;

import java.io.BufferedReader;

public class TableLayer
{
    private StringBuilder stringBuilder;
    private String layerName;

    public TableLayer(StringBuilder stringBuilder, BufferedReader reader) throws Exception
    {
        this.stringBuilder = stringBuilder;
        readLayerDefinition(reader);
    }

    private void readLayerDefinition(BufferedReader reader) throws Exception
    {
        boolean shouldContinue = true;

        while (shouldContinue)
        {
            String nextLine = reader.readLine();

            if (nextLine.equals(DxfConstants.OBJECT_NAME_DELIMITER))
            {
                stringBuilder.append(nextLine).append("\n");
                nextLine = reader.readLine();
                stringBuilder.append(nextLine).append("\n");
                layerName = nextLine;
            }
            else if(nextLine.equals(DxfConstants.LAYER_LINETYPE_DELIMITER))
            {
                stringBuilder.append(nextLine).append("\n");
                stringBuilder.append(reader.readLine()).append("\n");
                shouldContinue = false;
            }
            else
            {
                stringBuilder.append(nextLine).append("\n");
            }
        }
    }

    public String getLayerName()
    {
        return this.layerName;
    }

    public StringBuilder getStringBuilder()
    {
        return this.stringBuilder;
    }

}
