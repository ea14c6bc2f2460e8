/*
 * Reconciles a daemon's service registry with pods listed from Kubernetes, then makes sure each
 * pod's service configuration keys exist. Settings come from a properties file loaded once in the
 * static block, which also points LMPaasCommand at the daemon settings URL, so every method below
 * relies on props being filled first. LmDaemonPodSync is the path run by both running and main. It
 * lists pods matching the comma-separated k8s.checklist and compares them with the daemon's
 * service map. It adds or replaces entries for pods, removes entries that match no pod, and
 * finally pushes per-pod configuration.
 */
package com.ml.paas.service;

import com.ml.k8s.K8sClient;
import com.ml.paas.entities.MyPod;
import com.ml.paas.query.LMPaasCommand;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class K8sPodsSync {
    private static final Logger logger = Logger.getLogger(K8sPodsSync.class);
    /**
     * Shared, mutable settings that every method reads; loaded once when the class initialises.
     */
    public static Properties props;

    static {
        // Relative path, so it resolves against the process working directory, not the classpath.
        String propertiesFile = "src/main/resources/k8s/service_check.properties";

        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(propertiesFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
        props = new Properties();
        try {
            props.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs at class initialisation, before any command method is called, so later
        // LMPaasCommand queries use this URL.
        LMPaasCommand.setAppSettingsURL(props.getProperty("lmDaemonSettingUrl"));
    }


    public static void running() {
        LmDaemonPodSync();
    }

    public static void main(String[] args) throws Exception {
        /* sync k8s pods to lm_daemon services */
        LmDaemonPodSync();
    }


    /**
     * For each daemon service with this prefix whose query output lacks port 59234, uploads the
     * jar from application.jarFilePath, adds the local cache service and pushes two fixed
     * settings. A failure in any step is logged and the loop moves on, leaving that service's
     * earlier steps done.
     */
    private static void ApplicationServicePush() {
        String filePath = (String) props.get("application.jarFilePath");
        Map<String, String> daemonServiceMap = LMPaasCommand.queryLmDaemonServiceMap();
        Collection<String> keys = daemonServiceMap.keySet();
        for (String serviceName : keys) {
            if (serviceName.startsWith("lm.myserviceapplicationserver")) {
                if (!checkServiceIsRunning(serviceName, "59234")) {
                    // upload file : serviceName -> pointer
                    try {
                        logger.info("Upload file " + filePath + " ...");
                        LMPaasCommand.upLoadJarFile(filePath, serviceName);
                        logger.info(serviceName + " Upload file success ...");
                        // add localService：lm.localcacheservice
                        LMPaasCommand.addService((String) props.get("implocalcacheservice.59234"), serviceName);
                        // push config：lm.applicationserver
                        LMPaasCommand.execute("ADD.SERVICECFG", "{\\\"FistPara\\\":\\\"http://127.0.0.1:59234/StaffService8001Service/Setting\\\",\\\"SecondPara\\\":\\\"[{\\\\\\\"key\\\\\\\":\\\\\\\"8001@0551@231283@zkml.hrssc\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"http://dataaccessserver:4821/DBPersistanceStub\\\\\\\"}]\\\"}", serviceName);
                        LMPaasCommand.execute("ADD.SERVICECFG", "{\\\"FistPara\\\":\\\"http://127.0.0.1:59234/StaffService8001Service/Setting\\\",\\\"SecondPara\\\":\\\"[{\\\\\\\"key\\\\\\\":\\\\\\\"AppServiceClient00001\\\\\\\",\\\\\\\"value\\\\\\\":\\\\\\\"http://localdevelopment:4831/ServiceStub\\\\\\\"}]\\\"}", serviceName);
                    } catch (Exception e) {
                        logger.error("Upload file failed: " + serviceName);
                    }

                } else {
                    logger.info(serviceName + " already exists.");
                }

            }
        }
    }


    private static boolean checkServiceIsRunning(String serviceName, String port) {
        // the service counts as running when its info lists the port
        String services = LMPaasCommand.queryService(serviceName);
        System.out.println(services);
        System.out.println("result is : " + services.contains(port));
        // A plain substring test on the whole query text, so the port counts wherever it appears
        // in the output.
        return services.contains(port);
    }


    /**
     * 1.compare master and lmdaemon
     * 2.do action：delete lmdeamon over master ；append master to lmdaemon
     */
    private static void LmDaemonPodSync() {

        // Checklist entries filter pods by name; the same list later picks the servicename.*
        // property in getRealServiceNames.
        List<String> k8sServiceNameCheckList = Arrays.asList(props.get("k8s.checklist").toString().split(","));
        List<MyPod> myPodList = K8sClient.getMyPodList(k8sServiceNameCheckList);

        Map<String, String> daemonServiceMap = LMPaasCommand.queryLmDaemonServiceMap();
        // Add/update runs before deletion: keys built in podToLmDaemon embed the pod name, so
        // keyInList keeps them, and deletion only sees the map snapshot taken above.
        if (!LmDaemonConfigMatchPodList(myPodList, daemonServiceMap.keySet())) {
            podToLmDaemon(myPodList, daemonServiceMap);
            LmDaemonToPod(myPodList, daemonServiceMap);
        }
        // Runs on every sync, even when the registry already matched.
        pushServiceConfig(myPodList);
    }


    private static void pushServiceConfig(List<MyPod> myPodList) {

        for (MyPod pod : myPodList) {
            String serviceName;
            try {
                serviceName = pod.getName();
            }
            catch (NullPointerException e1){
                throw new NullPointerException("pod.getName() can not split by '-'.");
            }

            // The prefix chooses which manager URL and key list to check, and the service name is
            // lm.myservice plus the pod name; a pod matching neither prefix gets no configuration.
            if (serviceName.startsWith("localdevelopment")) {
                checkBaseConfig(props.get("implocalcacheservice.4831"), props.get("localdevelopment.4831"), "localdevelopment", "lm.myservice" + serviceName);
                checkBaseConfig(props.get("implocalcacheservice.5923"), props.get("localdevelopment.5923"), "localdevelopment", "lm.myservice" + serviceName);
            }


            if (serviceName.startsWith("applicationserver")) {
                checkBaseConfig(props.get("implocalcacheservice.59231"), props.get("applicationserver.59231"), "applicationserver", "lm.myservice" + serviceName);
            }
        }

    }

    /**
     * Checks whether the daemon service keys match the pod names.
     */
    private static boolean LmDaemonConfigMatchPodList(List<MyPod> myPodList, Set<String> daemonServiceKeySet) {
        // Null inputs or differing sizes count as a mismatch without scanning names.
        if (myPodList == null || daemonServiceKeySet == null || (myPodList.size() != daemonServiceKeySet.size())) {
            return false;
        }
        for (MyPod pod : myPodList) {
            if (!daemonServiceKeySet.contains(pod.getName())) {
                return false;
            }
        }
        return true;
    }


    private static void LmDaemonToPod(List<MyPod> myPodList, Map<String, String> daemonServiceMap) {
        Set<String> daemonKeys = daemonServiceMap.keySet();
        // Removes each daemon key that contains no pod name as a substring; e.g. key
        // lm.myserviceapplicationserver-x is kept while a pod applicationserver-x exists.
        for (String key : daemonKeys) {
            if (!keyInList(key, myPodList)) {
                LMPaasCommand.deleteLmDaemonService(key);
            }
        }

    }


    /**
     * Adds missing pod services to the daemon and re-adds those whose daemon url changed.
     */
    private static void podToLmDaemon(List<MyPod> myPodList, Map<String, String> daemonServiceMap) {
        for (int i = 0; i < myPodList.size(); i++) {
            MyPod myPod = myPodList.get(i);
            String serviceName = myPod.getName();
            List<String> serviceNames = getRealServiceNames(myPod.getName(), daemonServiceMap);
            for (int j = 0; j < serviceNames.size(); j++) {
                // Key is a configured prefix plus the pod name, e.g. prefix lm.myservice and pod
                // applicationserver-x give lm.myserviceapplicationserver-x.
                String key = serviceNames.get(j) + serviceName;

                if (!daemonServiceMap.containsKey(key)) {
                    LMPaasCommand.addLmDaemonService(key, getDaemonUrl(myPod));
                } else {
                    // An existing entry is replaced only when its stored URL differs from the
                    // pod's current address; the delete comes first, then the add.
                    if (!daemonServiceMap.get(key).equals(getDaemonUrl(myPod))) {
                        LMPaasCommand.deleteLmDaemonService(key);
                        LMPaasCommand.addLmDaemonService(key, getDaemonUrl(myPod));
                    }
                }
            }

        }
    }


    private static boolean keyInList(String key, List<MyPod> myPodList) {
        for (MyPod pod : myPodList) {
            if (key.contains(pod.getName())) {return true;
            }
        }
        return false;
    }


    private static List<String> getRealServiceNames(String serviceName, Map<String, String> daemonServiceMap) {
        List<String> keyWords = Arrays.asList(props.get("k8s.checklist").toString().split(","));

        String keyWord = "";
        // Takes the first checklist keyword contained in the pod name; if none matches, the loop
        // ends on the last keyword, which is then used.
        for (Iterator<String> iterator = keyWords.iterator(); iterator.hasNext(); ) {
            keyWord = iterator.next();
            if (serviceName.contains(keyWord)) {
                break;
            }
        }
        // Reads servicename.<keyword> and splits it on commas into the key prefixes.
        return Arrays.asList(props.get("servicename." + keyWord).toString().split(","));
    }


    private static String getDaemonUrl(MyPod pod) {
        String port = props.getProperty(pod.getName().split("-")[0] + ".port");
        return "http://" + pod.getIp() + ":" + port + "/DaemonMgrService";
    }


    /**
     * compare service cfg
     */
    private static void checkBaseConfig(Object managerUrl, Object checklist, String containerName, String serviceName) {

        Map<String, String> configMap = null;
        try {
            // If the current configuration cannot be read, the method logs and returns without
            // changing anything.
            configMap = LMPaasCommand.getAllServiceConfig((String) managerUrl, serviceName);
        } catch (Exception e) {
            logger.error("Erro coours in checkConfig when getAllServiceConfig with " + managerUrl);
            e.printStackTrace();
            return;
        }

        List<String> list = Arrays.asList(checklist.toString().split(","));
        // Each listed key is added when absent; a present key is queried and then updated whatever
        // its current value.
        for (String key : list) {
            if (!configMap.containsKey(key)) {
                LMPaasCommand.addServiceCfg((String) managerUrl, containerName, serviceName, key);
            } else {
                LMPaasCommand.queryServiceCfg((String) managerUrl, serviceName,key);
                LMPaasCommand.updateServiceCfg((String) managerUrl, containerName, serviceName, key);
            }
        }
    }

}
