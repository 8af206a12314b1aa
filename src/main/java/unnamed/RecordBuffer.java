package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
	A wrapper for readable or writable byte arrays.
*/
public final class RecordBuffer {

	/**
		The data to be read.
	*/
	private byte[] data;

	/**
		Writeable output stream.
	*/
	private ByteArrayOutputStream out;

	/**
		The read position.
	*/
	private int readPos;

	/**
		Zero'd buffer, with length-prefix as 0. 
	*/
	public final static byte[] emptyBytes = { 0, 0 };

	/**
		The last error message.
	*/
	private static String lastError;

	/**
		The last exception encountered while saving a record.
	*/
	public static RecordStoreException lastException;
	
	/**
		Reset the position and update the data buffer.
	*/
	public final void setData(byte[] data) {
		this.data = data;
		readPos = 0;
	}

	/**
		Set the output stream to zero, or create it.
	*/
	public final void resetOutput() {
		if(out == null) {
			out = new ByteArrayOutputStream();
		} else {
			out.reset();
		}
	}
	
	/**
		Reads the next UTF-8 string from the read buffer.
	*/
	public final String readString() {
		String s = "";
		int len = readShort(data, readPos);
		// The check comes after readShort, which returns 0 when fewer than 2 bytes remain; an
		// empty tail then reads as an empty string instead of null.
		if(readPos + len + 2 > data.length) {
			// Corrupted record store; return NULL which should be verified on the 
			// calling end
			return null;
		}
		try {
			s = new String(data, readPos + 2, len, "UTF-8");
		} catch(Exception e) {
			// This still returns the empty string
		}
		// readPos advances even when decoding fails, so the reads after it stay aligned.
		readPos += (len + 2);
		return s;
	}
	
	/**
		Reads the next byte array from the read buffer.
	*/
	public final byte[] readBytes() {
		int len = readShort(data, readPos);
		// The result keeps its 2 byte length prefix, so it can be passed straight to
		// writeByteArray.
		byte[] readBuffer = new byte[len + 2];
		if(readPos + len + 2 > data.length) {
			return null;
		}
		// Copy the items from current read position plus leading length field, to the end
		System.arraycopy(data, readPos, readBuffer, 0, len + 2);
		readPos += (len + 2);
		return readBuffer;
	}
	
	/**
		Reads the next integer from the read buffer.
	*/
	public final int readInt() {
		if(readPos + 4 > data.length) {
			// -1 doubles as the short-read marker, so a stored -1 cannot be told apart from a
			// truncated buffer.
			return -1;
		}
		// The first byte is kept signed so the sign carries into the result; the remaining bytes
		// are masked to unsigned.
		int r = data[readPos];
		for(int i = 1; i < 4; i ++) {
			r = (r << 8) + (data[readPos + i] & 0xff);
		}
		readPos += 4;
		return r;
	}
	
	/**
		Reads the next long from the read buffer.
	*/
	public final long readLong() {
		if(readPos + 8 > data.length) {
			return -1;
		}
		long r = data[readPos];
		for(int i = 1; i < 8; i ++) {
			r = (r << 8) + (data[readPos + i] & 0xff);
		}
		readPos += 8;
		return r;
	}
	
	/**
		Reads the next byte from the read buffer.
	*/
	public final byte readByte() {
		if(readPos + 1 > data.length) {
			return -1;
		}
		return data[readPos++];
	}

	/**
		Writes a UTF-8 string to the output stream.
	*/
	public final boolean writeString(String text) {
		if(text == null) {
			text = "";
		}
		try {
			byte[] textBytes = text.getBytes("UTF-8");
			// The length is a 2 byte prefix, so strings longer than 65535 UTF-8 bytes lose their
			// high length bits and will not read back correctly.
			out.write((textBytes.length >> 8) & 0xff);
			out.write(textBytes.length & 0xff);
			out.write(textBytes, 0, textBytes.length);
			return true;
		} catch(Exception e) {
		}
		return false;
	}
	
	/**
		Writes a byte array to the output stream.
	*/
	public final boolean writeByteArray(byte[] childBuffer) {
		// A null array is written as an empty, length-prefixed one
		if(childBuffer == null) {
			childBuffer = emptyBytes;
		}
		// Copy the entire array, leading 2 bytes and all, to buffer
		int extra = readShort(childBuffer, 0);
		out.write(childBuffer, 0, extra + 2);
		return true;
	}
	
