package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the action set available at a location node.
 * ActionSet is collection of Actions, ActionCategories and ActionInstances.
 * Each Action, ActionCategory, ActionInstance and Facet nested within is represented by JacScript for rendering.
 * The generated code calls the JacScript method "new DisplayActionSet".
 */
public class JscriptActionSet extends JscriptSimple{

    private ActionSet actSet = null;

    /**
     * Constructor.
     *
     * @param   actSet the ActionSet to render
     * @param   wbs    the reference to web browser session
     * @param   topString unused
     * @param   session the core data session
     *
     * @throws  InvalidLocationException
     */
    public JscriptActionSet(ActionSet actSet, WebBrowserSession wbs, String topString,
                            CoreDataSession session) throws InvalidLocationException
    {
        //represent a set of Actions
       this.actSet = actSet;
        //Method Name
        startMethod( "new DisplayActionSet");
        //Method Argument List
        addQuotedArg(this.actSet.getVersionId());

       Action action = null;
       
       // All default-category lookups below are relative to the session's current instance
       // location.
       CoreNode currentLocation = wbs.getLocationObject().getInstanceLocationNode(session);

        //Get list of actions at the location
       ActionLocation actionLocation = new ActionLocation(currentLocation);
       List<? extends Action> children = this.actSet.getActions(actionLocation);

       // An empty action list is passed to the client as a literal null argument rather than an
       // empty list.
       if (children.size() == 0)
       {
          //No actions at the location.
          addArg("null");
       }
       else
       {
          //traverse action set and render
          boolean foundInstance = false;
          // sortValue records iteration order, so the first action gets 0, the next 1, and so on.
          int sortValue   = 0;
          final Iterator<? extends Action> iter = children.iterator();
          while(iter.hasNext())
          {
             // Separator is written only between actions, never before the first.
             if (foundInstance)
                addNewline("   ");

             action = iter.next();
             
             JscriptSimple arg = new JscriptSimple("");
             arg.startMethod("new DisplayAction");
             arg.addQuotedArg(action.getName());
             arg.addArg(sortValue++);
             arg.addQuotedArg(action.getName());
             arg.addQuotedArg(action.getDisplayName());
             ActionCategory defaultCategory = null;
             try {
                 // Reference comparison: the action currently shown keeps its current category;
                 // other actions fall back to the default facet's category.
                 if(action == wbs.getLocationObject().getCurrentAction()){
                     defaultCategory = wbs.getLocationObject().getCurrentActionCategory();
                 }else{
                     Facet defaultFacet = wbs.getDefaultFacet(action, actionLocation); 
                     if(defaultFacet != null){
                         defaultCategory = defaultFacet.getParentActionInstance().getParentActionCategory();
                     }
                 }
             } catch (InvalidLocationException ex) {
                 // it is ok to ignore exception
             }

             if(defaultCategory == null){ 
                arg.addArg("null");
             }else
             {
                arg.addQuotedArg(defaultCategory.getName());
             }             
             // Link for the action alone, with category, instance and facet left null.
             arg.addQuotedArg(LocationRequest.encodeLocationUri("", actSet.getType(), action.getName(), null, null, null));
             arg.addArg(action.isDisabled());          
             arg.addArg(getActionCategories(action, wbs, actionLocation));

             arg.endMethod(false);

             addArg(arg.getText());

             foundInstance = true;
          }
       }

       // endMethod(true) closes the whole DisplayActionSet call after every action argument has
       // been added.
       endMethod(true);
    }

    /* This class should always be inserted last
     */

    public JscriptActionSet(ActionSet actSet, WebBrowserSession wbs,
                            CoreDataSession session) throws InvalidLocationException
    {
         this(actSet, wbs, "", session);
    }

    @Override
    public boolean hasInsertOrder()
    {
        // False keeps this message out of insertBefore placement, so JscriptMsgList appends it in
        // arrival order.
        return false;
    }    
    
    /**
     * Get List of action categories under action
     *
     * @param   action  the execution Action to retrieve list of categoriess 
     * @param   wbs     the reference to web browser session
     * @param   actionLocation    the action location
     */
    private String getActionCategories(Action action, WebBrowserSession wbs, ActionLocation actionLocation)
    {
       StringBuilder buff = new StringBuilder();
       boolean foundOne = false;
       
       Iterator<? extends ActionCategory> iter = action.getActionCategories(actionLocation).iterator();
       while(iter.hasNext())
       {
          ActionCategory child = iter.next();

          if (foundOne)
             buff.append(",\r\n   ");

          //Generate for each action category its display value and other attributes
          buff.append(generateActionCategory(child, wbs, actionLocation));

          foundOne = true;
       }

       // No categories yields the literal null, unlike getActionInstances which yields an empty
       // string.
       if (!foundOne)
         return "null";
       else
         return buff.toString();
    }

