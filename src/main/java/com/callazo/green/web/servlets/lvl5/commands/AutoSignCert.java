/*
 * Generates a certificate in a keystore file named by the request, keeping that file inside the
 * keystore folder and choosing the keystore's first alias when none is given, then reports
 * success, or the error message on failure, as a window script call.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.comm.bacnetsc.api.tools.KeyToolException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.connection.BACnetSCConnectionKeystore;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;

public class AutoSignCert extends AbstractCommand
{
    @Override
    public void execute()
    {
        String keystore = request.getParameter("keystore");
        String storepass = request.getParameter("storepass");
        String ref = request.getParameter("ref");
        String alias = request.getParameter("alias"); // Empty or passed in

        // The keystore is named inside the keystore folder and must stay in it
        Path keystoreDir = Paths.get(BACnetSCConnectionKeystore.getKeystoreDir()).normalize();
        Path path = keystoreDir.resolve(keystore).normalize();

        try
        {
            // Path.startsWith compares whole name elements, so with folder /ks the name
            // "../etc/x.jks" normalizes to /etc/x.jks and fails, and a sibling /ks2 also fails.
            if (!path.startsWith(keystoreDir))
            {
                throw new KeyStoreException("Keystore is not in the keystore folder");
            }

            BACnetSCConnectionKeystore scKeystore = new BACnetSCConnectionKeystore(ref);

            // Fall back to the first alias in the keystore when none is given
            if (alias == null || alias.isBlank())
            {
                alias = scKeystore.getFirstAlias(path, storepass);
            }

            // Errors from the alias lookup or generation reach the same catch below.
            scKeystore.autoGenerate(path, storepass, alias);
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "success()"));
        }
        catch (KeyToolException | KeyStoreException e)
        {
            // The message is passed through CJIO.js before it goes inside the double-quoted
            // argument.
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "failed(\"" + CJIO.js(e.getMessage()) + "\")"));
        }

    }
}
