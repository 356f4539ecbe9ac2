package com.callazo.green.core.download;

public interface DeviceEquipmentStatusInterface
{
    /**
     * One shared, stateless instance per protocol family; DeviceEquipmentStatusList.getImpl picks
     * among them by access type, so callers compare by identity and never construct their own.
     */
    public final static DeviceEquipmentStatusInterface BACNET = new Bacnet();
    public final static DeviceEquipmentStatusInterface CMNET = new CMnet();
    public final static DeviceEquipmentStatusInterface MPX = new Mpx();
    public final static DeviceEquipmentStatusInterface GEN5 = new Gen5();

    /**
     * canEditParameters(DeviceEquipmentStatus status)
     * Describes whether a user canEditParameters when the equipment is in a given DeviceEquipmentStatus
     * @param status the DeviceEquipmentStatus to check
     * @return true if the the status supports permitting a user to edit parameters
     */
    boolean canEditParameters(DeviceEquipmentStatus status);

    /**
     * canReadFromField (DeviceEquipmentStatus status)
     * Describes whether the value displayed to the user of a value can be read from the downloaded field device.
     * The only entry where disagreement is possible is DISABLED_M.
     * @param status the DeviceEquipmentStatus to check
     * @return true if the the status supports permitting a read current value of a point for CloudView to display the current value to a user.
     */
    boolean canReadFromField(DeviceEquipmentStatus status);

    /**
     * Can be used to determine whether and user action (or internal service) can be permitted to write to the field device
     * @param status the (DeviceStatusLists status of the equipment or device)
     * @param allowUVparamDevUpdate use this to allow writing to the field device even though
     *        the parameters are "read only" due to a READ_ONLY_U or READ_ONLY_V status.
     * @return true to say it is okay to write the value to the downloaded device
     */
    boolean canWriteToField (DeviceEquipmentStatus status, boolean allowUVparamDevUpdate);

    /**
     * canBeInMismatch (DeviceEquipmentStatus status)
     * Describes whether the downloaded device can be in mismatch, per the DeviceEquipmentStatus
     * @param status DeviceEquipmentStatus (from DeviceEquipmentStatusList
     * @return true if the downloaded device can be in mismatch
     */
    boolean canBeInMismatch(DeviceEquipmentStatus status);

    /**
     * Rules for CMnet devices (the EXEC_3, EXEC_4 and EXEC_6 access types): the strictest family,
     * where every pending-download state narrows what may be done.
     */
    class CMnet implements DeviceEquipmentStatusInterface
    {
        @Override
        public boolean canEditParameters(DeviceEquipmentStatus status)
        {
            /*
	         * Not allowed during READ_ONLY_V or READ_ONLY_U states.
	         * Should be allowed for READ_EDIT_P
	         */
            if (status == DeviceEquipmentStatus.READ_ONLY_V || status == DeviceEquipmentStatus.READ_ONLY_U)
                return false;
            // Every other status, including READ_EDIT_P, DISABLED_M and GOOD_S, permits editing.
            return true;
        }

        @Override
        public boolean canReadFromField(DeviceEquipmentStatus status)
        {
            if (status == DeviceEquipmentStatus.DISABLED_M)
                return false;
            return true;
        }

        /**
         * Checks run in order: DISABLED_M and READ_EDIT_P refuse even when allowUVparamDevUpdate
         * is true, because the flag only lifts the READ_ONLY_U and READ_ONLY_V block.
         */
        @Override
        public boolean canWriteToField(DeviceEquipmentStatus status, boolean allowUVparamDevUpdate)
        {
            // No writes while memory is being downloaded.
            if (status == DeviceEquipmentStatus.DISABLED_M)
                return false;
            // No writes while a parameter download is pending.
            if (status == DeviceEquipmentStatus.READ_EDIT_P)
                return false;
            // The caller may allow writes during READ_ONLY_U or READ_ONLY_V.
            if (allowUVparamDevUpdate)
                return true;
            // For example READ_ONLY_U with the flag false gives false, with the flag true gives
            // true; GOOD and GOOD_S give true either way.
            return (status != DeviceEquipmentStatus.READ_ONLY_U && status != DeviceEquipmentStatus.READ_ONLY_V);
        }

        @Override
        public boolean canBeInMismatch(DeviceEquipmentStatus status)
        {
            // Only the settled states and the upload or version states count; DISABLED_M and
            // READ_EDIT_P never report a mismatch.
            return (status == DeviceEquipmentStatus.GOOD || status == DeviceEquipmentStatus.GOOD_S || status == DeviceEquipmentStatus.READ_ONLY_U || status == DeviceEquipmentStatus.READ_ONLY_V);
        }
    }

    /**
     * Rules for MPX devices: like CMnet for editing and reading, but writes and mismatch are
     * blocked only by DISABLED_M.
     */
    class Mpx implements DeviceEquipmentStatusInterface
    {
        @Override
        public boolean canEditParameters(DeviceEquipmentStatus status)
        {
            return status != DeviceEquipmentStatus.READ_ONLY_V && status != DeviceEquipmentStatus.READ_ONLY_U;
        }

        @Override
        public boolean canReadFromField(DeviceEquipmentStatus status)
        {
            if (status == DeviceEquipmentStatus.DISABLED_M)
                return false;
            return true;
        }

        @Override
        public boolean canWriteToField(DeviceEquipmentStatus status, boolean allowUVparamDevUpdate)
        {
            // allowUVparamDevUpdate is ignored, so READ_ONLY_U, READ_ONLY_V and READ_EDIT_P all
            // allow writes here.
            return status != DeviceEquipmentStatus.DISABLED_M;
        }

        @Override
        public boolean canBeInMismatch(DeviceEquipmentStatus status)
        {
            return status != DeviceEquipmentStatus.DISABLED_M;
        }
    }

    /**
     * Rules for Gen5 devices: only a memory download (DISABLED_M) restricts anything.
     */
    class Gen5 implements DeviceEquipmentStatusInterface
    {
        @Override
        public boolean canEditParameters(DeviceEquipmentStatus status)
        {
            return true; //always return true for Gen5 devices
        }

        @Override
        public boolean canReadFromField(DeviceEquipmentStatus status)
        {
            return true; //always return true for Gen5 devices
        }

        @Override
        public boolean canWriteToField (DeviceEquipmentStatus status, boolean ignoreUV)
        {
            return status != DeviceEquipmentStatus.DISABLED_M;
        }

        @Override
        public boolean canBeInMismatch(DeviceEquipmentStatus status)
        {
            return status != DeviceEquipmentStatus.DISABLED_M;
        }
    }

    /**
     * Rules for BACnet devices: status never restricts access, and a mismatch is never reported
     * whatever the status.
     */
    class Bacnet implements DeviceEquipmentStatusInterface
    {
        @Override
        public boolean canEditParameters(DeviceEquipmentStatus status)
        {
            return true; //always return true for BACnet devices
        }

        @Override
        public boolean canReadFromField(DeviceEquipmentStatus status)
        {
            return true; //always return true for BACnet devices
        }

        @Override
        public boolean canWriteToField(DeviceEquipmentStatus status, boolean ignoreUV)
        {
            return true; //always return true for BACnet devices
        }

        @Override
        public boolean canBeInMismatch(DeviceEquipmentStatus status)
        {
            return false;
        }
    }
}
