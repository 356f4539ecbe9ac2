package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

/**
* An enumeration designating the most severe difference level threshold was surpassed during a DifferenceHandler comparison.
* 
*/
public enum DifferenceLevel
{
	/**
	 * Severity orders the levels as Unknown 100 above Ignored 50 above IgnoredCase 40 above
	 * NoDifference 0; only UnknownDifference is unacceptable.
	 */
	NoDifference(false, 0, "No Difference"),

	// A difference was found.
	UnknownDifference(true,100, "Unknown Difference"),

	// A difference was found but it was ignored for whatever reason.
	IgnoredDifference(false,50, "Ignored Difference"),

	// A difference was found but it was ignored for whatever reason because the only difference was the case of the correct value.
	IgnoredCaseDifference(false, 40, "Ignored Case Difference");

	private boolean isUnacceptable;
	private String name;

	// The position this difference has in the sequence of error levels.
	// The higher, the more severe the error.
	private int severityLevel;

	private DifferenceLevel(boolean isUnacceptable, int level, String name)
	{
		this.severityLevel = level;
		this.isUnacceptable = isUnacceptable;		
		this.name = name;
	}

	/**
	 * Indicates if this difference level is unacceptable.
	 * @return true if this difference level is unacceptable; otherwise false.
	 */
	public boolean isUnacceptable()
	{
		return this.isUnacceptable;
	}

	/**
	 * Gets the most severe difference of the two passed-in DifferenceLevels.
	 * An initial value of NoDifference should be passed it as either of the two differenceLevels to be compared
	 * if this is the first difference found.
	 * @param dl1 the first DifferenceLevel
	 * @param dl2 the second DifferenceLevel
	 * @return the most severe difference level of the two.
	 */
	public static DifferenceLevel getMostSevereDifference(DifferenceLevel dl1, DifferenceLevel dl2)
	{
		// On equal severity dl2 is returned, so passing NoDifference first keeps a running
		// maximum.
		if (dl1.severityLevel > dl2.severityLevel)
			return dl1;
		return dl2;
	}

	/**
	 * Indicates if this difference level is "less" important than the passed in difference level.
	 * According to the levels as defined in this class, the following are true:
	 *  NoDifference.isLessSevere(IgnoredDifference) = true
	 *  IgnoredDifference.isLessSevere(IgnoredDifference) = false
	 *  IgnoredDifference.isLessSevere(NoDifference) = false
	 *
	 * @param differenceLevel the DifferenceLevel used for comparison to this.
	 * @return true if this has a severityLevel with a lower number than the passed in differenceLevel; otherwise false
	 */
	public boolean isLessSevere(DifferenceLevel differenceLevel)
	{
		// Strict comparison: equal levels are not less severe.
		return 	severityLevel < differenceLevel.severityLevel;
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
}
