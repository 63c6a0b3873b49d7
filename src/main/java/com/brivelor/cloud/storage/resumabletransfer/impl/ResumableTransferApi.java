package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.analytics.impl.SDKClientInfo;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.analytics.impl.Log;
import com.brivelor.cloud.storage.utils.MimeUtil;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a API for resumable upload/download.
 * 
 */
public class ResumableTransferApi {

    /**
     * Log tag
     */
    private static final String TAG = "ResumableTransferApi";


    /**
     * Send POST /body/uploads Called at UPNoEntry state.
     * 
     * @param uploader uploader
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException connection error.
     */
    static void startUpload(KiiUploaderImpl uploader) throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {

        // Get upload id from server using
        // POST /body/uploads
        String uri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        // The upload session is opened under the holder's UFE URI, at POST {holder}/body/uploads.
        uri = Utils.path(uri, "body", "uploads");

        HttpPost post = new HttpPost(uri);
        KiiCloudEngine.setAuthBearer(post);
        post.setHeader("X-Kii-AppID", Kii.getAppId());
        post.setHeader("X-Kii-AppKey", Kii.getAppKey());
        post.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        post.setHeader("Content-Type", "application/vnd.kii.StartObjectBodyUploadrequest+json");

        JSONObject parameters = new JSONObject();
        // The hash covers the whole source file, not just one chunk. Each chunk PUT sends the same
        // value in if-match.
        @SuppressWarnings("deprecation")
        String hashValue = uploader.getHashGenerator().getHash(uploader.getSourceFile());
        try {
            parameters.put("clientHash", hashValue);
        } catch (JSONException e) {
            // unexpected
            throw new RuntimeException("Unexpected error", e);
        }
        String requestContent = parameters.toString();

        Log.v(TAG, "request body: " + parameters.toString());
        StringEntity entity = new StringEntity(requestContent, "UTF8");
        entity.setContentType("application/json");
        post.setEntity(entity);

        ApiResponse response = KiiCloudEngine.getInstance().httpRequest(post);
        try {
            JSONObject parent = new JSONObject(response.body);
            // Later PUT, commit and HEAD requests build their URIs from this upload ID, so this
            // call must succeed first. A response without "uploadID" surfaces as
            // IllegalKiiBaseObjectFormatException.
            uploader.setUploadId(parent.getString("uploadID"));
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }


    /**
     * Sends PUT /body/uploads/{uploadID}/data.
     * 
     * @param uploader uploader
     * @return completed bytes.
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException io error.
     */
    @SuppressWarnings("deprecation")
    static long upload(KiiUploaderImpl uploader) throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {

        // Upload file
        long completedBytes = uploader.getCompletedInBytes();
        long totalBytes = uploader.getTotalInBytes();
        Log.v(TAG, "completedBytes:" + completedBytes + " total:" + totalBytes);
        File sourceFile = uploader.getSourceFile();
        if (!sourceFile.exists()) {
            throw new FileNotFoundException("source file does not exist");
        }
        String mimeType = null;
        // The detected MIME type is used both as the PUT Content-Type header and as the entity
        // type.
        mimeType = MimeUtil.getInfoByFile(sourceFile);

        int maxSize = uploader.getChunkSize();
        // The chunk is staged in the app's private files directory under a time-based name. It is
        // deleted in the finally block whether the PUT succeeds or fails.
        String temporaryName = "temp" + System.currentTimeMillis();
        BufferedInputStream in = null;
        BufferedOutputStream bos = null;

        try {
            int totalread = 0;
            bos = new BufferedOutputStream(uploader.getContext().openFileOutput(temporaryName, Context.MODE_PRIVATE));
            in = new BufferedInputStream(new FileInputStream(sourceFile));
            // Reading starts at the resume offset, so only bytes the server has not yet taken are
            // copied.
            in.skip(completedBytes);
            byte[] buffer = new byte[1024 * 8];
            int size = 0;
            // At most maxSize bytes are copied. For example, with maxSize 20000 and an 8192-byte
            // buffer, the reads total 8192, 16384, then 24576. The last read keeps 8192 - 4576 =
            // 3616 bytes, and totalread ends at exactly 20000.
            while (totalread < maxSize) {
                if ((size = in.read(buffer)) < 0) {
                    break;
                }
                totalread += size;
                Log.v(TAG, "readlen: " + size);
                if (totalread >= maxSize) {
                    int excess = totalread - maxSize;
                    bos.write(buffer, 0, (size - excess));
                    totalread = maxSize;
                } else {
                    bos.write(buffer, 0, size);
                }
            }
            bos.flush();

            Log.v(TAG, "read total :" + totalread);
            // A read of zero bytes, as when the resume offset is at or past the end of the file,
            // fails here before any PUT is sent.
            if (totalread <= 0) {
                throw new IOException("Can not read content.");
            }

            String uri = Utils.getUFEUri(uploader.getHolderUri()).toString();
            uri = Utils.path(uri, "body", "uploads", uploader.getUploadId(), "data");
            HttpPut put = new HttpPut(uri);
            KiiCloudEngine.setAuthBearer(put);
            put.setHeader("X-Kii-AppID", Kii.getAppId());
            put.setHeader("X-Kii-AppKey", Kii.getAppKey());
            put.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
            put.setHeader("Content-Type", mimeType);
            // For example, 20000 bytes already completed, 20000 read and a 50000-byte file give
            // "bytes=20000-39999/50000".
            String contentRange = getContentRange(completedBytes, totalBytes, totalread);
            put.setHeader("Content-Range", contentRange);
            put.setHeader("if-match", uploader.getHashGenerator().getHash(uploader.getSourceFile()));

            // The entity reads the staged temp file, so bos must be flushed before this point.
            FileEntity entity = new FileEntity(new File(uploader.getContext().getFilesDir(), temporaryName), mimeType);
            entity.setContentType(mimeType);
            put.setEntity(entity);

            KiiCloudEngine.getInstance().httpRequest(put);
            // The offset advances only when httpRequest returns without throwing. A failed PUT
            // leaves the caller's completed count unchanged.
            completedBytes += totalread;
            return completedBytes;
        } finally {

            // Close errors are swallowed so that the temp file is still deleted below.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Just ignore. It is not a fatal error
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // Just ignore. It is not a fatal error
                }
            }
            uploader.getContext().deleteFile(temporaryName);
        }
    }


    /**
     * Sends POST /body/uploads/{uploadID}/status/committed.
     * 
     * @param uploader uploader
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException connection error.
     */
    static void commit(KiiUploaderImpl uploader) throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        String uri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        uri = Utils.path(uri, "body", "uploads", uploader.getUploadId(), "status", "committed");

        HttpPost post = new HttpPost(uri);
        KiiCloudEngine.setAuthBearer(post);
        post.setHeader("X-Kii-AppID", Kii.getAppId());
        post.setHeader("X-Kii-AppKey", Kii.getAppKey());
        post.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());

        KiiCloudEngine.getInstance().httpRequest(post);
    }


    /**
     * Sends HEAD /body/uploads/{uploadID}.
     * 
     * @param uploader uploader.
     * @return Current ETag of the content.
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException connection error.
     */
    static String getHash(KiiUploaderImpl uploader) throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException, IOException {
        String uri = Utils.getUFEUri(uploader.getHolderUri()).toString();
        uri = Utils.path(uri, "body", "uploads", uploader.getUploadId());

        HttpHead head = new HttpHead(uri);
        KiiCloudEngine.setAuthBearer(head);
        head.setHeader("X-Kii-AppID", Kii.getAppId());
        head.setHeader("X-Kii-AppKey", Kii.getAppKey());
        head.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());

        ApiResponse response = KiiCloudEngine.getInstance().httpRequest(head);
        return response.eTag;
    }


    /**
     * The end offset is inclusive. For example, chunkStart 0, chunkSize 100 and fileSize 1000 give
     * "bytes=0-99/1000".
     */
    static private String getContentRange(long chunkStart, long fileSize, int chunkSize) {
        // Content-Range: bytes=[chunkStart]-[chunkEnd]/[totalLength]
        long chunkEnd = chunkStart + chunkSize - 1;
        return "bytes=" + chunkStart + "-" + chunkEnd + "/" + fileSize;
    }


    /**
     * Same inclusive range as Content-Range but without the total length. For example, 40000 and
     * 10000 give "bytes=40000-49999".
     */
    static private String getDownloadRange(long chunkStart, int chunkSize) {
        long chunkEnd = chunkStart + chunkSize - 1;
        return "bytes=" + chunkStart + "-" + chunkEnd;
    }


    /**
     * Send GET /body.
     * 
     * @param downloader Downloader
     * @param logic logic
     * @return Local size of downloaded file.
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException connection error.
     * @throws FileModifiedException Server error. Body has been modified.
     */
    static long download(KiiDownloaderImpl downloader, DownloaderCommonLogic logic)
            throws BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException,
            IOException, FileModifiedException {

        long completedBytes = downloader.getCompletedInBytes();
        long totalLength = downloader.getTotalInBytes();
        int readsize = downloader.getChunkSize();
        // The chunk size is the smaller of the configured chunk size and the bytes remaining. For
        // example, total 50000, completed 40000 and chunk size 20000 give 10000. The int cast
        // cannot overflow because the result never exceeds readsize.
        int chunkSize = (int)((totalLength - completedBytes >= readsize) ? readsize : (totalLength - completedBytes));
        Log.v(TAG, "bytesToReceive: " + chunkSize);

        String uri = Utils.getUFEUri(downloader.getHolderUri()).toString();
        uri = Utils.path(uri, "body");
        HttpGet get = new HttpGet(uri);
        get.setHeader("X-Kii-AppID", Kii.getAppId());
        get.setHeader("X-Kii-AppKey", Kii.getAppKey());
        get.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        // On the first chunk no ETag is known yet, so the header is omitted. Later chunks are tied
        // to the body version recorded after the earlier chunk.
        if (downloader.getEtag() != null) {
            get.setHeader("If-Match", downloader.getEtag());
        }
        KiiCloudEngine.setAuthBearer(get);

        // Set range
        get.setHeader("Range", getDownloadRange(completedBytes, chunkSize));

        // The destination path and the current offset are passed so the chunk lands after the
        // bytes already written locally.
        ApiResponse response = KiiCloudEngine.getInstance().downloadFileByChunkRequest(downloader.getDestFile().getAbsolutePath(), get,
                completedBytes, logic);

        // The ETag is kept only for a chunk that was not cancelled.
        if (!logic.cancelled()) {
            downloader.setEtag(response.eTag);
        }

        // This returns the requested end offset (start plus chunkSize), not a count of bytes
        // actually received.
        return (completedBytes + chunkSize);

    }


    /**
     * Sends HEAD body. Called at Download time.
     * 
     * @param downloader downloader.
     * @return Body ETag.
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     * @throws IOException connection error.
     */
    static String getBodyEtag(KiiDownloaderImpl downloader) throws BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException, IOException {

        // Get body ETag

        String uri = Utils.getUFEUri(downloader.getHolderUri()).toString();
        // Same /body path as the download GET. Only the ETag header of the response is used.
        uri = Utils.path(uri, "body");

        HttpHead head = new HttpHead(uri);
        KiiCloudEngine.setAuthBearer(head);
        head.setHeader("X-Kii-AppID", Kii.getAppId());
        head.setHeader("X-Kii-AppKey", Kii.getAppKey());
        head.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        ApiResponse response = KiiCloudEngine.getInstance().httpRequest(head);

        return response.eTag;

    }


    /**
     * Sends HEAD /body
     * 
     * @param downloader downloader.
     * @return content length.
     * @throws IOException connection error.
     * @throws BadRequestException server error.
     * @throws UnauthorizedException server error.
     * @throws ForbiddenException server error.
     * @throws ConflictException server error.
     * @throws NotFoundException server error.
     * @throws UndefinedException server error.
     */
    static long getBodyLengthInBytes(KiiDownloaderImpl downloader)
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException, ConflictException, NotFoundException, UndefinedException {
        // Get content length

        String uri = Utils.getUFEUri(downloader.getHolderUri()).toString();
        uri = Utils.path(uri, "body");

        HttpHead head = new HttpHead(uri);
        KiiCloudEngine.setAuthBearer(head);
        head.setHeader("X-Kii-AppID", Kii.getAppId());
        head.setHeader("X-Kii-AppKey", Kii.getAppKey());
        head.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        ApiResponse response = KiiCloudEngine.getInstance().httpRequest(head);
        // Long.parseLong throws NumberFormatException if the response carries no numeric content
        // length.
        return Long.parseLong(response.contentLength);

    }
}
