/*
 * Orders point nodes for sorting and defines the attribute path names the ordering uses. A
 * comparison tries the com_enabled children first, then a microblock comparison, then the
 * attribute rule groups, then the display names, and it only moves on to the next step when the
 * current one ties. Instances are cached in a static map keyed by their attribute group list, and
 * callers receive clones of the cached instance. Comparators for child values are also cached
 * statically, one per data type, so every collator shares them.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DataType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sorts point nodes by the following rules, in order:
 * 
 * 	<ul>
 * 		<li>The com_enabled children of both nodes, if present</li>
 *		<li>The microblock comparison of both nodes</li>
 *		<li>The attribute rule groups specified by the caller (or the default groups)</li>
 *		<li>Finally the display names of the nodes</li>
 *	</ul>
 */
public class PointCollator implements Comparator, Cloneable {
	private static final String OPEN_  = "open/";
	private static final String CLOSE_ = "close/";
	private static final String INPUT_  = "input/";
	private static final String OUTPUT_  = "output/";
	
	public static final String EXPANDER_NUMBER = "Expander_Number";
	public static final String INPUT_NUMBER = "Input_Number";
	public static final String OUTPUT_NUMBER = "Output_Number";
	public static final String COM_ENABLED = "com_enabled";
	
	public static final String INPUT_EXPANDER_NUMBER = INPUT_+EXPANDER_NUMBER;
	public static final String INPUT_INPUT_NUMBER = INPUT_+INPUT_NUMBER;
	public static final String OUTPUT_EXPANDER_NUMBER = OUTPUT_+EXPANDER_NUMBER;
	public static final String OUTPUT_OUTPUT_NUMBER = OUTPUT_+OUTPUT_NUMBER;
	public static final String OPEN_EXPANDER_NUMBER = OPEN_+OUTPUT_NUMBER;
	public static final String OPEN_OUTPUT_NUMBER = OPEN_+OUTPUT_NUMBER;
	public static final String CLOSE_EXPANDER_NUMBER = CLOSE_+OUTPUT_NUMBER;
	public static final String CLOSE_OUTPUT_NUMBER = CLOSE_+OUTPUT_NUMBER;
	
	/**
	 * Default group list, shared by every instance built without explicit groups and also used as
	 * their cache key, so it must never be modified after this static block.
	 */
	private static List DEFAULT_RULE_GROUPS = new ArrayList(4);
	static {
		DEFAULT_RULE_GROUPS.add(new String[] { EXPANDER_NUMBER, INPUT_NUMBER, OUTPUT_NUMBER });
		DEFAULT_RULE_GROUPS.add(new String[] {INPUT_EXPANDER_NUMBER, INPUT_INPUT_NUMBER, OUTPUT_EXPANDER_NUMBER, OUTPUT_OUTPUT_NUMBER});
		DEFAULT_RULE_GROUPS.add(new String[] { OPEN_OUTPUT_NUMBER, OPEN_OUTPUT_NUMBER }); 
		DEFAULT_RULE_GROUPS.add(new String[] { CLOSE_OUTPUT_NUMBER, CLOSE_OUTPUT_NUMBER });
	}
	
	private Comparator<String> systemLangComparator = null;
	// PointCollator Map 
	private static HashMap cache = new HashMap();
	// The ruleGroups associated with a point collator are always immutable
	// therefore we can cache the Comparators for each unique base type
	private static final HashMap<Short, Comparator> dataTypeComparatorCache = new HashMap<Short, Comparator>();
	
	/**
	 * Each element is either a single attribute name or an array of names; the first name of an
	 * array decides whether the group applies to the first node being compared.
	 */
	private List attributeGroups;
	private MicroblockComparator mbComparator = null;
	/**
	 * When false, only the first group that applies is consulted; when true, groups keep being
	 * consulted until one gives a nonzero result.
	 */
	private boolean ruleGroupsAnded = false;

	protected PointCollator() {
		this(false, DEFAULT_RULE_GROUPS);
	}
	
