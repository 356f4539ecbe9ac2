/*
 * Hierarchical-server message: a Type constant, the XML root element exchanged, and an optional
 * reply flag. One constructor parses a received W3C document: it picks the type from the root
 * element name and keeps the CJ-CLIP child as a standalone JDOM document. The other two build
 * outgoing messages by delegating to HSOperatorUtility and store the element it returns. Each Type
 * constant carries a name matched against element names, a numeric code, a DOWN or UP direction, a
 * URN and a security-domains flag.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreNode;

import java.net.UnknownHostException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.w3c.dom.Element;

public class Message
{
    /**
     * Direction codes stored in each Type; UNKNOWN uses -1, which is neither.
     */
    public static final int DOWN = 0;
    public static final int UP = 1;

    public static final Type OPERATOR_ADD = new Type("OPERATOR-ADD-V2", 10, DOWN, "urn:CJ-OPERATOR", true);
    public static final Type OPERATOR_DELETE = new Type("OPERATOR-DELETE-V2", 11, DOWN, "urn:CJ-OPERATOR", true);
    public static final Type ROLE_ADD = new Type("ROLE-ADD-V2", 12, DOWN, "urn:CJ-ROLE", true);
    public static final Type ROLE_DELETE = new Type("ROLE-DELETE-V2", 13, DOWN, "urn:CJ-ROLE", true);
    public static final Type GROUP_ADD = new Type("GROUP-ADD-V2", 14, DOWN, "urn:CJ-GROUP", true);
    public static final Type GROUP_DELETE = new Type("GROUP-DELETE-V2", 15, DOWN, "urn:CJ-GROUP", true);
    public static final Type SYNC_ALL = new Type("SYNC-ALL-V2", 16, DOWN, "urn:CJ-ALL", true);
    public static final Type UPDATE_PW = new Type("UPDATE-PWD-V2", 19, UP, "urn:CJ-UPDATE-PW", true);
    public static final Type UPDATE_PREFERENCES = new Type("UPDATE-PREFS-V2", 20, UP, "urn:CJ-UPDATE-PREFS", true);

    /**
     * These three carry a false security-domains flag; UNKNOWN, with code and direction -1, is
     * what determineType returns when no name matches.
     */
    public static final Type I_AM_HERE = new Type("I-AM-HERE", 17, UP, "urn:CHILD-IS-UP", false);
    public static final Type YOU_ARE = new Type("YOU-ARE", 18, DOWN, "urn:YOU-ARE", false);
    public static final Type UNKNOWN = new Type("unknown", -1, -1, "urn:unknown", false);

    private Type type;
    private Element w3cRootElement;
    /**
     * Set only by the constructor for received documents; messages built for sending leave it
     * null.
     */
    private Document jdomDoc;
    // null until a reply is set; getReply() treats that as false
    private Boolean reply = null;

    // Builds a message from a received document.  The type is taken from the root
    // element's name and the CJ-CLIP child becomes the root of the JDOM document.
    public Message(org.w3c.dom.Document doc)
    {
        w3cRootElement = doc.getDocumentElement();
        // This local variable shadows the field; the field receives the rebuilt document at the
        // end.
        Document jdomDoc = convertToJDom(doc);
        String name = jdomDoc.getRootElement().getName();
        type = determineType(name);
        // JDOM needs the element detached before it can become the root of a new Document; if
        // CJ-CLIP is missing, getChild returns null and the detach call throws a
        // NullPointerException.
        org.jdom.Element rootElem = jdomDoc.getRootElement().getChild("CJ-CLIP");
        rootElem.detach();
        Document newDoc = new Document();
        newDoc.setRootElement(rootElem);
        this.jdomDoc = newDoc;
    }

    // If type is sync-all, does a sendAll()
    // otherwise, just send single message; YOU_ARE is not supported here
    // NOTE: this does NOT set the reply status
    public Message(CoreNode node, Type type) throws CJException, JDOMException, UnknownHostException
    {
        if (type == SYNC_ALL)
        {
            // For SYNC_ALL the node argument is not used.
            w3cRootElement = HSOperatorUtility.sendAll(type);
        }
        else if (type == YOU_ARE)
        {
            throw new CJException("Type " + type.toString() + " is not supported");
        }
        else
        {
            w3cRootElement = HSOperatorUtility.sendOne(node, type);
        }
        this.type = type;
    }

    // Sends a message of the given type to the given address; only YOU_ARE is supported
    public Message(Type type, String address) throws UnknownHostException, JDOMException, CJException
    {
        if (type == YOU_ARE)
        {
            w3cRootElement = HSOperatorUtility.sendOne(type, address);
            this.type = type;
        }
        else
            throw new CJException("Type " + type.toString() + " is not supported");
    }

    public Element getW3cRootElement()
    {
        return w3cRootElement;
    }

    public Document getJDomDoc()
    {
        return jdomDoc;
    }

    public int getDirection()
    {
        return type.getDirection();
    }

    public Type getType()
    {
        return type;
    }

    public boolean hasReply()
    {
        return reply != null;
    }

    public boolean getReply()
    {
        if (reply == null)
            return false;

        return reply.booleanValue();
    }

    public void setReply(Boolean val)
    {
        reply = val;
    }

    /**
     * Matches the element name by suffix against each constant's toString(), in a fixed order
     * where the first match wins; a name that matches nothing gives UNKNOWN.
     */
    private Type determineType(String name)
    {
        if (name.endsWith(OPERATOR_ADD.toString()))
        {
            return OPERATOR_ADD;
        }
        if (name.endsWith(ROLE_ADD.toString()))
        {
            return ROLE_ADD;
        }
        if (name.endsWith(GROUP_ADD.toString()))
        {
            return GROUP_ADD;
        }
        if (name.endsWith(OPERATOR_DELETE.toString()))
        {
            return OPERATOR_DELETE;
        }
        if (name.endsWith(ROLE_DELETE.toString()))
        {
            return ROLE_DELETE;
        }
        if (name.endsWith(GROUP_DELETE.toString()))
        {
            return GROUP_DELETE;
        }
        if (name.endsWith(SYNC_ALL.toString()))
        {
            return SYNC_ALL;
        }
        if (name.endsWith(I_AM_HERE.toString()))
        {
            return I_AM_HERE;
        }

        if (name.endsWith(YOU_ARE.toString()))
        {
            return YOU_ARE;
        }

        if (name.endsWith(UPDATE_PW.toString()))
        {
            return UPDATE_PW;
        }

        if (name.endsWith(UPDATE_PREFERENCES.toString()))
        {
            return UPDATE_PREFERENCES;
        }



        return UNKNOWN;
    }


    /**
     * Read straight from the type, so I_AM_HERE, YOU_ARE and UNKNOWN report false.
     */
    public boolean hasSecurityDomainsFlag()
    {
        return type.hasSecurityDomainsFlag;
    }

    private Document convertToJDom(org.w3c.dom.Document doc)
    {
        return HSScheduleUtility.convertW3CToJDOM(doc);
    }



    /**
     * Adds a direction, a URN and the security-domains flag to the string and integer pair held by
     * NumericConstant; the flag field has package access and Message reads it directly.
     */
    public static class Type extends NumericConstant
    {
        private int direction = -1;
        private String urn;
        boolean hasSecurityDomainsFlag;
        
        public Type(String strValue, int intValue, int direction, String urn, boolean securityDomainsFlag)
        {
            super(strValue, intValue);
            this.direction = direction;
            this.urn = urn;
            hasSecurityDomainsFlag = securityDomainsFlag;
        }

        public int getDirection()
        {
            return direction;
        }

        public String getUrn()
        {
            return urn;
        }
        


    }

}
