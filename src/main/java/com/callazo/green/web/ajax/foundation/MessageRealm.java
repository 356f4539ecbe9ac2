package com.callazo.green.web.ajax.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.NamedDefaultThreadFactory;
import com.callazo.green.web.Location;
import com.callazo.green.web.ajax.MessageRealmCreationException;
import com.callazo.green.web.ajax.MessageRegistrantCreationException;
import com.callazo.green.web.ajax.envelope.MessageBundle;
import com.callazo.green.web.ajax.envelope.MessageEnvelope;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.MessagePayloadableXmlDocumentInterface;
import com.callazo.green.web.ajax.payload.MessagePayloadableXmlElementInterface;
import com.callazo.green.web.ajax.payload.MessagePayloadableXmlStringInterface;
import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the registrants, the worker pool and the outgoing payload queue for one realm of one
 * browser session; created on demand by getMessageRealm and kept by the session.
 */
public class MessageRealm {
    private final static CJTrace trace = new CJTrace(MessageRealm.class);
    /**
     * Shared by all realms and loaded once from the properties file; stays null until the first
     * lookup or an explicit load, so addMappedClass before that fails.
     */
    private static Properties classMapping = null;


    /**
     * Maps each registrant id to its single instance; lookup and creation happen under its own
     * lock in getRegistrant.
     */
    HashMap registrantHash = new HashMap();

    boolean strong = false;

    WebBrowserSession wbs;
    /**
     * Processed payloads are appended here from pool threads and the calling thread, so every add
     * holds the list's lock.
     */
    List payloadQueue = new ArrayList();


    ThreadPoolExecutor threadPool;
    ArrayBlockingQueue<Runnable> workerQueue;

    private class RegistrantWorkerThread implements Runnable{
        Registrant worker;
        MessagePayload incomingPayload;
        MessageEnvelope incomingEnvelope;
        String srcChannelId;
        CountDownLatch doneSignal;
        boolean async = false;

        /**
         * The payload is parsed here, before any thread is involved, so a bad message throws
         * CJException to dispatch and never reaches the pool.
         */
        RegistrantWorkerThread(Registrant worker, MessageEnvelope incomingEnvelope, String srcChannelId, CountDownLatch doneSignal, boolean async) throws CJException {
            this.worker = worker;
            String messageTypeId = incomingEnvelope.getMessageTypeId();
            this.incomingPayload = MessagePayload.getPayloadInstance(messageTypeId, incomingEnvelope.getPayloadAsString());
            this.incomingEnvelope = incomingEnvelope;
            this.srcChannelId = srcChannelId;
            this.doneSignal = doneSignal;
            this.async = async;

            // An async envelope releases its latch slot at construction, so disperseMessages never
            // waits for it; the finally block in run must then not count down again.
            if (async)
                doneSignal.countDown(); //in async mode, we can count down the request right away.
        }

