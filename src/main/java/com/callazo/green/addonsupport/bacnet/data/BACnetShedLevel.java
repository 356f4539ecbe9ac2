/*
 * Models a shed level as a tagged union of an unsigned percent, an unsigned level or a real
 * amount. Each constructor sets the choice and one matching field, leaving the other two null. The
 * getters check the choice before returning, and equals compares only the active field.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetShedLevel implements BACnetAny
{

    public enum Choice
    {
        percentChoice, levelChoice, amountChoice
    }

    private final Choice choice;
    private final BACnetUnsigned percent;
    private final BACnetUnsigned level;
    private final BACnetReal amount;

    /**
     * One unsigned constructor serves two variants, and the flag picks between them: true stores
     * the value as percent and false stores it as level.
     */
    public BACnetShedLevel(@NotNull BACnetUnsigned value, boolean percentType)
    {
        if (percentType)
        {
            this.choice = Choice.percentChoice;
            percent = value;
            level = null;
            amount = null;
        }
        else
        {
            this.choice = Choice.levelChoice;
            percent = null;
            level = value;
            amount = null;
        }
    }

    public BACnetShedLevel(@NotNull BACnetReal amount)
    {
        this.choice = Choice.amountChoice;
        this.amount = amount;
        level = null;
        percent = null;
    }


    public Choice getChoice()
    {
        return choice;
    }

    /**
     * Asking for a variant other than the stored choice throws UnsupportedOperationException
     * rather than returning the null field.
     */
    public BACnetUnsigned getPercent()
    {
        if (choice != Choice.percentChoice)
        {
            throw new UnsupportedOperationException("Choice is not of type percent, cannot call getPercent");
        } else {
            return percent;
        }
    }

    public BACnetUnsigned getLevel()
    {
        if (choice != Choice.levelChoice)
        {
            throw new UnsupportedOperationException("Choice is not of type level, cannot call getLevel");
        } else {
            return level;
        }
    }

    public BACnetReal getAmount()
    {
        if (choice != Choice.amountChoice)
        {
            throw new UnsupportedOperationException("Choice is not of type amount, cannot call getAmount");
        } else {
            return amount;
        }
    }

    @Override
    public String toString()
    {
        // Picks the active field by choice, so the printed value is never one of the null inactive
        // fields.
        return "BACnetShedLevel{" +
                "Choice=" + choice +
                ("value=" + (choice == Choice.amountChoice ?
                        amount :
                            (choice == Choice.percentChoice ? percent : level))) +
                        '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetShedLevel that = (BACnetShedLevel) o;
        // The choices are compared first, because two objects with different choices would each
        // hold nulls in the other's field.
        if (!Objects.equals(choice,that.choice)) return false;
        switch (choice)
        {
            case percentChoice:
                return Objects.equals(percent, that.percent);
            case amountChoice:
                return Objects.equals(amount, that.amount);
            case levelChoice:
                return Objects.equals(level, that.level);
            default:
                return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashing all three fields agrees with equals, because inactive fields are always null and
        // hash the same in equal objects.
        return Objects.hash(choice, level, percent, amount);
    }
}
