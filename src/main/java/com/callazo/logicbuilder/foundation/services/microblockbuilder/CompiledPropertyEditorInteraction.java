package com.callazo.logicbuilder.foundation.services.microblockbuilder;

/**
 * A call-back interface for microblock builder to interact with the user
 * when working with Compiled Properties.
 */
public interface CompiledPropertyEditorInteraction
{
  /**
   * Holds the results of getting input from the user, as filled in
   * by promptUserForInput.
   */
  public static class Info
  {
    /**
     * Fields are public and are overwritten by promptUserForInput, so the caller reads the user's
     * answer from the same object it passed in.
     */
    public String referenceName;
    public String gqlExpression;

    /**
     * The argument order is expression first, then reference name, the reverse of the field order.
     */
    public Info(String gqlExpression, String referenceName)
    {
      this.gqlExpression = gqlExpression;
      this.referenceName = referenceName;
    }
  }


  /**
   * Prompts the user to add or edit a Compiled Property and then populates
   * the info parameter.
   *
   * @param info the parameter to populate
   * @return <tt>true</tt> if the user pressed OK, or <tt>false</tt> if the
   *         user pressed cancel
   */
  public boolean promptUserForInput(Info info);
}
