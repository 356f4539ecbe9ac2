package com.callazo.green.web.coreaccess.valuebinders;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.callazo.green.common.CJException;
import com.callazo.green.common.metrics.MetricRegistryHelper;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

public class MetricValueBinder extends ValueBinder implements NoCoreNodeValueBinder
{
    private Metric metric;
    private String prop;
    private short dataType;

    /**
     * Set the value of this node.
     *
     * @param assoc The association to use when setting the value.
     * @param value The value to set.
     * @throws com.callazo.green.common.CJException
     */
    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        throw new UnsupportedOperationException("Cannot set a metric");
    }

    /**
     * Get the value of this node.
     *
     * @param assoc The association to use when getting the value.
     * @return The string representation of the value.
     * @throws com.callazo.green.core.data.CoreExpressionException
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        if (metric == null)
            throw new CoreExpressionException("Metric not found");
        try
        {
            // A null property value throws here and falls back to the metric's own string form.
            Object propValue = PropertyUtils.getProperty(metric, prop);
            return propValue.toString();
        }
        catch (Exception e)
        {
            return metric.toString();
        }
    }

    /**
     * Accepts "registry/metric.name.prop" or "metric.name.prop": the text after the last dot is
     * the bean property, and the rest is the metric name. For "jvm/memory.heap.used", the registry
     * is jvm, the metric is memory.heap and the property is used. A leading "/" or leading "."
     * counts as no separator.
     */
    public ValueBinder parseMetricRef(String expr) throws CoreExpressionException
    {
        MetricRegistry registry;
        String metricPath;

        int registrySep = expr.indexOf('/');
        if (registrySep > 0)
        {
            String registryName = expr.substring(0,registrySep);
            if (!MetricRegistryHelper.registryExists(registryName))
                throw new CoreExpressionException("invalid metric '" + registryName +
                                                  "' - registry '" + registryName + "' does not exist");
            registry = MetricRegistryHelper.getRegistry(registryName);
            metricPath = expr.substring(registrySep+1);
        }
        else
        {
            registry = MetricRegistryHelper.getRegistry();
            metricPath = expr;
        }
        int lastPos = metricPath.lastIndexOf('.');
        if (lastPos > 0)
        {
            String metricProp = metricPath.substring(0, lastPos);
            prop = metricPath.substring(lastPos+1);
            metric = registry.getMetrics().get(metricProp);
            if (metric != null)
            {
                try
                {
                    // The property is probed once up front, so a bad property name fails here
                    // rather than on every read.
                    PropertyUtils.getProperty(metric, prop);
                }
                catch (Exception e)
                {
                    metric = null;
                    throw new CoreExpressionException("invalid metric '" + metricPath + "' property '" + prop + "' invalid");
                }
                return this;
            }
            throw new CoreExpressionException("unknown metric '" + metricPath + "'");
        }
        else
        {
            throw new CoreExpressionException("invalid metric '" + metricPath + "'");
        }
    }

    /**
     * Initialize the given association. Some common field will have already been set in the association but this
     * method should perform any additional initialization necessary.
     *
     * @param assoc The association to initialize.
     */
    @Override
    public void setupAssociation(Association assoc)
    {
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        // dataType stays 0 unless setAllowedTypes ran first; types 8 and 6 are the only values it
        // sets.
        association.setValueType(dataType);
        association.setReadOnly();
    }

    public MetricValueBinder setAllowedTypes (Set<String> allowedTypes)
    {
        if (allowedTypes.contains("PrimitiveString"))
            dataType = 8;
        else
            dataType = 6;
        return this;
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // Always true, because metric values can change at any time.
        return true;
    }
}
