package com.ml.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/***
 * Stand-in for the LM daemon manager (DaemonMgrService), not the real one: it keeps the daemon services,
 * their local services and their service config in memory, applies the commands posted to
 * /DaemonMgrService/Execute and answers from that state, and writes what is posted to
 * /DaemonMgrService/UpLoadFile under a folder given at start. It prints each command that it applies.
 * Usage: LmDaemonStub port uploadFolder
 */
public class LmDaemonStub {

    private final Map<String, String> daemonServices = new LinkedHashMap<>();
    private final Map<String, List<String>> services = new LinkedHashMap<>();
    // DaemonType + " " + setting url -> config key -> value
    private final Map<String, Map<String, String>> configs = new LinkedHashMap<>();
    private final File uploadFolder;

    private LmDaemonStub(File uploadFolder) {
        this.uploadFolder = uploadFolder;
    }

    public static HttpServer start(int port, File uploadFolder) throws IOException {
        LmDaemonStub daemon = new LmDaemonStub(uploadFolder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/DaemonMgrService/Execute", exchange -> daemon.answer(exchange, false));
        server.createContext("/DaemonMgrService/UpLoadFile", exchange -> daemon.answer(exchange, true));
        server.start();
        return server;
    }

    private synchronized void answer(HttpExchange exchange, boolean upload) throws IOException {
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String result = upload ? upload(request) : execute(request);
        byte[] body = result.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String upload(JSONObject request) throws IOException {
        File file = new File(new File(uploadFolder, request.getString("DaemonType")),
                request.getString("InfoPath").replace('\\', '/'));
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.seek(request.getLongValue("Offset"));
            out.write(Base64.getDecoder().decode(request.getString("BytesData")));
        }
        System.out.println("UpLoadFile " + file + " at " + request.getLongValue("Offset"));
        return "1";
    }

    private String execute(JSONObject request) {
        String command = request.getString("Command");
        String type = request.getString("DaemonType");
        JSONObject para = JSON.parseObject(request.getString("Para"));
        String result = "0";
        switch (command) {
            case "QUERY.DAEMONSERVICE":
                return JSON.toJSONString(daemonServices);
            case "QUERY.SERVICE":
                return JSON.toJSONString(services.getOrDefault(type, new ArrayList<>()));
            case "QUERY.SERVICECFG":
                JSONArray cfgs = new JSONArray();
                config(type, para).forEach((key, value) -> cfgs.add(new JSONObject().fluentPut("key", key).fluentPut("value", value)));
                return cfgs.toJSONString();
            case "ADD.DAEMONSERVICE":
                if (!daemonServices.containsKey(type)) {
                    daemonServices.put(type, para.getString("FistPara"));
                    result = "1";
                }
                break;
            case "DELETE.DAEMONSERVICE":
                result = daemonServices.remove(type) != null ? "1" : "0";
                break;
            case "ADD.SERVICE":
                if (daemonServices.containsKey(type)) {
                    services.computeIfAbsent(type, t -> new ArrayList<>()).add(para.getString("FistPara"));
                    result = "1";
                }
                break;
            case "ADD.SERVICECFG":
            case "UPDATE.SERVICECFG":
                // ADD takes new keys only, UPDATE known keys only
                Map<String, String> config = config(type, para);
                JSONArray entries = JSON.parseArray(para.getString("SecondPara"));
                boolean add = command.startsWith("ADD");
                if (daemonServices.containsKey(type)
                        && entries.stream().allMatch(e -> config.containsKey(((JSONObject) e).getString("key")) != add)) {
                    entries.forEach(e -> config.put(((JSONObject) e).getString("key"), ((JSONObject) e).getString("value")));
                    result = "1";
                }
                break;
            default:
                break;
        }
        System.out.println(command + " " + type + " " + (para == null ? "" : para) + " -> " + result);
        return result;
    }

    private Map<String, String> config(String type, JSONObject para) {
        return configs.computeIfAbsent(type + " " + para.getString("FistPara"), k -> new LinkedHashMap<>());
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LM daemon manager stand-in on port " + args[0] + ", uploads under " + args[1]);
    }
}
