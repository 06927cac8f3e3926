package com.huawei.upload;

import com.huawei.upload.common.obs.model.OnObsUploadAdapter;
import com.huawei.upload.vod.client.ClientConfig;
import com.huawei.upload.vod.client.ObsConfig;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.client.VodConfig;
import com.obs.services.model.PartEtag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Starts the stand-in VOD and OBS of stubs/server for a test class and builds clients against it.
 */
public abstract class StandInTest {

    protected static final String BUCKET = "bucket";

    /**
     * Must equal the library's part size, since the tests count parts and progress by it: 2 * PART
     * + 1 MB is three parts, and part 2 of 3 reports 66.
     */
    protected static final int PART = 5 * 1024 * 1024;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    protected static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reports. The AK here and the SK
        // the tests pass as correct must both match vodConfig.
        standIn = new StandInServer(0, "test-ak", "test-sk", folder.newFolder("objects"));
    }

    @AfterClass
    public static void stopStandIn() {
        // Stops the server and its request threads, so the next class can start its own.
        standIn.stop();
    }

    protected static VodClient vodClient(String sk, int concurrencyLevel) {
        return new VodClient(vodConfig("http://127.0.0.1:" + standIn.getPort(), sk),
                obsConfig("127.0.0.1:" + standIn.getPort(), concurrencyLevel));
    }

    /**
     * Services on host names that do not resolve, reached only through the stand-in as HTTP proxy.
     */
    protected static VodClient proxiedVodClient() {
        // The .invalid names never resolve, so a call that succeeds must have gone through this
        // proxy.
        ClientConfig proxy = new ClientConfig();
        proxy.setProxyHost("127.0.0.1");
        proxy.setProxyPort(standIn.getPort());
        return new VodClient(vodConfig("http://vod.invalid:" + standIn.getPort(), "test-sk"), proxy,
                obsConfig("http://obs.invalid:" + standIn.getPort(), 0));
    }

    protected static VodConfig vodConfig(String endPoint, String sk) {
        VodConfig vodConfig = new VodConfig();
        vodConfig.setAk("test-ak");
        vodConfig.setSk(sk);
        vodConfig.setProjectId("project");
        vodConfig.setEndPoint(endPoint);
        return vodConfig;
    }

    protected static ObsConfig obsConfig(String endPoint, int concurrencyLevel) {
        ObsConfig obsConfig = new ObsConfig();
        obsConfig.setEndPoint(endPoint.startsWith("http") ? endPoint : "http://" + endPoint);
        obsConfig.setConcurrencyLevel(concurrencyLevel);
        return obsConfig;
    }

    /**
     * A file of random bytes; 2 parts and a bit make three parts of the 5 MB default.
     */
    protected static File file(int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size gives the same bytes on every run.
        new Random(size).nextBytes(data);
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    protected static void assertStored(File file, String key) throws IOException {
        org.junit.Assert.assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(new File(folder.getRoot(), "objects/" + BUCKET + "/" + key).toPath()));
    }

    /**
     * A listener that deletes the file once a part is in, as if its user removed it during the upload.
     */
    protected static RecordingListener deletingAfterEachPart(final File file) {
        // The event is recorded before the delete, so the part is listed and only the later parts
        // find the file missing.
        return new RecordingListener() {
            @Override
            public synchronized void onUploadEachPart(PartEtag partETag, String uploadId, int progress) {
                super.onUploadEachPart(partETag, uploadId, progress);
                file.delete();
            }
        };
    }

    /**
     * Keeps what an upload reports: "init", "part N percent", "complete" and errors, and the threads parts came on.
     */
    protected static class RecordingListener extends OnObsUploadAdapter {
        /**
         * Guarded by the listener's monitor. Read them only after the upload call has returned.
         */
        public final List<String> events = new ArrayList<>();
        public final List<String> threads = new ArrayList<>();

        @Override
        public synchronized void onInitMultiUploadPart(String uploadId) {
            events.add("init");
        }

        @Override
        public synchronized void onUploadEachPart(PartEtag partETag, String uploadId, int progress) {
            events.add("part " + partETag.getPartNumber() + " " + progress);
            threads.add(Thread.currentThread().getName());
        }

        @Override
        public synchronized void onCompleteMultiUpload(String uploadId) {
            events.add("complete");
        }

        @Override
        public synchronized void onError(Throwable throwable) {
            events.add("error " + throwable);
        }
    }
}
