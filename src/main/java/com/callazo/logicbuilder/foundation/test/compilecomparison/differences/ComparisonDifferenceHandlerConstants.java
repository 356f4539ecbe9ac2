package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This constants class is used to contain all of the constants for the available ComparisonDifferenceHandlers
 * that can be used to ignore differences during the comparison process.
 *
 */
public class ComparisonDifferenceHandlerConstants
{
    //region Registered Exporters
    // Default - no differences are ignored.
    public static final NoDifferencesAcceptedDifferencesHandler NO_DIFFERENCES_ALLOWED =
        new NoDifferencesAcceptedDifferencesHandler();
    // Ignore differences between logic exports.
    public static final LogicBuilderThreeZeroEquipmentExportDifferenceHandler LOGIC_BUILDER_THREE_ZERO_EQUIPMENT_EXPORT =
        new LogicBuilderThreeZeroEquipmentExportDifferenceHandler();
    // Ignore differences between 3.0 Eikon and 4.0 LogicBuilder.
    public static final LogicBuilderFourZeroDifferenceHandler LOGIC_BUILDER_FOUR_ZERO_LOGIC =
        new LogicBuilderFourZeroDifferenceHandler();
    // Ignore differences between 3.0 Eikon and 5.0 LogicBuilder.
    public static final LogicBuilderFiveZeroDifferenceHandler LOGIC_BUILDER_FIVE_ZERO_LOGIC =
        new LogicBuilderFiveZeroDifferenceHandler();
    // Ignore differences between 3.0 Eikon and 6.0 LogicBuilder.
    public static final LogicBuilderSixZeroDifferenceHandler LOGIC_BUILDER_SIX_ZERO_LOGIC =
        new LogicBuilderSixZeroDifferenceHandler();
    //endregion

    //region ComparisonDifferenceHandler management
    /**
	 * Gets all available ComparisonDifferenceHandlers.
     * The default/empty value is entered as the first handler in the list.
	 * @return All available ComparisonDifferenceHandlers
	 */
	public static List<ComparisonDifferenceHandler> getAvailableComparisonDifferenceHandlers()
	{
		// A new list is built on each call so callers may remove entries without touching the
		// shared set.
		List<ComparisonDifferenceHandler> handlers = new ArrayList<ComparisonDifferenceHandler>();

		// NO_DIFFERENCES_ALLOWED must stay first; it is the default entry and the fallback for
		// lookups.
		handlers.add(NO_DIFFERENCES_ALLOWED);
		handlers.add(LOGIC_BUILDER_THREE_ZERO_EQUIPMENT_EXPORT);
		handlers.add(LOGIC_BUILDER_FOUR_ZERO_LOGIC);
		handlers.add(LOGIC_BUILDER_FIVE_ZERO_LOGIC);
		handlers.add(LOGIC_BUILDER_SIX_ZERO_LOGIC);

		return handlers;
	}

    /**
     * Gets a particular ComparisonDifferenceHandler from its string value.
     * @param toStringFromComparisonDifferenceHandler the toString() value of the ComparisonDifferenceHandler desired
     * @return the corresponding ComparisonDifferenceHandler if one was found corresponding to the parameter, or NO_DIFFERENCES_ALLOWED if it wasn't.
     */
	public static ComparisonDifferenceHandler get(String toStringFromComparisonDifferenceHandler)
	{

        List<ComparisonDifferenceHandler> handlers = ComparisonDifferenceHandlerConstants.getAvailableComparisonDifferenceHandlers();
		for (ComparisonDifferenceHandler handler : handlers)
		{
			// Matching is by toString(), so each handler's display text must be unique and stable
			// across versions.
			if (handler.toString().equals(toStringFromComparisonDifferenceHandler))
			{
				return handler;
			}
		}

        // An unknown or null name falls back to the strictest handler instead of failing.
        return ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED;
	}
    //endregion

    /**
     * Gets all available comparison difference handlers for a compile version.
     * @param compileVersion the compile version to get the ComparisonDifferenceHandlers for.
     * @return all available comparison difference handlers for that version, plus NO_DIFFERENCES_ALLOWED.
     */
    public static List<ComparisonDifferenceHandler> getAvailableComparisonDifferenceHandlers(CompileVersion compileVersion) {
        // Get the DifferenceHandlers which are applicable for the particular compile version.
        List<ComparisonDifferenceHandler> availableComparisonDifferenceHandlers = getAvailableComparisonDifferenceHandlers();
        Iterator<ComparisonDifferenceHandler> iterator = availableComparisonDifferenceHandlers.iterator();
        while (iterator.hasNext()) {
            ComparisonDifferenceHandler comparisonDifferenceHandler = iterator.next();
            // The iterator's remove is used so entries can be dropped while iterating without a
            // ConcurrentModificationException.
            if (supportsVersion(comparisonDifferenceHandler, compileVersion) == false) {
                iterator.remove();
            }
        }

        return availableComparisonDifferenceHandlers;
    }

    private static boolean supportsVersion(ComparisonDifferenceHandler comparisonDifferenceHandler, CompileVersion soughtVersion)
    {
        // Identity comparison works because CompileVersion values are compared as constants and
        // the handlers are singletons; the strict handler is kept for every version.
        return comparisonDifferenceHandler == NO_DIFFERENCES_ALLOWED || comparisonDifferenceHandler.getCompileVersion() == soughtVersion;
    }


    /**
     * Gets the ComparisonDifferenceHandler associated with the passed-in compile version.
     * @param compileVersion the compile version number to get the ComparisonDifferenceHandler for.
     * @return the ComparisonDifferenceHandler associated with the given compile version number, or null if there is none.
     */
    public static ComparisonDifferenceHandler getComparisonDifferenceHandlerForComparingEikonsOutput(CompileVersion compileVersion)
    {
        ComparisonDifferenceHandler comparisonDifferenceHandler = null;
        List<ComparisonDifferenceHandler> comparisonDifferenceHandlers = ComparisonDifferenceHandlerConstants.getAvailableComparisonDifferenceHandlers();
        // Remove the no-difference generic handler, which has no compile version.
        comparisonDifferenceHandlers.remove(ComparisonDifferenceHandlerConstants.NO_DIFFERENCES_ALLOWED);

        for (ComparisonDifferenceHandler testDifferenceHandler : comparisonDifferenceHandlers)
        {
            // The first handler in registration order with this version wins, so two handlers
            // sharing a version make the later one unreachable here.
            if (testDifferenceHandler.getCompileVersion() == compileVersion)
            {
                comparisonDifferenceHandler = testDifferenceHandler;
                break;
            }
        }

        // Null when no handler is registered for the version; callers must check.
        return comparisonDifferenceHandler;
    }
}
