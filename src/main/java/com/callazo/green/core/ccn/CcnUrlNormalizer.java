package com.callazo.green.core.ccn;

import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class CcnUrlNormalizer {

    private static final boolean IGNORE_CASE = true;

    public CcnUrlNormalizer() {
    }

    public String normalize(CoreNode coreNode, String url) throws CoreNotFoundException {
        if (startsWithCcnLinkPrefix(url)) { // CCN://LINK/<CcnPath>/<CcnTypes>/<CcnPoint>
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode)coreNode.findMyEquipment();

            if (!equipmentNode.isAttachedToControlDevice()) { // Driverless equipment points have no physical link
                return "";
            }
            CoreNode ctrlDevNode = equipmentNode.findMyControlDevice();

            if (ctrlDevNode.isInCategory(134221824)) { // But if the upstream HW device is a CCN device, the link is there.
                CoreCcnHWDevice ccnDevNode = (CoreCcnHWDevice) ctrlDevNode;

                int bus = ccnDevNode.getBusNumber();
                int elem = ccnDevNode.getElementNumber();

                // Only the prefix is replaced; the rest of the URL is kept from the original text,
                // starting at the prefix length.
                String result = "CCN://" + bus + ":" + elem + "/" + url.substring("CCN://LINK/".length());

                // The whole result is lowercased, including the kept path.
                return result.toLowerCase();
            }
        }
        return url;
    }

    private boolean startsWithCcnLinkPrefix(String url) {
        return "CCN://LINK/".regionMatches(IGNORE_CASE, 0, url, 0, "CCN://LINK/".length());
    }
}
