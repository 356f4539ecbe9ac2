/*
 * Base for traits whose state lives in a JDOM element: the id, the description and the other
 * properties are attributes on properties, so a subclass must set properties before most methods
 * are called. It offers two equality helpers, one comparing attributes one by one and one
 * comparing serialized XML, and both ignore the id. compareTo orders traits by description. Search
 * walks the property names listed in traitSearchArguments and reports matches through the
 * SearchInteraction. buildElement turns an XML string into a detached root element in the
 * serializer's namespace.
 */
package com.callazo.green.builder.foundation.entities.traits;

import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public abstract class TraitAbstract implements Trait {

	protected TraitSearchArguments traitSearchArguments;
	protected Element properties = null;
	protected VersionHelper version;

	public TraitAbstract() {
    }

	@Override
    public Element getProperties() {
		return properties;
	}

	@Override
    public VersionHelper getVersion() {
		return version;
	}

	@Override
	public String getDescription() {
		// Returns null when the attribute is absent, so toString can return null as well.
		return getProperties().getAttributeValue("description");
	}

	@Override
    public String toString() {
		return getDescription();
	}

	@Override
    public void setDescription(String description) {
		getProperties().setAttribute("description", description);
	}

	/**
	 * Returns null if parsing fails; the exception is printed and not rethrown. The string is
	 * turned into bytes with the platform default charset.
	 */
	public static Element buildElement(String xml) {

		Element builtElement = null;
		SAXBuilder builder = new SAXBuilder();
		// external entities are never resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes())) {

			Document document = builder.build(inputStream);

			Element root = document.getRootElement();
			// The namespace is set on the root element only; detaching it lets the element be
			// added to another document, which JDOM refuses for an element that still has a
			// parent.
			root.setNamespace(CJVSerializer.XMLNS);
			builtElement = (Element) root.detach();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return builtElement;
	}

    /**
     * True when the argument is a Trait whose runtime class extends TraitAbstract, every non-id
     * attribute here has an equal trimmed value there, and the other's remaining non-id attributes
     * are all blank. Example: {id=a, color=" red"} against {id=b, color="red", font=""} is true;
     * with font="bold" it is false.
     */
    public boolean attributesEqual(Object isItEqual) {
		boolean isequal = false;
        if (isItEqual instanceof Trait) {
            isequal = true;

            TraitAbstract isItEqualReferenceTrait = (TraitAbstract) isItEqual;

            Attribute isItEqualAttribute = null;
            List attributes = properties.getAttributes();
            // A copy of the other trait's attributes, so removing each matched one leaves only
            // those this trait lacks for the second loop.
            List isItEqualAttributes = new ArrayList(isItEqualReferenceTrait.properties.getAttributes());
            for (int index = 0; index < attributes.size() && isequal; index++) {
                Attribute attribute = (Attribute) attributes.get(index);

                String attributeName = attribute.getName();

                if (!attributeName.equals("id")) {
                    isItEqualAttribute = isItEqualReferenceTrait.properties.getAttribute(attributeName);
                    if (isItEqualAttribute != null) {
                        if (!attribute.getValue().trim().equals(isItEqualAttribute.getValue().trim())) {
                            isequal = false;
                        }
                    } else {
                        isequal = false;
                    }
				}
				isItEqualAttributes.remove(isItEqualAttribute);
			}

			// An empty or whitespace-only attribute counts as absent; any other leftover non-id
			// value makes the traits unequal.
			for (int index = 0; index < isItEqualAttributes.size() && isequal; index++) {
				isItEqualAttribute = (Attribute) isItEqualAttributes.get(index);

				if (!isItEqualAttribute.getName().equals("id")) {
					String isItEqualAttributeValue = isItEqualAttribute.getValue().trim();
                    if (isItEqualAttributeValue.length() > 0) {
                        isequal = false;
                    }
                }
			}
		}
		return isequal;
	}

    /**
     * Compares the whole element trees, children included, through their serialized strings. The
     * id is removed both unqualified and in the serializer namespace, and this is done on clones
     * so that both traits keep their ids.
     */
    public boolean branchStructureEqual(Object isItEqual) {
		Element thisPropertiesElement = (Element) properties.clone();
		Element isItEqualPropertiesElement = (Element) ((TraitAbstract) isItEqual).getProperties().clone();

		thisPropertiesElement.removeAttribute("id", CJVSerializer.XMLNS);
		thisPropertiesElement.removeAttribute("id");
		isItEqualPropertiesElement.removeAttribute("id", CJVSerializer.XMLNS);
		isItEqualPropertiesElement.removeAttribute("id");

		XMLOutputter2 outputter = new XMLOutputter2();
		String thisProperties = outputter.outputString(thisPropertiesElement);
		String isItEqualProperties = outputter.outputString(isItEqualPropertiesElement);

		return thisProperties.equals(isItEqualProperties);
	}

	@Override
    public String getPropertyValue(String key) {
		return properties.getAttributeValue(key);
	}

	@Override
    public String getId() {
		return getPropertyValue("id");
	}

	@Override
    public void setId(String value) {
		setPropertyValue("id", value);
	}

	@Override
    public void setPropertyValue(String key, String value) {
		properties.setAttribute(key, value);
	}

	/**
	 * A null description sorts after everything; two null descriptions compare equal.
	 */
	@Override
    public int compareTo(Object compareTo) {

		// Otherwise descriptions compare with String.compareTo, which is case-sensitive, so "B"
		// sorts before "a".
		String otherDescription = ((Trait) compareTo).getDescription();
		if (this.getDescription() != null)
			return otherDescription != null ? this.getDescription().compareTo(otherDescription) : -1;
		else
			return otherDescription != null ? 1 : 0;
	}

	@Override
    public void search(View view, String findWhat, boolean caseSensitive, SearchInteraction searchInteraction) {
		if (!caseSensitive) {
			findWhat = findWhat.toLowerCase();
		}

		List<Control> entities = null;

		for (int index = 0; index < traitSearchArguments.getSearchableProperties().length && !searchInteraction.hasCanceled(); index++) {
			String searchableProperty = traitSearchArguments.getSearchableProperties()[index];

			String value = getPropertyValue(searchableProperty);
			if (isAMatch(findWhat, caseSensitive, value)) {
				if (entities == null) {
					entities = getEntitiesUsingTrait(view);
					// If no control uses the trait, nothing is reported, and later matching
					// properties report nothing either because entities is already set.
					if (!entities.isEmpty()) {
						searchInteraction.foundAMatch(new TraitSearchResult("", entities, this, traitSearchArguments.getDisplayNamesResourceKeys()[index], searchableProperty, value), true);
					}
				}
			}
		}
	}

	/**
	 * Scans every control in the view and keeps those whose hasTraitForSearch accepts this trait.
	 */
	private List<Control> getEntitiesUsingTrait(View view) {
		List<Control> entities = new ArrayList<>();
        for (Iterator iterator = view.getControls().iterator(); iterator.hasNext(); ) {
            Control entity = (Control) iterator.next();
            if (entity.hasTraitForSearch(this)) {
                entities.add(entity);
            }
        }
		return entities;
	}

	@Override
    public void searchNonEntityTrait(String forWhat, boolean caseSensitive, SearchInteraction searchInteraction, String searchResultPrefix) {

		if (!caseSensitive) {
			forWhat = forWhat.toLowerCase();
		}

		List entities = null;

		for (int index = 0; index < traitSearchArguments.getSearchableProperties().length && !searchInteraction.hasCanceled(); index++) {
			String searchableProperty = traitSearchArguments.getSearchableProperties()[index];

			String value = getPropertyValue(searchableProperty);
			if (isAMatch(forWhat, caseSensitive, value)) {
				SearchResult result = new TraitSearchResult(searchResultPrefix + " ", Collections.emptyList(), this, traitSearchArguments.getDisplayNamesResourceKeys()[index], searchableProperty, value);
				searchInteraction.foundAMatch(result, true);
			}
		}
	}

	/**
	 * This is a plain substring test. A missing property never matches, while an empty query
	 * matches any value that is present.
	 */
	private boolean isAMatch(String forWhat, boolean caseSensitive, String textToSearch) {
		if (textToSearch == null) {
            return false;
        }

		if (!caseSensitive) {
            textToSearch = textToSearch.toLowerCase();
        }
		return textToSearch.contains(forWhat);
	}

	/**
	 * The two arrays are read in parallel: the display key at index i labels the property at index
	 * i, so displayNamesResourceKeys must be at least as long as searchableProperties.
	 */
	protected class TraitSearchArguments {
		private Class traitClass;
		private String[] searchableProperties;
		private String[] displayNamesResourceKeys;

		public TraitSearchArguments(Class traitClass, String[] searchableProperties, String[] displayNamesResourceKeys) {
			this.traitClass = traitClass;
			this.searchableProperties = searchableProperties;
			this.displayNamesResourceKeys = displayNamesResourceKeys;
		}

		public Class getTraitClass() {
			return traitClass;
		}

		public String[] getSearchableProperties() {
			return searchableProperties;
		}

		public String[] getDisplayNamesResourceKeys() {
			return displayNamesResourceKeys;
		}
	}

}
