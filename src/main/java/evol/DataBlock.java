/*
 * Loads a resource through CalraRel into a 3000-byte buffer. It then either splits the data into
 * up to 94 records or keeps it as one raw page, and stores the result in pages. Read and split
 * failures are swallowed, so pages may be null or only partly filled afterwards.
 */
package evol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;

public final class DataBlock {

	public byte[][] pages;

	static {
		CalraRel.classLoaded("evol.g");
	}

	public DataBlock(String path, boolean useRaw) {
		InputStream is = null;
		// String concatenation turns a null path into the text "null" instead of passing null on.
		path = path + "";
		try {
			is = CalraRel.getResourceAsStream(this.getClass(), path, "evol.g");
		} catch (RuntimeException e) {
			is = null;
		}
		try {
			byte[] rawData = new byte[3000];
			DataInputStream dis = new DataInputStream(is);
			int bytesRead = 0;
			int readCount = 0;
			do {
				readCount = dis.read(rawData, bytesRead, rawData.length - bytesRead);
				// At end of stream the -1 is added as well, so bytesRead ends one below the bytes
				// actually stored. Input past 3000 bytes is never read.
				bytesRead += readCount;
			} while (readCount != -1 && bytesRead < rawData.length);
			dis.close();
			if (!useRaw) {
				pages = new byte[94][];
				try {
					splitRecords(rawData, bytesRead);
				} catch (RuntimeException e) {
				}
			} else {
				// At the end of the stream the count took the -1; a full buffer did not.
				int length = readCount == -1 ? bytesRead + 1 : bytesRead;
				pages = new byte[1][length];
				for (int i = 0; i < length; i++) {
					(pages[0])[i] = rawData[i];
				}
			}
		} catch (IOException e) {
		}
	}

	// Records are separated by byte 101; two separators in a row end the data.
	private final void splitRecords(byte[] rawData, int length) {
		int recordIndex = 0;
		int cachedOffset = 0;
		int pos = 0;
		do {
			if (rawData[pos] == 101) {
				int recordLen = pos - cachedOffset;
				byte[] record = new byte[recordLen];
				for (int i = 0; i < recordLen; i++) {
					record[i] = rawData[i + cachedOffset];
				}
				pages[recordIndex] = record;
				recordIndex++;
				// The next record's start and the scan position both move to the byte after the
				// separator. If the byte after that is also 101, pos jumps to the array length,
				// which ends the loop.
				cachedOffset = ++pos;
				if (rawData[pos + 1] == 101) {
					pos = rawData.length;
				}
			} else {
				pos++;
			}
		} while (pos < length);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.g");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