	/**
		Writes the parameter buffer, and adds the leading bytes indicating the length, 
		as a two-byte big endian integer. The caller should verify length arguments and 
		bounds, as needed.
	*/
	public final boolean writeBytes(byte[] childBuffer, int offset, int length) {
		if(childBuffer == null) {
			return writeByteArray(null);
		}
		out.write((length >> 8) & 0xff);
		out.write(length & 0xff);
		out.write(childBuffer, offset, length);
		return true;
	}
	
	/**
		Writes a long integer to the output stream; takes 8 bytes.
	*/
	public final boolean writeLong(long val) {
		int bits = 8 * 7;
		while (bits >= 0) {
			out.write((byte) ((val >> bits) & 0xffL));
			bits -= 8;
		}
		return true;
	}
	
	/**
		Writes an integer to the output stream; takes 4 bytes.
	*/
	public final boolean writeInt(int val) {
		int c = 24;
		while (c >= 0) {
			out.write((byte) ((val >> c) & 0xff));
			c -= 8;
		}
		return true;		
	}
	
	/**
		Writes a single byte to the output stream.
	*/
	public final boolean writeByte(byte val) {
		out.write(val);
		return true;
	}
	
	/**
		Current size of the output stream.
	*/
	public final int size() {
		return out.size();
	}

	/**
		The current output stream bytes.
	*/
	public final byte[] toByteArray() {
		return out.toByteArray();
	}
	
	/**
		Saves the data bytes, as a record of size <CODE>len</CODE>; if the record ID is positive and 
		already issued by the store, the record is replaced, otherwise a new record is appended. 
		Returns the ID of the record, or -1 on failure.
	*/
	public final static int saveRecord(String storeName, int recordId, byte[] data, int len) {
		lastError = null;
		lastException = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// IDs at or above getNextRecordID have not been issued yet, so only IDs below it are
			// replaced. A deleted ID below it still goes to setRecord and fails.
			if((store.getNextRecordID() > recordId) && recordId > 0) {
				store.setRecord(recordId, data, 0, len);
			} else {
				recordId = store.addRecord(data, 0, len);
			}
			store.closeRecordStore();
			store = null;
		} catch(RecordStoreFullException e) {
			recordId = -1;
			lastException = e;
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch(RecordStoreNotOpenException ex) {
			} catch(RecordStoreException ex) {
			}
		} catch(RecordStoreException e) {
			recordId = -1;
			lastException = e;
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch(RecordStoreException ex) {
			}
		}
		return recordId;
	}

	/**
		The last record store error.
	*/
	public static String getLastError() {
		return lastError;
	}
	
	/**
		Wipes out an entire store.
	*/
	public static boolean deleteStore(String storeName) {
		boolean success = true;
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch(Exception e) {
			success = false;
		}
		return success;
	}

	/**
		Wipes out an entry in a store, given a record ID.
	*/
	public static boolean deleteRecord(String storeName, int recordId) {
		RecordStore store = null;
		boolean success = true;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.deleteRecord(recordId);
			store.closeRecordStore();
			store = null;
		} catch(Exception e) {
			success = false;
			try {
				if(store != null) {
					store.closeRecordStore();
				}
			} catch(RecordStoreException ex) {
			}
		}
		return success;
	}
	
	/**
		Parses the 2 bytes at the offset as an unsigned 16 bit big-endian value; 0 if they 
		are not present.
	*/
	public final static int readShort(byte[] b, int offset) {
		if(b == null) {
			return 0;
		}
		// Both bytes have to be in range; a 1 byte array reads as 0.
		if(offset + 1 < b.length) {
			return ((b[offset] & 0xFF) * 256) + (b[offset + 1] & 0xFF);
		}
		return 0;
	}
	
	/**
		Prepends the specified byte array with a two byte, big endian length prefix 
		equal to the 2nd argument <CODE>len</CODE>. 
	*/		
	public final static byte[] withLengthPrefix(byte[] b, int len) {
		if(b == null) {
			return null;
		}
		// len must not exceed b.length, or arraycopy throws.
		byte[] data = new byte[len + 2];
		data[0] = (byte) ((len >> 8) & 0xff);
		data[1] = (byte) (len & 0xff);
		System.arraycopy(b, 0, data, 2, len);
		return data;
	}
	
	/**
		Removes the two byte length field at the beginning of some buffers; the calling function 
		should verify that a length prefix is actually present.
		@see RecordBuffer#withLengthPrefix
	*/
	public final static void stripLengthPrefix(byte[] buffer) {
		if(buffer == null) {
			return;
		}
		// Only len bytes move forward; the last 2 bytes of the buffer keep their old values.
		System.arraycopy(buffer, 2, buffer, 0, readShort(buffer, 0));
	}
	
}
