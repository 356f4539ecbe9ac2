package com.callazo.green.core.integritycheck;

import com.callazo.green.common.CJException;
import com.callazo.green.common.NumericConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the integrity check tools run by the Manager: a description and category, the modes the
 * tool supports (report only, fix with questions, fix without questions) and the problems it found.
 */
public abstract class AbstractTool
{
    /** Find and list problems only. */
    public static final NumericConstant MODE_REPORT = new NumericConstant("Report", 0);
    /** Fix problems, asking the user through a UIPrompter. */
    public static final NumericConstant MODE_INTERACTIVE = new NumericConstant("Interactive", 1);
    /** Fix problems without asking. */
    public static final NumericConstant MODE_AUTOFIX = new NumericConstant("Autofix", 2);

    /** A tool fast enough to be run on every check. */
    public static final NumericConstant SPEED_QUICK = new NumericConstant("Quick", 0);
    /** A tool that takes long on a large system. */
    public static final NumericConstant SPEED_SLOW = new NumericConstant("Slow", 1);

    private String description;
    private String category;
    /**
     * Starts in report mode, which every tool supports by default.
     */
    private NumericConstant currentMode = MODE_REPORT;
    private final List<Problem> problems = new ArrayList<Problem>();

    /**
     * Called once by the Manager when the tool is registered; a tool may load what it needs here.
     */
    protected void initTool(String description, String category) throws CJException
    {
        this.description = description;
        this.category = category;
    }

    public String getDescription()
    {
        return description;
    }

    public String getCategory()
    {
        return category;
    }

    /**
     * @return the modes this tool supports; report only unless a tool says otherwise
     */
    public NumericConstant[] getPossibleModes()
    {
        // A new array on each call, so callers cannot change a tool's modes by editing the result.
        return new NumericConstant[]{MODE_REPORT};
    }

    public boolean isSupportedMode(NumericConstant mode)
    {
        for (NumericConstant possible : getPossibleModes())
        {
            // Compared by identity: only the MODE_ constants themselves match, not an equal
            // NumericConstant made elsewhere.
            if (possible == mode)
                return true;
        }
        return false;
    }

    public NumericConstant getCurrentMode()
    {
        return currentMode;
    }

    /**
     * @throws IllegalArgumentException for a mode the tool does not support
     */
    public void setCurrentMode(NumericConstant mode)
    {
        // With the default modes, anything other than MODE_REPORT is refused here.
        if (!isSupportedMode(mode))
            throw new IllegalArgumentException(getClass().getSimpleName() + " does not support mode " + mode);
        currentMode = mode;
    }

    /**
     * @return SPEED_QUICK or SPEED_SLOW; slow unless a tool says otherwise
     */
    public NumericConstant getSpeed()
    {
        return SPEED_SLOW;
    }

    /**
     * @return true for tools only offered in developer builds
     */
    protected boolean isDeveloperOnly()
    {
        return false;
    }

    /**
     * Fixes a problem this tool found, in the current mode.
     */
    public abstract void fixProblem(Problem problem, UIPrompter prompter) throws Exception;

    /**
     * @return a copy of the problems found so far
     */
    public List<Problem> getProblems()
    {
        // All access to the list locks on it, so a check may add problems while another thread
        // reads a copy.
        synchronized (problems)
        {
            return new ArrayList<Problem>(problems);
        }
    }

    public void addProblem(Problem problem)
    {
        synchronized (problems)
        {
            problems.add(problem);
        }
    }

    public void clearProblems()
    {
        synchronized (problems)
        {
            problems.clear();
        }
    }

    @Override
    public String toString()
    {
        // Before initTool has run, the class name is shown instead.
        return description == null ? getClass().getSimpleName() : description;
    }
}
