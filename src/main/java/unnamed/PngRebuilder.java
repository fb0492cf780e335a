/*
 * Turns a compact byte layout back into a full image stream: it writes the fixed signature, then
 * for each of four chunk types with a nonzero length copies 4 bytes and the payload from the input
 * with the 4-byte type inserted between them, and ends with the fixed trailer.
 */
package unnamed;

public final class PngRebuilder {
  private byte[] output;
  private static byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
  private static byte[] iEND = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  private static byte[] chunkTypes = new byte[]{73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84};

  // The first 8 bytes of data hold the 16-bit lengths of the IHDR, PLTE, tRNS and IDAT chunks.
  public final byte[] rebuild(byte[] data) {
    try {
      int dstPos = 0;
      int extra;
      // Output is sized for 4 inserted type bytes per chunk: 12 for three chunks, or 16 when the
      // third length is nonzero.
      int trnsLen = (unsigned(data[4]) << 8) + unsigned(data[5]);
      if (trnsLen > 0) {
        extra = 16;
      } else {
        extra = 12;
      }
      output = new byte[data.length + signature.length + iEND.length + extra - 8];
      int srcPos = 0;
      System.arraycopy(signature, 0, output, 0, signature.length);
      srcPos = srcPos + signature.length;
      dstPos = dstPos + signature.length;
      // Sixteen type bytes at 4 per chunk give 4 chunks; srcPos starts at 8, just past the length
      // header.
      int chunkCount = chunkTypes.length >> 2;

      for (int chunkIdx = 0; chunkIdx < chunkCount; chunkIdx++) {
        int len = (unsigned(data[chunkIdx << 1]) << 8) + unsigned(data[(chunkIdx << 1) + 1]);
        if (len > 0) {
          System.arraycopy(data, srcPos, output, dstPos, 4);
          srcPos = srcPos + 4;
          dstPos = dstPos + 4;
          System.arraycopy(chunkTypes, chunkIdx << 2, output, dstPos, 4);
          dstPos = dstPos + 4;
          System.arraycopy(data, srcPos, output, dstPos, len);
          srcPos += len;
          dstPos = dstPos + len;
        }
      }

      System.arraycopy(iEND, 0, output, dstPos, iEND.length);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return output;
  }

  /**
   * Maps a signed byte to 0..255, for example -82 becomes 174.
   */
  private static int unsigned(int value) {
    if (value < 0) {
      return value + 256;
    }
    return value;
  }
}
