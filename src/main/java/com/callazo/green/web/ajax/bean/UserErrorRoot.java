/*
 * Payload bean with the fixed message type UserErrorReq that collects user errors from a child
 * list.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

import java.util.ArrayList;
import java.util.List;

public class UserErrorRoot implements MessagePayloadableInterface {
    List userErrors = new ArrayList();

    public List getUserErrors() {
        return userErrors;
    }

    /**
     * Keeps only UserError instances and appends them, so other children are dropped and repeated
     * calls accumulate.
     */
    public void setChildren(List children) {
        for (Object o : children) {
            if (o instanceof UserError) {
                userErrors.add(o);
            }
        }
    }

    public String getMessageTypeId() {
        return "UserErrorReq";
    }

    public void setMessageTypeId(String id) {
    }
}
