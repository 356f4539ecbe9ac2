/*
 * Builds the operator information system report, with one row per operator ordered by display name
 * ignoring case, covering login, last login, password change, auto logoff, roles and start
 * location. isTableForLocation offers it only to holders of EDIT_ADMINISTRATOR_ONLY at a System
 * location in the Geographic tree, and createTable tests the privilege again before reading any
 * data. The columns depend on configuration read at build time: combined or split date and time
 * columns, a password exempt column only when the password policy is enabled, and an e-signature
 * column only for the life sciences product.
 */
package com.callazo.green.datatable.systemreports;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.CoreDigitalSignatureUtility;
import com.callazo.green.datatable.builder.RowBuilder;
import com.callazo.green.datatable.builder.TableBuilder;
import com.callazo.green.datatable.engine.CellRenderer;
import com.callazo.green.datatable.engine.Column;
import com.callazo.green.datatable.engine.HorizontalAlignment;
import com.callazo.green.datatable.engine.RenderingCondition;
import com.callazo.green.datatable.engine.Table;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.provider.SystemReport;
import com.callazo.green.datatable.registry.ExecutionContext;

import java.text.DateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OperatorInfo implements SystemReport {
    public static final String OPERATOR_TABLE_REF = "systemtable_operator_info";
    public static final String REQUIRED_PRIVILEGE = "EDIT_ADMINISTRATOR_ONLY";

    @Override
    public String getDisplayName(Locale locale) {
        return new PropertyResource(locale, "StaticText").lookup("Operator_Information");
    }

    @Override
    public String getReportCategory() {
        return "security";
    }

    @Override
    public boolean isTableForLocation(@NotNull Operator operator, @NotNull Location location) {
        // Both the privilege and the location test must hold; any other location type or tree
        // hides the report.
        return operator.getFunctionalPrivilegeTester().hasPrivilege(REQUIRED_PRIVILEGE) &&
                location.getType() == LocationType.System && location.getTree().getType() == SystemTree.Geographic;
    }

    @Override
    public Table createTable(@NotNull TableBuilder tableBuilder, @NotNull String tableName, @NotNull ExecutionContext executionContext) throws TableException {
        PrivilegeTester functionalPrivilegeTester = executionContext.getOperator().getFunctionalPrivilegeTester();
        // Tested independently of isTableForLocation, so a table request without the privilege
        // fails here with a TableException.
        if (!functionalPrivilegeTester.hasPrivilege(REQUIRED_PRIVILEGE)) {
            throw new TableException("Operator is not an Administrator");
        }
        
        PropertyResource pr = new PropertyResource(executionContext.getOperator().getLocale(), "StaticText");
        PropertyResource databasePR = new PropertyResource(executionContext.getOperator().getLocale(), "database");
        String yesText = databasePR.lookup("Yes");
        String noText = databasePR.lookup("No");

        // Both last login and password change dates are formatted with this, and in the split
        // layout buildRow splits its output on spaces.
        DateFormat sortableDateFormat = executionContext.getSystemSettings().getReportDateAndTimeFormat();
        try (CoreDataSession session = CoreDataSession.open()) {
            CoreNode passwordPolicyInfoNode = session.getExpectedNode("/trees/config/system/passwordpolicyinfo/policyenabled");
            // parseBoolean gives false for anything but "true" ignoring case, which also leaves
            // out the exempt column.
            boolean passwordPolicyEnabled = Boolean.parseBoolean(passwordPolicyInfoNode.getValueString());

            Column nameColumn = tableBuilder.defineColumn("name", pr.lookup("Name"), RenderingCondition.Value, new CellRenderer());
            Column loginNameColumn = tableBuilder.defineColumn("loginName", pr.lookup("Login_Name"), RenderingCondition.Value, new CellRenderer());
            // since the dates are sometimes using two properties instead of one, we need to dynamically make columns here
            boolean singleDateAndTime = session.getExpectedNode("/trees/config/system/reports_date_and_time").getValueString().equals("1");
            // Only one of the combined or split groups gets defined and the other stays null;
            // every later write to these columns is guarded by the same singleDateAndTime flag,
            // which is true only for the exact setting "1".
            Column lastLoginColumn = null;
            Column lastLoginSplitDateColumn = null;
            Column lastLoginSplitTimeColumn = null;
            Column passwordChangeDateColumn = null;
            Column passwordChangeSplitDateColumn = null;
            Column passwordChangeSplitTimeColumn = null;
            if (singleDateAndTime) {
                // make a single date columns
                lastLoginColumn = tableBuilder.defineColumn("lastLogin", pr.lookup("Last_Login"), RenderingCondition.Value, new CellRenderer());
            } else {
                // make split Date and Time columns
                lastLoginSplitDateColumn = tableBuilder.defineColumn("lastLoginSplitDate", pr.lookup("Last_Login_Date"), RenderingCondition.Value, new CellRenderer());
                lastLoginSplitTimeColumn = tableBuilder.defineColumn("lastLoginSplitTime", pr.lookup("Last_Login_Time"), RenderingCondition.Value, new CellRenderer());
            }
            // Hidden column used for sorting
            Column lastLoginSortColumn = tableBuilder.defineColumn("lastLogin_sort", pr.lookup("Last_Login"), RenderingCondition.Hidden, new CellRenderer());
            if (singleDateAndTime) {
                passwordChangeDateColumn = tableBuilder.defineColumn("passwordChangeDate", pr.lookup("Password_Changed"), RenderingCondition.Value, new CellRenderer());
            } else {
                passwordChangeSplitDateColumn = tableBuilder.defineColumn("passwordChangeSplitDate", pr.lookup("Password_Changed_Date"), RenderingCondition.Value, new CellRenderer());
                passwordChangeSplitTimeColumn = tableBuilder.defineColumn("passwordChangeSplitTime", pr.lookup("Password_Changed_Time"), RenderingCondition.Value, new CellRenderer());
            }
            // Hidden column used for sorting
            Column passwordChangeDateSortColumn = tableBuilder.defineColumn("passwordChangeDate_sort", pr.lookup("Password_Changed"), RenderingCondition.Hidden, new CellRenderer());
            // end of dynamic columns
            Column optionalEexemptColumn = !passwordPolicyEnabled ? null : tableBuilder.defineColumn("exempt", "Password Exempt", RenderingCondition.Value,
                                                                                                    new CellRenderer().setHorizontalAlignment(HorizontalAlignment.Center));
            Column autoLogoffColumn = tableBuilder.defineColumn("autoLogoff", pr.lookup("Auto_Logoff"), RenderingCondition.Value, new CellRenderer());
            // A null column marks an optional column that was left out, and the row code checks
            // for null before writing to it.
            Column optionalEsigColumn = !CoreProduct.doesLifeSciences() ? null :
                    tableBuilder.defineColumn("esig", pr.lookup("Ready_to_esign"), RenderingCondition.Value, new CellRenderer().setHorizontalAlignment(HorizontalAlignment.Center));
            Column rolesColumn = tableBuilder.defineColumn("roles", pr.lookup("System_wide_privilege_sets"), RenderingCondition.Value, new CellRenderer());
            Column startLocationColumn = tableBuilder.defineColumn("startLocation", pr.lookup("Start_Location"), RenderingCondition.Value, new CellRenderer());

            List<com.callazo.green.core.data.Operator> allOperators = com.callazo.green.core.data.Operator.getAllOperators(session);
            // Sorted before the row loop so rows are added in display-name order, with case
            // ignored.
            allOperators.sort((o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));

            // One shared timestamp keeps the minute differences comparable across rows.
            Instant now = Instant.now();
            for (com.callazo.green.core.data.Operator coreOperator : allOperators) {
                CoreNode operatorNode = coreOperator.getNode(session);

                Optional<Instant> lastLoginTime = coreOperator.getLastLoginTime(session);
                // Stores the negated minutes since the last login, so a later login has a larger
                // value: 90 minutes ago gives -90 and two days ago gives -2880. An operator who
                // never logged in gets -1,000,000,000, below any realistic login.
                long lastLoginMinutes = -1 * lastLoginTime.map(instant -> ChronoUnit.MINUTES.between(instant, now)).orElse(1_000_000_000L);
                // Empty text when there is no recorded login.
                String lastLoginString = lastLoginTime.map(instant -> sortableDateFormat.format(Date.from(instant))).orElse("");

                // Parsed for every operator, even when the exempt column is absent.
                boolean exempt = Boolean.parseBoolean(operatorNode.getExpectedChild("operator_exempt").getValueString());

                RowBuilder rowBuilder = tableBuilder.addRow();
                rowBuilder.addCellByValue(nameColumn, coreOperator.getDisplayName());
                rowBuilder.addCellByValue(loginNameColumn, coreOperator.getLoginName());
                if (optionalEexemptColumn != null) {
                    rowBuilder.addCellByValue(optionalEexemptColumn, exempt ? yesText : noText);
                }

                String lastLoginStringVal = lastLoginString;
                String pwChangeDateVal = getPwChangeDate(operatorNode, sortableDateFormat);
                // The combined layout writes its cells even when the text is empty; the split
                // layout skips the date, time and last-login sort cells when the text is empty.
                if (singleDateAndTime) {
                    rowBuilder.addCellByValue(lastLoginColumn, lastLoginStringVal);
                    rowBuilder.addCellByValue(lastLoginSortColumn, lastLoginMinutes);
                    rowBuilder.addCellByValue(passwordChangeDateColumn, pwChangeDateVal);
                } else {
                    // handle Last Login date and time
                    if (!lastLoginStringVal.isEmpty()) {
                        buildRow(lastLoginSplitDateColumn, lastLoginSplitTimeColumn, rowBuilder, lastLoginStringVal);
                        rowBuilder.addCellByValue(lastLoginSortColumn, lastLoginMinutes);
                    }
                    // handle Password Change date and time
                    if (!pwChangeDateVal.isEmpty()) {
                        buildRow(passwordChangeSplitDateColumn, passwordChangeSplitTimeColumn, rowBuilder, pwChangeDateVal);
                        rowBuilder.addCellByValue(passwordChangeDateSortColumn, getPwChangeSeconds(operatorNode));
                    }
                }
                // Writes the password change time as raw seconds since the epoch into the hidden
                // sort column, in both layouts.
                rowBuilder.addCellByValue(passwordChangeDateSortColumn, getPwChangeSeconds(operatorNode));

                rowBuilder.addCellByValue(autoLogoffColumn, getAutoLogoff(session, pr, coreOperator));
                if (optionalEsigColumn != null) {
                    rowBuilder.addCellByValue(optionalEsigColumn, getReadyToESign(coreOperator) ? yesText : noText);
                }
                rowBuilder.addCellByValue(rolesColumn, getRoles(operatorNode));
                // The start location cell shows the location's path.
                rowBuilder.addCellByValue(startLocationColumn, coreOperator.getStartLocation(session).getPath());
            }
            // The table title is localized for the requesting operator.
            tableBuilder.setDisplayName(getDisplayName(executionContext.getOperator().getLocale()));
            return tableBuilder.build();

        } catch (CoreDatabaseException e) {
            // Database failures are wrapped so that callers only deal with TableException.
            throw new TableException("Cannot open session", e);
        }
    }

    private void buildRow(Column splitDateColumn, Column splitTimeColumn, RowBuilder rowBuilder, String changedDateVal) {
        // Splits the formatted date-time on single spaces: the first token goes to the date cell,
        // two tokens give a plain time, and three tokens, such as time plus an AM or PM marker,
        // are rejoined as "time marker"; any other count writes the whole token array to the time
        // cell.
        String[] dateAndTimeVal = changedDateVal.split(" ");

        // handle scenario where we get a date, time, and AM or PM, strip out the # space # and make it a value of "time AM|PM"
        rowBuilder.addCellByValue(splitDateColumn, dateAndTimeVal[0]);
        if (dateAndTimeVal.length == 2) {
            rowBuilder.addCellByValue(splitTimeColumn, dateAndTimeVal[1]);
        } else if (dateAndTimeVal.length == 3) {
            rowBuilder.addCellByValue(splitTimeColumn, dateAndTimeVal[1] + " " + dateAndTimeVal[2]);
        } else {
            rowBuilder.addCellByValue(splitTimeColumn, dateAndTimeVal);
        }
    }

    private boolean getReadyToESign(com.callazo.green.core.data.Operator operator) {

        // True only when the operator holds either of the two functional privileges and
        // CoreDigitalSignatureUtility reports a signature file for the login name.
        return (operator.hasFunctionalPrivilege(501)
                        || operator.hasFunctionalPrivilege(502))
                && CoreDigitalSignatureUtility.doesFileExists(operator.getLoginName());
    }

    private String getAutoLogoff(CoreDataSession session, PropertyResource pr, com.callazo.green.core.data.Operator operator) {
        int value = operator.getPreferences(session).getIntValue("lvl5_auto_logout");
        // Zero shows the "not applicable" text and any negative value shows the "Default" text;
        // only positive values are converted below.
        if (value == 0) {
            return pr.lookup("not_applicable");
        }
        if (value < 0) {
            return pr.lookup("Default");
        }
        value /= 60;                            // convert to minutes
        // Formats hours and zero-padded minutes with leftover seconds dropped, e.g. 5430 becomes
        // 90 minutes and then "1:30".
        return String.format("%d:%02d", value/60, value%60);
    }

    private String getRoles(CoreNode operatorNode) {
        List<String> roleNames = findAllRoles(operatorNode);

        StringBuilder sb = new StringBuilder();
        int count = 0;
        int lineLength = 0;
        // Joins non-blank names with commas and starts a new line once the current line's name
        // lengths exceed 25, with the break after the comma. For example, "Administrators" (14)
        // plus "Supervisors" (11) makes 25, so a third name stays on that line and a fourth starts
        // a new one.
        for (String roleName : roleNames) {
            if (roleName.isBlank()) {
                continue;
            }
            // count grows only for non-blank names, so no leading comma appears when blanks come
            // first.
            if (count++ > 0) {
                sb.append(',');
            }
            if (lineLength > 25) {
                sb.append('\n');
                lineLength = 0;
            }
            sb.append(roleName);
            lineLength += roleName.length();
        }
        return sb.toString();
    }

    @NotNull
    private List<String> findAllRoles(CoreNode operatorNode) {
        // Direct role names are added as found; only roles inherited from groups are checked
        // against the list for duplicates.
        List<CoreNode> roleNodes = operatorNode.getExpectedChild("roles").getChildren();
        List<String> roleNames = new ArrayList<>(roleNodes.size());
        for (CoreNode roleNode : roleNodes) {
            roleNames.add(getTargetDisplayName(roleNode));
        }

        Set<CoreNode> groups = com.callazo.green.core.data.Operator.findGroups(operatorNode);
        for (CoreNode group : groups) {
            List<CoreNode> groupRoleNodes = group.getExpectedChild("roles").getChildren();
            for (CoreNode groupRoleNode : groupRoleNodes) {
                String roleDisp = getTargetDisplayName(groupRoleNode);
                if (!roleNames.contains(roleDisp)) {
                    roleNames.add(roleDisp);
                }
            }
        }
        // Natural String order is case-sensitive, and any empty names sort first, where getRoles
        // skips them.
        Collections.sort(roleNames);
        return roleNames;
    }

    /**
     * Returns the display name of the node's TARGET attribute, or an empty string when there is
     * none, which getRoles then skips.
     */
    public String getTargetDisplayName(CoreNode coreNode) {
        try {
            return coreNode.getCoreNodeAttribute(CoreNode.TARGET).getDisplayName();
        } catch (CoreNotFoundException e) {
            return "";
        }
    }

    private String getPwChangeDate(CoreNode operatorNode, DateFormat systemDateFormat) {
        try {
            long seconds = getPwChangeSeconds(operatorNode);
            // Zero means no recorded change and gives empty text; any exception, including a
            // non-numeric value, also gives empty text.
            if (seconds == 0) {
                return "";
            }
            // Seconds are multiplied by 1000 because Date takes milliseconds.
            return systemDateFormat.format(new Date(seconds * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    private long getPwChangeSeconds(CoreNode operatorNode) {
        CoreNode passwordChangedDateNode = operatorNode.getExpectedChild("password_changed_date");
        // Long.parseLong throws NumberFormatException for a non-numeric value, and with no catch
        // here the exception reaches the caller, unlike in getPwChangeDate.
        return Long.parseLong(passwordChangedDateNode.getValueString());
    }
}
