package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.commbase.api.IStatGroup;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.TimedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * This class implements the IStatGroup interface for displaying the stack statistics.
 *
 */
public class StatisticsGroup implements IStatGroup {

    private final IStackStatisticsFactory factory;
    private final String rootName;
    private List<IStatAccumulator> accumulators = new ArrayList<> ();
	
    /**
     * Constructs the IStatGroup for the Web UI
     * 
     * @param name - String for the Web Ui display
     * @param factory - the corresponding top level IStackStatisticsFactory
     */
    public StatisticsGroup (String name, IStackStatisticsFactory factory) {
        this.rootName = name;
        this.factory = factory;		
    }
	
    @Override
    public String getName() {
        return rootName;
    }
	
    /**
     * Wraps the statistic in an accumulator and adds it to the group
     * 
     * @param statistic - the stack statistic to display
     */
    public void addStatisticToGroup(IStackStatistic statistic) {
        // Accumulators are only ever added; disposing the factory leaves them, and their timers,
        // in the group.
        accumulators.add(externalToStatAccumulator.apply(statistic));
    }

	/**
	 * Returns the list of currently registered statistics for the group's Web UI
	 */
	@Override
	public List<IStatAccumulator> getAccumulators(boolean b) {
		// The flag is ignored and the live list is returned, so callers see later additions.
		return accumulators;
	}

	/**
	 * Not supported; does nothing.
	 */
	public void clearStatistics () {
	}

	/**
	 * Disposes the factory and its statistics
	 */
	public void close() {
	    factory.dispose();
	}
	
	/**
	 * Returns all statistics created by the factory and its sub factories
	 * 
	 * @return the list of all statistics
	 */
	private List<IStackStatistic> getStatistics () {
		return factory.getStatistics();
	}

	/**
	 * Maps a stack statistic to an accumulator for display in the Web UI.
	 * 
	 * @return accumulator for an IStackStatistic
	 */
	Function <IStackStatistic, IStatAccumulator> externalToStatAccumulator = new Function <IStackStatistic, IStatAccumulator> () {
	       public IStatAccumulator apply (IStackStatistic t) {
	    	   return new MappedStatAccumulator (t);
	       }
	    };

    /**
     * Implements a simple readable statistics accumulator for a simple display of named incrementing counters.
     */
    public static class MappedStatAccumulator implements IStatAccumulator {
	    
	    // The statistic being accumulated
	    IStackStatistic statistic;

	    // The statistic value saved at the last clear, used as the baseline for the current hour
	    int lastSavedValue = 0;

	    // The last minute
	    CJObservableValue<Integer> minute = new CJObservableValueImpl<Integer>(0);

	    // The last hour
	    CJObservableValue<Integer> hour = new CJObservableValueImpl<Integer>(0);

	    // The current count
	    CJObservableValue<Integer> current = new CJObservableValueImpl<Integer>(0);

	    // The current running average - not supported at this time
	    CJObservableValue<Double> ave = new CJObservableValueImpl<Double>(0.0);

	    // The internal timed event for the 1 minute refresh
	    TimedEvent timedEvent = new AccumulatorEvent();

	    /**
	     * Constructor - always associated to a statistic
	     * 
	     * @param statistic in - The stack statistic managing interface usually constructed from the statistics factory
	     */
	    public MappedStatAccumulator(IStackStatistic statistic) {
	        this.statistic = statistic;
	        // Each accumulator starts its own one minute event at construction.
	        timedEvent.schedule(60);
	    }
	    
		/**
		 * Saves the current statistic value as the baseline for the next hour.
		 */
		public  void clear() {
			// Assumes the statistic value is an Integer; any other type throws ClassCastException
			// here.
			lastSavedValue =  statistic.getValue().getValue();
		}


		@Override
		public CJObservableValue getRawValue() {
			return current;
		}


		@Override
		public CJObservableValue getMinuteValue() {
			return minute;
		}

		@Override
		public CJObservableValue getHourValue() {
			return hour;
		}

		public CJObservableValue getAverageValue() {
			return ave;	
		}

		public String getLabel() {
			return statistic.getName();
		}

		/**
		 * Updates internal statistics values once per minute. 
		 * 
		 *
		 */
		private final class AccumulatorEvent extends TimedEvent{

            int count = 0;
            int currentHour = 0;
            int savedHour = 0;
            int lastMinute = 0;
            int lastHour = 0;
			
			public String getName() {
				return "Statistics Group Accumulator";
			}

			@Override
			public void run() {
				// Any exception, including a failed cast or cleared baseline, is swallowed so the
				// event still reschedules below.
				try {
				count++;
				
				savedHour =  currentHour;
				
				// Count since the hourly baseline; e.g. value 250 with baseline 200 gives 50, and
				// a previous 30 makes the minute value 20.
				currentHour = statistic.getValue().getValue() - lastSavedValue;
				
				lastMinute = currentHour - savedHour;
				
				current.setValue(currentHour);
				minute.setValue(lastMinute);
				
				// Every 60 one-minute runs the hour total is published and the baseline moves to
				// the current value.
				if (count == 60) {
					count = 0;
					lastHour = currentHour;
					hour.setValue(lastHour);
					// Reset so the next run's minute delta starts from the new baseline instead of
					// the old hour total.
					currentHour = 0;
					current.setValue(0);
					clear();
				}
				} catch (Exception e) {
				}
				// Rescheduled every run, so ticking continues for the accumulator's whole life.
				schedule(60);
			}
		}
    }
}
