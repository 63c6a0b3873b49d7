/*
 * Tests the two request helpers of KiiAnalyticsEngine against the server CloudStandIn starts:
 * httpRequest2 throws on an error status or a transport failure, while httpRequest3 hands back the
 * error response instead of throwing.
 */
package com.brivelor.cloud.analytics.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.analytics.KiiEvent;
import com.brivelor.cloud.storage.engine.ApiResponse;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class KiiAnalyticsEngineTest {
   /**
    * A batch with one event of empty _type, which the server answers with 400 and an event
    * validation error.
    */
   private static final String INVALID = "[{\"_type\":\"\"}]";
   private CloudStandIn standIn;

   @Before
   public void setUp() throws IOException {
      standIn = CloudStandIn.start();
   }

   @After
   public void tearDown() {
      standIn.stop();
   }

   @Test
   public void httpRequest2ThrowsOnErrorStatusAndTransportError() throws Exception {
      ApiResponse ok = KiiAnalyticsEngine.httpRequest2(post("[" + new KiiEvent("view").toJson() + "]"));
      assertEquals(204, ok.status);
      assertEquals("", ok.body);
      try {
         KiiAnalyticsEngine.httpRequest2(post(INVALID));
         fail();
      } catch (KiiAnalyticsException e) {
         // An error status gives a KiiAnalyticsException with no cause; a transport failure, once
         // the server is stopped, gives one caused by an IOException.
         assertNull(e.getCause());
      }
      standIn.stop();
      try {
         KiiAnalyticsEngine.httpRequest2(post(INVALID));
         fail();
      } catch (KiiAnalyticsException e) {
         assertTrue(e.getCause() instanceof IOException);
      }
   }

   @Test
   public void httpRequest3ReturnsErrorResponse() throws Exception {
      // Unlike httpRequest2, the 400 comes back as an ApiResponse with its body and content type.
      ApiResponse response = KiiAnalyticsEngine.httpRequest3(post(INVALID));
      assertEquals(400, response.status);
      assertTrue(response.body.contains("EVENT_VALIDATION_ERROR"));
      assertTrue(response.contentType.startsWith("application/vnd.kii.EventValidationException+json"));
   }

   private HttpPost post(String body) throws IOException {
      // Posts the given JSON body as UTF-8 to the events path of app1.
      HttpPost post = new HttpPost(standIn.baseUrl() + "/apps/app1/events");
      post.setEntity(new StringEntity(body, "UTF-8"));
      return post;
   }
}
