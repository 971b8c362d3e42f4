/*
 * Mutable bean with one getter and one setter per field and no logic, so it stores whatever it is
 * given. Numbers are primitives: a bean never filled reads 0 for every long and int and null for
 * every String, and no numeric field can itself be null.
 */
package com.syteza.clone.contracts.modules.sms;

import java.io.Serializable;

/**
 * One SMS row, read from the system messages on backup or from the sms_infos table on restore.
 * A person of NO_INTEGER_VAULE (-99999) stands for a null person.
 */
public class SmsBean implements Serializable {
    /**
     * Row id as read from its source; 0 until set.
     */
    private long id;
    /**
     * Both times are plain longs held as given; the bean adds no unit or conversion.
     */
    private long date;
    private long dateSent;
    private String address;
    private String subject;
    private String body;
    private String serviceCenter;
    /**
     * Being an int, person cannot be null, which is why the class comment's sentinel exists; a
     * reader must compare against it before treating the value as a real person.
     */
    private int person;
    private int protocol;
    /**
     * read, seen, locked and the other int fields keep integer codes as given, with no range
     * check.
     */
    private int read;
    private int status;
    private int type;
    private int replyPath;
    private int seen;
    private int locked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

    public int getPerson() {
        return person;
    }

    public void setPerson(int person) {
        this.person = person;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReplyPath() {
        return replyPath;
    }

    public void setReplyPath(int replyPath) {
        this.replyPath = replyPath;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }
}
