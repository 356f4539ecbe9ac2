/*
 * Maps BACnet property identifiers between numeric ids and hyphenated names. Each enum constant
 * carries an id and a name, and two static lookup methods search by either one. Both delegate to a
 * single LookupCache, which is built the first time either lookup runs. That cache holds an array
 * indexed by id and a HashMap keyed by name, filled in declaration order so that later constants
 * replace earlier ones with the same id or name, except that unassigned_ placeholders never
 * replace an id entry. Name lookups first pass through Alias, which rewrites a few alternate names
 * to their standard form, while isAshraeReserved classifies any int by range alone.
 */
package com.callazo.green.addonsupport.bacnet.property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines the known BACnet Property Identifiers.
 *
 * Property identifiers from 0 to 511 and those having ids >= 4194304 lie in the ranges reserved by ASHRAE.
 * Call {@link #isAshraeReserved(int)} to determine whether an id falls in one of those ranges.
 */
@SuppressWarnings("unused")
public enum BACnetPropertyIdentifiers implements PropertyIdentifier {
    /**
     * Each constant pairs a numeric property id with a hyphenated name: getId feeds lookup(int)
     * and getName feeds lookup(String). Constants are listed mostly by Java name, not by id. Their
     * order matters only where two constants share an id or a name, because LookupCache walks
     * values() in declaration order and the later entry wins.
     */
    absenteeLimit(244, "absentee-limit"),
    acceptedModes(175, "accepted-modes"),
    accessAlarmEvents(245, "access-alarm-events"),
    accessDoors(246, "access-doors"),
    accessEvent(247, "access-event"),
    accessEventAuthenticationFactor(248, "access-event-authentication-factor"),
    accessEventCredential(249, "access-event-credential"),
    accessEventTag(322, "access-event-tag"),
    accessEventTime(250, "access-event-time"),
    accessTransactionEvents(251, "access-transaction-events"),
    accompaniment(252, "accompaniment"),
    accompanimentTime(253, "accompaniment-time"),
    /**
     * Id 0 is the smallest id here, so this constant sits at index 0 of the lookup array and
     * lookup(0) returns it.
     */
    ackedTransitions(0, "acked-transitions"),
    ackRequired(1, "ack-required"),
    action(2, "action"),
    actionText(3, "action-text"),
    activationTime(254, "activation-time"),
    activeAuthenticationPolicy(255, "active-authentication-policy"),
    activeCovMultipleSubscriptions(481, "active-cov-multiple-subscriptions"),
    activeText(4, "active-text"),
    activeCovSubscriptions(152, "active-cov-subscriptions"),
    activeVtSessions(5, "active-vt-sessions"),
    actualShedLevel(212, "actual-shed-level"),
    adjustValue(176, "adjust-value"),
    alarmValue(6, "alarm-value"),
    alarmValues(7, "alarm-values"),
    alignIntervals(193, "align-intervals"),
    all(8, "all"),
    allowGroupDelayInhibit(365, "allow-group-delay-inhibit"),
    allWritesSuccessful(9, "all-writes-successful"),
    apduLength(399, "apdu-length"),
    apduSegmentTimeout(10, "apdu-segment-timeout"),
    apduTimeout(11, "apdu-timeout"),
    applicationSoftwareVersion(12, "application-software-version"),
    archive(13, "archive"),
    assignedAccessRights(256, "assigned-access-rights"),
    assignedLandingCalls(447, "assigned-landing-calls"),
    attemptedSamples(124, "attempted-samples"),
    auditSourceReporter(497, "audit-source-reporter"),
    auditLevel(498, "audit-level"),
    auditNotificationRecipient(499, "audit-notification-recipient"),
    auditablePriorityFilter(500, "auditable-priority-filter"),
    auditableOperations(501, "auditable-operations"),
    authenticationFactors(257, "authentication-factors"),
    authenticationPolicyList(258, "authentication-policy-list"),
    authenticationPolicyNames(259, "authentication-policy-names"),
    authenticationStatus(260, "authentication-status"),
    authorizationExemptions(364, "authorization-exemptions"),
    authorizationMode(261, "authorization-mode"),
    autoSlaveDiscovery(169, "auto-slave-discovery"),
    averageValue(125, "average-value"),
    backupAndRestoreState(338, "backup-and-restore-state"),
    backupFailureTimeout(153, "backup-failure-timeout"),
    backupPreparationTime(339, "backup-preparation-time"),
    bacnetIpGlobalAddress(407, "bacnet-ip-global-address"),
    bacnetIpMode(408, "bacnet-ip-mode"),
    bacnetIpMulticastAddress(409, "bacnet-ip-multicast-address"),
    bacnetIpNatTraversal(410, "bacnet-ip-nat-traversal"),
    bacnetIpUdpPort(412, "bacnet-ip-udp-port"),
    bacnetIpv6Mode(435, "bacnet-ipv6-mode"),
    bacnetIpv6UdpPort(438, "bacnet-ipv6-udp-port"),
    bacnetIpv6MulticastAddress(440, "bacnet-ipv6-multicast-address"),
    baseDeviceSecurityPolicy(327, "base-device-security-policy"),
    bbmdAcceptFdRegistrations(413, "bbmd-accept-fd-registrations"),
    bbmdBroadcastDistributionTable(414, "bbmd-broadcast-distribution-table"),
    bbmdForeignDeviceTable(415, "bbmd-foreign-device-table"),
    belongsTo(262, "belongs-to"),
    bias(14, "bias"),
    bitMask(342, "bit-mask"),
    bitText(343, "bit-text"),
    blinkWarnEnable(373, "blink-warn-enable"),
    bufferSize(126, "buffer-size"),
    carAssignedDirection(448, "car-assigned-direction"),
    carDoorCommand(449, "car-door-command"),
    carDoorStatus(450, "car-door-status"),
    carDoorText(451, "car-door-text"),
    carDoorZone(452, "car-door-zone"),
    carDriveStatus(453, "car-drive-status"),
    carLoad(454, "car-load"),
    carLoadUnits(455, "car-load-units"),
    carMode(456, "car-mode"),
    carMovingDirection(457, "car-moving-direction"),
    carPosition(458, "car-position"),
    changeOfStateCount(15, "change-of-state-count"),
    changeOfStateTime(16, "change-of-state-time"),
    changesPending(416, "changes-pending"),
    channelNumber(366, "channel-number"),
    clientCovIncrement(127, "client-cov-increment"),
    command(417, "command"),
    commandTimeArray(430, "command-time-array"),
    configurationFiles(154, "configuration-files"),
    controlGroups(367, "control-groups"),
    controlledVariableReference(19, "controlled-variable-reference"),
    controlledVariableUnits(20, "controlled-variable-units"),
    controlledVariableValue(21, "controlled-variable-value"),
    count(177, "count"),
    countBeforeChange(178, "count-before-change"),
    countChangeTime(179, "count-change-time"),
    covIncrement(22, "cov-increment"),
    covPeriod(180, "cov-period"),
    covResubscriptionInterval(128, "cov-resubscription-interval"),
    covuPeriod(349, "covu-period"),
    covuRecipients(350, "covu-recipients"),
    credentialDisable(263, "credential-disable"),
    credentials(265, "credentials"),
    credentialsInZone(266, "credentials-in-zone"),
    credentialStatus(264, "credential-status"),
    currentCommandPriority(431, "current-command-priority"),
    currentNotifyTime(129, "current-notify-time"),
    databaseRevision(155, "database-revision"),
    datelist(23, "datelist"),
    daylightSavingsStatus(24, "daylight-savings-status"),
    daysRemaining(267, "days-remaining"),
    deadband(25, "deadband"),
    defaultFadeTime(374, "default-fade-time"),
    defaultPresentValue(492, "default-present-value"),
    defaultRampRate(375, "default-ramp-rate"),
    defaultStepIncrement(376, "default-step-increment"),
    defaultSubordinateRelationship(490, "default-subordinate-relationship"),
    defaultTimeout(393, "default-timeout"),
    deleteOnForward(502, "delete-on-forward"),
    deployedProfileLocation(484, "deployed-profile-location"),
    derivativeConstant(26, "derivative-constant"),
    derivativeConstantUnits(27, "derivative-constant-units"),
    description(28, "description"),
    descriptionOfHalt(29, "description-of-halt"),
    deviceAddressBinding(30, "device-address-binding"),
    deviceType(31, "device-type"),
    /**
     * Id 507 is the largest id among the constants, so LookupCache sizes its array to 508 slots
     * and lookup(int) returns null for 508 and above. Adding a constant with a larger id enlarges
     * the array without further changes, since the size is computed from the highest id present.
     */
    deviceUuid(507, "device-uuid"),
    directReading(156, "direct-reading"),
    distributionKeyRevision(328, "distribution-key-revision"),
    doNotHide(329, "do-not-hide"),
    doorAlarmState(226, "door-alarm-state"),
    doorExtendedPulseTime(227, "door-extended-pulse-time"),
    doorMembers(228, "door-members"),
    doorOpenTooLongTime(229, "door-open-too-long-time"),
    doorPulseTime(230, "door-pulse-time"),
    doorStatus(231, "door-status"),
    doorUnlockDelayTime(232, "door-unlock-delay-time"),
    dutyWindow(213, "duty-window"),
    effectivePeriod(32, "effective-period"),
    egressActive(386, "egress-active"),
    egressTime(377, "egress-time"),
    elapsedActiveTime(33, "elapsed-active-time"),
    elevatorGroup(459, "elevator-group"),
    entryPoints(268, "entry-points"),
    energyMeter(460, "energy-meter"),
    energyMeterRef(461, "energy-meter-ref"),
    errorLimit(34, "error-limit"),
    escalatorMode(462, "escalator-mode"),
    eventAlgorithmInhibit(354, "event-algorithm-inhibit"),
    eventAlgorithmInhibitRef(355, "event-algorithm-inhibit-ref"),
    eventDetectionEnable(353, "event-detection-enable"),
    eventEnable(35, "event-enable"),
    eventMessageTexts(351, "event-message-texts"),
    eventMessageTextsConfig(352, "event-message-texts-config"),
    eventState(36, "event-state"),
    eventTimeStamps(130, "event-time-stamps"),
    eventType(37, "event-type"),
    eventParameters(83, "event-parameters"),

    exceptionSchedule(38, "exception-schedule"),
    executionDelay(368, "execution-delay"),
    exitPoints(269, "exit-points"),
    expectedShedLevel(214, "expected-shed-level"),

    expirationTime(270, "expiration-time"),
    extendedTimeEnable(271, "extended-time-enable"),
    failedAttemptEvents(272, "failed-attempt-events"),
    failedAttempts(273, "failed-attempts"),
    failedAttemptsTime(274, "failed-attempts-time"),
    faultHighLimit(388, "fault-high-limit"),
    faultLowLimit(389, "fault-low-limit"),
    faultParameters(358, "fault-parameters"),
    faultSignals(463, "fault-signals"),
    faultType(359, "fault-type"),
    faultValues(39, "fault-values"),
    /**
     * This name and the next are stored in this exact form, and name matching is exact, so
     * lookup(String) finds this constant only with the string "fdBbmdAddress".
     */
    fdBbmdAddress(418, "fdBbmdAddress"),
    fdSubscriptionLifetime(419, "fdSubscriptionLifetime"),
    feedbackValue(40, "feedback-value"),
    fileAccessMethod(41, "file-access-method"),
    fileSize(42, "file-size"),
    fileType(43, "file-type"),
    firmwareRevision(44, "firmware-revision"),
    floorNumber(506, "floor-number"),
    fullDutyBaseline(215, "full-duty-baseline"),
    globalIdentifier(323, "global-identifier"),
    groupId(465, "group-id"),
    groupMemberNames(346, "group-member-names"),
    groupMembers(345, "group-members"),
    groupMode(467, "group-mode"),
    highLimit(45, "high-limit"),
    higherDeck(468, "higher-deck"),
    inactiveText(46, "inactive-text"),
    inProcess(47, "in-process"),
    inProgress(378, "in-progress"),
    initialTimeout(394, "initial-timeout"),
    inputReference(181, "input-reference"),
    installationId(469, "installation-id"),
    instanceOf(48, "instance-of"),
    instantaneousPower(379, "instantaneous-power"),
    integralConstant(49, "integral-constant"),
    integralConstantUnits(50, "integral-constant-units"),
    interfaceValue(387, "interface-value"),
    intervalOffset(195, "interval-offset"),
    ipAddress(400, "ip-address"),
    ipDefaultGateway(401, "ip-default-gateway"),
    ipDhcpEnable(402, "ip-dhcp-enable"),
    ipDhcpLeaseTime(403, "ip-dhcp-lease-time"),
    ipDhcpLeaseTimeRemaining(404, "ip-dhcp-lease-time-remaining"),
    ipDhcpServer(405, "ip-dhcp-server"),
    ipDnsServer(406, "ip-dns-server"),
    ipSubnetMask(411, "ip-subnet-mask"),
    ipv6Address(436, "ipv6-address"),
    ipv6AutoAddressingEnable(442, "ipv6-auto-addressing-enable"),
    ipv6DefaultGateway(439, "ipv6-default-gateway"),
    ipv6DhcpLeaseTime(443, "ipv6-dhcp-lease-time"),
    ipv6DhcpLeaseTimeRemaining(444, "ipv6-dhcp-lease-time-remaining"),
    ipv6DhcpServer(445, "ipv6-dhcp-server"),
    ipv6DnsServer(441, "ipv6-dns-server"),
    ipv6PrefixLength(437, "ipv6-prefix-length"),
    ipv6ZoneIndex(446, "ipv6-zone-index"),
    issueConfirmedNotifications(51, "issue-confirmed-notifications"),
    isUtc(344, "is-utc"),
    keySets(330, "key-sets"),
    landingCallControl(471, "landing-call-control"),
    landingCalls(470, "landing-calls"),
    landingDoorStatus(472, "landing-door-status"),
    lastAccessEvent(275, "last-access-event"),
    lastAccessPoint(276, "last-access-point"),
    lastCommandTime(432, "last-command-time"),
    lastCredentialAdded(277, "last-credential-added"),
    lastCredentialAddedTime(278, "last-credential-added-time"),
    lastCredentialRemoved(279, "last-credential-removed"),
    lastCredentialRemovedTime(280, "last-credential-removed-time"),
    lastKeyServer(331, "last-key-server"),
    lastNotifyRecord(173, "last-notify-record"),
    lastPriority(369, "last-priority"),
    lastRestartReason(196, "last-restart-reason"),
    lastRestoreTime(157, "last-restore-time"),
    lastStateChange(395, "last-state-change"),
    lastUseTime(281, "last-use-time"),
    lifeSafetyAlarmValues(166, "life-safety-alarm-values"),
    lightingCommand(380, "lighting-command"),
    lightingCommandDefaultPriority(381, "lighting-command-default-priority"),
    limitEnable(52, "limit-enable"),
    limitMonitoringInterval(182, "limit-monitoring-interval"),
    linkSpeed(420, "link-speed"),
    linkSpeedAutonegotiate(422, "link-speed-autonegotiate"),
    linkSpeeds(421, "link-speeds"),
    listOfGroupMembers(53, "list-of-group-members"),
    listOfObjectPropertyReferences(54, "list-of-object-property-references"),
    listOfSessionKeys(55, "list-of-session-keys"),
    localDate(56, "local-date"),
    localTime(57, "local-time"),
    localForwardingOnly(360, "local-forwarding-only"),
    location(58, "location"),
    lockout(282, "lockout"),
    lockoutRelinquishTime(283, "lockout-relinquish-time"),
    lockStatus(233, "lock-status"),
    logBuffer(131, "log-buffer"),
    logDeviceObjectProperty(132, "log-device-object-property"),
    logEnable(133, "log-enable"),
    logInterval(134, "log-interval"),
    loggingObject(183, "logging-object"),
    loggingRecord(184, "logging-record"),
    loggingType(197, "logging-type"),
    lowLimit(59, "low-limit"),
    lowerDeck(473, "lower-deck"),
    macAddress(423, "mac-address"),
    machineRoomId(474, "machine-room-id"),
    maintenanceRequired(158, "maintenance-required"),
    makingCarCall(475, "making-car-call"),
    manipulatedVariableReference(60, "manipulated-variable-reference"),
    manualSlaveAddressBinding(170, "manual-slave-address-binding"),
    maskedAlarmValues(234, "masked-alarm-values"),
    masterExemption(284, "master-exemption"),
    maxActualValue(382, "max-actual-value"),
    maxFailedAttempts(285, "max-failed-attempts"),
    maximumOutput(61, "maximum-output"),
    maximumSendDelay(503, "maximum-send-delay"),
    maximumValue(135, "maximum-value"),
    maximumValueTimestamp(149, "maximum-value-timestamp"),
    maxApduLengthAccepted(62, "max-apdu-length-accepted"),
    maxInfoFrames(63, "max-info-frames"),
    maxMaster(64, "max-master"),
    maxPresValue(65, "max-pres-value"),
    maxSegmentsAccepted(167, "max-segments-accepted"),
    memberOf(159, "member-of"),
    members(286, "members"),
    memberStatusFlags(347, "member-status-flags"),
    minActualValue(383, "min-actual-value"),
    minimumOffTime(66, "minimum-off-time"),
    minimumOnTime(67, "minimum-on-time"),
    minimumOutput(68, "minimum-output"),
    minimumValue(136, "minimum-value"),
    minimumValueTimestamp(150, "minimum-value-timestamp"),
    minPresValue(69, "min-pres-value"),
    mode(160, "mode"),
    modelName(70, "model-name"),
    modificationDate(71, "modification-date"),
    monitoredObjects(504, "monitored-objects"),
    musterPoint(287, "muster-point"),
    negativeAccessRules(288, "negative-access-rules"),
    networkAccessSecurityPolicies(332, "network-access-security-policies"),
    networkInterfaceName(424, "network-interface-name"),
    networkNumber(425, "network-number"),
    networkNumberQuality(426, "network-number-quality"),
    networkType(427, "network-type"),
    nextStoppingFloor(476, "next-stopping-floor"),
    nodeSubtype(207, "node-subtype"),
    nodeType(208, "node-type"),
    notificationClass(17, "notification-class"),
    notificationThreshold(137, "notification-threshold"),
    notifyType(72, "notify-type"),
    /**
     * The stored name contains upper-case letters and name matching is case-sensitive, so
     * lookup("number-of-apdu-retries") returns null while lookup("number-of-APDU-retries") returns
     * this constant.
     */
    numberOfApduRetries(73, "number-of-APDU-retries"),
    numberOfAuthenticationPolicies(289, "number-of-authentication-policies"),
    numberOfStates(74, "number-of-states"),
    objectIdentifier(75, "object-identifier"),
    objectList(76, "object-list"),
    objectName(77, "object-name"),
    objectPropertyReference(78, "object-property-reference"),
    objectType(79, "object-type"),
    occupancyCount(290, "occupancy-count"),
    occupancyCountAdjust(291, "occupancy-count-adjust"),
    occupancyCountEnable(292, "occupancy-count-enable"),
    occupancyExemption(293, "occupancy-exemption"),
    occupancyLowerLimit(294, "occupancy-lower-limit"),
    occupancyLowerLimitEnforced(295, "occupancy-lower-limit-enforced"),
    occupancyState(296, "occupancy-state"),
    occupancyUpperLimit(297, "occupancy-upper-limit"),
    occupancyUpperLimitEnforced(298, "occupancy-upper-limit-enforced"),
    operationDirection(477, "operation-direction"),
    operationExpected(161, "operation-expected"),
    optional(80, "optional"),
    outOfService(81, "out-of-service"),
    outputUnits(82, "output-units"),
    packetReorderTime(333, "packet-reorder-time"),
    passbackExemption(299, "passback-exemption"),
    passbackMode(300, "passback-mode"),
    passbackTimeout(301, "passback-timeout"),
    polarity(84, "polarity"),
    portFilter(363, "port-filter"),
    positiveAccessRules(302, "positive-access-rules"),
    power(384, "power"),
    prescale(185, "prescale"),
    presentStage(493, "present-stage"),
    presentValue(85, "present-value"),
    previousNotifyTime(138, "previous-notify-time"),
    priority(86, "priority"),
    priorityArray(87, "priority-array"),
    priorityForWriting(88, "priority-for-writing"),
    processIdentifier(89, "process-identifier"),
    processIdentifierFilter(361, "process-identifier-filter"),
    profileLocation(485, "profile-location"),
    profileName(168, "profile-name"),
    programChange(90, "program-change"),
    programLocation(91, "program-location"),
    programState(92, "program-state"),
    propertyList(371, "property-list"),
    proportionalConstant(93, "proportional-constant"),
    proportionalConstantUnits(94, "proportional-constant-units"),
    protocolConformanceClass(95, "protocol-conformance-class"),
    protocolObjectTypesSupported(96, "protocol-object-types-supported"),
    protocolLevel(482, "protocol-level"),
    protocolRevision(139, "protocol-revision"),
    protocolServicesSupported(97, "protocol-services-supported"),
    protocolVersion(98, "protocol-version"),
    pulseRate(186, "pulse-rate"),
    readOnly(99, "read-only"),
    reasonForDisable(303, "reason-for-disable"),
    reasonForHalt(100, "reason-for-halt"),
    recipient(101, "recipient"),
    recipientList(102, "recipient-list"),
    recordsSinceNotification(140, "records-since-notification"),
    recordCount(141, "record-count"),
    referencePort(483, "reference-port"),
    registeredCarCall(480, "registered-car-call"),
    reliability(103, "reliability"),
    reliabilityEvaluationInhibit(357, "reliability-evaluation-inhibit"),
    relinquishDefault(104, "relinquish-default"),
    represents(491, "represents"),
    requestedShedLevel(218, "requested-shed-level"),
    requestedUpdateInterval(348, "requested-update-interval"),
    required(105, "required"),
    resolution(106, "resolution"),
    restartNotificationRecipients(202, "restart-notification-recipients"),
    restoreCompletionTime(340, "restore-completion-time"),
    restorePreparationTime(341, "restore-preparation-time"),
    routingTable(428, "routing-table"),
    scale(187, "scale"),
    scaleFactor(188, "scale-factor"),
    scheduleDefault(174, "schedule-default"),
    securedStatus(235, "secured-status"),
    securityPduTimeout(334, "security-pdu-timeout"),
    securityTimeWindow(335, "security-time-window"),
    segmentationSupported(107, "segmentation-supported"),
    sendNow(505, "send-now"),
    serialNumber(372, "serial-number"),
    setpoint(108, "setpoint"),
    setpointReference(109, "setpoint-reference"),
    shedDuration(219, "shed-duration"),
    shedLevelDescriptions(220, "shed-level-descriptions"),
    shedLevels(221, "shed-levels"),
    slaveAddressBinding(171, "slave-address-binding"),
    slavePropxyEnable(172, "slave-proxy-enable"),           // misspelled duplicate of slaveProxyEnable; lookups resolve to slaveProxyEnable
    slaveProxyEnable(172, "slave-proxy-enable"),
    setting(162, "setting"),
    silenced(163, "silenced"),
    stageNames(495, "stage-names"),
    stages(494, "stages"),
    startTime(142, "start-time"),
    stateDescription(222, "state-description"),
    stateText(110, "state-text"),
    statusFlags(111, "status-flags"),
    stopTime(143, "stop-time"),
    stopWhenFull(144, "stop-when-full"),
    strikeCount(391, "strike-count"),
    structuredObjectList(209, "structured-object-list"),
    subordinateAnnotations(210, "subordinate-annotations"),
    subordinateList(211, "subordinate-list"),
    subordinateNodeTypes(487, "subordinate-node-types"),
    subordinateRelationships(489, "subordinate-relationships"),
    subordinateTags(488, "subordinate-tags"),
    subscribedRecipients(362, "subscribed-recipients"),
    supportedFormatClasses(305, "supported-format-classes"),
    supportedFormats(304, "supported-formats"),
    supportedSecurityAlgorithms(336, "supported-security-algorithms"),
    systemStatus(112, "system-status"),
    tags(486, "tags"),
    targetReferences(496, "target-references"),
    threatAuthority(306, "threat-authority"),
    threatLevel(307, "threat-level"),
    timeDelay(113, "time-delay"),
    timeDelayNormal(356, "time-delay-normal"),
    timeOfActiveTimeReset(114, "time-of-active-time-reset"),
    timeOfDeviceRestart(203, "time-of-device-restart"),
    timeOfStateCountReset(115, "time-of-state-count-reset"),
    timeOfStrikeCountReset(392, "time-of-strike-count-reset"),
    timeSynchronizationInterval(204, "time-synchronization-interval"),
    timeSynchronizationRecipients(116, "time-synchronization-recipients"),
    timerRunning(397, "timer-running"),
    timerState(398, "timer-state"),
    totalRecordCount(145, "total-record-count"),
    traceFlag(308, "trace-flag"),
    trackingValue(164, "tracking-value"),
    transactionNotificationClass(309, "transaction-notification-class"),
    transition(385, "transition"),
    trigger(205, "trigger"),
    /**
     * LookupCache recognises placeholders by the unassigned_ prefix of their Java names. They fill
     * an id slot only when no earlier constant has taken it, and any later named constant with the
     * same id overwrites them. Their hyphenated names are all distinct, so
     * lookup("unassigned-194") still returns unassigned_194.
     */
    unassigned_194(194, "unassigned-194"),
    unassigned_198(198, "unassigned-198"),
    unassigned_199(199, "unassigned-199"),
    unassigned_200(200, "unassigned-200"),
    unassigned_201(201, "unassigned-201"),
    unassigned_216(216, "unassigned-216"),
    unassigned_217(217, "unassigned-217"),
    unassigned_223(223, "unassigned-223"),
    unassigned_224(224, "unassigned-224"),
    unassigned_225(225, "unassigned-225"),
    unassigned_236(236, "unassigned-236"),
    unassigned_237(237, "unassigned-237"),
    unassigned_238(238, "unassigned-238"),
    unassigned_239(239, "unassigned-239"),
    unassigned_240(240, "unassigned-240"),
    unassigned_241(241, "unassigned-241"),
    unassigned_242(242, "unassigned-242"),
    unassigned_243(243, "unassigned-243"),
    /**
     * Ids 312 through 316 have no named constant, so lookup(int) returns these placeholders for
     * them.
     */
    unassigned_312(312, "unassigned-312"),
    unassigned_313(313, "unassigned-313"),
    unassigned_314(314, "unassigned-314"),
    unassigned_315(315, "unassigned-315"),
    unassigned_316(316, "unassigned-316"),
    unassigned_324(324, "unassigned-324"),
    unassigned_325(325, "unassigned-325"),
    /**
     * From here to unassigned_337, the placeholders reuse ids already held by named constants,
     * such as 327 on baseDeviceSecurityPolicy. Those named constants are declared earlier, so
     * lookup(327) returns baseDeviceSecurityPolicy and not this placeholder.
     */
    unassigned_327(327, "unassigned-327"),
    unassigned_328(328, "unassigned-328"),
    unassigned_329(329, "unassigned-329"),
    unassigned_330(330, "unassigned-330"),
    unassigned_331(331, "unassigned-331"),
    unassigned_332(332, "unassigned-332"),
    unassigned_333(333, "unassigned-333"),
    unassigned_334(334, "unassigned-334"),
    unassigned_335(335, "unassigned-335"),
    unassigned_336(336, "unassigned-336"),
    unassigned_337(337, "unassigned-337"),
    /**
     * No named constant uses id 466, so lookup(466) returns this placeholder.
     */
    unassigned_466(466, "unassigned-466"),
    units(117, "units"),
    updateInterval(118, "update-interval"),
    /**
     * This constant is declared after unassigned_337, which took slot 337 first. Because this one
     * is not a placeholder it overwrites that slot, so lookup(337) returns updateKeySetTimeout.
     */
    updateKeySetTimeout(337, "update-key-set-timeout"),
    updateTime(189, "update-time"),
    userExternalIdentifier(310, "user-external-identifier"),
    userInformationReference(311, "user-information-reference"),
    userName(317, "user-name"),
    userType(318, "user-type"),
    usesRemaining(319, "uses-remaining"),
    utcOffset(119, "utc-offset"),
    utcTimeSynchronizationRecipients(206, "utc-time-synchronization-recipients"),
    verificationTime(326, "verification-time"),
    validSamples(146, "valid-samples"),
    valueBeforeChange(190, "value-before-change"),
    valueSet(191, "value-set"),
    valueSource(433, "value-source"),
    valueSourceArray(434, "value-source-array"),
    valueChangeTime(192, "value-change-time"),
    varianceValue(151, "variance-value"),
    vendorIdentifier(120, "vendor-identifier"),
    vendorName(121, "vendor-name"),
    virtualMacAddressTable(429, "virtual-mac-address-table"),
    vtClassesSupported(122, "vt-classes-supported"),
    weeklySchedule(123, "weekly-schedule"),
    windowInterval(147, "window-interval"),
    windowSamples(148, "window-samples"),
    writeStatus(370, "write-status"),
    zoneMembers(165, "zone-members"),
    zoneFrom(320, "zone-from"),
    zoneTo(321, "zone-to");

    //====================== instance variables
    private final int id;
    /**
     * Hyphenated name returned by getName and used as the key in LookupCache's name map. It is
     * separate from the Java constant name returned by name(), which LookupCache uses only to spot
     * unassigned_ placeholders.
     */
    @NotNull
    private final String name;


    //============================================== Construction and Lookup
    public static final int RESERVED_RANGE_MIN_2 = 4194304;
    /**
     * Together with RESERVED_RANGE_MIN_2, this sets the two ranges that isAshraeReserved accepts:
     * ids up to 511 inclusive, and ids of 4194304 and above.
     */
    public static final int RESERVED_RANGE_MAX_1 = 511;

    /**
     * Checks only the numeric range, so it answers for any int, including ids with no constant
     * here. For example, 511 gives true, 512 and 4194303 give false, 4194304 gives true, and any
     * negative value gives true because it is below 511.
     */
    public static final boolean isAshraeReserved(int propertyid){
        return (propertyid <= RESERVED_RANGE_MAX_1) || (propertyid >= RESERVED_RANGE_MIN_2);
    }

    /**
     * Stores the pair given by each constant declaration. The lookup cache is not touched here,
     * because it is built lazily by LazyCacheHolder once all constants exist.
     */
    BACnetPropertyIdentifiers(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The id is used directly as an array index in LookupCache, so every constant's id must be
     * non-negative for the cache to build without an index error.
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the hyphenated name, not the Java constant name. This is the string that
     * lookup(String) matches against, after alias rewriting.
     */
    @Override
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Returns null for unknown or out-of-range ids. Where ids repeat, the result is the last
     * constant declared with that id, unless that constant is an unassigned placeholder.
     */
    @Nullable
    public static PropertyIdentifier lookup(int number)
    {
        // Reading the holder's field makes the JVM initialise LazyCacheHolder on the first call
        // from either lookup method, so the first caller pays the cost of building the cache.
        return LazyCacheHolder.cache.lookup(number);
    }

    @Nullable
    public static PropertyIdentifier lookup(String name)
    {
        // Alias rewriting happens before matching, so lookup("proportional-gain") returns
        // proportionalConstant (id 93). Matching is an exact, case-sensitive HashMap get, and
        // unknown names return null. A null name also returns null, because HashMap accepts a null
        // key and finds no entry for it.
        return LazyCacheHolder.cache.lookup(name);
    }

    /**
     * The JVM initialises this holder class, and so builds the LookupCache, only when cache is
     * first read. Class initialisation runs once, so all callers share one fully built cache. By
     * then the enum's constants already exist, because lookup is a static method of the enum and
     * running it has initialised the enum class.
     */
    private static class LazyCacheHolder {
        public final static LookupCache cache = new LookupCache();
    }

    /**
     * Two indexes over values(): an array for id lookups and a map for name lookups. Both are
     * filled once in the constructor and only read afterwards.
     */
    private static class LookupCache {
        /**
         * Indexed by id. Slots for ids with no constant stay null, and lookup(int) returns them as
         * they are. For example, no constant uses id 18, so lookup(18) returns null even though 18
         * is within the array.
         */
        private final PropertyIdentifier[] cache;
        /**
         * Keyed by hyphenated name. When a name repeats, the later put replaces the earlier value,
         * so "slave-proxy-enable" maps to slaveProxyEnable.
         */
        private final Map<String, BACnetPropertyIdentifiers> map = new HashMap<>();

        /**
         * Runs once, from LazyCacheHolder's static initialiser. Each values() call returns the
         * constants in declaration order, and the loop below relies on that order to decide which
         * duplicate wins.
         */
        LookupCache()
        {
            // The highest id among all constants, 507 for the list above, sets the array size.
            // summarizingInt over this non-empty stream gives the true maximum.
            int max = Arrays.stream(BACnetPropertyIdentifiers.values())
                    .collect(Collectors.summarizingInt(BACnetPropertyIdentifiers::getId))
                    .getMax();

            // The size is max+1 so that the highest id is a valid index: 507 + 1 = 508 slots, with
            // indices 0 to 507.
            cache = new PropertyIdentifier[max+1];

            // where ids or names repeat, the later constant wins, except unassigned_ placeholders
            for (BACnetPropertyIdentifiers type : BACnetPropertyIdentifiers.values()) {
                // Several constants share an id, and the one declared later in the enum takes the
                // slot, except that an unassigned_ placeholder never replaces a constant already
                // there. That makes lookup(int) for 327 through 337 return the named constants.
                // Id 172 returns slaveProxyEnable.
                if (cache[type.getId()] == null || !type.name().startsWith("unassigned_")) {
                    cache[type.getId()] = type;
                }
                // Names are added for every constant, placeholders included, and no alias names
                // are stored here. Aliases are resolved only at lookup time, by Alias.
                map.put(type.getName(), type);
            }
        }

        PropertyIdentifier lookup(int num) {
            // The range check guards the array access, so negative ids and ids of 508 or more
            // return null instead of throwing. Within range, the slot may still be null when no
            // constant uses that id.
            return (num < 0 || num >= cache.length) ? null : cache[num];
        }

        PropertyIdentifier lookup(String name) {
            // Alias.lookup returns its input unchanged when it is not an alias, so standard names
            // pass straight through to the map. Alias names themselves are never keys in map, so
            // they succeed only through this rewrite.
            return map.get(Alias.lookup(name));
        }
    }

    /**
     * Rewrites alternate spellings to standard property names for lookup(String). Its map is
     * filled once in the static block below and holds three entries, each pointing at a name that
     * exists in LookupCache's map.
     */
    private static class Alias {
        /**
         * Read on every name lookup. Entries are added only in the static block, so the contents
         * are fixed once Alias is initialised on the first lookup(String) call.
         */
        static Map<String, String> aliases = new HashMap<>();

        static {
            // alternate names mapped to their standard property names
            aliases.put("derivative-gain", "derivative-constant");
            aliases.put("integral-gain", "integral-constant");
            aliases.put("proportional-gain", "proportional-constant");
        }

        /**
         * Does immediate return of the alias if found.
         * It does not find aliases of aliases.
         *
         * @param alias name to lookup
         * @return the aliased string or the passed alias
         */
        public static String lookup(String alias) {
            // For example, lookup("integral-gain") finds "integral-constant" here, and LookupCache
            // then returns integralConstant (id 49). A null argument gives a null result from
            // HashMap.get, so null is returned unchanged.
            String result = aliases.get(alias);
            return (result != null) ? result : alias;
        }
    }
}