    /**
     * Generate javaScript object for each Action Category under the Action Set
     *
     * @param   category    the Action Category to read display data
     * @param   wbs mainly used for look up of Default Action instance and Facet
     * @param   location    the action location
     */
    private String generateActionCategory(ActionCategory category, WebBrowserSession wbs, ActionLocation location)
    {
        //Construct DisplayActionCategory by calling its Jscript Constuctor
        //New DisplayActionCategory(<categoryName>, <categoryDispName>, <defActionInst?>, <url>,
        //                          <disabled>, <aip>, <aps>, <instances>)

        StringBuilder buff = new StringBuilder("new DisplayActionCategory(");

        /* category's name */
        buff.append("'");
        // Names pass through CJIO.js because they are placed inside single-quoted script strings.
        buff.append(CJIO.js(category.getName()));
        buff.append("', ");

        /* category's display name */
        buff.append("'");
        buff.append(CJIO.js(category.getDisplayName()));
        buff.append("', ");

        /* Default Action instance under the category */
        ActionInstance defaultInstance = null;
        try
        {
           // Reference comparison against the session's current category; only that category
           // reuses the current instance as its default.
           if(category == wbs.getLocationObject().getCurrentActionCategory()){
               defaultInstance = wbs.getLocationObject().getCurrentActionInstance();
           }else{
               Facet defaultFacet = wbs.getDefaultFacet(category, location); 
               if(defaultFacet != null){
                   defaultInstance = defaultFacet.getParentActionInstance();
               }              
           }
        }
        catch (InvalidLocationException ignore)
        {
        }
        
        // The default instance name is written through CJIO.js, like the other names in this
        // object.
        buff.append(defaultInstance!=null? "'" + CJIO.js(defaultInstance.getName()) + "'" : "null");

        buff.append(", '");
        // URL addresses the category by its parent action's name plus its own name.
        buff.append(LocationRequest.encodeLocationUri("", actSet.getType(), category.getParentAction().getName(),
                                                      category.getName(), null, null));
        buff.append("', ");

        /* disabled state */
        buff.append(category.isDisabled());
        buff.append(", ");

        /* AIP */
        buff.append(category.areInstancesPromotable());
        buff.append(", ");

        /* APS */
        buff.append(category.areSingleInstancesShown());
        buff.append(", ");
        
        // Last constructor argument; may be empty, leaving the call ending in ", )".
        buff.append(getActionInstances(category, wbs, location));

        buff.append(")");

        return buff.toString();
    }

    /**
     * Get List of Action instances under an Action Category
     *
     * @param   category  the ActionCategory representing a collection of Action instances and each with its display value to render
     * @param   wbs the reference to web browser session
     * @param   location    the action location
     */
    private String getActionInstances(ActionCategory category, WebBrowserSession wbs, ActionLocation location)
    {
        StringBuilder buff = new StringBuilder();
        boolean foundOne = false;
        
        // Instances are comma-separated with no separator before the first.
        for(final Iterator<? extends ActionInstance> iter = category.getActionInstances(location).iterator(); iter.hasNext(); )
        {            
            if (foundOne)
                buff.append(",\r\n         ");

            ActionInstance child = iter.next();
            buff.append(generateActionInstance(child, wbs, location));

            foundOne = true;
        }
       return buff.toString();
    }

    /**
     * Generate javaScript object for each Action Instance under the Action Category
     *
     * @param   instance    the Instance under an Action Category
     * @param   wbs the reference to web browser session
     * @param   location    the action location
     */
    private String generateActionInstance(ActionInstance instance, WebBrowserSession wbs, ActionLocation location)
    {
        //Construct DisplayActionInstance by calling its Jscript Constuctor
        //New DisplayActionInstance(<instName>, <instDispName>, <defFacet?>, <url>, <disabled>, <Facets>)

        StringBuilder buff = new StringBuilder("new DisplayActionInstance(");

        /* Action instance's name */
        buff.append("'");
        buff.append(CJIO.js(instance.getName()));
        buff.append("', ");

        /* Action instance's display name */
        buff.append("'");
        buff.append(CJIO.js(instance.getDisplayName()));
        buff.append("', ");

        /* Default Facet under action instance */
        Facet defaultFacet = null;
        try
        {
           // Only the currently shown instance uses the current facet; others take the session's
           // default facet.
           if(instance == wbs.getLocationObject().getCurrentActionInstance()){
               defaultFacet = wbs.getLocationObject().getCurrentFacet();
           }else{
               defaultFacet = wbs.getDefaultFacet(instance, location);
           }
        }
        catch (InvalidLocationException ignore)
        {
        }
        // The default facet name is written through CJIO.js, like the instance names above.
        buff.append(defaultFacet != null? "'" + CJIO.js(defaultFacet.getName()) + "'" : "null");

        buff.append(", '");
        buff.append(LocationRequest.encodeLocationUri("", actSet.getType(),
                                                      instance.getParentActionCategory().getParentAction().getName(),
                                                      instance.getParentActionCategory().getName(),
                                                      instance.getName(), null));
        buff.append("', ");

        /* disabled state */
        buff.append(instance.isDisabled());
        buff.append(", ");

        
        /* facets as Jscript object*/
        boolean foundOne = false;
        // Facets are appended as trailing constructor arguments, comma-separated, with none when
        // the instance has no facets.
        for(final Iterator<? extends Facet> iter = instance.getFacets(location).iterator(); iter.hasNext(); )
        {            
            if (foundOne)
                buff.append(",\r\n      ");

            Facet child = iter.next();
            buff.append(generateFacet(child));

            foundOne = true;
        }

        buff.append(")");

        return buff.toString();
    }

    /**
     * Generate javaScript object for each Facet retrieved from the Action Instance
     *
     * @param   facet the Facet under an Action instance
     */
    private String generateFacet(Facet facet)
    {
        //Construct DisplayFacet by calling its Jscript Constructor
        //New DisplayFacet(<facetName>, <url>, <disabled>, <facetDispName>)

        StringBuilder buff = new StringBuilder("new DisplayFacet(");

        /* Facet's name */
        buff.append("'");
        buff.append(CJIO.js(facet.getName()));
        buff.append("', '");

        /* property's link */
        buff.append(LocationRequest.encodeLocationUri(facet));
        buff.append("', ");

        /* disabled state */
        buff.append(facet.isDisabled());
        // Argument order is name, link, disabled, display name, matching the DisplayFacet
        // constructor noted above.
        buff.append(", '");

        /* property's display name */
        buff.append(CJIO.js(facet.getDisplayName()));
        buff.append("')");

        return buff.toString();
    }
}
