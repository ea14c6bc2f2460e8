package com.ml.paas;

import com.ml.stubs.LmDaemonStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class TransferUtilTest {

    // both classes read the daemon URL once, so every case serves it on this port
    private static final String DAEMON = "http://127.0.0.1:14342/DaemonMgrService";

    @Test
    public void bothUploadAFileWhole(@TempDir File dir) throws Exception {
        // The daemon stub stores uploads under daemon/<DaemonType>/<InfoPath>.
        HttpServer daemon = LmDaemonStub.start(14342, new File(dir, "daemon"));
        // This must be set before either class first reads it.
        System.setProperty("lmDaemonSettingUrl", DAEMON);
        // 25 × 1024 + 7 = 25607 bytes, so a chunked upload ends with a short last chunk that must
        // land at the right offset.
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
        // The paths show the DaemonType each class sends, and that InfoPath keeps the jars folder.
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "daemon/lm.serviceapplicationserver-v6-54475b4486-rgzdg/jars/app.jar").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "daemon/lm.myservicejava/jars/app.jar").toPath()));
    }

    @Test
    public void transferUtil01StopsAtARefusedChunk(@TempDir File dir) throws Exception {
        AtomicInteger chunks = new AtomicInteger();
        HttpServer daemon = HttpServer.create(new InetSocketAddress("127.0.0.1", 14342), 0);
        // Answers "0", a refusal, to every chunk.
        daemon.createContext("/DaemonMgrService/UpLoadFile", exchange -> {
            exchange.getRequestBody().readAllBytes();
            chunks.incrementAndGet();
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('0');
            exchange.close();
        });
        daemon.start();
        System.setProperty("lmDaemonSettingUrl", DAEMON);
        File file = new File(dir, "app.jar");
        Files.write(file.toPath(), new byte[3000]);
        try {
            assertThrows(IOException.class, () -> TransferUtil01.onClick(file.getPath()));
        } finally {
            daemon.stop(0);
        }
        // Exactly one request: the upload stops at the first refusal instead of sending the rest
        // of the 3000 bytes.
        assertEquals(1, chunks.get());
    }
}
