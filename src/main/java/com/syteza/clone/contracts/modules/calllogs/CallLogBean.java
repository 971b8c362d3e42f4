/*
 * Holds one call-log row as plain fields with getters and setters, so CallLogTask can carry a row
 * from the system call log to a backup SQLite file and back. Primitive fields start at 0 and
 * strings at null. The task binds null strings as SQL NULL when saving and leaves them out of the
 * values it restores.
 */
package com.syteza.clone.contracts.modules.calllogs;

import java.io.Serializable;

public class CallLogBean implements Serializable {
    /**
     * Copied from the call log's _ID column and saved to the backup file, but not put back on
     * restore, so the provider gives the restored row a new id.
     */
    private long id;
    private long ringTimes;
    /**
     * Read from CallLog.Calls.DATE, the call time in milliseconds since the epoch.
     */
    private long dateTimes;
    private int type;
    private int is_read;
    private String number;
    /**
     * Filled from CallLog.Calls.CACHED_LOOKUP_URI.
     */
    private String lookup_uri;
    private int number_type;
    private String name;
    private String location;
    private long duration;
    /**
     * The matched and formatted number fields come from the provider's cached number columns.
     */
    private String matchedNum;
    private String formatNum;
    /**
     * Filled from CallLog.Calls.COUNTRY_ISO.
     */
    private String countyIso;

    public long getRingTimes() {
        return ringTimes;
    }

    public void setRingTimes(long ringTimes) {
        this.ringTimes = ringTimes;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDateTimes() {
        return dateTimes;
    }

    public void setDateTimes(long dateTimes) {
        this.dateTimes = dateTimes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLookup_uri() {
        return lookup_uri;
    }

    public void setLookup_uri(String lookup_uri) {
        this.lookup_uri = lookup_uri;
    }

    public int getNumber_type() {
        return number_type;
    }

    public void setNumber_type(int number_type) {
        this.number_type = number_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMatchedNum() {
        return matchedNum;
    }

    public void setMatchedNum(String matchedNum) {
        this.matchedNum = matchedNum;
    }

    public String getFormatNum() {
        return formatNum;
    }

    public void setFormatNum(String formatNum) {
        this.formatNum = formatNum;
    }

    public String getCountyIso() {
        return countyIso;
    }

    public void setCountyIso(String countyIso) {
        this.countyIso = countyIso;
    }

}
