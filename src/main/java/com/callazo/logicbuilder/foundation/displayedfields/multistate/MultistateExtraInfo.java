package com.callazo.logicbuilder.foundation.displayedfields.multistate;

/**
 * The extra information that follows the number in multistate property fields
 */
public enum MultistateExtraInfo
{
	/**
	 * None has empty type text, so nothing is appended when serializing.
	 */
	None("None","",""),

	/**
	 * Appended to the multistate text when the corresponding {@link MultistateTextEditor.StateText} has an alarm.
	 */
	Alarm("Alarm",";alarm","alarm_values/~new"),
	/**
	 * Appended to the multistate text when the corresponding {@link MultistateTextEditor.StateText} has an fault.
	 */
	Fault("Fault",";fault","fault_values/~new");


	private String displayName;
	private String typeText;
	private String gqlExpression;

	MultistateExtraInfo(String displayName, String typeText, String gqlExpression) {
		this.displayName = displayName;
		this.typeText = typeText;
		this.gqlExpression = gqlExpression;
	}

	/**
	 * @return the name you'd like to see in a GUI
	 */
	public String toString() {
		return displayName;
	}
	/**
	 * @return the text that will be used in the multistate text field.
	 */
	public String getTypeText()
	{
		return typeText;
	}
	
	/**
	 * @return the GQL expression that can be appended to a multistate field path and then be used to retrieve alarm/fault values.
	 */
	public String getGQLExpression() {
		return gqlExpression;
	}

	/**
	 * @param type ;fault or ;alarm
	 * @return the {@link MultistateExtraInfo} for this type of text field, null if there was no match.
	 */
	public static MultistateExtraInfo get(String type) {
		MultistateExtraInfo[] multistateExtras = MultistateExtraInfo.values();
		for(int i=0; i<multistateExtras.length; i++)
		{
			MultistateExtraInfo multistateExtra = multistateExtras[i];
			// The match uses endsWith on the lowercased type text, and it is case-sensitive for
			// the argument. None's "" matches only an empty argument. Since None is listed first,
			// an empty argument returns None.
			if(multistateExtra.typeText.toLowerCase().endsWith(type))
			{
				return multistateExtra;
			}
		}
		return null;
	}
}
