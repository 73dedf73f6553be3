/*
 * Stand-in for the RenderScript support library (see RenderScript): the Gaussian blur intrinsic,
 * a separable convolution with sigma = 0.4 * radius + 0.6, edges repeated.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

  private float radius = 5f;
  private Allocation input;

  private ScriptIntrinsicBlur() {
  }

  /**
   * Ignores the element; the library throws unless it is U8 or U8_4.
   */
  public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
    return new ScriptIntrinsicBlur();
  }

  /**
   * Takes any radius, unlike the library, which throws for a radius outside 0 < r <= 25.
   */
  public void setRadius(float radius) {
    this.radius = radius;
  }

  public void setInput(Allocation input) {
    this.input = input;
  }

  public void forEach(Allocation output) {
    final int r = (int) Math.ceil(radius);
    final double sigma = 0.4 * radius + 0.6;
    double[] kernel = new double[2 * r + 1];
    double total = 0;
    for (int i = -r; i <= r; i++) {
      kernel[i + r] = Math.exp(-(i * i) / (2 * sigma * sigma));
      total += kernel[i + r];
    }
    for (int i = 0; i < kernel.length; i++) {
      kernel[i] /= total;
    }
    int[] rows = new int[input.pixels.length];
    convolve(input.pixels, rows, input.width, input.height, kernel, 1, input.width);
    convolve(rows, output.pixels, input.height, input.width, kernel, input.width, 1);
  }

  private static void convolve(int[] src, int[] dst, int length, int lines, double[] kernel,
                               int step, int lineStride) {
    final int r = kernel.length / 2;
    for (int line = 0; line < lines; line++) {
      final int base = line * lineStride;
      for (int i = 0; i < length; i++) {
        double[] sum = new double[4];
        for (int k = -r; k <= r; k++) {
          int c = src[base + Math.min(length - 1, Math.max(0, i + k)) * step];
          for (int ch = 0; ch < 4; ch++) {
            sum[ch] += ((c >>> (8 * ch)) & 0xFF) * kernel[k + r];
          }
        }
        int out = 0;
        for (int ch = 0; ch < 4; ch++) {
          out |= (int) Math.min(255, Math.round(sum[ch])) << (8 * ch);
        }
        dst[base + i * step] = out;
      }
    }
  }
}
