package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.GQLPathHeritageVisitor;
import com.callazo.logicbuilder.foundation.XPathPropertyHeritage;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionProcessor;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 Does the actual editing of the well known properties within the microblock definition DOM.

 A matcher is given a list of expressions which it must look for parameters that will match it. If it finds a match
 then it will construct a Path to the value of that parameter and pass it to the supplied well known property class.

 This is used in two modes of operations:
 1) Check to see if any new well known properties have been created that we did not know about.
 2) Check to see if any well known properties have more possible parameters that our original algorithm did not capture.

 The 'success' of the algorithm depends on the capture of the lists of possible expressions of each well known property.
 Finally, it also requires this information for all well known properties for there to be benefit to the process.     E.g. currently we only look for well known properties
 of type path so a point will not be found.

 We also output each microblock that does not have a well known property, with of course the exception of those that use points.
 These outputs can also be used to verify the veracity of the original algorithms even though not exhaustive.
 */
public class WellKnownPropertyEditor {

    // each map will have well known property and then a list of microblocks etc
    private HashMap<WellKnownProperty, List<String>> notProcessedDefinitions = new HashMap<WellKnownProperty, List<String>>();
    /**
     * Statistics keyed by well known property: the definition names that matched exactly one path,
     * or more than one path, in this run.
     */
    private HashMap<WellKnownProperty, List<String>> multiplePropertyDefinitions = new HashMap<WellKnownProperty, List<String>>();
    private HashMap<WellKnownProperty, List<String>> singlePropertyDefinitions = new HashMap<WellKnownProperty, List<String>>();

    /**
     * Every definition name seen, in processing order; the report at the end iterates this list.
     */
    private List<String> processedDefinitions = new ArrayList<String>();




   /** Used to define an expression we are looking for, it will be for a particular well known property.
    *
    */
   public static class ExpressionInfo  {

       private String gqlExpression;
       private boolean canEndWithExpression;
       private WellKnownProperty wellKnownProperty;

       public ExpressionInfo(String gqlExpression, boolean canEndWithExpression, WellKnownProperty wellKnownProperty)
       {
           // gqlExpression must not be null; toLowerCase is called on it unconditionally.
           this.canEndWithExpression = canEndWithExpression;

           // make all searching case insensitive
           this.gqlExpression = gqlExpression.toLowerCase();
           this.wellKnownProperty = wellKnownProperty;
       }


   }

   private class ResultInfo
   {
      ExpressionInfo expressionInfo;

      // as we loop though the parameters we will add any paths to new ones here
      List<Path>paths = new ArrayList<Path>();

      // create new object based on input expression
      public ResultInfo(ExpressionInfo expressionInfo) {
          this.expressionInfo = expressionInfo;
      }

       /** Use the gql expression we are checking for and see if it is matches the current gql expression given.
        *
        * If the expression info says it could end with it, then we do a special case check.
        */
      public boolean isAMatch(String actualGql)
       {
           // The exact comparison ignores case against the lowercased expression, so an actual
           // gql that differs only in letter case matches here whether or not
           // canEndWithExpression is set.
           if (expressionInfo.gqlExpression.equalsIgnoreCase(actualGql))
               return true;

           if (!expressionInfo.canEndWithExpression)
            return false;

           // Now check if the current gql actually ends with the same expression
           // E.g.  actual gql ..item1/alarmthreshold/value   expression offset 1
            //..item2/points/file index
             //..item3/points/log setpoint/log object

            if (!actualGql.toLowerCase().endsWith(expressionInfo.gqlExpression))
                return false;

           // need to make sure the next char is a slash
           //( i.e. the match is as follows .../alarmthreshold/value)

           // find index where the gql begins to match
           int index = actualGql.length() - expressionInfo.gqlExpression.length();

           // get the previous char
           char character = actualGql.charAt(index - 1);

           // The suffix check guarantees actualGql is at least as long as the expression, so index
           // never exceeds the length; an expression equal to the whole string was already
           // accepted by the exact-match test above, so index is at least one here. Requiring a
           // '/' before the suffix stops "xalarmthreshold/value" from matching
           // "alarmthreshold/value".
           return (character == '/');
       }
   }


