/*
 * Adapts a Core Operator to the web operator interface, adding a navigation timeout read once at
 * construction and a start link built on each call from the operator's start node and start page
 * preference. For serialization it writes a SerializedForm in its place, so its own Externalizable
 * methods carry no data and the login is checked again when read back.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.addonsupport.access.impl.OperatorImpl;
import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

import org.jetbrains.annotations.Nullable;

/**
 * A WebOperator implementation that wraps around an Operator object and adds
 * web-specific data such as start location and navigation timeout.
 */
public class WebOperatorImpl extends OperatorImpl implements WebOperator, Externalizable {
	
	private final int navTimeout;
    /**
     * Wrap around the given operator delegate.
     * @param delegate the operator to delegate to
     */
    public WebOperatorImpl(Operator delegate) {
        super(delegate);

        // -1 is kept for system operators, which skip the preference read, and also when reading
        // the auto-logout preference fails.
        int timeout = -1; 
        if (!delegate.isSystem()) {
			try (CoreDataSession session = CoreDataSession.open()) {
		        timeout = delegate.getPreferences(session).getIntValue("lvl5_auto_logout");
		        
			} catch (CoreDatabaseException e) {
		        CJProduct.logFault("Unexpected Exception: ",e);
			}
		}
        this.navTimeout = timeout;
    }

    @Override
    public WebSignInMode getSignInMode() {
        // Any Core sign-in mode other than single sign-on maps to LOCAL.
        return delegate.getSignInMode() == Operator.SignInMode.SINGLE_SIGN_ON
                ? WebSignInMode.SINGLE_SIGN_ON : WebSignInMode.LOCAL;
    }

	@Override
	public @Nullable Link getStartLocation() {
		try (CoreDataSession session = CoreDataSession.open()) {
			CoreNode startNode = delegate.getStartLocation(session);
	    	UITree uiTree = determineTree(startNode);
			
		    String startPage = delegate.getPreferences(session).getStringValue("startpage");
		    // A start node outside the four known trees yields no link; a database error also ends
		    // in null.
		    if(uiTree != null)
		    	return Link.createLink(uiTree, startNode.getPath(), startPage, null, null, null);
		} catch (CoreDatabaseException e) {
	        CJProduct.logFault("Unexpected Exception: ",e);
		}
	    return null;
    }

	/**
	 * Tree membership is checked in a fixed order and the first match wins, so a node in more than
	 * one tree gets the earliest of GEO, NET, GRP, CFG.
	 */
	private UITree determineTree(CoreNode node) {
	    if(node.isInTree(1))
	    	return UITree.GEO; 
	    if(node.isInTree(2))
	    	return UITree.NET;
	    if(node.isInTree(4))
	    	return UITree.GRP;
	    if(node.isInTree(8))
	    	return UITree.CFG;
        return null;
    }

	@Override
	public int getNavigationTimeout() {
		return navTimeout;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// nothing to serialize
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// nothing to deserialize
	}

	/**
	 * Serialization always writes the login name and encrypted password in place of this object,
	 * which is why writeExternal and readExternal are empty.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return createSerializedForm();
	}

	protected SerializedForm createSerializedForm() {
		return new SerializedForm(delegate.getLoginName(), delegate.getEncryptedPassword());
	}
}
