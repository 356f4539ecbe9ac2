package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * semantics elements are the only place we currently call the PortableSemantics interface.  The interface was
 * introduced to deal with the fact that the N4 version of semantics makes use of H_TAG ids, which are specific to
 * a controller, whereas the portable form uses dis names that are universal.  So we convert going both directions.
 * No one wanted a strong coupling between Corelib and N4 internals, hence the interface.  But with the current
 * design of copy/paste, having a system-level object on the other side of the interface was a problem.
 *
 * The constructor of SemanticsHelper loads a very thin implementation of the converter interface.  This
 * PortableSemanticsImpl is provided as a dummy implementation, but is replaced by a real implementation in the
 * N4 jahia module.  CopyRules and PasteRules (or their subclasses) know enough to add to the list of semantics
 * elements that need special treatment, but they don't have access to any N4 internals and they don't know about
 * PortableSemantics.  Their handling of the semantics element is generic, i.e., choose to be an "XMLSaveAsElemRule"
 * or a "PasteAsAttrRule", but all actual concrete semantics stuff must be and is handled here.
 */
public class SemanticsHelper {
    private PortableSemantics semanticsConverter;

    public static final String SEMANTICS_XML = "SEMANTICS";

    /**
     * The converter is loaded reflectively so there is no compile-time link; if the class cannot
     * be loaded or created, construction fails with a RuntimeException.
     */
    public SemanticsHelper(){
        try{
            semanticsConverter =
                    (PortableSemantics) Class.forName("com.callazo.green.semantics.PortableSemanticsImpl").newInstance();
        } catch (Exception e) {
            String msg = "Cannot find PortableSemanticsImpl";
            CJProduct.logFault(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Handles the N4-specific semantics stuff.
     * @param context copy/paste context
     * @param targetNode node just pasted, to which semantics tags needs to be applied
     * @param semanticTags semantics tags in portable form, or null if there are none
     */
    public void applySemantics(@NotNull PasteContextImpl context, @NotNull CoreNode targetNode, @Nullable String semanticTags ) throws PasteException {
        // With null tags, the node's existing semantics are left unchanged.
        if (semanticTags != null) {
            String semAttrValue = semanticsConverter.convertFromPortableForm(semanticTags);
            try {
                targetNode.setAttribute(CoreNode.SEMANTICS, semAttrValue);
            } catch (CJDataValueException e) {
                throw new PasteException(e.getMessage());
            }
            // is it deliberate that semantics syntax errors show up as SEMANTIC_TAG conflict?
            semanticsConverter.getErrors().forEach(s -> context.problemFound(ProxyConflictConstant.SEMANTIC_TAG, targetNode, s));
        }
    }

    /**
     * Handles the N4-specific semantics stuff.
     * @param targetNode  target just copied, which may have a semantics attribute
     * @return converted semantics string if found, null otherwise
     */
    @Nullable public String extractSemantics(@NotNull CoreNode targetNode) {
        // A node without a semantics attribute gives null, which applySemantics treats as nothing
        // to apply.
        if (targetNode.hasAttribute(CoreNode.SEMANTICS)) {
            return semanticsConverter.convertToPortableForm(targetNode.getAttribute(CoreNode.SEMANTICS));
        }
        return null;
    }

}
