/*
 * Reports discovery progress to standard output: each changed device bean is printed, and each
 * phase transition that does not start from NORMAL is printed naming the phase being entered.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;

public class LocateDevicesObserver implements DiscoveryObserver
{
    @Override
    public void changed(DeviceData bean)
    {
        System.out.println("Found device " + bean.toString());
    }

    public void phased(Phase from, Phase to, Discovery finder)
    {
        // leaving the NORMAL phase is not reported as a completed phase
        if (from == Phase.NORMAL)
            return;

        System.out.println("Completed discovery phase " + to);
    }
}
