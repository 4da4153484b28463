package com.helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Replacement of the outside helper library com.helper (not the original): a file opened for
 * reading and writing, with no exception leaking to the caller.
 */
public class FileService {
	private RandomAccessFile file = null;

	public void open(String path, String mode) {
		close();
		try {
			file = new RandomAccessFile(path, mode);
		} catch (IOException e) {
			file = null;
		}
	}

	/** The length, or -1 when nothing is open. */
	public long size() {
		try {
			return file.length();
		} catch (IOException | NullPointerException e) {
			return -1;
		}
	}

	/** n bytes from the position, zero-filled past the end of file. */
	public byte[] read(int n) {
		byte[] b = new byte[n];
		try {
			int off = 0, r;
			while (off < n && (r = file.read(b, off, n - off)) > 0)
				off += r;
		} catch (IOException | NullPointerException e) {
		}
		return b;
	}

	public void write(byte[] buf, int len) {
		try {
			file.write(buf, 0, len);
		} catch (IOException | NullPointerException e) {
		}
	}

	public void seek(long pos) {
		try {
			file.seek(pos);
		} catch (IOException | NullPointerException e) {
		}
	}

	public void close() {
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
		file = null;
	}

	public void delete(String path) {
		new File(path).delete();
	}
}
