package com.callazo.green.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the web server's key and self-signed certificate with the JDK's keytool. The keystore
 * is {@link #KEY_FILE} (beside the web server configuration in the program data directory).
 */
public class CJKeyTool
{
    private static final CJTrace trace = new CJTrace(CJKeyTool.class);

    public static final File KEY_FILE = new File(CJProductDirectories.getProgramDataDir(), "webserver_base/conf/keystore");

    /** Days the certificate is valid. */
    public static final int VALIDITY_DAYS = 3650;

    private CJKeyTool()
    {
    }

    /**
     * Makes an RSA key pair with a self-signed certificate under the alias in the keystore
     * (created if missing). The first name is the certificate's common name; all names go in its
     * subject alternative names. The other fields are distinguished name values, already quoted
     * where they hold special characters; empty ones are left out.
     *
     * @return keytool's exit code: 0 on success
     */
    public static int createKey(String keystorePassword, String alias, File keystore, String[] dnsNames,
                                String orgUnit, String org, String city, String state, String country)
    {
        // Null and blank names are dropped and the rest trimmed. At least one must remain, since
        // the first becomes the CN.
        List<String> names = new ArrayList<String>();
        for (String name : dnsNames)
        {
            if (name != null && name.trim().length() > 0)
                names.add(name.trim());
        }
        if (names.isEmpty())
            return 1;
        StringBuilder dname = new StringBuilder("CN=").append(names.get(0));
        appendPart(dname, "OU", orgUnit);
        appendPart(dname, "O", org);
        appendPart(dname, "L", city);
        appendPart(dname, "ST", state);
        appendPart(dname, "C", country);
        StringBuilder san = new StringBuilder("SAN=");
        // Names a and b, for example, give SAN=dns:a,dns:b.
        for (int i = 0; i < names.size(); i++)
            san.append(i == 0 ? "" : ",").append("dns:").append(names.get(i));

        // The keystore's directory is made first. If it cannot be made, the result is 1 and
        // keytool never runs.
        File dir = keystore.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
        {
            trace.error("Cannot create directory " + dir);
            return 1;
        }
        // Uses the keytool of the running JVM, with .exe where the file separator is a backslash.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
            + (File.separatorChar == '\\' ? "keytool.exe" : "keytool");
        List<String> command = new ArrayList<String>();
        command.add(keytool);
        command.add("-genkeypair");
        command.add("-noprompt");
        command.add("-alias");
        command.add(alias);
        command.add("-keyalg");
        command.add("RSA");
        command.add("-keysize");
        command.add("2048");
        command.add("-validity");
        command.add(String.valueOf(VALIDITY_DAYS));
        command.add("-dname");
        command.add(dname.toString());
        command.add("-ext");
        command.add(san.toString());
        command.add("-keystore");
        command.add(keystore.getAbsolutePath());
        // The :env forms make keytool read both passwords from this variable, so store and key
        // share one password.
        command.add("-storepass:env");
        command.add("CJ_KEYSTORE_PASSWORD");
        command.add("-keypass:env");
        command.add("CJ_KEYSTORE_PASSWORD");
        try
        {
            ProcessBuilder builder = new ProcessBuilder(command);
            // the password goes through the environment, not the command line others can see
            builder.environment().put("CJ_KEYSTORE_PASSWORD", keystorePassword);
            // Error output is joined to standard output so that one read drains both and keytool
            // cannot stall on a full pipe. The text is logged on failure.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Closing standard input gives keytool end of input if it asks for anything.
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes());
            int status = process.waitFor();
            if (status != 0)
                trace.error("keytool failed (" + status + "): " + output);
            return status;
        }
        catch (Exception e)
        {
            trace.error("Cannot run keytool", e);
            // Sets the interrupt flag again, since catching the InterruptedException from waitFor
            // clears it.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return 1;
        }
    }

    private static void appendPart(StringBuilder dname, String key, String value)
    {
        if (value != null && value.trim().length() > 0)
            dname.append(", ").append(key).append('=').append(value.trim());
    }
}
