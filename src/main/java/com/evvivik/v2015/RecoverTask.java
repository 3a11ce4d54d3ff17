/*
 * Copies each file of a saved selection into the activity's recovered directory under the next
 * free numbered name, then posts a summary to the UI handler and asks the media scanner to index
 * the copies, with ScanListener counting completions. Entries with an offset are treated as an
 * embedded byte range and named .jpg; others keep their extension if it is a listed image or video
 * type, else get .mp4. A failing entry is skipped without stopping the rest.
 */
package com.evvivik.v2015;

import android.media.MediaScannerConnection;
import android.os.Message;

import com.evvivik.video.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 将选定的文件恢复到恢复目录
 */
class RecoverTask implements Runnable {
	final String selectionId;
	final RootScanActivity activity;
	
	RecoverTask(RootScanActivity activity, String selectionId) {
		this.activity = activity;
		this.selectionId = selectionId;
	}

	public void run() {
		try {
			ArrayList<MediaFile> mediaFiles = RootScanActivity.loadSelectionOf(activity, selectionId);
			if (mediaFiles == null)
				return;
			
			String dstPrefix = activity.recoveredDir.getAbsolutePath() + "/";
			
			int recoveredFileNumber = 0;
			String[] dstFilepaths = new String[mediaFiles.size()];
			// Highest number handed out so far in this run; each search starts just above it, even
			// for a different suffix. Example: if 1.jpg and 2.jpg exist, the first copy becomes
			// 3.jpg and the next search starts at 4.
			int minUnusedFilename = 0;
			byte buffer[] = new byte[4096];
			
			for (int i = 0; i < mediaFiles.size(); i++) {
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					MediaFile mf = mediaFiles.get(i);
					String srcFilename = mf.path;
				
					String suffix = ".jpg";
					
					if (mf.offset < 0) {
					
						suffix = "." + CommonUtils.fileExtension(mf.path).toLowerCase();
						
						if (suffix == null || !(suffix.equals(".mp4") || suffix.equals(".avi") ||
								suffix.equals(".3gp") || suffix.equals(".jpg") || suffix.equals(".jpeg") || 
								suffix.equals(".png") || suffix.equals(".gif") || suffix.equals(".bmp") || 
							suffix.equals(".tif") || suffix.equals(".tiff")))
							suffix = ".mp4";
					}
					
					File dstFile = null;
					
					for (int seqNum = minUnusedFilename + 1; seqNum < Integer.MAX_VALUE; seqNum++) {
						File candidateFile = new File(dstPrefix + seqNum + suffix);
						if (!candidateFile.exists()) {
							dstFile = candidateFile;
							minUnusedFilename = seqNum;
							break;
						}
					}
					dstFilepaths[i] = dstFile.getAbsolutePath();
					
					in = new FileInputStream(srcFilename);
					out = new FileOutputStream(dstFile);
					
					// An offset of exactly 0 keeps the .jpg name but copies the whole file,
					// because both the skip and the length limit need offset > 0.
					if (mf.offset > 0)
						in.skip(mf.offset);
					
					int total = 0;
					
					while (true) {
						// For ranges each read is clipped to the bytes still missing, e.g. a
						// length of 10000 reads 4096, 4096, then 1808.
						int bytecount = in.read(buffer, 0, mf.offset > 0 ? Math.min(buffer.length, mf.length - total) : buffer.length);
						if (bytecount <= 0) break;
						
						out.write(buffer, 0, bytecount);
						
						total += bytecount;
						if (mf.offset > 0 && total >= mf.length) break;
					}
					
					out.close();
					in.close();
					
					// the copy holds only the range, so its thumbnail is read from its start
					RootScanActivity.saveVideoThumbOf(activity, dstFile.getAbsolutePath(), suffix,
							-1);
					
					recoveredFileNumber++;
					
				} catch (Throwable e) {
					try {
						if (in != null) in.close();
						if (out != null) out.close();
					} catch (IOException ignore) {}
				}
			}

			Message msg = new Message();
			msg.what = 338;
			// Message 338 carries the text built from R.string.recoverEnd with the count of copied
			// files and the target directory.
			msg.obj = String.format(activity.appContext.getString(R.string.recoverEnd), recoveredFileNumber, activity.recoveredDir.getAbsolutePath());
			activity.uiHandler.sendMessage(msg);
			// recoverCount is reset before the scan starts, because ScanListener increments it
			// once per scanned file to detect the end.
			activity.recoverCount = 0;
			ScanListener scanListener = new ScanListener(this, dstFilepaths);
			MediaScannerConnection.scanFile(activity.appContext, dstFilepaths, null, scanListener);
			
			// downloadDir is created if it is missing; a SecurityException from mkdirs is ignored.
			if (!activity.downloadDir.exists()) {
				try {
					activity.downloadDir.mkdirs();
				} catch (SecurityException e) {}
			}
		} catch (Throwable e) {
		}
	}
}
