/*
 * Counts media-scan completions through the activity's shared recoverCount, which RecoverTask
 * resets to 0 before scanning. When the count reaches the number of files, it deletes the saved
 * selection file, sends message 339 to the UI handler and opens the recovered directory through an
 * ACTION_GET_CONTENT intent of any type.
 */
package com.evvivik.v2015;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Message;

/**
 * 所有恢复的文件都完成媒体扫描后，打开恢复目录
 */
class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
	final String files[];
	final RecoverTask recoverTask;
	
	ScanListener(RecoverTask recoverTask, String[] files) {
		this.recoverTask = recoverTask;
		this.files = files;
	}
	
	public void onScanCompleted(String path, Uri uri) {
		if (++recoverTask.activity.recoverCount >= files.length) {
			recoverTask.activity.deleteFile(recoverTask.selectionId);
			
			Message msg = new Message();
			msg.what = 339;
			recoverTask.activity.uiHandler.sendMessage(msg);
			
			uri = Uri.fromFile(recoverTask.activity.recoveredDir);
			
			Intent myIntent = new Intent();
			myIntent.setAction(Intent.ACTION_GET_CONTENT);
			
			myIntent.setDataAndType(uri, "*/*");

			recoverTask.activity.appContext.startActivity(myIntent);
		}
	}
}
