/*
 * Driver entry point whose only abstract member is the API version. Driver XML and the model list
 * throw UnsupportedOperationException unless overridden, a single-model lookup returns empty, and
 * trend reads default to the shared DefaultTrendService instance.
 */
package com.callazo.purple.driver.api;

import com.callazo.purple.driver.api.trend.TrendService;
import com.callazo.purple.driver.impl.trend.DefaultTrendService;

import java.io.InputStream;
import java.util.Collection;
import java.util.Optional;

public interface DeviceDriver {
    public int getApiVersion();
    default public InputStream getDriverXml() throws Exception {throw new UnsupportedOperationException();}
    default public Optional<DriverModel> getModel(String id) {return Optional.empty();}
    default public Collection<DriverModel> getModels() throws Exception {throw(new UnsupportedOperationException());}
    default public TrendService getTrendService() {return(DefaultTrendService.instance());}
}
