/*
 * Captures an operator from the data tree as plain fields, writes those fields to XML and reads
 * them back, and rebuilds or updates the operator under /trees/config/operators/operatorlist. copy
 * fills the fields from a CoreNode, and toXmlElement and fromXmlElement round-trip them through a
 * JDOM element. paste replaces any operator that has the same login. sync updates the operator
 * matched by hs_guid or by login, and creates one through the shared createOperator when neither
 * matches. Missing roles and unknown preference paths are reported to the context as problems
 * rather than aborting the whole paste.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyOperator extends ProxyObject
{
    private static final CJTrace trace = new CJTrace(ProxyOperator.class);
    private static final String LOGIN_ATTR_NAME = "login";
    private static final String ATTR_PASSWORD = "password";
    /**
     * The login is stored as the operator node's KEY attribute, and it is the fallback lookup key
     * in findOperator and paste.
     */
    private String login;
    private String password;
    /**
     * Defaults to LOCAL, which is also what fromXmlElement assumes when the XML has no
     * SIGN-IN-MODE element.
     */
    private Operator.SignInMode signInMode = Operator.SignInMode.LOCAL;
    /**
     * Kept as the raw value string of the operator_exempt child and written back unchanged by
     * updateOperatorInfo; fromXmlElement defaults it to "false".
     */
    private String operatorExempt;
    /**
     * A decimal count of seconds taken from password_changed_date; updatePassword parses it with
     * Integer.parseInt, so it must be numeric when not null.
     */
    private String passwordChangedDate;
    /**
     * Reference names of role nodes, resolved later as direct children of /trees/config/roles by
     * assignRoles.
     */
    private List roles = new ArrayList();
    // Alternating preference path and value entries
    private List settings = new ArrayList();
    protected DisplayNames dispNames ;
    /**
     * Its single entry is returned by getXmlElementName.
     */
    static final String[] xmlElementNames = new String[] { "OPERATOR" };
    /**
     * Stays null unless copy ran under a context with the special hs_guid rule or the XML carried
     * a non-empty hs_guid attribute; findOperator only tries it when not null.
     */
    private String hs_guid;

    @Override
    public int getTreeType()
    {
        return 8;
    }

    @Override
    protected void copy(CopyContextImpl context, final CoreNode operator) throws CopyException
    {	
        // The KEY attribute becomes the login that later code matches operators by.
        login = operator.getAttribute(CoreNode.KEY);
        	dispNames = DisplayNames.copy(context, operator);
        signInMode = Operator.getSignInModeFromNode(operator);
        try{        	
            // The password is read through an expression on the node rather than a direct child
            // lookup, so it comes back as the stored string.
            password = operator.eval( ATTR_PASSWORD );
            if( trace.general )
            {
                trace.info( "Copying operator " + login );
            }
            // getChild throws CoreNotFoundException when the child is absent, and the catch below
            // turns that into a CopyException.
            CoreNode infoNode = operator.getChild("operator_exempt");
            operatorExempt = infoNode.getValueString();
            infoNode = operator.getChild("password_changed_date");
            passwordChangedDate = infoNode.getValueString();
            // hs_guid is only captured when the copy context asks for it, which leaves it null in
            // the default case.
            if(context.hasSpecialHSGuidRule() && operator.hasAttribute(CoreNode.HS_GUID)) {
                hs_guid = operator.getAttribute(CoreNode.HS_GUID);
            }
            // Roles are recorded by the reference name of each entry's TARGET node, in sorted
            // child order, so paste and sync can resolve them by name in another tree.
            List myRoles = operator.getChild("roles").getSortedChildren();
            for( Iterator rolesIt = myRoles.iterator(); rolesIt.hasNext(); )
            {
                CoreNode role;
                role = ((CoreNode) rolesIt.next()).getCoreNodeAttribute( CoreNode.TARGET );
                String roleRefName = role.getReferenceName();
                roles.add ( roleRefName );
            }
            final CoreNode  preferencesNode = operator.getChild("preferences");
            // process records a node before walking its children, so a parent's path always
            // precedes its descendants' paths. For example, a node b under a node a yields the
            // entries "a", a's value, "a/b"-style path, b's value, with paths taken relative to
            // the preferences node.
            final TreeWalker settingsWalker = new TreeWalker()
            {
                @Override
                protected void process(CoreNode node) throws Exception
                {
                    settings.add(node.getRelativePath(preferencesNode));
                    settings.add(node.getValueString());
                    walkChildrenList( node.getSortedChildren() );
                }
            };
            try
            {
                // The walker is started on each top-level child, so the preferences node itself is
                // never recorded.
                for( Iterator it = preferencesNode.getSortedChildren().iterator(); it.hasNext(); )
                {
                    final CoreNode node = (CoreNode) it.next();
                    settingsWalker.start( node );
                }
            }
            catch( TreeWalkerException e )
            {
                // TreeWalker wraps failures, so the cause is unwrapped when present to give a
                // meaningful message.
                final Throwable orig = e.getCause() != null ? e.getCause() : e;
                throw new CopyException( "Unexpected error during operators copy: " + orig.getMessage(),  orig );
            }
        }
        catch( CoreNotFoundException e )
        {
            String msg = "Error getting operator information:";
            if( trace.general )
            {
                trace.error(msg, e);
            }
            throw new CopyException( msg + e.getMessage(), e );
        }
        catch( CoreExpressionException e )
        {
            String msg = "Error getting operator information:";
            if( trace.general )
            {
                trace.error(msg, e);
            }
            throw new CopyException( msg + e.getMessage(), e );
        }

    }


    @Override
    protected void sync(SyncContextImpl context, CoreNode parent) throws PasteException
    {
        CoreDataSession session = parent.getSession();
        //operators tree
        parent = session.getExpectedNode("/trees/config/operators/operatorlist");
        CoreNode operator = findOperator(parent);
        if (operator != null ) {
            try {
                // The order matters: the stored fields are updated on the existing node before the
                // login is rewritten, and the roles are reconciled after that.
                updateOperatorInfo(operator);
                dispNames.paste(context, operator);
                updatePassword(context, operator);
                //Update the hs guid
                operator.setAttribute(CoreNode.HS_GUID, hs_guid);
                // Runs after the lookup because the operator may have been matched by hs_guid
                // while its login differs.
                updateLogin(operator);
                //Set Sign-in Mode
                operator.evalAndSet("sign_on_mode", Integer.toString(signInMode.ordinal()));
                CoreNode rolesNode = operator.getChild("roles");
                List refs = rolesNode.getSortedChildren();
                // mustHaveRoles is the same list object as the roles field, so syncRole removes
                // names from the field itself. For example, roles [a,b] against existing
                // references to b and c deletes c, keeps b, and leaves [a] for assignRoles to add.
                List mustHaveRoles = roles;
                for (Iterator it = refs.iterator(); it.hasNext(); ) {
                    CoreNode refNode = (CoreNode) it.next();
                    syncRole(refNode, mustHaveRoles);
                }
                CoreNode configRolesBase = session.getExpectedNode("/trees/config/roles");
                assignRoles(operator, mustHaveRoles, configRolesBase, rolesNode, context);

                updatePreferences(operator, context);
                // Recorded only after every update step has succeeded.
                context.auditChange("Updated operator "+login, operator);
            } catch (CoreDatabaseException e) {
                String msg = "Sync: Exception deleting existing node: ";
                trace.error(msg, e);
                throw new PasteException(msg + e.getMessage(), e);
            } catch (CJException e) {
                String msg = "Error performing Operators Sync: ";
                trace.error(msg, e);
                throw new PasteException(msg + e.getMessage(), e);
            }
        } else {
            // -1 means no previous sort position, so the clone keeps the template's sort.
            createOperator(parent, -1, context);
        }
    }

    private void updateLogin(CoreNode operator) throws CJDataValueException {
        // The comparison ignores case, so a login that differs only in case is left as stored.
        if(!login.equalsIgnoreCase(operator.getAttribute(CoreNode.KEY))) {
            operator.setAttribute(CoreNode.KEY, login);
        }
    }
    /**
     * Keeps a reference whose role is still wanted and removes its name so it is not added again;
     * otherwise the reference node is deleted.
     */
    private void syncRole( CoreNode refNode, List mustHaveRoles ) throws CoreDatabaseException
    {
        CoreNode currentRole = refNode.getCoreNodeAttribute( CoreNode.TARGET );
        String roleRefName = currentRole.getReferenceName();
        if (mustHaveRoles.contains(roleRefName))
        {
            mustHaveRoles.remove(roleRefName);
        }
        else
        {
            refNode.delete();
        }
    }

    private CoreNode findOperator(CoreNode parent) {
        try {
            // A matching hs_guid takes precedence over the login, so a renamed operator is still
            // found.
            if(hs_guid != null && parent.hasChildByAttribute(CoreNode.HS_GUID, hs_guid)) {
                return parent.getChildByAttribute(CoreNode.HS_GUID, hs_guid);
            }
            return parent.getChildByAttribute(CoreNode.KEY, login);
        } catch (CoreNotFoundException e) {
            // Null signals "no such operator": sync then creates one and getAssociatedCoreNode
            // throws.
            return null;
        }
    }
    
    @Override
    protected void paste( PasteContextImpl contextImpl, CoreNode parentNode ) throws PasteException
    {
        if( trace.general )
        {
            trace.info( "Pasting operator " + login );
        }
        parentNode = parentNode.getSession().getExpectedNode( "/trees/config/operators/operatorlist" );
        int oldSort = -1;
        // The old node is matched by login only and deleted, but its sort value is kept so the
        // replacement takes the same position in the list.
        if( parentNode.hasChildByAttribute( CoreNode.KEY, login ) )
        {
            try
            {
                CoreNode old = parentNode.getChildByAttribute( CoreNode.KEY, login );
                oldSort = old.getSort();
                old.delete();
            }
            catch( CoreDatabaseException e )
            {
                String msg = "Paste: Exception deleting existing node: ";
                if( trace.general )
                {
                    trace.error(msg, e);
                }
                throw new PasteException( msg + e.getMessage(), e );
            }
        }
        createOperator(parentNode, oldSort, contextImpl);
    }
    
    private void createOperator(CoreNode parentNode, int oldSort, PasteContextImpl contextImpl) throws PasteException {
        // New operators are cloned from the template definition node, so every child that later
        // getChild calls need is present.
        CoreNode master = parentNode.getSession().getExpectedNode( "/defs/core/operatorlist/operator" );
        
        String referenceName = null;        
        // The administrator operator keeps its login as its reference name; every other operator
        // gets a unique name generated from "operator".
        if(login.equals("administrator"))
        	referenceName = login;
        else
        	referenceName = parentNode.makeUniqueRefName("operator");
      
        CoreNode operator = master.clone( parentNode, referenceName );
        if (oldSort != -1 ) operator.setSort(oldSort);
        
        dispNames.paste( contextImpl, operator );
        
        try
        {
            operator.setAttribute(CoreNode.KEY, login);
            operator.evalAndSet(ATTR_PASSWORD, password );
            // hs_guid is only written for sync contexts; a plain paste leaves the template's
            // attribute as it is.
            if(contextImpl instanceof SyncContextImpl) {
                operator.setAttribute(CoreNode.HS_GUID, hs_guid);
            }
            //Set Sign-in Mode
            operator.evalAndSet("sign_on_mode", Integer.toString(signInMode.ordinal()));
        }
        catch( CoreExpressionException e )
        {
            throw new PasteException( "Error performing Operators paste of password: " + e.getMessage(), e );
        }
        catch( CJDataValueException e )
        {
            throw new PasteException( "Error performing Operators paste of password: " + e.getMessage(), e );
        }

        try
        {    
            // Only CoreNotFoundException is expected here, from a missing operator_exempt or roles
            // child.
            updateOperatorInfo(operator);
            
            CoreNode rolesNode = operator.getChild("roles");
            CoreNode configRolesBase = parentNode.getSession().getExpectedNode( "/trees/config/roles" );
            // Uses the full roles list, since a freshly cloned operator has no role references to
            // reconcile.
            assignRoles(operator, roles, configRolesBase, rolesNode ,contextImpl);
        }
        catch( CoreNotFoundException e )
        {
            throw new PasteException( "Error performing Operators paste: " + e.getMessage(), e );
        }
        
        // Preferences are applied last; an unknown path is reported and skipped rather than
        // failing the creation.
        updatePreferences(operator, contextImpl);
        // Only sync contexts support auditing, hence the type check and cast.
        if(contextImpl instanceof SyncContextImpl) {
            ((SyncContextImpl)contextImpl).auditChange("Added new operator "+login, operator);
        }
    }

    private void updatePassword(SyncContextImpl context, CoreNode operator) throws CoreNotFoundException {
        // Nothing changes when no date was captured. Otherwise, with a stored 1000 and a captured
        // 2000, the password and date are replaced by 2000. With a stored 2000 and a captured
        // 1000, the password is replaced only when it uses the SSHA512 scheme, and the date
        // becomes min(1000, 2000) = 1000.
        if(passwordChangedDate != null) {
            CoreNode pw = operator.getChild("password");
            CoreNode pwChangedDate = operator.getChild("password_changed_date");
            int dateInSeconds = pwChangedDate.getIntAttribute(CoreNode.VALUE);
            int newDateInSeconds = Integer.parseInt(passwordChangedDate);
            if(newDateInSeconds > dateInSeconds) {
                pw.setRawValueString(password);
                ((CoreIntegerNode)pwChangedDate).setValue(newDateInSeconds);
            } else if(PolicyUtils.Scheme.getScheme(password) == PolicyUtils.Scheme.SSHA512) {
                pw.setRawValueString(password);
                pwChangedDate.setValueString(Integer.toString(Math.min(newDateInSeconds,dateInSeconds)));
            }
        }
    }

    private void updateOperatorInfo(CoreNode operator) throws CoreNotFoundException {
        //Set operator exempt flag
        CoreNode operExempt = operator.getChild("operator_exempt");
        operExempt.setValueString(operatorExempt);

    }

    private void updatePreferences(CoreNode operator, PasteContextImpl contextImpl) throws PasteException {
        CoreNode targetNode = null;
        try
        {
          targetNode = operator.getChild("preferences");
        }
        catch( CoreNotFoundException e )
        {
            throw new PasteException( "Invalid data after creation of operator.  Error: " + e.getMessage(), e );
        }

        if(settings != null) {
            for( int i = 0; i < settings.size(); i += 2)
            {
                String path = (String) settings.get( i );
                String value = (String) settings.get( i + 1 );
                try {

                    // Each recorded path is resolved against the target preferences node, so both
                    // operators must share the same preference layout.
                    CoreNode node  = targetNode.evalToNode(path);
                    // Validation runs before the set so a rejected value surfaces as
                    // CJDataValueException, which aborts the whole paste.
                    node.validate(CoreNode.VALUE,value);
                    node.setValueString(value);
                }
                catch (CJDataValueException e)
                {
                    throw new PasteException( "Error performing Operators paste: " + e.getMessage(), e );
                }


                catch (CoreExpressionException e) {
                    //we don't need to fail on this issue, just report the problem.
                    String msg = " The preference setting " + path + " does not exist in the system. Setting will be dropped.";
                    if (trace.general) {
                        trace.error(msg, e);
                    }
                    contextImpl.problemFound(ProxyConflictConstant.PREFERENCE_DOES_NOT_EXIST, targetNode, msg);
                }
            }
        }
    }

    private void assignRoles(CoreNode operator, List rolesNames, CoreNode configRolesBase, CoreNode rolesNode,PasteContextImpl contextImpl)
    {
        // Each name creates its own new reference child, so duplicate names produce duplicate
        // references; a missing role is reported on the context and skipped.
        for( Iterator it = rolesNames.iterator(); it.hasNext(); )
        {
            String roleName = (String) it.next();
            try
            {
                CoreNode role = configRolesBase.getChild( roleName );
                CoreNode roleRef = rolesNode.createNewChild();
                roleRef.setCoreNodeAttribute( CoreNode.TARGET, role );
            }
            catch( CoreNotFoundException e )
            {
                String msg = "Role " + roleName + " not assigned to operator because it does not exist.";
                contextImpl.problemFound(ProxyConflictConstant.ROLE_NOT_FOUND,operator,msg);

            }

        }
    }

    @Override
    protected CoreNode getAssociatedCoreNode( CoreDataSession session )
            throws CoreNotFoundException
    {
        // Uses the same hs_guid-then-login lookup as sync, turning a null result into an
        // exception.
        CoreNode operatorBase = session.getExpectedNode("/trees/config/operators/operatorlist");
        CoreNode operator = findOperator(operatorBase);
        if(operator == null) {
            throw new CoreNotFoundException("Failed to find operator with login "+login);
        }
        return operator;
    }

    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[ 0 ];
    }

    @Override
    protected void toXmlElement( Element baseElem )
    {
        super.toXmlElement( baseElem );
        if( trace.general )
        {
            trace.info( "Creating XML for operator " + login + "." );
        }
        baseElem.setAttribute( LOGIN_ATTR_NAME, login );
        // The password attribute carries the same string that copy read or the XML supplied.
        baseElem.setAttribute( ATTR_PASSWORD, password );
        // hs_guid is omitted when null, which fromXmlElement reads back as null.
        if(hs_guid != null) {
            baseElem.setAttribute("hs_guid",hs_guid);
        }
        dispNames.toXmlElement(baseElem);
        // Like sync, this writes the ordinal, which fromXmlElement indexes back into
        // SignInMode.values().
        JDomHelper.addChildWithText( baseElem, "SIGN-IN-MODE", Integer.toString(signInMode.ordinal()));
        JDomHelper.addChildWithText( baseElem, "OPERATOR-EXEMPT", operatorExempt);
        JDomHelper.addChildWithText( baseElem, "PW-CHANGED-DATE", passwordChangedDate);
        for( int i = 0; i < roles.size(); i++ )
        {
            String roleRefName = (String) roles.get( i );
            JDomHelper.addChildWithText( baseElem, "ROLE-REFERENCE", roleRefName );
        }
        if(settings != null) {
            for( int i = 0; i < settings.size(); i += 2)
            {
                String path = (String) settings.get( i );
                String value = (String) settings.get( i + 1 );
                Element settingElem = JDomHelper.addChild( baseElem, "SETTING" );
                settingElem.setAttribute( "expression", path );
                if( value != null )
                {
                    settingElem.setText(value);
                }
                else
                {
                    // A null value is flagged explicitly so fromXmlElement can restore null
                    // instead of an empty string.
                    settingElem.setAttribute("value-is-null", "true");
                }
            }
        }
    }

    @Override
    protected void fromXmlElement( Element baseElem ) throws XMLInputException {
        if (trace.general) {
            trace.info("Reading XML for " + login);
        }
        // The superclass reads its own part of the element first; login and the other fields are
        // read from it afterwards.
        super.fromXmlElement(baseElem);


        login = baseElem.getAttributeValue(LOGIN_ATTR_NAME);
        password = baseElem.getAttributeValue(ATTR_PASSWORD);

        dispNames = DisplayNames.fromXmlElement( baseElem);

        Element el = baseElem.getChild("OPERATOR-EXEMPT");
        // A missing OPERATOR-EXEMPT element gives "false", and a missing PW-CHANGED-DATE gives
        // "0".
        operatorExempt = el != null ? el.getTextTrim() : "false";

        el = baseElem.getChild("PW-CHANGED-DATE");
        passwordChangedDate = el != null ? el.getTextTrim() : "0";

        el = baseElem.getChild("SIGN-IN-MODE");
        if (el == null) {
            signInMode = Operator.SignInMode.LOCAL; //No sign in mode given, assume local
        } else {
            int elVal = Integer.parseInt(el.getTextTrim());
            // The text is used as an index into SignInMode.values(), so a non-numeric value throws
            // NumberFormatException and an out-of-range one throws ArrayIndexOutOfBoundsException.
            signInMode = Operator.SignInMode.values()[elVal];
        }

        // An absent or empty attribute both become null, so findOperator falls back to the login.
        hs_guid = baseElem.getAttributeValue("hs_guid","");
        if(hs_guid.length() == 0) {
            hs_guid = null;
        }

        List roleList = baseElem.getChildren( "ROLE-REFERENCE" );
        // With no ROLE-REFERENCE elements the existing roles list is left untouched rather than
        // cleared.
        if( !roleList.isEmpty() )
        {
            roles = new ArrayList(roleList.size());
            for( Iterator it = roleList.iterator(); it.hasNext(); )
            {
                Element elem = (Element) it.next();
                String aRole = elem.getTextTrim();
                roles.add(aRole);
            }
        }

        List elList = baseElem.getChildren("SETTING");
        // The same holds for settings: the list is only replaced when at least one SETTING element
        // exists.
        if( !elList.isEmpty() )
        {
            settings = new ArrayList(elList.size()*2);
            for( Iterator it = elList.iterator(); it.hasNext(); )
            {
                Element elem = (Element) it.next();
                String path = elem.getAttributeValue("expression");
                String value = null;
                // Only an explicit "true" marks a null value; any other or missing flag reads the
                // trimmed text, which may be empty.
                if( !"true".equals(elem.getAttributeValue("value-is-null")))
                {
                    value = elem.getTextTrim();
                }
                settings.add( path );
                settings.add( value );
            }    			
        }        
    }   
}
