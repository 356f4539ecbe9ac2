/*
 * Holds the fixed screen index of each system screen. ConnectionScreen, TabularViewScreen and
 * XYPlotScreen pass one of these to their constructor, and it becomes that screen's id.
 */
package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

public class SystemScreenIdentifiers
{
    /**
     * Negative, unlike the rest, so it cannot equal any of the values below.
     */
    public static final Integer SIM_HOME_SCREEN_ID = -99;
    /**
     * From here the values run consecutively from 65510 up to 65535 with no gaps or repeats, so
     * any new id taken from this run would give two screens the same index.
     */
    public static final Integer CUSTOM_PASSWORD_SCREEN_ID = 65510;
    public static final Integer CUSTOM_SENSORSETUP_SCREEN_ID = 65511;
    public static final Integer CONNECTION_SCREEN_ID = 65512;
    public static final Integer XYPLOT_SCREEN_ID = 65513;
    public static final Integer TABULAR_SCREEN_ID = 65514;
    public static final Integer SYSTEM_VIEW_SCREEN_ID = 65515;
    public static final Integer LANGUAGE_SCREEN_ID = 65516;
    public static final Integer SYS_COMMUNICATIONS_SCREEN_ID = 65517;
    public static final Integer SCHEDULE_GROUPS_SCREEN_ID = 65518;
    public static final Integer ALARM_MANAGER_SCREEN_ID = 65519;
    public static final Integer LOCALACCESS_SCREEN_ID = 65520;
    public static final Integer TIMEMASTER_SCREEN_ID = 65521;
    public static final Integer COMMUNICATIONS_SCREEN_ID = 65522;
    public static final Integer ROUTER_SCREEN_ID = 65523;
    public static final Integer IP_SCREEN_ID = 65524;
    public static final Integer STANDBY_SCREEN_ID = 65525;
    public static final Integer TRENDS_SCREEN_ID = 65526;
    public static final Integer TOUCHSCREENSETUP_SCREEN_ID = 65527;
    public static final Integer MODULE_SCREEN_ID = 65528;
    public static final Integer ALARM_SCREEN_ID = 65529;
    /**
     * Equal to LoginScreen.SCREEN_ID, which that class declares separately.
     */
    public static final Integer LOGIN_SCREEN_ID = 65530;
    public static final Integer SETUPR_SCREEN_ID = 65531;
    public static final Integer SCHEDULE_SCREEN_ID = 65532;
    public static final Integer BROWSER_SCREEN_ID = 65533;
    public static final Integer MODULAR_STATUS_SCREEN_ID = 65534;
    public static final Integer DEFAULT_SCREEN_ID = 65535;
}
