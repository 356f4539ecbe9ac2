/*
 * Produces address strings one at a time from a template, building on ReplicatorIterator. If the
 * template contains a dot, the constructor splits it once into four octet fields. Each next() call
 * then passes every octet through IncrementString.stringReplace with the inherited wildcard and
 * nextReplacement, joins the results with dots, and advances nextReplacement. Templates without a
 * dot are handled entirely by the superclass's hasNext and next.
 */
package com.callazo.green.config.utility;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class AddressReplicatorIterator extends ReplicatorIterator {
    private boolean complexAddress;
    String octet1;
    String octet2;
    String octet3;
    String octet4;

    public AddressReplicatorIterator(String template, String wildcard, String startReplacement, boolean increment) {
        super(template,wildcard,startReplacement,increment);
        complexAddress = isComplexAddress(template);
        if(complexAddress)
            splitTemplateIntoOctets(template);
    }

    public boolean hasNext(){
        // A dotted template never reports that it is exhausted, so callers must bound the loop
        // themselves.
        if(complexAddress)
            return true;
        return super.hasNext();
    }

    public Object next(){
        if(complexAddress)
            return getNextComplexAddress();
        return super.next();
    }

    public void remove(){
        return;
    }

    private boolean isComplexAddress(String address){
        if(address.indexOf('.') != -1) return true;
        else return false;
    }

    /**
     * StringTokenizer skips empty parts, so "1..2.3.4" still yields four octets. With fewer than
     * four parts, the octet fields that were not reached keep their earlier value, which is null
     * after construction. Parts after the fourth are ignored.
     */
    private boolean splitTemplateIntoOctets(String template){
        StringTokenizer token = new StringTokenizer(template, ".");
        try {
            octet1 = token.nextToken();
            octet2 = token.nextToken();
            octet3 = token.nextToken();
            octet4 = token.nextToken();
        } catch (NoSuchElementException e) {
            return false;
        }
        return true;
    }

    private String getNextComplexAddress(){
        if(template.length() == 0) return null;

        String nextOctet1 = IncrementString.stringReplace(octet1, wildcard, nextReplacement);
        String nextOctet2 = IncrementString.stringReplace(octet2, wildcard, nextReplacement);
        String nextOctet3 = IncrementString.stringReplace(octet3, wildcard, nextReplacement);
        String nextOctet4 = IncrementString.stringReplace(octet4, wildcard, nextReplacement);

        // This advance happens only after all four octets have used the same value, so every octet
        // of one address gets the same replacement.
        nextReplacement = getNextReplacementString(nextReplacement, increment);

        String nextAddress = nextOctet1 + "." + nextOctet2 + "." + nextOctet3 + "." + nextOctet4;

        return nextAddress;
    }
}
