/*
 * Holds an ordered list of attribute/value pairs and converts it to and from a pipe-delimited text
 * form. The string constructor parses tokens through buildList, resolving each key to a
 * NodeAttribute and interning values in a static map shared by all instances. toString writes the
 * pairs back through encodeToString, escaping backslashes and pipes so values cannot split tokens
 * apart. Mutators add, replace or drop pairs in place, and equality compares the pair lists in
 * order.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class to represent a list ov {@link NodeAttribute} and string value pairs.
 */
public class OverrideString implements Iterable<OverrideString.AttributeValuePair>{
    /**
     * Index-aligned with pipeStringList, so each character pairs with the string at the same
     * index; escapePipes and unescapePipes pass the two arrays in opposite order.
     */
    private static final char[] pipeCharList = {'\\', '|'};
    private static final String[] pipeStringList = {"\\\\", "\\1"};

    /**
     * Kept in insertion order, which matters for equals and hashCode, and may hold several pairs
     * for one attribute.
     */
    private List<AttributeValuePair> pairs;

    /**
     * Shared by every instance and every thread, guarded by synchronizing on the map itself;
     * entries are never removed.
     */
    private static final HashMap stringInterns = new HashMap();

    private static String emptyString = "";

    public static class AttributeValuePair {
        private NodeAttribute attribute;
        private String value;

        public AttributeValuePair(NodeAttribute attribute, String value){
            this.attribute = attribute;
            this.value = value;
        }

        public NodeAttribute getAttribute() {
            return attribute;
        }

        public String getValue() {
            return value;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AttributeValuePair that = (AttributeValuePair) o;

            // Attributes compare by identity, so two pairs match only when they hold the same
            // NodeAttribute object and their values are equal or both null.
            if (attribute != that.attribute) return false;
            if (value != null ? !value.equals(that.value) : that.value != null) return false;

            return true;
        }

        public int hashCode() {
            int result = attribute.hashCode();
            result = 29 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }

    public OverrideString(){
        pairs = new ArrayList<AttributeValuePair>(1);
    }

    public OverrideString(String overrides){
        if (overrides != null){
            pairs = buildList(overrides);
        } else {
            pairs = new ArrayList<AttributeValuePair>(1);
        }
    }

    /**
     * Add an attribute value to the OverrideString. Note that at present this just blindly adds the value without regard to whether or
     * not the attribute already exists in the list.
     *
     * @param na The attribute to add
     * @param value The associated value pair
     */
    public void addOverride(NodeAttribute na, String value){
        value = intern(value);
        pairs.add(new AttributeValuePair(na, value));
    }

    /**
     * Updates or adds a value to the OverrideString. It does this by removing the attribute from the list, then adding it.
     * @param na The attribute to add
     * @param value The associated value
     */
     public void updateOverride(NodeAttribute na, String value){
        // Because removal runs first, all earlier pairs for na disappear and the new pair lands at
        // the end of the list.
        removeOverride(na);
        addOverride(na, value);
     }

    /**
     * Removes all values associated with the given attribute
     * @param na The attribute to remove
     */
    public void removeOverride(NodeAttribute na){
      // Removing through the iterator lets the list shrink during the loop without a
      // ConcurrentModificationException.
      Iterator it = pairs.iterator();
      while (it.hasNext()){
          AttributeValuePair pair = (AttributeValuePair)it.next();
          if (pair.getAttribute() == na)
              it.remove();
      }
    }

    /**
     * Drops each pair of this list that equals some pair in other under AttributeValuePair.equals;
     * other is left unchanged.
     */
    public void removeDuplicates(OverrideString other){
        Iterator it = pairs.iterator();
        while (it.hasNext()){
            AttributeValuePair pair = (AttributeValuePair)it.next();
            if (other.pairs.contains(pair))
                it.remove();
        }
    }

    public Iterator<AttributeValuePair> iterator(){
        return pairs.iterator();
    }

    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    /**
     * Each pair ends with a pipe, e.g. key a with value 1, then key b with a null value, gives
     * a=1|b!|.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for (AttributeValuePair aPair : pairs) {
            encodeToString(aPair, sb);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverrideString that = (OverrideString) o;

        return pairs.equals(that.pairs);

    }

    public int hashCode() {
        return pairs.hashCode();
    }

    private static List<AttributeValuePair> buildList(String overrideData) {
        List<AttributeValuePair> resultPairs = new ArrayList<AttributeValuePair>(1);

        String key;
        String value;

        // StringTokenizer skips empty tokens between consecutive pipes.
        StringTokenizer strtok =  new StringTokenizer(overrideData, "|");
        while(strtok.hasMoreTokens()) {
            String tok = strtok.nextToken();
            int eqindx = tok.indexOf('=');
            value = null;
            if(eqindx == -1) {
                // A token without '=' is a null value written as key plus '!'; the last character
                // is dropped, so b! yields key b.
                key = tok.substring(0, tok.length()-1);
            } else {
                key = tok.substring(0, eqindx);
                value = unescapePipes(tok.substring(eqindx+1));
            }
            // A token such as =x has an empty key and is ignored.
            if(key.length() == 0) {
                continue;
            }
            // Keys starting with a digit are short codes mapped by DbNodeData.getMapping; if such
            // a key is not a valid short, parseShort throws NumberFormatException, which is not
            // caught here.
            if(Character.isDigit(key.charAt(0))) {
                key = DbNodeData.getMapping(Short.parseShort(key));
            }
            value = intern(value);
            NodeAttribute na = NodeAttribute.lookup(key);
            // The token is skipped whenever the plain lookup fails; the fault is logged only when
            // the lookup with true also returns null.
            if(na == null) {
                na = NodeAttribute.lookup(key, true);
                if (na == null)
                    CJProduct.logFault("Unknown attribute key \""+key+"\" found in override data string, skipping it");
                continue;
            }

            AttributeValuePair pair = new AttributeValuePair(na, value);
            resultPairs.add(pair);
        }
        return resultPairs;
    }

    /**
     * Returns the first stored instance equal to s, so equal values across all OverrideStrings
     * share one String object; null passes through and every empty string maps to emptyString.
     */
    private static String intern(String s) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return emptyString;
        }
        synchronized(stringInterns) {
            String newS = (String)stringInterns.get(s);
            if (newS != null) {
                return newS;
            }
            stringInterns.put(s, s);
            return s;
        }
    }

    /**
     * Null pairs write nothing; each other pair is terminated with a pipe, the separator buildList
     * splits on.
     */
    private void encodeToString(AttributeValuePair pair, StringBuilder sb) {
        if(pair != null) {
            if(pair.value == null) {
                sb.append(pair.attribute.getKey()).append('!');
            } else {
                sb.append(pair.attribute.getKey()).append('=').append(escapePipes(pair.value));
            }
            sb.append('|');
        }
    }

    private static String escapePipes(String s) {
        return CJIO.escape(s, pipeCharList, pipeStringList);
    }

    private static String unescapePipes(String s) {
        return CJIO.unescape(s, pipeStringList, pipeCharList);
    }
}
