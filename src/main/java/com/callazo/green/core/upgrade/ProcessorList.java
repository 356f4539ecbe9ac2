package com.callazo.green.core.upgrade;

import java.util.ArrayList;

/**
 * An ArrayList of Processors, run in order by a ProcessorTask.
 */
@SuppressWarnings("serial")
public class ProcessorList extends ArrayList<Processor>
{
}
