/*
 * Response body for the info method: a status string and the version returned by
 * Version.getVersion.
 */
package com.wellaza.jbsf.builtin.info;

import com.wellaza.jbsf.JbsfResponseObject;

@JbsfResponseObject
public class InfoResponse {

  public String serviceStatus;
  public String pdfpsVersion;

  public InfoResponse(String serviceStatus, String pdfpsVersion) {
    this.serviceStatus = serviceStatus;
    this.pdfpsVersion = pdfpsVersion;
  }

}
