package com.ml.paas.service;

import com.ml.paas.query.LMPaasCommand;
import com.ml.stubs.K8sApiStub;
import com.ml.stubs.LmDaemonStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class K8sPodsSyncTest {

    private static final String POD_DAEMON = "http://%s:14340/DaemonMgrService";

    @Test
    public void syncsDaemonServicesAndConfigWithPods(@TempDir File uploads) throws Exception {
        // Only luckybag pods named localdevelopment or applicationserver should get daemon
        // entries. nginx and the pod in namespace other must be ignored.
        HttpServer k8s = K8sApiStub.start(8001, "luckybag/localdevelopment-5c8d-a1=127.0.0.21",
                "luckybag/applicationserver-v6-b2=127.0.0.22", "luckybag/nginx-7f-c3=127.0.0.23",
                "other/localdevelopment-9e-d4=127.0.0.24");
        HttpServer daemon = LmDaemonStub.start(14340, uploads);
        try {
            // loading K8sPodsSync points LMPaasCommand at the daemon of the settings
            String localDev = "lm.myservicelocaldevelopment-5c8d-a1";
            K8sPodsSync.props.getProperty("lmDaemonSettingUrl");
            // One entry carries a stale IP for a live pod, the other names a pod that is gone. The
            // sync must rewrite the first and delete the second.
            LMPaasCommand.addLmDaemonService(localDev, String.format(POD_DAEMON, "127.0.0.99"));
            LMPaasCommand.addLmDaemonService("lm.myservicelocaldevelopment-6a-gone", String.format(POD_DAEMON, "127.0.0.98"));

            Map<String, String> expected = new LinkedHashMap<>();
            expected.put(localDev, String.format(POD_DAEMON, "127.0.0.21"));
            expected.put("lm.myserviceapplicationserver-v6-b2", String.format(POD_DAEMON, "127.0.0.22"));
            expected.put("lm.serviceapplicationserver-v6-b2", String.format(POD_DAEMON, "127.0.0.22"));
            // A second run must give the same state, neither failing on keys it already added nor
            // duplicating them.
            for (int run = 0; run < 2; run++) {
                K8sPodsSync.main(new String[0]);
                assertEquals(expected, LMPaasCommand.queryLmDaemonServiceMap());
                assertConfig("4831", localDev, "localdevelopment");
                assertConfig("5923", localDev, "localdevelopment");
                assertConfig("59231", "lm.myserviceapplicationserver-v6-b2", "applicationserver");
            }
        } finally {
            k8s.stop(0);
            daemon.stop(0);
        }
    }

    /**
     * Each comma-separated key under "<container>.<port>" maps to the container name, under the
     * manager URL in "implocalcacheservice.<port>".
     */
    private static void assertConfig(String port, String serviceName, String containerName) {
        Map<String, String> expected = new LinkedHashMap<>();
        for (String key : K8sPodsSync.props.getProperty(containerName + "." + port).split(",")) {
            expected.put(key, containerName);
        }
        String managerUrl = K8sPodsSync.props.getProperty("implocalcacheservice." + port);
        assertEquals(expected, LMPaasCommand.getAllServiceConfig(managerUrl, serviceName));
    }
}
