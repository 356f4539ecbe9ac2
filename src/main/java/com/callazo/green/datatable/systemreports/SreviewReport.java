/*
 * Builds the security review as a three-column table of section, setting and value, one row per
 * item. A privilege check comes first, then a single SecurityReviewCollector call supplies every
 * value. Some rows appear only under conditions: TLS details only when TLS is in use, and
 * certificate details only for the non-custom keystore. The addRow helper turns every value into
 * text before it is stored.
 */
package com.callazo.green.datatable.systemreports;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.datatable.builder.RowBuilder;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.provider.SystemReport;
import com.callazo.green.datatable.registry.ExecutionContext;
import com.callazo.green.securityreview.SecurityReviewCollector;
import com.callazo.green.securityreview.SecurityReviewData;
import com.callazo.green.securityreview.SecurityReviewException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;

/**
 * System report of the security review (the same items as the "sreview" command): web server,
 * certificate, e-mail, operator and update settings, one row per item. Restricted to holders of
 * {@link OperatorInfo#REQUIRED_PRIVILEGE}.
 */
public class SreviewReport implements SystemReport {
    /**
     * Section labels go into the table exactly as written here and are not looked up by locale,
     * unlike the display name.
     */
    private static final String SECTION_WEBSERVER = "Webserver";
    private static final String SECTION_CERTIFICATE = "Certificate";
    private static final String SECTION_EMAIL = "Email";
    private static final String SECTION_OPERATORS = "Operators";
    private static final String SECTION_UPDATES = "Updates";

    @Override
    public String getDisplayName(Locale locale) {
        // The display name is the "Security_Review" entry of the "StaticText" resources for the
        // given locale.
        return new PropertyResource(locale, "StaticText").lookup("Security_Review");
    }

    @Override
    public String getReportCategory() {
        return "security";
    }

    @Override
    public boolean isTableForLocation(@NotNull Operator operator, @NotNull Location location) {
        // Same rule as the operator report: the System location of the geographic tree, for
        // holders of the administrator privilege.
        return operator.getFunctionalPrivilegeTester().hasPrivilege(OperatorInfo.REQUIRED_PRIVILEGE) &&
                location.getType() == LocationType.System && location.getTree().getType() == SystemTree.Geographic;
    }

    @Override
    public Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String reportId, @NotNull ExecutionContext executionContext) throws TableException {
        // The privilege is checked again here, and createTable does not depend on
        // isTableForLocation having been called. An operator without it gets a TableException
        // before any review data is collected.
        if (!executionContext.getOperator().getFunctionalPrivilegeTester().hasPrivilege(OperatorInfo.REQUIRED_PRIVILEGE)) {
            throw new TableException("Operator is not an Administrator");
        }
        SecurityReviewData data;
        try {
            data = new SecurityReviewCollector().getData();
        } catch (SecurityReviewException e) {
            // A collector failure is wrapped so that callers see only TableException, with the
            // original kept as the cause.
            throw new TableException("Cannot collect the security review", e);
        }
        // This format is used only for the certificate expiry date; every other value is text from
        // String.valueOf.
        DateFormat dateFormat = executionContext.getSystemSettings().getReportDateAndTimeFormat();

        // The three columns share the same rendering condition and a fresh default renderer each,
        // so nothing here formats values beyond plain text.
        Column sectionColumn = tableBuilder.defineColumn("section", "Section", RenderingCondition.Value, new CellRenderer());
        Column itemColumn = tableBuilder.defineColumn("item", "Setting", RenderingCondition.Value, new CellRenderer());
        Column valueColumn = tableBuilder.defineColumn("value", "Value", RenderingCondition.Value, new CellRenderer());

        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "SSL Mode", data.getSslMode());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "TLS in use", data.isTlsInUse());
        // With TLS off, only the SSL Mode and "TLS in use" rows describe it. The redirect row also
        // needs the mode to be exactly "both", compared case-sensitively, and the literal on the
        // left keeps a null mode from failing. For example, TLS on with mode "https" gives the
        // protocols row but no redirect row.
        if (data.isTlsInUse()) {
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "TLS protocols", data.getTlsVersion());
            if ("both".equals(data.getSslMode())) {
                addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "HTTP redirect to HTTPS", data.isAllowSslRedirect());
            }
        }
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "Allow unsigned addons", data.isUnsignedAddonsAllowed());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "Allow SOAP over HTTP", data.isSoapOverHttpAllowed());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_WEBSERVER, "Reads X-Forwarded-For Header", data.isForwardedClientAddress());

        // A custom keystore is shown as one row holding the literal true. Only the non-custom case
        // lists issuer, validity and expiry.
        if (data.isCertificateCustom()) {
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Custom certificate keystore used", true);
        } else {
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Self-signed certificate in use", data.isCertificateDefaultSelfSigned());
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Certificate issued by", data.getCertificateIssuer());
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Certificate expired", data.isCertificateExpired());
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Certificate not yet valid", data.isCertificateNotYetValid());
            Date expires = data.getCertificateExpiresAfter();
            // A null expiry is shown as an empty cell, because passing null to addRow would print
            // the word "null".
            addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_CERTIFICATE, "Certificate Expires", expires == null ? "" : dateFormat.format(expires));
        }

        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_EMAIL, "Secure SMTP enabled on email server", data.isSecureSMTPEnabled());

        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_OPERATORS, "Operators never logged in", data.getNumOperatorsNeverLoggedIn());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_OPERATORS, "Operators last login > 180 days", data.getNumOperatorsOver180Days());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_OPERATORS, "Password policy enforced", data.isPasswordPolicyEnforced());
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_OPERATORS, "Operators exempt from password policy", data.getNumOperatorsExempt());

        // String.valueOf turns a null filename into the text "null". Notes are appended only when
        // present and non-empty, so filename "update.zip" with notes "notes" gives "update.zip
        // (notes)".
        String update = String.valueOf(data.getCumulativeUpdateFilename());
        if (data.getCumulativeUpdateNotes() != null && !data.getCumulativeUpdateNotes().isEmpty()) {
            update += " (" + data.getCumulativeUpdateNotes() + ")";
        }
        addRow(tableBuilder, sectionColumn, itemColumn, valueColumn, SECTION_UPDATES, "Last cumulative update applied", update);

        // The name follows the requesting operator's locale. It is set before build() so that the
        // built table carries it.
        tableBuilder.setDisplayName(getDisplayName(executionContext.getOperator().getLocale()));
        return tableBuilder.build();
    }

    /**
     * Every value passes through String.valueOf, so booleans become "true" or "false", counts
     * become digits and null becomes "null".
     */
    private static void addRow(TableBuilder tableBuilder, Column sectionColumn, Column itemColumn, Column valueColumn,
                               String section, String item, Object value) {
        RowBuilder rowBuilder = tableBuilder.addRow();
        rowBuilder.addCellByValue(sectionColumn, section);
        rowBuilder.addCellByValue(itemColumn, item);
        rowBuilder.addCellByValue(valueColumn, String.valueOf(value));
    }
}
