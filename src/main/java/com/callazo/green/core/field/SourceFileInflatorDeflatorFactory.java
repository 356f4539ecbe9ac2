/*
 * Supplies the SourceFileInflatorDeflator for each kind of source file. Most getters lazily create
 * one shared instance under the class lock, so all callers asking for the same kind share it; view
 * and BACview each get their own ViewBuilder instance. The driver getter returns a new instance on
 * every call. DefaultSourceFileInflatorDeflator, used for equipment and index files, copies bytes
 * unchanged in both directions and derives the signature from a content hash.
 */
package com.callazo.green.core.field;

import com.callazo.green.builder.foundation.TouchViewSourceFileInflatorDeflator;
import com.callazo.green.builder.foundation.ViewBuilderSourceFileInflatorDeflator;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.logicbuilder.foundation.LogicBuilderSourceFileInflatorDeflator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class SourceFileInflatorDeflatorFactory
{

    private static SourceFileInflatorDeflator logicFileInflatorDeflator;
    private static SourceFileInflatorDeflator equipmentFileInflatorDeflator;
    private static SourceFileInflatorDeflator viewFileInflatorDeflator;
    private static SourceFileInflatorDeflator bacviewFileInflatorDeflator;
    private static SourceFileInflatorDeflator touchviewFileInflatorDeflator;
    private static SourceFileInflatorDeflator indexFileInflatorDeflator;


    /**
     * Being synchronized on the class means the null check and the creation happen once, even with
     * concurrent callers.
     */
    public static synchronized SourceFileInflatorDeflator getLogicFileInflatorDeflator()
    {
        if (logicFileInflatorDeflator == null)
        {
            logicFileInflatorDeflator = new LogicBuilderSourceFileInflatorDeflator();
        }

        return logicFileInflatorDeflator;
    }

    public static synchronized SourceFileInflatorDeflator getEquipmentFileInflatorDeflator()
    {
        if (equipmentFileInflatorDeflator == null)
        {
            equipmentFileInflatorDeflator = new DefaultSourceFileInflatorDeflator();
        }
        return equipmentFileInflatorDeflator;
    }

    public static synchronized SourceFileInflatorDeflator getViewFileInflatorDeflator()
    {
        if (viewFileInflatorDeflator == null)
        {
            viewFileInflatorDeflator = new ViewBuilderSourceFileInflatorDeflator();
        }
        return viewFileInflatorDeflator;
    }

     public static synchronized SourceFileInflatorDeflator getBACViewFileInflatorDeflator()
     {
        if(bacviewFileInflatorDeflator == null)
        {
            bacviewFileInflatorDeflator = new ViewBuilderSourceFileInflatorDeflator();
        }
        return bacviewFileInflatorDeflator;
     }

     public static synchronized SourceFileInflatorDeflator getTouchViewFileInflatorDeflator()
     {
        if(touchviewFileInflatorDeflator == null)
        {
            touchviewFileInflatorDeflator = new TouchViewSourceFileInflatorDeflator();
        }
        return touchviewFileInflatorDeflator;
     }

    /**
     * Has no cache field, so each caller gets its own instance.
     */
    public static synchronized SourceFileInflatorDeflator getDriverFileInflatorDeflator()
    {
        return new DriverSourceFileInflatorDeflator();
    }

    public static synchronized SourceFileInflatorDeflator getIndexFileInflatorDeflator()
    {
        if(indexFileInflatorDeflator == null)
        {
            indexFileInflatorDeflator = new DefaultSourceFileInflatorDeflator();
        }
        return indexFileInflatorDeflator;
    }

    /**
     * Applies no transformation. initializeForInflate and shutdown do nothing, and lockFile never
     * locks and returns false.
     */
    public static class DefaultSourceFileInflatorDeflator implements SourceFileInflatorDeflator
    {

        public void initializeForInflate() throws CJException {
        }

        /**
         * Overwrites outputFile with the bytes as given and ignores the interaction.
         */
        public void inflate(byte[] bytesToInflate, File outputFile, SourceFileInflatorDeflatorInteraction interaction) throws CJException {
            OutputStream os = null;
            try
            {
                os = new BufferedOutputStream(new FileOutputStream(outputFile));
                os.write(bytesToInflate);
                // Closing inside the try makes a failed flush surface as CJException; the quiet
                // close in finally covers only the failure path.
                os.close();
            }
            catch (IOException e)
            {
                throw new CJException(e.getMessage(), e);
            }
            finally
            {
                if (os != null)
                    IOUtils.closeQuietly(os);
            }
        }

        public void shutdown()
        {
        }


        /**
         * Reads the whole file into memory; the interaction is never notified.
         */
        public byte[] deflate(File fileToDeflate, SourceFileInflatorDeflatorInteraction interaction)
                throws CJException

        {
            try
            {
                return CJIoUtils.getFileContentsAsByteArray(fileToDeflate);
            }
            catch (IOException e)
            {
                throw new CJException(e.getMessage(), e);
            }
        }

        /**
         * Builds a base-13 polynomial over signed bytes that wraps on int overflow and prints it
         * in hex. Bytes {1, 2} give 1*13+2 = 15, or "f". A single byte 0xFF (-1) gives "-1", and
         * an empty file gives "0".
         */
        public String getDownloadSignature(File file)
                throws CJException
        {
            try
            {
                byte[] fileContents = CJIoUtils.getFileContentsAsByteArray(file);
                int signatureVal = 0;
                for(byte fileContent: fileContents)
                    signatureVal = signatureVal * 13 + fileContent;
                return Integer.toString(signatureVal, 16);
            }
            catch (IOException e)
            {
                throw new CJException(e.getMessage(), e);
            }
        }

        public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction)
        {
            return false;
        }

    }
}
