package com.ml.k8s;

import com.ml.stubs.K8sApiStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import io.kubernetes.client.openapi.ApiException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class K8sClientTest {

    @Test
    public void mainListsThePodsOfMlTest() throws Exception {
        // The kubeconfig must point at port 8001. Only the two ml-test pods should be printed; the
        // luckybag pod is left out.
        HttpServer k8s = K8sApiStub.start(8001, "ml-test/web-5f-a1=127.0.0.31", "luckybag/redis-0=127.0.0.32",
                "ml-test/worker-0=127.0.0.33");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Output is captured from main and restored in finally, even if main throws.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            K8sClient.main(new String[0]);
        } finally {
            System.setOut(console);
            k8s.stop(0);
        }
        assertEquals(String.format("Pod Name  ==  Pod IP%nweb-5f-a1 == 127.0.0.31%nworker-0 == 127.0.0.33%n"),
                printed.toString("UTF-8"));
    }

    @Test
    public void podListFailsWithItsCauseWhenTheApiIsDown() {
        // nothing listens on the kubeconfig's port
        Exception e = assertThrows(IllegalStateException.class, () -> K8sClient.getMyPodList(List.of("web")));
        // The ApiException must stay reachable as the cause.
        assertInstanceOf(ApiException.class, e.getCause());
    }
}
