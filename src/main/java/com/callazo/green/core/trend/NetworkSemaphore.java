/*
 * Limits how many trend service requests run at once per network by giving each request a key and
 * each positive key its own semaphore. For requests whose arguments are a TrendContainer, the key
 * comes from the device: site and gateway for category 524288 devices, the device number when
 * every network from the device's up to the top level is fast, otherwise the device's own network
 * number. Any other request gets key 0, and keys of zero or less get no semaphore. Permits per
 * semaphore come from a product property clamped to 1 through 10.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.utility.MediaTypeUtility;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class NetworkSemaphore extends SemaphoreRequestSelector<Integer> {
    private final static int NOT_FOUND_NUMBER = -100;

    private final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();
    
    private int findNetworkNumber(String deviceId) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreHWDevice device = DeviceAndObjectCache.findDeviceNode(session, deviceId);

            if (device.isInCategory(524288)) {
                CmnetAddressInfo info = new CmnetAddressInfo();
                device.getSGMP(info);
                // The site weighs 100 times the gateway; for example, site 3 and gateway 7 give
                // key 307.
                return info.site*100 + info.gateway;
            } else {
                CoreNetwork network = (CoreNetwork) device.findMyNetwork();

                CoreNetwork testNetwork = network;
                boolean isAllFast = true;
                // The walk stops at the first slow network or at the top-level network, so
                // isAllFast stays true only if every network on the way is fast.
                while(isAllFast) {
                    isAllFast = MediaTypeUtility.isFastMediaType(testNetwork.getMediaType());
                    if (testNetwork.isTopLevelNetwork()) break;
                    testNetwork = (CoreNetwork) testNetwork.getParent().findMyNetwork();
                }

                if (isAllFast) {
                    return device.getDeviceNumber();
                } else {
                    return network.getNetworkNumber();
                }
            }
        } catch(CoreNotFoundException e) {
            // Didn't find it
            return NOT_FOUND_NUMBER;
        } catch(CoreDatabaseException e) {
            e.printStackTrace();
        } finally {
            if(session != null) {
                session.close();
            }
        }

        // A database error falls through to -1, which, like NOT_FOUND_NUMBER, gets no semaphore in
        // findSemaphore.
        return -1;
    }

    @Override
    protected Integer findSemKey(CJServiceRequest r) {
        Object args = r.getArgs();
        if (args instanceof TrendContainer) {
            TrendContainer c = (TrendContainer) args;
            Integer networkNumber = findNetworkNumber(c.getDeviceID());
            // Only the not-found case marks the request as an unknown trend source; a database
            // failure does not.
            if(networkNumber == NOT_FOUND_NUMBER) {
                r.getRequestStat().setUnknownTrendSource();
            }

            return networkNumber;
        } else {
            return 0;
        }
    }

    @Override
    protected Semaphore findSemaphore(Integer networkNumber) {
        if (networkNumber > 0) {
            // All requests share the map, so lookup and creation are synchronized, giving exactly
            // one semaphore per key.
            synchronized(semaphores) {
                Semaphore rval = semaphores.get(networkNumber);
                if(rval == null) {
                    rval = new Semaphore(getSemaphoreSize());
                    semaphores.put(networkNumber, rval);
                }

                return rval;
            }
        } else {
            return null;
        }
    }
    
	private static int semaphoreSize = -1;

    /**
     * The size is read once and then cached; for example, a property of 0 becomes 1 and 25 becomes
     * 10.
     */
    public static synchronized int getSemaphoreSize() {
		if (semaphoreSize < 0) {
			semaphoreSize = CJProduct.getIntProperty("trend.service.semaphore_size", 1);
			semaphoreSize = Integer.max(1, semaphoreSize);
			semaphoreSize = Integer.min(10, semaphoreSize);
		}
		return semaphoreSize;
	}
}
