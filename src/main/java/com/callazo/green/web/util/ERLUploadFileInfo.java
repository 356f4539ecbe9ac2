/*
 * Imports an uploaded XML file into the equipment above the location named by a dbid string. The
 * actions are fixed to overlaying and reloading, so determineAction does no checks. assign parses
 * the file with JDOM, makes sure the equipment is not busy and hands the document to
 * EquipmentImportHelper. Every failure is rethrown as a CJException naming the file. The uploaded
 * temporary file also serves as the destination, and it is deleted when assignment fails.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.EquipmentImportHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ERLUploadFileInfo extends UploadFileInfo {


    /**
     * The location comes from dbidString rather than from the session.
     */
    ERLUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, String dbidString) {
        super(wbs);
        extractCurrentLocation(dbidString);
        this.temporaryUploadedFile = temporaryUploadedFile;
        filter = CJFileType.erl.getHelper();


    }

    @Override
    protected void determineAction() throws CJException {
        // The same overlay and reload-all actions are chosen whatever the file or location state.
        actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);
    }

    @Override
    protected String assign() throws CJException {
        if (!temporaryUploadedFile.exists()) {
            throw new CJException("Could not find uploaded file");
        }
        InputStream istream = null;
        try {
            istream = new FileInputStream(temporaryUploadedFile);
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs from the uploaded document
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(istream);
            CoreNode equipment = currentLocation.findMyEquipment();
            // The busy check runs only after parsing succeeds, so a malformed file fails before
            // any equipment check.
            busyCheck(Arrays.asList(equipment));
            EquipmentImportHelper.processDocument(doc, equipment);
        } catch (IOException ex) {
            throw new CJException("Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        } catch (JDOMException ex) {
            throw new CJException("Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        } catch (CJException ex) {
            throw new CJException("Failed to import " + temporaryUploadedFile.getName() + ". " + ex.getMessage());
        } catch (Throwable thrownThing) {
            // Errors and any other Throwable are caught here too, so callers only ever see a
            // CJException that carries the original message.
            throw new CJException("Failed to import " + temporaryUploadedFile.getName() + ". " + thrownThing.getMessage());
        } finally {
            try {
                // Any close failure is ignored, including the NullPointerException when opening
                // the stream had failed and istream is still null.
                istream.close();
            } catch (Exception ex) {
            }
        }
        return null;
    }


    @Override
    public void postAssignFailureHandler() {
        //always remove
        temporaryUploadedFile.delete();
    }

    @Override
    public File getFileDestination() {
        // The upload is never copied elsewhere, so the temporary file is reported as the final
        // location.
        return temporaryUploadedFile;
    }


}
