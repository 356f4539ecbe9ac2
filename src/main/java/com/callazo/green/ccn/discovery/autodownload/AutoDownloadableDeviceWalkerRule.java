/*
 * Walker rule that returns the visited node by itself when AutoDownloadableDeviceRule accepts it,
 * and an empty list otherwise.
 */
package com.callazo.green.ccn.discovery.autodownload;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.collectors.DownloadableNodeWalkerRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AutoDownloadableDeviceWalkerRule extends DownloadableNodeWalkerRule {
    AutoDownloadableDeviceRule autodownloadableRule = new AutoDownloadableDeviceRule();

    @Override
    public List<CoreNode> getActionable(CoreNode node) {
        if(autodownloadableRule.isAllowed(node))
            return Arrays.asList(node);

        return Collections.emptyList();
    }
}
