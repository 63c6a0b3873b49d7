/*
 * Scribe OAuth 1.0a API definition whose three endpoint methods return one fixed message.
 * Two-legged OAuth signs requests directly and never fetches request tokens, access tokens or
 * authorization pages.
 */
package org.scribe.kii.builder.api;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class SimpleGeoApi extends DefaultApi10a
{
  private static final String ENDPOINT = "these are not used since SimpleGeo uses 2 legged OAuth";

  @Override
  public String getRequestTokenEndpoint()
  {
    return ENDPOINT;
  }

  @Override
  public String getAccessTokenEndpoint()
  {
    return ENDPOINT;
  }

  @Override
  public String getAuthorizationUrl(Token requestToken)
  {
    return ENDPOINT;
  }
}
