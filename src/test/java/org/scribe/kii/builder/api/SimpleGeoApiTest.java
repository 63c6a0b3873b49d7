/*
 * Builds a scribe OAuthService for SimpleGeoApi from a key and secret and signs a GET request with
 * a token whose fields are empty. It then checks that the Authorization header is an OAuth header
 * carrying the consumer key and a signature but no oauth_token parameter.
 */
package org.scribe.kii.builder.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class SimpleGeoApiTest
{
  @Test
  public void signsRequestTwoLegged()
  {
    OAuthService service = new ServiceBuilder().provider(SimpleGeoApi.class).apiKey("geo-key")
        .apiSecret("geo-secret").build();
    OAuthRequest request = new OAuthRequest(Verb.GET, "http://127.0.0.1/1.0/features/f1.json");
    service.signRequest(new Token("", ""), request);

    String header = request.getHeaders().get("Authorization");
    assertTrue(header.startsWith("OAuth "));
    assertTrue(header.contains("oauth_consumer_key=\"geo-key\""));
    assertTrue(header.contains("oauth_signature=\""));
    assertFalse(header.contains("oauth_token"));
  }
}
