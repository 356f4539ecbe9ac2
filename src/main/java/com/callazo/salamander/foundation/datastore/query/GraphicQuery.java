package com.callazo.salamander.foundation.datastore.query;

import com.callazo.salamander.api.view.ViewRendererProvider;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Collects the microblock reference names a graphic's screen element refers to, read from five
 * kinds of attribute.
 */
public class GraphicQuery {


   private static final String EXPRESSION = "expression";
   private static final String MICROBLOCK_ATTRIBUTE = "microblock";
   private static final String LOGISTAT_MICROBLOCK_ATTRIBUTE = "logistat-microblock";
   private static final String AUTO_EXPRESSION_ATTRIBUTE = "auto-expression";
   private static final String HAND_EXPRESSION_ATTRIBUTE = "hand-expression";
   private static final String SCREEN = "screen";






   /**
    * Get the microblock names used in the graphic.
    * @param graphicDef the graphic definition
    * @return list of strings of custom reference names used in the graphic
    */
	public static List<String> getCustomRefNames(GraphicDef graphicDef) 
	{
		List<String> referenceNames = new ArrayList<String>();
		try {
			// Any failure while loading or querying the graphic is printed and swallowed, so the
			// caller gets whatever names were gathered so far, possibly none.
			Element root = getCJVFromGraphic(graphicDef);
			// With no graphic definition the root is null, no screen is found and the result is an
			// empty list.
			Element screenElement = getScreenElement(root);
			if (screenElement != null) {
				String[] xpaths = loadXpathExpressions();
				for (int i = 0; i < xpaths.length; i++) {
					List expressionList = screenElement.selectNodes(xpaths[i]);
					Iterator expressionIterator = expressionList.iterator();
					while (expressionIterator.hasNext()) {
						Node attributeNode = (Node)expressionIterator.next();
						String expression = getMicroblockNameFromExpression(attributeNode
								.getStringValue());
						// Duplicates are dropped ignoring case, so "AHU1" and "ahu1" give one
						// entry and the first spelling seen is kept.
						boolean found = false;
						Iterator refNameIterator = referenceNames.iterator();
						while (refNameIterator.hasNext() && !found) {
							String savedExpression = (String)refNameIterator.next();
							if (savedExpression.equalsIgnoreCase(expression))
								found = true;
						}
						// Expressions that reduce to an empty name, such as those holding a ~, are
						// never recorded.
						if ((!found) && (!"".equalsIgnoreCase(expression)))
							referenceNames.add(expression);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return referenceNames;
	}


   /**
    * Builds the XPath expressions selecting every non-empty attribute that may hold a microblock reference.
    *
    * @return String[]
    */
   private static String[] loadXpathExpressions()
   {
      
      String expression = "//*[@" + EXPRESSION + "!= '']/@" + EXPRESSION;
      String microblock = "//*[@" + MICROBLOCK_ATTRIBUTE + "!= '']/@" + MICROBLOCK_ATTRIBUTE;
      String logistat = "//*[@" + LOGISTAT_MICROBLOCK_ATTRIBUTE + "!= '']/@" + LOGISTAT_MICROBLOCK_ATTRIBUTE;
      String auto = "//*[@" + AUTO_EXPRESSION_ATTRIBUTE + "!= '']/@" + AUTO_EXPRESSION_ATTRIBUTE;
      String hand = "//*[@" + HAND_EXPRESSION_ATTRIBUTE + "!= '']/@" + HAND_EXPRESSION_ATTRIBUTE;
      String[] xpaths = {expression, microblock, logistat, auto, hand};

	   return xpaths;
	}
   

   /**
    * Returns null when the definition is null; the stream is closed even if parsing throws.
    */
   public static Element getCJVFromGraphic(GraphicDef graphicDef) throws Exception
   {
   	Element cjvRoot = null;
   	if (graphicDef != null) {
         	try (InputStream inputStream = ViewRendererProvider.instance().provideViewRenderer().streamCjvEntry(graphicDef.getData())) {
            	cjvRoot = Dom4JUtility.loadXMLDocument(inputStream);

         	}

   	 	
   	}
   	return cjvRoot;
   }
   
   
   /**
    * Returns the first screen element found under the given root.
    *
    * @param root
    *
    * @return Element
    */
   private static Element getScreenElement(Element root)
   {
      Element screenElement = null;
		if (root != null) {
			String screenXpath = "//*[local-name(.)='" + SCREEN + "']";
			// Takes only the first match in document order; if the document has no screen element,
			// get(0) throws, which the caller catches.
			screenElement = (Element)root.selectNodes(screenXpath).get(0);
		} 

	   return screenElement;
   }


   /**
    * Extracts the microblock reference name from an expression.
    *
    * @param expression
    *
    * @return String
    */
   private static String getMicroblockNameFromExpression(String expression)
   {
      // Need to check whether expression contains logic $
      //Trim off the part outside the $ signs
      //If expression still has ~, then we have an expression like Logistat, off the main listing, don't record any instances (return "")

      if (expression.indexOf('$') > -1) {
          // Logic expressions are cut down to the text between the first two $ signs before the
          // other trimming steps run.
          expression = stripPathFromLogicExpression(expression);
      }
      if (expression.indexOf('~') > -1) {
          expression = stripTildaSections(expression);
      }
      //Clip off anything after the first occurrence of a '/'
      if (expression.indexOf('/') > -1) {
          // Order matters: cutting at / before . turns "fan.a/b" into "fan" and "fan/x.y" into
          // "fan".
          expression = expression.substring(0, expression.indexOf('/'));
      }
      //Clip off anything after the first occurrence of a '.'
      if (expression.indexOf('.') > -1) {
          expression = expression.substring(0, expression.indexOf('.'));
      }
      return expression;
   }

   
   /**
    * Returns the text between the first two $ signs, or everything after a lone $.
    *
    * @param logicExpression
    *
    * @return String
    */
   private static String stripPathFromLogicExpression(String logicExpression)
   {
   	int startIndex = logicExpression.indexOf('$');
		//Clip off everything before the first occurence of $
		logicExpression = logicExpression.substring(startIndex + 1);
		//Clip off everything after the first occurrence of $
		int endIndex = logicExpression.indexOf('$');
		if (endIndex > -1)
			logicExpression = logicExpression.substring(0, endIndex);
		return logicExpression;
   }
   
   /**
    * Returns an empty string if the expression contains a ~, otherwise the expression unchanged.
    *
    * @param expression
    *
    * @return String
    */
   private static String stripTildaSections(String expression)
   {
   	int endIndex = expression.indexOf('/');
		// The result of this branch is never used; only the ~ check on the full expression below
		// decides the return value.
		if (endIndex> 0) {
			String newExpression = expression.substring(0, endIndex);
			if (newExpression.indexOf('~') > -1)
				newExpression = stripTildaSections(expression.substring(endIndex + 1));
		}
		if (expression.indexOf('~') > -1)
			expression = "";
		return expression;
	}
}
