/*
 * Uploads a local file to object storage in numbered parts using the OBS multipart protocol. Each
 * initiate, part, list and complete request is signed with a signature fetched from the VOD
 * service through queryAssetAuthority, not with a locally held key pair. The multipartUpload
 * overloads share one flow: obtain an uploadId (new from initMultipartUpload, or resumed), upload
 * the parts not yet on the server either sequentially or on a fixed thread pool, add the
 * already-uploaded parts, sort by part number, and complete. One overload keeps resume records in
 * upload.xml on external storage; the other takes the uploadId and the uploaded parts from the
 * caller. FileMeta carries state between these steps: uploadId, part count, current part number
 * and the accumulated PartEtag list that drives progress percentages.
 */
package com.huawei.upload.vod.service;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.RequiresApi;

import com.google.gson.Gson;
import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.obs.VodObsClient;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.common.obs.model.ObsCompleteMultipartUploadRequest;
import com.huawei.upload.common.obs.model.ObsInitiateMultipartUploadRequest;
import com.huawei.upload.common.obs.model.ObsListPartsRequest;
import com.huawei.upload.common.obs.model.ObsUploadPartRequest;
import com.huawei.upload.vod.client.ClientConfig;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.model.AssetAuthorityReq;
import com.huawei.upload.vod.model.AssetAuthorityRsp;
import com.obs.services.ObsConfiguration;
import com.obs.services.internal.Constants;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.ListPartsResult;
import com.obs.services.model.Multipart;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * OBS服务类
 */
public class ObsService extends BaseService {
    /**
     * Created lazily by getInstance and then returned to every later caller.
     */
    private static ObsService instance = null;
    /**
     * Used only to turn a failed authority response into JSON for exception messages.
     */
    private static Gson gson = new Gson();

    /**
     * 不解析外部实体
     */
    private static final EntityResolver NO_EXTERNAL_ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // Every external entity resolves to an empty source, so the reader does not load files
            // or URLs named inside upload.xml. Both readers of that file in this class set this
            // resolver.
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Instances come only from getInstance.
     */
    private ObsService() {

    }

    /**
     * 单例Obs Service
     *
     * @return Obs 服务
     */
    public static ObsService getInstance() {
        // The object is built on the first call, and later calls return that same object.
        if (null == instance) {
            instance = new ObsService();
        }

        return instance;
    }

    /**
     * 获取obs client
     *
     * @param vodClient 媒资服务
     * @return OBS客户端
     */
    public VodObsClient getVodObsClient(VodClient vodClient) {
        // The endpoint comes from the OBS config, but the AK/SK pair comes from the VOD config.
        // Each call builds a new client, which callers close with try-with-resources.
        String endPoint = vodClient.getObsConfig().getEndPoint();
        String ak = vodClient.getVodConfig().getAk();
        String sk = vodClient.getVodConfig().getSk();

        ObsConfiguration config = new ObsConfiguration();
        config.setEndPoint(endPoint);
        // 3*60*1000 = 180000 ms, so both the socket timeout and the connection timeout are three
        // minutes.
        config.setSocketTimeout(3*60*1000);
        config.setConnectionTimeout(3*60*1000);
        config.setHttpsOnly(false);

        ClientConfig proxyConfig = vodClient.getClientConfig();
        // A proxy is configured only when the VOD client has a ClientConfig. Its host, port, user
        // name and password are passed straight through.
        if (proxyConfig != null) {
            config.setHttpProxy(proxyConfig.getProxyHost(), proxyConfig.getProxyPort(),
                    proxyConfig.getProxyUserName(), proxyConfig.getProxyPassword(), null);
        }
        // The caller owns the returned client and must close it.
        return new VodObsClient(ak, sk, config);
    }

    /**
     * 分片上传:将本地文件分段上传到服务器端
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @return CompleteMultipartUploadResult，失败时为null
     */
    public CompleteMultipartUploadResult multipartUpload(FileMeta meta, VodClient vodClient) {
        // There is no listener here, so a failure inside the upload shows up only as a null
        // return, with no callback to report it.
        return this.multipartUpload(meta, vodClient, null);
    }

    /**
     * 分片上传进度回调
     */
    public interface OnPartEtagUploadedListener {
        /**
         * Called once after the uploadId is known and before any part is sent, whether the upload
         * is new or resumed.
         */
        void onInitMultiUploadPart(String uploadId);
        /**
         * percent is meta.getPartEtags().size()*100/partCount, and resumed parts count toward it.
         * For example, with 10 parts of which 3 are already on the server, the first new part
         * reports 4*100/10 = 40. In concurrent mode this is called from pool threads.
         */
        void onUploadEachPart(PartEtag partEtag, String uploadId, int percent);
        /**
         * Called only after the complete request has returned without throwing.
         */
        void onCompleteMultiUpload(String uploadId);
        /**
         * Called from multipartUpload's catch block with the Throwable that stopped the upload,
         * just before null is returned.
         */
        void onError(Throwable throwable);
    }

