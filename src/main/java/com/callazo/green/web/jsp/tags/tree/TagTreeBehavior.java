/*
 * Builds a named behavior for the enclosing TagTree from nested filter and expression-applier
 * tags, then adds it to the tree when this tag ends. A behavior's value is its filter evaluated on
 * an entry. It counts a change as relevant when any of its expression appliers matches the changed
 * attribute. After each use the tag resets its filter, appliers and behavior so the instance can
 * be reused.
 */
package com.callazo.green.web.jsp.tags.tree;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.trees.ContentHandler;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.OrPredicate;

public class TagTreeBehavior extends BodyTagSupport implements FilterParent, ExpressionApplierParent
{
    private String name;

    private String type;

    private String value;

    private ContentHandler behavior;

    private Predicate filter;

    private List expressionAppliers = new ArrayList();

    /**
     * Works at end tag so that nested filter and expression-applier tags have already called
     * addFilter and addExpressionApplier.
     */
    public int doEndTag() throws JspException
    {
        Tag parent = getParent();
        while(parent != null && !(parent instanceof TagTree))
        {
            parent = parent.getParent();
        }
        // A behavior given through setType(ContentHandler) takes priority over one built from name
        // and appliers.
        behavior = (null == behavior) ? getBehavior(getType(),getName(),getValue()) : behavior;
        if(behavior != null)
        {
            ((TagTree) parent).addBehavior(behavior);
        }
        behavior = null;
        filter = null;
        // A new list rather than clear(), because the registered CoreBehavior still holds the old
        // list as its depends.
        expressionAppliers = new ArrayList();
        return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
    }

    /**
     * Uses only the key. The type and default value do not affect the handler that is built.
     */
    ContentHandler getBehavior(String type, String key, String defaultValue)
    {
        CoreBehavior handler = new CoreBehavior(key,getExpressionAppliers());
        handler.addFilter(getFilter());
        return handler;
    }

    /**
     * OR-combines filters, so an entry matches if any nested filter matches.
     */
    public void addFilter(Predicate filter)
    {
        if(this.filter == null)
        {
            this.filter = filter;
        } else
        {
            this.filter = new OrPredicate(this.filter, filter);
        }
    }

    private Predicate getFilter()
    {
        return filter;
    }

    public void addExpressionApplier(ExpressionApplier applier)
    {
        expressionAppliers.add(applier);
    }

    private List getExpressionAppliers()
    {
        return expressionAppliers;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setType(ContentHandler behavior)
    {
        this.behavior = behavior;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }


    /**
     * Read-only handler whose data is a true/false filter result and whose change tracking comes
     * from the given expression appliers.
     */
    public static class CoreBehavior implements ContentHandler
    {
        String key;
        Predicate filter;
        Predicate weCare;
        List depends;

        public CoreBehavior(String key,List depends)
        {
            this.key = key;
            this.depends = depends;
        }


        public String getKey()
        {
            return key;
        }

        /**
         * With no filter every entry yields false.
         */
        public Object getData(DataEntry entry,Item context)
        {
            if(filter == null)
                return false;
            return filter.evaluate(entry);
        }

        public List getChangeExpressions(DataEntry entry)
        {
            // Gathers the applicable expressions of every applier for this entry. An empty depends
            // list gives an empty result.
            List expressions = new ArrayList();

            Iterator iterator = depends.iterator();
            while(iterator.hasNext())
            {
                ExpressionApplier exprRule = (ExpressionApplier) iterator.next();
                expressions.addAll( exprRule.getApplicable(entry) );
            }
            
            return expressions;
        }

        /**
         * Stops at the first applier that applies. With no appliers, no change is important.
         */
        public boolean isChangeImportant(DataEntry entry,DataAttribute attributeChanged)
        {
            Iterator iterator = depends.iterator();
            while(iterator.hasNext())
            {
                ExpressionApplier exprRule = (ExpressionApplier) iterator.next();
                if(exprRule.isApplicable(entry,attributeChanged))
                {
                    return true;
                }
            }
            return false;
        }

        public void setData(DataEntry entry,Object value)
        {
        }

        public boolean isEditable(DataEntry entry)
        {
            return false;
        }

        /**
         * Replaces any earlier filter instead of combining it.
         */
        public void addFilter(Predicate filter)
        {
            this.filter = filter;
        }

    }


}
