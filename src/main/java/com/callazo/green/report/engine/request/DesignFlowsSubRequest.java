/*
 * Writes a "design-flows" list of five condition and value pairs read from a node's flow table.
 * Node type 270 reads children of its flow_tab child under the keys labels. Type 274 reads
 * children of flow_tab/adesignflows under the keys_bpd labels. Type 277 yields a single
 * not-applicable item instead. Each item sets the condition and value fields, runs
 * processOutputItems and then reset so the next item starts clear, all inside one deferred list
 * item.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

class DesignFlowsSubRequest extends SubRequest {
    /**
     * Index order must match the switch cases in doOutput: keys[i] labels the child read in case i
     * of the flow_tab loop, and keys_bpd[i] does the same for the adesignflows loop.
     */
    private String[] keys = { "Max_Cool", "Max_Heat", "Min_Occ", "Min_Unocc", "Min_Aux_Heat" };
    private String[] keys_bpd = { "Max_Cool", "Min_Cool", "Max_Heat", "Min_Heat", "Reheat_Min" };     
    /**
     * Holds the looked-up labels, while conditionsKeys records which key array produced them.
     */
    private String[] conditions = null;
    private String[] conditionsKeys = null;
    private Field condition = createField("condition", STRING, EvaluationCost.FREE, null, null);
    private Field value = createField("value", INT, EvaluationCost.LOW, null, null);

    public DesignFlowsSubRequest(Request parent) {
        super(parent);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        CoreNode targetNode = (CoreNode)targetObject;
        
        if(targetNode.getNodeType() == 270)
        {
        	targetNode = targetNode.getExpectedChild("flow_tab");
        	translateConditions( context, keys );
        }
        else if(targetNode.getNodeType() == 274)
        {
        	targetNode = targetNode.getExpectedChild("flow_tab").getExpectedChild( "adesignflows" );
        	translateConditions( context, keys_bpd );
        }
        
        // Opened before any item is written and closed on both exit paths, so the list wraps every
        // item.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "design-flows");

        if (targetNode.getNodeType() == 277) {
            // Only the condition is set for this single item; the value field is left as reset
            // last cleared it.
            condition.setValue(context.getPropertyResource().lookup("not_applicable"));
            processOutputItems(context, "list-item", location, targetObject);
            reset();
            context.endDeferredItem(deferred);
            return;
        }

        // When the reference name matches neither branch, the deferred list is still opened and
        // closed but holds no items.
        if( targetNode.getReferenceName().equals("flow_tab") )
        {
        	for( int i = 0; i < 5; i++ )
        	{
        		String myValue = null;
        		
	        	switch( i )
	        	{
	        		case 0: myValue = getValue( targetNode, "max_cool" ); break;
	        		case 1: myValue = getValue( targetNode, "max_heat" ); break;
	        		case 2: myValue = getValue( targetNode, "occ_min" ); break;
	        		case 3: myValue = getValue( targetNode, "unocc_min" ); break;
	        		case 4: myValue = getValue( targetNode, "aux_min" ); break;
	        	}
	        	condition.setValue( conditions[i] );
	            value.setValue(myValue);
	            processOutputItems(context, "list-item", location, targetObject);
	            reset();
        	}
        	
		}
        
        if( targetNode.getReferenceName().equals("adesignflows") )
        {
        	for( int i = 0; i < 5; i++ )
        	{
        		String myValue = null;
        		
	        	switch( i )
	        	{
	        		case 0: myValue = getValue( targetNode, "max_cool" ); break;
	        		case 1: myValue = getValue( targetNode, "min_cool" ); break;
	        		case 2: myValue = getValue( targetNode, "max_heat" ); break;
	        		case 3: myValue = getValue( targetNode, "min_heat" ); break;
	        		case 4: myValue = getValue( targetNode, "reheat_min" ); break;
	        	}
	        	condition.setValue( conditions[i] );
	            value.setValue(myValue);
	            processOutputItems(context, "list-item", location, targetObject);
	            reset();
        	}
        	
		}

        context.endDeferredItem(deferred);
    }
    
    private String getValue( CoreNode node, String refName ) throws CoreNotFoundException
    {
		return node.getChild( refName ).getValueString();
    }

	/**
	 * Compares array identity, not contents. Because keys and keys_bpd are separate arrays, a 270
	 * node followed by a 274 node triggers a rebuild, while repeated nodes of one type reuse the
	 * cached labels.
	 */
	private void translateConditions( Context context, String[] keysList )
    {
	    // Labels are cached and rebuilt whenever a different key set is requested.
	    if( conditions == null || conditionsKeys != keysList )
	    {
	    	conditions = new String[ keysList.length ];
	    	conditionsKeys = keysList;

	    	for( int i = 0; i < conditions.length; i++ ) 
	    	{
	    		conditions[i] = context.getPropertyResource().lookup( keysList[i] );
			}
	    }
    }
}
