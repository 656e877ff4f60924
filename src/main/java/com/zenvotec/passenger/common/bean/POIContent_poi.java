/*
 * Carries one place as a Serializable bean. Each of the seven fields has a getter and a setter.
 * The empty constructor leaves the numbers at 0 and the strings null, so such an object must be
 * filled through the setters.
 */
package com.zenvotec.passenger.common.bean;

import java.io.Serializable;

/**
 * A saved or searched place: id and uid of the dizhi row, title, description and position.
 */
public class POIContent_poi implements Serializable {
    /**
     * Serializable makes all seven fields part of the serialized form, so adding, removing or
     * retyping a field changes what can be read back.
     */
    private int id;
    private int uid;
    private String type;
    private String title;
    /**
     * The field, getter and setter all use this spelling, so renaming one means renaming callers
     * too.
     */
    private String decription;
    private double latitude;
    private double longitude;

    public POIContent_poi() {
    }

    /**
     * Arguments are taken as id, uid, type, title, decription, latitude, longitude; latitude and
     * longitude are both double, so swapping them still compiles.
     */
    public POIContent_poi(int id, int uid, String type, String title, String decription,
            double latitude, double longitude) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.title = title;
        this.decription = decription;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDecription() {
        return decription;
    }

    public void setDecription(String decription) {
        this.decription = decription;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
