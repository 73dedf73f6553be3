/*
 * Stand-in for the RenderScript support library (see RenderScript): the element type of an
 * allocation. Only four unsigned bytes per cell, the ARGB pixel, is used.
 */
package android.support.v8.renderscript;

public class Element {

  private Element() {
  }

  public static Element U8_4(RenderScript rs) {
    return new Element();
  }
}
