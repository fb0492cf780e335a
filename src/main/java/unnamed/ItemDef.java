/*
 * Holds item definitions parsed from string fields and looked up through a static registry keyed
 * by GameScreen2.byteCache entries, and supplies static drawing helpers. getSpriteName and
 * getRarity need the registry filled for that key, or the lookup yields null and the field read
 * throws. fillGradient paints a colour ramp with rectangles, while buildGradientPixels and the
 * doubling fills write packed pixels or bytes into arrays.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class ItemDef {
	String name;
	String description;
	private String spriteName;
	private byte rarity;
	byte price;
	static Hashtable registry;

	 /**
	  * data needs at least five strings, and rarity and price must parse as bytes (-128..127), or
	  * NumberFormatException is thrown.
	  */
	 ItemDef(byte configId, String[] data) {
		this.name = data[0];
		this.description = data[1];
		this.spriteName = data[2];
		this.rarity = Byte.parseByte(data[3]);
		this.price = Byte.parseByte(data[4]);
	}

	static LookupTable openDataFile() {
		try {
			// Returns null, after printing the trace, if the table cannot be opened.
			return new LookupTable("/mi.dat");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	static String getSpriteName(byte configId) {
		ItemDef def = (ItemDef) registry.get(GameScreen2.byteCache[configId]);
		return def.spriteName;
	}

	static byte getRarity(byte configId) {
		ItemDef def = (ItemDef) registry.get(GameScreen2.byteCache[configId]);
		return def.rarity;
	}

	public ItemDef() {
	}

	 /**
	 * 颜色渐变
	 * @param horizontal true 时横向渐变，否则竖向
	 */
	public static void fillGradient(int startColor, int endColor, int x, int y, int width, int height, boolean horizontal, Graphics graphics) {
		int startR = startColor >> 8 >> 8;
		int startG = startColor >> 8 & 255;
		int startB = startColor & 255;
		int endR = endColor >> 8 >> 8;
		int endG = endColor >> 8 & 255;
		int endB = endColor & 255;

		if (horizontal && width != 0) {
			//横向渐变
			int stepR = (endR - startR << 7) / width;
			int stepG = (endG - startG << 7) / width;
			int stepB = (endB - startB << 7) / width;
			for (int offset = 0; offset < width; ++offset) {
				graphics.setColor(startR + (offset * stepR >> 7), startG + (offset * stepG >> 7), startB + (offset * stepB >> 7));
				graphics.fillRect(x + offset, y, width - offset, height);
			}
		} else if (height != 0) {
			//竖向渐变
			int stepR = (endR - startR << 7) / height;
			int stepG = (endG - startG << 7) / height;
			int stepB = (endB - startB << 7) / height;
			for (int offset = 0; offset < height; ++offset) {
				graphics.setColor(startR + (offset * stepR >> 7), startG + (offset * stepG >> 7), startB + (offset * stepB >> 7));
				graphics.fillRect(x, y + offset, width, height - offset);
			}
		}
	}

	/**
	 * Copies one filled row into array height times, so array needs width*height entries.
	 * colorStep is 0, so only alpha varies, as 255 - row*256/height: 255, 191, 127, 63 for height
	 * 4. Height 0 returns array unchanged.
	 */
	public static int[] buildGradientPixels(int[] array, int params, int startColor, int width, int height, boolean n, boolean blendFactor, boolean someFlag, boolean invert) {
		if (height != 0) {
			int argb = 0;
			int colorStep = 0 / height;
			int arrayOffset = 0;
			int[] tempRow = new int[width];
			int greenBits = 0;
			for (int row = 0; row < height; ++row) {
				argb = 0;
				argb |= (255 - (row << 8) / height << 24);
				argb |= 0 + (row * colorStep >> 7) << 16;
				greenBits = 0 + (row * colorStep >> 7) << 8;
				fillByDoubling(tempRow, argb | greenBits | 0 + (row * colorStep >> 7));
				
				System.arraycopy(tempRow, 0, array, arrayOffset, width);
				arrayOffset += width;
			}
		}
          return array;
	}

	/**
	 * 倍增拷贝法填充数组
	 */
	public static void fillByDoubling(int[] arr, int fillValue) {
		arr[0] = fillValue;
		if (arr.length < 2) {
			return;
		}
		int filled = 1;
		int copyStart = 1;
		// Each pass copies the filled prefix right after itself, doubling it, and the last pass is
		// trimmed: length 5 copies 1, 2, then 1 element. arr needs at least one element.
		while (copyStart < arr.length) {
			System.arraycopy(arr, 0, arr, copyStart, filled);
			filled = copyStart += filled;
			if (copyStart + filled > arr.length) {
				filled = arr.length - copyStart;
			}
		}
	}

	public static void fillBytesByDoubling(byte[] arr, byte fillValue) {
		// Same doubling as fillByDoubling.
		arr[0] = fillValue;
		if (arr.length < 2) {
			return;
		}
		int filled = 1;
		int copyStart = 1;
		while (copyStart < arr.length) {
			System.arraycopy(arr, 0, arr, copyStart, filled);
			filled = copyStart += filled;
			if (copyStart + filled > arr.length) {
				filled = arr.length - copyStart;
			}
		}
	}
}
