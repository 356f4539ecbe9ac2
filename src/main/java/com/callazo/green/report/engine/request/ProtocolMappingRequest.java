/*
 * Reports protocol-mapping rows for locations of node type 72, evaluating selected values against
 * that object's mapping for one protocol. init reads the protocol name from the trimmed "protocol"
 * child. parseSelectElement turns each "field" child into one of three fixed fields or a VARIANT
 * field backed by MyValueDelegate, then removes it before the superclass parses what is left.
 * doOutput fills the three fixed fields from a MappedBacnetObject and calls testAndOutput with the
 * mapped node as target object. The delegates cast the object they receive to CoreNode.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MappedBacnetObject;
import com.callazo.green.report.engine.ComDelegate;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.ValueDelegate;
import com.callazo.green.report.engine.VariantField;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

public class ProtocolMappingRequest extends Request
{
	private String				protocol;
	private Field isEnabled =			createField("is-enabled", 		BOOLEAN, EvaluationCost.MEDIUM, null, null);
	private Field isReadOnly =			createField("is-read-only",		BOOLEAN, EvaluationCost.MEDIUM, null, null);
	private Field eqDisplayName = 		createField("eq-display-name",	STRING, EvaluationCost.MEDIUM, null, null);

	@Override
	protected void init(Element elem) throws MalformedQueryException
	{
		super.init(elem);
		Element myProtocol = elem.getChild("protocol");
		protocol = myProtocol.getTextTrim();
	}

	protected void parseSelectElement(Element selectClause) throws MalformedQueryException
	{
		List fieldElems = selectClause.getChildren("field");
		for(Iterator it = fieldElems.iterator(); it.hasNext();)
		{
			Element selectElem = (Element) it.next();
			String expr = selectElem.getTextTrim();
			// Unrecognised names are taken as expressions, evaluated later against the mapped node
			// through a delegate. The same field goes into both the output list and the comm-field
			// list.
			if (expr.equals("eq-display-name"))
				outputItems.add(eqDisplayName);

			else if (expr.equals("is-enabled"))
				outputItems.add(isEnabled);

			else if (expr.equals("is-read-only"))
				outputItems.add(isReadOnly);

			else
			{
				MyValueDelegate commValueDelegate = new MyValueDelegate(expr);
				Field field = createField(expr, VARIANT, EvaluationCost.MEDIUM, commValueDelegate, commValueDelegate);
				outputItems.add(field);
				outputCommFields.add(field);
			}
			// The element is taken out of the select clause so super.parseSelectElement only sees
			// the remaining children.
			it.remove();
			selectElem.detach();
		}
		super.parseSelectElement(selectClause);
	}

	public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception
	{
		// Other node types produce no row.
		if (location.getNodeType() == 72)
		{
			MappedBacnetObject mappedBobj = new MappedBacnetObject(location);
			isEnabled.setValue(mappedBobj.isEnabled());
			isReadOnly.setValue(mappedBobj.isReadOnly());
			eqDisplayName.setValue(mappedBobj.getEquipmentDisplayName());

			CoreNode mappedNode = mappedBobj.getMappingForProtocol(protocol);
			testAndOutput(context, "protocol-mapping", location, mappedNode);
		}
	}

	private class MyValueDelegate implements ValueDelegate, ComDelegate
	{
		private String expression;
		private CJException commError = null;

		public MyValueDelegate(String expr)
		{
			this.expression = expr;
		}

		/**
		 * Evaluates the stored expression relative to the mapped node. It returns the raw value
		 * string for node type 401 and the display string otherwise, paired with the node type.
		 */
		public Object fetchData(Object obj) throws Exception
		{
			CoreNode mappedNode = (CoreNode) obj;
			CoreNode node = mappedNode.evalToNode(expression);
			String valueString = node.getNodeType() == 401 ? node.getValueString() : node.getDisplayValueString();
			return new VariantField.Result(valueString, node.getNodeType());
		}

		/**
		 * Only uploaded nodes are refreshed. A CJException is kept for getComError instead of
		 * being thrown, and this class never clears it.
		 */
		public void makeFresh(Object obj) throws Exception
		{
			CoreNode mappedNode = (CoreNode) obj;
			CoreNode node = mappedNode.evalToNode(expression);
			if (node.getIsUploaded())
				try
				{
					node.makeFresh(0);
				}
				catch (CJException e)
				{
					commError = e;
				}
		}

		public CJException getComError() throws Exception
		{
			return commError;
		}
	}
}
