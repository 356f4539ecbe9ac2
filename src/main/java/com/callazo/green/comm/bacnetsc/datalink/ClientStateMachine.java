/*
 * Drives a client through connecting to a primary hub, falling back to a failover hub, backing off
 * between rounds and keeping the link alive with heartbeats. Handlers request a state through
 * nextState, and runOneState copies it into state at the start of the following pass. run executes
 * passes back to back while they return NO_DELAY, then reschedules itself after a positive delay.
 * Blocking hub connects go to scheduler.runConnect; the handler then returns DONT_RESCHEDULE, and
 * the connect task picks the next state and reschedules the machine itself.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class ClientStateMachine implements ClientStateMachineInterface
{
    /**
     * Handler results in milliseconds: 1 s after a failed connect, 2 s between checks of a healthy
     * link, 100 ms while awaiting a connect accept. NO_DELAY runs the next pass at once;
     * DONT_RESCHEDULE leaves scheduling to a connect task.
     */
    final static long NORMAL_PAUSE_IN_MILLIS = 1000L;
    final static long ALL_GOOD_PAUSE_IN_MILLIS = 2000L;
    final static long WAITING_PAUSE_IN_MILLIS = 100L;
    final static long NO_DELAY = 0L;
    final static long DONT_RESCHEDULE = -1L;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private ClientInterface scClient;
    /**
     * state is the executing state that the is* queries read; nextState is what handlers request,
     * and it takes effect only at the next runOneState.
     */
    private AtomicReference<ClientState> state = new AtomicReference<>(ClientState.TRY_PRIMARY);
    private AtomicReference<ClientState> nextState = new AtomicReference<>(ClientState.TRY_PRIMARY);

    private Consumer<ClientState> stateObserver;
    private StateMachineScheduler scheduler;
    private SCTimeoutOptions timeouts;

    /**
     * Backoff in seconds for RETRY_DELAY. It starts at the minimum reconnect time and doubles
     * after each pause up to the maximum. It returns to the minimum after a connect is accepted or
     * new options are set.
     */
    private long retryDelayInSeconds;
    private long connectAcceptWaitStartTime = System.currentTimeMillis();
    private long lastPrimaryAttempt = System.currentTimeMillis();
    /**
     * Clock snapshot taken once per pass, so every timeout check in a pass compares against the
     * same instant.
     */
    private long currentTimeMillis = System.currentTimeMillis();
    private long lastHeartBeat;
    private boolean testingDontPause = false;

    ClientStateMachine(ClientInterface socket, Consumer<ClientState> observer, SCTimeoutOptions timeouts, StateMachineScheduler scheduler) {
        this.stateObserver = observer;
        this.scClient = socket;
        this.scheduler = scheduler;
        setTimeoutOptions(timeouts);
    }

    @Override
    public void setTimeoutOptions(SCTimeoutOptions timeouts) {
        this.timeouts = timeouts;
        // Replacing the options also restarts the backoff at the minimum.
        this.retryDelayInSeconds = timeouts.getMinimumReconnectTime();
    }

    void setTesting() { this.testingDontPause = true; }

    // called by client
    @Override
    public void start(){
        running.set( true);
        // running is set before scheduling because run exits at once while it is false.
        resecheduleAt(NO_DELAY );
    }

    private void resecheduleAt( long delay) {
        scheduler.schedule( this, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        running.set( false);
        scheduler.stop();
    }

    @Override
    public boolean isConnectedToPrimary() {
        return ( state.get() == ClientState.CONNECTED_PRIMARY);
    }

    @Override
    public boolean isConnectedToFailover() {
        return ( state.get() == ClientState.CONNECTED_FAILOVER);
    }

    @Override
    public boolean isAlive() {
        return running.get() && scheduler.isAlive();
    }

    void setRunning( boolean value) {                               // interface for testing
            running.set( value);
    }

    @Override
    public void run()
    {
        // Passes run back to back while each returns NO_DELAY. A positive delay is scheduled
        // afterwards; DONT_RESCHEDULE is not, since a connect task already owns the next
        // scheduling. A stop ends the loop without rescheduling.
        long delay = NO_DELAY;

        // keep the state machine running on its own thread
        while ( running.get() && delay == NO_DELAY ) {
            // move the current clock to the next state NOW
            this.currentTimeMillis = System.currentTimeMillis();

            // go through each state completely until encountering a delay
            delay = runOneState();              // return one sec delay, or two sec, or zero / idle, or reschedule

            // In test mode every result, even DONT_RESCHEDULE, counts as NO_DELAY, so passes
            // continue on this thread until running is cleared.
            if ( testingDontPause) {
                delay = NO_DELAY;
            }
        }
        if (running.get() && delay != DONT_RESCHEDULE) {
            scheduler.schedule( this, delay, TimeUnit.MILLISECONDS);
        }
    }

    long runOneState() {
        // Each transition therefore becomes visible one pass later. For example,
        // WAITING_PRIMARY_CONNECT requests CONNECTED_PRIMARY and returns NO_DELAY; this call on
        // the next loop turn switches state and notifies the observer.
        setCurrentState( nextState.get());                          // use the state requested in the last instance

        switch (state.get()) {
            case TRY_PRIMARY:
                return doStateTryPrimary();

            case WAITING_PRIMARY_CONNECT:
                return doStateWaitingPrimaryConnect();

            case CONNECTED_PRIMARY:
                return doStateConnectedPrimary();

            case TRY_FAILOVER:
                return doStateTryFailover();

            case WAITING_FAILOVER_CONNECT:
                return doStateWaitingFailoverConnect();

            case CONNECTED_FAILOVER:
                return doStateConnectedFailover();

            case RETRY_DELAY:
                return doStateRetryDelay();

            default:
                // programming error - the code needs updated for a state
                throw new IllegalStateException( state.get() + " switch case no implemented");
        }
    }

    private long doStateTryPrimary() {                              // delay DONT_RESCHEDULE
        scClient.disconnectAndClose();                              // just in case anything is in progress
        // doPrimaryConnect sets the next state and reschedules, so this pass returns
        // DONT_RESCHEDULE.
        scheduler.runConnect( this::doPrimaryConnect);
        return DONT_RESCHEDULE;
    }

    private SCConnection tryToConnect( String spaceDelimUris, boolean isPrimary) {
        // A value without spaces is one URI; otherwise it is read as a space-separated list.
        if ( spaceDelimUris.indexOf(' ') < 0) {
            return tryOneConnect( spaceDelimUris, isPrimary);
        }
        return splitAndTryToConnect(spaceDelimUris, isPrimary);
    }

    @Nullable
    private SCConnection splitAndTryToConnect(String spaceDelimUris, boolean isPrimary) {
        // Splitting on single spaces leaves empty entries for repeated spaces, which the blank
        // check skips. The first URI that connects wins; if all fail, the result is null.
        String[] uris = spaceDelimUris.trim().split(" ");
        SCConnection rval = null;
        for ( String uri : uris) {
            if ( !uri.isBlank()) {
                rval = tryOneConnect(uri, isPrimary);
                if ( rval != null) {        // return first success
                    return rval;
                }
            }
        }
        return rval;
    }

    private SCConnection tryOneConnect(String uri, boolean isPrimary) {
        // The option is in seconds, e.g. 5 becomes 5000 ms, applied to each URI attempt
        // separately.
        int timeoutInMillis = timeouts.getSocketConnectTimeout() * 1000;
        return scClient.connectToHub( uri, timeoutInMillis, isPrimary);
    }

    /**
     * Runs on the connect task. Success installs the connection, sends the connect request and
     * awaits the accept. Failure moves to TRY_FAILOVER after a 1 s pause.
     */
    private void doPrimaryConnect() {
        SCConnection connection = tryToConnect( scClient.getPrimaryUrl(), true);

        if (connection != null) {
            scClient.setConnection( connection);
            sendConnect();              // update connect accept wait start time
            setNextState(ClientState.WAITING_PRIMARY_CONNECT);
            resecheduleAt( NO_DELAY);
        } else {
            scClient.logInfo( "SC Client: failed to connect to primary hub " + scClient.getPrimaryUrl());
            setNextState(ClientState.TRY_FAILOVER);                    // idle wait before next attempt
            resecheduleAt( NORMAL_PAUSE_IN_MILLIS);
        }
    }

    private long doStateTryFailover() {                             // delay NO_DELAY or DONT_RESCHEDULE
        scClient.disconnectAndClose();                              // just in case

        Optional<String> failoverUrl = scClient.getFailoverUrl();
        // Without a failover URL the machine goes straight to the backoff pause within the same
        // loop.
        if (failoverUrl.isPresent()) {
            final String failoverHubURL = failoverUrl.get();
            scheduler.runConnect( () -> doFailoverConnect( failoverHubURL));
            return DONT_RESCHEDULE;
        }

        scClient.logInfo( "SC Client: no failover hub configured");
        setNextState(ClientState.RETRY_DELAY);                    // wait before next attempt
        return NO_DELAY;
    }

    /**
     * Like doPrimaryConnect, except that failure leads to RETRY_DELAY, ending the round.
     */
    private void doFailoverConnect( String failoverHubURL) {
        SCConnection connection = tryToConnect( failoverHubURL, false);

        if (connection != null) {
            scClient.setConnection( connection);
            sendConnect();              // update connect accept wait start time
            setNextState(ClientState.WAITING_FAILOVER_CONNECT);
            resecheduleAt( NO_DELAY);
        } else {
            scClient.logInfo( "SC Client: failed to connect to failover hub " + failoverHubURL);
            setNextState(ClientState.RETRY_DELAY);                    // idle wait before next attempt
            resecheduleAt( NORMAL_PAUSE_IN_MILLIS);
        }
    }

    /**
     * Polls every 100 ms until the hub accepts, rejects or the connection-wait timeout passes.
     * Acceptance resets the backoff; rejection or timeout falls through to the failover hub.
     */
    private long doStateWaitingPrimaryConnect() {                   // delay WAITING_PAUSE_IN_MILLIS or NO_DELAY
        if (scClient.isClientConnected()) {
            // fully connected
            scClient.logInfo("SC Client: CONNECTED_PRIMARY");
            setNextState(ClientState.CONNECTED_PRIMARY);
            retryDelayInSeconds = timeouts.getMinimumReconnectTime();
        } else if (scClient.isConnectRejected()) {
            // active hub is not the primary configured
            scClient.logError("SC Client: Primary hub rejected connect");
            setNextState(ClientState.TRY_FAILOVER);
        } else if (hasConnectAcceptTimedOut()) {
            scClient.logError("SC Client: Primary hub connect accept timeout - TRY_FAILOVER");
            setNextState(ClientState.TRY_FAILOVER);
        } else {
            return WAITING_PAUSE_IN_MILLIS;           // no states change if not accepted or timed out
        }
        return NO_DELAY;
    }

    /**
     * Rejection or timeout here goes to the backoff pause, not to another hub.
     */
    private long doStateWaitingFailoverConnect() {                      // delay WAITING_PAUSE_IN_MILLIS or NO_DELAY
        if (scClient.isClientConnected()) {
            // fully connected
            scClient.logInfo("SC Client: CONNECTED_FAILOVER");
            setNextState(ClientState.CONNECTED_FAILOVER);
            retryDelayInSeconds = timeouts.getMinimumReconnectTime();
        } else if (scClient.isConnectRejected()) {
            scClient.logError("SC Hub Client: Failover hub rejected connect");
            setNextState(ClientState.RETRY_DELAY);
        } else if (hasConnectAcceptTimedOut()) {
            scClient.logError("SC Hub Client: Failover hub connect accept timeout - IDLE");
            setNextState(ClientState.RETRY_DELAY);
        } else {
            return WAITING_PAUSE_IN_MILLIS;           // no states change if not accepted or timed out
        }
        return NO_DELAY;
    }

    /**
     * A closed socket and a connection no longer reported as connected both lead to TRY_FAILOVER.
     * Only a healthy link gets the heartbeat check and the 2 s pause.
     */
    private long doStateConnectedPrimary() {                        // delay ALL_GOOD_PAUSE_IN_MILLIS or NO_DELAY
        if (!scClient.isClientSocketOpen()) {
            // the singleton which is the socket is closed as requested or errored
            scClient.logInfo( "SC Client: lost connection to primary hub " + scClient.getPrimaryUrl());
            scClient.logInfo( "SC Client: TRY_FAILOVER");
            scClient.disconnectAndClose();      // just in case
            setNextState(ClientState.TRY_FAILOVER);
        } else if (scClient.isClientConnected()) {
            // keep connection alive if requested params
            keepConnectionAlive();
            return ALL_GOOD_PAUSE_IN_MILLIS;
        } else {
            scClient.logInfo( "SC Client: primary hub is no longer active hub at " + scClient.getPrimaryUrl());
            scClient.logInfo( "SC Client: TRY_FAILOVER");
            setNextState(ClientState.TRY_FAILOVER);
        }
        return NO_DELAY;
    }

    /**
     * On the failover hub a lost link returns to TRY_PRIMARY, and a healthy link periodically
     * tests the primary. The fallback text is only used in log messages.
     */
    private long doStateConnectedFailover() {                       // delay ALL_GOOD_PAUSE_IN_MILLIS, NO_DELAY or DONT_RESCHEDULE
        String failoverHubURL = scClient.getFailoverUrl().orElse( "???");
        if (!scClient.isClientSocketOpen()) {
            // the singleton which is the socket is closed as requested or errored
            scClient.logInfo( "SC Client: lost connection to failover hub " + failoverHubURL);
            scClient.logInfo( "SC Client: TRY_PRIMARY");
            setNextState(ClientState.TRY_PRIMARY);
        } else if (scClient.isClientConnected()) {
            if ( shouldRetryPrimary())
            {
                scheduler.runConnect( this::doRetryPrimary);
                return DONT_RESCHEDULE;
            }
            // keep connection alive if requested params
            keepConnectionAlive();
            return ALL_GOOD_PAUSE_IN_MILLIS;
        } else {
            scClient.logInfo( "SC Client: failover hub is no longer active hub at " + failoverHubURL);
            scClient.logInfo( "SC Client: TRY_PRIMARY");
            scClient.disconnectAndClose();      // just in case
            setNextState(ClientState.TRY_PRIMARY);
        }
        return NO_DELAY;
    }

    /**
     * If the primary answers, the machine switches to it. Otherwise nextState is still
     * CONNECTED_FAILOVER, and the next pass resumes there. Either way lastPrimaryAttempt takes the
     * snapshot of the pass that launched this test, so the next test waits a full primary-retry
     * interval.
     */
    private void doRetryPrimary() {
        // not yet connected to primary, so try to connect
        scClient.logInfo("SC Client: failover test of primary hub ");
        SCConnection primaryTestConnection = tryToConnect( scClient.getPrimaryUrl(), true);

        if (primaryTestConnection != null) {
            // primary connection made. set the connection to the new connection
            switchFromFailoverToPrimary( primaryTestConnection);
        }
        // else keep the connected failover connection
        lastPrimaryAttempt = currentTimeMillis;
        resecheduleAt( NO_DELAY);
    }

    /**
     * Returns the current backoff, then doubles it and queues TRY_PRIMARY. For example, a minimum
     * of 2 s and a maximum of 30 s give pauses of 2, 4, 8, 16, 30, 30 s, because 16 doubles to 32,
     * which is capped at 30.
     */
    private long doStateRetryDelay() {                              // delay the current retry delay
        scClient.disconnectAndClose();      // just in case
        long rval = retryDelayInSeconds * 1000L;
        slowDownRetry();
        setNextState(ClientState.TRY_PRIMARY);
        return rval;
    }

    /**
     * Uses the wall clock because it runs on connect tasks. The connect also counts as the last
     * heartbeat for keepConnectionAlive's timing.
     */
    private void sendConnect() {      // update connect accept wait start time
        scClient.sendConnect();
        long now = System.currentTimeMillis();
        connectAcceptWaitStartTime = now; // for timeout in states
        lastHeartBeat = now;
    }

    /**
     * The check is strictly greater: with a 10 s wait starting at 5000, a snapshot of 15000 has
     * not timed out, but 15001 has.
     */
    private boolean hasConnectAcceptTimedOut() {
        int timeoutInMillis = timeouts.getConnectionWaitTimeout() * 1000;
        return (currentTimeMillis - connectAcceptWaitStartTime) > timeoutInMillis;
    }

    /**
     * lastPrimaryAttempt starts at construction, so the first primary test waits a full interval.
     * For example, a 60 s retry with the last attempt at 0 fires at a snapshot of 60001.
     */
    private boolean shouldRetryPrimary() {
        int primaryRetryInMillis = timeouts.getPrimaryRetry() * 1000;
        return (lastPrimaryAttempt + primaryRetryInMillis < currentTimeMillis);
    }

    /**
     * The failover link is closed before the primary connection is installed, and the accept
     * timeout restarts from now.
     */
    private void switchFromFailoverToPrimary(SCConnection primaryTestConnection) {
        // Primary hub is now configured and active - disconnect from failover hub
        scClient.logInfo( "SC Client: primary hub active - disconnecting from failover");
        scClient.disconnectAndClose();
        scClient.setConnection( primaryTestConnection);

        setNextState(ClientState.WAITING_PRIMARY_CONNECT);
        sendConnect();          // update connect accept wait start time
    }

    /**
     * Returns the requested state, not the executing one.
     */
    ClientState getStateForTest() { return nextState.get(); }

    @Override
    public boolean isPrimaryState() {
        ClientState s = state.get();
        return s == ClientState.WAITING_PRIMARY_CONNECT
                || s == ClientState.CONNECTED_PRIMARY
                || s == ClientState.TRY_PRIMARY;
    }

    void setCurrentTimeMillisForTest(long millis) {
        this.currentTimeMillis = millis;
    }

    void setNextState(ClientState newState) {
        nextState.set(newState);
    }

    /**
     * Logs and notifies only on a real change, so repeated passes in one state stay silent.
     */
    void setCurrentState(ClientState newState) {
        ClientState oldState = state.get();
        if (oldState != newState) {
            // log this even if not notifying state change
            scClient.logInfo("***STATE CHANGE*** from " + oldState + " to " + newState);

            state.set(newState);
            notifyStateChange(state.get());
        }
    }

    private void slowDownRetry() {
        retryDelayInSeconds *= 2;
        if (retryDelayInSeconds > timeouts.getMaximumReconnectTime())
            retryDelayInSeconds = timeouts.getMaximumReconnectTime();
    }

    /**
     * Sends a heartbeat once the later of last client traffic and last heartbeat is more than the
     * initiating timeout ago; a timeout of zero disables sending. For example, a 30 s timeout with
     * last traffic at 100000 ms sends at a snapshot of 130001.
     */
    private void keepConnectionAlive() {
        long lastUsedTime = scClient.getLastUsedTime();
        long lastComm = Long.max(lastUsedTime, lastHeartBeat);
        int heartbeatTimeoutInSeconds = timeouts.getInitiatingHeartbeatTimeout();
        // if can send and needs to
        if (heartbeatTimeoutInSeconds != 0 && (currentTimeMillis > (lastComm + heartbeatTimeoutInSeconds * 1000))) {
            scClient.logInfo("SC Client: sending heartbeat");
            scClient.sendHeartbeat();
            lastHeartBeat = currentTimeMillis;
        }
        // if there is not an ack for the last heartbeat and time to disconnect
        if ((lastHeartBeat > lastUsedTime) && (currentTimeMillis > (lastHeartBeat + timeouts.getHeartbeatAckTimeout() * 1000))) {
            // Reached when no traffic has arrived since the last heartbeat and the ack timeout has
            // passed. A heartbeat sent in this call set lastHeartBeat to now, so the check cannot
            // fire in the same call. Only the connection is closed here; the state changes on a
            // later pass.
            scClient.logInfo("SC Client: heartbeat ack not received");
            scClient.disconnectAndClose();
        }
    }

    private void notifyStateChange(ClientState newState) {
        this.stateObserver.accept( newState);
    }
}
