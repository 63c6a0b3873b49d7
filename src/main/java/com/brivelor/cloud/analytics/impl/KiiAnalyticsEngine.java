/*
 * Executes one HTTP request through a shared client factory and collects the status, the body and
 * the first ETag into an ApiResponse; httpRequest3 also records Content-Type. httpRequest2 turns
 * transport failures and any status of 300 or more into KiiAnalyticsException. httpRequest3
 * instead lets IOException escape and returns every status, leaving the caller to judge it. Both
 * log the request line and headers before sending.
 */
package com.brivelor.cloud.analytics.impl;

import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine._HttpClientFactory;
import com.brivelor.cloud.storage.engine._HttpClientFactoryOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class KiiAnalyticsEngine {
   private static final String TAG = "KiiAnalyticsEngine";
   /**
    * One factory is shared by every call, and each request asks it for a client with the same
    * options.
    */
   private static _HttpClientFactory clientFactory = new _HttpClientFactory();

   /**
    * Error responses become exceptions carrying the status and body, so a returned status is
    * always below 300. Content-Type is not recorded here.
    */
   public static ApiResponse httpRequest2(HttpUriRequest httpRequest)
         throws KiiAnalyticsException {
      ApiResponse apiResponse = new ApiResponse();
      BufferedReader reader = null;

      try {

         _HttpClientFactoryOptions clientOptions = new _HttpClientFactoryOptions(true);

         HttpClient httpClient = clientFactory.createClient(clientOptions);

         Log.v(TAG, httpRequest.getMethod() + " " + httpRequest.getURI());
         for (int i = 0; i < httpRequest.getAllHeaders().length; i++) {
            Log.v(TAG, "request:" + httpRequest.getAllHeaders()[i]);
         }
         HttpResponse httpResponse;
         try {
            httpResponse = httpClient.execute(httpRequest);
         } catch (IOException e) {
            throw new KiiAnalyticsException(e.getMessage(), e);
         }

         StatusLine statusLine = httpResponse.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         Log.i(TAG, "Http status code:" + statusCode);

         StringBuilder body = new StringBuilder();

         // A 204 No Content response is skipped because it has no entity to read.
         if (statusCode != 204) {
            try {
               // Decodes with the platform default charset. Lines are joined without their line
               // breaks, so a multi-line body comes back as one line.
               reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

               String line = reader.readLine();
               while (line != null) {
                  body.append(line);
                  line = reader.readLine();
               }
               Log.v(TAG, "Client.apiRequest(): Response: " + body.toString());
            } catch (IOException e) {
               throw new KiiAnalyticsException(e.getMessage(), e);
            }
         }

         if (statusCode >= 300) {
            throw new KiiAnalyticsException("Bad response from server", //
                  null, statusCode, body.toString());
         }
         apiResponse.status = httpResponse.getStatusLine().getStatusCode();

         // Only the first ETag header is kept.
         Header[] headers = httpResponse.getHeaders("ETag");
         if (headers != null && headers.length > 0) {
            apiResponse.eTag = headers[0].getValue();
         }
         apiResponse.body = body.toString();

      } finally {

         // Close errors are swallowed so they cannot hide the result or an exception already
         // thrown.
         if (null != reader) {
            try {
               reader.close();
            } catch (IOException e) {
               // ignore.
            }
         }
      }
      return apiResponse;
   }

   /**
    * Used for the event upload, which needs to see 4xx responses and their Content-Type.
    * IOExceptions from sending, reading or closing reach the caller.
    */
   public static ApiResponse httpRequest3(HttpUriRequest httpRequest)
         throws IOException {
      ApiResponse apiResponse = new ApiResponse();
      BufferedReader reader = null;
      try {
         _HttpClientFactoryOptions clientOptions = new _HttpClientFactoryOptions(true);

         HttpClient httpClient = clientFactory.createClient(clientOptions);

         Log.v(TAG, httpRequest.getMethod() + " " + httpRequest.getURI());
         for (int i = 0; i < httpRequest.getAllHeaders().length; i++) {
            Log.v(TAG, "request:" + httpRequest.getAllHeaders()[i]);
         }
         HttpResponse httpResponse = httpClient.execute(httpRequest);

         StatusLine statusLine = httpResponse.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         Log.i(TAG, "Http status code:" + statusCode);

         StringBuilder body = new StringBuilder();

         if (statusCode != 204) {
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

            String line = reader.readLine();
            while (line != null) {
               body.append(line);
               line = reader.readLine();
            }
            Log.v(TAG, "Client.apiRequest(): Response: " + body.toString());
         }

         apiResponse.status = httpResponse.getStatusLine().getStatusCode();
         apiResponse.body = body.toString();

         Header[] headers = httpResponse.getHeaders("ETag");
         if (headers != null && headers.length > 0) {
            apiResponse.eTag = headers[0].getValue();
         }

         // Kept so callers can recognize typed error bodies, as EventStore does for validation
         // failures.
         Header header = httpResponse.getFirstHeader("Content-Type");
         if (header != null) {
            apiResponse.contentType = header.getValue();
         }

      } finally {
         // Unlike httpRequest2, a failure to close is thrown here.
         if (null != reader) {
            reader.close();
         }
      }
      return apiResponse;
   }

}
