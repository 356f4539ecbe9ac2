/*
 * Defines a four-row table object whose rows are kept in six parallel lists, with one entry per
 * row at the same index. The lists are seeded with default labels, values and units, and with no
 * limits. The getters return the live lists. encodeData and decodeData convert one row value to
 * and from a BACnet packet, handling null, real and signed integer values.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FeedbackValuesTableObject extends TableObject {
    /**
     * Each of the six lists gets exactly this many entries in the constructor, which keeps them
     * aligned by row index.
     */
    private final int TABLE_SIZE = 4;
    /**
     * Returned by getTableType as this table's layout number.
     */
    private final int table_type = 1;

    private List<String> labels = new ArrayList<String>(TABLE_SIZE);
    private List<Object> values = new ArrayList<Object>(TABLE_SIZE);
    private List<Boolean> modes = new ArrayList<Boolean>(TABLE_SIZE);
    private List<Integer> units = new ArrayList<Integer>(TABLE_SIZE);
    private List<Object> lows = new ArrayList<Object>(TABLE_SIZE);
    private List<Object> highs = new ArrayList<Object>(TABLE_SIZE);

    /* setup some initial default data */
    public  FeedbackValuesTableObject(int instance)
    {
        super( instance  );

        labels.add("MODE");
        labels.add("SAT");
        labels.add("SP");
        labels.add("OAT");

        // Row values have mixed types, an Integer, Floats and a null, and each is later encoded
        // according to its runtime type.
        values.add(new Integer(1));
        values.add(new Float(-999));
        values.add(null);
        values.add(new Float(70.0));

        // Every row starts with mode TRUE.
        for(int idx=0;idx<TABLE_SIZE;idx++)
            modes.add(Boolean.TRUE);

        // No units for 1st item
        units.add(null);
        // These are all degrees
        units.add(new Integer(64));
        // Rows 1 to 3 share the unit code 64, while row 0 has a null unit.
        units.add(new Integer(64));
        units.add(new Integer(64));

        // No low/high limits
        for(int idx=0;idx<TABLE_SIZE;idx++){
            lows.add(null);
            highs.add(null);
        }

        setObjectName("Feedback Values");
    }

    @Override
    public List<String> getLabels()
    {
        // Returns the list itself, so a caller that changes it changes the table.
        return labels;
    }
    @Override
    public List<Object> getValues()
    {
        return values;
    }
    @Override
    public List<Boolean> getModes()
    {
        return modes;
    }
    @Override
    public List<Integer> getUnits()
    {
        return units;
    }

    @Override
    public List<Object> getLows()
    {
        return lows;
    }
    @Override
    public List<Object> getHighs()
    {
        return highs;
    }

    @Override
    public int getTableType(){
        return table_type;
    }

    @Override
    public void loadProperties(Properties p)
    {
        super.loadProperties(p);
    }
    /*
     * encode and decode the data.  This can vary depending on
     * table content.
     */
    @Override
    public void encodeData(BACnetPacket p, Object obj)
            throws CommException
    {
        // Double and Float both encode as real, with Double narrowed to float; an object of any
        // other type, such as a String, writes nothing to the packet.
        if( obj == null )
            p.encodeNull(-1);
        else
            if( obj instanceof Double || obj instanceof Float )
                p.encodeReal(-1, ((Number) obj).floatValue() );
            else
                if( obj instanceof Integer )
                    p.encodeInteger(-1, ((Integer) obj).intValue() );
    }

    @Override
    public Object decodeData(BACnetPacket p)
            throws CommException
    {
        Object obj = null;
        ASNBuffer buf = p.getAsnBuffer();

        // The tag is only peeked so that its type can select the decoder; the matching decode call
        // then reads the value.
        buf.peekTag();

        // 0 = null, 4 = real, 3 = signed integer
        if( buf.isTagType((byte) 0) )  p.decodeNull(-1);
        else
        if( buf.isTagType((byte) 4) ) obj = new Float( p.decodeReal(-1));
        else
        if( buf.isTagType((byte) 3) ) obj = new Integer( p.decodeInteger(-1));

        // An unmatched tag type leaves obj null, the same result as a decoded null.
        return obj;
    }

}
