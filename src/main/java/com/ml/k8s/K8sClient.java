package com.ml.k8s;

import com.ml.paas.entities.MyPod;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;

import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class K8sClient {

    private static final Logger logger = Logger.getLogger(K8sClient.class);

    private String kubeConfigPath = "src/main/resources/client/config";

    private String nameSpace = "luckybag";

    private static List<MyPod> podList = new ArrayList<MyPod>();

    /**
     * The kubeconfig path is relative, so it resolves against the working directory. The client
     * becomes the process-wide default, which the CoreV1Api created next picks up.
     */
    public V1PodList getPodList() {

        ApiClient client = null;
        try {
            client = ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(new FileReader(kubeConfigPath))).build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Configuration.setDefaultApiClient(client);

        CoreV1Api api = new CoreV1Api();
        V1PodList v1PodList = null;
        try {
            // The null arguments leave all optional filters and paging unset.
            v1PodList = api.listNamespacedPod(nameSpace,  null, null, null, null, null, null, null, null,null);
        } catch (ApiException e) {
            throw new IllegalStateException("Listing the pods of " + nameSpace + " failed", e);
        }
        return v1PodList;
    }

    /**
     * The static list is cleared and refilled on every call and returned itself, so a result held
     * from an earlier call is replaced.
     */
    public static List<MyPod> getMyPodList(List<String> k8sServiceNameCheckList) {
        podList.clear();
        V1PodList list = new K8sClient().getPodList();
        for (V1Pod item : list.getItems()) {
            // Matches on the name part before the first "-": web-7d9f-abc matches the entry "web".
            if (k8sServiceNameCheckList.contains(item.getMetadata().getName().split("-")[0])) {
                MyPod myPod = new MyPod();
                myPod.setName(item.getMetadata().getName());
                myPod.setIp(item.getStatus().getPodIP());
                podList.add(myPod);
            }
        }
        return podList;
    }


    public static void main(String[] args) throws ApiException, IOException {

        String kubeConfigPath = "src/main/resources/client/config";
        ApiClient client = ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(new FileReader(kubeConfigPath))).build();
        Configuration.setDefaultApiClient(client);

        // 访问对应的API
        CoreV1Api api = new CoreV1Api();

        V1PodList v1PodList = api.listPodForAllNamespaces(null, null, null, null, null, null, null, null,null);
        // Replaces the all-namespace listing; only the "ml-test" pods are printed.
        v1PodList = api.listNamespacedPod("ml-test",  null, null, null, null, null, null, null, null,null);
        System.out.println("Pod Name  ==  Pod IP");
        for (V1Pod item : v1PodList.getItems()) {
            System.out.print(item.getMetadata().getName() + " == ");
            System.out.println(item.getStatus().getPodIP());
        }


    }

}