        public void run() {
            synchronized (RegistrantWorkerThread.this) {

                // Location and its count are captured before processing so a runtime failure can
                // tell whether the page changed in the meantime.
                Location location = wbs.getLocationObject();
                int count = -1;
                if (location != null)
                    count = location.getCount();

                try {
                    if (trace.detail) {
                        trace.info("Calling registrant process method. Instance=[" + worker.getClass().getName() + "]");
                    }

                    // A null list from process would throw here and be handled as a runtime
                    // failure below.
                    List outgoingPayloadList = worker.process(incomingPayload);

                    Iterator iterator = outgoingPayloadList.iterator();
                    while (iterator.hasNext()) {
                        Object nextPayload = iterator.next();
                        MessagePayload currentPayload = null;
                        //if the datatype returned is a Messagepayload object, pass it along
                        if (nextPayload instanceof MessagePayload) {
                            currentPayload = (MessagePayload) nextPayload;


                            //if it is a bean, set it onto a container
                        } else if (nextPayload instanceof MessagePayloadableInterface) {
                            // Each non-payload result is wrapped in a fresh container; a wrapping
                            // failure drops only that item and the rest of the list still goes
                            // out.
                            currentPayload = MessagePayload.getPayloadContainer();
                            try {
                                currentPayload.setPayloadBean((MessagePayloadableInterface) nextPayload);
                            } catch (CJException e) {
                                trace.error("Exception when setting up the payload from a bean object.", e);
                                currentPayload = null;
                            }
                        //if it is an XML string, set it onto a container
                        } else if (nextPayload instanceof MessagePayloadableXmlStringInterface) {
                            currentPayload = MessagePayload.getPayloadContainer();
                            try {
                                currentPayload.setPayloadBean((MessagePayloadableXmlStringInterface)nextPayload);
                            } catch (CJException e) {
                                trace.error("Exception when setting up the payload from am XML string.", e);
                                currentPayload = null;
                            }

                        //if it is an XML Element object, set it onto a container
                        } else if (nextPayload instanceof MessagePayloadableXmlElementInterface) {
                            currentPayload = MessagePayload.getPayloadContainer();
                            try {
                                currentPayload.setPayloadBean((MessagePayloadableXmlElementInterface)nextPayload);
                            } catch (CJException e) {
                                trace.error("Exception when setting up the payload from am XML Element.", e);
                                currentPayload = null;
                            }

                        //if it is an XML document object, set it onto a container
                        } else if (nextPayload instanceof MessagePayloadableXmlDocumentInterface) {
                            currentPayload = MessagePayload.getPayloadContainer();
                            try {
                                currentPayload.setPayloadBean((MessagePayloadableXmlDocumentInterface)nextPayload);
                            } catch (CJException e) {
                                trace.error("Exception when setting up the payload from am XML Document.", e);
                                currentPayload = null;
                            }

                            //otherwise log an error, and kill that payload
                        } else {
                            trace.error("The payload must be either an instance of MessagePayload or MessagePayloadableInterface: this payload must be ignored." +
                                    "class=[" + nextPayload.getClass().getName() + "]");
                            currentPayload = null;
                        }
                        // Dropped items are skipped, and each kept payload is tied to the envelope
                        // that caused it before it is queued.
                        if (currentPayload != null) {
                            currentPayload.setSourceEnvelope(incomingEnvelope);

                            synchronized (payloadQueue) {
                                payloadQueue.add(currentPayload);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // Errors are shown to the user only in strong mode or while the page is
                    // unchanged, so work left over from a page already left stays silent apart
                    // from tracing.
                    Location locationNow = wbs.getLocationObject();
                    //only issue messages and exceptions if in strict mode or if the webbrowsersession object is still on the same page.
                    if (isStrong() || (location != null && count == locationNow.getCount())) {
                        CJProduct.logFault("Unexpected runtime exception", e);

                        wbs.notifyUserOfError(3000, CJIO.encodeDelimiters(e.getMessage()));
                    }
                    if (trace.general) {
                        trace.error("Runtime exception from registrant process method.", e);
                    }
                } finally {
                    // Exactly one countdown per envelope: async already did it in the constructor,
                    // realtime does it here even when process threw.
                    if (async) {
                        //if running on a worker thread, the countdown for incoming requests was done out of band
                        if (trace.verbose)
                            trace.info("Async request signal already decremented [" + doneSignal.toString() + "] to " + doneSignal.getCount());
                    } else {
                        //for realtime requests, the countdown for incoming requests needs to be done in-band
                        doneSignal.countDown();
                        if (trace.verbose)
                            trace.info("Realtime request Decrementing signal [" + doneSignal.toString() + "] to " + doneSignal.getCount());

                    }
                }
            }
        }
    }


    public MessageRealm(WebBrowserSession wbs) {
        this.wbs = wbs;

        workerQueue =  new ArrayBlockingQueue<Runnable>(1024);
        // Four core threads, up to thirty-two, idle extras retire after twenty seconds. With 1024
        // queued tasks and all threads busy, execute rejects further async work.
        threadPool = new ThreadPoolExecutor(4,32, 20, TimeUnit.SECONDS, workerQueue,new NamedDefaultThreadFactory("MessageRealm"));
    }

    //placeholder for the "realm count" client side token
    public String getCount() {
        // This token is derived from the identity hash code, so a new realm gives a different
        // value and envelopes carrying the old token are ignored.
        return Integer.toHexString(hashCode());
    }


    /**
     * Returns null when the payload could not be parsed; in that case the latch slot has already
     * been released here.
     */
    private RegistrantWorkerThread dispatch(final Registrant worker, MessageEnvelope messageEnvelope, String channelId, CountDownLatch doneSignal, boolean async) {

        RegistrantWorkerThread workerThread = null;
        try {
            workerThread = new RegistrantWorkerThread(worker, messageEnvelope, channelId, doneSignal, async);
            // Realtime work runs on the calling thread, so this returns only after the reply is
            // queued; async work goes to the pool.
            if (async) {
                //for messages which won't require a response, you can return right away and dispatch a worker in the background, because the client-side completion signaling can be done out of band.
                threadPool.execute(workerThread);
            } else {
                //for messages which require a response, they must be processed right away - on the same thread - because blocking is acceptable (we have to wait for the response anyway)
                //.. and this method must return only after the reply has been issued.
                workerThread.run();
            }

        } catch (CJException e) {
            trace.error("problem dispatching the worker thread for the registrant - Queuing an error for the client.", e);
            //the worker was never created, so release its slot in the signal
            doneSignal.countDown();
        }
        return workerThread;

    }



    /**
     * The processing an incoming bundle of messages starts here
     */

    public void disperseMessages(MessageBundle incomingMessageBundle) {
        List envelopes = incomingMessageBundle.getMessageEnvelopes();
        // One latch slot per envelope; every path below must release exactly one, or the wait at
        // the end blocks for good.
        CountDownLatch doneSignal = new CountDownLatch(envelopes.size());

        if (trace.verbose)
            trace.info("Initialized signal [" + doneSignal.toString() + "] to " + doneSignal.getCount());

        Iterator iterator = envelopes.iterator();
        while (iterator.hasNext()) {
            MessageEnvelope nextEnvelope = (MessageEnvelope) iterator.next();

            //Ensure that the envelope was dispatched with the same realm count as the current session's realmcount.
            //if the realm count is empty, then it will pass through here just fine.
            if (nextEnvelope.getMessageRealmCount().isEmpty() || getCount().equals(nextEnvelope.getMessageRealmCount())) {
                // This flag guards against a second countdown if dispatch already ran and
                // something later throws.
                boolean dispatched = false;
                try {
                    Registrant nextRegistrant = getRegistrant(nextEnvelope.getConsumerId());
                    // Any priority other than realtime, compared ignoring case, is handled
                    // asynchronously.
                    boolean async = !nextEnvelope.getMessagePriority().equalsIgnoreCase(MessageEnvelope.REALTIME_PRIORITY.toString());

                    dispatch(nextRegistrant, nextEnvelope, incomingMessageBundle.getChannelId(), doneSignal, async);
                    dispatched = true;
                    if (trace.verbose)
                        trace.info("Processing Envelope : " + nextEnvelope.getPayloadAsString());

                    //If the flag requests navigation on request, mark the session as navigated.
                    if (nextEnvelope.getFlagNavigationOnResponse() == MessageEnvelope.NavFlag.navOnReq || nextEnvelope.getFlagNavigationOnResponse() == MessageEnvelope.NavFlag.navOnReqResp) {
                        wbs.navigated();
                    }

                } catch (CJException e) {
                    trace.error("Error dispatching registrant worker.", e);
                    //nothing was dispatched for this envelope, so release its slot in the signal
                    if (!dispatched)
                        doneSignal.countDown();
                }
            } else {
                if (trace.detail) {
                    trace.info("Message realmCount " + nextEnvelope.getMessageRealmCount() + " does not match current realmCount " + getCount() + " ignoring the message");
                }
                // Rejected envelopes release their slot at once.
                doneSignal.countDown();
            }

        }

        // Returns only after every realtime envelope has produced its reply.
        waitForRealtimeRequests(doneSignal);
    }
    private void waitForRealtimeRequests(CountDownLatch doneSignal) {
        try {

            if (trace.verbose)
                trace.info("waiting on signal : " + doneSignal.toString());
            //Block until all of the realtime client-side requests have been handled.
            //Async requests (which don't require a response) have already acked their signal countdown, so they don't need to be consumed here
            doneSignal.await();
            if (trace.verbose)
                trace.info("waited on signal : " + doneSignal.toString());
        } catch (InterruptedException e) {
            //interrupted while waiting; continue without the remaining replies
        }
    }

    /**
     * Closes every registrant and drops queued payloads; shutdownNow interrupts running workers
     * and discards queued async work.
     */
    public void close() {
        Iterator iterator = registrantHash.values().iterator();
        while (iterator.hasNext()) {
            Registrant nextRegstrant = (Registrant) iterator.next();
            trace.info("closing registrant " + nextRegstrant.getRegistrantId());
            nextRegstrant.close();
        }
        registrantHash.clear();
        payloadQueue.clear();
        threadPool.shutdownNow();

    }

    public Registrant getRegistrant(String registrantId) throws MessageRegistrantCreationException {
        synchronized (registrantHash) {
            Registrant currentRegistrant = (Registrant) registrantHash.get(registrantId);

            if (currentRegistrant == null) {

                // The class comes from the id-to-class mapping, loaded on first use.
                Class registrantClass = getMappedClass(registrantId);

                Class[] argClasses = {WebBrowserSession.class};
                Object[] argInstances = {wbs};

                Constructor constructor = null;
                try {
                    // The class must declare a constructor that takes exactly a WebBrowserSession.
                    constructor = registrantClass.getDeclaredConstructor(argClasses);
                } catch (NoSuchMethodException e) {
                    String msg = "no valid constructor available for registrant class " + registrantClass.getName() + "]";
                    trace.error(msg, e);
                    throw new MessageRegistrantCreationException(msg, e);

                }
                //then call the constructor to get a new instance of the class
                try {
                    currentRegistrant = (Registrant) constructor.newInstance(argInstances);
                    if (currentRegistrant == null) {
                        String msg = "unable to create instance of registrant class [" + registrantClass.getName() + "]: newInstance returned null ";
                        trace.error(msg);
                        throw new MessageRegistrantCreationException(msg);
                    }
                    currentRegistrant.setRegistrantId(registrantId);
                } catch (Throwable e) {
                    String msg = "unable to create instance of registrant class [" + registrantClass.getName() + "]";
                    trace.error(msg, e);
                    throw new MessageRegistrantCreationException(msg, e);

                }

                // Registrants created for a session that is no longer active are closed and not
                // cached, yet still returned to this caller.
                if (currentRegistrant.wbs.isActive()) {
                    registrantHash.put(registrantId, currentRegistrant);
                } else {
                    String msg = "WebBrowserSession is invalid! Close registrant class [" + registrantClass.getName() + "], and don't add it to registrantHash.";
                    trace.error(msg);
                    currentRegistrant.close();
                }
            }
            return currentRegistrant;
        }
    }

    private Class getMappedClass(String registrantId) throws MessageRegistrantCreationException {
        //First load the registrant id to class name mapping
        loadRegistrantProperties();
        //Next look up the registrant class
        try {
            String name = classMapping.getProperty(registrantId);
            if (name == null)
                throw new MessageRegistrantCreationException("Unsupported registrant id: " + registrantId + " It was not found in the registrantclasses.properties file.");
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new MessageRegistrantCreationException("Unsupported registrant id: " + registrantId + " The class in the registrantclasses.properties file was not found.", e);
        }

    }

    protected static void addMappedClass(String id, Class classToMap) {
        classMapping.put(id, classToMap.getName());
    }

    //Load the registrant id to class name mapping
    public static synchronized void loadRegistrantProperties() throws MessageRegistrantCreationException {
        // The check and the load run under the class lock, and the mapping is published only once
        // the file has been read, so a failed read is retried on the next call.
        if (classMapping == null) {
            try {
                Properties loaded = new Properties();
                // The file lives under WEB-INF in the web root, mapping registrant ids to fully
                // qualified class names.
                try (FileInputStream finput = new FileInputStream(new File(CJProductDirectories.getWebrootDir(), "WEB-INF" + File.separator + "registrantclasses.properties"))) {
                    loaded.load(finput);
                }
                classMapping = loaded;
            } catch (Exception e) {
                throw new MessageRegistrantCreationException("unable to get registrant classes properties file", e);
            }
        }
    }

    public static MessageRealm getMessageRealm(WebBrowserSession wbs, String realmId) throws MessageRealmCreationException {

        MessageRealm begottenRealm;

        try {
            begottenRealm = wbs.getMessageRealm(realmId);
        } catch (CJInvalidSessionException e) {
            throw new MessageRealmCreationException(e.getMessage());
        }

        // The session owns the realm; if it rejects the new one as invalid, the realm is closed so
        // its pool does not linger.
        if (begottenRealm == null) {
            if (trace.general)
                trace.info("creating realm [" + realmId + "] in session [" + wbs.getId() + "] wbs=[" + wbs + "]");
            begottenRealm = new MessageRealm(wbs);
            try {
                wbs.addMessageRealm(realmId, begottenRealm);
            } catch (CJInvalidSessionException e) {
                begottenRealm.close();
                throw new MessageRealmCreationException(e.getMessage());
            }
        }

        if (begottenRealm == null) {
            String msg = "Unable to find a realm for realmId=[" + realmId + "]";
            trace.error(msg);
            throw new MessageRealmCreationException(msg);
        }
        return begottenRealm;
    }

    public List getPayloadQueue() {
        return payloadQueue;
    }

    public boolean isStrong() {
        return strong;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    public static Properties getClassMapping() {
        return classMapping;
    }
}
