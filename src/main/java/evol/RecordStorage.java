/*
 * Keeps fixed-size settings in numbered records of one record store: lists of flags stored one
 * byte each, and lists of colors stored three bytes each. Every public operation opens the store
 * if none is held, does one read or write, then closes it and sets recordStore back to null, so no
 * handle survives between calls. appendRecord creates zero-filled records of the right length;
 * saveFlags and saveRgbValues later overwrite them in place, and loadFlags and loadRgbValues
 * decode them. Store exceptions are printed and swallowed, so a failed load returns all-false or
 * all-zero arrays and a failed save leaves the record unchanged.
 */
package evol;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import calrarel.CalraRel;

public final class RecordStorage {
	/**
	 * Source bytes for new records, which caps any appended record at 48 bytes.
	 */
	private static byte[] zeroBuffer;
	
	private static RecordStore recordStore;

	/**
	 * Set true when the store held fewer records than the constructor asked for.
	 */
	public static boolean recordsMissing;
	
	private static int[] recordLengths;

	static {
		CalraRel.classLoaded("evol.j");
		zeroBuffer = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		recordStore = null;
		recordsMissing = false;
		recordLengths = null;
	}

	/**
	 * Only counts the existing records; the records themselves are added through appendRecord.
	 */
	public RecordStorage(int recordCount) {
		try {
			RecordStorage.checkRecordCount(recordCount);
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
	}

	private static final void checkRecordCount(int recordCount) throws RecordStoreException {
		try {
			if (RecordStorage.recordStore == null) {
				RecordStorage.openStore();
			}
			// recordsMissing is only ever switched on here, so a later check with enough records
			// leaves it true.
			if (RecordStorage.recordStore.getNumRecords() < recordCount) {
				RecordStorage.recordsMissing = true;
			}
			RecordStorage.closeStore();
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		}
	}
	
	/**
	 * Opens only when no store is held; if opening throws, recordStore stays null.
	 */
	private static void openStore() {
		if (RecordStorage.recordStore == null) {
			try {
				RecordStorage.recordStore = CalraRel.openRecordStore("rGa77a7", true, "evol.j");
			} catch (RecordStoreFullException aRecordStoreFullException) {
				aRecordStoreFullException.printStackTrace();
			} catch (RecordStoreNotFoundException aRecordStoreNotFoundException) {
				aRecordStoreNotFoundException.printStackTrace();
			} catch (RecordStoreException aRecordStoreException) {
				aRecordStoreException.printStackTrace();
			}
		}
	}
	
	private static void closeStore() {
		if (RecordStorage.recordStore != null) {
			try {
				RecordStorage.recordStore.closeRecordStore();
			} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
				aRecordStoreNotOpenException.printStackTrace();
			} catch (RecordStoreException aRecordStoreException) {
				aRecordStoreException.printStackTrace();
			}
			RecordStorage.recordStore = null;
		}
	}
	
