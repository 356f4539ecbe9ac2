/*
 * Models a condition that view elements refer to by key: a ConditionalKey paired with a Type. The
 * static factories make the four built-in kinds, and subclasses supply user-defined ones.
 * ConditionalLibrarian stores these objects, clears isNew when it adds one and sets isUsed from
 * the keys currently in use. Equality rests on type alone, so the librarian can match a built-in
 * by its kind whatever key it carries.
 */
package com.callazo.viewbuilder.touchview.foundation.view.conditional;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS, include= JsonTypeInfo.As.PROPERTY, property="@class")
public class Conditional {
    //===============================
    // Types
    //===============================
    public enum Type {
        None("None"),
        LoginAsFactory("Logged In As Factory"),
        LoginAsAdmin("Logged In As Admin"),
        LoginAsUser("Logged In As User"),
        UserDefined("User Defined");

        private String text;

        Type(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    //===============================
    // Static Methods
    //===============================
    public static Conditional createNoneConditional() {
        return new Conditional(new ConditionalKey(ConditionalKey.CONDITIONAL_KEY_NONE), Type.None);
    }

    static Conditional createLoginAsUserConditional() {
        return new Conditional(new ConditionalKey(ConditionalKey.CONDITIONAL_KEY_LOGGED_IN_AS_USER), Type.LoginAsUser);
    }

    static Conditional createLoginAsAdminConditional() {
        return new Conditional(new ConditionalKey(ConditionalKey.CONDITIONAL_KEY_LOGGED_IN_AS_ADMIN), Type.LoginAsAdmin);
    }

    static Conditional createLoginAsFactoryConditional() {
        return new Conditional(new ConditionalKey(ConditionalKey.CONDITIONAL_KEY_LOGGED_IN_AS_FACTORY), Type.LoginAsFactory);
    }

    //===============================
    // Fields
    //===============================
    protected Type type = Type.None;
    protected ConditionalKey key;
    /**
     * Set by ConditionalLibrarian.markUsedStateOfConditionals; only flagged entries come back from
     * its getConditionals.
     */
    private boolean isUsed;
    /**
     * Starts true and is cleared when the librarian adds the conditional.
     */
    private boolean isNew = true;

    //===============================
    // Constructors
    //===============================
    // For Jackson
    @Deprecated
    public Conditional() {
    }

    public Conditional(ConditionalKey key, Type type) {
        this.key = key;
        this.type = type;
    }

    //===============================
    // Methods
    //===============================
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ConditionalKey getKey() {
        return key;
    }

    public void setKey(ConditionalKey key) {
        this.key = key;
    }

    public boolean fetchIsUsed() {
        return isUsed;
    }

    public void placeIsUsed(boolean used) {
        isUsed = used;
    }

    public boolean fetchNew() {
        return isNew;
    }

    public void placeNew(boolean aNew) {
        isNew = aNew;
    }

    public boolean equals(Object object) {
        if (object instanceof Conditional) {
            Conditional compareCondition = (Conditional) object;

            // Keys are ignored, so any two conditionals of the same type are equal here, for
            // example two LoginAsAdmin ones with different keys.
            if (type == compareCondition.type) {
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // Hashes only type, matching what equals compares.
        return type != null ? type.hashCode() : 0;
    }

    public String toString() {
        // Shows the type's display text, for example "Logged In As Admin".
        return type.toString();
    }
}
