/*
 * Collects named expression sets from the select clause and, on output, writes one deferred
 * "gql-expression" item holding at most one "eval" value per set. parseSelectElement builds each
 * ExpressionSet from an "expression-set" element, keeping its name and the trimmed text of each
 * "expression" child in order. doOutput asks the context for a deferred item, lets every set write
 * into it, then closes it. Only a close that returns true counts toward the request's record
 * limit.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.MalformedQueryException;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.OutputItem;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.xml.sax.SAXException;

@SuppressWarnings({"ForLoopReplaceableByForEach", "WeakerAccess"})
public class GqlExpressionRequest extends Request
{
	private List exprSets = new ArrayList();

	protected void parseSelectElement(Element selectClause) throws MalformedQueryException
	{
		Iterator it = selectClause.getChildren("expression-set").iterator();

		while (it.hasNext())
		{
			Element selectElem = (Element) it.next();
			ExpressionSet set = new ExpressionSet();

			set.init(selectElem);
			exprSets.add(set);
		}
	}

	public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
	{
		// A null result means the context is not taking this item, so no set is evaluated and
		// nothing is counted.
		Context.DeferredWriteData deferred = context.writeDeferredItem(location, "gql-expression", null);
		if (deferred != null)
		{
			Iterator it = exprSets.iterator();

			while (it.hasNext())
			{
				ExpressionSet exprSet = (ExpressionSet) it.next();

				exprSet.output(context, location, targetObject);
			}
			// The && keeps the counter from moving unless the deferred item was actually closed;
			// with maxcount 3, the third counted item throws.
			if (context.endDeferredItem(deferred) && ++recordCount == maxcount)
				throw new MaxCountExceededException();
		}
	}

	private static class ExpressionSet implements OutputItem
	{
		private String name;
		private List exprs = new ArrayList();

		protected void init(Element elem) throws MalformedQueryException
		{
			name = elem.getAttributeValue("name");

			for (Iterator it2 = elem.getChildren("expression").iterator(); it2.hasNext();)
			{
				Element exprElem = (Element) it2.next();

				exprs.add(exprElem.getTextTrim());
			}
		}

		/**
		 * Tries expressions in order and stops at the first one that produces output, so each set
		 * writes at most one value. An expression is skipped if it matches no objects, its node
		 * lacks view privilege, or it evaluates to null. A CJException ends the loop after writing
		 * an error item under the set's name. If every expression is skipped, the set writes
		 * nothing.
		 */
		public void output(Context context, CoreNode location, Object targetObject) throws SAXException
		{
			for (Iterator it = exprs.iterator(); it.hasNext();)
			{
				String gql = (String) it.next();

				try {
					CoreNode.ExpInfo info = location.evalToExpInfo(gql);

					if (!info.node.hasViewPriv()) continue;
					boolean isUploadable = info.node.getIsUploaded();

					// Uploaded nodes switch the session to field data before evaluation, and eval
					// is told the value is uploaded.
					if (isUploadable)
						location.getSession().useFieldDataSession();
					String val = CoreNode.eval(info, isUploadable, false);

					if (val == null) continue;
					context.writeSimpleItem("eval", name, val);
				}
				catch (CoreExpressionException e) {
					continue; // no objects qualifying for this expression
				}
				catch (CJException e) {
					context.writeSimpleItem("eval", name, 0, e);
				}
				break;
			}
		}
	}
}
