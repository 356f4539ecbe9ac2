/*
 * Shared constants: single characters and a whitespace regex for splitting text, log level names,
 * status messages, and log templates whose %s placeholders are filled by String.format. It is a
 * final class with a private constructor, so its members are read statically and never through an
 * instance.
 */
package com.callazo.green.restfoundation.util;

public final class RestConstants {

    // Char Constants
    public static final char OPEN_SQUARE_BRACKET = '[';
    public static final char CLOSE_SQUARE_BRACKET = ']';
    public static final char COLON = ':';
    public static final char COMMA = ',';
    /**
     * A regular expression for one or more whitespace characters, e.g. "a  b".split(SPACES) yields
     * ["a", "b"], not an empty middle element.
     */
    public static final String SPACES = "\\s+";
    public static final String RETURN_CARRIAGE = "\r";
    public static final String NEW_LINE = "\n";
    public static final String EMPTY_STRING = "";

    public static final String NORMAL = "NORMAL";;
    public static final String ERROR = "ERROR";
    public static final String INFO = "NORMAL";
    public static final String VERBOSE = "VERBOSE";
    public static final String SUCCESS = "Success";
    public static final String PARTIAL_SUCCESS = "Partial success";
    public static final String UPDATE_LOG_STATUS_MESSAGE = "Log level Changed successfully.";
    /**
     * Takes two arguments in order, e.g. String.format(IP_USERNAME_LOG_MSG, "ip", "user") gives
     * "ip, user".
     */
    public static final String IP_USERNAME_LOG_MSG = "%s, %s";

    //verbose logging message constants
    public static final String VERBOSE_LOGMESSAGE_RESPONSE_INFO = "**********Response Info**********";
    /**
     * Each of these templates expects exactly one argument; passing none makes String.format throw
     * MissingFormatArgumentException.
     */
    public static final String VERBOSE_LOGMESSAGE_RESPONSE_HEADER = "Response Header: %s";
    public static final String VERBOSE_LOGMESSAGE_RESPONSE_BODY = "Response body: %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_BODY ="Request Body : %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_INFO ="**********Request Info**********";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_HEADER = "Request Header:  %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_URL = "Request URL:  %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_NAME = "Request Name:  %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_PATHPARAMETERS = "Path Parameters:  %s";
    public static final String VERBOSE_LOGMESSAGE_REQUEST_QUERYPARAMETERS = "QueryParameters: %s";
    /**
     * The braces are literal text, so the formatted message appears wrapped in {}.
     */
    public static final String VERBOSE_LOGMESSAGE_INPUT_EXCEPTION_MESSAGE = "Exception occurred while reading input entity stream :{%s}";
    public static final String VERBOSE_LOGMESSAGE_OUTPUT_EXCEPTION_MESSAGE = "Exception occurred while reading output entity stream :{%s}";


    // Token constants
    public static final String POSTMAN_TOKEN = "postman-token";
    /**
     * Both header names are all lowercase, so matching them against headers of another case needs
     * a case-insensitive comparison.
     */
    public static final String AUTHORIZATION_TOKEN = "authorization";
    /**
     * The trailing space is part of the prefix, so BEARER + "abc" gives "Bearer abc".
     */
    public static final String BEARER = "Bearer ";
    public static final String REPLACEMENT_TOKEN = "****";

    public static final String LOGGER = "LOGGER";
    public static final String NO_LOGGER = "No Logger";
    public static final String FULL_VERSION = "FULL_VERSION";
    public static final String MAJOR_VERSION = "MAJOR_VERSION";


    /**
     * Private so the class cannot be instantiated.
     */
    private RestConstants() {
    }
}
