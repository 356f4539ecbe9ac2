/*
 * Renders a client-side tree as a JSP tag and defines the matching server-side tree in a
 * TreeFamily. At start it takes the family from an enclosing TagTreeFamily, or builds and
 * registers its own, and writes the opening script that creates the JavaScript Tree control.
 * Nested tags then add content handlers, behaviors and filters, and write through getBuilder. At
 * end the collected handlers, behaviors, filter and effects go to defineTree, and the selection,
 * viewable and init calls close the script. Collections are created in doStartTag_lvl5 and cleared
 * in cleanup, so the add methods work only between start and end.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.common.CJException;
import com.callazo.green.web.ajax.foundation.MessageRealm;
import com.callazo.green.web.ajax.registrants.TreeUpdateRegistrant;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.data.CoreDataAccessLayer;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.BodyTagBase;
import com.callazo.green.web.jsp.tags.TagParentalInterface;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.trees.CcnDiscoveryTreeEffects;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.trees.TreeChangeWatcher;
import com.callazo.green.web.trees.TreeClientActions;
import com.callazo.green.web.trees.TreeEffects;
import com.callazo.green.web.trees.TreeFamily;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.OrPredicate;

/**
 * Creates a JS Tree with TagTreeFamily, or will create it's own TreeFamily
 * Uses the optional filter and content tags to specify what to display and how
 */
public class TagTree extends BodyTagBase implements TagParentalInterface, FilterParent
{
    // Tree properties
    String root;
    String treeid;
    String realmid;
    String select;
    String effect;
    String type;
    /**
     * Combined filter. It stays null when no filter was added, and that null is passed on to
     * defineTree.
     */
    Predicate filter;
    // Content
    List<ContentHandler> content;
    /**
     * Keyed by each handler's getKey(), so two behaviors with the same key keep only the last one
     * added.
     */
    Map<String, ContentHandler> behaviors;

    TreeEffects treeEffects;
    TreeFamily treeFamily;

    /**
     * Wraps the tag's writer. Nested content tags append their addContent calls to it after the
     * control creation script.
     */
    JavaScriptCodeBuilder builder;

    /**
     * Sized for nine parameters and filled by the shared base helper. Each constructor gives
     * tagHelper a value array of the same length.
     */
    private static String[] paramNames = new String[9];

    static
    {
        BaseTagHelper.initBaseParamNames(paramNames);
    }

    StringWriter treeContentUIHandlers;

    public TagTree()
    {
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public TagTree(PageContext pageContext)
    {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);

    }

    public String getRoot()
    {
        return root;
    }

    public void setRoot(String root)
    {
        this.root = root;
    }

    /**
     * Replaces the whole filter, including any filters combined earlier by addFilter.
     */
    public void setEffect(Predicate filter)
    {
        this.filter = filter;
    }

    public String getEffect()
    {
        return effect;
    }

    public void setEffect(String effect)
    {
        this.effect = effect;
    }

    public String getTreeid()
    {
        return treeid;
    }

