/*
 * Holds version constants; the current logic builder version is parsed from the product version
 * string, keeping only its first two components.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.CJProduct;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

public class LogicBuilderVersion {

   public static final float CURRENT_LOGIC_BUILDER_VERSION = parseVersion();
   public static final boolean IS_PRERELEASE_VERSION = false;
   public static final String MINOR_VERSION = ".properties";
   public static final CompileVersion
           CURRENT_COMPILE_VERSION = CompileVersion.FiveZero;

   /**
    * "5.2.17" is cut at the second dot to "5.2", giving 5.2f, and "6" parses as 6.0f. "5.2beta"
    * has no second dot, fails to parse, and yields 0f after the stack trace is printed.
    */
   private static float parseVersion() {
      try {
         String version = CJProduct.getVersion();
         int firstDot = version.indexOf('.');
         if (firstDot != -1) {
            int secondDot = version.indexOf('.', firstDot + 1);
            if (secondDot != -1) {
               version = version.substring(0, secondDot);
            }
         }
         return Float.parseFloat(version);
      } catch (NumberFormatException e) {
         e.printStackTrace();
         return 0f;
      }
   }
}