    /**
     * 一步到位式分片上传:将本地文件分段上传到服务器端，上传记录保存在外部存储的upload.xml中，用于断点续传
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @param onPartEtagUploadedListener 分片上传进度回调
     * @return CompleteMultipartUploadResult，失败时为null
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public CompleteMultipartUploadResult multipartUpload(FileMeta meta, VodClient vodClient,OnPartEtagUploadedListener onPartEtagUploadedListener) {
        CompleteMultipartUploadResult completeMultipartUploadResult=null;
        List<PartEtag> partEtags = new ArrayList<>();
        // The list is cleared so that it holds only this run's parts: the ones resumed from the
        // server plus the newly uploaded ones. The progress percentage divides this list's size by
        // the part count.
        meta.getPartEtags().clear();
        String uploadId=null;
        // One record file serves every upload on the device. Each upload is an objectkey element
        // under the uploadinfo root.
        String url = Environment.getExternalStorageDirectory() + "/upload.xml";

        // 校验
        if (vodClient.getObsConfig() == null) {
            // This check sits before the try block, so whatever it raises reaches the caller
            // directly instead of becoming onError and a null return.
            ValidatorException.throwsException("ObsConfig is not exist!");
        }
        // The OBS client is closed when this block exits, including when it exits on failure.
        try (VodObsClient obsClient = this.getVodObsClient(vodClient)) {
            SAXReader reader = new SAXReader();
            reader.setEntityResolver(NO_EXTERNAL_ENTITY_RESOLVER);
            Document doc = null;
            String objectkey = meta.getObjectKey();
            String bucket = meta.getBucketName();
            Set<Integer> uploadedPartNumbers = null;
            List<PartEtag> resumedParts = new ArrayList<>();
            // The configured part size is in MB and is converted to bytes: 5 gives 5*1024*1024 =
            // 5,242,880. A matching resume record may replace this value.
            long partSize = vodClient.getObsConfig().getPartSize()*1024*1024L;
            File uploadFile = new File(meta.getFileUrl());
            File uploadInfoFile = new File(url);
            // The MD5 of the whole file is computed so that a record is reused only when the file
            // content is unchanged, not merely when the name and bucket match.
            InputStream ins = new FileInputStream(uploadFile);
            String md5content = VodObsClient.computeContentMD5Value(ins);
            ins.close();
            if (uploadInfoFile.exists()) {//判断上传记录文件是否存在
                try {
                    doc = reader.read(uploadInfoFile);
                    Element uploadinfo = doc.getRootElement();//获取根节点
                    List<Element> childElement = uploadinfo.elements();//获取找到子节点

                    for (Element f : childElement) {//遍历子节点  查询 相同信息（已上传过的分块信息）
                        // An entry matches only if its id attribute equals the object key and both
                        // its bucket and md5content match. The first matching entry wins.
                        if (objectkey.equals(f.attributeValue("id")) && bucket.equals(f.elementText("bucket")) && md5content.equals(f.elementText("md5content"))) {
                            uploadId = f.elementText("uploadid");//获取uploadId
                            // The part size is taken from the record, not the config, so resumed
                            // part boundaries match those already on the server. For example, a
                            // record of 5 with a config of 10 gives 5 MB parts.
                            partSize = Long.parseLong(f.elementText("partsize"))*1024*1024;//获取upload分块大小
                            meta.setUploadId(uploadId);//给meta赋值
                            // The record's size is written back into the shared config because
                            // uploadPart computes offsets and lengths from the config part size,
                            // not from the partSize passed to the upload loops.
                            vodClient.getObsConfig().setPartSize(Integer.parseInt(f.elementText("partsize")));//vod 赋值
                            uploadedPartNumbers = new HashSet<>();
                            // listParts signs and queries with meta's uploadId, so setUploadId
                            // above must run first.
                            ListPartsResult listPartsResult = vodClient.listParts(meta);// 已上传的分块信息
                            for (Multipart part : listPartsResult.getMultipartList()) {
                                uploadedPartNumbers.add(part.getPartNumber());//记录已上传的分块编号
                                PartEtag partEtag = new PartEtag(part.getEtag(), part.getPartNumber());//格式转换
                                meta.getPartEtags().add(partEtag);//给meta的partetag赋值
                                // Resumed parts go into their own list so they can be added to the
                                // combined list for completion after the new parts are uploaded.
                                resumedParts.add(partEtag);
                                System.out.println(part.getPartNumber());
                            }
                            break;
                        }
                    }
                    // No entry matched, so a new upload starts and a new entry is appended with
                    // its uploadId. If writing the record fails, the error is only printed and the
                    // upload continues without a resume record.
                    if (uploadId == null) {
                        this.initMultipartUpload(meta, obsClient, vodClient);
                        try {
                            this.writer(url, objectkey, meta.getBucketName(), md5content, meta.getUploadId(), vodClient.getObsConfig().getPartSize());

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                } catch (DocumentException e) {
                    e.printStackTrace();
                    // When the record cannot be parsed, a fresh upload starts and no entry is
                    // written for it.
                    this.initMultipartUpload(meta, obsClient, vodClient);//记录无法读取时不续传，重新初始化分块上传
                }

            } else {//不存在文件，创建xml文件
                // uploadId is still null on this branch, so a new upload is always started before
                // the file is created.
                if (uploadId == null) {//初始化分块信息
                    this.initMultipartUpload(meta, obsClient, vodClient);//初始化分块上传
                } else {
                    meta.setUploadId(uploadId);//给meta添加UploadID,默认不进入
                }
                try {
                    this.writer(url, objectkey, meta.getBucketName(), md5content, meta.getUploadId(), vodClient.getObsConfig().getPartSize());//创建xml文件记录上传

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // By this point meta holds the uploadId, which is either new or resumed.
            if(onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onInitMultiUploadPart(meta.getUploadId());
            // A positive concurrency level selects the thread pool, and zero or below selects the
            // sequential loop. Both skip part numbers found in uploadedPartNumbers, and null there
            // means every part is uploaded.
            if (vodClient.getObsConfig().getConcurrencyLevel() > 0) {
                partEtags = this.beginConcurrencyMultipartUpload(meta, obsClient, vodClient,onPartEtagUploadedListener,uploadedPartNumbers,partSize);
            } else {
                partEtags = this.beginMultipartUpload(meta, obsClient, vodClient,onPartEtagUploadedListener,uploadedPartNumbers,partSize);
            }

            // 断点续传时已上传的分块也要参与合并
            partEtags.addAll(resumedParts);

            // The complete request needs parts in ascending part-number order. Concurrent uploads
            // return them in finishing order, and resumed parts are added at the end. Subtraction
            // is adequate because part numbers are small positive ints.
            Collections.sort(partEtags, new Comparator<PartEtag>() {
                @Override
                public int compare(PartEtag o1, PartEtag o2) {
                    return o1.getPartNumber() - o2.getPartNumber();
                }
            });

            // Completion signs and sends the whole sorted list under meta's uploadId.
            completeMultipartUploadResult=this.completeMultipartUpload(meta, obsClient, vodClient, partEtags);
            // The record file is read again from disk so that the entry written earlier in this
            // call is included. Only the first entry whose uploadid matches is removed. Any
            // failure here, such as the file being missing, is only printed.
            try {//上传已完成，删除该记录，避免再次上传同一文件时复用已完成的uploadId
                Document record = reader.read(uploadInfoFile);
                for (Element f : record.getRootElement().elements()) {
                    if (meta.getUploadId().equals(f.elementText("uploadid"))) {
                        record.getRootElement().remove(f);
                        break;
                    }
                }
                OutputFormat outputFormat = OutputFormat.createPrettyPrint();
                outputFormat.setEncoding("UTF-8");
                // The whole document is written back in UTF-8 pretty-print format, replacing the
                // previous file contents.
                XMLWriter xmlWriter = new XMLWriter(new FileWriter(uploadInfoFile), outputFormat);
                xmlWriter.write(record);
                xmlWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when removing the record failed, because that failure was caught
            // above.
            if(onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onCompleteMultiUpload(meta.getUploadId());


        } catch (Throwable e) {
            // Any Throwable from signing, listing, initiating, uploading parts or completing ends
            // here. The listener is told, and the method returns null instead of throwing.
            if (onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onError(e);
            return null;
        }

        return completeMultipartUploadResult;
    }
    /**
     * Appends one objectkey entry (id attribute plus bucket, md5content, uploadid and partsize
     * children) under the uploadinfo root and rewrites the whole file. Entries already present
     * with the same id are left in place. An existing file that cannot be parsed makes this method
     * throw, and nothing is written.
     */
    public static void writer(String path, String objectkey, String bucket, String md5content, String uploadId, int partSize) throws Exception {
        File file = new File(path);
        Document doc=null;
        Element uploadinfo=null;
        // An existing record file is read and appended to. Otherwise a new document with an
        // uploadinfo root is created.
        if (file.exists()) {  //如果存在xml
            SAXReader reader = new SAXReader();
            reader.setEntityResolver(NO_EXTERNAL_ENTITY_RESOLVER);
            doc = reader.read(file);
            uploadinfo = doc.getRootElement();
        }else{
            doc = DocumentHelper.createDocument();//没有就创建根节点
            uploadinfo= doc.addElement("uploadinfo");

        }

        Element eobjectkey = uploadinfo.addElement("objectkey");
        eobjectkey.addAttribute("id",objectkey);
        Element ebucket = eobjectkey.addElement("bucket");
        ebucket.setText(bucket);
        Element emd5content = eobjectkey.addElement("md5content");
        emd5content.setText(md5content);
        Element euploadid = eobjectkey.addElement("uploadid");
        euploadid.setText(uploadId);
        Element epartsize = eobjectkey.addElement("partsize");
        // The part size is stored in MB as decimal text. multipartUpload reads it back with
        // Long.parseLong and Integer.parseInt.
        epartsize.setText(partSize+"");

        OutputFormat outputFormat = OutputFormat.createPrettyPrint();// 格式化XML
        outputFormat.setEncoding("UTF-8");// 设置文档编码
        XMLWriter xmlWriter = new XMLWriter(new FileWriter(file), outputFormat);// 创建XmlWriter对象
        xmlWriter.write(doc);//写入文档
        xmlWriter.close();
    }

