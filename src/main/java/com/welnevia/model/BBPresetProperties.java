/*
 * A plain holder with public fields and no logic. The fields mostly mirror the keys of
 * BamBooAnalyticsSDK.getPresetProperties without their # or zz_ prefix, and ba_distinct_id stands
 * beside distinct_id.
 */
package com.welnevia.model;

/**
 * The device's preset analytics properties, as Advert.getBBPresetProperties fills them.
 */
public class BBPresetProperties {
    public String ba_distinct_id;
    public String distinct_id;
    public String device_id;
    public String bundle_id;
    public String app_version;
    public String os;
    public String os_version;
    public String system_language;
    public String manufacture;
    public String device_brand;
    public String device_model;
    public String network_type;
    /**
     * A double here, where getPresetProperties produces whole hours.
     */
    public double zone_offset;
    public int screen_width;
    public int screen_height;
    public String carrier;
    public int is_simulator;
    public int device_level;
    public int total_space;
    public int total_memory;
    public int refresh_rate;
    public int app_version_code;
    public String cpu_name;
}
