package com.callazo.logicbuilder.userinterface.debug.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * The ImmutablePropertyTreeNode represents an ImmutableProperty object in the tree view.
 */
public class ImmutablePropertyTreeNode extends LogicBuilderDebugTreeNode
{
    /**
     * Construct an ImmutablePropertyTreeNode.
     *
     * @param immutableProperty         The property backing the this node
     * @param searchChildrenNormally    A flag to indicate if children nodes should be searched normally.
     * @param debugOptions              The debug options used by this node.
     */
    public ImmutablePropertyTreeNode (ImmutableProperty immutableProperty,
                                      boolean searchChildrenNormally,
                                      DebugTreeOptions debugOptions)
    {
        // Super stores the property as the user object; getProperty casts it back.
        super(immutableProperty, searchChildrenNormally, debugOptions);
    }

    /**
     * Return the Property backing this node.
     *
     * @return The Property backing this node.
     */
    private ImmutableProperty getProperty ()
    {
        // Cast is sound because the constructor only accepts an ImmutableProperty.
        return ( (ImmutableProperty)getUserObject() );
    }

    /**
     * Get the Icon for this node.
     *
     * @return The Icon for this node.  This tree node has no icon.
     */
    public Icon getIcon ()
    {
        // No icon is shown for a property.
        return ( null );
    }

    /**
     * Paint any decoration for this tree node.  This has no decoration.
     *
     * @param graphics      The Graphics2D context.
     * @param zoom          The zoom factor.
     * @param color         The color to be used in painting.
     * @param languageInfo  The language context to use.
     * @param valueSetIdentifier The value set identifier used by this node
     */
    public void paintDecoration (final Graphics2D graphics,
                                 final float zoom,
                                 final Color color,
                                 final LanguageInfo languageInfo,
                                 ValueSetIdentifier valueSetIdentifier)
    {
    }

    /**
     * Return a flag to indicate if the tree node is expandable.
     *
     * @return A flag to indicate if the tree node is expandable.
     */
    public boolean isExpandable ()
    {
        // Must match loadChildren: child properties, a displayed field rule or a Choices object
        // each add a node, so any one makes the node expandable.
        return ( !getProperty().getChildren().isEmpty() ||
                 getProperty().getChoices() != null ||
                 getProperty().getDisplayedFieldRule() != null );
    }

    /**
     * Return the load children for this tree node.  This method will include
     * all the ImmutableProperty children nodes followed by the displayed field rule,
     * choices and value sets nodes.
     *
     * @return The List of child nodes for the tree node.
     */
    protected List loadChildren ()
    {
        // A LinkedList keeps insertion order: property children, then the rule, then Choices.
        List children = new LinkedList( );

        /**
         * Add the immutable property children to the children list.
         */
        Iterator iterator = getProperty().getChildren().iterator();
        // Child properties come first, in getChildren() order.
        while (iterator.hasNext())
        {
            // Every child is assumed to be an ImmutableProperty.
            ImmutableProperty property = (ImmutableProperty)iterator.next();

            // Child property nodes always search normally, unlike the rule and Choices nodes,
            // which inherit this node's flag.
            ImmutablePropertyTreeNode propertyTreeNode = new ImmutablePropertyTreeNode(
                                                property,
                                                true,
                                                getDebugOptions());
            // The child node is added before the rule and choices nodes so properties always lead
            // the list.
            children.add( propertyTreeNode );
        }

        // Appends at most one rule node.
        loadDisplayedFieldRule (children);

        // Appends at most one Choices node; an empty Choices still adds the empty root node.
        loadChoices (children);

        // Adds nothing at present, but keeps its place after the choices in the order.
        loadValueSets (children);

        // The list is never null, even when nothing was added.
        return children;
    }

    /**
     * This method will load this property's displayed field rule for the given list of children.  This
     * will create a DisplayedFieldRuleTreeNode as a child to this node.
     *
     * @param children  The List to add children to.
     */
    protected void loadDisplayedFieldRule (List children)
    {
        // No node is added when there is no rule, matching the rule term in isExpandable.
        if (getProperty().getDisplayedFieldRule() == null)
        {
            return;
        }

        /**
         * Create a DisplayedFieldRuleTreeNode and show under this node.
         */
        DisplayedFieldRule displayedFieldRules = getProperty().getDisplayedFieldRule();

        // The rule node inherits this node's search flag and debug options.
        DisplayedFieldRuleTreeNode ruleNode = new DisplayedFieldRuleTreeNode(displayedFieldRules,
                                                                             searchChildrenNormally(),
                                                                             getDebugOptions());

        // The rule node is appended after any property children.
        children.add( ruleNode );
    }

    /**
     * This method will load this property's choices for the given list of children.  This
     * will create a ChoiceTreeNode for each choice under a "Choices" child node.
     *
     * @param children  The List to add children to.
     */
    protected void loadChoices (List children)
    {
        // The choices are read once and reused for both the null check and the loop.
        Choices choices = getProperty().getChoices();
        // A null Choices adds no node, matching the choices term in isExpandable.
        if (choices != null)
        {
            /**
             * Create the root for all the Choices
             */
            GenericTreeNode choicesRootNode = new GenericTreeNode( "Choices",
                                                                   searchChildrenNormally(),
                                                                   getDebugOptions());

            // The root is added to the list before its children are filled in; the list holds the
            // same object, so it still receives them.
            children.add( choicesRootNode );

            // Choice order follows the Choices iterator.
            Iterator iterator = choices.iterator();
            while (iterator.hasNext())
            {
                // Every element is assumed to be a Choice.
                Choice choice = (Choice)iterator.next();

                // Choice nodes inherit this node's search flag and debug options.
                ChoiceTreeNode choiceNode = new ChoiceTreeNode(choice,
                                                               searchChildrenNormally(),
                                                               getDebugOptions());

                // Choice nodes go under the "Choices" root node, not directly under this node.
                choicesRootNode.add( choiceNode );
            }
        }
    }

    /**
     * This method loads this property's value sets for the given list of children.  It currently
     * adds no nodes.
     *
     * @param children  The List to add children to.
     */
    protected void loadValueSets (List children)
    {
    }
}
