package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the BACnetLogRecord sequence production:
 *
 * <pre>BACnetLogRecord ::= SEQUENCE {
 *   timestamp       BACnetDateTime,
 *   logDatum        BACnetLogDatum,
 *   statusFlags     BACnetStatusFlags OPTIONAL
 * }</pre>
 *
 * The timestamp and the {@link BACnetLogDatum} (itself a tagged union) are mandatory in this
 * implementation, and statusFlags is optional.
 *
 * <p>NOTE: this class is immutable.</p>
 */
public class BACnetLogRecord implements BACnetAny {

    /**
     * Fields are final and assigned only in the constructors, so a record never changes after it
     * is built.
     */
    private final BACnetDateTime dateTime;
    private final BACnetLogDatum logDatum;
    /**
     * Null means the optional statusFlags field is absent; only the two-argument constructor
     * leaves it null.
     */
    private final BACnetStatusFlags statusFlags;

    /**
     * Creates this logRecord with the three given fields
     *
     * @param dateTime    of format [date, time], mandatory
     * @param logDatum    a tagged union, mandatory
     * @param statusFlags an optional extra piece of info; status flags
     */
    public BACnetLogRecord(@NotNull BACnetDateTime dateTime, @NotNull BACnetLogDatum logDatum,
                           @NotNull BACnetStatusFlags statusFlags) {
        this.dateTime = dateTime;
        this.logDatum = logDatum;
        this.statusFlags = statusFlags;
    }

    /** Creates this logRecord with the two given fields (<code>statusFlags</code> not used) */
    public BACnetLogRecord(@NotNull BACnetDateTime dateTime, @NotNull BACnetLogDatum logDatum) {
        this.dateTime = dateTime;
        this.logDatum = logDatum;
        this.statusFlags = null;
    }

    /** Gets the date time of this logRecord **/
    public BACnetDateTime getDateTime() {
        return dateTime;
    }

    /** Checks if the status flags field is present (it is optional) **/
    public boolean hasStatusFlags() {
        // This is the only way to tell an absent field apart, since getStatusFlags() returns null
        // in that case.
        return statusFlags != null;
    }

    /**
     * Gets the status flags; watch out for the null result, in which case you should call
     * {@link #hasStatusFlags()} to disambiguate
     */
    public BACnetStatusFlags getStatusFlags() {
        return statusFlags;
    }

    /** Gets the choice-based object (see {@link BACnetLogDatum}) **/
    public BACnetLogDatum getLogDatum() {
        return logDatum;
    }

    @Override
    public String toString() {
        // The statusFlags part is left out of the text completely when the field is absent.
        return "BACnetLogRecord {" +
                "datetime=" + dateTime +
                ", logDatum=" + logDatum +
                (null != statusFlags ? ", statusFlags=" + statusFlags : "") +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetLogRecord that = (BACnetLogRecord) o;
        // Objects.equals treats two absent statusFlags as equal, and treats absent against present
        // as different.
        return Objects.equals(statusFlags, that.statusFlags) && Objects.equals(dateTime, that.dateTime) && Objects.equals(logDatum, that.logDatum);
    }

    @Override
    public int hashCode() {
        // When the flags are absent they are left out of the hash instead of being hashed as null.
        if (this.statusFlags == null) return Objects.hash(dateTime, logDatum);
        return Objects.hash(dateTime, logDatum, statusFlags);
    }
}
