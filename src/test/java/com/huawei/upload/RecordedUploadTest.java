/*
 * Runs under Robolectric so that Environment supplies the external storage where
 * multipartUploadFile keeps its upload.xml record. The tests check the record's content during and
 * after an upload, and that an unparsable record does not stop an upload. They also check that a
 * record holding an upload id with part 1 done resumes with parts 2 and 3. The last two check that
 * parallel part uploads either all finish, or stop without completing when one part fails.
 */
package com.huawei.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.huawei.upload.common.obs.VodObsClient;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.service.ObsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On Android: one-step upload that keeps its record in external storage's upload.xml, resumes from it,
 * and uploads parts in parallel.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedUploadTest extends StandInTest {

    private static File record() {
        return new File(Environment.getExternalStorageDirectory(), "upload.xml");
    }

    /**
     * IOException is wrapped as unchecked so the listener callback, which declares no checked
     * exceptions, can call this.
     */
    private static String readRecord() {
        try {
            return new String(Files.readAllBytes(record().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The record identifies the file by this Base64 MD5, so the test computes it the same way.
     */
    private static String md5(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return VodObsClient.computeContentMD5Value(in);
        }
    }

    @Test
    public void uploadsFileAndKeepsRecord() throws Exception {
        // Two PART sizes plus 1 MiB gives three parts, which the expected events report at 33, 66
        // and 100 percent.
        File file = file(2 * PART + 1024 * 1024);
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "recorded.mp4");
        final List<String> records = new ArrayList<>();
        RecordingListener listener = new RecordingListener() {
            @Override
            public synchronized void onInitMultiUploadPart(String uploadId) {
                super.onInitMultiUploadPart(uploadId);
                // The record is captured as soon as init is reported, which shows it was written
                // before any part event.
                records.add(readRecord());
            }
        };
        VodClient client = vodClient("test-sk", 0);

        assertNotNull(client.multipartUploadFile(meta, listener));

        assertEquals(Arrays.asList("init", "part 1 33", "part 2 66", "part 3 100", "complete"), listener.events);
        assertStored(file, "recorded.mp4");
        assertTrue(records.get(0), records.get(0).contains(meta.getUploadId()) && records.get(0).contains(md5(file)));
        // After completion the upload id is gone from the record, and a fresh FileMeta for the
        // same file uploads again.
        assertFalse(readRecord().contains(meta.getUploadId()));
        assertNotNull(client.multipartUploadFile(new FileMeta(file.getPath(), "video/mp4", BUCKET, "recorded.mp4"), null));
    }

    @Test
    public void uploadsDespiteUnreadableRecord() throws Exception {
        // The record is replaced by text that is not XML, and the upload below must still succeed.
        Files.write(record().toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        File file = file(1024);

        assertNotNull(vodClient("test-sk", 0).multipartUploadFile(new FileMeta(file.getPath(), "video/mp4", BUCKET,
                "unrecorded.mp4"), null));
        assertStored(file, "unrecorded.mp4");
    }

    @Test
    public void resumesFromRecordWithRemainingParts() throws Exception {
        VodClient client = vodClient("test-sk", 0);
        File file = file(2 * PART + 1024 * 1024);
        FileMeta first = new FileMeta(file.getPath(), "video/mp4", BUCKET, "interrupted.mp4");
        // The try closes the OBS client once the upload is initiated. Only part 1 is then sent,
        // and a record holding the file's MD5 and upload id is written, as an interrupted run
        // would leave it.
        try (VodObsClient obsClient = ObsService.getInstance().getVodObsClient(client)) {
            ObsService.getInstance().initMultipartUpload(first, obsClient, client);
        }
        first.setPartNumber(1);
        client.uploadPart(first);
        ObsService.writer(record().getPath(), "interrupted.mp4", BUCKET, md5(file), first.getUploadId(), 5);

        RecordingListener listener = new RecordingListener();
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "interrupted.mp4");
        // The resumed run reports init, skips part 1, sends parts 2 and 3, and completes under the
        // recorded upload id.
        assertNotNull(client.multipartUploadFile(meta, listener));

        assertEquals(Arrays.asList("init", "part 2 66", "part 3 100", "complete"), listener.events);
        assertEquals(first.getUploadId(), meta.getUploadId());
        assertStored(file, "interrupted.mp4");
    }

    @Test
    public void uploadsPartsInParallel() throws Exception {
        File file = file(2 * PART + 1024 * 1024);
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "parallel.mp4");
        RecordingListener listener = new RecordingListener();

        // Five events with complete last, seen from more than one thread, show that the parts ran
        // in parallel before completion.
        assertNotNull(vodClient("test-sk", 2).multipartUploadFile(meta, listener));

        assertEquals(5, listener.events.size());
        assertEquals("complete", listener.events.get(4));
        assertTrue(new HashSet<>(listener.threads).size() > 1);
        assertStored(file, "parallel.mp4");
    }

    @Test
    public void parallelUploadReportsFailedPartAndDoesNotComplete() throws Exception {
        File file = file(2 * PART + 1024 * 1024);
        RecordingListener listener = deletingAfterEachPart(file);

        // The failed part makes multipartUploadFile return null after three events, the third
        // naming part 2. No object is stored under the key because completion never ran.
        assertNull(vodClient("test-sk", 1).multipartUploadFile(new FileMeta(file.getPath(), "video/mp4", BUCKET,
                "lost.mp4"), listener));
        assertEquals(3, listener.events.size());
        assertTrue(listener.events.get(2), listener.events.get(2).contains("The Part Num is : 2"));
        assertFalse(new File(folder.getRoot(), "objects/" + BUCKET + "/lost.mp4").exists());
    }
}
