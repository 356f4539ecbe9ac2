/*
 * Finds what a link connects to and wraps each hit in a Result, which gives one interface for
 * highlighting, selecting and describing microblocks, receptacles and other junction containers.
 * Most finders hand ConnectionWalker an anonymous callback whose addJunctionContainerToConnection
 * filters each visited container into a local list, which is returned once the walk has finished.
 * Sources are non-input terminators and destinations are input terminators. The finders differ in
 * whether the walk steps through multiblocks. The label finders read a label's equivalent labels
 * directly and do not walk.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LinkService 
{
    /**
     * Common view of one search hit: the object to highlight may differ from the object that is
     * selected.
     */
    public interface Result extends UserDisplayable 
    {
    	public Highlightable getHighlightable();
		public Boundable getSelectable();
    }

    private class MicroblockResult implements Result 
    {
    	private Microblock microblock;

    	public MicroblockResult(Microblock microblock) 
    	{
    		this.microblock = microblock;
    	}

    	public Highlightable getHighlightable() 
    	{
    		return microblock;
    	}

    	public Boundable getSelectable() 
    	{
    		return microblock;
    	}

    	public String getShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		return microblock.getShortDescription(valueSetIdentifier);
    	}

    	public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		return microblock.getReallyShortDescription(valueSetIdentifier);
    	}

    	/**
    	 * Two results are equal only when they wrap the very same microblock; another Result type
    	 * wrapping the same object is never equal.
    	 */
    	public boolean equals(Object obj) 
    	{
    		if (!(obj instanceof MicroblockResult)) 
    			return false;
    		else
    			return ((MicroblockResult)obj).microblock == microblock;
    	}
    }

    private class ReceptacleResult implements Result 
    {
    	private Receptacle receptacle;

    	public ReceptacleResult(Receptacle receptacle) 
    	{
    		this.receptacle = receptacle;
    	}

    	public Highlightable getHighlightable() 
    	{
    		return receptacle;
    	}

    	public Boundable getSelectable() 
    	{
			// Selecting a receptacle result selects its owning microblock, while highlighting
			// still marks the receptacle itself.
			return receptacle.getMicroblock();
    	}
    	

    	public String getShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		return receptacle.getShortDescription(valueSetIdentifier);
    	}

    	public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		return receptacle.getReallyShortDescription(valueSetIdentifier);
    	}

    	public boolean equals(Object obj) 
    	{
    		if (!(obj instanceof ReceptacleResult)) 
    			return false;
    		else
    			return ((ReceptacleResult)obj).receptacle == receptacle;
    	}
    }

    private class LinkResult implements Result 
    {
    	protected JunctionContainer junctionContainer;

    	public LinkResult(JunctionContainer junctionContainer) 
    	{
    		this.junctionContainer = junctionContainer;
    	}

    	public Highlightable getHighlightable() 
    	{
    		return junctionContainer;
    	}

    	public Boundable getSelectable() 
    	{
    		return junctionContainer;
    	}

    	public String getShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		// The cast assumes the wrapped container also implements UserDisplayable; a container
    		// that does not would throw ClassCastException here.
    		return ((UserDisplayable)junctionContainer).getShortDescription(valueSetIdentifier);
    	}

    	public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) 
    	{
    		return ((UserDisplayable)junctionContainer).getReallyShortDescription(valueSetIdentifier);
    	}

    	public boolean equals(Object obj) 
    	{
    		if (!(obj instanceof LinkResult)) 
    			return false;
    		else
    			return ((LinkResult)obj).junctionContainer == junctionContainer;
    	}
    }

    /**
     * Public subtype so callers can get the Label back from findLabelUsages results; equality is
     * inherited from LinkResult and compares the wrapped label by identity.
     */
    public class LabelResult extends LinkResult 
    {
		public LabelResult(Label label) 
		{
			super(label);
		}

		public Label getLabel() 
		{
			return (Label)this.junctionContainer;
		}
	}

	/**
	 * Collects every non-input terminator reached from the given container, wrapping receptacles
	 * as ReceptacleResult and anything else as LinkResult; the walk does not step through
	 * multiblocks.
	 */
	public List<Result> findLinkSourceOfLink(JunctionContainer junctionContainer)
    {
        final List<Result> sources = new ArrayList<Result>();

        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
                // Only terminators that are not inputs count as sources; inputs and mid-link
                // junctions are skipped.
                if (junctionContainer.isTerminator() && !junctionContainer.isInput())
                {
                    Result result;
                    if (junctionContainer instanceof Receptacle)
                        result = new ReceptacleResult((Receptacle) junctionContainer);
                    else
                        result = new LinkResult(junctionContainer);
                    sources.add(result);
                }
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                return false;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        return sources;
    }

    /**
     * Same walk as findLinkSourceOfLink, but non-Receptacle sources are dropped and the
     * receptacles are returned unwrapped.
     */
    public static List<Receptacle> findReceptacleSourceOfLink(JunctionContainer junctionContainer)
    {
        final List<Receptacle> sources = new ArrayList<Receptacle>();

        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
                if (junctionContainer.isTerminator() && !junctionContainer.isInput() && (junctionContainer instanceof Receptacle))
                    sources.add((Receptacle)junctionContainer);
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                return false;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        return sources;
    }

    /**
     * Unlike the finder above, this walk steps through multiblocks, so sources on the far side of
     * a multiblock are reached as well.
     */
    public static List<Receptacle> findNonMultiblockReceptacleSourceOfLink(JunctionContainer startingContainer)
    {
        final List<Receptacle> sources = new ArrayList<Receptacle>();

        ConnectionWalker.walkLinkConnection(null, startingContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
                // Only non-input terminators that are Receptacles are collected.
                // Like the other finders, this one has an instanceof guard.
                if (junctionContainer.isTerminator() && !junctionContainer.isInput() && (junctionContainer instanceof Receptacle) && junctionContainer.getClass() != MultiblockIOPointReceptacle.class && junctionContainer.getClass() != MultiblockReceptacle.class )
                    sources.add((Receptacle)junctionContainer);
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                // Stepping through multiblocks lets the walk reach the receptacles beyond them,
                // while the filter above drops the multiblock's own receptacles.
                return true;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        return sources;
    }

    /**
     * Mirror of findReceptacleSourceOfLink: it keeps input terminators, which are the receptacles
     * the link feeds.
     */
    public static List<Receptacle> findReceptacleDestinationOfLink(JunctionContainer junctionContainer)
    {
        final List<Receptacle> sources = new ArrayList<Receptacle>();

        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
                if (junctionContainer.isTerminator() && junctionContainer.isInput() && (junctionContainer instanceof Receptacle))
                    sources.add((Receptacle)junctionContainer);
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                return false;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        return sources;
    }

    /**
     * Looks only at the label's equivalent labels, with no connection walk, and keeps those marked
     * as input.
     */
    public List<Result> findLabelSourcesOfLabel(Label label)
    {
        List<Result> sources = new ArrayList<Result>();

        for (Label otherLabel : label.getEquivalentLabels())
            if (otherLabel.isInput())
                sources.add(new LinkResult(otherLabel));

        return sources;
    }

    /**
     * A null label gives an empty list; otherwise every equivalent label is wrapped and the list
     * is sorted before it is returned.
     */
    public List<LabelResult> findLabelUsages(Label label)
    {
        List<LabelResult> sources = new ArrayList<LabelResult>();
        if (label!=null)
        {
            for (Label otherLabel : label.getEquivalentLabels())
                sources.add(new LabelResult(otherLabel));
        }
        // now sort them.
        sortLabelResults(sources);
        return sources;
    }

	/**
	 * Sorts the list in place, so callers that pass their own list see it reordered.
	 */
	public void sortLabelResults(List<LabelResult> list) {
		Collections.sort(list, new Comparator<LabelResult>() 
		{
		    public int compare(LabelResult lr1, LabelResult lr2)
		    {

		    	// Input labels come before non-input labels whatever their position.
		    	if (lr1.getLabel().isInput() != lr2.getLabel().isInput())
		    	{
		    		if (lr1.getLabel().isInput())
		    			return -1;

		    		if (lr2.getLabel().isInput())
		    			return 1;
		    	}
		    	
		    	// Within the same input group, labels run top to bottom by y; for example y 40
		    	// comes before y 90, and equal y values keep their previous order because
		    	// Collections.sort is stable.
		    	int y1 = lr1.getLabel().getLocation().y;
		    	int y2 = lr2.getLabel().getLocation().y;

		    	if (y1 < y2)
		    		return -1;
		    	else if (y1 > y2)
		    		return 1;
		    	else
		    		return 0;
		    	
		    }
		});
	}

    /**
     * Returns every container the walk visits, terminators and intermediate junctions alike; a
     * null start returns an empty list without walking.
     */
    public List<Result> findConnections(JunctionContainer junctionContainer)
    {
        final List<Result> sources = new ArrayList<Result>();

        if (junctionContainer == null)
            return sources;

        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
                Result result;
                if (junctionContainer instanceof Receptacle)
                    result = new ReceptacleResult((Receptacle) junctionContainer);
                else
                    result = new LinkResult(junctionContainer);
                sources.add(result);
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                return false;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        return sources;
    }

    /**
     * Walks through multiblocks and returns the first non-input Label in the order the walk visits
     * them, or null when none is found; any further matches are ignored.
     */
    public static Label findSingleLabelSource(JunctionContainer startingContainer)
    {
        final List<Label> sources = new ArrayList<Label>();

        ConnectionWalker.walkLinkConnection(null, startingContainer, new ConnectionWalker.ConnectionInteraction()
        {
            public void startNewConnection()
            {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
            {
	            if ((junctionContainer instanceof Label) && !junctionContainer.isInput())
		            sources.add((Label)junctionContainer);
            }

            public void completedWalkingConnections()
            {
            }

            public boolean stepThroughMultiblocks()
            {
                return true;
            }

            public boolean keepWalking()
            {
                return true;
            }
        });

        if (sources.isEmpty())
            return null;
        else
            return sources.get(0);
    }

}
