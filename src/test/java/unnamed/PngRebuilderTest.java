/*
 * Builds a one-colour indexed PNG in a stripped layout and checks that PngRebuilder turns it into
 * bytes the MIDP Image decoder reads. The layout is a table of one short per chunk, followed by
 * chunks that hold length, data and CRC but no type. The Decode steps run inside the emulator and
 * check the width, height and one pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngRebuilderTest
{
    /** A stripped chunk: length, data, CRC over type and data; the type itself left out. */
    private static byte[] chunk(String type, byte[] data) throws Exception
    {
        // As in PNG, the CRC covers the type and then the data, even though the type bytes are not
        // written.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each chunk is its data length plus 8 bytes.
        out.writeInt(data.length);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    static byte[] strippedPng(int width, int height) throws Exception
    {
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        // Per PNG: bit depth 8, colour type 3 (palette), compression 0, filter 0, no interlace.
        h.write(new byte[] {8, 3, 0, 0, 0});
        // Each row is a filter byte plus one index byte per pixel, all zero, so every pixel uses
        // palette entry 0. For 24×16 this is 25 × 16 = 400 bytes.
        byte[] raw = new byte[(width + 1) * height];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] idat = new byte[raw.length + 64];
        // The buffer is trimmed to the byte count that deflate returns.
        idat = java.util.Arrays.copyOf(idat, deflater.deflate(idat));
        // Entry 0 is red, and tRNS gives it alpha 255, hence the expected 0xFFFF0000.
        byte[][] chunks = {chunk("IHDR", ihdr.toByteArray()), chunk("PLTE", new byte[] {(byte) 255, 0, 0}),
                chunk("tRNS", new byte[] {(byte) 255}), chunk("IDAT", idat)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each short is the chunk size minus 4, that is data plus 4. The three-byte PLTE chunk is
        // 11 bytes, so it writes 7.
        for (byte[] c : chunks)
            out.writeShort(c.length - 4);
        for (byte[] c : chunks)
            out.write(c);
        return bytes.toByteArray();
    }

    @Test
    public void rebuiltStrippedPngDecodes() throws Exception
    {
        Emulator.run(Decode.class);
    }

    /** The phone's own decoder reads what the rebuilder makes of a sprite sheet's stripped PNG. */
    public static class Decode extends Play.Steps
    {
        void run()
        {
            try
            {
                byte[] png = new PngRebuilder().rebuild(strippedPng(24, 16));
                Image image = Image.createImage(png, 0, png.length);
                assertEquals(24, image.getWidth());
                assertEquals(16, image.getHeight());
                int[] pixel = new int[1];
                // Reads the single pixel at (3, 3) into pixel[0].
                image.getRGB(pixel, 0, 1, 3, 3, 1, 1);
                assertEquals(0xFFFF0000, pixel[0]);
            }
            catch (Exception e)
            {
                // Checked exceptions are wrapped because run() declares none.
                throw new AssertionError(e);
            }
        }
    }
}
