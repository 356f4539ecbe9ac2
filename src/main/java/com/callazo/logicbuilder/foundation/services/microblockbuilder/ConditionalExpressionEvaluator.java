/*
 * Collects, for the microblock definition being edited, each distinct property-path condition that
 * can show or hide part of the definition, with the values those conditions test for. As the shape
 * Evaluator it returns the value the user has picked for a path, so the editor can preview the
 * definition under that choice. refresh rebuilds the list from the displayed-field editor's
 * conditionally shown pieces and from the shape editor's layouts and receptacles, keeps each
 * surviving path's chosen value, and notifies MicroblockDefinitionEditorService. License
 * conditions are collected separately as distinct features. initialize must run after the editor
 * has its displayed-field editor, or it throws.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.Feature;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.LicenseCondition;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.PropertyValueCondition;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionalExpressionEvaluator implements Evaluator
{
  /**
   * Set only by initialize; refresh and getReferenceName dereference it, so they need initialize
   * to have run first.
   */
  private MicroblockDefinitionEditor editor;
  /**
   * Replaced by a new list object on each refresh, so a list obtained from an earlier getter call
   * or notification no longer reflects later rebuilds.
   */
  private List<UniqueConditionExpression> uniqueExpressions = new ArrayList<UniqueConditionExpression>();
  /**
   * refresh adds to this list without clearing it, so features gathered on earlier refreshes
   * remain listed.
   */
  private List<Feature> conditionalFeatures = new ArrayList<Feature>();

  /**
   * Editor-level class that contains a unique conditional expression entry.
   */
  public class UniqueConditionExpression
  {
    /**
     * Identity of this entry: getExistingConditionExpressions treats two entries as the same when
     * their paths are equal.
     */
    private Path expression;
    /**
     * Holds Strings: the empty string seeded by the constructor first, then each distinct tested
     * value in the order conditions were found.
     */
    private List valuesToBeVisible = new ArrayList();
    private String currentValue = "";

    public UniqueConditionExpression(Path expression)
    {
      this.expression = expression;
      // Seeds the choices with the initial empty current value; conditions testing "on" then "off"
      // give ["", "on", "off"].
      valuesToBeVisible.add(currentValue);
    }

    public void add(String valueToBeVisible)
    {
      // Matching is case-sensitive String.equals, so "On" and "on" both appear; re-adding "" is
      // ignored because of the seed.
      if (doesValueAlreadExist(valueToBeVisible))
        return;   // no duplicates
      valuesToBeVisible.add(valueToBeVisible);
    }

    private boolean doesValueAlreadExist(String valueToBeVisible)
    {
      for (Iterator iterator = valuesToBeVisible.iterator(); iterator.hasNext();)
      {
        String value = (String)iterator.next();
        if (value.equals(valueToBeVisible))
          return true;
      }
      return false;
    }

    public Path getExpression()
    {
      return expression;
    }

    public List getValuesToBeVisible()
    {
      return valuesToBeVisible;
    }

    public String getCurrentValue()
    {
      return currentValue;
    }

    public void setCurrentValue(String currentValue)
    {
      // The public path always rebuilds the list and notifies listeners.
      setCurrentValueInternal(currentValue, true);
    }

    public void setCurrentValueInternal(String currentValue,
                                        boolean doRefreshAndFireNotification)
    {
      // An unchanged value returns early, so no refresh or notification fires.
      if (this.currentValue.equals(currentValue))
        return;   // no change needed
      this.currentValue = currentValue;
      // refresh passes false when copying old values into freshly built entries, so rebuilding
      // does not trigger another refresh.
      if (doRefreshAndFireNotification)
      {
        // refresh builds new entry objects that inherit this value and already notifies with the
        // new list; the next line then notifies a second time with that same new list.
        refresh();
        MicroblockDefinitionEditorService.notifyConditionalExpressionsChanged(uniqueExpressions);
      }
    }

    @Override
    public String toString()
    {
      return " Value: '" + currentValue + "'.  Expression: '" + expression + "'";
    }
  }


  public void initialize(MicroblockDefinitionEditor editor_)
  {
    this.editor = editor_;
    // refresh reads the displayed-field editor, which is why initialization order matters.
    if (editor.getMicroblockDefinitionDisplayedFieldEditor() == null)
    {
      throw new RuntimeException("This class must be initialized " +
                                 "AFTER MicroblockDefinitionDisplayedFieldEditor!");
    }
    refresh();
  }


  public List<UniqueConditionExpression> getUniqueExpressions()
  {
    return uniqueExpressions;
  }

  public List<Feature> getConditionalFeatures()
  {
    return conditionalFeatures;
  }

  public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier)
  {
    // valueSetIdentifier is not used; a path with no condition gives null, a known path with
    // nothing chosen gives "".
    UniqueConditionExpression uniqueConditionExpression = getExistingConditionExpressions(uniqueExpressions, path);
    if (uniqueConditionExpression == null)
      return null;
    return uniqueConditionExpression.getCurrentValue();
  }

  public String getReferenceName()
  {
    return editor.getReferenceName();
  }

  public void refresh()
  {
    // Every new entry starts with current value "".
    List<UniqueConditionExpression> newExpressions = buildUniqueConditionalExpressions();

    UniqueConditionExpression newExpression;

    // Carry the "current values" of the old list over to the matching entries of the new list.

    for (UniqueConditionExpression oldExpression : uniqueExpressions)
    {
      // Matching is by path equality; an old path no longer used by any condition is dropped
      // together with its chosen value.
      newExpression = getExistingConditionExpressions(newExpressions, oldExpression.getExpression());
      if (newExpression != null)
      {
        newExpression.setCurrentValueInternal(oldExpression.getCurrentValue(), false);
      }
    }

    // Runs while the field still holds the old list; the new list is installed only after this
    // call.
    editor.getMicroblockDefinitionDisplayedFieldEditor().updateHasHiddenPieces();

    // set the new expressions member variable
    uniqueExpressions = newExpressions;
    MicroblockDefinitionEditorService.notifyConditionalExpressionsChanged(newExpressions);
  }

  private List<UniqueConditionExpression> buildUniqueConditionalExpressions()
  {
    List<UniqueConditionExpression> uniqueConditionalExpressionsList = new ArrayList<UniqueConditionExpression>();

    // Go through displayed fields and gather unique conditional expression
    // information
    //
    for (ConditionallyShownPiece conditionallyShownPiece :
            editor.getMicroblockDefinitionDisplayedFieldEditor().getConditionallyShownPieces())
    {
      // Displayed pieces are scanned first, so their paths and values precede those found in
      // layouts.
      gatherUniqueConditionalDefinitionInformation(conditionallyShownPiece, uniqueConditionalExpressionsList);
    }

    // Go through the LayoutInformation objects and their receptacles.

    for (MicroblockShapeDefinitionEditor.LayoutInformation layoutInformation :
            editor.getMicroblockShapeDefinitionEditor().getLayoutInformationList())
    {
      // Each layout may carry its own condition, then its input receptacles and output receptacles
      // are scanned in that order.
      addPropertyCondition(layoutInformation.getConditionalXPath(),
                           layoutInformation.getConditionalAttribute(),
                           layoutInformation.getConditionalValue(),
                           uniqueConditionalExpressionsList);
      addReceptacles(layoutInformation.getInputReceptacleInformation(), uniqueConditionalExpressionsList);
      addReceptacles(layoutInformation.getOutputReceptacleInformation(), uniqueConditionalExpressionsList);
    }

    return uniqueConditionalExpressionsList;
  }

  private void addReceptacles(List<MicroblockShapeDefinitionEditor.ReceptacleInformation> receptacles, List<UniqueConditionExpression> uniqueConditionalExpressionsList)
  {
    for (MicroblockShapeDefinitionEditor.ReceptacleInformation receptacleInformation : receptacles)
    {
      addPropertyCondition(receptacleInformation.getConditionalXPath(),
                           receptacleInformation.getConditionalAttribute(),
                           receptacleInformation.getConditionalValue(),
                           uniqueConditionalExpressionsList);
    }
  }

  private void addPropertyCondition(String conditionalXPath,
                                   String conditionalAttribute,
                                   String conditionalValue,
                                   List<UniqueConditionExpression> uniqueConditionalExpressionsList)
  {
    // A missing path or attribute skips the condition; a null value is left to the overload's
    // emptiness check.
    if ((conditionalXPath == null) || (conditionalAttribute == null))
      return;

    addPropertyCondition(new PathInstance(conditionalXPath, conditionalAttribute),
                         conditionalValue,
                         uniqueConditionalExpressionsList);
  }


  private void addPropertyCondition(Path conditionalPath,
                                    String conditionalValue,
                                    List<UniqueConditionExpression> uniqueConditionalExpressionsList)
  {
    // Blank or whitespace-only parts are rejected, so a condition with an empty value adds
    // nothing, not even an entry for its path.
    if ((conditionalPath == null) ||
        isEmptyString(conditionalPath.getPath()) ||
        isEmptyString(conditionalPath.getAttribute()) ||
        isEmptyString(conditionalValue))
    {
      return; // invalid parameters
    }

    UniqueConditionExpression exisitingConditionExpression =
            getExistingConditionExpressions(uniqueConditionalExpressionsList,
                                            conditionalPath);
    // The first condition on a path creates its entry; later ones only add values, keeping one
    // entry per distinct path.
    if (exisitingConditionExpression == null)
    {
      // Add new entry.
      exisitingConditionExpression = new UniqueConditionExpression(conditionalPath);
      uniqueConditionalExpressionsList.add(exisitingConditionExpression);
    }
    exisitingConditionExpression.add(conditionalValue);
  }

  private boolean isEmptyString(String string)
  {
    // trim makes whitespace-only strings count as empty.
    return ((string == null) || string.trim().equals(""));
  }

  private void gatherUniqueConditionalDefinitionInformation(ConditionallyShownPiece conditionallyShownPiece,
                                                            List<UniqueConditionExpression> uniqueConditionalExpressionsList)
  {
    ConditionallyShownInfo conditionallyShownInfo = conditionallyShownPiece.getConditionallyShownInfo();
    if (conditionallyShownInfo == null)
      return;

    // Any other ConditionallyShownInfo type contributes nothing.
    if (conditionallyShownInfo instanceof LicenseCondition)
    {
      handleLicenseCondition((LicenseCondition)conditionallyShownInfo);
    }
    else if (conditionallyShownInfo instanceof PropertyValueCondition)
    {
      handlePropertyValueCondition(uniqueConditionalExpressionsList, (PropertyValueCondition)conditionallyShownInfo);
    }
  }

  private void handlePropertyValueCondition(List<UniqueConditionExpression> uniqueConditionalExpressionsList,
                                            PropertyValueCondition propertyValueCondition)
  {
    Path expression = propertyValueCondition.getConditionalExpression();
    if (expression == null)
      return;

    addPropertyCondition(expression,
                         propertyValueCondition.getConditionalValue(),
                         uniqueConditionalExpressionsList);
  }

  private void handleLicenseCondition(LicenseCondition licenseCondition)
  {
    // contains uses equals, so a feature required by several pieces is listed once.
    if (!conditionalFeatures.contains(licenseCondition.getRequiredSupportedFeature()))
    {
      conditionalFeatures.add(licenseCondition.getRequiredSupportedFeature());
    }
  }

  private UniqueConditionExpression getExistingConditionExpressions(List uniqueConditionExpressions, final Path expression)
  {
    UniqueConditionExpression foundUniqueConditionExpression = null;
    // Linear search that stops at the first match; returns null when nothing matches, including
    // for an empty list.
    for (Iterator it = uniqueConditionExpressions.iterator(); it.hasNext() && (foundUniqueConditionExpression == null); )
    {
      foundUniqueConditionExpression = (UniqueConditionExpression)it.next();
      if (!foundUniqueConditionExpression.expression.equals(expression))
        foundUniqueConditionExpression = null; // search again
    }
    return foundUniqueConditionExpression;
  }


}
