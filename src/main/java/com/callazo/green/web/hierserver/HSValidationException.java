/*
 * Unchecked exception carrying a message key and the host it concerns, with the key also used as
 * the exception message.
 */
package com.callazo.green.web.hierserver;

public class HSValidationException extends RuntimeException {

    private String host = "";
    private String hsMessage = "";

    public HSValidationException(String hsMessage, String host, Throwable e){
        super(hsMessage, e);
        this.hsMessage = hsMessage;
        this.host = host;
    }

    public HSValidationException(String hsMessage, String host){
        super(hsMessage);
        this.hsMessage = hsMessage;
        this.host = host;
    }

    /**
     * With this constructor the host stays empty, so getHost returns "".
     */
    public HSValidationException(String msg){
        super(msg);
        this.hsMessage = msg;
    }

    public String getHsMessage() {
        return hsMessage;
    }

    public String getHost() {
        return host;
    }
}
