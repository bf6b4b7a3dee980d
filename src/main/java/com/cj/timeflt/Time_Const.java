/*
 * Constants shared by the filter, servlet and records: the context attribute key for the Route,
 * the init parameter name, and weekday abbreviations with Monday first.
 */
package com.cj.timeflt;

public interface Time_Const {
    public static final String VERSION = "ver. 1.4";
    public static final String CPR = "&copy; <a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;&nbsp;";
    public static final String CONFIG = "config";
    public static final String NONE = "none";
    public static final String[] WEEKDAYS = new String[] {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    public static final String TIMEFILTER = "cjtimefltr2005";
}
