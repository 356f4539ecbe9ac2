/*
 * Forwards change notifications to the attached BacnetDiscoveryData: a changed node id refreshes
 * that row, and a full update refreshes everything. Notifications that arrive before setDataSource
 * are ignored.
 */
package com.callazo.green.web.discovery.bacnet;

public class BacnetDiscoveryDataListener extends WebBacnetDiscoveryListener {
    BacnetDiscoveryData dataSource;

    @Override
    public void update(Long dbid){
        if(dataSource != null)
            dataSource.updateRow(dbid);
    }
    @Override
    public void updateAll(){
        if(dataSource != null)
            dataSource.updateAll();
    }

    public void setDataSource(BacnetDiscoveryData dataSource){
        this.dataSource = dataSource;
    }
}
