package com.callazo.green.web.ajax.envelope;

import com.callazo.green.common.Constant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.DomHelper;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

/**
 * Used to organize the form and one message (regardless of whether it is from the webclient or the server
 * to the webclient).
 * The bundle of messages (envelopes) comes from the webclient as a collection of nodes in the
 * form of an xml document.
 */
public class MessageEnvelope {

    public static Constant MESSAGE_TAG = new Constant("MESSAGE");
    public static Constant BODY_TAG =new Constant("BODY");
    public static Constant MESSAGE_TYPE_ATTR =new Constant("messageTypeId");
    public static Constant CONSUMER_ID_ATTR =new Constant("consumerId");
    public static Constant MESSAGE_ID_ATTR =new Constant("messageId");
    public static Constant FORM_ATTR =new Constant("form");
    public static Constant PRIORITY_ATTR =new Constant("priority");
    public static Constant SEQNUM_ATTR =new Constant("seqnum");
    public static Constant REALMCOUNT_ATTR =new Constant("realmCount");
    public static Constant NAVFLAGTYPE_ATTR =new Constant("navigationFlagType");
    /**
     * Names match the attribute constants; eval gives the attribute name used in the xml.
     */
    enum EnvelopeAttrs { messageTypeId, consumerId, messageId, form, priority, seqnum, pageCount, navigationFlagType;
        public String eval() {return toString();}
    }
    /**
     * Lower numbers mean higher priority: realtime is 1, high is 2, low is 3.
     */
    public static Constant LOW_PRIORITY =new Constant("3");
    public static Constant HIGH_PRIORITY =new Constant("2");
    public static Constant REALTIME_PRIORITY =new Constant("1");

    public static enum NavFlag {unKnown, none, navOnReq, navOnResp, navOnReqResp;
        public String eval() {return toString();}
    }

    private MessageBundle parentBundle=null;
    private Element messageEnvelopeElement = null;

    /**
     * Creates a new, empty message element and adds it to the parent bundle's document.
     * @param parentBundle the bundle the envelope belongs to
     * @param thisPayload the payload of the message
     */
    public MessageEnvelope(MessageBundle parentBundle, MessagePayload thisPayload){

        this.parentBundle = parentBundle;

        messageEnvelopeElement = (new UserDataElement(MESSAGE_TAG.toString()));

        parentBundle.getMessageBundleDoc().getRootElement().add( messageEnvelopeElement);

    }

    /**
     * Wraps an existing message element of a received bundle.
     * @param parentBundle the bundle the element was read from
     * @param messageEnvelopeElement the received message element
     */
    public MessageEnvelope(MessageBundle parentBundle, Element messageEnvelopeElement){

        // Here the parent bundle is not stored; only the element is kept.
        this.messageEnvelopeElement = messageEnvelopeElement;

    }

    public String getMessageTypeId() {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, EnvelopeAttrs.messageTypeId.eval());
    }

    public String getConsumerId() {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, CONSUMER_ID_ATTR.toString());
    }

    public String getMessageId() {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, MESSAGE_ID_ATTR.toString());
    }

    public String getMessageForm() {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, FORM_ATTR.toString());
    }

    /**
     * Priority, seqnum and realmCount read as an empty string when absent, while the other getters
     * return null.
     */
    public String getMessagePriority() {
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, PRIORITY_ATTR.toString());
    }

    public String getMessageSeqNum(){
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, SEQNUM_ATTR.toString());
    }

    public String getMessageRealmCount() {
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, REALMCOUNT_ATTR.toString());
    }

    public NavFlag getFlagNavigationOnResponse() {
        // A missing attribute gives null, which valueOf rejects with NullPointerException.
        String navFlagStr = DomHelper.getAttributeValueNull(messageEnvelopeElement, NAVFLAGTYPE_ATTR.toString());
        NavFlag retVal;
        try {
            // Matching is exact and case-sensitive; any other spelling maps to unKnown.
            retVal = Enum.valueOf(NavFlag.class, navFlagStr);
        }            catch (IllegalArgumentException iae){
                retVal = NavFlag.unKnown;
            } catch (NullPointerException e) {
                retVal = NavFlag.unKnown;
            }
        return retVal;
    }

    /**
     * Retrieve the xml of the first element inside the envelope's BODY as a string.
     * @return the xml of the body's first element, or null if there is none
     */
    public String getPayloadAsString() {
        String payloadString;

        // The element is null only if null was passed to the wrapping constructor.
        if(messageEnvelopeElement!=null){
            Element bodyElement = messageEnvelopeElement.element(MessageEnvelope.BODY_TAG.toString());
            payloadString = null;
            // Only the first child element of BODY is returned; any further elements are ignored.
            if(bodyElement!=null && !bodyElement.elements().isEmpty())
                payloadString = bodyElement.elements().get(0).asXML();
        } else {
            payloadString=null;
        }
        return payloadString;
    }

    public Element getMessageEnvelopeElement(){
        return messageEnvelopeElement;
    }
}
