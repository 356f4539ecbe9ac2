package com.callazo.viewbuilder.touchview.foundation.view.screen.header;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract link to a TouchViewControl contained within the header.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Aspect {

    /**
     * Null only after the deprecated no-argument constructor; every getter that reads a type flag
     * throws NullPointerException until setType has run.
     */
    protected Type type;

    /**
     * No-argument constructor kept for deserialization; it leaves type null until setType is
     * called.
     */
    @Deprecated
    Aspect() {
    }

    /**
     * Constructor.
     */
    public Aspect(Type type) {
        // setType already derives used and optional from the type, so the next line recomputes the
        // same value.
        setType(type);
        used = this.type.isSuggested || !this.type.isOptional;      //suggested types or required types are set to used.
    }

    /** Is this aspect currently used? */
    protected Boolean used = false;

    /**
     * Copied from the type by setType, but setOptional can override it per instance afterwards.
     */
    protected boolean optional = true;


    /**
     * A custom name for the button
     */
    protected String name = null;

    /**
     * A custom user-defined location override for the button.
     */
    @JsonUnwrapped(prefix = "loc.")
    protected com.callazo.viewbuilder.touchview.foundation.view.control.support.Location location = null;


    /**
     * Get the aspect type
     */
    public Type getType() {
        return type;
    }

    /**
     * Set the aspect type.
     */
    public void setType(Type type) {
        // Calling setType resets both optional and used to the type defaults, discarding any
        // earlier setOptional or setUsed choice.
        this.type = type;
        optional = type.isOptional();       //in case of use default setting
        // For example, BackButton (required) and HomeButton (suggested) start used, while Date
        // (optional, not suggested) starts unused.
        used = this.type.isSuggested || !this.type.isOptional;
    }

    /**
     * Override the optional behavior for this aspect (default is set by the aspect type)
     * @param optional if the aspect is optional.
     */
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Get the status of the aspect. An aspect may be unused.
     *
     * @return <code>true</code> if the aspect is used, otherwise <code>false</code>
     */
    public Boolean isUsed() {
        return used;
    }

    /**
     * Set the aspect as used/unused
     *
     * @param use <code>true</code> to mark the aspect as used/unused
     */
    void setUsed(Boolean use) {
        used = use;
    }

    /**
     * @return <code>true</code> if the aspect is optional
     */
    @JsonIgnore
    public boolean isOptional() {
        return optional;
    }

    /**
     * @return <code>true</code> if the aspect is orderable.
     */
    @JsonIgnore
    public boolean isOrderable() {
        return type.isOrderable;
    }

    /**
     * @return <code>true</code> if the aspect is suggested.
     */
    @JsonIgnore
    public boolean isSuggested() {
        return type.isSuggested;
    }

    /**
     * @return <code>true</code> if the aspect is custom button type
     */
    @JsonIgnore
    public boolean isCustomButton() {
        return type.isCustom;
    }


    /**
     * The name of the objective of this aspect.
     * <p>This name can be used for unusual properties.
     *
     * @return the name representing the function of this aspect.
     */
    public String name() {
        // An empty custom name counts as no name, so the enum constant name is returned instead.
        if ((name != null) && !name.isEmpty())
            return name;
        return type.name();
    }

    /**
     * Set the user-defined name of the button.
     *
     * @param name A user-defined name for the button
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The user-defined name of the button, or null if one doesn't exist
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getName() {
        return name;
    }

    /**
     * @return The user-defined location override for this aspect
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public com.callazo.viewbuilder.touchview.foundation.view.control.support.Location getLocation() {
        return location;
    }

    /**
     * Sets the location for this aspect object.
     * <p>If this is null or hidden then the aspect will use default aspect location based on its type.
     *
     * @param location The location to place this aspect.
     */
    public void setLocation(com.callazo.viewbuilder.touchview.foundation.view.control.support.Location location) {
        this.location = location;
    }

    /**
     * Equality looks only at the type, so an Aspect is equal to another Aspect of the same type or
     * to the Type constant itself, which makes the relation not symmetric; hashCode follows the
     * type to match.
     */
    @Override
    public boolean equals(Object object) {
        Type type = null;
        if (object instanceof Aspect)
            type = ((Aspect) object).getType();
        if (object instanceof Type)
            type = (Type) object;
        if (type == null)
            return false;
        // Reference comparison is correct here because enum constants are singletons.
        return getType() == type;
    }

    @Override
    public int hashCode() {
        return type == null ? 0 : type.hashCode();
    }

    /**
     * A enumeration of type for the view button aspects. The <code>Custom</code> aspects can be occupied
     * by the system buttons.
     * <ol>
     * <li value="0">isOptional if true, user can unincorporate this aspect to header. default is false.</li>
     * <li value="1">isOrderable if true, user can change the sequence of this aspect in header. default is false.</li>
     * <li value="2">isSuggested if true, user can only edit the aspect to fit suggestion of header construction. Those aspect will use factory default. default is false. </li>
     * <li value="3">aspectLocation tells the widget what the position of this aspect is in a fully
     * used {@link Header}. The actual position will be adjusted and generated on the run.
     * <li>isCustom if this the type can refer to custom header button settings.
     * </ol>
     *
     * @see Header
     */
    public static enum Type {
        /** HomeButton SystemButton image only (optional, "Home") */
        HomeButton(true, false, true, Location.Left),
        /** BackButton SystemButton image only (required) */
        BackButton(false, false, true, Location.Left),
        /** AlarmButton SystemButton image only (optional) */
        AlarmButton(true, false, true, Location.Left),
        /** TitleBar */
        ScreenTitle(true, true, true, Location.Center),
        /** Date control (optional) */
        Date(true, true, false, Location.Center),
        /** Time control (optional) */
        Time(true, true, false, Location.Center),
        /** CustomButton (optional) */
        Custom1(true, false, false, Location.Right, true),
        /** CustomButton (optional)*/
        Custom2(true, false, false, Location.Right, true),
        /** CustomButton (optional) */
        Custom3(true, false, false, Location.Right, true),
        /** CustomButton (optional)*/
        Custom4(true, false, false, Location.Right, true),

        /** CustomButton (optional) */
        Custom5(true, false, false, Location.Left, true),
        /** CustomButton (optional)*/
        Custom6(true, false, false, Location.Left, true),
        /** CustomButton (optional) */
        Custom7(true, false, false, Location.Left, true),
        /** CustomButton (optional)*/
        Custom8(true, false, false, Location.Left, true),
        /** Connection (optional) */
        Connection(true, false, true, Location.Right);

        /**
         * Only the five-argument constructor sets this, so just Custom1 to Custom8 report true.
         */
        private Boolean isCustom = false;
        /**
         * Counts the leading constants HomeButton through Time; valuesList depends on this, so
         * reordering or inserting constants before Time changes its result.
         */
        public static final int STANDARD_BUTTON_LENGTH = 6;

        private Type(boolean isOptional, boolean isOrderable, boolean isSuggested, Location aspectLocation) {
            this.isOptional = isOptional;
            this.isOrderable = isOrderable;
            this.isSuggested = isSuggested;
            this.aspectLocation = aspectLocation;
        }

        private Type(boolean isOptional, boolean isOrderable, boolean isSuggested, Location aspectLocation, boolean isCustom) {
            this.isOptional = isOptional;
            this.isOrderable = isOrderable;
            this.isSuggested = isSuggested;
            this.aspectLocation = aspectLocation;
            this.isCustom = isCustom;
        }

        private boolean isOptional = false;
        private boolean isOrderable = false;
        private boolean isSuggested = false;
        private Location aspectLocation = Location.Left;

        public boolean isOptional() {
            return isOptional;
        }

        public boolean isOrderable() {
            return isOrderable;
        }

        public boolean isSuggested() {
            return isSuggested;
        }

        public Location getLocation() {
            return aspectLocation;
        }

        /**
         * General location types for a header aspect.
         * <p>Each location type represents the default location for that particular aspect.</p>
         * <p>The header is considered to have three logically distinct areas:</p>
         * {@link #Left}, {@link #Center}, and {@link #Right}
         */
        public enum Location {
            Left, Center, Right;
        }

        /**
         * Result follows declaration order, Custom1 through Custom8, and is a new array on each
         * call.
         */
        public static Type[] getCustomAspectType() {
            List<Type> customTypes = new ArrayList<Type>();
            for (Type tp : Type.values())
                if (tp.isCustom)
                    customTypes.add(tp);
            return customTypes.toArray(new Type[customTypes.size()]);
        }
    }


    /**
     * Builds aspects only for the first STANDARD_BUTTON_LENGTH constants in declaration order, so
     * custom and Connection types are never included.
     */
    public static List<Aspect> valuesList(HeaderAspectFactory headerAspectFactory, Header header) {
        Aspect.Type[] types = Aspect.Type.values();
        List<Aspect> aspects = new ArrayList<Aspect>(Type.STANDARD_BUTTON_LENGTH);
        for (int i = 0; i < Type.STANDARD_BUTTON_LENGTH; i++)
            aspects.add(headerAspectFactory.createAspect(types[i], header));
        return aspects;
    }

    @Override
    public String toString() {
        return getType().toString();
    }
}
