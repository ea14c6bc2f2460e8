package com.ml.paas.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/***
 * Client of the LM daemon manager (DaemonMgrService): commands go to /Execute, files to /UpLoadFile.
 * An answer of "1" means done.
 */
public class LMPaasCommand {

    private static final Logger logger = Logger.getLogger(LMPaasCommand.class);

    /**
     * Null until setAppSettingsURL runs; post then builds a URL starting with "null" and throws
     * UncheckedIOException.
     */
    private static String AppSettingsURL;

    public static void setAppSettingsURL(String appSettingsURL) {
        AppSettingsURL = appSettingsURL;
    }

    /**
     * Values are pasted into the JSON without escaping, so callers must escape them first.
     * firstPara and cfgPara do this for Para.
     */
    public static String execute(String command, String para, String serviceName) {
        String strContext = "{\"Command\":\"" + command + "\"," +
                "\"Para\":\"" + para + "\"," +
                "\"DaemonType\":\"" + serviceName + "\"}";
        String result = post("/Execute", strContext);
        logger.info(command + " " + serviceName + " : " + result);
        return result;
    }

    /**
     * daemon service name -> daemon url
     */
    public static Map<String, String> queryLmDaemonServiceMap() {
        return JSON.parseObject(execute("QUERY.DAEMONSERVICE", "", ""), new TypeReference<LinkedHashMap<String, String>>() {
        });
    }

    public static String addLmDaemonService(String key, String url) {
        return execute("ADD.DAEMONSERVICE", firstPara(url), key);
    }

    public static String deleteLmDaemonService(String key) {
        return execute("DELETE.DAEMONSERVICE", "", key);
    }

    public static String addService(String serviceUrl, String serviceName) {
        return execute("ADD.SERVICE", firstPara(serviceUrl), serviceName);
    }

    public static String queryService(String serviceName) {
        return execute("QUERY.SERVICE", "", serviceName);
    }

    /**
     * config key -> value of the setting url managerUrl
     */
    public static Map<String, String> getAllServiceConfig(String managerUrl, String serviceName) {
        Map<String, String> configMap = new LinkedHashMap<>();
        // If the answer repeats a key, its last value wins. The map keeps the keys in the order of
        // the answer.
        for (Object item : JSON.parseArray(execute("QUERY.SERVICECFG", firstPara(managerUrl), serviceName))) {
            JSONObject cfg = (JSONObject) item;
            configMap.put(cfg.getString("key"), cfg.getString("value"));
        }
        return configMap;
    }

    public static String queryServiceCfg(String managerUrl, String serviceName, String key) {
        String value = getAllServiceConfig(managerUrl, serviceName).get(key);
        logger.info(serviceName + " " + managerUrl + " " + key + " = " + value);
        return value;
    }

    /**
     * Here key is the config key and containerName becomes its value, as cfgPara builds it.
     */
    public static String addServiceCfg(String managerUrl, String containerName, String serviceName, String key) {
        return execute("ADD.SERVICECFG", cfgPara(managerUrl, containerName, key), serviceName);
    }

    public static String updateServiceCfg(String managerUrl, String containerName, String serviceName, String key) {
        return execute("UPDATE.SERVICECFG", cfgPara(managerUrl, containerName, key), serviceName);
    }

    public static String upLoadJarFile(String filePath, String serviceName) throws IOException {
        File file = new File(filePath);
        // The whole file is read into memory and sent in one request at offset 0. InfoPath carries
        // only the file name, without its folder.
        String strContext = "{\"InfoPath\":\"" + file.getName() + "\"," +
                "\"Offset\":0," +
                "\"BytesData\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\"," +
                "\"DaemonType\":\"" + serviceName + "\"}";
        return post("/UpLoadFile", strContext);
    }

    private static String firstPara(String url) {
        return escape("{\"FistPara\":\"" + url + "\"}");
    }

    private static String cfgPara(String managerUrl, String containerName, String key) {
        String cfg = "[{\"key\":\"" + key + "\",\"value\":\"" + containerName + "\"}]";
        // cfg is escaped twice: once to sit inside SecondPara, and again with the outer object to
        // sit inside Para. The daemon must parse the body, then Para, then SecondPara to reach the
        // array. For example, a quote in cfg arrives in the body as \\\".
        return escape("{\"FistPara\":\"" + managerUrl + "\",\"SecondPara\":\"" + escape(cfg) + "\"}");
    }

    /**
     * escapes a text to stand inside a JSON string
     */
    private static String escape(String text) {
        // Backslashes are doubled first. Doing quotes first would double the backslashes they had
        // just added.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String post(String path, String strContext) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(AppSettingsURL + path).openConnection();
            conn.setRequestProperty("ID", UUID.randomUUID().toString().replaceAll("-", ""));
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(strContext.getBytes(StandardCharsets.UTF_8));
            }
            // A non-2xx status makes getInputStream throw. The answer is trimmed so a trailing
            // newline still compares equal to "1".
            return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            logger.error("Request to " + AppSettingsURL + path + " failed: " + e);
            // Callers get an unchecked exception and need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
