package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.ErrorLevel;

import org.jetbrains.annotations.NotNull;

/**
 * This interface presents a validation interface for microblock editor objects.
 */
public interface Validatable {
    /**
     * Get error object indicating whether or not this validatable object has an error, the severity of the error.
     * @return Error object.
     */
    public @NotNull ErrorInfo getError();

    /**
     * Reports whether this object and the other hold the same values, for duplicate checks between
     * editor objects.
     */
    public boolean hasDuplicatedValues(Validatable otherValidatable);

    /**
     * Error object indicating whether or not the object has an error, what the severity of the error is, and a
     * description of the error.
     */
    class ErrorInfo {
        private ErrorLevel errorLevel;
        private String description;

        /**
         * A fresh error info means no error and no description.
         */
        public ErrorInfo() {
            reset();
        }

        public ErrorInfo(ErrorLevel errorLevel, String description) {
            this.errorLevel = errorLevel;
            this.description = description;
        }

        public void reset() {
            errorLevel = ErrorLevel.NONE;
            description = null;
        }

        public ErrorLevel getErrorLevel() {
            return errorLevel;
        }

        protected void setErrorLevel(ErrorLevel errorLevel) {
            this.errorLevel = errorLevel;
        }

        public boolean hasError() {
            return errorLevel != ErrorLevel.NONE;
        }

        public String getDescription() {
            return description;
        }

        protected void setDescription(String description) {
            this.description = description;
        }

        protected void appendError(ErrorLevel errorLevel, String description) {
            // Keeps the most severe level seen, so appending a milder error never lowers it.
            this.errorLevel = ErrorLevel.getMostSevereErrorLevel(this.errorLevel, errorLevel);
            if (this.description == null) {
                this.description = description;
            } else {
                // Descriptions pile up separated by a space, e.g. "A" then "B" becomes "A B".
                this.description += " " + description;
            }
        }

        public String toString() {
            if (description == null) {
                return errorLevel.toString();
            } else {
                return errorLevel + ": " + description;
            }
        }
    }
}
