/*
 * Parses an optional "Style" object that holds the status bar and navigation bar colors.
 * getStyleAttributes never returns null: when the object is missing, it returns a shared empty
 * instance whose getters give null.
 */
package com.galnotec.remoteassistant.webapi;

import com.google.gson.annotations.SerializedName;

public final class StyleJson {

  public class RaStyleAttributes {

    @SerializedName("statusBarColor")
    private final String mStatusBarColor = null;

    @SerializedName("navigationBarColor")
    private final String mNavigationBarColor = null;

    private RaStyleAttributes() {
    }

    public String getStatusBarColor() {
      return mStatusBarColor;
    }

    public String getNavigationBarColor() {
      return mNavigationBarColor;
    }
  }

  /**
   * Created on first use and shared by every StyleJson, since all such fallbacks are the same
   * empty value.
   */
  private static RaStyleAttributes sEmtyInstance;

  public StyleJson() {
  }

  @SerializedName("Style")
  private RaStyleAttributes mStyle;

  public RaStyleAttributes getStyleAttributes() {
    // The inner class needs an outer instance, which is the current StyleJson here.
    if (sEmtyInstance == null) sEmtyInstance = new RaStyleAttributes();
    return (mStyle != null) ? mStyle : sEmtyInstance;
  }
}
