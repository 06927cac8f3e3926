/*
 * Checks that VodClient, its proxy settings, FileMeta, AssetAuthorityReq and uploadPart refuse bad
 * input with the library's exceptions. The example.com endpoints here are only placeholders that
 * the checks must reject or accept. assertRefused pins both the PARAMETER_ILLEGAL code and the
 * exact message text, so rewording a message in the library breaks these tests.
 */
package com.huawei.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.common.util.ErrorEnum;
import com.huawei.upload.vod.client.ClientConfig;
import com.huawei.upload.vod.client.ObsConfig;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.client.VodConfig;
import com.huawei.upload.vod.model.AssetAuthorityReq;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Bad settings and requests are refused before any call.
 */
public class ValidationTest {

    /**
     * A fresh folder per test supplies a missing path, a directory path and an empty file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static VodConfig vodConfig(String ak, String sk, String projectId, String endPoint) {
        VodConfig vodConfig = new VodConfig();
        vodConfig.setAk(ak);
        vodConfig.setSk(sk);
        vodConfig.setProjectId(projectId);
        vodConfig.setEndPoint(endPoint);
        return vodConfig;
    }

    private static ObsConfig obsConfig(String endPoint) {
        ObsConfig obsConfig = new ObsConfig();
        obsConfig.setEndPoint(endPoint);
        return obsConfig;
    }

    /**
     * Demands a ValidatorException specifically, with the PARAMETER_ILLEGAL code and exactly this
     * message.
     */
    private static void assertRefused(String message, ThrowingRunnable call) {
        ValidatorException e = assertThrows(ValidatorException.class, call);
        assertEquals(ErrorEnum.PARAMETER_ILLEGAL.getCode(), e.getErrorCode());
        assertEquals(message, e.getMessage());
    }

    @Test
    public void clientRefusesIncompleteSettings() {
        final ObsConfig obs = obsConfig("obs.example.com");
        // Each call leaves out one setting, either empty or null, so each expects that setting's
        // own message.
        assertRefused("Please configure your AK !", () -> new VodClient(vodConfig("", "sk", "p", "vod.example.com"), obs));
        assertRefused("Please configure your SK", () -> new VodClient(vodConfig("ak", null, "p", "vod.example.com"), obs));
        assertRefused("Please configure your projectId", () -> new VodClient(vodConfig("ak", "sk", "", "vod.example.com"), obs));
        assertRefused("Please configure the endPoint of MTS", () -> new VodClient(vodConfig("ak", "sk", "p", ""), obs));
        assertRefused("Please configure the endPoint of OBS",
                () -> new VodClient(vodConfig("ak", "sk", "p", "vod.example.com"), obsConfig("")));
        // A null VodConfig need only raise some VodException (any subclass passes), still with the
        // PARAMETER_ILLEGAL code.
        assertEquals(ErrorEnum.PARAMETER_ILLEGAL.getCode(),
                assertThrows(VodException.class, () -> new VodClient(null, obs)).getErrorCode());
    }

    @Test
    public void clientRefusesProxyWithoutHostOrWithBadPort() {
        final VodConfig vod = vodConfig("ak", "sk", "p", "vod.example.com");
        final ClientConfig proxy = new ClientConfig();
        // A port with no host is refused for the host first; with the host set, 65536, one above
        // the largest TCP port, is refused.
        proxy.setProxyPort(8080);
        assertRefused("Please configure the proxy host", () -> new VodClient(vod, proxy, obsConfig("obs.example.com")));
        proxy.setProxyHost("proxy.example.com");
        proxy.setProxyPort(65536);
        assertRefused("Proxy port must be between 1 and 65535", () -> new VodClient(vod, proxy, obsConfig("obs.example.com")));
    }

    @Test
    public void fileMetaRefusesMissingFileAndDirectory() {
        final File missing = new File(folder.getRoot(), "missing.mp4");
        // The three-argument FileMeta has no content type; a missing path and a directory are each
        // refused with their own message.
        assertEquals("File is not exist!",
                assertThrows(VodException.class, () -> new FileMeta(missing.getPath(), "b", "k")).getMessage());
        assertEquals("File is a directory!", assertThrows(VodException.class,
                () -> new FileMeta(folder.getRoot().getPath(), "video/mp4", "b", "k")).getMessage());
    }

    @Test
    public void authorityRequestRefusesMissingOrBadValuesPerVerb() {
        Map<String, String> put = new HashMap<>();
        put.put("http_verb", "put");
        put.put("bucket", "b");
        put.put("object_key", "k");
        put.put("upload_id", "u");
        put.put("content_md5", "md5");
        // Building the request without part_number succeeds; only validate refuses it for PUT.
        final AssetAuthorityReq noPartNumber = new AssetAuthorityReq(put);
        assertRefused("part_number is invalidate", noPartNumber::validate);

        // 10001 parses, so the constructor passes and validate refuses it; "x" already fails in
        // the constructor.
        put.put("part_number", "10001");
        assertRefused("part_number is invalidate", new AssetAuthorityReq(put)::validate);
        put.put("part_number", "x");
        assertRefused("part_number is invalidate", () -> new AssetAuthorityReq(put));

        put.put("part_number", "2");
        // The lowercase verb "put" is accepted: with part number 2 the request validates as
        // UPLOAD_PART and carries the number into the query map.
        AssetAuthorityReq upload = new AssetAuthorityReq(put);
        upload.validate();
        assertEquals(AssetAuthorityReq.UPLOAD_PART, upload.getType());
        assertEquals("2", upload.buildQueryMap().get("part_number"));

        put.remove("part_number");
        put.remove("upload_id");
        // POST without content_type and GET without upload_id are refused; DELETE is refused as a
        // verb even with bucket and key set.
        put.put("http_verb", "POST");
        assertRefused("content_type is invalidate", new AssetAuthorityReq(put)::validate);
        put.put("http_verb", "GET");
        assertRefused("upload_id is invalidate", new AssetAuthorityReq(put)::validate);
        put.put("http_verb", "DELETE");
        assertRefused("http_verb can only be PUT、GET、POST！", new AssetAuthorityReq(put)::validate);
    }

    @Test
    public void partUploadRefusesPartNumberBelowOne() throws Exception {
        VodClient client = new VodClient(vodConfig("ak", "sk", "p", "vod.example.com"), obsConfig("obs.example.com"));
        // The empty file's meta has no part number set, which uploadPart treats as below one.
        final FileMeta meta = new FileMeta(folder.newFile().getPath(), "b", "k");
        assertRefused("PartNumber of FileMeta is invalidate", () -> client.uploadPart(meta));
    }
}