    /**
     * The partSize argument sets only the part count here, while uploadPart computes each part's
     * offset and length from the config part size. multipartUpload sets the config to the record's
     * value when resuming, so both use the same size.
     */
    private List<PartEtag> beginMultipartUpload(FileMeta meta, VodObsClient obsClient,
                                                    VodClient vodClient,OnPartEtagUploadedListener onPartEtagUploadedListener,Set<Integer> uploadedPartNumbers,long partSize) throws Exception {
        List<PartEtag> partEtags = new ArrayList<>();

        File file = new File(meta.getFileUrl());
        long fileSize = file.length();
        // This is ceiling division. A 12 MB file in 5 MB parts gives 2 with a remainder, so 3
        // parts, while a 10 MB file gives exactly 2. An empty file gives 0 parts, and nothing is
        // uploaded.
        long partCount = fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1;
        meta.setPartCount(partCount);
        for (int i = 0; i < partCount; i++) {
            // Part numbers run from 1 to partCount. Numbers already on the server are skipped.
            if(uploadedPartNumbers==null || !uploadedPartNumbers.contains(i+1)){
                // The part number is set on the shared meta before each call, which works only
                // because this loop uploads one part at a time.
                meta.setPartNumber(i+1);
                UploadPartResult result = this.uploadPart(meta,obsClient,vodClient);

                PartEtag partEtag = new PartEtag(result.getEtag(), result.getPartNumber());
                partEtags.add(partEtag);
                meta.getPartEtags().add(partEtag);
                // The percentage uses meta's list, so resumed parts added earlier raise it. The
                // long product is cast to int after division, which keeps it in the range 0 to
                // 100.
                if(onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onUploadEachPart(partEtag,meta.getUploadId(),(int) ((meta.getPartEtags().size()*100)/meta.getPartCount()));
            }
        }

        return partEtags;
    }
    private List<PartEtag> beginConcurrencyMultipartUpload(final FileMeta meta,final VodObsClient obsClient,
                                                               final VodClient vodClient,final OnPartEtagUploadedListener onPartEtagUploadedListener,final Set<Integer> uploadedPartNumbers,final long partSize){

        // The pool size equals the configured concurrency level, and the caller has already
        // checked that it is positive.
        ExecutorService executorService = Executors.newFixedThreadPool(vodClient.getObsConfig().getConcurrencyLevel());

        File largeFile = new File(meta.getFileUrl());
        long fileSize = largeFile.length();
        // This is the same ceiling division as the sequential loop, so both produce the same part
        // numbering.
        final long partCount = fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1;
        meta.setPartCount(partCount);
        // Both lists are synchronized because pool threads add to them concurrently.
        final List<PartEtag> partEtags = Collections.synchronizedList(new ArrayList<PartEtag>());
        final List<VodException> failures = Collections.synchronizedList(new ArrayList<VodException>());

        for (int i = 0; i < partCount; i++) {
            final int partNumber=i+1;
            if(uploadedPartNumbers==null || !uploadedPartNumbers.contains(partNumber)){
                Thread worker = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try{
                            // Each task gets its own FileMeta from clone() so that setting its
                            // part number does not touch the shared meta.
                            FileMeta fileMeta = meta.clone();
                            fileMeta.setPartNumber(partNumber);
                            UploadPartResult result = ObsService.this.uploadPart(fileMeta,obsClient,vodClient);
                            PartEtag partEtag = new PartEtag(result.getEtag(), result.getPartNumber());
                            partEtags.add(partEtag);
                            // The lock on meta protects its PartEtag list. The second block below
                            // also computes the percentage and calls the listener under this lock,
                            // so progress callbacks never overlap.
                            synchronized (meta){
                                meta.getPartEtags().add(partEtag);
                            }
                            if(onPartEtagUploadedListener!=null){
                                synchronized (meta){
                                    onPartEtagUploadedListener.onUploadEachPart(partEtag,meta.getUploadId(),(int) ((meta.getPartEtags().size()*100)/meta.getPartCount()));
                                }
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                            // The original error is only printed. The recorded failure carries
                            // just the part number, and it is rethrown to end this task.
                            VodException failure = new VodException("Concurrency Multipart Upload Failed, The Part Num is : " + partNumber);
                            failures.add(failure);
                            throw failure;
                        }
                    }
                });
                worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (onPartEtagUploadedListener!=null) {
                            onPartEtagUploadedListener.onError(e);
                        }

                    }
                });
                executorService.execute(worker);
            }
        }

        // shutdown stops new submissions while every queued task still runs to completion.
        executorService.shutdown();

        // Waits in five-second slices until every task has finished. An interrupt is printed, and
        // the wait continues.
        while (!executorService.isTerminated()) {
            try {
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!failures.isEmpty()) {//分块失败时不合并，交由调用方的onError处理
            // Only the first recorded failure is thrown. It is thrown after all tasks have ended,
            // so parts that succeeded stay on the server under the uploadId.
            throw failures.get(0);
        }
        // The returned parts are in finishing order, not part-number order. The caller sorts them.
        return partEtags;
    }
    /**
     * 一步到位式分片上传:将本地文件分段上传到服务器端
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @param onPartEtagUploadedListener 分片上传进度回调
     * @param uploadedParts 由服务器返回的已上传过的块信息, 断点续传需要填充，需要按照升序排列
     * @param uploadId 以前上传过此文件的UploadId，如果不为空意味着断点续传，即使uploadedParts为空，也是第一次块位数据上传，也需要填充
     * @return CompleteMultipartUploadResult，失败时为null
     */
    public CompleteMultipartUploadResult multipartUpload(FileMeta meta, VodClient vodClient
            ,OnPartEtagUploadedListener onPartEtagUploadedListener,List<PartEtag> uploadedParts,String uploadId) {
        // Resume state comes from the caller instead of upload.xml, and no record file is read or
        // written.
        CompleteMultipartUploadResult completeMultipartUploadResult=null;
        List<PartEtag> partEtags = new ArrayList<>();
        meta.getPartEtags().clear();

        // 校验
        if (vodClient.getObsConfig() == null) {
            ValidatorException.throwsException("ObsConfig is not exist!");
        }
        Set<Integer> uploadedPartNumbers = null;
        // uploadId and uploadedParts must both be null (a new upload) or both be non-null (a
        // resume). When resuming, the list may be empty.
        if(uploadedParts==null && uploadId!=null){
            ValidatorException.throwsException("UploadedParts can not be null when uploadId is exist!");
        }
        if(uploadedParts!=null && uploadId==null){
            ValidatorException.throwsException("UploadId can not be null when UploadedParts is exist!");
        }
        // An empty list leaves uploadedPartNumbers null, so every part is uploaded. Listed parts
        // are added to meta first, so progress percentages count them.
        if(uploadedParts!=null && uploadedParts.size()!=0){
            uploadedPartNumbers = new HashSet<>();
            for(PartEtag partEtag : uploadedParts){
                uploadedPartNumbers.add(partEtag.getPartNumber());
                meta.getPartEtags().add(partEtag);
            }
        }
        try (VodObsClient obsClient = this.getVodObsClient(vodClient)) {
            // Without an uploadId, a new upload is started. Otherwise the caller's uploadId is
            // used as it is, and the server is not checked.
            if(uploadId==null){
                this.initMultipartUpload(meta, obsClient, vodClient);
            }else{
                meta.setUploadId(uploadId);
            }
            if(onPartEtagUploadedListener!=null)
                onPartEtagUploadedListener.onInitMultiUploadPart(meta.getUploadId());

            // These overloads take the part size from the config, so the caller must use the same
            // part size as when the listed parts were uploaded.
            if (vodClient.getObsConfig().getConcurrencyLevel() > 0) {
                partEtags = this.beginConcurrencyMultipartUpload(meta, obsClient, vodClient,onPartEtagUploadedListener,uploadedPartNumbers);
            } else {
                partEtags = this.beginMultipartUpload(meta, obsClient, vodClient,onPartEtagUploadedListener,uploadedPartNumbers);
            }

            // The caller's parts are added after the new ones, and the sort below puts them in
            // order. Numbers in the list were skipped during upload, so they do not appear twice.
            if(uploadedParts!=null)partEtags.addAll(uploadedParts);

            Collections.sort(partEtags, new Comparator<PartEtag>() {
                @Override
                public int compare(PartEtag o1, PartEtag o2) {
                    return o1.getPartNumber() - o2.getPartNumber();
                }
            });

            completeMultipartUploadResult = this.completeMultipartUpload(meta, obsClient, vodClient, partEtags);
            if(onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onCompleteMultiUpload(meta.getUploadId());

        } catch (Throwable e) {
            // Any failure, including one from a concurrent part, becomes onError and a null
            // return.
            if (onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onError(e);
            return null;
        }

        return completeMultipartUploadResult;
    }

    /**
     * 初始化分片上传
     *
     * @param meta FileMeta
     * @param obsClient OBS客户端
     * @param vodClient VodClient
     * @throws Exception Exception
     */
    public void initMultipartUpload(FileMeta meta, VodObsClient obsClient, VodClient vodClient) throws Exception {
        // 发送华为云Service鉴权请求
        AssetAuthorityReq assetAuthorityReq = new AssetAuthorityReq();
        // The same content type is also set on the request metadata below.
        assetAuthorityReq.setContentType(meta.getContentType());
        assetAuthorityReq.setBucketName(meta.getBucketName());
        assetAuthorityReq.setObjectKey(meta.getObjectKey());
        assetAuthorityReq.setHttpVerb("POST");

        // A status other than 0 is treated as failure, and the response is serialized into the
        // exception message.
        AssetAuthorityRsp assetAuthorityRsp = vodClient.queryAssetAuthority(assetAuthorityReq);
        if (assetAuthorityRsp.getStatus() != 0) {
            throw new VodException("Get InitMultipartUpload failed : " + gson.toJson(assetAuthorityRsp));
        }
        // The signature map supplies the access key id, expiry and signature for the request. The
        // signature is URL-decoded with the OBS default encoding before use.
        Map<String, String> signatureMap = assetAuthorityRsp.decomposeSignature();

        // 初始化分片上传
        ObsInitiateMultipartUploadRequest request = new ObsInitiateMultipartUploadRequest(meta.getBucketName(),
                meta.getObjectKey(), signatureMap.get("AWSAccessKeyId"), signatureMap.get("Expires"),
                URLDecoder.decode(signatureMap.get("Signature"), Constants.DEFAULT_ENCODING));
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(meta.getContentType());
        request.setMetadata(metadata);
        // The new uploadId is stored in meta, and every later part, list and complete call reads
        // it from there.
        meta.setUploadId(obsClient.initiateMultipartUpload(request).getUploadId());
    }

    /**
     * 分段上传
     *
     * @param meta FileMeta
     * @param obsClient OBS客户端
     * @param vodClient VodClient
     * @return List<PartEtag>
     * @throws Exception Exception
     */

    public List<PartEtag> beginMultipartUpload(FileMeta meta, VodObsClient obsClient, VodClient vodClient) throws Exception {
        // Public sequential entry point with no listener and no skipped parts, so every part from
        // 1 to partCount is uploaded.
        return beginMultipartUpload(meta,obsClient,vodClient,null,null);
    }

    private List<PartEtag> beginMultipartUpload(FileMeta meta, VodObsClient obsClient, VodClient vodClient,OnPartEtagUploadedListener onPartEtagUploadedListener,Set<Integer> uploadedPartNumbers) throws Exception {
        List<PartEtag> partEtags = new ArrayList<>();

        File file = new File(meta.getFileUrl());
        // The part size is read from the config in MB and converted to bytes, matching what
        // uploadPart uses.
        long partSize =  vodClient.getObsConfig().getPartSize()*1024*1024L;
        long fileSize = file.length();
        // Ceiling division: for example, a 12 MB file with 5 MB parts gives 3 parts.
        long partCount = fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1;
        meta.setPartCount(partCount);
        for (int i = 0; i < partCount; i++) {
            if(uploadedPartNumbers==null || !uploadedPartNumbers.contains(i+1)){
                meta.setPartNumber(i+1);
                UploadPartResult result = this.uploadPart(meta,obsClient,vodClient);

                PartEtag partEtag = new PartEtag(result.getEtag(), result.getPartNumber());
                partEtags.add(partEtag);
                meta.getPartEtags().add(partEtag);
                // The percentage counts every entry in meta's list, including caller-supplied
                // parts added before the loop.
                if(onPartEtagUploadedListener!=null)onPartEtagUploadedListener.onUploadEachPart(partEtag,meta.getUploadId(),(int) ((meta.getPartEtags().size()*100)/meta.getPartCount()));
            }
        }

        return partEtags;
    }
    /**
     * Concurrent counterpart that reads the part size from the config instead of taking it as an
     * argument. Tasks, locking, the failure list and waiting work as in the variant above.
     */
    private List<PartEtag> beginConcurrencyMultipartUpload(final FileMeta meta, final VodObsClient obsClient, final VodClient vodClient,final OnPartEtagUploadedListener onPartEtagUploadedListener,final Set<Integer> uploadedPartNumbers){

        ExecutorService executorService = Executors.newFixedThreadPool(vodClient.getObsConfig().getConcurrencyLevel());

        File largeFile = new File(meta.getFileUrl());
        long partSize =  vodClient.getObsConfig().getPartSize()*1024*1024L;
        long fileSize = largeFile.length();
        final long partCount = fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1;
        meta.setPartCount(partCount);
        final List<PartEtag> partEtags = Collections.synchronizedList(new ArrayList<PartEtag>());
        final List<VodException> failures = Collections.synchronizedList(new ArrayList<VodException>());

        for (int i = 0; i < partCount; i++) {
            final int partNumber=i+1;
            if(uploadedPartNumbers==null || !uploadedPartNumbers.contains(partNumber)){
                // Each part becomes a task on the fixed pool, which runs at most concurrency-level
                // parts at a time.
                Thread worker = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try{
                            // Each task gets its own FileMeta so that the part number is per task.
                            FileMeta fileMeta = meta.clone();
                            fileMeta.setPartNumber(partNumber);
                            UploadPartResult result = ObsService.this.uploadPart(fileMeta,obsClient,vodClient);
                            PartEtag partEtag = new PartEtag(result.getEtag(), result.getPartNumber());
                            partEtags.add(partEtag);
                            synchronized (meta){
                                meta.getPartEtags().add(partEtag);
                            }
                            if(onPartEtagUploadedListener!=null){
                                synchronized (meta){
                                    onPartEtagUploadedListener.onUploadEachPart(partEtag,meta.getUploadId(),(int) ((meta.getPartEtags().size()*100)/meta.getPartCount()));
                                }
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                            // The part number is kept in the message, and the first of these is
                            // rethrown to the caller once the pool has drained.
                            VodException failure = new VodException("Concurrency Multipart Upload Failed, The Part Num is : " + partNumber);
                            failures.add(failure);
                            throw failure;
                        }
                    }
                });
                worker.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (onPartEtagUploadedListener!=null) {
                            onPartEtagUploadedListener.onError(e);
                        }

                    }
                });
                executorService.execute(worker);
            }
        }

        executorService.shutdown();

        while (!executorService.isTerminated()) {
            try {
                // The loop keeps waiting until every task has ended, so no part is still running
                // when this method returns or throws.
                executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!failures.isEmpty()) {//分块失败时不合并，交由调用方的onError处理
            throw failures.get(0);
        }
        // The list is unsorted, and the caller sorts it before completion.
        return partEtags;
    }

    /**
     * 完成分段上传
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @param partEtags List<PartEtag>
     * @return CompleteMultipartUploadResult
     * @throws Exception Exception
     */
    public CompleteMultipartUploadResult completeMultipartUpload(FileMeta meta, VodClient vodClient, List<PartEtag> partEtags) throws Exception {
        // A new OBS client is opened just for this call and closed afterwards.
        try (VodObsClient obsClient = this.getVodObsClient(vodClient)) {
            return this.completeMultipartUpload(meta, obsClient, vodClient,partEtags);
        }
    }

    /**
     * 完成分段上传
     *
     * @param meta FileMeta
     * @param obsClient OBS客户端
     * @param vodClient VodClient
     * @param partEtags List<PartEtag>
     * @return CompleteMultipartUploadResult
     * @throws Exception Exception
     */
    public CompleteMultipartUploadResult completeMultipartUpload(FileMeta meta, VodObsClient obsClient, VodClient vodClient, List<PartEtag> partEtags) throws Exception {
        // 发送华为云Service鉴权请求
        AssetAuthorityReq assetAuthorityReq = new AssetAuthorityReq();
        // The signing request includes the uploadId, so the signature is valid only for completing
        // this upload.
        assetAuthorityReq.setBucketName(meta.getBucketName());
        assetAuthorityReq.setObjectKey(meta.getObjectKey());
        assetAuthorityReq.setHttpVerb("POST");
        assetAuthorityReq.setUploadId(meta.getUploadId());
        AssetAuthorityRsp assetAuthorityRsp = vodClient.queryAssetAuthority(assetAuthorityReq);
        if (assetAuthorityRsp.getStatus() != 0) {
            throw new VodException("Get CompleteMultipartUpload Signature failed : " + gson.toJson(assetAuthorityRsp));
        }
        Map<String, String> signatureMap = assetAuthorityRsp.decomposeSignature();
        // partEtags must list every part of the upload in ascending order, including ones uploaded
        // in earlier runs.
        ObsCompleteMultipartUploadRequest request = new ObsCompleteMultipartUploadRequest(meta.getBucketName(),
                meta.getObjectKey(), meta.getUploadId(), partEtags, signatureMap.get("AWSAccessKeyId"),
                signatureMap.get("Expires"),
                URLDecoder.decode(signatureMap.get("Signature"), Constants.DEFAULT_ENCODING));

        // 完成分段上传
        return obsClient.completeMultipartUpload(request);
    }

    /**
     * 列出已经上传的块信息（未完成的上传任务才有块信息）
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @return ListPartsResult
     * @throws Exception Exception
     */
    public ListPartsResult listParts(FileMeta meta, VodClient vodClient) throws Exception {
        // 发送华为云Service鉴权请求
        AssetAuthorityReq assetAuthorityReq = new AssetAuthorityReq();
        // Listing is signed as a GET request on the object, scoped to meta's uploadId.
        assetAuthorityReq.setBucketName(meta.getBucketName());
        assetAuthorityReq.setObjectKey(meta.getObjectKey());
        assetAuthorityReq.setHttpVerb("GET");
        assetAuthorityReq.setUploadId(meta.getUploadId());
        AssetAuthorityRsp assetAuthorityRsp = vodClient.queryAssetAuthority(assetAuthorityReq);
        if (assetAuthorityRsp.getStatus() != 0) {
            throw new VodException("Get listParts Signature failed : " + gson.toJson(assetAuthorityRsp));
        }
        Map<String, String> signatureMap = assetAuthorityRsp.decomposeSignature();
        // The signature is fetched before the client is opened, so a signing failure throws
        // without creating a client.
        try (VodObsClient obsClient = this.getVodObsClient(vodClient)) {
            ObsListPartsRequest request = new ObsListPartsRequest(meta.getBucketName(),
                    meta.getObjectKey(), signatureMap.get("AWSAccessKeyId"),
                    signatureMap.get("Expires"),
                    URLDecoder.decode(signatureMap.get("Signature"), Constants.DEFAULT_ENCODING));
            // Only parts of this uploadId are listed, which is why meta's uploadId must be set
            // before calling.
            request.setUploadId(meta.getUploadId());

            // 列出已经上传的块信息（未完成的上传任务才有块信息）
            return obsClient.listParts(request);
        }
    }

    /**
     * 分段上传
     *
     * @param meta FileMeta
     * @param vodClient VodClient
     * @return UploadPartResult
     * @throws Exception Exception
     */
    public UploadPartResult uploadPart(FileMeta meta, VodClient vodClient) throws Exception {
        // Opens a new client for a single part and closes it after the upload returns.
        try (VodObsClient obsClient = this.getVodObsClient(vodClient)) {
            return this.uploadPart(meta, obsClient, vodClient);
        }
    }

    /**
     * 分段上传
     *
     * @param meta FileMeta
     * @param obsClient OBS客户端
     * @param vodClient VodClient
     * @return UploadPartResult
     * @throws Exception Exception
     */
    public UploadPartResult uploadPart(FileMeta meta, VodObsClient obsClient, VodClient vodClient) throws Exception {
        // Part numbers start at 1, so zero or a negative number is rejected, as is a null meta.
        if (meta == null || meta.getPartNumber() < 1) {
            ValidatorException.throwsException("PartNumber of FileMeta is invalidate");
        }

        File file = new File(meta.getFileUrl());
        long partSize = vodClient.getObsConfig().getPartSize()*1024*1024L;
        long fileSize = file.length();
        
        // For a 12 MB file with 5 MB parts, part 3 gives i = 2 and an offset of 2*5,242,880 =
        // 10,485,760.
        int i = meta.getPartNumber()-1;
        long offset = i * partSize;
        
        long partCount = fileSize % partSize == 0 ? fileSize / partSize : fileSize / partSize + 1;
        // Only the last part is shorter. Continuing the example, partCount is 3, so part 3 has
        // 12,582,912 - 10,485,760 = 2,097,152 bytes, and parts 1 and 2 have the full 5,242,880.
        long currPartSize = i+1==partCount ? fileSize - offset : partSize;
        int partNumber = i + 1;

        // 发送华为云Service鉴权请求
        AssetAuthorityReq assetAuthorityReq = new AssetAuthorityReq();
        // The MD5 of exactly this byte range goes into the signing request. The cast to int means
        // a part must stay below 2 GiB.
        assetAuthorityReq.setContentMd5(this.computePartMd5(meta.getFileUrl(), offset,(int)currPartSize));
        assetAuthorityReq.setPartNumber(partNumber);
        assetAuthorityReq.setUploadId(meta.getUploadId());
        // Part uploads are signed as PUT requests with this uploadId and part number.
        assetAuthorityReq.setHttpVerb("PUT");
        assetAuthorityReq.setBucketName(meta.getBucketName());
        assetAuthorityReq.setObjectKey(meta.getObjectKey());
        AssetAuthorityRsp assetAuthorityRsp = vodClient.queryAssetAuthority(assetAuthorityReq);
        if (assetAuthorityRsp.getStatus() != 0) {
            throw new VodException("Get MultipartUpload Signature failed : " + gson.toJson(assetAuthorityRsp));
        }
        Map<String, String> signatureMap = assetAuthorityRsp.decomposeSignature();
        ObsUploadPartRequest request = new ObsUploadPartRequest(
                meta.getBucketName(), meta.getObjectKey(), signatureMap.get("AWSAccessKeyId"),
                signatureMap.get("Expires"), URLDecoder.decode(signatureMap.get("Signature"),
                Constants.DEFAULT_ENCODING));

        request.setUploadId(meta.getUploadId());
        request.setAttachMd5(true);
        // The request reads the range itself from the file using offset and partSize. The MD5
        // computed above is used only for signing.
        request.setOffset(offset);
        request.setPartNumber(partNumber);
        request.setFile(file);
        request.setPartSize(currPartSize);
        return obsClient.uploadPart(request);
    }

    /**
     * Seeks to offset, reads up to length bytes into a buffer in a single read, and hashes that
     * buffer with the same MD5 helper used for the whole file.
     */
    private String computePartMd5(String fileUrl, long offset, int length) throws Exception{
        RandomAccessFile randomAccessFile = new RandomAccessFile(fileUrl, "r");
        randomAccessFile.seek(offset);
        byte[] array = new byte[length];
        randomAccessFile.read(array, 0, length);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        String md5 = VodObsClient.computeContentMD5Value(byteArrayInputStream);
        randomAccessFile.close();
        byteArrayInputStream.close();
        return md5;
    }
}
