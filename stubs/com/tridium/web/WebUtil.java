// Stand-in for the host framework's WebUtil.
package com.tridium.web;

import javax.servlet.http.HttpServletRequest;

public final class WebUtil
{
  /** The request's scheme, host and port with a trailing '/'. */
  public static String getAbsolutePathBase(HttpServletRequest req)
  {
    return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + "/";
  }
}
