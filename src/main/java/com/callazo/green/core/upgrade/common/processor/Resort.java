/*
 * Renumbers a parent's children with sort values 0 to n-1, keeping their current sorted order, and
 * can first move one named child ("node") directly before or after another named child. The
 * constructor rejects "before" and "after" given together, and rejects either one given without
 * "node".
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

import org.jdom.Element;

/**
 * Installable processor that changes the sort order of the children of a node.
 */
@SuppressWarnings({"unchecked"})
public class Resort implements Processor {
	private String nodeRefName;    // used when resorting (resort will not use valuators)
    private String beforeOrAfterRefName;
    // True only when "before" was given; when neither is given, it stays false and
    // beforeOrAfterRefName is null.
    private boolean before;

    public Resort(Element sourceElem) {
        nodeRefName = sourceElem.getAttributeValue( "node" );

        String beforeNodeRefName = sourceElem.getAttributeValue( "before" );
		String afterNodeRefName = sourceElem.getAttributeValue( "after" );

		if (beforeNodeRefName != null && afterNodeRefName != null)
			throw new UpgradeFailedException( "Cannot specify both  \"before\" and  \"after\" in  \"resort\"." );
		if (beforeNodeRefName != null && nodeRefName == null)
			throw new UpgradeFailedException( "Cannot specify \"before\" without specifying \"node\" in \"resort\"." );
		if (afterNodeRefName != null && nodeRefName == null)
			throw new UpgradeFailedException( "Cannot specify \"after\" without specifying \"node\" in \"resort\"." );

		if (beforeNodeRefName != null) {
			before = true;
			beforeOrAfterRefName = beforeNodeRefName;
		} else {
			before = false;
			beforeOrAfterRefName = afterNodeRefName;
		}
	}


    public void execute(CoreNode parent)	{
		// A null anchor name means no move, even if "node" was set.
		if (beforeOrAfterRefName != null)	{
			CoreNode node = null;
  			CoreNode beforeOrAfterNode = null;
  			try {
				node = parent.getChild( nodeRefName );
				beforeOrAfterNode = parent.getChild( beforeOrAfterRefName );
			} catch (CoreNotFoundException e) {
				throw new UpgradeFailedException( "Error getting Node", e );
			}				
			// Example: sorted children A, B, C, with node C placed before B. Removing C leaves A,
			// B; B is found at index 1, so C is inserted there, giving A, C, B with sorts 0, 1, 2.
			// With "after" B, C goes to index 2 instead.
			List children = parent.getSortedChildren();
			children.remove( node );
			for (int i=0; i < children.size(); i++)	{
				CoreNode aChild = (CoreNode)children.get( i );
				if (aChild == beforeOrAfterNode) {
					// found either before or after node
					if (before)
						children.add( i, node );
					else
						children.add( i+1, node );
					// Breaking after the insert stops the loop from reaching the inserted node or
					// the shifted anchor again.
					break;
				}
			}

			assignNewSort( children );
		}
		else	{
			// if nothing is specified (no before or after), then resort the full set
			assignNewSort( parent.getSortedChildren() );
		}
	}


	private void assignNewSort( List nodes)	{
		for (int i=0; i<nodes.size(); i++)	{
			CoreNode node = (CoreNode)nodes.get( i );
            node.setSort( i );
		}
	}
}
