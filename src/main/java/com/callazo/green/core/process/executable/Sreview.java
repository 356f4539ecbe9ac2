/*
 * Implements the sreview command. It asks a SecurityReviewCollector for a SecurityReviewData
 * snapshot and prints it in one of three shapes, chosen by the first argument. The show path
 * formats the snapshot as a plain-text report with section headings. The json path serializes the
 * whole data object with Jackson. The spy path copies selected fields into small private records,
 * grouped under section keys next to product release details. Each call builds its own collector
 * and mapper, so calls share no state, and collector or serialization failures go to stderr
 * instead of being thrown.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.securityreview.SecurityReviewCollector;
import com.callazo.green.securityreview.SecurityReviewData;
import com.callazo.green.securityreview.SecurityReviewException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Sreview extends CoreBuiltinBase {
    /**
     * Static command metadata, filled once by the static initializer and returned by getProcInfo;
     * builtinMain also prints its usage text for the help subcommand.
     */
    public final static CoreProcInfo info = new CoreProcInfo();

    /**
     * Printed above and below each section title in the text report, and it ends in its own
     * newline.
     */
    public static final String SECTION_DIVIDER = "-----------------------------------------------------------------------------------\n";

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 201;
        info.description = "Security review.";
        // The spy subcommand handled in builtinMain is not listed here, so help shows only show,
        // json and help.
        info.usage = "sreview [show] .................................... Returns security review\r\n" +
                "sreview json ...................................... Returns security review in JSON format\r\n" +
                "sreview help ...................................... Returns help for sreview.\r\n";
    }

    public static CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        // The argument is lowercased before matching, so JSON or Show also work, and "show" is
        // passed as the default value.
        String subcommand = nextStringArg("show").toLowerCase();
        switch (subcommand) {
            case "help":
                stdout.println(info.usage);
                break;
            case "show":
                generateSecurityReviewReport();
                break;
            case "json":
                generateJson();
                break;
            case "spy":
                generateJsonSectioned();
                break;
            default:
                stdout.println("Sorry, unsupported command.");
                break;
        }

        // The exit code is 0 on every branch, including unsupported subcommands and failed
        // reports, which only print messages.
        return 0;
    }

    /**
     * Serializes the entire SecurityReviewData object as pretty-printed JSON, letting Jackson
     * choose the fields from the object itself.
     */
    private void generateJson() {
        SecurityReviewCollector collector = new SecurityReviewCollector();

        try {
            SecurityReviewData data = collector.getData();

            // create mapper
            ObjectMapper mapper = new ObjectMapper();

            // set up the config for un-annotated "POJOs"...
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm");
            // With a date format set, Jackson writes Date values as text in this pattern instead
            // of as numeric timestamps.
            mapper.setDateFormat(df);

            String output = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);

            stdout.println(output);
        } catch (SecurityReviewException | JsonProcessingException e) {
            reportFailure(e);
        }
    }

    /**
     * Shared failure path for all three report paths; only the exception message is printed, with
     * no stack trace.
     */
    private void reportFailure(Exception e) {
        stderr.println("Security report failed to generate: " + e.getMessage());
    }

    /**
     * These records only shape the spy output. Jackson writes each component as a JSON field named
     * exactly like the component, so renaming a component changes the emitted key. Every component
     * is a String, so flags and counts appear as quoted text.
     */
    private record ReleaseInfo(
            String vendorNameSpace,
            String vendor,
            String product,
            String build          ) {}

    private record WebserverInfo(
            String sslMode,
            String tlsInUse,
            String tlsVersion,
            String httpRedirectToHttps,
            String unsignedAddonsAllowed,
            String soapOverHttpAllowed,
            String forwardedClientAddress ) {}

    /**
     * Used instead of CertificateInfo when a custom keystore is in use, so the Certificate section
     * then carries only this flag.
     */
    private record CustomCertificateInfo(
            String certificateCustom        ) {}

    private record CertificateInfo(
            String certificateCustom,
            String certificateDefaultSelfSigned,
            String certificateIssuer,
            String certificateExpired,
            String certificateNotYetValid,
            String certificateExpiresAfter ) {}

    private record EmailInfo(
            String secureSMTPEnabled  ) {}

    private record OperatorInfo(
            String numOperatorsNeverLoggedIn,
            String numOperatorsOver180Days,
            String passwordPolicyEnforced,
            String numOperatorsExempt   ) {}

    private record UpdateInfo(
            String cumulativeUpdateFilename,
            String getCumulativeUpdateNotes   ) {}


    /**
     * Builds a two-key object. releaseInfo holds the vendor, distribution and build from
     * CJProduct, and features holds one entry per report section, in the same order as the text
     * report.
     */
    private void generateJsonSectioned() {
        SecurityReviewCollector collector = new SecurityReviewCollector();

        try {
            SecurityReviewData data = collector.getData();

            // create mapper
            ObjectMapper mapper = new ObjectMapper();

            // set up the config for un-annotated "POJOs"...
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd hh:mm");
            mapper.setDateFormat(df);

            // LinkedHashMap keeps insertion order, so the JSON lists releaseInfo before features,
            // and the sections appear in the order they are put.
            HashMap<String, Object> payloadMap = new LinkedHashMap<>();
            payloadMap.put("releaseInfo", new ReleaseInfo("vendor.example",
                    CJProduct.getVendorName(LanguageManager.ENGLISH_LANG_INFO.getLangExt()),
                    CJProduct.getDistName(),
                    CJProduct.getBuildVersion()
                    )
            );

            // Each value goes through String.valueOf, so a true flag, for example, becomes the
            // string "true".
            HashMap<String, Object> dataMap = new LinkedHashMap<>();
            // Webserver
            dataMap.put("Webserver", new WebserverInfo(
                    String.valueOf(data.getSslMode()),
                    String.valueOf(data.isTlsInUse()),
                    String.valueOf(data.getTlsVersion()),
                    String.valueOf(data.isAllowSslRedirect()),
                    String.valueOf(data.isUnsignedAddonsAllowed()),
                    String.valueOf(data.isSoapOverHttpAllowed()),
                    String.valueOf(data.isForwardedClientAddress())
            ));

            // Certificate
            if (data.isCertificateCustom()) {
                // The literal "true" mirrors the branch condition; the other certificate fields
                // are left out for custom keystores.
                dataMap.put("Certificate", new CustomCertificateInfo("true"));
            } else {
                // The expiry is formatted here with the same df pattern the mapper uses, because
                // the record holds it as a String and the mapper's date format would not apply to
                // it.
                dataMap.put("Certificate", new CertificateInfo("false",
                        String.valueOf(data.isCertificateDefaultSelfSigned()),
                        String.valueOf(data.getCertificateIssuer()),
                        String.valueOf(data.isCertificateExpired()),
                        String.valueOf(data.isCertificateNotYetValid()),
                        df.format(data.getCertificateExpiresAfter())
                ));
            }

            // Email
            dataMap.put("Email", new EmailInfo(
                    String.valueOf(data.isSecureSMTPEnabled())
            ));

            // Operators
            dataMap.put("Operators", new OperatorInfo(
                    String.valueOf(data.getNumOperatorsNeverLoggedIn()),
                    String.valueOf(data.getNumOperatorsOver180Days()),
                    String.valueOf(data.isPasswordPolicyEnforced()),
                    String.valueOf(data.getNumOperatorsExempt())
            ));

            // Updates
            dataMap.put("Update", new UpdateInfo(
                    String.valueOf(data.getCumulativeUpdateFilename()),
                    String.valueOf(data.getCumulativeUpdateNotes())
            ));

            payloadMap.put("features", dataMap);
            String output = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payloadMap);

            stdout.println(output);
        } catch (SecurityReviewException | JsonProcessingException e) {
            reportFailure(e);
        }
    }

    /**
     * The report is built in memory by processData and printed in a single println, so nothing is
     * printed if the collector fails.
     */
    private void generateSecurityReviewReport() {
        SecurityReviewCollector collector = new SecurityReviewCollector();

        try {
            stdout.println(processData(collector.getData()));
        } catch (SecurityReviewException e) {
            reportFailure(e);
        }
    }

    /**
     * Builds a title and rule, then Webserver, Certificate, Email, Operators and Updates sections,
     * each headed by its title between two SECTION_DIVIDER lines. Flags and counts are appended as
     * Java renders them, such as true or 3.
     */
    private String processData(SecurityReviewData data) {
        StringBuilder builder = new StringBuilder();

        builder.append("Security Report\n");

        builder.append("===================================================================================\n");
        builder.append("Webserver\n").append(SECTION_DIVIDER);
        builder.append("SSL Mode: ").append(data.getSslMode()).append("\n");
        builder.append("TLS in use: ").append(data.isTlsInUse()).append("\n");

        // The protocol line appears only when TLS is in use, and the redirect line also needs SSL
        // mode "both"; with mode "both" and TLS off, neither line is printed. Putting the constant
        // first in equals means a null mode does not throw.
        if (data.isTlsInUse()) {
            builder.append("TLS protocols: ").append(data.getTlsVersion()).append("\n");

            if ("both".equals(data.getSslMode())) {
                builder.append("HTTP redirect to HTTPS: ").append(data.isAllowSslRedirect()).append("\n");
            }
        }

        builder.append("Allow unsigned addons: ").append(data.isUnsignedAddonsAllowed()).append("\n");
        builder.append("Allow SOAP over HTTP: ").append(data.isSoapOverHttpAllowed()).append("\n");
        builder.append("Reads X-Forwarded-For Header: ").append(data.isForwardedClientAddress()).append("\n");

        builder.append(SECTION_DIVIDER).append("Certificate\n").append(SECTION_DIVIDER);

        // A custom keystore replaces all five certificate detail lines with a single notice.
        if (data.isCertificateCustom()) {
            builder.append("*** Custom certificate keystore used ***\n");
        } else {
            builder.append("Self-signed certificate in use: ").append(data.isCertificateDefaultSelfSigned()).append("\n");
            builder.append("Certificate issued by: ").append(data.getCertificateIssuer()).append("\n");
            builder.append("Certificate expired: ").append(data.isCertificateExpired()).append("\n");
            builder.append("Certificate not yet valid: ").append(data.isCertificateNotYetValid()).append("\n");
            // Appended through the value's own string form, unlike the spy output, which formats
            // it with the date pattern.
            builder.append("Certificate Expires: ").append(data.getCertificateExpiresAfter()).append("\n");
        }

        builder.append(SECTION_DIVIDER).append("Email\n").append(SECTION_DIVIDER);

        builder.append("Secure SMTP enabled on email server: ").append(data.isSecureSMTPEnabled()).append("\n");

        builder.append(SECTION_DIVIDER).append("Operators\n").append(SECTION_DIVIDER);

        builder.append("Operators never logged in: ").append(data.getNumOperatorsNeverLoggedIn()).append("\n");
        builder.append("Operators last login > 180 days: ").append(data.getNumOperatorsOver180Days()).append("\n");
        builder.append("Password policy enforced: ").append(data.isPasswordPolicyEnforced()).append("\n");
        builder.append("Operators excempt from password policy: ").append(data.getNumOperatorsExempt()).append("\n");

        builder.append(SECTION_DIVIDER).append("Updates\n").append(SECTION_DIVIDER);

        builder.append("Last cumulative update applied: ").append(data.getCumulativeUpdateFilename());

        // Only an empty notes string suppresses the parenthesised part. For file U and notes N the
        // line reads "Last cumulative update applied: U (N)", and the newline follows either way.
        if (!"".equals(data.getCumulativeUpdateNotes())) {
            builder.append(" (").append(data.getCumulativeUpdateNotes()).append(")");
        }
        builder.append("\n");

        return builder.toString();
    }
}
