/*
 * A WebSocket client that logs connection events and keeps the latest token and WSIP values sent
 * by the server. Incoming text equal to CHB in any letter case is ignored. Other text is parsed as
 * a JSON object, and a message carrying a Token field overwrites both stored values. The user,
 * phone, token and WSIP fields start as empty strings and are exposed through plain getters and
 * setters.
 */
package com.ml.paas.utils;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MyWebSocketClient extends WebSocketClient {

    String token = "";
    String user = "";
    String phone = "";
    String WSIP = "";


    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public String getWSIP() {
        return WSIP;
    }

    public void setWSIP(String WSIP) {
        this.WSIP = WSIP;
    }

    public void setToken(String token) {
        this.token = token;
    }

    Logger logger = Logger.getLogger(MyWebSocketClient.class);

    public MyWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        logger.info("------ MyWebSocket onOpen ------");

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("------ MyWebSocket onClose ------");

    }

    @Override
    public void onError(Exception e) {
        logger.info("------ MyWebSocket onError ------" + e);
    }

    @Override
    public void onMessage(String msg) {

        logger.info("-------- onMessage: " + msg + "--------");

        if ("CHB".equalsIgnoreCase(msg)) {
            return;
        }

        JSONObject jsonObject = JSONObject.parseObject(msg);
        // Only messages with a Token change state; WSIP is read from the same message and becomes
        // null when that field is absent.
        if (jsonObject.getString("Token") != null) {
            setToken(jsonObject.getString("Token"));
            setWSIP(jsonObject.getString("WSIP"));
        }
    }
}
