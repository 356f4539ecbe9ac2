/*
 * Handles an uploaded CSR response certificate: the temporary file serves as both the uploaded and
 * the intended destination file, no action is chosen in determineAction, and assign imports the
 * certificate into the keystore named by the current location's reference name, returning a
 * localized success message. Any failure is rethrown as CJException, and postAssignFailureHandler
 * then deletes the temporary file.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.security.cert.CertificateParsingException;
import java.util.Locale;

public class CsrResponseUploadFileInfo extends UploadFileInfo
{
    public CsrResponseUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString)
    {
        super(wbs);
        extractCurrentLocation(dbidString);
        this.temporaryUploadedFile = temporaryUploadedFile;
        intendedDestinationFile = temporaryUploadedFile;
        filter = CJFileType.csrresponse.getHelper();
    }

    protected void determineAction()
    {
    }

    protected String assign() throws CJException
    {
        try
        {
            // The keystore is chosen by the current location's reference name.
            BACnetSCConnectionKeystore dc = new BACnetSCConnectionKeystore(currentLocation.getReferenceName());
            dc.importCert(wbs, temporaryUploadedFile);
            Locale locale = wbs.getOperator().getUserLocale();
            PropertyResource pr = new PropertyResource(locale, "StaticText");
            return pr.lookup("Certificate_successfully_imported");
        }
        catch (CertificateParsingException e)
        {
            // Parsing failures get a dedicated message; every other exception keeps its own
            // message in the wrapping CJException.
            throw new CJException("Not a valid certificate file: " + e.getCause().getMessage(), e);
        }
        catch (Exception e)
        {
            throw new CJException(e.getMessage(), e);
        }
    }
    
    public void postAssignFailureHandler()
    {
        temporaryUploadedFile.delete();
    }
}
