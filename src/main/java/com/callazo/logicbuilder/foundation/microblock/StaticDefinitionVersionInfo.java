/*
 * Holds fixed version information for a microblock definition. The format version and minimum
 * LogicBuilder version are set once in the constructor, and every query returns those stored
 * values, including the per-microblock evaluation.
 */
package com.callazo.logicbuilder.foundation.microblock;

public class StaticDefinitionVersionInfo implements DefinitionVersionInfo {
   private int definitionFormatVersion;
   private float minimumLogicBuilderVersion;

   public StaticDefinitionVersionInfo(int definitionFormatVersion, float minimumLogicBuilderVersion) {
      this.minimumLogicBuilderVersion = minimumLogicBuilderVersion;
      this.definitionFormatVersion = definitionFormatVersion;
   }

   @Override
   public int getDefinitionFormatVersion() {
      return definitionFormatVersion;
   }

   @Override
   public float getLowestMinimumLogicBuilderVersion() {
      return minimumLogicBuilderVersion;
   }

   /**
    * The microblock argument is ignored, so the result is the same for every microblock.
    */
   @Override
   public float evaluateMinimumLogicBuilderVersion(Microblock microblock) {
      return minimumLogicBuilderVersion;
   }

   public float getMinimumLogicBuilderVersion() {
      return minimumLogicBuilderVersion;
   }
}
