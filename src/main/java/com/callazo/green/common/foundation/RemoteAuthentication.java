package com.callazo.green.common.foundation;

/**
 * Checks a user's name and password with a remote authority and returns what it grants.
 */
public interface RemoteAuthentication
{
    /**
     * What the remote authority granted a user.
     */
    public static class Result
    {
        /**
         * The fields are public and final and are not checked, so any of them may be null.
         */
        public final String userName;
        public final String authenticationType;
        public final String privateAuthorization;
        public final String publicAuthorization;

        /**
         * Callers must tell a null result (not authenticated) from an exception (the authority
         * could not be asked).
         */
        public Result(String userName, String authenticationType, String privateAuthorization, String publicAuthorization)
        {
            this.userName = userName;
            this.authenticationType = authenticationType;
            this.privateAuthorization = privateAuthorization;
            this.publicAuthorization = publicAuthorization;
        }
    }

    /**
     * @return what was granted, or null if the user was not authenticated
     * @throws Exception if the authority could not be asked
     */
    public Result authenticate(String userName, String password, String authenticationType) throws Exception;
}
