package com.callazo.green.comm.ccn;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * A language text table (type 145) of a CCN device: a list of up to 240 texts by position, used
 * for the names and discrete texts of the device's points. Its block 1 holds the texts (a chosen
 * layout): for each its length and its characters.
 */
public class CcnLangTextTable extends CcnTable
{
    private List<String> texts;

    public CcnLangTextTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int element, int instance)
    {
        super(service, header, bus, element, instance);
    }

    public synchronized void setTexts(List<String> texts)
    {
        // Copied, so later changes to the caller's list do not show; setting it also stops
        // uploadTable from reading.
        this.texts = new ArrayList<String>(texts);
    }

    /**
     * Reads the texts from the device, unless they are already known.
     */
    public synchronized void uploadTable() throws CJException
    {
        if (texts != null)
            return;
        int[] count = new int[1];
        CcnBuffer buffer = readBlock(DEFINITION_BLOCK, count);
        List<String> read = new ArrayList<String>();
        try
        {
            for (int i = 0; i < count[0]; i++)
                read.add(CcnClientHelper.decodeText(buffer, buffer.decodeByte()));
        }
        catch (CommException e)
        {
            throw new CcnException("Malformed language text table " + getName() + ": " + e.getMessage(), e);
        }
        // Assigned only after all texts decode, so a failed read leaves it null and the next call
        // reads again.
        texts = read;
    }

    /**
     * Returns the text at the position, or "" past the end of the list.
     */
    public synchronized String getTextAtPosition(int position) throws CJException
    {
        // The first call may read from the device and throw; later calls use the stored texts.
        uploadTable();
        // Negative positions also give "".
        return position >= 0 && position < texts.size() ? texts.get(position) : "";
    }
}
