package com.zenvotec.citylist.bean;

/**
 * One city of the city list.
 */
public class CityModel {
    private String name;

    public CityModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
