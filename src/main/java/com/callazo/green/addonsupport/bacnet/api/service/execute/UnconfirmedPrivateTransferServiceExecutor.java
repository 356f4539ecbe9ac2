package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.api.privatetransfer.DuplicatePrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.MissingPrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.UnconfirmedPrivateTransferExecutor;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Unconfirmed counterpart of the confirmed private transfer executor, with the same registration
 * rules. A vendorId or serviceNumber may be claimed by only one executor, and adding another
 * throws DuplicatePrivateTransferException. Class-based lookup and removal require the exact
 * class, so subclasses do not match. The T type on the vendorId getters is not checked at runtime,
 * so naming the wrong type gives a ClassCastException when the value is used, not at the lookup.
 * Because unconfirmed requests get no reply, the registered executor must send any result itself
 * through the plain server send.
 */
public interface UnconfirmedPrivateTransferServiceExecutor extends BACnetUnconfirmedServiceExecutor
{
    /**
     * Add a private transfer executor to this service.
     *
     * @param executor an executor to handle a private transfer executor.
     *
     * @throws DuplicatePrivateTransferException if a transfer that handles this
     * executor's vendorId or serviceNumber is already set.
     */
    void addPrivateTransfer(@NotNull UnconfirmedPrivateTransferExecutor executor)
            throws DuplicatePrivateTransferException;

    /**
     * Remove a private transfer executor with the given vendorId.
     *
     * @param vendorId vendorId for which executor is to be removed.
     *
     * @return true on successful removal; false if no such executor exists.
     */
    boolean removePrivateTransfer(int vendorId);

    /**
     * Remove the private transfer executor with a specified class.
     *
     * @param executorClass the class of the private transfer to remove. The class
     * must be exactly the same (not a subclass) of the executor to be removed.
     *
     * @return true on successful removal; false if the class didn't match an existing
     * executor.
     */
    boolean removePrivateTransfer(@NotNull Class<? extends UnconfirmedPrivateTransferExecutor> executorClass);

    /**
     * Return an optional private transfer for a given vendor id.
     *
     * @param vendorId the private transfer vendor id.
     * @param <T> the expected generic parameter used to simplify casting. This is
     *           *not* checked at runtime. If it's wrong, it will cause an
     *            exception.
     *
     * @return an optional private transfer.
     */
    @NotNull <T extends UnconfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(int vendorId);

    /**
     * Return an optional private transfer for a given class. The given class
     * based on its library class must also be exactly equal to the class
     * of the private transfer.
     *
     * @param executorClass the class of the private transfer executor
     * @param <T> the expected class of the private transfer.
     *
     * @return an optional private transfer executor. The provided class must be a concrete class
     * with class exactly the same class (not a subclass).
     */
    @NotNull <T extends UnconfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(@NotNull Class<T> executorClass);

    /**
     * Return a private transfer for a given vendor id to support a private transfer specifically.
     *
     * @param vendorId the vendor id to retrieve.
     * @param <T> the return type matching the vendor's executor type.
     *
     * @return the private transfer executor
     *
     * @throws MissingPrivateTransferException if no private transfer associated with
     * the given vendor id exists.
     */
    @NotNull <T extends UnconfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(int vendorId)
            throws MissingPrivateTransferException;

    /**
     * Return a private transfer for a given private transfer class to support a private transfer
     * specifically. The class must also be exactly equal to the executor's class.
     *
     * @param executorClass the class of the expected private transfer.
     * @param <T> the return type matching the vendor's executor type.
     *
     * @return the private transfer executor
     *
     * @throws MissingPrivateTransferException if no private transfer executor with the class exists.
     */
    @NotNull <T extends UnconfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(@NotNull Class<T> executorClass)
            throws MissingPrivateTransferException;
}