	public static void appendRecord(byte recordType, byte size) {
		if (RecordStorage.recordStore == null) {
			RecordStorage.openStore();
		}
		// The length must fit the 48-byte zeroBuffer, which allows 48 flags, or 16 colors when
		// recordType is 2.
		int length = size;
		try {
			if (recordType == 2) {
				// RGB records take three bytes per value
				length = size * 3;
			}
			RecordStorage.recordStore.addRecord(RecordStorage.zeroBuffer, 0, length);
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		} catch (RecordStoreFullException aRecordStoreFullException) {
			aRecordStoreFullException.printStackTrace();
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
		RecordStorage.closeStore();
		RecordStorage.recordStore = null;
	}

	/**
	 * Overwrites an existing record, for example one made by appendRecord, with one byte per flag:
	 * 1 for true and 0 for false.
	 */
	public static void saveFlags(byte recordId, boolean[] flags) {
		int length = flags.length;
		byte[] data = new byte[length];
		for (int index = 0; index < length; index++) {
			data[index] = (byte) (flags[index] ? 1 : 0);
		}
		try {
			RecordStorage.openStore();
			RecordStorage.recordStore.setRecord(recordId, data, 0, length);
			RecordStorage.closeStore();
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		} catch (InvalidRecordIDException anInvalidRecordIDException) {
			anInvalidRecordIDException.printStackTrace();
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
	}
	
	/**
	 * Stores each value as red, green and blue bytes and drops the top byte; 0xFF8000 becomes the
	 * bytes -1, -128, 0.
	 */
	public static void saveRgbValues(byte recordId, int[] values) {
		int length = values.length;
		RecordStorage.recordLengths = new int[length];
		byte[] data = new byte[length * 3];
		for (int index = 0; index < length; index++) {
			byte[] split = RecordStorage.splitRgb(values[index]);
			// Copies the three bytes of split into slots index*3 through index*3+2.
			for (int splitIndex = 0, dataIndex = index * 3; dataIndex < (index + 1) * 3; dataIndex++) {
				if (splitIndex >= split.length) {
					RecordStorage.recordLengths[index] = split.length;
					break;
				}
				data[dataIndex] = split[splitIndex];
				splitIndex++;
			}
		}
		try {
			RecordStorage.openStore();
			RecordStorage.recordStore.setRecord(recordId, data, 0, data.length);
			RecordStorage.closeStore();
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		} catch (InvalidRecordIDException anInvalidRecordIDException) {
			anInvalidRecordIDException.printStackTrace();
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
	}

	/**
	 * Masks each channel out of the low 24 bits; the byte casts turn values above 127 into
	 * negative bytes.
	 */
	private static byte[] splitRgb(int rgb) {
		return new byte[] {(byte) ((rgb & 0xff0000) >> 16),
											 (byte) ((rgb & 0xff00) >> 8),
											 (byte) ((rgb & 0xff) >> 0)};
	}

	/**
	 * Record bytes equal to 1 become true. The record must be no longer than count, and flags past
	 * its length stay false.
	 */
	public static boolean[] loadFlags(int recordId, int count) {
		boolean[] flags = new boolean[count];
		try {
			RecordStorage.openStore();
			byte[] record = RecordStorage.recordStore.getRecord(recordId);
			for (int index = 0; index < record.length; index++) {
				flags[index] = record[index] == 1;
			}
			RecordStorage.closeStore();
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
		return flags;
	}

	/**
	 * The record must hold at least 3*count bytes, and each triple is rebuilt as red<<16 |
	 * green<<8 | blue.
	 */
	public static int[] loadRgbValues(int recordId, int count) {
		int[] values = new int[count];
		try {
			RecordStorage.openStore();
			byte[] record = RecordStorage.recordStore.getRecord(recordId);
			for (int byteIndex = 0, valueIndex = 0; valueIndex < count; byteIndex += 3) {
				int red = record[byteIndex];
				int green = record[byteIndex + 1];
				int blue = record[byteIndex + 2];
				// Bytes come back signed, so adding 256 restores the 0 to 255 range: -1, -128, 0
				// yields 255, 128, 0, which is 0xFF8000.
				if (red < 0) {
					red += 256;
				}
				if (green < 0) {
					green += 256;
				}
				if (blue < 0) {
					blue += 256;
				}
				values[valueIndex] = red << 16 | green << 8 | blue;
				valueIndex++;
			}
			RecordStorage.closeStore();
		} catch (RecordStoreNotOpenException aRecordStoreNotOpenException) {
			aRecordStoreNotOpenException.printStackTrace();
		} catch (RecordStoreException aRecordStoreException) {
			aRecordStoreException.printStackTrace();
		}
		return values;
	}

	/**
	 * Repeats the static initializer, rebuilding zeroBuffer and clearing the store state.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("evol.j");
		zeroBuffer = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
		recordStore = null;
		recordsMissing = false;
		recordLengths = null;
	}

	/**
	 * Drops the handle without closing it and leaves zeroBuffer in place.
	 */
	public static void staticSuperCleaningRoutine() {
		recordStore = null;
		recordsMissing = false;
		recordLengths = null;
	}
}
