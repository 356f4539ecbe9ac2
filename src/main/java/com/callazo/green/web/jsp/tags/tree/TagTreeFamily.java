/*
 * Creates one TreeFamily per tag, backed by a fresh data-access layer with a change watcher, and
 * registers it with the realm's tree-update registrant along with a TreeClientActions set. Nested
 * TagTree tags find this tag as an ancestor and define their trees in its family. Nested
 * TagTreeAction tags add to its client actions. The body is buffered in doAfterBody_lvl5 and
 * written out at the end tag. State is cleared after the body is written.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ajax.registrants.TreeUpdateRegistrant;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.BodyTagBase;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.trees.TreeChangeWatcher;
import com.callazo.green.web.trees.TreeClientAction;
import com.callazo.green.web.trees.TreeClientActions;
import com.callazo.green.web.trees.TreeFamily;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

/** 
 * The purpose of this tag is to provide yet another level of re-use for trees. Tags that can be nested into
 * this tag can be properly added to treefamily instead of a tree otherwise they are ignored
 */
public class TagTreeFamily extends BodyTagBase
{
    // Tree Family properties
    String realmid;
    TreeFamily treeFamily;
    /**
     * Created during registration. addClientAction works only after doStartTag_lvl5 has registered
     * the realm.
     */
    TreeClientActions clientActions;

    private String temp = null;

    /**
     * Sized for nine parameters and filled by the shared base helper. Each constructor gives
     * tagHelper a value array of the same length.
     */
    private static String[] paramNames = new String[9];
    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
    }

    public TagTreeFamily()
    {
        tagHelper.setParameterValueArray(new String[paramNames.length]);;
    }

    public TagTreeFamily(PageContext pageContext)
    {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public String getRealmid()
    {
        return realmid;
    }

    public void setRealmid(String realmid)
    {
        this.realmid = realmid;
    }

    public TreeFamily getTreeFamily()
    {
        return treeFamily;
    }

    public void addClientAction(String actionName, TreeClientAction action)
    {
        clientActions.addAction(actionName, action);
    }

    protected void doRelease()
    {
        tagHelper = null;
    }

    /**
     * realmid must already be set, because registration looks the realm up by it before any nested
     * tag runs.
     */
    protected void doStartTag_lvl5(Writer writer) throws JspTagException
    {
        // Initialize tree family
        WebBrowserSession wbs = (WebBrowserSession) getUserSession();
        try
        {
            // create a new TreeFamily and register it to the realm
            CoreDataAccessLayer access = new CoreDataAccessLayer(wbs);
            treeFamily = new TreeFamily(access, wbs.getOperator().getUserLocale());
            access.setWatcher(new TreeChangeWatcher(treeFamily));
            registerRealm(treeFamily, wbs);

        } catch(CJException ex)
        {
            throw new JspTagException("Failed to create TreeFamily: ", ex);
        }
    }

    /**
     * Keeps the evaluated body, including output from nested trees, so the end tag can write it
     * out.
     */
    protected void doAfterBody_lvl5(Writer writer) throws JspTagException
    {
        temp = getBodyContent().getString();
    }

    /**
     * Writes the buffered body and then clears state. This assumes the body was evaluated;
     * otherwise temp is still null.
     */
    protected void doEndTag_lvl5(Writer writer, PrimitiveBinder primBinder) throws JspTagException
    {
        try
        {
            writer.write(temp);
        } catch(IOException e)
        {
            throw new JspTagException("Could not write TagTreeFamily");
        }
        cleanup();
    }

    private void registerRealm(TreeFamily family, WebBrowserSession wbs) throws JspTagException
    {
        try
        {
            MessageRealm realm = MessageRealm.getMessageRealm(wbs, getRealmid());
            TreeUpdateRegistrant registrant = ((TreeUpdateRegistrant) realm.getRegistrant("TreeUpdateRegistrant"));
            // The same actions object is passed to the registrant and kept for addClientAction, so
            // later actions reach the registered family.
            clientActions = new TreeClientActions(family, wbs);
            registrant.setTreeFamily(family, clientActions);
        } catch(Exception ex)
        {
            throw new JspTagException("Failed to register treefamily with realm: ", ex);
        }
    }

    /**
     * Clears the family and buffered body. clientActions and realmid are kept.
     */
    private void cleanup()
    {
        treeFamily = null;
        temp = null;
    }
}
