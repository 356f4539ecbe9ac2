package com.callazo.green.common.pageconversions.graphics.jdom;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Naming of the source (input) elements of a page: the "extended" name of an element is its local
 * name, prefixed with "gql:" or "jsp:" when it lies in one of those namespaces (e.g. "table",
 * "gql:charstr"). Rule lists and styles are keyed by it.
 */
public class InputElementUtilities {
	/** The namespace of the GQL control tags in the JSP pages. */
	public static final Namespace GQL = Namespace.getNamespace("gql", "http://www.product.example/jsp/gql");
	/** The namespace of the JSP tags. */
	public static final Namespace JSP = Namespace.getNamespace("jsp", "http://java.sun.com/JSP/Page");

	/**
	 * @param prefix "gql", "jsp", or null/empty for no namespace
	 * @return the namespace of the prefix; an unknown prefix gives no namespace
	 */
	public static Namespace getNamespace(String prefix) {
		// Null means no namespace.
		if (prefix == null) {
			return Namespace.NO_NAMESPACE;
		}
		// The prefix is trimmed, so " gql " still gives GQL. Case matters, so "GQL" gives no
		// namespace.
		prefix = prefix.trim();
		if (GQL.getPrefix().equals(prefix)) {
			return GQL;
		} else if (JSP.getPrefix().equals(prefix)) {
			return JSP;
		}
		return Namespace.NO_NAMESPACE;
	}

	public static String getExtendedElementName(Element element) {
		return getExtendedElementName(element.getNamespace(), element.getName());
	}

	/**
	 * The namespace is identified by its URI, so elements keep their extended name whatever prefix
	 * the page declared for it.
	 */
	public static String getExtendedElementName(Namespace namespace, String name) {
		// A null namespace, or one with an empty URI, gives the bare local name.
		if (namespace == null || namespace.getURI().length() == 0) {
			return name;
		}
		String prefix;
		// A page that binds the GQL URI to prefix "g" still yields "gql:charstr".
		if (GQL.getURI().equals(namespace.getURI())) {
			prefix = GQL.getPrefix();
		} else if (JSP.getURI().equals(namespace.getURI())) {
			prefix = JSP.getPrefix();
		} else {
			// Any other namespace keeps the page's own prefix. An empty prefix leaves the bare
			// name.
			prefix = namespace.getPrefix();
		}
		return prefix.length() == 0 ? name : prefix + ":" + name;
	}
}
