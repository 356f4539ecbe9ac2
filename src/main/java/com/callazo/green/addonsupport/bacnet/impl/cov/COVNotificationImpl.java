/*
 * Holds one change-of-value notification: its process id, initiating device, remaining lifetime,
 * the subscribed properties and the property values it carries. The constructor turns the
 * subscribed list into a request spec. Each addResultValue call stores a value and also registers
 * its object and property in the shared factory. getResultObjects and getResultProperties build a
 * fresh spec from that factory, and the lookups check the object against it before they scan the
 * stored values. A value can therefore only be found once it has been added through
 * addResultValue.
 */
package com.callazo.green.addonsupport.bacnet.impl.cov;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.addonsupport.bacnet.PropertiesSpec;
import com.callazo.green.addonsupport.bacnet.PropertiesSpecFactory;
import com.callazo.green.addonsupport.bacnet.cov.COVNotification;
import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains information about received cov notifications, which can also be queried.
 */
public class COVNotificationImpl implements COVNotification, BACnetAny {
    /**
     * Collects the objects and properties of the added result values. It is separate from the
     * local factory that builds the request spec.
     */
    PropertiesSpecFactory factory = new PropertiesSpecFactory();
    private List<BACnetPropertyValue<? extends BACnetAny>> listOfValues = new ArrayList<>();
    private PropertiesSpec requestSpec;
    private int subscriberProcessIdentifier = 0;
    private BACnetObjectIdentifier initiatingDeviceIdentifier;
    private int timeRemaining = 0;

    public COVNotificationImpl(int processId, BACnetObjectIdentifier device, BACnetObjectIdentifier object, int timeRemaining, List<PropertyDefinition<?>> propertyList) {

        subscriberProcessIdentifier = processId;
        initiatingDeviceIdentifier = device;
        this.timeRemaining = timeRemaining;
        addRequestPropertySpec(object, propertyList);
    }

    @Override
    public int getSubscriberProcessIdentifier() {
        return subscriberProcessIdentifier;
    }

    @Override
    public BACnetObjectIdentifier getInitiatingDeviceIdentifier() {
        return initiatingDeviceIdentifier;
    }


    @Override
    public int getTimeRemaining() {
        return timeRemaining;
    }

    private List<BACnetPropertyValue<? extends BACnetAny>> getPropertyValues() {
        return listOfValues;
    }

    /**
     * Registers each subscribed definition under the monitored object in a separate local factory.
     * With an empty list, forObject is never called before create.
     */
    private void addRequestPropertySpec(BACnetObjectIdentifier object, List<PropertyDefinition<?>> propertyList) {
        PropertiesSpecFactory factory = new PropertiesSpecFactory();
        for (PropertyDefinition definition : propertyList) {
			factory = factory.forObject(object).property(definition);
		}
        this.requestSpec = factory.create();
    }

    /**
     * The object goes only into the factory. The value itself does not record which object it
     * belongs to, so lookups match values by property identifier alone.
     */
    public void addResultValue(BACnetObjectIdentifier object, BACnetPropertyValue value) {

        factory.forObject(object).property(value.getPropertyDefinition());
        listOfValues.add(value);
    }

    @Override
    public String toString() {
        return subscriberProcessIdentifier + ", " + initiatingDeviceIdentifier + ", " + timeRemaining + ", " + listOfValues.toString();
    }

    @Override
    @NotNull
    public PropertiesSpec getPropertiesSpec() {
        return requestSpec;
    }


    @Override
    @Nullable
    public <P extends BACnetAny> P getValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException {
        // The object must be among the result objects. After that, the first stored value whose
        // identifier equals the definition's identifier is returned. For example, with values for
        // identifiers 3 and 7, a lookup for 7 returns the second value and a lookup for 5 throws
        // MissingPropertyException. A match whose raw value is null returns null.
        for (BACnetObjectIdentifier resultObject : getResultObjects()) {
            if (object.equals(resultObject)) {
                for (BACnetPropertyValue propertyValue : getPropertyValues()) {
                    //noinspection unchecked
                    if (propDef.getIdentifier().getId() == propertyValue.getPropertyIdentifier()) {
                        return (P) propertyValue.getRawValue();
                    }
                }
            }
        }
        throw new MissingPropertyException("Property not found in Notification.");
    }

    public BACnetPropertyValue getPropertyValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition propDef) throws BACnetException {
        // Runs the same search as getValue but returns the whole value, so callers also get index
        // and priority. A miss throws instead of returning null.
        for (BACnetObjectIdentifier resultObject : getResultObjects()) {
            if (object.equals(resultObject)) {
                for (BACnetPropertyValue propertyValue : getPropertyValues()) {
                    //noinspection unchecked
                    if (propDef.getIdentifier().getId() == propertyValue.getPropertyIdentifier()) {
                        return propertyValue;
                    }
                }
            }
        }
        throw new MissingPropertyException("Property not found in Notification.");
    }

    @Override
    @Nullable
    public <P extends BACnetAny> P getOptionalValue(@NotNull BACnetObjectIdentifier object, @NotNull PropertyDefinition<P> propDef) throws BACnetException {
        // Turns a miss into null, so callers cannot tell a missing property from one whose raw
        // value is null.
        try {
            return getValue(object, propDef);
        } catch (MissingPropertyException e) {
            return null;
        }
    }

    // we don't support sending multiple object notifications yet, so you will always have 1 object here.
    @Override
    public List<BACnetObjectIdentifier> getResultObjects() {
        return new ArrayList<>(factory.create().getObjects());
    }


    // we don't support sending multiple object notifications yet, so you will always have 1 object here.
    @Override
    public List<PropertyDefinition<?>> getResultProperties(BACnetObjectIdentifier object) {
        return new ArrayList<>(factory.create().getProperties(object));
    }

	@Override
	public int hashCode() {
		// Leaves out requestSpec and factory, so equality rests on process id, device, time
		// remaining and the ordered list of values.
		return HashCodeBuilder.reflectionHashCode(this, new String[]{"requestSpec", "factory"});
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj, new String[]{"requestSpec", "factory"});
	}
}
