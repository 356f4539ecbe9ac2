/*
 * Turns a GlobalCopyRequest into the list of destination nodes a copy is applied to, plus the
 * error and default-trend state a results page shows. asList does the work on its first call. It
 * resolves the starting location, using the session's current tree location for node type 43, and
 * applies the uselevel parameter. It then finds nodes matching the eqdef definitions within the
 * applyloc scope, removes the source's own equipment instance, and filters and sorts the rest.
 * location, srcNode, the log flags and the level fields are shared state set along that path, so
 * the other public queries give meaningful results only after asList has run.
 */
package com.callazo.green.web.global;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CopyCategory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.data.category.TrendCategory;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GlobalCopyResultList 
{
	   private GlobalCopyRequest request;
	   private List<CoreNode> list;
	   private List<CoreNode> eqDefs;
	   /**
	    * Holds a ready-made script tag that shows a localized alert; it stays empty when there is
	    * no error.
	    */
	   private boolean hasErrorFlag = false;
	   private String errorMessage = "";
	   private PropertyResource propertyresource;
	   private boolean hasDefaultTrendFlag;
	   private CoreNode srcNode;
	   private CoreNode location;
	   /**
	    * The three log flags are cleared in getDestinationNodes and set only by
	    * getEquipmentInstanceFromParent; buildDestinationList reads them to derive counterpart
	    * nodes.
	    */
	   boolean isLogNode = false;
	   boolean isWireTrendLogNode = false;
	   boolean isUnderAirflowOrRsMB = false;
	   /**
	    * hasUseLevel records whether a uselevel parameter was sent; level keeps 0 when the value
	    * is not an integer.
	    */
	   boolean hasUseLevel = false;
	   int level = 0;

	   public GlobalCopyResultList(GlobalCopyRequest request) {
	      this.request = request;
	      propertyresource = new PropertyResource(request.getSrcNode().getSession().getUserSession().getOperator().getUserLocale(), "StaticText");
	   }
	   
	   public GlobalCopyRequest getRequest() {
	      return request;
	   }
	   
	   public boolean hasError(){
	         return hasErrorFlag;
	   }
	   
	   public String getErrorMessage(){
	         return errorMessage;
	   }
	   
	   public boolean hasDefaultTrend(){
	      return hasDefaultTrendFlag; 
	   }
	   
	   public CoreNode getSrcNode(){
	      return srcNode;		// pick up a new node if we've gone up a level
	   }
	   
	   /**
	    * The result is cached in list. When the scope expression fails this returns null, but the
	    * empty list created here stays cached, so a later call returns that empty list. The list
	    * is filled only when buildDestinationList finds a reason to copy.
	    */
	   public List<CoreNode> asList() {
	      if (list == null) {
	         try {
	            list = new ArrayList<CoreNode>( );
	            String applyLocation = request.getParameter("applyloc");
	            
				location = request.getSrcNode();
				srcNode = location;
		        // For node type 43 both the reported source and the working location become the
		        // session's current tree location.
		        if(location.getNodeType() == 43){
		        	srcNode = getCurrentTreeLocation();
		        	location = getCurrentTreeLocation();
		        }
	            boolean hasUseLevel = applyUseLevel();
	            List<CoreNode> nodes = getEquipmentNodes(applyLocation); 
	            if(nodes == null)
	            	return null;
	            getDestinationNodes(hasUseLevel, nodes);
	         }
	         catch (CoreNotFoundException e) { 
	        	 hasErrorFlag = true;
	        	 errorMessage = "<script>alert(\"" + propertyresource.lookup("No_destination_nodes_found") + "\");</script>";
	         }
	      }
	      
	      return list;
	   }
	   
	   private CoreNode getCurrentTreeLocation()
	   {
		   WebBrowserSession wbs = (WebBrowserSession)request.getSrcNode().getSession().getUserSession();
		   return wbs.getCurrentTreeLocation();
	   }
	   
	   /**
	    * Reads uselevel and, when it is absent or equals 1, moves location up to its equipment (or
	    * to the current tree location for type 43), and srcNode follows. For example, uselevel=2
	    * or uselevel=abc leaves location where it was, and both still return true because the
	    * parameter is present.
	    */
	   private boolean applyUseLevel() throws CoreNotFoundException
	   {
		      String useLevel = request.getParameter("uselevel");
			  hasUseLevel = useLevel != null; 
			  level = 0;
			  try { if (hasUseLevel) level = Integer.parseInt(useLevel); } catch (NumberFormatException e) {}
		
			  if (!hasUseLevel || level == 1) {
				  if(location.getNodeType() == 43){
					  location = getCurrentTreeLocation();
				  }
				  else
					  location = location.findMyEquipment();
				  srcNode = location; 
			  }
			  
		      return hasUseLevel;
	   }
	   
	   /**
	    * eqDefs is set before the try, so it is non-null even when the scope fails. applyloc is
	    * evaluated as an expression relative to location to pick the search root. On a
	    * CoreExpressionException the location text is passed through CJIO.js before it goes into
	    * the alert, and null signals the failure to asList.
	    */
	   private List<CoreNode> getEquipmentNodes(String applyLocation){
		  CoreDataSession cds = request.getSrcNode().getSession(); 
		   
	      // assure that the proper equipment is selected prior to traversal
	      eqDefs = GlobalFind.findMatchingDefs(cds, request.getParameter("eqdef"));
	      try {
	  		 List<CoreNode> nodes = GlobalFind.findNodes(cds, eqDefs, "", location.evalToNode(applyLocation));
	         return nodes;
	      }
	      catch(CoreExpressionException cee){
			   hasErrorFlag = true;
			   // the location comes from the request, so escape it before placing it in the script
			   String safeLocation = applyLocation == null ? null : CJIO.js(applyLocation);
			   errorMessage = "<script>alert(\"" + propertyresource.lookup("Location_scope_invalid", safeLocation) + "\");</script>";
			   return null;
		   }
	   }
	   
	   /**
	    * Picks the equipment instance the copy starts from, then removes it from the candidates so
	    * the source is never its own destination, and hands the rest to buildDestinationList.
	    */
	   private void getDestinationNodes(boolean hasUseLevel, List<CoreNode> nodes) throws CoreNotFoundException{
		      int nodeType = 0;
		      hasDefaultTrendFlag = false;
		      if (nodes != null) {                                                                    
		         CoreNode parentNode = location.getParent();
		         CoreNode eqInstanceNode = getBeginningEquipmentInstance();
		            	            
		         nodeType = location.getNodeType();
		         short pNodeType = parentNode.getNodeType();

		         isLogNode = false; // is log node?
		         isWireTrendLogNode = false; // is log node under wiretrend?
		         isUnderAirflowOrRsMB = false;
		         
		         // The trend graph rule takes precedence; the parent-based rule, which is the only
		         // one that sets the log flags, applies only when trend graphs are not copied and
		         // uselevel was given.
		         if(request.areTrendGraphsCopied()) { 
		        	 eqInstanceNode = getEquipmentInstanceFromTrendGraphs(nodeType, parentNode, eqInstanceNode, pNodeType); 
		         }
		         else if (hasUseLevel) {
		        	 eqInstanceNode = getEquipmentInstanceFromParent(parentNode, eqInstanceNode, pNodeType);               
		         }
		         nodes.remove(eqInstanceNode);
				 buildDestinationList(hasUseLevel, nodes, parentNode);
		      }
	   }
	   
	   /**
	    * Uses the equipment of the current tree location for type 43 and the location's own
	    * equipment otherwise; either lookup can throw CoreNotFoundException up to asList.
	    */
	   private CoreNode getBeginningEquipmentInstance() throws CoreNotFoundException {
		   CoreNode eqInstanceNode = null;
		   
		   if(location.getNodeType() == 43){
			   eqInstanceNode = getCurrentTreeLocation().findMyEquipment();
		   }
		   else
			   eqInstanceNode = location.findMyEquipment();	//beginning equipment instance
		   
		   return eqInstanceNode;
	   }
	   
	   /**
	    * Type 40 takes the parent as the instance. When the parent is not a trend container, type
	    * 35 takes the grandparent and any other type takes the location itself. When the parent is
	    * a trend container, the incoming instance is kept and the default-trend check is skipped.
	    * Each chosen branch also records whether the location has a default trends view.
	    */
	   private CoreNode getEquipmentInstanceFromTrendGraphs(int nodeType, CoreNode parentNode, CoreNode eqInstanceNode, short pNodeType){
		   if (nodeType == 40)                                // holds true for embedded trend - they have primitive relationship
        	{	eqInstanceNode = parentNode;                                                        // equipment is the parent for trends
        		if(request.checkForDefaultTrends(location))
        			hasDefaultTrendFlag = true;
        	}
	        else if(!TrendCategory.isTrend(pNodeType))                                         // is this a log if the parent is not a trend container?
	        {				
	           if(nodeType == 35)                                                       // if we have a point (ai)
               {
                 eqInstanceNode = parentNode.getParent();	                                	
            		if(request.checkForDefaultTrends(location))
            			hasDefaultTrendFlag = true;                                
               }
	           else { 
	        	    eqInstanceNode = location;
            		if(request.checkForDefaultTrends(location))
            			hasDefaultTrendFlag = true;
	           }
	        }
		   
		   return eqInstanceNode;
	   }
	   
	   /**
	    * Acts only when the parent is a trend container. A grandparent in category 8192 marks a
	    * wire trend log, and that grandparent is the instance. Otherwise it is a log whose
	    * equipment is the great-grandparent, or one level higher when the great-grandparent's type
	    * is one of the eight listed. For a log L under P under G under GG, GG is the instance
	    * normally, and GG's parent is the instance when GG has type 270.
	    */
	   private CoreNode getEquipmentInstanceFromParent(CoreNode parentNode, CoreNode eqInstanceNode, short pNodeType){
		      // is endpoint a log?
		      if(TrendCategory.isTrend(pNodeType))
		      {
		    	  if(parentNode.getParent().isInCategory(8192))
	        	  {
	            	  isWireTrendLogNode = true;
	            	  eqInstanceNode = parentNode.getParent();	// get the wireless module instance
	        	  }
		    	  else {
		    		  if ((parentNode.getParent().getParent().getNodeType() == 256) 
		    				  || (parentNode.getParent().getParent().getNodeType() == 270 )
		    				  || (parentNode.getParent().getParent().getNodeType() == 269 )
		    				  || (parentNode.getParent().getParent().getNodeType() == 272 )
		    				  || (parentNode.getParent().getParent().getNodeType() == 273 )	    				  
		    				  || (parentNode.getParent().getParent().getNodeType() == 289 )
		    				  || (parentNode.getParent().getParent().getNodeType() == 274 )
		    				  || (parentNode.getParent().getParent().getNodeType() == 277 )) isUnderAirflowOrRsMB = true;
		    		  
	            	  isLogNode = true;
	            	  if (isUnderAirflowOrRsMB) eqInstanceNode = parentNode.getParent().getParent().getParent(); // equipment for log under airflow or under rs grandparent
	            	  else eqInstanceNode = parentNode.getParent().getParent();
		    	  }
	            	  
	            		if(request.checkForDefaultTrends(location))
	            			hasDefaultTrendFlag = true;
		      }
		      
		      return eqInstanceNode;
	   }
	   
	   /**
	    * Runs only when candidates remain and there is at least one reason to copy; otherwise list
	    * stays as asList left it. For a log target, the counterpart node is found by joining the
	    * target's path, a slash, and the location's path relative to its equipment, so a target at
	    * T and a relative path R give T/R. The target itself is preferred whenever categories or
	    * primitives were selected, then the derived node, then the target again under uselevel.
	    * Each choice requires view privilege.
	    */
	   private void buildDestinationList(boolean hasUseLevel, List<CoreNode> nodes, CoreNode parentNode){
		  if (nodes.size() > 0 && 
				  (isLogNode || 
				   isWireTrendLogNode || 
				   hasUseLevel || 
				   request.getCats() != null || 
				   request.getReportsAndGraphs() != null))
		  {             
			 List<CoreNode> destinationNodes = new ArrayList<CoreNode>();
			 CoreNode newNode;
			 
			 for(CoreNode target : nodes){
				newNode = null; 
				try {
					if(request.areTrendGraphsCopied() || hasUseLevel) {
				        if (isLogNode) {
				        	if(isUnderAirflowOrRsMB) 
				        		newNode = location.evalToNode(target.getPath() + "/" + location.getRelativePath(parentNode.getParent().getParent().getParent()));
				        	else
				        		newNode = location.evalToNode(target.getPath() + "/" + location.getRelativePath(parentNode.getParent().getParent()));                 
				        }                            

				        else if (isWireTrendLogNode) { 
				        	newNode = location.evalToNode(target.getPath() + "/" + location.getRelativePath(parentNode.getParent()));               //   create from target nodes               
				        }
					} 
				} 
				catch (CoreExpressionException e) {
					// don't add a node whose path could not be resolved
				}
				if (request.getCats() != null && target.hasViewPriv()) {         
					destinationNodes.add( target);                      //   create from target nodes
				}
				else if (request.getReportsAndGraphs() != null && target.hasViewPriv()) {         
					destinationNodes.add(target);  
				}
				else if (newNode != null && newNode.hasViewPriv()) {
					destinationNodes.add(newNode);                                //   make node from expression
				}
				else if (hasUseLevel && target.hasViewPriv()){
					destinationNodes.add( target);                      //   create from target nodes
				}
			 }
			 // The filtered list replaces the cached one and is sorted before srcNode is set to
			 // the working location, so getSrcNode reports any level change.
			 list = destinationNodes;
			 sortNodes();
			 srcNode = location;         
		  }
	   }
	   
		/**
		 * Orders nodes by the natural string order of their display paths; a RuntimeException
		 * while reading a path is rethrown as CJRuntimeException with the same message, which
		 * aborts the sort.
		 */
		private void sortNodes(){
		   Collections.sort(list, new Comparator<CoreNode>() {
		      @Override
		      public int compare(CoreNode one, CoreNode two) {
		    	  try {
		    		  return one.getDisplayPath().compareTo(two.getDisplayPath());
		    	  }
		    	  catch(RuntimeException e) {
		    		  throw new CJRuntimeException(e.getMessage());
		    	  }
		      }
		   });
		}
	   
	   /**
	    * Rebuilds a query-string fragment so the selections carry over to a following request:
	    * each selected category and primitive is passed on with its value escaped by CJIO.js.
	    * embedded_trends is derived from the level, so uselevel=1 gives true and any other level
	    * gives false. For example, one category X with reports=true and uselevel=2 gives
	    * &X=(escaped value)&reports=true&embedded_trends=false.
	    */
	   public String getParameterList() {
		   StringBuffer buff = new StringBuffer();
		   String cat;

		   if(request.getCats() != null){
			   for (int i = 0;  i < request.getCats().size(); i++) {
				   cat =  request.getCats().get(i).toString();
				   buff.append("&").append(cat).append("=").append(CJIO.js(request.getParameter(cat)));      
			   }
		   }
		   
		   // include the trend graph, report and embedded trend flags
		   if(request.areTrendGraphsCopied())
			   buff.append("&trend_graphs=true");
		   if(request.areReportsCopied())
			   buff.append("&reports=true");
		   if(hasUseLevel)
			   buff.append("&embedded_trends=" + (level == 1 ? "true" : "false"));
		   
		   // get the custom primitive names here (they come in as reportprimitive_NAME and trendgraphprimitive_NAME)
		   if(request.getReportsAndGraphs() != null){
			   String item;
			   for (int i = 0;  i < request.getReportsAndGraphs().size(); i++) {
				   item =  request.getReportsAndGraphs().get(i);
				   buff.append("&").append(item).append("=").append(CJIO.js(request.getParameter(item)));      
			   }
		   }

		   return buff.toString();
	   }
	   
	   
	   /**
	    * eqDefs is dereferenced, so this needs asList to have run. Primitive selections need no
	    * separate test, because they are kept only when the reports or trend_graphs switch is on.
	    */
	   public boolean isValid(){
		   return list != null && list.size() > 0 && eqDefs.size() > 0 &&  (request.areTrendGraphsCopied() || request.areReportsCopied() || hasUseLevel || request.getCats() != null);
	   }
	   
	   /**
	    * True when the search ran but no destination survived, or when trend graphs are the only
	    * thing selected.
	    */
	   public boolean hasNoValidTargets(){
		   return (list != null && list.size() == 0 && eqDefs.size() > 0) || (request.areTrendGraphsCopied() && !request.areReportsCopied() && !hasUseLevel && request.getCats() == null);
	   }

}
