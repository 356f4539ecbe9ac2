package com.callazo.green.web.jsp.tags;

import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
* This class is an overall tag for creating a message realm. All tags associated with
* this class must be within the top level tag for it to function properly and they must be invoked
* after the end of this tag. The associated tags are:
*   : TagSubscription - this is a holder for the subscriptions that the given page will accept
*   : TagPublication - this is a holder for the publications that the given page can send
*   : TagMessageDefinition - a child tag of tag Subscription or Publication that defines the needed 
*     information for the message.
*     
* The Message realm object will take all of the Subscriptions, Publications and Messages and add them into
* a 'factory' object that can be declared by the tags. All internal work is done by the 
* MessageRealm ajax class. 
*/
public class TagMessageRealm extends BodyTagSupport implements TagParentalInterface
{
    // holder for the message realm
    private MessageRealm currentMessageRealm;
    private String realmId;

    private String subscriber;
    private String publisher;
    private String pullInterval;
    private String initialSeqNumber;
    private String strong;

    //some referenced variables for faster access
    private WebBrowserSession wbs;

    // helper class to do the work of building the output. It will write to the output appropriately.
    private JavaScriptCodeBuilder builder;

    /**
     * Outer tag that defines a JavaScript MessageRealm. Nested message tags write through the
     * shared builder created in doStartTag.
     */
    public TagMessageRealm () {}

    public TagMessageRealm( javax.servlet.jsp.PageContext pageContext ) {
        this.pageContext=pageContext;
    }

    public WebBrowserSession getWbs() {
        return wbs;
    }
    
    public void setWbs(WebBrowserSession wbs) {
        this.wbs = wbs;
    }

    /**
    *This is the property for the initial container reference.
    */
    public void setRealmid( String realmId ){
        this.realmId = realmId;
    }

    // publisher specifies that this session can send to the given destination.
    public void setPublisher( String publisher ){
        this.publisher = publisher;
    }

    // subscriber specifies that this session will accept anything from the given destination. 
    public void setSubscriber( String subscriber ){
        this.subscriber = subscriber;
    }

    public void setPullinterval( String pullInterval ) {
        this.pullInterval = pullInterval;
    }

    public void setInitialSeqNum( String initialSeqNumber ) {
        this.initialSeqNumber = initialSeqNumber;
    }

    public void setBuilder( JavaScriptCodeBuilder builder ) {
        this.builder = builder;
    }

    // return the ID of the realm for this this message session
    public String getRealmid(){
        return realmId;
    }

    // must be publisher-subscriber
    public String getPublisher() {
        return publisher;
    }
    
    // must be subscriber-publisher 
    public String getSubscriber() {
        return subscriber;
    }

    // get the time we send a pull command back if there
    // is not rpevious traffic. 
    public String getPullinterval() {
        return pullInterval;
    }

    // get the initial sequence number 
    public String getInitialSeqNum() {
        return initialSeqNumber;
    }

    public void setStrong(String strong) {
        this.strong = strong;
    }

    public String getStrong() {
        return strong;
    }

    //builder has same state as parent.
    public JavaScriptCodeBuilder getBuilder(){
        return builder;
    }

    /**
    * Release all allocated resources.
    */
    protected void doRelease(){
        currentMessageRealm = null;
        wbs = null;
    }

    /**
    * This method is invoked when tag is finished , that is just before the body [if any] gets
    * processed. So if there are any tags underneath this tag they will be processed after this tag.
    */
    public int doStartTag() throws JspException {

        // set everything up for later processing
        setBuilder( new JavaScriptCodeBuilder( pageContext.getOut() ));
        int returnValue = EVAL_PAGE;

        try {
            // An injected session is preferred. Otherwise the session is looked up from the
            // current request.
            final WebBrowserSession wbs = (getWbs() == null)
                    ? (WebBrowserSession) PlatformUserSession.findCurrentSession((HttpServletRequest) pageContext.getRequest())
                    : getWbs();

            currentMessageRealm = MessageRealm.getMessageRealm(wbs, getRealmid());
            // Strong is on only when the attribute parses as true. A null or any other text turns
            // it off.
            currentMessageRealm.setStrong(getStrong() != null && Boolean.parseBoolean(getStrong()));

            builder.beginScript();
            // The realm id is used both as a JavaScript variable name and as the realm key, so it
            // must be a valid identifier.
            builder.append("var "+getRealmid()+"= new MessageRealm(");
                        
            builder.addParameterNoComma( getRealmid(), true );
            builder.addParameter( currentMessageRealm.getCount(), true );   
            // The session id goes into the realm constructor, which keeps realms with the same
            // name apart across browser sessions.
            builder.addParameter( String.valueOf( wbs.getId()), true );  // attempt to keep them distinct
            // The pull interval and the initial sequence number are passed with false, while the
            // preceding arguments are passed with true.
            builder.addParameter( getPullinterval(), false);            
            
            builder.addParameter( getInitialSeqNum(), false );
            builder.append(");\n");   // finish off the creation of the essage realm javascript class

            // If we get this function we will be able to find out when it unloads so
            // we can correctly shut down the realm
            builder.append( "if ( this.registerOnUnLoadHandler != null ) {" );
            builder.append("  var handler = new Function(\"MessageRealm.closeByFunctionId();\");\n" );
            builder.append("  handler.realmId =\""+getRealmid()+"\";");
            builder.append("  this.registerOnUnLoadHandler( handler );\n}");
            builder.endScript();
        } catch ( Exception e) {
            // output to the client that we have obtained an 'invalid' value from the customized page.
            builder.invalidValueError(e.getLocalizedMessage());
        }
        return returnValue;
    }

    /**
    * This method is invoked when the tag is about to end. After all tags are done processing.
    */
    public  int doEndTag() throws JspTagException {
        return EVAL_PAGE;
    }

    public MessageRealm getCurrentMessageRealm(){
        return currentMessageRealm;
    }
}
