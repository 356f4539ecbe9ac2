/*
 * Lists the restriction levels a definition can carry. Each level pairs a serialization text, used
 * when definitions are read or written, with a display name that toString returns, so stored text
 * and user-facing text never mix.
 */
package com.callazo.logicbuilder.foundation.microblock;

public enum RestrictionLevel {
   None("none", "Always allowed"), LevelA("level-a", "Shows up in LogicBuilder Only"), LevelB("level-b", "Shows up in LogicBuilder and Snap"), LevelC("level-c", "Shows up in Snap Only"), LevelD("level-d", "Shows up for R&D Developers Only"),

   Undefined("undefined", "Undefined [This is illegal!]");
   private String serializationText;
   private String displayName;

   private RestrictionLevel(String serializationText, String displayName) {
      this.serializationText = serializationText;
      this.displayName = displayName;
   }

   public String getSerializationText() {
      return this.serializationText;
   }

   /**
    * Returns the display name, which is kept separate from the serialization text.
    */
   @Override
   public String toString() {
      return this.displayName;
   }

   /**
    * Scans values() in declaration order with a case-sensitive match. For example, "level-b"
    * yields LevelB, while "Level-B" or null matches nothing and the method returns null, which
    * callers must handle.
    */
   public static RestrictionLevel getRestrictionLevelFromSerializationText(String serializationText) {
      RestrictionLevel[] restrictionLevels = RestrictionLevel.values();
      for (int i = 0; i < restrictionLevels.length; i++) {
         RestrictionLevel restrictionLevel = restrictionLevels[i];
         if (restrictionLevel.serializationText.equals(serializationText)) {
            return restrictionLevel;
         }
      }
      // No level matches the given serialization text.
      return null;
   }
}