    public void setTreeid(String treeid)
    {
        this.treeid = treeid;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getRealmid()
    {
        return realmid;
    }

    public void setRealmid(String realmid)
    {
        this.realmid = realmid;
    }

    public String getSelect()
    {
        return select;
    }

    public void setSelect(String select)
    {
        this.select = select;
    }

    /**
     * Filters are OR-combined, so an entry passes if any one passes. Adding A, then B, then C
     * gives Or(Or(A,B),C).
     */
    public void addFilter(Predicate filter)
    {
        if(this.filter == null)
            this.filter = filter;
        else
            this.filter = new OrPredicate(this.filter, filter);
    }

    public List getContentHandlers()
    {
        return content;
    }

    /**
     * Only valid after doStartTag_lvl5 has created the list and before cleanup clears it.
     */
    public void addTreeContent(ContentHandler ch)
    {
        content.add(ch);
    }

    public TreeFamily getTreeFamily()
    {
        return treeFamily;
    }

    /**
     * Utility for tree content to append to the tree using the TreeFamily definition
     * Note, if tree is not in a family form it will still be part of an anonymous family
     * @return  specialized javascript writer
     */
    public JavaScriptCodeBuilder getBuilder()
    {
        return builder;
    }

    public void setBuilder(JavaScriptCodeBuilder builder)
    {
        this.builder=builder;
    }

    /**
     * Drops the helper when the container releases the tag.
     */
    protected void doRelease()
    {
        tagHelper = null;
    }

    /**
     * Runs before the body, so the content and behavior collections must exist before nested tags
     * call addTreeContent or addBehavior.
     */
    protected void doStartTag_lvl5(Writer writer) throws JspTagException
    {
        builder = new JavaScriptCodeBuilder(writer);
        // Initialize content
        content = new ArrayList<ContentHandler>();
        behaviors = new HashMap<String, ContentHandler>();
        // Initialize tree
        WebBrowserSession wbs = (WebBrowserSession) getUserSession();
        try
        {
            TagTreeFamily treeFamilyTag = (getFamilyTag());
            if(treeFamilyTag != null)
            {
                // this tree is within a TagTreeFamily tag, so lets use its values
                treeFamily = treeFamilyTag.getTreeFamily();
                // An explicit realmid on this tag takes priority over the family's realm.
                if(getRealmid() == null)
                {
                    setRealmid(treeFamilyTag.getRealmid());
                }
            } else
            {
                // this tree is not contained within a TagTreeFamily tag, so lets create a new TreeFamily and register it to the realm
                CoreDataAccessLayer access = new CoreDataAccessLayer(wbs);
                treeFamily = new TreeFamily(access, wbs.getOperator().getUserLocale());
                // The watcher is attached to the access layer so that data changes reach this
                // family's trees.
                access.setWatcher(new TreeChangeWatcher(treeFamily));
                registerRealm(treeFamily, wbs);
            }
            // The match is case-insensitive: "CCNDISCOVERY" also selects the discovery effects,
            // and any other value, or null, gives the plain effects.
            if("ccnDiscovery".equalsIgnoreCase(effect))
                treeEffects = new CcnDiscoveryTreeEffects(treeFamily);
            else
                treeEffects = new TreeEffects(treeFamily);

        } catch(CJException ex)
        {
            throw new JspTagException("Failed to create Tree: ", ex);
        }

        // Create Tree tag
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(writer);
        builder.beginScript();
        builder.beginControl(getTreeid(), "Tree");
        builder.addParameterNoComma(getTreeid(), true);
        builder.addParameter(getRealmid(), false);
        builder.addParameter(getCategory(), true);
        builder.endControl(getTreeid());
        builder.append("\n");
    }

    /**
     * Walks up through all ancestors, not only the direct parent, so a family tag several levels
     * up is still found.
     */
    private TagTreeFamily getFamilyTag()
    {
        Tag parent = getParent();
        while(parent != null)
        {
            if(parent instanceof TagTreeFamily)
                return (TagTreeFamily) parent;
            parent = parent.getParent();
        }
        return null;
    }

    protected void doAfterBody_lvl5(Writer writer) throws JspTagException
    {
    }

    /**
     * Runs after the body, once nested content, behavior and filter tags have contributed. On a
     * definition failure it writes an error into the script and closes it without the init calls.
     */
    protected void doEndTag_lvl5(Writer writer, PrimitiveBinder primBinder) throws JspTagException
    {
        try
        {
            treeFamily.defineTree(getTreeid(), getRoot(), filter, getContentHandlers(), getBehaviors(), treeEffects);
        } catch(Exception ex)
        {

            ex.printStackTrace();
            builder.invalidValueError(ex.getMessage());
            builder.endScript();
            return;
        }
        // Create Tree Calls
        if("multi".equals(getSelect()))
        {
            builder.append(getTreeid() + ".setMultiSelect(true);\n");
        }
        // For tree id "t" and select "multi-sibling" this writes t.setMultiSelect(true);
        // t.setSelectSiblingsOnly(true); and then setViewable and init like every tree.
        if("multi-sibling".equals(getSelect()))
        {
            builder.append(getTreeid() + ".setMultiSelect(true);\n");
            builder.append(getTreeid() + ".setSelectSiblingsOnly(true);\n");
        }
        builder.append(getTreeid() + ".setViewable(" + treeFamily.isTreeViewable(getTreeid()) + ");\n");
        builder.append(getTreeid() + ".init();\n");
        builder.endScript();
        cleanup();
    }

    // ===============================================================================================================
    // Our private utility methods
    private void registerRealm(TreeFamily family, WebBrowserSession wbs) throws JspTagException
    {
        try
        {
            // Looks up the realm from the session by realmid, so realmid must be set before the
            // start tag runs.
            MessageRealm realm = MessageRealm.getMessageRealm(wbs, getRealmid());
            TreeUpdateRegistrant registrant = ((TreeUpdateRegistrant) realm.getRegistrant("TreeUpdateRegistrant"));
            registrant.setTreeFamily(family, new TreeClientActions(family, wbs));
        } catch(Exception ex)
        {
            throw new JspTagException("Failed to register tree with realm: ", ex);
        }
    }

    /**
     * Clears per-use state so a reused tag instance does not keep earlier handlers, filters or an
     * inherited realm.
     */
    private void cleanup()
    {
        filter = null;
        content = null;
        behaviors = null;
        realmid = null;
    }

    // ===============================================================================================================
    // Stuff related to delegation to filters and content

    public Map getBehaviors()
    {
        return behaviors;
    }

    public void addBehavior(ContentHandler behavior)
    {
        behaviors.put(behavior.getKey(), behavior);
    }


}
