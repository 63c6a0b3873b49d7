/*
 * Sends the SDK's HTTP requests through a new client made for each call, and builds an ApiResponse
 * from the status and three headers. There are two paths. httpRequest reads the whole body as
 * UTF-8 text and then maps error statuses to exceptions. downloadFileByChunkRequest first handles
 * error statuses, then streams the body bytes into a file at a given offset, stopping when the
 * transfer logic reports cancellation. The only shared state is the singleton and its factory; the
 * user's token is looked up again on every request.
 */
package com.brivelor.cloud.storage.engine;

import com.brivelor.cloud.analytics.impl.Log;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.impl.DownloaderCommonLogic;
import com.brivelor.cloud.storage.resumabletransfer.impl.FileModifiedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's requests to the site and turns error statuses into exceptions.
 */
public class KiiCloudEngine {

    private static final String TAG = "KiiCloudEngine";

    /**
     * The single engine that getInstance hands out; callers such as Kii.post all go through it.
     */
    private static final KiiCloudEngine INSTANCE = new KiiCloudEngine();

    private final _HttpClientFactory clientFactory = new _HttpClientFactory();

    public static KiiCloudEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the access token of the current user, when one is logged in.
     */
    public static void setAuthBearer(HttpRequest request) {
        // The current user is read on each call, so a login made after earlier requests is picked
        // up; with no user or no token, no Authorization header is set at all.
        KiiUser user = KiiUser.getCurrentUser();
        if (user != null && user.getAccessToken() != null) {
            request.setHeader("Authorization", "Bearer " + user.getAccessToken());
        }
    }

    /**
     * Sends the request and reads the whole response.
     *
     * @return the response, when its status is below 300.
     * @throws IOException connection error.
     * @throws BadRequestException on 400, and so on for each status; UndefinedException on any
     *             other status of 300 or more.
     */
    public ApiResponse httpRequest(HttpUriRequest request) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        HttpResponse response = execute(request);
        ApiResponse apiResponse = toApiResponse(response);
        HttpEntity entity = response.getEntity();
        // The body is read before the status is checked, so error exceptions carry it in their
        // message; a response without an entity yields "" rather than null.
        apiResponse.body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        Log.v(TAG, "Response: " + apiResponse.status + " " + apiResponse.body);
        // Any status below 300 returns normally, for example 204 with body "".
        throwIfError(apiResponse);
        return apiResponse;
    }

    /**
     * Sends a ranged GET and writes the body of the answer into the file at the offset. Writing
     * stops early once the logic is cancelled.
     *
     * @throws FileModifiedException the body has changed on the server (412).
     */
    public ApiResponse downloadFileByChunkRequest(String destPath, HttpGet request, long offset,
            DownloaderCommonLogic logic) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
            UndefinedException, FileModifiedException {
        HttpResponse response = execute(request);
        ApiResponse apiResponse = toApiResponse(response);
        HttpEntity entity = response.getEntity();
        // Checked before the general error case, so 412 becomes FileModifiedException instead of
        // UndefinedException; consuming the entity releases the response before throwing.
        if (apiResponse.status == 412) {
            EntityUtils.consume(entity);
            throw new FileModifiedException("Body has been modified on the server.");
        }
        // The body is read as text only for errors; on success apiResponse.body stays null,
        // because the bytes go to the file.
        if (apiResponse.status >= 300) {
            apiResponse.body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            throwIfError(apiResponse);
        }
        // Mode "rw" creates the file if it is missing. Seeking to the offset lets a chunk starting
        // at, say, 8192 land right after the bytes already written.
        RandomAccessFile file = new RandomAccessFile(destPath, "rw");
        InputStream in = null;
        try {
            file.seek(offset);
            if (entity != null) {
                in = entity.getContent();
                byte[] buffer = new byte[1024 * 8];
                int size;
                // Cancellation is checked before each read, so after cancel at most the buffer
                // already read (up to 8 KiB) is written.
                while (!logic.cancelled() && (size = in.read(buffer)) >= 0) {
                    file.write(buffer, 0, size);
                }
                // Aborting keeps the client from reading the rest of the chunk before the
                // connection ends.
                if (logic.cancelled()) {
                    // do not read the rest of the chunk
                    request.abort();
                }
            }
        } finally {
            // The file is closed even when writing fails; an IOException from closing the stream
            // of an aborted request is ignored.
            file.close();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // aborted request
                }
            }
        }
        return apiResponse;
    }

    private HttpResponse execute(HttpUriRequest request) throws IOException {
        Log.v(TAG, request.getMethod() + " " + request.getURI());
        // The request is logged first, and redirects are followed.
        return clientFactory.createClient(new _HttpClientFactoryOptions(true)).execute(request);
    }

    private static ApiResponse toApiResponse(HttpResponse response) {
        ApiResponse apiResponse = new ApiResponse();
        // For each header only the first one is kept; a missing header gives null.
        apiResponse.status = response.getStatusLine().getStatusCode();
        apiResponse.eTag = headerValue(response, "ETag");
        apiResponse.contentType = headerValue(response, "Content-Type");
        apiResponse.contentLength = headerValue(response, "Content-Length");
        return apiResponse;
    }

    private static String headerValue(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    private static void throwIfError(ApiResponse response) throws BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        String message = response.status + ": " + response.body;
        // Statuses without their own case fall to default: 302 or 500 become UndefinedException,
        // while anything below 300 throws nothing.
        switch (response.status) {
            case 400:
                throw new BadRequestException(message);
            case 401:
                throw new UnauthorizedException(message);
            case 403:
                throw new ForbiddenException(message);
            case 404:
                throw new NotFoundException(message);
            case 409:
                throw new ConflictException(message);
            default:
                if (response.status >= 300) {
                    throw new UndefinedException(message);
                }
        }
    }
}
