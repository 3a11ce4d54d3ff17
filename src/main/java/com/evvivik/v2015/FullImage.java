/*
 * Shows one item full screen: a video played from its path when the intent carries a positive
 * duration, otherwise an image decoded either from a whole file or from a byte range inside a
 * file. A text view is filled with 30 copies of R.string.spam, each after blank lines and a random
 * indent of 0 to 24 spaces. A caption lists width, height, type, size and duration. Any failure
 * while loading is swallowed, leaving the screen partly filled.
 */
package com.evvivik.v2015;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvivik.video.R;

import java.io.FileInputStream;
import java.util.Random;

public class FullImage extends Activity {
	
	/**
	 * Static handle to the most recently created instance, reassigned on every onCreate.
	 */
	public static Activity activity;
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		activity = this;
		this.getWindow().setFlags(
			     WindowManager.LayoutParams.FLAG_FULLSCREEN,
			     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView below, because the framework rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.full_image);

		Intent i = getIntent();
		String filename = i.getStringExtra("filename");
		// An offset of -1 means the whole file is the image; a non-negative offset means len bytes
		// starting there hold the image.
		long offset = i.getLongExtra("offset", -1);
		int len = i.getIntExtra("len", 0); 
		
		StringBuilder sb = new StringBuilder();
	    for (int j = 0; j < 30; j++) {
	    	sb.append((j % 2 == 0)?"\n\n":"\n\n\n");
	    	final int ws = new Random().nextInt(25);
	    	for (int k = 0; k < ws; k++)
	    		sb.append(' ');
	    	sb.append(getString(R.string.spam));
	    }
	    ((TextView)findViewById(R.id.spamText)).setText(sb.toString());
		
		try {
		
			BitmapFactory.Options o = new BitmapFactory.Options();
			// CommonUtils.sampleSize is applied per axis to half the reported width and height
			// against the screen size, and the smaller of the two results becomes inSampleSize.
			o.inSampleSize = Math.min(
					CommonUtils.sampleSize(i.getIntExtra("width", 0) / 2, dm.widthPixels), 
					CommonUtils.sampleSize(i.getIntExtra("height", 0) / 2, dm.heightPixels));
			int duration = i.getIntExtra("duration", -1);
			String fileType = "";
			String durationStr = "";
			
			if (duration > 0) {
				findViewById(R.id.vvLayout).setVisibility(View.VISIBLE); 
	            VideoView vv = findViewById(R.id.vv);  
	            vv.setVideoPath(filename); 
	            vv.start();
	            // The extension keeps its dot and is lowercased, e.g. "/a/clip.MP4" gives ".mp4".
	            fileType = filename.substring(filename.lastIndexOf("."), filename.length()).toLowerCase();
	            durationStr = "  " + CommonUtils.formatDuration(i.getIntExtra("duration", -1));
	        }
			else {
				ImageView iv = findViewById(R.id.mv);
				iv.setVisibility(View.VISIBLE); 
				if (offset < 0) {
					iv.setImageBitmap(BitmapFactory.decodeFile(filename, o));
					fileType = filename.substring(filename.lastIndexOf("."), filename.length()).toLowerCase();
				} else {
					FileInputStream imageInFile = new FileInputStream(filename);
					// Ranged reads have no file name of their own to take a type from, so the type
					// shown is fixed at .jpg below.
					imageInFile.skip(offset);
					byte imageData[] = new byte[len];
					imageInFile.read(imageData, 0, imageData.length);
					imageInFile.close();
					iv.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o));
					fileType = ".jpg";		
				}
	            
			}
			// Whole kilobytes from len, e.g. 150000 bytes gives 146KB; len is 0 when the extra is
			// absent.
			String fileSize = len/1024 + "KB";
			
			((TextView)findViewById(R.id.dim)).setText(
					i.getIntExtra("width", 0) + " x " + i.getIntExtra("height", 0) +
					"  " + fileType + "  " + fileSize + durationStr);
		}
		catch (Throwable e) {
		}
	}
}
