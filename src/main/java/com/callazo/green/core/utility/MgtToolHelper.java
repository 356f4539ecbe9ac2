/*
 * Writes the login names and passwords of operators holding an installer role to an
 * auth.properties file, and only when CoreProduct.isAOpen() is true. It walks the operator list,
 * reading each operator's password child and role targets. The entries are collected in a
 * Properties subclass whose store method writes them to the file named from the MGTTOOL_DATA_DIR
 * environment variable. Missing nodes and I/O errors are logged and rethrown as CJException.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;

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

public class MgtToolHelper {
    private static final CJTrace trace = new CJTrace(MgtToolHelper.class);

    /**
     * Read once when the class loads, so changes to the variable later have no effect.
     */
    private static final String authPropFileName = System.getenv("MGTTOOL_DATA_DIR") + "/auth.properties";

    public static void createCvuAuthFile(CoreNode operatorsNode) throws CJException
    {
        if (!CoreProduct.isAOpen()) { return; } // no cvu auth file necessary for other products

        try {
            // A missing operatorlist, password or roles child throws CoreNotFoundException, and
            // the whole file is then skipped.
            List<CoreNode> operatorList = operatorsNode.getChild("operatorlist").getChildren();

            CvuAuthProperties cvuAuthProperties = new CvuAuthProperties();
            for (CoreNode operatorCoreNode : operatorList) {
                String loginName = operatorCoreNode.getAttribute(CoreNode.KEY);
                String loginPwd = operatorCoreNode.getChild("password").getValueString();
                List<CoreNode> operatorRoles = operatorCoreNode.getChild("roles").getSortedChildren();

                if (!operatorRoles.isEmpty()) {
                    for (CoreNode roleNode : operatorRoles) {
                        // A role counts when its target ends in /installer, in any case. An
                        // operator with several such roles is put again with the same value, and a
                        // repeated login name keeps the last password.
                        if (roleNode.getAttribute(CoreNode.TARGET).toLowerCase().endsWith("/installer")) {
                            // Only operators with the installer role are added to the cvu props.
                            cvuAuthProperties.put(loginName, loginPwd);
                        }
                    }
                }
            }
            
            if (trace.general) {
                trace.info("Created a cVu auth. file with ["+cvuAuthProperties.size()+"] entries.");
            }

            try {
                // Write cvu properties file with the installer operators' user names and passwords.
                cvuAuthProperties.store(new FileOutputStream(authPropFileName, false), null);
            } catch (FileNotFoundException e) {
                trace.error("Unable to create cVu auth. file:", e);
                throw new CJException("Could not create the auth.properties file", e);
            } catch (IOException e){
                trace.error("Unable to create cVu auth. file:", e);
                throw new CJException("Could not create the auth.properties file", e);
            }
        } catch (CoreNotFoundException e) {
            trace.error("Unable to create cVu auth. file:", e);
            throw new CJException("Core exception while creating the auth.properties file", e);
        }
    }

    /**
     * Overrides store so it writes a timestamp comment and then each entry as key=value in
     * ISO-8859-1, in hashtable order.
     */
    private static class CvuAuthProperties extends Properties
    {
        @Override
        public synchronized void store (OutputStream out, String comments)
                throws IOException
        {
            BufferedWriter awriter;
            awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
            if (comments != null) {
                writeln(awriter, "#" + comments);
            }
            writeln(awriter, "#" + new Date().toString());
            for (Enumeration e = keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                String val = (String)get(key);

                writeln(awriter, key + "=" + val);
            }

            // Flushes the buffered writer so the entries reach the stream.
            awriter.flush();
        }

        private static void writeln (BufferedWriter bw, String s) throws IOException
        {
            bw.write(s);
            bw.newLine();
        }
    }

}
