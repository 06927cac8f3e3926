package com.huawei.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.obs.VodObsClient;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.service.ObsService;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.ListPartsResult;
import com.obs.services.model.PartEtag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * One-step upload without the record, resuming from known parts, and the upload step by step.
 */
public class UploadTest extends StandInTest {

    /**
     * Initiates the upload and leaves its upload id in meta, which callers read back with
     * getUploadId; the OBS client is closed right after, and meta has no part number set yet.
     */
    private static FileMeta start(VodClient client, File file, String key) throws Exception {
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, key);
        try (VodObsClient obsClient = ObsService.getInstance().getVodObsClient(client)) {
            ObsService.getInstance().initMultipartUpload(meta, obsClient, client);
        }
        return meta;
    }

    @Test
    public void resumesFromKnownPartsAndUploadId() throws Exception {
        VodClient client = vodClient("test-sk", 0);
        File file = file(2 * PART + 1024 * 1024);
        FileMeta first = start(client, file, "resumed.mp4");
        // Sends part 1 by hand, so the resumed upload below has one known part whose ETag and
        // number form the list of parts already sent.
        first.setPartNumber(1);
        List<PartEtag> sent = Collections.singletonList(new PartEtag(client.uploadPart(first).getEtag(), 1));

        RecordingListener listener = new RecordingListener();
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "resumed.mp4");
        // Resuming with that list and the same upload id makes the client send only parts 2 and 3.
        // The listener still gets init first. 66 and 100 match 2 and 3 of 3 parts in integer
        // percent (200 / 3 = 66).
        assertNotNull(client.multipartUploadFile(meta, listener, sent, first.getUploadId()));

        assertEquals(Arrays.asList("init", "part 2 66", "part 3 100", "complete"), listener.events);
        assertStored(file, "resumed.mp4");
        // The parts already sent, given without an upload id, are refused.
        assertThrows(ValidatorException.class, () -> client.multipartUploadFile(meta, listener, sent, null));
    }

    @Test
    public void refusedSignatureEndsUploadWithError() throws Exception {
        RecordingListener listener = new RecordingListener();
        FileMeta meta = new FileMeta(file(1024).getPath(), "video/mp4", BUCKET, "refused.mp4");

        assertNull(vodClient("wrong-sk", 0).multipartUploadFile(meta, listener, null, null));
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).contains("APIGW.0301"));
    }

    @Test
    public void parallelUploadReportsFailedPartAndDoesNotComplete() throws Exception {
        File file = file(2 * PART + 1024 * 1024);
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "lost.mp4");
        // Concurrency level 1, and the file is deleted as soon as a part is in, so the read for
        // part 2 fails.
        RecordingListener listener = deletingAfterEachPart(file);

        assertNull(vodClient("test-sk", 1).multipartUploadFile(meta, listener, null, null));
        // Three events in all, the third being the error naming part 2; nothing is reported for
        // part 3 and no complete follows.
        assertEquals(3, listener.events.size());
        assertTrue(listener.events.get(2), listener.events.get(2).contains("The Part Num is : 2"));
        assertFalse(new File(folder.getRoot(), "objects/" + BUCKET + "/lost.mp4").exists());
    }

    @Test
    public void uploadsStepByStep() throws Exception {
        VodClient client = vodClient("test-sk", 0);
        File file = file(2 * PART + 1024 * 1024);
        FileMeta meta = start(client, file, "steps.mp4");
        List<PartEtag> partEtags = new ArrayList<>();
        for (int partNumber = 1; partNumber <= 3; partNumber++) {
            // The part number set on meta chooses which part the next uploadPart sends.
            meta.setPartNumber(partNumber);
            partEtags.add(new PartEtag(client.uploadPart(meta).getEtag(), partNumber));
        }

        ListPartsResult parts = client.listParts(meta);
        assertEquals(3, parts.getMultipartList().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(partEtags.get(i).getPartNumber(), parts.getMultipartList().get(i).getPartNumber());
            assertEquals(partEtags.get(i).getEtag(), parts.getMultipartList().get(i).getEtag());
        }
        CompleteMultipartUploadResult result = client.completeMultipartUpload(meta, partEtags);
        assertEquals("steps.mp4", result.getObjectKey());
        assertStored(file, "steps.mp4");
    }

    @Test
    public void completingWithPartNeverSentFails() throws Exception {
        VodClient client = vodClient("test-sk", 0);
        FileMeta meta = start(client, file(1024), "unsent.mp4");

        VodException e = assertThrows(VodException.class, () -> client.completeMultipartUpload(meta,
                Collections.singletonList(new PartEtag("\"0123456789abcdef0123456789abcdef\"", 1))));
        assertEquals("InvalidPart", e.getErrorCode());
    }
}
