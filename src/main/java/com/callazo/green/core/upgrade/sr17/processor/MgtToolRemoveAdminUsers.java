/*
 * Writes a properties file of login names and passwords for operators holding an installer role,
 * but only when the product exports credentials and is an Open product. execute looks up the
 * operators node and passes it to createCvuAuthFile. That method collects the qualifying operators
 * into a CvuAuthProperties map and stores it at a path built from the MGTTOOL_DATA_DIR environment
 * variable. Any CJException raised along the way ends execute with nothing further done.
 */
package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Processor;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class MgtToolRemoveAdminUsers implements Processor
{
    private final static CJTrace trace = new CJTrace(MgtToolRemoveAdminUsers.class);

    /** The file name of the cVu auth. file. */
    private static final String authPropFileName = System.getenv("MGTTOOL_DATA_DIR") + "/auth.properties";


    public void execute(CoreNode node)
    {
        try
        {
     
            if (CoreProduct.doesExportCredentials())
                createCvuAuthFile( node.getSession().getRoot().evalToNode("/trees/config/operators"));

        } catch (CJException e) {}
    }

    /**
     * This method writes the file used to export admin credentials to cVu.
     */
    private static void createCvuAuthFile(CoreNode operatorsNode)
            throws CJException
    {
        // This is the second gate after doesExportCredentials in execute, and both must hold for a
        // file to be written.
        if (!CoreProduct.isAOpen())
            return;

        try
        {
            List<CoreNode> operatorList = operatorsNode.getChild("operatorlist").getChildren();
            CvuAuthProperties cvuAuthProperties = new CvuAuthProperties();


            for (CoreNode operatorCoreNode : operatorList)
            {
                String loginName = operatorCoreNode.getAttribute(CoreNode.KEY);
                String loginPwd = operatorCoreNode.getChild("password").getValueString();

                List<CoreNode> operatorRoles = operatorCoreNode.getChild("roles").getSortedChildren();

                if (!operatorRoles.isEmpty())
                {
                    for (CoreNode roleNode : operatorRoles)
                    {
                        // The role's TARGET is matched on its ending ignoring case, so a target
                        // ending in '/Installer' also qualifies. An operator with several such
                        // roles is put repeatedly under the same key, which leaves a single entry.
                        if (roleNode.getAttribute(CoreNode.TARGET).toLowerCase().endsWith("/installer"))
                            cvuAuthProperties.put(loginName, loginPwd);
                    }
                }
            }

            if (trace.general)
                trace.info("Created a cVu auth. file with [" + cvuAuthProperties.size() + "] entries.");

            try
            {
                // Opened with append set to false, so an existing file is replaced rather than
                // extended. A null comment means store writes no comment line, only the timestamp
                // line.
                cvuAuthProperties.store(new FileOutputStream(authPropFileName, false), null);
            }
            catch (FileNotFoundException e)
            {
                trace.error("Unable to create cVu auth. file:", e);
                throw new CJException("Could not create the auth.properties file", e);
            }
            catch (IOException e)
            {
                trace.error("Unable to create cVu auth. file:", e);
                throw new CJException("Could not create the auth.properties file", e);
            }
        }
        catch (CoreNotFoundException e)
        {
            trace.error("Unable to create cVu auth. file:", e);
            throw new CJException("Core exception while creating the auth.properties file", e);

        }
    }
    
    
    /**
     * A private sub class of Properties for providing a <tt>store</tt> method that writes simple name/value/comment pairs without
     * regard for Java escaped characters (such as control characters or Unicode characters).
     */
    private static class CvuAuthProperties extends Properties
    {
        /**
         * Overrides Properties.store so keys and values are written verbatim as key=value lines,
         * encoded as ISO-8859-1, without the escaping the base class applies. Line order follows
         * the keys enumeration of the underlying hashtable, not insertion order.
         */
        public synchronized void store(OutputStream out, String comments) throws IOException
        {
            BufferedWriter awriter;
            awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
            if (comments != null)
                writeln(awriter, "#" + comments);
            writeln(awriter, "#" + new Date().toString());
            for (Enumeration e = keys(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                String val = (String) get(key);
                writeln(awriter, key + "=" + val);
            }
            // The flush is needed because the BufferedWriter holds output until its buffer fills.
            awriter.flush();
        }

        private static void writeln(BufferedWriter bw, String s) throws IOException
        {
            bw.write(s);
            bw.newLine();
        }
    }
    

}
