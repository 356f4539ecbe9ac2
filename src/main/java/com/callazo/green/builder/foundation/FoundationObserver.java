package com.callazo.green.builder.foundation;

/**
 * Allows parts of the app to listen to lifecycle/system events that occur during the
 * operation of the application.
 */
public interface FoundationObserver {
    void startUpComplete();
    void shutdownComplete();
    void aboutToShutDown();
    /**
     * The message may be different from the fixed text carried by the type.
     */
    void reportStartupError(String message, ErrorType type);

    public enum ErrorType {
        InvalidLicense("License is invalid or does not exist."),
        UnableToLoadLanguagePacks("Failed to load language packs. Run the installer again."),
        General("Unexpected error.");


        /**
         * Fixed default text for each error type.
         */
        private String errorMessage;

        ErrorType(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
