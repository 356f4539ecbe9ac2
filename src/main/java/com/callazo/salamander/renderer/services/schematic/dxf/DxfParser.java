/*
 * Rewrites a DXF schematic fetched from the connection, dropping the layer table records and the
 * entities whose layer name SchematicUtility.shouldRemoveLayer rejects, and copying everything
 * else line by line. getSchematic walks the six sections in a fixed order (header, classes,
 * tables, blocks, entities, objects), and each handler reads from the one shared BufferedReader
 * and appends to the one shared StringBuilder. Each handler stops just after its section's end
 * marker, so the next handler starts exactly where the previous one stopped. Every copied line
 * gets a "\n" appended, so the output uses Unix line endings whatever the input used.
 */
package com.callazo.salamander.renderer.services.schematic.dxf;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.services.schematic.SchematicUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DxfParser
{
    public String getSchematic(SalConnection connection, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame)
    {
        StringBuilder dxfOutBuilder = new StringBuilder();
        // The stream is looked up by the equipment's type and version. The user points and flags
        // are only used later, to decide which layers to drop.
        InputStream rawDxfStream = connection.getSchematicAsStream(equipment.getType(), equipment.getVersion(), SchematicType.dxf);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(rawDxfStream));

        // The call order matters: each handler assumes the reader is positioned at the start of
        // its own section, so the sections must appear in the file in this order.
        try
        {
            handleHeaderSection(bufferedReader, dxfOutBuilder);
            handleClassesSection(bufferedReader, dxfOutBuilder);
            handleTablesSection(bufferedReader, dxfOutBuilder, equipment, userPoints, isCSB, removeFrame);
            handleBlocksSection(bufferedReader, dxfOutBuilder);
            handleEntitiesSection(bufferedReader, dxfOutBuilder, equipment, userPoints, isCSB, removeFrame);
            handleObjectsSection(bufferedReader, dxfOutBuilder);
            // The finally block still closes the reader before this value is returned.
            return dxfOutBuilder.toString();
        }
        catch (Exception e)
        {
            // Any failure, including a null line from a stream that ends early (its equals call
            // throws), ends up here, and the method then returns null instead of a partial
            // document.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                bufferedReader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    private void handleHeaderSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        copySection(bufferedReader, dxfOutBuilder);
    }

    private void handleClassesSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        copySection(bufferedReader, dxfOutBuilder);
    }

    private void handleTablesSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) throws Exception
    {
        String nextLine;

        // Copies lines until the section end marker. The loop condition checks the last line read,
        // so the marker itself is copied before the loop exits.
        do
        {
            nextLine = bufferedReader.readLine();

            if(nextLine.equals(DxfConstants.OBJECT_NAME_DELIMITER))
            {
                dxfOutBuilder.append(nextLine).append("\n");
                // The line after a name delimiter holds the object's name. It is copied before the
                // check, so a layer table's header is always kept.
                nextLine = bufferedReader.readLine();
                dxfOutBuilder.append(nextLine).append("\n");

                if(nextLine.equals(DxfConstants.LAYER))
                {
                    // When handleLayersTable returns, nextLine still holds LAYER, so this loop
                    // goes on copying the tables that follow.
                    handleLayersTable(bufferedReader, dxfOutBuilder, equipment, userPoints, isCSB, removeFrame);
                }
            }
            else
            {
                dxfOutBuilder.append(nextLine).append("\n");
            }

        }while(!nextLine.equals(DxfConstants.END_SECTION));
    }

    private void handleLayersTable(BufferedReader bufferedReader, StringBuilder dxfOutBuilder, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) throws Exception
    {
        boolean shouldContinue = true;

        do
        {
            String nextLine = bufferedReader.readLine();

            // A type delimiter starts a new record. The delimiter and the type line are read as a
            // pair so the record can be kept or dropped as a whole.
            if(nextLine.equals(DxfConstants.OBJECT_TYPE_DELIMITER))
            {
                String objectType = bufferedReader.readLine();

                if(objectType.equals(DxfConstants.LAYER))
                {
                    StringBuilder layerBuilder = new StringBuilder(nextLine).append("\n");
                    layerBuilder.append(objectType).append("\n");
                    // TableLayer receives the lines already read plus the reader, and its
                    // getStringBuilder result is what gets emitted for this record.
                    TableLayer tableLayer = new TableLayer(layerBuilder, bufferedReader);

                    // A record is kept unless it has a name and that name is rejected. For
                    // example, a null name is kept, and a name for which shouldRemoveLayer returns
                    // true is dropped.
                    if (!(tableLayer.getLayerName() != null && SchematicUtility.shouldRemoveLayer(equipment, tableLayer.getLayerName(), userPoints, isCSB, removeFrame)))
                    {
                        dxfOutBuilder.append(tableLayer.getStringBuilder());
                    }
                }
                else if (objectType.equals(DxfConstants.END_TABLE))
                {
                    // The end-of-table pair is copied as is, and the loop stops right after it.
                    dxfOutBuilder.append(nextLine).append("\n");
                    dxfOutBuilder.append(objectType).append("\n");
                    shouldContinue = false;
                }
            }
            else
            {
                dxfOutBuilder.append(nextLine).append("\n");
            }
        }while(shouldContinue);
    }

    private void handleBlocksSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        copySection(bufferedReader, dxfOutBuilder);
    }

    private void handleEntitiesSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) throws Exception
    {
        boolean shouldContinue = true;

        do
        {
            String nextLine = bufferedReader.readLine();

            // Everything before the ENTITIES name, such as the section start, is copied unchanged.
            if(nextLine.equals(DxfConstants.OBJECT_NAME_DELIMITER))
            {
                dxfOutBuilder.append(nextLine).append("\n");
                nextLine = bufferedReader.readLine();

                if(nextLine.equals(DxfConstants.ENTITIES))
                {
                    dxfOutBuilder.append(nextLine).append("\n");
                    handleEntities(bufferedReader, dxfOutBuilder, equipment, userPoints, isCSB, removeFrame);
                    // Once handleEntities has consumed through the end of the section, this loop
                    // stops without reading further.
                    shouldContinue = false;
                }
            }
            else
            {
                dxfOutBuilder.append(nextLine).append("\n");
            }

        }while(shouldContinue);
    }

    private void handleEntities(BufferedReader bufferedReader, StringBuilder dxfOutBuilder, Equipment equipment, PointList userPoints, boolean isCSB, boolean removeFrame) throws Exception
    {
        boolean shouldContinue = true;

        do
        {
            String nextLine = bufferedReader.readLine();

            // Here a type delimiter introduces either another entity or the end-of-section pair.
            if(nextLine.equals(DxfConstants.OBJECT_TYPE_DELIMITER))
            {
                String objectType = bufferedReader.readLine();

                if (!objectType.equals(DxfConstants.END_SECTION))
                {
                    StringBuilder entityBuilder = new StringBuilder(nextLine).append("\n");
                    entityBuilder.append(objectType).append("\n");

                    // Unlike TableLayer, Entity also receives the user points.
                    Entity entity = new Entity(entityBuilder, bufferedReader, userPoints);

                    // This uses the same keep-or-drop rule as the layer records, based on the
                    // entity's layer name.
                    if (!(entity.getLayerName() != null && SchematicUtility.shouldRemoveLayer(equipment, entity.getLayerName(), userPoints, isCSB, removeFrame)))
                    {
                        dxfOutBuilder.append(entity.getStringBuilder());
                    }
                }
                else
                {
                    dxfOutBuilder.append(nextLine).append("\n");
                    dxfOutBuilder.append(objectType).append("\n");
                    shouldContinue = false;
                }
            }
            else
            {
                dxfOutBuilder.append(nextLine).append("\n");
            }
        }while (shouldContinue);
    }

    private void handleObjectsSection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        // The objects section is copied like any other section. Whatever follows its end marker is
        // then copied up to the end of the stream.
        copySection(bufferedReader, dxfOutBuilder);
        copyToEndOfFile(bufferedReader, dxfOutBuilder);
    }

    private void copySection(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        String nextLine;

        // The copied lines include the END_SECTION line itself, so the reader is left just past
        // the section.
        do
        {
            nextLine = bufferedReader.readLine();
            dxfOutBuilder.append(nextLine).append("\n");
        }while(!nextLine.equals(DxfConstants.END_SECTION));
    }

    private void copyToEndOfFile(BufferedReader bufferedReader, StringBuilder dxfOutBuilder) throws Exception
    {
        String nextLine;

        do
        {
            nextLine = bufferedReader.readLine();

            // Only the end of the stream stops this loop, so no marker needs to be recognised
            // here.
            if (nextLine == null)
            {
                break;
            }

            dxfOutBuilder.append(nextLine).append("\n");
        }while (true);
    }

}
