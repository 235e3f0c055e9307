/*
 * Builds an indexed-color PNG in memory from palette indices, applying one of six pixel
 * transforms, and hands the bytes to Image.createImage. encodeImage sizes a fresh output array,
 * copies in the fixed header with width and height patched in, then writes a palette chunk, an
 * optional transparency chunk, a data chunk whose rows form one stored zlib block, and the fixed
 * trailer. writeUInt32 and the shared writePos cursor lay every field down big-endian, and crc32
 * closes each chunk using the table built in the static block. Once staticSuperCleaningRoutine has
 * nulled the static state, staticClinitSuperClone must rebuild it before the next encode.
 */
package evol;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class PngEncoder {
	public static int imageCount;

	private static int[] crcTable;

	private static int writePos;

	private static int chunkStart;

	private static int outputSize;

	private static byte[] output;

	private static byte[] pngHeader;

	private static byte[] pngTrailer;

	static {
		CalraRel.classLoaded("evol.l");
		imageCount = 0;
		PngEncoder.pngHeader = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0,
									0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
									3, 0, 0, 0};
		PngEncoder.pngTrailer = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
									-126};
		// Fills one entry per byte value. Each entry takes eight right shifts that xor in the
		// constant whenever the low bit is set, so crc32 can then handle a whole byte per lookup.
		PngEncoder.crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			int bit = 8;
			while (--bit >= 0) {
				if ((crc & 0x1) != 0)
					crc = -306674912 ^ crc >>> 1;
				else
					crc >>>= 1;
			}
			PngEncoder.crcTable[i] = crc;
		}
	}

	public static final Image encodeImage(
			final int width, final int height, final int paletteSize,
			final byte[] pixels, final byte[] palette,
			final int transparentIndex, final int rotation,
			final int pixelOffset, final int paletteOffset) {
		int actualWidth = width;
		int actualHeight = height;
		// transforms above 3 turn the image sideways, so the dimensions swap
		if (rotation > 3) {
			actualWidth = height;
			actualHeight = width;
		}
		// Each row carries one filter byte before its pixels, so width 4 and height 3 give (4+1)*3
		// = 15 bytes.
		final int idatSize = (actualWidth + 1) * actualHeight;
		int dataOffset = 0;

		// The 80 bytes cover the header and its CRC, the overhead of the palette and data chunks,
		// the zlib and block headers, the checksum, and the trailer. tRNS adds 12 bytes of
		// overhead plus transparentIndex+1 entries. With 16 colors and the 4x3 image this gives
		// 80+48+15 = 143.
		PngEncoder.outputSize = 80 + 3 * paletteSize + idatSize;
		if (transparentIndex > -1) {
			PngEncoder.outputSize
					+= 13 + transparentIndex;
		}
		PngEncoder.output = new byte[PngEncoder.outputSize];
		System.arraycopy(PngEncoder.pngHeader, 0,
								PngEncoder.output, 0,
								PngEncoder.pngHeader.length);
		PngEncoder.writeIntAt(actualWidth, 16);
		PngEncoder.writeIntAt(actualHeight, 20);
		PngEncoder.writePos = 29;
		// The header CRC covers the 17 bytes from offset 12 up to writePos 29.
		PngEncoder.writeUInt32(PngEncoder
							.crc32(PngEncoder.output, 12, 17));

		PngEncoder.writeUInt32(3 * paletteSize);
		PngEncoder.chunkStart = PngEncoder.writePos;
		// "PLTE"
		PngEncoder.writeUInt32(1347179589L);
		// Palette entries are three bytes each, so paletteOffset counts colors, not bytes.
		System.arraycopy(palette, paletteOffset * 3,
								PngEncoder.output, PngEncoder.writePos,
								paletteSize * 3);
		PngEncoder.writePos += paletteSize * 3;
		PngEncoder.writeUInt32(PngEncoder
							.crc32(PngEncoder.output, PngEncoder.chunkStart,
									PngEncoder.writePos - PngEncoder.chunkStart));
		if (transparentIndex > -1) {
			PngEncoder.writeUInt32(transparentIndex + 1);
			PngEncoder.chunkStart = PngEncoder.writePos;
			// "tRNS": entries before the transparent index stay opaque
			PngEncoder.writeUInt32(1951551059L);
			// Entries 0 to transparentIndex-1 get alpha 255 and the entry at transparentIndex gets
			// 0; later palette entries are left out of the chunk.
			for (int i = transparentIndex;--i >= 0;)
				PngEncoder.output[PngEncoder.writePos++] = -1;
			PngEncoder.output[PngEncoder.writePos++] = 0;
			PngEncoder.writeUInt32(PngEncoder
								.crc32(PngEncoder.output,
										PngEncoder.chunkStart,
										PngEncoder.writePos
												- PngEncoder.chunkStart));
		}
		// The length adds 11 to the row bytes: 7 for the zlib header and stored-block header, and
		// 4 for the Adler-32 value.
		PngEncoder.writeUInt32(idatSize + 11);
		PngEncoder.chunkStart = PngEncoder.writePos;
		// "IDAT" holding one uncompressed zlib block
		PngEncoder.writeUInt32(1229209940L);
		PngEncoder.output[PngEncoder.writePos++] = 120;
		PngEncoder.output[PngEncoder.writePos++] = -38;
		// Block header 1 marks the final block, stored without compression. The next two bytes
		// give its length low byte first, and the two after them are their bitwise complements.
		// Only 16 bits of idatSize are written, so the rows must total at most 65535 bytes.
		PngEncoder.output[PngEncoder.writePos++] = 1;
		PngEncoder.output[PngEncoder.writePos++] = (byte) (idatSize & 0xff);
		PngEncoder.output[PngEncoder.writePos++] = (byte) ((idatSize >>> 8) & 0xff);
		PngEncoder.output[PngEncoder.writePos] = (byte) (~PngEncoder.output[PngEncoder.writePos - 2]);
		PngEncoder.writePos++;
		PngEncoder.output[PngEncoder.writePos] = (byte) (~PngEncoder.output[PngEncoder.writePos - 2]);
		PngEncoder.writePos++;
		int idatStart = PngEncoder.writePos;
		// Cases 0 to 3 keep the dimensions. Any rotation outside 0 to 5 writes no rows, so the
		// filter and pixel bytes stay zero.
		switch (rotation) {
		case 0:
			dataOffset = pixelOffset;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				PngEncoder.output[PngEncoder.writePos++] = 0;
				System.arraycopy(pixels, dataOffset, PngEncoder.output,
						PngEncoder.writePos, width);
				dataOffset += width;
				PngEncoder.writePos += width;
			}
			break;
		// Reads each source row from its last pixel back to its first.
		case 1:
			dataOffset = pixelOffset;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				int indexCol = (rowIndex + 1) * width - 1 + dataOffset;
				PngEncoder.output[PngEncoder.writePos++] = 0;
				for (int rowIndex2 = 0; rowIndex2 < width; rowIndex2++)
					PngEncoder.output[PngEncoder.writePos++] = pixels[indexCol--];
			}
			break;
		// Emits the source rows bottom to top, each in its own order.
		case 2:
			dataOffset = pixelOffset;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				int indexCol = (height - rowIndex - 1) * width + dataOffset;
				PngEncoder.output[PngEncoder.writePos++] = 0;
				for (int rowIndex2 = 0; rowIndex2 < width; rowIndex2++)
					PngEncoder.output[PngEncoder.writePos++] = pixels[indexCol++];
			}
			break;
		// Combines the two: the last row comes first, and each row is read backwards.
		case 3:
			dataOffset = pixelOffset;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				int indexCol = (height - rowIndex) * width - 1 + dataOffset;
				PngEncoder.output[PngEncoder.writePos++] = 0;
				for (int rowIndex2 = 0; rowIndex2 < width; rowIndex2++)
					PngEncoder.output[PngEncoder.writePos++] = pixels[indexCol--];
			}
			break;
		case 4:
			// Starts at the first pixel of the last source row. Output row r walks source column r
			// upward, stepping back by width (actualHeight) pixels each time.
			dataOffset = (actualWidth - 1) * actualHeight + pixelOffset;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				int indexCol = dataOffset + rowIndex;
				PngEncoder.output[PngEncoder.writePos++] = 0;
				for (int rowIndex2 = 0; rowIndex2 < actualWidth; rowIndex2++) {
					PngEncoder.output[PngEncoder.writePos++] = pixels[indexCol];
					indexCol -= actualHeight;
				}
			}
			break;
		case 5:
			// Starts at the last pixel of the first source row, and output row r walks source
			// column width-1-r downward.
			dataOffset = actualHeight + pixelOffset - 1;
			for (int rowIndex = 0; rowIndex < actualHeight; rowIndex++) {
				int indexCol = dataOffset - rowIndex;
				PngEncoder.output[PngEncoder.writePos++] = 0;
				for (int rowIndex2 = 0; rowIndex2 < actualWidth; rowIndex2++) {
					PngEncoder.output[PngEncoder.writePos++] = pixels[indexCol];
					indexCol += actualHeight;
				}
			}
			break;
		}
		// Adler-32 checksum of the uncompressed data
		int adler32a = 1;
		int adler32b = 0;
		// The sums run over the filter and pixel bytes only, reduced modulo 65521 after every
		// byte, with a starting at 1 and b at 0.
		for (int i = 0; i < idatSize; i++) {
			adler32a += PngEncoder.output[i + idatStart] & 0xff;
			adler32b += adler32a;
			adler32a %= 65521;
			adler32b %= 65521;
		}
		PngEncoder.writeUInt32(adler32b << 16 | adler32a);
		// This CRC spans from the data chunk type through the Adler-32 value just written.
		PngEncoder.writeUInt32(PngEncoder
							.crc32(PngEncoder.output, PngEncoder.chunkStart,
									PngEncoder.writePos - PngEncoder.chunkStart));
		for (int i = 0; i < PngEncoder.pngTrailer.length; i++)
			PngEncoder.output[PngEncoder.writePos++] = PngEncoder.pngTrailer[i];
		// Only the writePos bytes actually written are decoded.
		Image image = Image
				.createImage(PngEncoder.output, 0, PngEncoder.writePos);
		PngEncoder.imageCount++;
		return image;
	}
	
	/**
	 * Writes the low 32 bits big-endian at writePos and advances it by four. It takes a long so
	 * that chunk constants and CRCs above the int range pass through unsigned.
	 */
	private static final void writeUInt32(long number) {
		PngEncoder.output[PngEncoder.writePos++] = (byte) ((number >>> 24) & 0xff);
		PngEncoder.output[PngEncoder.writePos++] = (byte) ((number >>> 16) & 0xff);
		PngEncoder.output[PngEncoder.writePos++] = (byte) ((number >>> 8) & 0xff);
		PngEncoder.output[PngEncoder.writePos++] = (byte) (number & 0xff);
	}
	
	/**
	 * Starts from all ones, folds in one byte per table lookup, and returns the complement as an
	 * unsigned 32-bit value in a long.
	 */
	private static final long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		while (--length >= 0)
			crc = PngEncoder.crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		return ~crc & 0xffffffffL;
	}
	
	/**
	 * Writes number big-endian at a fixed offset without moving writePos, patching width and
	 * height into the copied header.
	 */
	private static final void writeIntAt(int number, int offset) {
		if (PngEncoder.output.length < offset + 3)
			throw new RuntimeException("se kiere acceder a posicion "+(offset+3)+" del array siendo max => "+PngEncoder.output.length);
		PngEncoder.output[offset] = (byte) ((number & ~0xffffff) >>> 24);
		PngEncoder.output[offset + 1] = (byte) ((number & 0xff0000) >>> 16);
		PngEncoder.output[offset + 2] = (byte) ((number & 0xff00) >>> 8);
		PngEncoder.output[offset + 3] = (byte) (number & 0xff);
	}
	
	/**
	 * Repeats the static initializer, restoring imageCount, both header tables and the CRC table.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.l");
		imageCount = 0;
		PngEncoder.pngHeader = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10, 0,
									0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
									3, 0, 0, 0};
		PngEncoder.pngTrailer = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
									-126};
		PngEncoder.crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			int bit = 8;
			while (--bit >= 0) {
				if ((crc & 0x1) != 0)
					crc = -306674912 ^ crc >>> 1;
				else
					crc >>>= 1;
			}
			PngEncoder.crcTable[i] = crc;
		}
	}
	
	/**
	 * Nulls the buffers and tables, so encodeImage fails until staticClinitSuperClone runs again.
	 */
	public static void staticSuperCleaningRoutine() {
		imageCount = 0;
		crcTable = null;
		writePos = 0;
		chunkStart = 0;
		outputSize = 0;
		output = null;
		pngHeader = null;
		pngTrailer = null;
	}
	
}
