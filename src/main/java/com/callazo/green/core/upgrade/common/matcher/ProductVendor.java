/*
 * Matches by comparing the element's trimmed text, ignoring case, with the string form of the
 * vendor looked up from the running product's family; the node is not examined.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

/**
 * Matches the supplied vendor name to the vendor of the product's family.
 */
public class ProductVendor implements Matcher {
    private String vendorName;

    public ProductVendor(final Element sourceElem) {
        vendorName = sourceElem.getTextTrim();
    }

    @Override
    public boolean isMatch(final CoreNode coreNode) {
        return vendorName.equalsIgnoreCase(VendorIdentifier.findByFamily(CoreProduct.getFamily()).toString());
    }
}
