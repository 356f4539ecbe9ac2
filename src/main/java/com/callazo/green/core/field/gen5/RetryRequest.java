package com.callazo.green.core.field.gen5;

/**
 * Callback that retries a request after an error.
 */
public interface RetryRequest {

        /**
         * Do a retry for the specified issue.
         *
         * @param bacErrCode  the specific issue
         */
        void retry(int bacErrCode) throws Exception;

}
