package com.callazo.green.addonsupport;

/**
 * An object handed off through {@link AddonDataSessionManager}, with the time it was stored.
 */
public class AddonDataSessionObject {
    private final long expireTime;
    private final Object obj;

    /**
     * @param expireTime the time (milliseconds) the object was stored; its age is measured from it
     * @param obj        the object handed off
     */
    public AddonDataSessionObject(long expireTime, Object obj) {
        this.expireTime = expireTime;
        this.obj = obj;
    }

    /**
     * This is the time the object was stored. Subtract it from the current time to get the
     * object's age.
     */
    public long getExpireTime() {
        return expireTime;
    }

    public Object getObj() {
        return obj;
    }
}