	protected PointCollator(boolean anded, List attributeGroups) {
		this.attributeGroups = attributeGroups;
		ruleGroupsAnded = anded;
		mbComparator=new MicroblockComparator(false);
		// The display-name comparator is built for the system locale at construction, so a locale
		// change later does not affect existing instances or their clones.
		systemLangComparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());
	}
	
	public static PointCollator getInstance(){
		return getInstance(false, DEFAULT_RULE_GROUPS);
	}
	
	/**
	 * The cache lookup uses List equality, so two separately built lists with the same contents
	 * share one cached instance. The anded value stored in the cached instance comes from
	 * whichever caller created it, which is why the clone's flag is always overwritten before it
	 * is returned.
	 */
	public static PointCollator getInstance(boolean anded, List attributeGroups){
		PointCollator result = null;
		PointCollator pColl = null;
		// Instances are cached based on the attributeGroups of interest.
		// The ruleGroupsAnded property is set on the returned clone,
		// so it does not affect the cached instance.
		synchronized (cache) {
			pColl = (PointCollator)cache.get(attributeGroups);
			if (pColl == null) {
				pColl = new PointCollator(anded, attributeGroups);
				cache.put(attributeGroups, pColl);
			}
		}			
		// The clone is shallow: it shares the group list and both comparators with the cached
		// instance, so changing its anded flag is isolated but changing the list would affect
		// every collator built from it.
		result = (PointCollator)pColl.clone();
		result.setRuleGroupsAnded(anded);
		return result;
	}

	/**
	 * hashCode and equals look only at the attribute groups, so two collators that differ only in
	 * the anded flag count as equal.
	 */
	public int hashCode() {
		return getAttributeGroups().hashCode();
	}

	public int compare(Object o1, Object o2) {
		try{
			CoreNode cn1 = (CoreNode) o1;
			CoreNode cn2 = (CoreNode) o2;
			int result = compareComEnabled(cn1, cn2);
			if (result == 0) result = mbComparator.compare(cn1, cn2);
			if (result == 0) {
				int i, matchedRuleGroups = 0;
				boolean needToContinue = true;
				// The loop stops as soon as a group decides the order, the groups run out, or the
				// non-anded rule says one matched group is enough.
				for (Iterator it = attributeGroups.iterator(); result == 0 && it.hasNext() && needToContinue;) {
					Object nextAttGroup = it.next();
					// A bare String is wrapped into a one-element array so it is handled exactly
					// like an array group; elements of any other type fall through both checks and
					// are ignored.
					if (nextAttGroup.getClass() == String.class) {
						nextAttGroup = new String[] {(String)nextAttGroup};
					}
					if (nextAttGroup.getClass() == String[].class) {
						String [] attGroup = (String[])nextAttGroup;
						// The continue also skips the needToContinue update below, so groups that
						// do not apply are never counted as matched.
						if (! cn1.hasChild(attGroup[0])) continue; // not part of the same group
						matchedRuleGroups++;
						String nodeAttribute = null;
						for (i=0; result == 0 && i < attGroup.length;i++) {
							nodeAttribute = attGroup[i];
							// An attribute is compared only when both nodes have it; if only one
							// has it, the next attribute in the group is tried.
							if (cn1.hasChild(nodeAttribute) && cn2.hasChild(nodeAttribute)) { 
								// Retrieve the named children from each node
								CoreNode comp1 = cn1.getExpectedChild(nodeAttribute);
								CoreNode comp2 = cn2.getExpectedChild(nodeAttribute);
								Comparator comparator = getComparator(comp1.getNodeType());
								result = comparator.compare(comp1, comp2);
							}
						}
					}
					// Example with defaults and anded false: if cn1 lacks Expander_Number, the
					// first group is skipped; if cn1 has input/Expander_Number, the second group
					// matches, matchedRuleGroups becomes 1 and the loop stops even on a tie,
					// falling through to display names.
					needToContinue = (ruleGroupsAnded ? true : (matchedRuleGroups < 1));
				}
				if (result == 0) result = systemLangComparator.compare(cn1.getDisplayName(), cn2.getDisplayName());
			}
			return result;
		} catch(ClassCastException ex) {
			return 0;
		}
	}
	
	private int compareComEnabled(CoreNode node1, CoreNode node2) {
		int result = 0;
		if (node1.hasChild(COM_ENABLED) && node2.hasChild(COM_ENABLED)) {
			CoreNode comp1 = node1.getExpectedChild(COM_ENABLED);
			CoreNode comp2 = node2.getExpectedChild(COM_ENABLED);
			// Both com_enabled children are compared with the comparator for one fixed node type,
			// whatever their own node types are.
			Comparator comparator = getComparator((short)0x191);
			result = comparator.compare(comp1, comp2);
		}
		return result;
	}

	/**
	 * The cache key is the data type, not the node type, so the first node type seen for a data
	 * type supplies the comparator used for every other node type that shares it.
	 */
	private Comparator getComparator(short nodeType) {
		Comparator comparator = null;
		short dataType = DataType.getDataType(nodeType);
		synchronized (dataTypeComparatorCache) {
			comparator = dataTypeComparatorCache.get(dataType);
			if (comparator == null) {
				comparator = ComparatorFactory.getComparator(nodeType);
				dataTypeComparatorCache.put(dataType, comparator);
			}
		}
		return comparator;
	}
	
	public boolean areRuleGroupsAnded() {
		return this.ruleGroupsAnded;
	}
	
	public void setRuleGroupsAnded(boolean value) {
		this.ruleGroupsAnded = value;
	}
	
	public List getAttributeGroups() {
		return this.attributeGroups;
	}
	
	/**
	 * Two identical references, including two nulls, are equal; a single null is not; otherwise
	 * equality means the full comparison ties.
	 */
	public boolean equals(CoreNode node1, CoreNode node2) {
		if (node1 == node2) return true;
		if (node1 == null || node2 == null) return false;
		return (compare(node1, node2) == 0);
	}
	
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		PointCollator pColl = (PointCollator)obj;
		// cannot use reference comparison here
		// since Lists which are created at different 
		// times may have the same contents.
		return (this.getAttributeGroups().equals(pColl.getAttributeGroups())); 
	}
	
	/**
	 * Object.clone copies fields shallowly, so the clone shares the group list and comparators
	 * with the source.
	 */
	public Object clone() {
		try {
			return (PointCollator) super.clone();
		} catch	(CloneNotSupportedException ex) {
			// Should not happen, since this class implements Cloneable.
			throw new CJRuntimeException("Cloning not supported for use in point collation");
		}
	}
	
	
}
