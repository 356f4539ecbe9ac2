/*
 * Payload bean holding a raw list of equipment nodes that always reports the fixed message type id
 * EquByDefReq.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

import java.util.ArrayList;
import java.util.List;

public class Equipment implements MessagePayloadableInterface {
    List equipmentNodes = new ArrayList();

    public List getEquipmentNodes() {
        return equipmentNodes;
    }

    /**
     * Keeps the caller's list reference itself, so later changes through either reference show in
     * both.
     */
    public void setChildren(List children) {
        this.equipmentNodes = children;
    }

    public String getMessageTypeId() {
        return "EquByDefReq";
    }

    public void setMessageTypeId(String id) {
    }
}