    public void start(final List<ExpressionInfo> expressionInfo, boolean publish, final boolean reportNoNewMatches, final boolean reportSinglePath, final boolean reportMultiplePaths)  {

        // processDefinition returns true when it changed the source well known properties element,
        // which is what marks the definition as modified.
        new MicroblockDefinitionProcessor(true, new MicroblockDefinitionProcessor.ProcessorInteraction() {

            public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, MicroblockDefinitionProcessor.KeyElements mergedKeyElements, File libraryDirectory) {

                // need to keep a running total of all definitions so we at the end will be able to check the hash maps
                processedDefinitions.add(definitionName);

                // convert dom to Property tree
                Property property = convertDomToProperties( mergedKeyElements.getPropertiesRoot() );

                // A fresh ResultInfo list is built for each definition so paths found in one
                // definition never carry into the next.
                List<ResultInfo> resultInfo = createResultInfo(expressionInfo);

                locatePaths(sourceKeyElements, property, resultInfo);

                // set any now well known properties if there was any new matches to parameters
                return setWellKnownProperties(definitionName, sourceKeyElements, resultInfo);

            }

            private List<ResultInfo> createResultInfo(List<ExpressionInfo> expressionInfo) {

                List<ResultInfo> resultInfo = new ArrayList<ResultInfo>();

                for (ExpressionInfo arrayResultInfo : expressionInfo) {
                    resultInfo.add(new ResultInfo(arrayResultInfo));
                }

                return resultInfo;
            }

            public void reportError(String errorMessage) {
                System.out.println(errorMessage);
            }
        });

        dumpUnusalInfo(expressionInfo, reportNoNewMatches, reportSinglePath, reportMultiplePaths);

