package com.ml.paas.entities;

/**
 * A pod's name and IP; both stay null until set.
 */
public class MyPod {

    private String name;

    private String ip;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
