/*
 * Holds the terms-of-service HTML that Gson reads from the "Text" key.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

public class TermsOfServiceJson {

  @SerializedName("Text")
  private String _textHtml;

  public String getTextHtml() {
    return _textHtml;
  }

  public TermsOfServiceJson() {
  }
}
