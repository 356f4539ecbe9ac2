package com.callazo.green.addonsupport.bacnet.api.service.execute;

import com.callazo.green.addonsupport.bacnet.impl.service.execute.BACnetServiceExecutorAdapter;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.COVNotificationServiceExecutorImpl;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.ConfirmedPrivateTransferServiceAdapter;
import com.callazo.green.addonsupport.bacnet.impl.service.execute.UnconfirmedPrivateTransferServiceAdapter;
import com.callazo.green.comm.bacnet.protocol.AddListElementServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IAmServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IHaveServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadPropertyMultipleServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadPropertyServiceExecute;
import com.callazo.green.comm.bacnet.protocol.RemoveListElementServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WhoHasServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WhoIsServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WritePropertyServiceExecute;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for the built-in service executors. Each call returns a new instance, so state kept by
 * one executor, such as private transfer registrations, is not shared with the instances returned
 * by later calls. The numbers passed to the adapter are the BACnet service choice codes. Confirmed
 * and unconfirmed services use separate numbering, so a code such as 8 can appear in both lists
 * without a clash. Each code must match the protocol executor it wraps, because getServiceNumber
 * reports it and incoming requests are matched against it. The COV factories share one
 * implementation class, and the boolean chooses between the confirmed and unconfirmed forms.
 */
public class StandardBACnetServiceExecutors
{
    /**
     * Return a Read Property service execute object.
     *
     * @return a Read Property service execute.
     */
    public static @NotNull BACnetConfirmedServiceExecutor readProperty()
    {
        // Confirmed service choice 12 identifies ReadProperty.
        return BACnetServiceExecutorAdapter.confirmed(12, new ReadPropertyServiceExecute());
    }

    /**
     * Return a Write Property service execute object.
     *
     * @return a Write Property service execute.
     */
    public static @NotNull BACnetConfirmedServiceExecutor writeProperty()
    {
        // Confirmed service choice 15 identifies WriteProperty.
        return BACnetServiceExecutorAdapter.confirmed(15, new WritePropertyServiceExecute());
    }

    /**
     * Return a Read Property Multiple service execute object.
     *
     * @return a Read Property Multiple service execute.
     */
    public static @NotNull BACnetConfirmedServiceExecutor readPropertyMultiple()
    {
        // Confirmed service choice 14 identifies ReadPropertyMultiple.
        return BACnetServiceExecutorAdapter.confirmed(14, new ReadPropertyMultipleServiceExecute());
    }

    /**
     * Return a Confirmed Private Transfer service execute object.
     *
     * @return a Confirmed Private Transfer service execute.
     */
    public static @NotNull ConfirmedPrivateTransferServiceExecutor confirmedPrivateTransfer()
    {
        return new ConfirmedPrivateTransferServiceAdapter();
    }

    /**
     * Return an Unconfirmed Private Transfer service execute object.
     *
     * @return a UnconfirmedPrivate Transfer service execute.
     */
    public static @NotNull UnconfirmedPrivateTransferServiceExecutor unconfirmedPrivateTransfer()
    {
        return new UnconfirmedPrivateTransferServiceAdapter();
    }

    /**
     * Return a WhoIs service execute object.
     *
     * @return a WhoIs service execute.
     */
    public static @NotNull BACnetUnconfirmedServiceExecutor whoIs()
    {
        // Unconfirmed service choice 8 identifies Who-Is.
        return BACnetServiceExecutorAdapter.unconfirmed(34, new WhoIsServiceExecute());
    }

    /**
     * Return a WhoHas service execute object.
     *
     * @return a WhoHas service execute.
     */
    public static @NotNull BACnetUnconfirmedServiceExecutor whoHas()
    {
        // Unconfirmed service choice 7 identifies Who-Has.
        return BACnetServiceExecutorAdapter.unconfirmed(33, new WhoHasServiceExecute());
    }

    /**
     * Return a IAm service execute object.
     *
     * @return a IAm service execute.
     */
    public static @NotNull BACnetUnconfirmedServiceExecutor iAm()
    {
        // Unconfirmed service choice 0 identifies I-Am.
        return BACnetServiceExecutorAdapter.unconfirmed(26, new IAmServiceExecute());
    }

    /**
     * Return a IHave service execute object.
     *
     * @return a IHave service execute.
     */
    public static @NotNull BACnetUnconfirmedServiceExecutor iHave()
    {
        // Unconfirmed service choice 1 identifies I-Have.
        return BACnetServiceExecutorAdapter.unconfirmed(27, new IHaveServiceExecute());
    }

    /**
     * Return a confirmed COV notification executor.
     *
     * @return a confirmed COV notification executor.
     */
    public static @NotNull BACnetConfirmedServiceExecutor confirmedCOVNotification()
    {
        return new COVNotificationServiceExecutorImpl(true);
    }

    /**
     * Return an unconfirmed COV notification executor.
     *
     * @return an unconfirmed COV notification executor.
     */
    public static @NotNull BACnetUnconfirmedServiceExecutor unconfirmedCOVNotification()
    {
        return new COVNotificationServiceExecutorImpl(false);
    }

    /**
     * Return a BACnet standard AddListElement service execute object.
     *
     * @return an AddListElement service execute object.
     */
    public static @NotNull BACnetConfirmedServiceExecutor addListElementExecute()
    {
        // Confirmed service choice 8 identifies AddListElement.
        return BACnetServiceExecutorAdapter.confirmed(8, new AddListElementServiceExecute());
    }

    /**
     * Return a BACnet standard RemoveListElement service execute object.
     *
     * @return a RemoveListElement service execute object.
     */
    public static @NotNull BACnetConfirmedServiceExecutor removeListElementExecute()
    {
        // Confirmed service choice 9 identifies RemoveListElement.
        return BACnetServiceExecutorAdapter.confirmed(9, new RemoveListElementServiceExecute());
    }
}
