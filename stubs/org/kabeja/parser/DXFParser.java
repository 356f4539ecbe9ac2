/*
 * Stand-in for the Kabeja DXF library (org.kabeja, 0.4), which no package registry serves. Only
 * the members the schematic renderer uses; the DXF reading and SVG writing are done here.
 */
package org.kabeja.parser;

import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFLayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads an ASCII DXF file as pairs of lines (group code, value): the HEADER extents, the LAYER
 * table, BLOCKS and ENTITIES. Other sections and tables are skipped.
 */
public class DXFParser implements Parser {
    private DXFDocument document;
    private BufferedReader reader;
    private int code;
    private String value;
    private boolean pushedBack;

    @Override
    public void parse(InputStream input, String encoding) throws ParseException {
        document = new DXFDocument();
        try {
            reader = new BufferedReader(new InputStreamReader(input, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding)));
            while (next()) {
                if (code == 0 && "SECTION".equals(value)) {
                    if (!next() || code != 2)
                        throw new ParseException("SECTION without a name");
                    String section = value;
                    if ("HEADER".equals(section))
                        readHeader();
                    else if ("TABLES".equals(section))
                        readTables();
                    else if ("BLOCKS".equals(section))
                        readBlocks();
                    else if ("ENTITIES".equals(section))
                        readEntities(null);
                    else
                        skipSection();
                } else if (code == 0 && "EOF".equals(value)) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new ParseException("Cannot read the DXF input", e);
        }
    }

    @Override
    public DXFDocument getDocument() {
        return document;
    }

    private boolean next() throws IOException, ParseException {
        if (pushedBack) {
            pushedBack = false;
            return true;
        }
        String codeLine = reader.readLine();
        while (codeLine != null && codeLine.trim().isEmpty())
            codeLine = reader.readLine();
        if (codeLine == null)
            return false;
        String valueLine = reader.readLine();
        if (valueLine == null)
            throw new ParseException("Group code " + codeLine.trim() + " has no value");
        try {
            code = Integer.parseInt(codeLine.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Bad group code '" + codeLine.trim() + "'");
        }
        value = valueLine.trim();
        return true;
    }

    private void pushBack() {
        pushedBack = true;
    }

    private boolean isEndSection() {
        return code == 0 && "ENDSEC".equals(value);
    }

    private void skipSection() throws IOException, ParseException {
        while (next() && !isEndSection()) {
            // skipped
        }
    }

    /**
     * This stub keeps only the drawing extents from the HEADER section, from the X (code 10) and Y
     * (code 20) values of $EXTMIN and $EXTMAX, and only when the maximum exceeds the minimum on
     * both axes; every other header variable is dropped, unlike Kabeja, which stores all header
     * variables in the document's header.
     */
    private void readHeader() throws IOException, ParseException {
        double[] min = null;
        double[] max = null;
        String variable = null;
        while (next() && !isEndSection()) {
            if (code == 9) {
                variable = value;
            } else if ("$EXTMIN".equals(variable) || "$EXTMAX".equals(variable)) {
                double[] point = "$EXTMIN".equals(variable) ? (min == null ? (min = new double[2]) : min) : (max == null ? (max = new double[2]) : max);
                if (code == 10)
                    point[0] = Double.parseDouble(value);
                else if (code == 20)
                    point[1] = Double.parseDouble(value);
            }
        }
        if (min != null && max != null && max[0] > min[0] && max[1] > min[1])
            document.setExtents(new double[]{min[0], min[1], max[0], max[1]});
    }

    /**
     * Only LAYER entries of the TABLES section are read here, and a layer without a name (code 2)
     * is skipped; unlike Kabeja, which also reads other tables such as text styles and line types,
     * this stub never fills the document's style list.
     */
    private void readTables() throws IOException, ParseException {
        while (next() && !isEndSection()) {
            if (code == 0 && "LAYER".equals(value)) {
                DXFEntity layer = readEntityCodes("LAYER");
                String name = layer.getString(2);
                if (name != null)
                    document.addLayer(new DXFLayer(name, layer.getInt(62, 7), layer.getInt(70, 0)));
            }
        }
    }

    private void readBlocks() throws IOException, ParseException {
        while (next() && !isEndSection()) {
            if (code == 0 && "BLOCK".equals(value)) {
                DXFEntity header = readEntityCodes("BLOCK");
                DXFBlock block = new DXFBlock(header.getString(2) == null ? "" : header.getString(2),
                        header.getDouble(10, 0), header.getDouble(20, 0));
                readEntities(block);
                document.addBlock(block);
            }
        }
    }

    /**
     * Reads entities until ENDSEC (model space) or ENDBLK (a block).
     */
    private void readEntities(DXFBlock block) throws IOException, ParseException {
        DXFEntity polyline = null;
        while (next()) {
            if (code != 0)
                continue;
            if (isEndSection()) {
                if (block != null)
                    pushBack();
                return;
            }
            if ("ENDBLK".equals(value)) {
                readEntityCodes("ENDBLK");
                return;
            }
            String type = value;
            DXFEntity entity = readEntityCodes(type);
            if ("VERTEX".equals(type) && polyline != null) {
                polyline.getVertices().add(entity);
                continue;
            }
            if ("SEQEND".equals(type)) {
                polyline = null;
                continue;
            }
            if ("POLYLINE".equals(type))
                polyline = entity;
            if (block != null)
                block.getEntities().add(entity);
            else
                document.addEntity(entity);
        }
    }

    /**
     * Reads the group codes up to the next 0 code, which is left to be read again.
     */
    private DXFEntity readEntityCodes(String type) throws IOException, ParseException {
        DXFEntity entity = new DXFEntity(type);
        while (next()) {
            if (code == 0) {
                pushBack();
                break;
            }
            entity.add(code, value);
        }
        return entity;
    }
}
