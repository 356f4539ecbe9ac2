/*
 * Payload bean for a test tree with the fixed message type Mock: each new instance takes an id
 * from a class-wide counter and holds a list of leaf objects.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

import java.util.ArrayList;
import java.util.List;

public class MockTree implements MessagePayloadableInterface {
    private List children;
    private String id;

    /**
     * Shared by every instance and post-incremented in the constructor, so the first tree after
     * resetCount is branch0, the next branch1.
     */
    private static int index = 0;

    public MockTree() {
        children = new ArrayList();
        id = "branch" + Integer.toString(index++);
    }

    public static void resetCount() {
        index = 0;
    }

    public List getMockLeafList() {
        return children;
    }

    public void setMockLeafList(List children) {
        this.children = children;
    }

    public void addMockLeaf(Object obj) {
        children.add(obj);
    }

    public String getMessageTypeId() {
        return "Mock";
    }

    public void setMessageTypeId(String id) {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
