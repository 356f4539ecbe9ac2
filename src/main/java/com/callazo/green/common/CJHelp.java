package com.callazo.green.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Hands the "help context" to a callback: the certificate that signed property files
 * (family, product, licence) are verified against, as text (PEM or Base64 DER).
 * <p>
 * The certificate is the class-path resource {@value #CERTIFICATE_RESOURCE} beside this class,
 * shipped with the product. When the product does not carry it the context is null, and every
 * signed load is refused by {@link CJProperties#load(InputStream, String, String)}.
 */
public class CJHelp {
    public static final String CERTIFICATE_RESOURCE = "license.cer";

    /** Receives the context; see {@link CJHelp}. */
    public interface Context {
        void setContext(Object context);
    }

    private CJHelp() {}

    public static void initHelpContext(Context context) {
        context.setContext(readCertificate());
    }

    private static String readCertificate() {
        // The name is resolved relative to this class's package; a missing resource gives null.
        try (InputStream in = CJHelp.class.getResourceAsStream(CERTIFICATE_RESOURCE)) {
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream; the buffer is never empty, so 0 does not
            // occur.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            byte[] bytes = out.toByteArray();
            // Decoded as US-ASCII only to look for the PEM header.
            String text = new String(bytes, StandardCharsets.US_ASCII).trim();
            // a binary (DER) certificate is passed on as Base64 text
            if (!text.startsWith("-----BEGIN"))
                text = java.util.Base64.getEncoder().encodeToString(bytes);
            return text;
        } catch (IOException e) {
            // A read error counts as a missing certificate, which makes every signed load fail.
            return null;
        }
    }
}