        // Publishing happens only after every definition has been processed and the statistics
        // have been printed.
        if (publish)
           MicroblockDefinitionProcessor.publishDefinitions();
    }






    /** populate the result info with any found paths
     *
     */
    private void locatePaths(MicroblockDefinitionProcessor.KeyElements sourceKeyElements, Property rootProperty, List<ResultInfo> resultInfoList) {

        for (ResultInfo resultInfo : resultInfoList) { 
            getPaths(sourceKeyElements, rootProperty, resultInfo);
        }
    }


    private boolean setWellKnownProperties(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, List<ResultInfo> resultInfoList) {

        boolean changesMade = false;

        for (ResultInfo resultInfo : resultInfoList) {
           if (setWellKnownProperties(definitionName, sourceKeyElements, resultInfo))
              changesMade = true;
        }

        return changesMade;
    }



    private boolean setWellKnownProperties(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements, ResultInfo resultInfo) {


        boolean changesMade = false;

        // check if we have already seen this property type before
        Element wellKnownPropertyElement = JDomUtility.getChild(sourceKeyElements.getWellKnownProperties(), "property", "name", resultInfo.expressionInfo.wellKnownProperty.getName());

        // not been added before so modification will be performed
        if (wellKnownPropertyElement == null)
        {
            // A newly created property element always counts as a change, even when no paths are
            // later found for it.
            changesMade = true;

            wellKnownPropertyElement = new Element("property");
            wellKnownPropertyElement.setAttribute("name", resultInfo.expressionInfo.wellKnownProperty.getName());
            wellKnownPropertyElement.setAttribute("confirmed-empty", "false");

            sourceKeyElements.getWellKnownProperties().addContent(wellKnownPropertyElement);
        }

        // no new matches, possibility that well known property was added with no new paths
        // so we will set the flag saying there are no paths to true
        if (resultInfo.paths.isEmpty())
        {
            // this is assuming that it has not been set before...
            // check if well known property has no paths and was not flagged as having no paths
            if (wellKnownPropertyElement.getChildren().isEmpty())
            {
                String confirmedEmpty = wellKnownPropertyElement.getAttributeValue("confirmed-empty");

               // A property element that lacks confirmed-empty is treated as not confirmed empty;
               // elements created above always carry it.
               if (!"true".equals(confirmedEmpty))
               {
                  wellKnownPropertyElement.setAttribute("confirmed-empty", Boolean.toString( true ));
                  changesMade = true;
               }

            }

            // statistics
            addToMap(notProcessedDefinitions, definitionName, resultInfo.expressionInfo.wellKnownProperty);

        }

        // we have new paths, add the paths
        else
        {

            // Paths are only added here, never removed, so an include that stops matching stays in
            // the definition; confirmed-empty is reset to false before the includes are written.
            if (setWellKnownPropertyPaths( definitionName, wellKnownPropertyElement, resultInfo.expressionInfo.wellKnownProperty, resultInfo.paths))
                changesMade = true;

        }

        return changesMade;
    }



    /**
     *
     * @return true if the well known property definition was modified
     */
    private boolean setWellKnownPropertyPaths( String definitionName, Element wellKnownPropertyElement, WellKnownProperty wellKnownProperty, List<Path>paths ) {

        boolean changesMade = false;

        int counter = 0;


        // need to set the confirmed value to false
        boolean confirmedEmptyValue = JDomUtility.getAttributeAsBoolean(wellKnownPropertyElement, "confirmed-empty", true);

        // Missing confirmed-empty is treated as true, so an element without the attribute is
        // rewritten to "false" and counted as a change.
        if (confirmedEmptyValue)
        {
            changesMade = true;
            wellKnownPropertyElement.setAttribute("confirmed-empty", "false");
        }


        // this should never be the case as the caller only calls this when there are paths
           if (paths.isEmpty())
            throw new RuntimeException("Attempting to set well known properties with no paths!");




            for (Path path : paths) {

               // Includes are compared on target-path and target-attribute only, so the same path
               // found both in core and in the path transitions adds a single include, while
               // counter still counts it twice and may file the definition under multiples.
               if (addIncludeElement(wellKnownPropertyElement, path))
                  changesMade = true;

               counter++;
            }

         // stats
         if (counter == 1)
             addToMap(singlePropertyDefinitions, definitionName, wellKnownProperty);
         else if (counter > 1)
             addToMap(multiplePropertyDefinitions, definitionName, wellKnownProperty);


        return changesMade;
    }

   /**
    *
    * @return true if the given include was added, i.e. if modification was made
    */
   private boolean addIncludeElement(Element parentElement, Path path ) {

       Element element = getInclude(parentElement, path);

       // already exists so nothing is modified
       if (element != null)
          return false;

       // if path specified does not exist then add it
         element = new Element ("include");
         parentElement.addContent(element);

         // add include elements                                                             
         element.setAttribute( "target-path", path.getPath() );
         element.setAttribute( "target-attribute", path.getAttribute());

        return true;
   }


    /**
    *  Return the include element that matched the given path and attribute name.
    *
    */
   public static Element getInclude( Element parent, Path soughtPath )
   {

      Element childElement = null;

      Iterator iterator = parent.getChildren("include").iterator();
      while(iterator.hasNext() && (childElement == null) )
      {
            // The loop stops at the first include whose path and attribute both match; a
            // non-matching child is reset to null so the loop keeps going. Includes missing either
            // attribute never match, because the sought values are compared against them with
            // equals.
            childElement = (Element) iterator.next();

            String path = childElement.getAttributeValue("target-path");

            String attribute = childElement.getAttributeValue("target-attribute");

            // check if it is a match
            // note that we do not compare the target class. If a value is referenced twice from within the same block, then the target class will not be present
            // and this will not really matter.
            if ( (!soughtPath.getPath().equals(path))   ||  (!soughtPath.getAttribute().equals(attribute))  )
                  childElement = null;
      }

      // indicates whether it exists or not
      return childElement;
   }

    /**
     * populate the result info with any found paths
     *
     * @param resultInfo  Modified by populating the paths array with any discovered paths
     */
    private void getPaths(MicroblockDefinitionProcessor.KeyElements sourceKeyElements, Property rootProperty, ResultInfo resultInfo) {

        // The core subtree is looked up by name "DIR" with reference-name "core"; getCorePaths
        // walks its children, so a definition without that node is not handled here.
        Property coreProperty = (Property) rootProperty.getChild("DIR", "reference-name", "core");

        getCorePaths(coreProperty, resultInfo);

        getLogicBuilderPaths(sourceKeyElements, resultInfo);

    }



    private void getCorePaths(Property coreProperties, ResultInfo resultInfo) {

        // assume a root of DIR core

        for (Object aChild : coreProperties.getChildren()) {

            Property coreChild = (Property) aChild;

            String actualGql = getGQL( coreChild);

            if (resultInfo.isAMatch(actualGql))
            {
                // Every matching core property is written with attribute "value", the same
                // attribute getGQL uses to build the gql that was matched.
                Path xPath = getXPath(coreChild);
                resultInfo.paths.add(xPath);
            }

            // recurse through anyhow (for now the current code will never have a duplicate so we can safely do this)
            getCorePaths(coreChild, resultInfo);
        }


    }

    private Path getXPath(Property property) {

        XPathPropertyHeritage xPathVisitor = new XPathPropertyHeritage(false);

        property.visitHeritage( xPathVisitor );

        String xPath = xPathVisitor.getXPath();

        // will always be of type value.
        return new PathInstance( xPath, "value");


    }

    private String getGQL(Property coreProperty) {

       GQLPathHeritageVisitor gqlPath = new GQLPathHeritageVisitor();

        coreProperty.visitHeritage(gqlPath);

        return gqlPath.getGQLPath( "value" );
    }


    private void getLogicBuilderPaths(MicroblockDefinitionProcessor.KeyElements sourceKeyElements, ResultInfo resultInfo) {

        Iterator iterator = sourceKeyElements.getPathTransitions().getChildren("include").iterator();

        // add include for   /core/item1/my property/sub2272     for a value path

        while(iterator.hasNext())
        {
            Element childElement = (Element) iterator.next();

            // gql expressions expect to always have case insensitive escape characters.
            String gql = childElement.getAttributeValue("gql-expression");

            // The gql-expression attribute is used as given; a transition without it makes
            // isAMatch fail on the null when the suffix check is reached.
            if (resultInfo.isAMatch(gql))
            {
                String targetPath = childElement.getAttributeValue("target-path");
                String targetAttribute = childElement.getAttributeValue("target-attribute");
                Path path = new PathInstance(targetPath, targetAttribute);

                resultInfo.paths.add(path);
            }
        }


    }

    /**
     * Traverse DOM tree and build a property tree from it
     *
     * @return the root property
     */
    public Property convertDomToProperties(Element root) {

        // readSingleProperty never returns null, so the null check below never skips a child;
        // element text and attributes are copied for every level, including containers.
        Property property = readSingleProperty(root);

        for (Object aChildren : root.getChildren()) {

            Element child = (Element) aChildren;

            Property childProperty = convertDomToProperties(child);

            if (childProperty != null)
                property.addChild(childProperty);

        }

        return property;
    }


    private Property readSingleProperty(Element element) {

        Property property = new Property();

        property.setName(element.getName());
        property.setValue(element.getText());


        for (Object aAttributes : element.getAttributes()) {

            Attribute attribute = (Attribute) aAttributes;

            property.setAttribute(attribute.getName(), attribute.getValue());

        }

        return property;
    }


    private void addToMap(HashMap<WellKnownProperty, List<String>> map, String definitionName, WellKnownProperty wellKnownProperty) {

        // Lists are created lazily on the first definition added for a property; a definition is
        // appended once per call, so duplicates are possible when several expressions share a
        // property.
        List<String> definitions = map.get(wellKnownProperty);

        if (definitions == null) {

            definitions = new ArrayList<String>();
            map.put(wellKnownProperty, definitions);
        }

        definitions.add(definitionName);
    }


    private void dumpUnusalInfo(List<ExpressionInfo> expressionInfo, boolean reportNoNewMatches, boolean reportSinglePath, boolean reportMultiplePaths )
    {

        StringBuffer buffer = new StringBuffer();

       // put all single matching well known property results per block at end

        List<WellKnownProperty> unqiueWellKnownProperties = getUnqiueWellKnownProperties(expressionInfo);

        // Output follows the order definitions were processed. For each definition only one line
        // is written: the last flag that applies to the last property in the list wins, so "has
        // multiples" overrides "has single path", which overrides "had no new matches".
        for (String definitionName : processedDefinitions) {

            String singleDefinitionText = "";

            for (WellKnownProperty wellKnownProperty : unqiueWellKnownProperties) {

                // build result as string
                if (reportNoNewMatches && isInHashMap(notProcessedDefinitions, wellKnownProperty, definitionName))
                {
                     singleDefinitionText = "'" + wellKnownProperty.toString() + "': had no new matches  ";
                }

                if (reportSinglePath && isInHashMap(singlePropertyDefinitions, wellKnownProperty, definitionName))
                {
                    singleDefinitionText = "'" + wellKnownProperty.toString() + "':  has single path  ";
                }

                if (reportMultiplePaths && isInHashMap(multiplePropertyDefinitions, wellKnownProperty, definitionName))
                {
                    singleDefinitionText = "'" + wellKnownProperty.toString() + "':  has multiples  ";
                }
            }


            // add parent definition text
            if (!singleDefinitionText.equals(""))
            {
                // Definitions with nothing to report are left out, so with all three report flags
                // off the dump is empty.
                buffer.append(definitionName).append(" - ").append(singleDefinitionText).append('\n');
            }

        }

        System.out.println( buffer.toString() );
    }

    private boolean isInHashMap(HashMap<WellKnownProperty, List<String>> map, WellKnownProperty wellKnownProperty, String definitionName) {

       List<String> definitionNames = map.get(wellKnownProperty);

        if (definitionNames == null)
            return false;
        
        return definitionNames.contains(definitionName);
    }

    private List<WellKnownProperty> getUnqiueWellKnownProperties(List<ExpressionInfo> expressionInfoList) {

        List<WellKnownProperty> wellKnownProperties = new ArrayList<WellKnownProperty>();

        for (ExpressionInfo expressionInfo : expressionInfoList) {

            // Several ExpressionInfo entries may name the same well known property; this keeps the
            // first occurrence order and drops repeats so each property is reported once per
            // definition.
            if (!wellKnownProperties.contains(expressionInfo.wellKnownProperty))
                wellKnownProperties.add(expressionInfo.wellKnownProperty);

        }

        return wellKnownProperties;
    }

}
