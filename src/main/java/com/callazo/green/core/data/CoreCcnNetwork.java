package com.callazo.green.core.data;

/**
 * CoreCcnNetwork is used to represent 'CCN Network ID' objects.
 */
public class CoreCcnNetwork extends CoreNetwork {

    public CoreCcnNetwork(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }


    /**
     * CCN networks are not connection based, so we do NOT create a connection
     * here
     */
    @Override
    public void initDefaultConnection() {
    }
}
