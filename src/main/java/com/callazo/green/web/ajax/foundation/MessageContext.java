/*
 * Declares an empty class with no declared members.
 */
package com.callazo.green.web.ajax.foundation;

public class MessageContext {


}
