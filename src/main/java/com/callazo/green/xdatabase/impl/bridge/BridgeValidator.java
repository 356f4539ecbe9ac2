/*
 * Declares the checks a bridge applies to names before use: validate rejects an unacceptable name
 * of a given kind by throwing an unchecked exception, and the three getters report length limits.
 */
package com.callazo.green.xdatabase.impl.bridge;

public interface BridgeValidator {

    /**
     * Reports rejection only by throwing, so a normal return means the name passed.
     */
    void validate(String val, ValidatedThing type) throws BridgeValidatorException;

    int getMaximumTableNameLength();

    int getMaximumColumnNameLength();
    
    int getMaximumConstraintsNameLength();

    /**
     * Each constant's toString gives a readable label, such as Table Name, for use in messages.
     */
    enum ValidatedThing {
        DatabaseName {
            public String toString() {
                return "Database Name";
            }
        },
        TableName {
            public String toString() {
                return "Table Name";
            }
        },
        ColumnName {
            public String toString() {
                return "Column Name";
            }
        },
        ForeignKeyName {
            public String toString() {
                return "Foreign Key Name";
            }
        },
        IndexName {
            public String toString() {
                return "Index Name";
            }
        }
    }


    /**
     * An exception thrown when a name (table, database, column...) is not acceptable by a Bridge
     *
     */
    class BridgeValidatorException extends RuntimeException {

        public BridgeValidatorException(String message) {
            super(message);
        }
    }
}
