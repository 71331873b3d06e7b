package com.melterio.models;

/**
 * One clock record, as kept locally and as Firebase shares it between tills. The accessors only
 * wrap public fields. in and out are the punch times as text, and out stays empty while the
 * employee is clocked in.
 */
public class ClockIn {
    public long id, uid;

    public String name, in, out, pushID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getOut() {
        return out;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }
}
