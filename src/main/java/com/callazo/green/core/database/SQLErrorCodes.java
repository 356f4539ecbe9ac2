package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.XMLHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Hold and expose database error messages.
 */
public class SQLErrorCodes
{
    /**
     * The SQL error codes file location.
     */
    private static final File sqlCodesFile = new File(CJProductDirectories.getXmlfilesDir(), "sqlcodes.xml");

    /**
     * The database type for which the error messages should be displayed.
     */
    private String dbType;

    /**
     * The error messages for the database type as extracted from the sql codes files.
     */
    private Map<String, String> errorMessages;

    /**
     * Sql codes file last mod time.
     */
    private long sqlCodesFileLastModTime;

    /**
     * dbType picks the child element under each code entry whose text is the error code to look
     * up.
     */
    public SQLErrorCodes(String dbType)
    {
        this.dbType = dbType;   
    }

    /**
     * Return the error message based on the error code found in the SQL exception.
     * @param errorCode the error code
     * @return the error message or null if none is found
     */
    public synchronized String getMessage(String errorCode)
    {
        // The file is parsed again whenever its modification time changes, so edits take effect
        // without a restart. The first call always loads it, because the stored time starts at 0.
        long propFileCurModTime = sqlCodesFile.lastModified();
        if(propFileCurModTime != sqlCodesFileLastModTime)
        {
            errorMessages = extractErrorMessages(sqlCodesFile, dbType);
            sqlCodesFileLastModTime = propFileCurModTime;
        }

        // A failed parse leaves the map null, and every lookup then returns null until the file
        // changes again.
        if (errorMessages == null)
        {
            return null;
        }

        String msg = errorMessages.get(errorCode);
        return msg;
    }

    /**
     * Extract the error messages for the dbType
     * @param codesFile the sql codes file
     * @param dbType the database type
     * @return the map of error messages
     */
    private static Map<String, String> extractErrorMessages(File codesFile, String dbType) 
    {
        //This is how codes are written in the file
        dbType = dbType.toLowerCase();
        //Output map
        Map<String, String> map = new HashMap<String, String>();
        
        try
        {
            Document doc = XMLHelper.JDOMParse(codesFile);
            List codes = doc.getRootElement().getChildren("code");
            Iterator it = codes.iterator();
            while (it.hasNext())
            {
                Element code = (Element)it.next();
                Element myCode = code.getChild(dbType);
                // Codes without an entry for this database are skipped; if a code appears twice,
                // the later one wins.
                if (myCode != null)
                {
                    Element message = code.getChild("message");
                    map.put(myCode.getText(), message.getText());
                }
            }
            return map;
        }
        catch (Exception ex)
        {
            CJProduct.logFault("Error reading error properties: ", ex);
            return null;
        }
    }

}
