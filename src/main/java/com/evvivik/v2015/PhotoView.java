/*
 * An ImageView for one grid cell that keeps its grid position and MediaFile, crops the thumbnail
 * to fill the cell on a light grey background, and draws a blue frame over it whenever the view is
 * activated.
 */
package com.evvivik.v2015;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * A grid cell: the thumbnail of media, framed while the grid has it checked.
 */
public class PhotoView extends ImageView {

	public int position;
	public MediaFile media;
	private final Paint checkedPaint = new Paint();

	public PhotoView(Context context, int position, MediaFile media) {
		super(context);
		this.position = position;
		this.media = media;
		setScaleType(ScaleType.CENTER_CROP);
		setBackgroundColor(Color.LTGRAY);
		checkedPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		checkedPaint.setStyle(Paint.Style.STROKE);
		// 6 dp in pixels: at density 2 the stroke is 12 px, and since it is centred on the view's
		// edges about half of it is clipped.
		checkedPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the frame lies on top of it.
		super.onDraw(canvas);
		// A multiple-choice grid marks its checked cells as activated.
		if (isActivated()) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), checkedPaint);
		}
	}
}
