/*
 * Holds the ordered list of debug attributes shown for one node type, together with an optional
 * colour. getText joins the fragment from each attribute for a node and skips those that return
 * null. Serialization is custom: writeObject stores the node type, the count, the colour, and each
 * attribute's name, display name and valueOnly flag. readObject rebuilds DebugNodeAttribute
 * objects by looking those names up in NodeAttribute, so both methods must keep the same field
 * order.
 */
package com.callazo.green.config.utility.preferences;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A list of attributes we would want to display for a particular node type.
 */
public class DebugNodeTypeAttributes implements Serializable {
    private static final CJTrace trace = new CJTrace(DebugNodeTypeAttributes.class);
    
    /**
     * Order matters, because getText emits the fragments in list order.
     */
    private List<DebugNodeAttribute> attributesList = new ArrayList<DebugNodeAttribute>();
    /**
     * DebugPreferences uses zero for its default set, and its addNodeTypeAttribute refuses to
     * store that type.
     */
    private int nodeType = 0;
    private Color color = null;
    static final long serialVersionUID = -5491450897637440981L;

    public int getNodeType()
    {
        return nodeType;
    }

    public Iterator<DebugNodeAttribute> iterator()
    {
        return attributesList.iterator();
    }
    
    public DebugNodeAttribute get(int index)
    {
        return attributesList.get(index);
    }

    public int size()
    {
        return attributesList.size();
    }
    
    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public DebugNodeTypeAttributes(int nodeType)
    {
        this(nodeType, null);
    }
    
    public DebugNodeTypeAttributes(int nodeType, Color color)
    {
        this.nodeType = nodeType;
        this.color = color;
    }
    
    /**
     * Copies the node type and the attribute references, so both lists hold the same
     * DebugNodeAttribute objects; copyAttributes gives separate copies instead.
     */
    public DebugNodeTypeAttributes(DebugNodeTypeAttributes nta)
    {
        nodeType = nta.nodeType;
        attributesList.addAll(nta.attributesList);
    }

    /**
     * Appends rather than replaces four entries: node type as a bare value, reference name
     * labelled Ref, DBID and value. Calling it twice adds them twice.
     */
    public void setDefaults()
    {
        DebugNodeAttribute na = new DebugNodeAttribute(CoreNodeConstants.NODE_TYPE, true, null, false);
        addAttribute(na);
        na = new DebugNodeAttribute(CoreNodeConstants.REFERENCE_NAME, false, "Ref", false);
        addAttribute(na);
        na = new DebugNodeAttribute(CoreNodeConstants.DBID, false, null, false);
        addAttribute(na);
        na = new DebugNodeAttribute(CoreNodeConstants.VALUE, false, null, false);
        addAttribute(na);
    }
    
    public void addAttribute(DebugNodeAttribute na)
    {
        attributesList.add(na);
    }
    
    /**
     * Removes the first entry equal to na; DebugNodeAttribute does not override equals, so only
     * that same object matches.
     */
    public void removeAttribute(DebugNodeAttribute na)
    {
        attributesList.remove(na);
    }
    
    public void removeAllAttributes()
    {
        attributesList.clear();
    }

    /**
     * Replaces this list with new copies of nta's entries, so later field edits on either side
     * stay separate.
     */
    public void copyAttributes(DebugNodeTypeAttributes nta)
    {
        attributesList.clear();
        for(Iterator<DebugNodeAttribute> i = nta.iterator(); i.hasNext(); )
        {
            DebugNodeAttribute dna = i.next();
            DebugNodeAttribute dnaCopy = new DebugNodeAttribute(dna);
            attributesList.add(dnaCopy);
        }
    }

    /**
     * Returns an empty string when the list is empty or every attribute was skipped.
     */
    public String getText(CoreNode node)
    {
        Iterator<DebugNodeAttribute> i = attributesList.iterator();
        StringBuilder sb = new StringBuilder();
        while(i.hasNext())
        {
            DebugNodeAttribute na = i.next();
            String text = na.getText(node);
            if(text != null)
                sb.append(text);
        }
        
        return sb.toString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int size = size();
        // writeShort keeps only the low 16 bits, so nodeType must fit in a short to read back
        // unchanged.
        out.writeShort(getNodeType());
        out.writeInt(size);
        out.writeObject(getColor());
        DebugNodeAttribute na;
        for (Iterator<DebugNodeAttribute> iter = iterator(); iter.hasNext(); ) {
            na = iter.next();
            out.writeObject(na.getAttribute().toString());
            out.writeObject(na.getAttributeDisplayName());
            out.writeBoolean(na.isValueOnly());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialization skips field initializers, so the list must be created here before
        // entries are added.
        attributesList = new Vector<>();
        nodeType = in.readShort();
        int size = in.readInt();
        Color c = (Color) in.readObject();
        setColor(c);
        for (int n = 0; n < size; ++n) {
            String attributeName = (String) in.readObject();
            String displayName = (String) in.readObject();
            boolean valueOnly = in.readBoolean();
            // Each attribute is rebuilt from its stored name; ignoreNulls is not part of the
            // stored form and comes back false.
            NodeAttribute na = NodeAttribute.lookup(attributeName);

            DebugNodeAttribute dna = new DebugNodeAttribute(na);
            dna.setValueOnly(valueOnly);
            // An empty stored display name becomes null through the setter.
            dna.setAttributeDisplayName(displayName);
            addAttribute(dna);
            // Logged after each entry, so the trace shows the list as it grows.
            if (trace.general)
                trace.info("Read in: " + toString());

        }
    }

    public String toString()
    {
        Iterator<DebugNodeAttribute> i = attributesList.iterator();
        // The text starts with the node type's name, followed by each attribute's label and a
        // comma.
        String text = "nodeType: " + NodeType.toString((short)nodeType) + ". ";
        while(i.hasNext())
        {
            DebugNodeAttribute na = i.next();
            String s = na.toString() + ", ";
            text += s;
        }
        return text;
    }
    
}
