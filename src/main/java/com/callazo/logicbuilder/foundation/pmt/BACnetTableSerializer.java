/*
 * Serializes the BACnet PMT table through the inherited PMTTableSerializer logic. It changes two
 * things: data starts at column 2, and every row's Excel ID is set to Integer.MAX_VALUE before a
 * table is read.
 */
package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.io.BufferedReader;
import java.io.IOException;

public class BACnetTableSerializer extends PMTTableSerializer
{
    public BACnetTableSerializer(ControlProgram program, LanguageInfo lang)
    {
        super(program, lang);
        // Overrides the inherited starting column so parsing and writing of table cells begin at
        // column 2.
        startingColumn = 2;
    }

     /**
      * The cast requires the table to be a BACnetTableModel, and any other TableData fails with
      * ClassCastException before anything is read. The Excel IDs are reset first, so the values
      * left in them are Integer.MAX_VALUE unless super.read assigns new ones.
      */
     protected void read(BufferedReader inFile, com.callazo.green.builderutils.foundation.serialize.table.TableData table)
             throws IOException, ImportFailureException {
         // Reset all Excel IDs before reading the table
         ((com.callazo.logicbuilder.userinterface.pmt.table.BACnetTableModel)table).setAllExcelIDs(Integer.toString(Integer.MAX_VALUE));
         super.read(inFile, table);
    }


}
