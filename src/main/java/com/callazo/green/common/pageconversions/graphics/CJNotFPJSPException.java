/*
 * Fatal conversion error for a file that is not a FrontPage graphic JSP; the file-name constructor
 * puts the name at the front of the message.
 */
package com.callazo.green.common.pageconversions.graphics;

public class CJNotFPJSPException extends CJFatalGraphicsConversionException {

    public CJNotFPJSPException() {
        super("Not a FrontPage graphic jsp");
    }

    public CJNotFPJSPException(String fileName) {
        super(fileName + " is not a FrontPage graphic jsp");
   }

}
