package com.ml.paas;

import com.ml.stubs.LmDaemonStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

public class TransferUtilTest {

    @Test
    public void bothUploadAFileWhole(@TempDir File dir) throws Exception {
        HttpServer daemon = LmDaemonStub.start(0, new File(dir, "daemon"));
        System.setProperty("lmDaemonSettingUrl", "http://127.0.0.1:" + daemon.getAddress().getPort() + "/DaemonMgrService");
        byte[] data = new byte[25 * 1024 + 7];
        new Random(1).nextBytes(data);
        File file = new File(new File(dir, "jars"), "app.jar");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        try {
            TransferUtil.onClick(file.getPath());
            TransferUtil01.onClick(file.getPath());
        } finally {
            daemon.stop(0);
        }
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "daemon/lm.serviceapplicationserver-v6-54475b4486-rgzdg/jars/app.jar").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "daemon/lm.myservicejava/jars/app.jar").toPath()));
    }
}
