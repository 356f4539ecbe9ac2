package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

/**
 * CMnet address of a point as site, gateway, module and field bus. -1 means unset, and unset parts
 * are resolved from the node's SGMP info.
 */
public class CMnetAccessMethod extends NullAccessMethodImpl {
    private static final CJTrace trace = new CJTrace(CMnetAccessMethod.class);

    private short site = -1;
    private short gcm = -1;
    private short cm = -1;
    private short fb = -1;

    protected CoreNode owner;

    private short cachedSite = -1;
    private short cachedGcm = -1;
    private short cachedCm = -1;
    private short cachedFb = -1;

    private boolean invalid = false;

    private short isExec3 = -1;

    /**
     * Create a new access method object and associate it with a point.
     *
     * @param node point the access information belongs to
     * @param method CMnet access method
     */
    public CMnetAccessMethod(CoreNode node, AccessMethod method) {
        super(method);
        owner = node;
    }

    /**
     * Fills all four cached parts plus the exec3 flag in one lookup. If the lookup fails they stay
     * -1, so the next getter call tries again.
     */
    private void getCachedValues() {

        CmnetAddressInfo info = new CmnetAddressInfo();

        try {
            owner.getSGMP(info);
            cachedSite = info.site;
            cachedGcm = info.gateway;
            cachedCm = info.module;
            cachedFb = info.program;

            CoreHWDevice device = (CoreHWDevice)(owner.findMyDevice());
            String accessType = device.getAccessType();

            if (accessType.equals("exec3")) {
                isExec3 = 1;
            } else {
                isExec3 = 0;
            }

        } catch (CoreNotFoundException ex) {
            if (trace.general) trace.error("Cannot resolve SGMP for " + owner + ": " + ex);
        }

    }
    /**
     * Get the station ID where the point is found.
     *
     * @return site number
     */
    @Override
    public int getSite() {

        if (site != -1) {
            if (trace.verbose) trace.info("site for " + owner + " is " + site);
            return site;
        }

        // The cache is checked per field. A field legitimately returning -1 triggers another
        // lookup each time.
        if (cachedSite == -1)
            getCachedValues();

        return cachedSite;
    }

    /**
     * Get the gateway connected to the CMnet device where the
     * point is found.
     *
     * @return gateway connected to the CMnet device where the
     *         point is found.
     */
    @Override
    public int getGcm() {

        if (gcm != -1) {
            if (trace.verbose) trace.info("gateway for " + owner + " is " + gcm);
            return gcm;
        }

        if (cachedGcm == -1)
            getCachedValues();

        return cachedGcm;
    }

    /**
     * Get the CMnet device where the point is found.
     *
     * @return CMnet device containing the point
     */
    @Override
    public int getCm() {

        if (cm != -1) {
            if (trace.verbose) trace.info("module for " + owner + " is " + cm);
            return cm;
        }

        if (cachedCm == -1)
            getCachedValues();

        return cachedCm;
    }

    /**
     * Get the field bus address where the point is found.
     *
     * @return CMnet field bus address where the point is found
     */
    @Override
    public int getFb() {

        if (fb != -1) {
            if (trace.verbose) trace.info("fb for " + owner + " is " + fb);
            return fb;
        }

        if (cachedFb == -1)
            getCachedValues();

        return cachedFb;
    }

    /**
     * Is the device holding the point accessed as "exec3"?
     *
     * @return True if the device access type is "exec3"; otherwise false.
     */
    @Override
    public boolean isExec3() {

        if (isExec3 != -1) {
            if (trace.verbose) trace.info("isExec3 for " + owner + " is " + isExec3);
            return isExec3 == 1;
        }

        // This gates on cachedFb, not isExec3. If the device lookup fails after the SGMP lookup
        // succeeded, isExec3 stays -1 and this returns false without retrying.
        if (cachedFb == -1)
            getCachedValues();

        return (isExec3 == 1);
    }
    /**
     * Convert a string expression of a CMnet access method into this
     * CMnet access method instance.
     *
     * @param methodTokens access expression
     *
     * @throws InvalidAccessSpecifierException Thrown when the input string is an invalid
     *         representation of a CMnet access method.
     */
    @Override
    public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException {
        try {
            String tmp = methodTokens.nextToken();
            // "?" maps to -1, which toString writes back as "?". Values are truncated to short.
            site = (short)(tmp.equals("?") ? -1 : Integer.parseInt(tmp));
            tmp = methodTokens.nextToken();
            gcm = (short)(tmp.equals("?") ? -1 : Integer.parseInt(tmp));
            tmp = methodTokens.nextToken();
            cm = (short)(tmp.equals("?") ? -1 : Integer.parseInt(tmp));
            tmp = methodTokens.nextToken();
            fb = (short)(tmp.equals("?") ? -1 : Integer.parseInt(tmp));
        } catch (Throwable t) {
            // Fields parsed before the failure are kept; only the invalid flag marks the state.
            // reset() clears it.
            invalid = true;
            throw new InvalidAccessSpecifierException("Access Specifier for cmnet method "
                + "has invalid format. " + methodTokens.toString());
        }
    }

    /**
     * Convert the access information contained within the object to
     * a string and return it.
     *
     * @return access string
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append(method.toString());
        result.append(",");
        result.append(site == -1 ? "?" : "" + site);
        result.append(",");
        result.append(gcm == -1 ? "?" : "" + gcm);
        result.append(",");
        result.append(cm == -1 ? "?" : "" + cm);
        result.append(",");
        result.append(fb == -1 ? "?" : "" + fb);

        return result.toString();
    }

    public void reset() {
        site = -1;
        gcm = -1;
        cm = -1;
        fb = -1;
        invalid = false;
    }

    public boolean isInvalid() {
        return invalid;
    }

}
