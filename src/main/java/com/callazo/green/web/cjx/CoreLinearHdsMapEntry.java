/*
 * Map entry that ties a CJX dataset node to the Core side. It holds the primitive association used
 * to read and write the value, the Core node it maps to, and its template. AirflowDatasource uses
 * the association to write cells and the node to open a session.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.xml.Templatable;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;

public class CoreLinearHdsMapEntry extends LinearHdsMapEntry  {
	private PrimitiveAssociation cjxValueToCoreAssociation = null;
	private CoreNode mappedCoreNode = null;
	private Templatable template;

	/**
	 * All three values are stored as given, without checks; the getters return them unchanged.
	 */
	public CoreLinearHdsMapEntry(LinearMapEntryId mapEntryId, PrimitiveAssociation cjxValueToCoreAssociation, CoreNode mappedCoreNode,Templatable template) {
		super(mapEntryId);
		this.cjxValueToCoreAssociation = cjxValueToCoreAssociation;
		this.mappedCoreNode = mappedCoreNode;
		this.template = template;
	}

	public PrimitiveAssociation getCjxValueToCoreAssociation() {
		return cjxValueToCoreAssociation;
	}

	public CoreNode getMappedCoreNode() {
		return mappedCoreNode;
	}

	public Templatable getTemplate() {
		return template;
	}
}
