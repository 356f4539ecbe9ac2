package com.callazo.green.xdatabase.impl.bridge;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transforms a connect string by replacing well-known tokens with config specific values.
 * Convenient since replacements vary per database.
 *
 */
public class ConnectStringTransformer {
    /**
     * Tokens look like <host>; the captured word must match a ConnectStringReplacementType
     * constant exactly, case included.
     */
    private static final Pattern REPLACEABLE_PATTERN = Pattern.compile("<(\\w*)>");

    private final DatabaseConnectionInfo connInfo;
    private final String dbName;

    /**
     * Construct a new instance for the specific connection info and database name
     * @param connInfo the info to use when transforming within the context of this connection info
     * @param dbName the database name to use when transforming
     */
    public ConnectStringTransformer(DatabaseConnectionInfo connInfo, String dbName) {
        this.connInfo = connInfo;
        this.dbName = dbName;
    }

    /**
     * Transforms a connect string by replacing well known tokens with their respective values
     * @param connStr the connect string to be transformed
     * @return the transformed string
     */
    public String transform(String connStr) {
        try {
            Matcher matcher = REPLACEABLE_PATTERN.matcher(connStr);
            if (!matcher.find()) {
                return connStr;
            } else {
                StringBuffer sb = new StringBuffer();
                do {
                    // valueOf throws IllegalArgumentException for an unknown token such as <user>;
                    // that is not caught here.
                    ConnectStringReplacementType type = ConnectStringReplacementType.valueOf(matcher.group(1));
                    String replacement = type.getReplacement(this);
                    // quoteReplacement stops $ or \ inside a value from being read as group
                    // references, e.g. a path containing "$".
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                } while (matcher.find());
                matcher.appendTail(sb);
                return sb.toString();
            }
        } catch (NullPointerException e) {
            // a replacement value (or the connection info) was missing
            throw new IllegalStateException("Could not determine replacement in connection string for " + connStr, e);
        }
    }

    private enum ConnectStringReplacementType {
        host {String getReplacement(ConnectStringTransformer transformer) {return transformer.connInfo.getHost(); }},
        /**
         * The port is always a number, so a missing port cannot hit the null path; it appears as
         * whatever int getPort returns.
         */
        port {String getReplacement(ConnectStringTransformer transformer) { return String.valueOf(transformer.connInfo.getPort()); }},
        instance {String getReplacement(ConnectStringTransformer transformer) {return transformer.connInfo.getInstance(); }},
        dbname {String getReplacement(ConnectStringTransformer transformer) { return transformer.dbName; }};

        abstract String getReplacement(ConnectStringTransformer transformer);
    }

}
