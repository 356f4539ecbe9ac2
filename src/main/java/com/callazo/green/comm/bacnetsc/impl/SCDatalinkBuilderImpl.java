/*
 * Collects the settings for a BACnet/SC datalink through chained setters and turns them into a
 * configured SCDatalink in create(). Each setter stores one value and returns the builder, so
 * calls can come in any order before create(). Length limits are clamped as they are set: the NPDU
 * limit is raised to at least 1497 and the BVLC limit to at least 5705. create() then raises the
 * BVLC limit again so that it is never smaller than the NPDU limit plus 4208. Settings that were
 * never supplied are skipped or passed on as empty Optionals.
 */
package com.callazo.green.comm.bacnetsc.impl;

import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.comm.bacnetsc.api.SCDatalinkBuilder;
import com.callazo.green.comm.bacnetsc.api.SCStateNotification;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.datalink.SCDatalink;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

public class SCDatalinkBuilderImpl implements SCDatalinkBuilder {
    private boolean enableHub = false;
    private MACAddress vmacAddress;

    private String primaryUriString = "";
    private String failoverUriString = "";
    /**
     * A fresh random UUID is made for each builder, so datalinks built from separate builders
     * differ unless setUuid is called.
     */
    private UUID uuid = UUID.randomUUID();

    private InetAddress inetAddress;
    private String uriWithSpaces;
    /**
     * Default port used when setPort is never called.
     */
    private int uriPort = 443;

    private int identifier;
    private TrustManager trustManager;
    private KeyManagerFactory keyManagerFactory;
    private MetricRegistry metricRegistry;
    private Consumer<String> errorObserver;
    private Consumer<SCStateNotification> stateObserver;
    private SCTimeoutOptions timeoutOptions;
    // minimum accepted lengths; requested values below these are raised to them
    private int maxNPDULengthAccepted = 1497;
    private int maxBVLCLengthAccepted = 5705;
    /**
     * -1 marks the limit as unset, and create() then leaves the datalink's own limit alone.
     */
    private int connectionLimit = -1;
    private Consumer<Boolean> captureStateConsumer;

    @Override
    public SCDatalinkBuilder enableHub() {
        enableHub = true;
        return this;
    }

    @Override
    public SCDatalinkBuilder setConnectionLimit(int limit) {
        this.connectionLimit = limit;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setVMAC(MACAddress vmacAddress) {
        this.vmacAddress = vmacAddress;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setPrimaryHubUri(String primaryUriString) {
        this.primaryUriString = primaryUriString;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setFailoverHubUri(String failoverUriString) {
        this.failoverUriString = failoverUriString;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setMetricsRegistry(MetricRegistry registry) {
        this.metricRegistry = registry;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setStateObserver(Consumer<SCStateNotification> stateObserver) {
        this.stateObserver = stateObserver;
        return this;
    }

    @Override
    public SCDatalinkBuilder setServerErrorObserver(Consumer<String> errorObserver) {
        this.errorObserver = errorObserver;
        return this;
    }

    @Override
    public SCDatalinkBuilder setTimeoutHandler(SCTimeoutOptions timeoutHandler) {
        this.timeoutOptions = timeoutHandler;
        return this;
    }

    @Override
    public SCDatalinkBuilder maxBVLCLengthAccepted(int maxBVLCLengthAccepted) {
        // A request below 5705 is raised to 5705, so 4000 becomes 5705 while 8000 is kept as 8000.
        this.maxBVLCLengthAccepted = (maxBVLCLengthAccepted < 5705) ? 5705 : maxBVLCLengthAccepted;
        return this;
    }

    @Override
    public SCDatalinkBuilder maxAPDULengthAccepted(int apduLength) {
        // the NPDU length adds room for the network header to the APDU length
        this.maxNPDULengthAccepted = apduLength + 24;
        // Worked through: an APDU length of 1476 gives 1500 and is kept, while 1000 gives 1024 and
        // is raised to the 1497 floor.
        if (maxNPDULengthAccepted < 1497)
            maxNPDULengthAccepted = 1497;
        return this;
    }

    @Override
    public SCDatalinkBuilder setCaptureStateConsumer(Consumer<Boolean> captureStateConsumer) {
        this.captureStateConsumer = captureStateConsumer;
        return this;
    }

    @Override
    public SCDatalink create() {
        // The metrics registry and state observer are wrapped with Optional.ofNullable, so leaving
        // them unset passes an empty Optional instead of null.
        SCDatalink datalink = new SCDatalink(vmacAddress, uuid, primaryUriString, failoverUriString,
                inetAddress, uriPort, identifier,
                keyManagerFactory, trustManager,
                Optional.ofNullable(metricRegistry),
                Optional.ofNullable(stateObserver));
        datalink.setEnableHub(enableHub);
        // Direct-connect URIs, timeout options and the error observer are passed to the datalink
        // only when they were set, so unset values keep the datalink's own defaults.
        if (uriWithSpaces != null) datalink.setDirectConnectUris(uriWithSpaces);
        if (timeoutOptions != null) datalink.setTimeoutOptions(timeoutOptions);
        if (errorObserver != null) datalink.setErrorObserver(errorObserver);
        // the BVLC length must hold the largest NPDU plus the BVLC header
        if (maxBVLCLengthAccepted < maxNPDULengthAccepted + 4208)
            maxBVLCLengthAccepted = maxNPDULengthAccepted + 4208;
        // Any limit of zero or more is applied, including 0; only the default of -1 is skipped.
        if (connectionLimit > -1) datalink.setConnectionLimit(connectionLimit);
        // This stores the raised BVLC value in the builder field, so a later create() call starts
        // from it. With the defaults, 1497 + 4208 is 5705 and nothing changes. An APDU length of
        // 2000 gives an NPDU limit of 2024 and a BVLC limit of at least 6232.
        datalink.setMaxBVLCLengthAccepted(maxBVLCLengthAccepted);
        datalink.setMaxNPDULengthAccepted(maxNPDULengthAccepted);
        // Called even when no consumer was set, so the datalink receives null in that case.
        datalink.initCaptureStateConsumer(captureStateConsumer);
        return datalink;
    }

    @Override
    public SCDatalinkBuilder setAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
        return this;
    }

    @Override
    public SCDatalinkBuilder setDirectConnectUris(String uriWithSpaces) {
        this.uriWithSpaces = uriWithSpaces;
        return this;
    }

    @Override
    public SCDatalinkBuilderImpl setPort(int port) {
        this.uriPort = port;
        return this;
    }

    @Override
    public SCDatalinkBuilder setIdentifier(int identifier) {
        this.identifier = identifier;
        return this;
    }

    @Override
    public SCDatalinkBuilder setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    @Override
    public SCDatalinkBuilder setKeyManagerFactory(KeyManagerFactory keyManagerFactory) {
        this.keyManagerFactory = keyManagerFactory;
        return this;
    }
}
