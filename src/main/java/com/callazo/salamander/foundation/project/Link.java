/*
 * Describes a directed include or exclude relation from one item to another, identified by their
 * reference names.
 */
package com.callazo.salamander.foundation.project;

public class Link implements Comparable
{
    public static final String UNKNOWN = "";
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";

    private String type;
    private String sourceReferenceName;
    private String targetReferenceName;    
    
    public Link(String type, String sourceReferenceName, String targetReferenceName)
    {
        this.type = type;
        this.sourceReferenceName = sourceReferenceName;
        this.targetReferenceName = targetReferenceName;
    }

    public String getType()
    {
        return type;
    }

    public String getSourceReferenceName()
    {
        return sourceReferenceName;
    }

    public String getTargetReferenceName()
    {
        return targetReferenceName;
    }

    /**
     * Works only as an equality test. It returns 0 when type, source and target all match ignoring
     * case, 1 when any differ, and -1 when the cast or a null field throws. For example,
     * ("include", "A", "B") and ("INCLUDE", "a", "b") give 0.
     */
    public int compareTo(Object o)
    {
        try {
            Link compareLink = (Link)o;

            // return 0 if equals
            if(!getType().equalsIgnoreCase(compareLink.getType()))
                return 1;

            if(!getSourceReferenceName().equalsIgnoreCase(compareLink.getSourceReferenceName()))
                return 1;

            if(getTargetReferenceName().equalsIgnoreCase(compareLink.getTargetReferenceName()))
                return 0;

            return 1;
            
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
