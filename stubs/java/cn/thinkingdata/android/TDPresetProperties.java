/*
 * Stand-in for ThinkingData's preset properties (see TDConfig).
 */
package cn.thinkingdata.android;

public class TDPresetProperties {
    public String os;
    public String osVersion;
    public String deviceId;
    public String carrier;
    public String networkType;
    public double zoneOffset;
}
