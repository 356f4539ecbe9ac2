package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
Use this interface when visiting logic items in a logic list.
example:

<pre>
	public Object compute(Evaluator team)
	{
		logicList.visitElements(
						   LogicListVisitor.ALL,
						   new LogicListVisitor()
		{
			public void visitingMicroblock(Microblock microblock)
			{
				microblock.compute(team);
			}

			public void visitingWire(Wire wire)
			{
				wire.compute(team);
			}

			public void visitingLabel(Label label)
			{
				label.compute(team);
			}
		});
		return null;
	}
</pre>
*/
public interface LogicListVisitor
{
	/**
	 * Flags passed to visitElements; they can be combined with bitwise OR.
	 */
	public static final int MICROBLOCKS = 1;
	public static final int LABELS = 2;
	public static final int WIRES  = 4;
	public static final int FIGURES = 8;
	
	/**
	 * ALL is 15 and covers every kind. LOGIC is 7 and leaves out figures.
	 */
	public static final int ALL = MICROBLOCKS | LABELS | WIRES | FIGURES;
	public static final int LOGIC = MICROBLOCKS | LABELS | WIRES;

	public void visitingMicroblock( Microblock microblock );
	public void visitingWire( Wire wire );
	public void visitingLabel( Label label );
	public void visitingFigure( Figure figure );
}
