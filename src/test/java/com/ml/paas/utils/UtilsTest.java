package com.ml.paas.utils;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class UtilsTest {

    @Test
    public void formatJsonKeepsNullsAndFormatsDates() throws Exception {
        // true keeps insertion order, which fixes the key order in the expected text.
        JSONObject json = new JSONObject(true);
        json.put("name", null);
        json.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-11 08:30:00"));
        // Nulls are written, dates use yyyy-MM-dd HH:mm:ss, nesting is one tab and lines end in
        // \n.
        assertEquals("{\n\t\"name\":null,\n\t\"time\":\"2026-12-11 08:30:00\"\n}", MyJsonUtils.formatJson(json));
    }

    @Test
    public void webSocketClientKeepsTokenAndIgnoresHeartbeat() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back through getPort after start.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // "CHB" is not JSON and must be ignored without an error. The third message has no
                // Token and must leave the stored token and WSIP as they are.
                conn.send("CHB");
                conn.send("{\"Token\":\"tk-42\",\"WSIP\":\"127.0.0.5\"}");
                conn.send("{\"User\":\"nobody\"}");
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // The client must not connect before the server listens.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        List<Exception> errors = new ArrayList<>();
        CountDownLatch received = new CountDownLatch(3);
        MyWebSocketClient client = new MyWebSocketClient(new URI("ws://127.0.0.1:" + server.getPort())) {
            public void onMessage(String msg) {
                super.onMessage(msg);
                received.countDown();
            }

            public void onError(Exception e) {
                // Any exception reported here fails the test at the end.
                errors.add(e);
                super.onError(e);
            }
        };
        try {
            assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
            received.await(10, TimeUnit.SECONDS);
        } finally {
            client.closeBlocking();
            server.stop();
        }
        // The later message without Token did not clear what the second one set.
        assertEquals("tk-42", client.getToken());
        assertEquals("127.0.0.5", client.getWSIP());
        assertEquals(new ArrayList<>(), errors);
    }
}
