/*
 * A serializable record of one recoverable item: a path, its pixel size, a duration, and either
 * the whole file (offset -1, length read from disk) or a byte range within a larger file. Its name
 * keys the thumbnail cache and isHard flags large entries.
 */
package com.evvivik.v2015;

import java.io.File;
import java.io.Serializable;

/**
 * A file found by the scan: a whole file (offset -1), or a range of one (offset, length).
 */
public class MediaFile implements Serializable {

	/** Files above this many bytes count as large. */
	static final long LARGE_FILE_SIZE = 100L * 1024 * 1024;

	public final String path;
	public final int width, height;
	public final long offset;
	public final int length;
	public final int duration;

	public MediaFile(String path, int width, int height) {
		this(path, width, height, 0);
	}

	public MediaFile(String path, int width, int height, int durationMs) {
		// File.length() is 0 for a missing file, and the long is cast to int, so the stored length
		// is exact only below 2 GiB.
		this(path, width, height, -1, (int) new File(path).length(), durationMs);
	}

	public MediaFile(String path, int width, int height, long offset, int len) {
		this(path, width, height, offset, len, 0);
	}

	private MediaFile(String path, int width, int height, long offset, int len, int durationMs) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.offset = offset;
		this.length = len;
		this.duration = durationMs;
	}

	/** The name of its thumbnail in the cache: one per file and offset. */
	public String getName() {
		// A whole file gives path.hashCode() followed by "_-1"; two ranges of one file differ by
		// offset.
		return path.hashCode() + "_" + offset;
	}

	public boolean isHard() {
		return length > LARGE_FILE_SIZE;
	}
}
