/*
 * Writes one JavaScript call that registers a message definition with a message realm. doStartTag
 * requires a parent implementing TagParentalInterface and writes through that parent's
 * JavaScriptCodeBuilder, so the call lands in the parent's output. writeContent chooses
 * publication or subscription by which id is set. It takes the realm id from the nearest enclosing
 * TagMessageRealm and appends a MessageDefinition built from the tag's attributes. Any failure is
 * reported through the builder's invalid-value error, not thrown.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class TagMessageDefinition extends BodyTagSupport{
    
    private final static CJTrace trace = new CJTrace(TagMessageDefinition.class);
    
    private String message;
    private String subscriberid;
    private String publicationid;
    private String messagetypeid;
    private String consumerid;
    private String handler;
    private String form;
    private String priority;
    
    /**
     * Indexes 9 to 17 follow the base names that BaseTagHelper fills in, so the name array needs
     * 18 slots.
     */
    protected static final int INDEX_MESSAGE = 9;
    protected static final int INDEX_REALMID = 10;
    protected static final int INDEX_SUBSCRIBERID = 11;
    protected static final int INDEX_PUBLICATIONID = 12;
    protected static final int INDEX_MESSAGETYPEID = 13;
    protected static final int INDEX_CONSUMERID = 14;
    protected static final int INDEX_HANDLER = 15;
    protected static final int INDEX_FORM = 16;
    protected static final int INDEX_PRIORITY = 17;
    

    private static String[] paramNames = new String[18];

    static {
        BaseTagHelper.initBaseParamNames(paramNames); 
        paramNames[INDEX_MESSAGE] = "message";
        paramNames[INDEX_REALMID] = "realmid";
        paramNames[INDEX_SUBSCRIBERID] = "publicationid";  /* anomaly in names */
        paramNames[INDEX_PUBLICATIONID] = "subscriptionid";
        paramNames[INDEX_MESSAGETYPEID] = "messagetypeid";
        paramNames[INDEX_CONSUMERID] = "consumerid";
        paramNames[INDEX_HANDLER] = "handler";
        paramNames[INDEX_FORM] = "form";
        paramNames[INDEX_PRIORITY] = "priority";
    }
    
    public TagMessageDefinition() {};

    /**
     * Sets the inherited pageContext directly instead of through setPageContext.
     */
    public TagMessageDefinition(javax.servlet.jsp.PageContext pageContext) {
        this.pageContext = pageContext;
    }
    
    public String getMessage() {
        return message;
    }

    public String getSubscriberid() {
        return subscriberid;
    }

    public String getPublicationid() {
        return publicationid;
    }

    public String getMessagetypeid() {
        return messagetypeid;
    }

    public String getConsumerid() {
        return consumerid;
    }
    
    public String getHandler() {
        return handler;
    }

    public String getForm() {
        return form;
    }

    public String getPriority() {
        return priority;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubscriberid(String subscriberid) {
        this.subscriberid = subscriberid;
    }

    public void setPublicationid(String publicationid) {
        this.publicationid = publicationid;
    }

    public void setMessagetypeid(String messagetypeid) {
        this.messagetypeid = messagetypeid;
    }

    public void setConsumerid(String consumerid) {
        this.consumerid = consumerid;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    protected void doRelease(){}

    /**
     * Both a missing parent and a parent of another type throw, so this tag must sit directly
     * inside a TagParentalInterface tag.
     */
    @Override
    public int doStartTag() {
        TagParentalInterface parent;
        int returnValue = EVAL_PAGE; 

        Tag temparent = getParent();
        
        if (temparent != null){
            if (temparent instanceof TagParentalInterface){
                parent=(TagParentalInterface)temparent;
       	        writeContent(parent.getBuilder());
                return returnValue; 
            } else
            {
            	// bad template or missing tag such as <CJAV5:library > or <CJAV5:grid > hence no output
            	throw new CJRuntimeException("no proper parent");
            }
        } else
        {
            throw new CJRuntimeException("no parent");
        }
    }

public void writeContent(JavaScriptCodeBuilder builder){
    try {
        
        // The checked exception is caught below and becomes an invalid-value error in the output.
        if((getPublicationid() == null) && (getSubscriberid() == null)) {
            
            throw new CJException("both subscription id and publication id are null");
        }
        
        // A set subscriberid makes a publication definition carrying that id. For example, only
        // publicationid="p1" gives addSubscriptionDefinition with "p1".
        final boolean isPublication = getSubscriberid() != null;
        final String generatedId = isPublication ? getSubscriberid() : getPublicationid();
        
        if(trace.verbose) {
            trace.info("building message definition for "+generatedId);
        }
            
        builder.beginScript();
        // Used only when there is no parent, which happens only if writeContent is called
        // directly, since doStartTag rejects a null parent.
        String realmId = "mock";
        if( getParent() != null ) {
            // The realm is the nearest enclosing TagMessageRealm, the parent itself or the one
            // around a subscription or publication tag. With none, the NullPointerException is
            // reported by the catch below as an invalid-value error.
            realmId = ((TagMessageRealm)findAncestorWithClass(this, TagMessageRealm.class)).getRealmid();
        } else {
            trace.info("mock object being generated");
        }
        
        builder.append(realmId);
        builder.append(isPublication ? ".addPublicationDefinition("
                                     : ".addSubscriptionDefinition(");
        builder.append("new MessageDefinition(");
        // The argument order is message, id, message type, consumer, handler, form and priority;
        // handler and priority are the two added with false.
        builder.addParameterNoComma(getMessage(), true);
        builder.addParameter(generatedId, true);
        builder.addParameter(getMessagetypeid(), true);
        builder.addParameter(getConsumerid(), true);
        builder.addParameter(getHandler(), false);
        builder.addParameter(getForm(), true);
        builder.addParameter(getPriority(), false);
        builder.append("));\n");

        builder.endScript();
    
    } catch (Exception e) {
        // The error goes to the builder, so page rendering continues after a bad definition.
        builder.invalidValueError(e.getLocalizedMessage());
    } 
}

    /**
     * Nothing is left to do at the end; all output comes from doStartTag.
     */
    public int doEndTag() throws JspTagException {
        return EVAL_PAGE;
    }

    
}
