package com.ml.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/***
 * Stand-in for the Kubernetes API server, not the real one: plain HTTP on loopback, serving
 * GET /api/v1/pods and GET /api/v1/namespaces/{ns}/pods as a PodList of the pods given at start.
 * Usage: K8sApiStub port namespace/name=ip ...
 */
public class K8sApiStub {

    public static HttpServer start(int port, String... pods) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", exchange -> answer(exchange, pods));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String[] pods) throws IOException {
        // Query parameters such as labelSelector are ignored here, unlike the real API server,
        // which filters pods by them.
        String[] path = exchange.getRequestURI().getPath().split("/");
        // /api/v1/pods or /api/v1/namespaces/{ns}/pods
        String namespace = path.length == 6 && "namespaces".equals(path[3]) ? path[4] : null;
        JSONArray items = new JSONArray();
        for (String pod : pods) {
            String[] nsName = pod.split("=")[0].split("/");
            if (namespace == null || namespace.equals(nsName[0])) {
                JSONObject metadata = new JSONObject();
                metadata.put("namespace", nsName[0]);
                metadata.put("name", nsName[1]);
                JSONObject status = new JSONObject();
                status.put("podIP", pod.split("=")[1]);
                JSONObject item = new JSONObject();
                item.put("metadata", metadata);
                item.put("status", status);
                items.add(item);
            }
        }
        JSONObject podList = new JSONObject();
        podList.put("apiVersion", "v1");
        podList.put("kind", "PodList");
        podList.put("metadata", new JSONObject());
        podList.put("items", items);
        byte[] body = podList.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] pods = Arrays.copyOfRange(args, 1, args.length);
        start(Integer.parseInt(args[0]), pods);
        System.out.println("Kubernetes API stand-in on port " + args[0] + " with " + pods.length + " pods");
    }
}
