/*
 * Defines a seventeen-row table object with the same six parallel, index-aligned lists as the
 * four-row feedback table, seeded with default labels, values and units and with no limits. Unlike
 * that table, a row value may also be a character string. The first row holds one, encodeData
 * writes strings as character strings, and decodeData reads tag type 7 back as a String. The
 * getters return the live lists, so changes made through them alter the table directly.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InputValuesTableObject extends TableObject {
    /**
     * Each of the six lists gets exactly 17 entries in the constructor, one for each label, which
     * keeps them aligned.
     */
    private final int TABLE_SIZE = 17;
    /**
     * Returned by getTableType; it differs from the feedback table's value of 1.
     */
    private final int table_type = 2;

    private List<String> labels = new ArrayList<String>(TABLE_SIZE);
    private List<Object> values = new ArrayList<Object>(TABLE_SIZE);
    private List<Boolean> modes = new ArrayList<Boolean>(TABLE_SIZE);
    private List<Integer> units = new ArrayList<Integer>(TABLE_SIZE);
    private List<Object> lows = new ArrayList<Object>(TABLE_SIZE);
    private List<Object> highs = new ArrayList<Object>(TABLE_SIZE);

    /* setup some initial default data */
    public  InputValuesTableObject(int instance)
    {
        super( instance  );

        labels.add("ADDRESS");
        labels.add("SPT");
        labels.add("OCCSPT");
        labels.add("OCSP");
        labels.add("OHSP");
        labels.add("UCSP");
        labels.add("UHSP");
        labels.add("OCC");
        labels.add("MAXAIR");
        labels.add("CREQ");
        labels.add("HREQ");
        labels.add("OCREQ");
        labels.add("OHREQ");
        labels.add("SPRH");
        labels.add("SPAQ");
        labels.add("DPOS");
        labels.add("OPSTART");

        // Row 0 holds a String, the only non-numeric value in the table, which is why encodeData
        // and decodeData here also handle strings.
        values.add("58163:4");
        values.add(new Float(72.0));
        values.add(new Float(72.0));
        values.add(new Float(74.0));
        values.add(new Float(70.0));

        values.add(new Float(90.0));
        values.add(new Float(55.0));
        values.add(new Integer(1));
        values.add(new Integer(196));

        // Rows 9 to 12 start with no value and are encoded as null.
        values.add(null);
        values.add(null);
        values.add(null);
        values.add(null);

        // Rows 13 and 14 start at -999 as Integers, so they encode as signed integers rather than
        // as reals.
        values.add(new Integer(-999));
        values.add(new Integer(-999));
        values.add(new Integer(97));
        values.add(new Integer(0));

        for(int idx=0;idx<TABLE_SIZE;idx++)
            modes.add(Boolean.TRUE);

        // No units for 1st item
        units.add(null);
        // The next 6 are degrees
        units.add(new Integer(64));
        // Together with the adds around it, units holds null for row 0, 64 for rows 1 to 6 and
        // null for rows 7 to 16, which makes 17 entries in all.
        units.add(new Integer(64));
        units.add(new Integer(64));
        units.add(new Integer(64));

        units.add(new Integer(64));
        units.add(new Integer(64));
        // The remaining 10 have no units
        units.add(null);
        units.add(null);

        units.add(null);
        units.add(null);
        units.add(null);
        units.add(null);

        units.add(null);
        units.add(null);
        units.add(null);
        units.add(null);

        // No low/high limits
        for(int idx=0;idx<TABLE_SIZE;idx++){
            lows.add(null);
            highs.add(null);
        }

        setObjectName("Input Values");
    }

    @Override
    public List<String> getLabels()
    {
        // Returned directly, not copied.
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
        // The type checks run in the order null, Double or Float, Integer, String; a value of any
        // other type, such as a Boolean, writes nothing.
        if( obj == null )
            p.encodeNull(-1);
        else
            if( obj instanceof Double || obj instanceof Float )
                p.encodeReal(-1, ((Number) obj).floatValue() );
            else
                if( obj instanceof Integer )
                    p.encodeInteger(-1, ((Integer) obj).intValue() );
                else
                    if( obj instanceof String)
                        p.encodeCharacterString(-1, (String) obj, (byte) 0);
    }

    @Override
    public Object decodeData(BACnetPacket p)
            throws CommException
    {
        Object obj = null;
        ASNBuffer buf = p.getAsnBuffer();

        // Peeking leaves the value in place for whichever decode call matches its tag type.
        buf.peekTag();

        // 0 = null, 4 = real, 3 = signed integer, 7 = character string
        if( buf.isTagType((byte) 0) )  p.decodeNull(-1);
        else
        if( buf.isTagType((byte) 4) ) obj = new Float( p.decodeReal(-1) );
        else
        if( buf.isTagType((byte) 3) ) obj = new Integer( p.decodeInteger(-1) );
        else
        if( buf.isTagType((byte) 7) ) obj = p.decodeCharacterString(-1);

        // Returns null both for an encoded null and for any tag type other than 0, 3, 4 or 7.
        return obj;
    } ;
}
