package com.callazo.addonsupport.logicbuilder.impl.selection;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItem;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Label;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.connectors.Wire;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.figure.Figure;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.selection.Selection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link Selection}
 *
 */
public class SelectionImpl implements Selection
{
	private List<Microblock> microblocks;
	private List<Figure> figures;
	private List<Label> labels;
	private List<Wire> wires;


	/**
	 * Construct an empty selection
	 */
	public SelectionImpl()
	{
		this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}


	/**
	 * Construct a selection from a list of {@link Microblock}s, {@link Figure}s, {@link Label}s, and {@link Wire}s
	 *
	 * @param microblocks list of microblocks to add to the selection
	 * @param figures     list of figures to add to the selection
	 * @param labels      list of labels to add to the selection
	 * @param wires       list of wires to add to the selection
	 */
	public SelectionImpl(@NotNull List<Microblock> microblocks, @NotNull List<Figure> figures, @NotNull List<Label> labels, @NotNull List<Wire> wires)
	{
		// The lists are stored as given, not copied, so later changes to them by the caller show
		// through the getters.
		this.microblocks = microblocks;
		this.figures = figures;
		this.labels = labels;
		this.wires = wires;
	}


	@Override
	@NotNull
	public List<Microblock> getMicroblocks()
	{
		return microblocks;
	}


	@Override
	@NotNull
	public List<Figure> getFigures()
	{
		return figures;
	}


	@Override
	@NotNull
	public List<Label> getLabels()
	{
		return labels;
	}


	@Override
	@NotNull
	public List<Wire> getWires()
	{
		return wires;
	}


	@Override
	@NotNull
	public List<LogicItem> getAllLogicItems()
	{
		// New list on each call, in the order microblocks, figures, labels, wires; changing it
		// does not affect the selection.
		List<LogicItem> allLogicItems = new ArrayList<>();
		allLogicItems.addAll(microblocks);
		allLogicItems.addAll(figures);
		allLogicItems.addAll(labels);
		allLogicItems.addAll(wires);
		return allLogicItems;
	}


	@Override
	public boolean isEmpty()
	{
		return microblocks.isEmpty() && figures.isEmpty() && labels.isEmpty() && wires.isEmpty();
	}


	@Override
	public boolean equals(Object that)
	{
		// Equality and hash compare all four lists field by field, so two selections with the same
		// items in a different order are not equal.
		return EqualsBuilder.reflectionEquals(this, that);
	}


	@Override
	public int hashCode()
	{
		return HashCodeBuilder.reflectionHashCode(this);
	}


	@Override
	public String toString()
	{
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
