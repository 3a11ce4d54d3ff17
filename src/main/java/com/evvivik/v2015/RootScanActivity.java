/*
 * Scans the device's storage volumes for pictures, or for videos when videoMode is set, and shows
 * each find as a thumbnail in a grid; the user then checks items and recovers them into
 * recoveredDir. Scanning runs on a low-priority daemon thread in two passes. The first pass judges
 * files by extension; the second reads other files byte by byte and looks for embedded JPEG data,
 * or for a video container when in video mode. Each find reaches uiHandler as message 336 and is
 * added to PhotoAdapter, whose own thread loads thumbnails and posts them back as message 337,
 * while a Timer posts 335 each second to update progress. recoverClick serializes the selection to
 * a private file, and that file's name is handed to RecoverTask either at once or after a payment
 * step through RecoveryClient, OrderActivity or a local broadcast. Static fields such as
 * videoMode, cacheDir, recoverLevel and pendingFileName carry state between this activity and its
 * callbacks.
 */
package com.evvivik.v2015;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import pricing.ads.AdCallback;
import pricing.ads.AdHelper;
import com.evvivik.v2015.pay.PayOrder;
import com.evvivik.v2015.pay.PayResult;
import com.evvivik.v2015.pay.RecoveryClient;
import com.evvivik.video.R;
import app.logging.Config;
import app.logging.LogUtil;
import app.logging.Preferences;
import app.logging.RateHelper;
import tools.common.AppContext;
import tools.common.AppExit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class RootScanActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Chooses video over photo behaviour throughout: the layout texts, the recovered folder name,
	 * the extension filters, the byte scan and the recovery prompts. onCreate sets it to true
	 * before anything reads it.
	 */
	public static boolean videoMode = false;
	/**
	 * Only the value 3 is tested; in recoverClick it sends the selection straight to recovery with
	 * no payment or order step.
	 */
	public static int scanMode = 1;

	/**
	 * Not a launch counter: onCreate computes it from an installed-package lookup, locale checks
	 * and the time zone. It decides the first layout, the ad weights, whether recovery goes
	 * through the order page or through startPay, and whether payClient is created at all.
	 */
	private boolean firstLaunch = false;
	/**
	 * Becomes true when the AdHelper started in onCreate calls back; recoverClick asks AdHelper
	 * for a level only after that, and falls back to a fixed level before it.
	 */
	private boolean adReady = false;
	/**
	 * recoverClick reads only whether this path exists, as one of the conditions for the payment
	 * branch.
	 */
	File downloadDir;
	/**
	 * Marker file: while it exists, refreshCounts keeps the rate button hidden. ensureRateFile
	 * creates it after a successful payment.
	 */
	private File rateFlagFile;
	/**
	 * Scan thresholds, loaded from Config at the start of the scan thread with defaults of 256 px
	 * for the shorter side, 43,927,552 for the pixel area, 8 KiB and 8 MiB. minJpgSize is the
	 * smallest file either pass looks at, and maxJpgSize is both the chunk size of the byte scan
	 * and the most bytes one embedded JPEG may span.
	 */
	private int minJpgSide, maxJpgArea, minJpgSize, maxJpgSize;

	/**
	 * uiHandler polls isAlive on this thread each second to choose between the progress text and
	 * the completed text.
	 */
	private Thread scanThread;
	/**
	 * Dedup keys made of the path hash plus the file length cut to int, filled by the first pass
	 * and by scanVideoFile.
	 */
	HashSet<Integer> seenSizeKeys;
	/**
	 * Keys from CommonUtils.hashOf of the path. The byte scan also adds content hashes of embedded
	 * JPEGs to this same set, so it holds both kinds of key.
	 */
	HashSet<Integer> seenHashKeys;

	private Timer scanTimer;
	int recoverCount;
	/**
	 * Kept up to date by the grid's scroll listener; getView uses it to decide whether a recycled
	 * view may be rebound to position 0.
	 */
	private boolean gridAtTop = true;
	private LinkedBlockingQueue<MediaFile> pendingQueue = new LinkedBlockingQueue<>();
	/**
	 * Target folder for recovered files, under the external storage root. refreshCounts counts its
	 * entries and pictureClick lists them.
	 */
	File recoveredDir;

	/**
	 * The level chosen for the current recovery, set by startPay and openOrderPage before the
	 * selection is saved.
	 */
	public static int recoverLevel;
	private int paySlot;
	private GridView gridView;
	/**
	 * Time of the last accepted recover click; recoverClick ignores a click that comes within 1500
	 * ms of it.
	 */
	private long lastRecoverClickTime;

	private PhotoAdapter photoAdapter;
	/**
	 * Side of the square cached thumbnails: 72 dp in pixels, so 216 px on a screen with density
	 * 3.0.
	 */
	private int thumbSizePx;
	/**
	 * Set by recoverClick from the label table. startPay appends the level to it to build
	 * priceKey, so the initial "none" at level 2 gives "none2".
	 */
	private String priceLabel = "none";
	private String priceKey = "none";
	private String orderTag;

	Context appContext;
	/**
	 * Rebuilt on each recover click from the grid's checked positions; startPay, openOrderPage and
	 * the free branches persist it with saveSelection.
	 */
	private ArrayList<MediaFile> selectedItems;

	/**
	 * Static flag that enables the free-recovery branches in recoverClick and, inside a fixed
	 * calendar window, hides the rate button.
	 */
	public static boolean promoActive;

	/**
	 * payOrderId is used as the key prefix of the flag that the payment broadcast stores in
	 * Preferences on success.
	 */
	public static String payOrderId, payOrderTag;
	/**
	 * Created in initScanUi only when firstLaunch is false. It is set back to null when
	 * initialization fails and in onDestroy, so every user checks it for null first.
	 */
	RecoveryClient payClient;
	/**
	 * Name of the selection file to recover once a payment succeeds outside startPay;
	 * openOrderPage and the free branches of recoverClick set it, and showPaySuccess reads it.
	 */
	public static String pendingFileName;

	/**
	 * Static so that the static loadThumbFromCache can reach it; initCacheDir leaves it null when
	 * no readable and writable cache folder exists.
	 */
	private static File cacheDir;

	/**
	 * Receives the result of payClient.pay. A failure shows its message unless the code is -1005.
	 * On success it recovers the selection file named by order.getPath(), confirms the order,
	 * creates the rate marker and reports the paid product type. Every exception is swallowed, so
	 * a crash inside the callback cannot escape.
	 */
	RecoveryClient.PurchaseListener recoverListener = new RecoveryClient.PurchaseListener() {
		@Override
		public void onPurchaseFinished(PayResult result, PayOrder order) {
			try {
				if (payClient != null) {
					if (result.isFailed()) {
						if (result.getCode() != -1005) {
							CommonUtils.showMessage(RootScanActivity.this, result.getMessage());
						}
					} else {
						orderTag = order.getTag();
						if (orderTag.contains("")) {
							new StringBuilder().append(videoMode ? "" : "").append(firstLaunch ? "" : "").toString();
							recoverInBackground(order.getPath());
							payClient.confirmOrder(order, consumeListener);
							ensureRateFile();
							new AdHelper(RootScanActivity.this).notifyPaid(order.getProductType());
						} else {
							CommonUtils.showMessage(RootScanActivity.this, R.string.verificationFailed);
						}
					}
				}
			} catch (Throwable ignore) {
			}
		}
	};

	/**
	 * Passed to confirmOrder after a purchase; it checks only whether the result is valid and does
	 * nothing with the answer.
	 */
	RecoveryClient.ConsumeListener consumeListener = new RecoveryClient.ConsumeListener() {
		@Override
		public void onConsumeFinished(PayOrder order, PayResult result) {
			try {
				if (payClient != null) {
					result.isValid();
				}
			} catch (Throwable ignore) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because the thumbnail writers and readers that the scan and the grid
		// start later all resolve their files against cacheDir.
		initCacheDir();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The 72 dp thumbnail side is fixed here from the display density before any scan can
		// write a thumbnail.
		thumbSizePx = (int) (metrics.density * 72.0F);
		CommonUtils.initLogLevel(this);
		appContext = this;
		AppContext.init(this);

		try {

			boolean hasGooglePlay = false;

			// Set before any branch below reads it; recoveredDir, the first layout and the ad
			// calls all take their video variant from it.
			videoMode = true;
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed;
				// the catch leaves the flag false.
				hasGooglePlay = getPackageManager().getPackageInfo("com." + "andr" + "oi" + "d." + "vend" + "ing", 0) != null;
			} catch (PackageManager.NameNotFoundException ignore) {
			}
			// Combines the package lookup with locale comparisons. The next assignment can also
			// set the flag when the raw time zone offset is exactly 1000*60*60*8 = 28,800,000 ms,
			// that is UTC+8, and the locale checks pass; it can only widen the first result.
			this.firstLaunch = !hasGooglePlay && (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("") || getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(""));
			TimeZone.getDefault().getRawOffset();
			firstLaunch = this.firstLaunch || (TimeZone.getDefault().getRawOffset() == (1000 * 60 * 60 * 8) && getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("") && getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(""));

		} catch (Throwable ignore) {
		}

		downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "");
		rateFlagFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "");

		// Since videoMode is already true at this point, this is the videos folder name.
		recoveredDir = new File(Environment.getExternalStorageDirectory(), !videoMode ? "#Recovered Photos#" : "#Recovered Videos#");

		// Runs after the remote settings arrive. If the installed versionCode is below the
		// configured minimum, the user is told and the app exits once the message is dismissed.
		// The default of -1 means a missing key never triggers this, because versionCode 0 or more
		// is never below -1.
		Config.fetchAsync("https://settings.example/app.txt", new Runnable() {
			@Override
			public void run() {
				try {
					int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					int minVersion = Config.getInt("", -1);
					if(versionCode < minVersion) {
						CommonUtils.showMessage(RootScanActivity.this, R.string.version_low, new Runnable() {
							@Override
							public void run() {
								AppExit.exitApp();
								finish();
							}
						});
					}
				} catch (Throwable ignore) {
				}
			}
		});
		// With firstLaunch the intro layout is shown and scanning waits for startScan_Click
		// (request code 23); otherwise the scan layout is shown and permissions are requested at
		// once with code 13, which starts the scan as soon as they are granted.
		if (this.firstLaunch) {
			setContentView(R.layout.first_layout);
			if(videoMode) {
				((ImageView)findViewById(R.id.imageView4)).setImageResource(R.drawable.video512);
				((TextView)findViewById(R.id.textView3)).setText("");
			}
		} else {
			setContentView(R.layout.root_scan_activity);
			findViewById(R.id.helpButton).setVisibility(View.GONE);
			this.requestPermissions(13, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE });
		}

		// Registered only with the local broadcast manager for payBroadcastAction, so it hears
		// broadcasts from inside this app only; onDestroy unregisters it.
		shareReceiver = new ShareResultReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RootScanActivity.payBroadcastAction);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.shareReceiver, intentFilter);

		paySlot = CommonUtils.getPaySlot(this);

		// Both branches only mark adReady when the ad call returns; the level the callback
		// receives is not used here.
		if(this.firstLaunch) {
			AdHelper adHelper = new AdHelper(this);
			adHelper.setWeights(new double[]{1, 2, 3, 4, 5, 6, 7});
			adHelper.showAd(videoMode ? "" : "", 4, new AdCallback() {
				@Override
				public void onResult(int recoverLevel) {
					adReady = true;
				}
			});
		}else{
			AdHelper adHelper = new AdHelper(this);
			adHelper.setWeights(new double[]{0.1, 0.2, 0.3});
			adHelper.showAd("preload", 1, new AdCallback() {
				@Override
				public void onResult(int recoverLevel) {
					adReady = true;
				}
			});
		}
    }

	/**
	 * Reads the thumbnail that saveThumbFile stored under mediaFile.getName(). It returns null
	 * when cacheDir is missing, when the file is absent or unreadable, or when decoding fails, and
	 * the caller then decodes from the source.
	 */
	private Bitmap loadCachedThumb(MediaFile mediaFile) {
		try {
			if (cacheDir == null) {
				return null;
			}
			File cacheFile = new File(cacheDir, mediaFile.getName());
			if (cacheFile.exists() && cacheFile.canRead()) {
				return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			}
		} catch (Throwable ignore){
		}
		return null;
	}

	/**
	 * Java-serializes the list into an app-private file whose name is the current millis, an
	 * underscore and the item count, so three items at millis 123456 give "123456_3". MODE_PRIVATE
	 * replaces any file of the same name. The returned name is the only handle that RecoverTask,
	 * pay and pendingFileName pass around.
	 */
	private String saveSelection(ArrayList<MediaFile> mediaFiles) throws IOException {
		String selectionId = "" + System.currentTimeMillis() + "_" + mediaFiles.size();
		FileOutputStream fos = openFileOutput(selectionId, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(mediaFiles);
		oos.close();
		fos.close();
		return selectionId;
	}

	/**
	 * Returns null when no file of that name exists; every other I/O or class error reaches the
	 * caller. The cast is unchecked and trusts whatever list saveSelection wrote.
	 */
	private ArrayList<MediaFile> loadSelection(String selectionId) throws IOException, ClassNotFoundException {
		try {
			FileInputStream fis = openFileInput(selectionId);
			ObjectInputStream ois = new ObjectInputStream(fis);
			ArrayList<MediaFile> mediaFiles = (ArrayList<MediaFile>) ois.readObject();
			ois.close();
			fis.close();
			return mediaFiles;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Levels 1 and below start recovery directly from the saved selection. Higher levels need
	 * payClient: the selection id rides along with the pay request (request code 10001), and
	 * recovery waits for recoverListener. Without payClient the user sees the verification failure
	 * message.
	 */
	private void startPay(int level, int count) {
        RootScanActivity.recoverLevel = level;
        this.priceKey = this.priceLabel + recoverLevel;

        try {
            String selectionId = saveSelection(this.selectedItems);
            if (recoverLevel <= 1) {
                recoverInBackground(selectionId);
                this.downloadDir.exists();
            } else {
                if (this.payClient == null) {
                    CommonUtils.showMessage(this, R.string.verificationFailed);
                } else {
                    this.payClient.pay(this, this.priceKey, 10001, this.recoverListener, selectionId);
                }
            }
        } catch (Throwable ignore) {

        }
    }

	/**
	 * Used on the firstLaunch path in place of startPay. It fills the hasOp extra from a scan of
	 * the installed package names, saves the selection into the static pendingFileName so that
	 * showPaySuccess can recover it after the payment broadcast, and opens OrderActivity with the
	 * count and the video flag.
	 */
	private void openOrderPage(int level, int count, boolean isVideo) {
        boolean hasResultPackage = false;

        try {
            PackageManager pm = getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.contains("")) {
                    hasResultPackage = true;
                    break;
                }
            }
        } catch (Throwable ignore) {
        }
        try {
            recoverLevel = level;
            pendingFileName = saveSelection(this.selectedItems);
			Intent orderIntent = new Intent(this, OrderActivity.class);
			orderIntent.putExtra("recoverCount", count);
			orderIntent.putExtra("hasVideo", isVideo);
			orderIntent.putExtra("hasOp", hasResultPackage);
			startActivity(orderIntent);

		} catch (Throwable ignore) {
		}
    }

	/**
	 * Asks only for the permissions not yet granted. When every one is already held it calls
	 * handlePermissionResult straight away with the same code, so both paths end in the same
	 * handler.
	 */
	private void requestPermissions(int requestCode, String[] permissions) {
		List<String> permissionsToRequest = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsToRequest.add(permission);
			}
		}
		if (permissionsToRequest.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
			return;
		}
		handlePermissionResult(requestCode);
	}

	/**
	 * The buffer holds 2*maxJpgSize bytes and is used as a sliding window: each round moves the
	 * newest chunk into the lower half and reads the next chunk into the upper half. Only starts
	 * in the lower half are tested, so a JPEG that begins near the end of one chunk can still be
	 * decoded from up to maxJpgSize bytes that run on into the next chunk.
	 */
	private void scanFileForJpegs(File file, byte[] buffer, HashSet<Integer> processedHashes) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // The first chunk goes into the upper half; the loop moves it down before scanning.
        int readCount = fis.read(buffer, maxJpgSize, maxJpgSize);
        if (videoMode) {
            // Because of that first read, buffer[i+4..i+7] are bytes 4 to 7 of the file. In video
            // mode the JPEG loop below never runs, so this container check is the only work done.
            int i = maxJpgSize;
            // "ftyp" box marks an MP4-style container
            if (buffer[i + 4] == 'f' && buffer[i + 5] == 't' && buffer[i + 6] == 'y' && buffer[i + 7] == 'p') {
                scanVideoFile(file.getAbsolutePath());
            }
        }
        // File offset of buffer[0]. It starts one chunk negative so that the first shift makes it
        // 0; with the default 8 MiB chunks, a marker at pos 100 in the second round is at file
        // offset 8 MiB + 100.
        long offset = -maxJpgSize;
        while (!videoMode && readCount > 0) {
            System.arraycopy(buffer, maxJpgSize, buffer, 0, readCount);
            offset += maxJpgSize;
            int nextCount = fis.read(buffer, maxJpgSize, maxJpgSize);
            // Ends at readCount rather than at maxJpgSize, so a short final chunk scans only the
            // bytes it really holds.
            for (int pos = 0; pos < readCount; pos++) {
                // JPEG start of image marker FF D8 FF
                if (buffer[pos] == (byte) 0xFF && buffer[pos + 1] == (byte) 0xD8 && buffer[pos + 2] == (byte) 0xFF) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // A bounds-only decode over at most maxJpgSize bytes from the marker; a
                        // false marker usually leaves outWidth at -1, which the side check below
                        // rejects.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, pos, maxJpgSize, options);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        // The same size limits as the first pass, so a thumbnail-sized embedded
                        // preview or an oversized image is skipped.
                        if (options.outWidth * options.outHeight < maxJpgArea && options.outWidth >= minJpgSide && options.outHeight >= minJpgSide) {
                            BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
                            // The sample size is worked out from half the larger side, against the
                            // thumbnail side.
                            thumbOptions.inSampleSize = CommonUtils.sampleSize(Math.max(options.outWidth, options.outHeight) / 2, thumbSizePx);
                            // The stream lets the code learn how far the decoder actually read:
                            // maxJpgSize minus available() is the number of bytes it consumed. The
                            // end marker search below starts just before that point.
                            ByteArrayInputStream bis = new ByteArrayInputStream(buffer, pos, maxJpgSize);
                            Bitmap decoded = BitmapFactory.decodeStream(bis, null, thumbOptions);
                            if (decoded != null) {
                                decoded.recycle();
                                // walk back from where decoding stopped to the end of image marker FF D9
                                for (int end = maxJpgSize + pos - bis.available() - 2; end > pos; end--) {
                                    if (buffer[end] == (byte) 0xFF && buffer[end + 1] == (byte) 0xD9) {
                                        // The length takes in the two marker bytes; the decode
                                        // below checks that the trimmed range is still a whole
                                        // image.
                                        int jpgLen = end + 2 - pos;
                                        Bitmap jpg = BitmapFactory.decodeByteArray(buffer, pos, jpgLen, thumbOptions);
                                        if (jpg != null) {
                                            // Content hashes make the same image found inside
                                            // several files show up only once.
                                            Integer hash = CommonUtils.hashOf(buffer, pos, jpgLen);
                                            if (!processedHashes.contains(hash)) {
                                                processedHashes.add(hash);
                                                // The absolute file offset and the length let
                                                // saveThumbFile, loadThumb and FullImage later read
                                                // exactly these bytes back out of the containing
                                                // file.
                                                MediaFile mediaFile = new MediaFile(file.getAbsolutePath(), options.outWidth, options.outHeight, offset + pos, jpgLen);
                                                saveThumbFile(mediaFile, null);
                                                jpg.recycle();
                                                Message message = Message.obtain(uiHandler, 336, mediaFile);
                                                message.sendToTarget();
                                            }
                                        }
                                        // Only the last end marker before the decoder's stop point
                                        // is tried, whether or not it decodes.
                                        break;
                                    }
                                }
                            }
                            bis.close();
                        }
                    } catch (OutOfMemoryError err) {
                        // An out-of-memory error at one marker is survived: the scan moves on to
                        // the next byte position.
                        System.gc();
                    } catch (Throwable ignore) {
                    }
                }
            }
            // The read made before this round's scan becomes the next round's count; a return of
            // -1 or 0 at the end of the file ends the loop.
            readCount = nextCount;
        }
        fis.close();
    }

	/**
	 * Writes the square thumbnail that loadCachedThumb later reads, named mediaFile.getName() in
	 * cacheDir. When no bitmap is given it decodes the image, skipping to offset for embedded
	 * data, or takes a frame when duration is positive, and it recycles only the bitmaps it made
	 * itself. Output is WEBP on API 14 and up, JPEG otherwise, at quality 85. It returns true even
	 * when no source could be decoded, and false only on an exception.
	 */
	private boolean saveThumbFile(MediaFile mediaFile, Bitmap thumb) {
		try {
			Bitmap source;
			if(thumb == null) {
				if (mediaFile.duration <= 0) {
					FileInputStream stream = new FileInputStream(mediaFile.path);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = CommonUtils.sampleSize(Math.max(mediaFile.width, mediaFile.height) / 2, thumbSizePx);
					if(mediaFile.offset >= 0) {
						stream.skip(mediaFile.offset);
					}
					source = BitmapFactory.decodeStream(stream, null, options);
					stream.close();
				} else {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(mediaFile.path);
					source = retriever.getFrameAtTime();
					retriever.release();
				}
			} else {
				source = thumb;
			}
			if (source != null) {
				// extractThumbnail centre-crops to thumbSizePx on each side, so wide and tall
				// sources both fill the square.
				Bitmap scaled = ThumbnailUtils.extractThumbnail(source, thumbSizePx, thumbSizePx);
				if (thumb == null) {
					source.recycle();
				}
				File thumbFile = new File(cacheDir, mediaFile.getName());
				FileOutputStream fos = new FileOutputStream(thumbFile);
				scaled.compress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG, 85, fos);
				scaled.recycle();
				fos.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Works like saveThumbFile but at a fixed 96 px, keyed by filePath.hashCode() so that
	 * loadThumbFromCache can find it from a path alone. Only the ".jpg" extension is decoded as an
	 * image; anything else gets a frame from MediaMetadataRetriever. The sample size comes from a
	 * 96 px source, so max(96, 96) / 2 = 48 against thumbSizePx.
	 */
	private boolean saveVideoThumb(String filePath, String extension, long offset) {
		try {
            Bitmap thumb;
			if(extension.equals("." + "jpg")) {
				FileInputStream stream = new FileInputStream(filePath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = CommonUtils.sampleSize(Math.max(96, 96) / 2, thumbSizePx);
				if(offset >= 0) {
					stream.skip(offset);
				}
				thumb = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
			} else {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				thumb = retriever.getFrameAtTime();
				retriever.release();
			}

			if (thumb != null) {
				Bitmap scaled = ThumbnailUtils.extractThumbnail(thumb, 96, 96);
				thumb.recycle();
				File thumbFile = new File(cacheDir, "" + filePath.hashCode());
				FileOutputStream fos = new FileOutputStream(thumbFile);
				scaled.compress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG, 85, fos);
				scaled.recycle();
				fos.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Static bridge to the private saveVideoThumb for package code that holds an activity
	 * reference.
	 */
	static boolean saveVideoThumbOf(RootScanActivity activity, String filePath, String extension, long offset) {
		return activity.saveVideoThumb(filePath, extension, offset);
	}

	/**
	 * Returns row level of a fixed table, which recoverClick passes to AdHelper.setWeights: 7 rows
	 * for video, 10 for photos, 8 values per row. A level past the last row throws
	 * ArrayIndexOutOfBoundsException, and recoverClick's catch-all swallows it.
	 */
	private double[] getSizeTable(boolean isVideo, int level) {
		if (isVideo) {
			double[][] table2 = {
					new double[]{0.0001, 12, 15, 19, 24, 29, 38, 48},
					new double[]{0.0001, 18, 23, 29, 36, 45, 57, 72},
					new double[]{0.0001, 27, 34, 43, 54, 68, 86, 108},
					new double[]{0.0001, 39, 49, 64, 79, 99, 128, 162},
					new double[]{0.0001, 59, 77, 97, 122, 154, 194, 244},
					new double[]{0.0001, 89, 115, 144, 179, 229, 289, 364},
					new double[]{0.0001, 136, 163, 195, 233, 279, 334, 399},
			};
			return table2[level];
		}
		double[][] table1 = {
				new double[]{0.0001, 2, 2.6, 3.4, 4.5, 5.9, 7.7, 9.9},
				new double[]{0.0001, 3, 3.9, 5.1, 6.7, 8.7, 12, 15},
				new double[]{0.0001, 4.5, 5.9, 7.7, 9.9, 12, 17, 23},
				new double[]{0.0001, 7.6, 9.6, 12, 15.2, 19.2, 24.2, 29},
				new double[]{0.0001, 9, 13, 16, 19, 26, 32, 39},
				new double[]{0.0001, 15, 19, 24, 29, 39, 49, 59},
				new double[]{0.0001, 23, 29, 36, 46, 57, 72, 89},
				new double[]{0.0001, 34, 43, 54, 68, 86, 108, 137},
				new double[]{0.0001, 52, 65, 82, 99, 129, 162, 199},
				new double[]{0.0001, 76, 96, 121, 153, 193, 243, 299},
		};
		return table1[level];
	}

	/**
	 * Each call starts its own plain thread running RecoverTask, so two quick calls recover in
	 * parallel.
	 */
	private void recoverInBackground(String selectionId) {
		new Thread(new RecoverTask(this, selectionId)).start();
	}

	static ArrayList loadSelectionOf(RootScanActivity activity, String selectionId) throws IOException, ClassNotFoundException {
		return activity.loadSelection(selectionId);
	}

	/**
	 * Uses the same two dedup keys as the first pass, but adds them only after a frame has been
	 * taken. A file that fails here is therefore tried again if the second pass meets it. It needs
	 * the has-video metadata, a positive duration, width and height, and a decodable frame. A
	 * parse failure is caught, and the retriever is released after the try block.
	 */
	private void scanVideoFile(String filePath) throws IOException {
		Integer key1 = filePath.hashCode() + (int) new File(filePath).length();
		Integer key2 = CommonUtils.hashOf(filePath);
		if (!seenSizeKeys.contains(key1) && !seenHashKeys.contains(key2)) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
				if (hasVideo != null) {
					hasVideo = hasVideo.toLowerCase();
					if(hasVideo.equals("ye" + "s") || hasVideo.equals("true") || hasVideo.equals("")) {
						String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
						String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						if (duration != null && videoWidth != null && videoHeight != null) {
							int durationMs = Integer.parseInt(duration);
							int width = Integer.parseInt(videoWidth);
							int height = Integer.parseInt(videoHeight);
							if(durationMs > 0 && width > 0 && height > 0) {
								Bitmap thumb = retriever.getFrameAtTime();
								if (thumb != null) {
									MediaFile mediaFile = new MediaFile(filePath, width, height, durationMs);
									seenSizeKeys.add(key1);
									seenHashKeys.add(key2);
									saveThumbFile(mediaFile, thumb);
									thumb.recycle();
									Message message = Message.obtain(uiHandler, 336, mediaFile);
									message.sendToTarget();
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
			retriever.release();
		}
	}

	/**
	 * Reads the 96 px thumbnail that saveVideoThumb stored under the path's hashCode; it returns
	 * null when cacheDir is unset or the file is missing or unreadable.
	 */
	public static Bitmap loadThumbFromCache(String path) {
		try {
			if (cacheDir == null) {
				return null;
			}
			File thumbFile = new File(cacheDir, "" + path.hashCode());
			if (thumbFile.exists() && thumbFile.canRead()) {
				return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Lists recoveredDir on a worker thread and then updates the buttons on the UI thread. The
	 * count button shows only when there are entries. The rate button shows only when there are
	 * entries, the rate marker file is absent, and the promotion is not inside its fixed calendar
	 * window, whose MONTH field is zero-based.
	 */
	private void refreshCounts() {
		ThreadFactory threadFactory = Executors.defaultThreadFactory();
		Thread thread = threadFactory.newThread(new Runnable() {
			public void run() {
				int count = 0;
				try {
					if (recoveredDir.exists()) {
						String[] list = recoveredDir.list();
						if(list != null)
							count = list.length;
						}
					}
				catch (Exception e) {
					}
					final int total = count;
					runOnUiThread(new Runnable() {
						public void run() {
							Button pictureCountButton = findViewById(R.id.pictureButton);
							if (total > 0) {
								pictureCountButton.setVisibility(View.VISIBLE);
								pictureCountButton.setText(total + "");
							} else {
								pictureCountButton.setVisibility(View.INVISIBLE);
							}

							Button rateButton = findViewById(R.id.rateButton);

							Calendar nowTime = Calendar.getInstance();
							int year = nowTime.get(Calendar.YEAR);
							int month = nowTime.get(Calendar.MONTH);
							int day = nowTime.get(Calendar.DATE);

							boolean activePromo = promoActive &&
									(year == 2020 &&
											month == 0 &&
											day <= 23);

							if(total > 0 &&
									!rateFlagFile.exists() &&
									!activePromo
							) {
								rateButton.setVisibility(View.VISIBLE);
							} else {
								rateButton.setVisibility(View.INVISIBLE);
							}

						}
					});
			}
		});
		thread.start();
	}

	/**
	 * Codes 13 and 23 mean granted and start scanning. -13 means the startup request was denied,
	 * and the activity closes. -23 means a denial from the start button and does nothing, so the
	 * user can press it again.
	 */
	private void handlePermissionResult(int requestCode) {
		if (requestCode == 13 || requestCode == 23) {
			initScanUi();
		} else if (requestCode == -13) {
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults != null && grantResults.length > 0) {
			boolean allGranted = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			if (allGranted) {
				handlePermissionResult(requestCode);
				return;
			}
		}
		handlePermissionResult(-requestCode);
	}

    /**
     * Builds an HTML question-and-answer text in the mode's language variant, with an extra prefix
     * once the user has pressed a pay button. Html.fromHtml renders it into a TextView inside a
     * ScrollView so that the long text can scroll within the dialog.
     */
    public void helpClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        TextView textView = new TextView(this);

        String msgText = "";
        if(Preferences.getBoolean("clickedPayButton")) {
            msgText += "";
        }
        if (videoMode) {
            msgText += "<br>"
                    + "◆ 如何咨询软件使用或购买问题？<br>"
                    + "<font color=\"#C8C8C8\">请发送邮件至"
                    + "<email>service@mail.example</email>"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 软件能恢复哪些数据和文件？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "MP4、AVI和3GP格式" + "的视频，暂不支持恢复照片、音乐、录音、通讯录和短信等数据恢复。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 需要Root手机吗？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "不需要，没有Root的手机会运行标准扫描算法，可恢复大部分视频。如果手机已经Root，会运行高级扫描算法，可恢复更多的数据。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 为什么没有找到需要视频？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "恢复率同手机使用情况和数据分布相关，程序并不能恢复所有的丢失的视频。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 如何播放视频内容？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "长按缩略图即可播放视频。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 为什么有些视频恢复后变小了？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "部分视频删除后会清除原始数据，扫描算法已无法恢原尺寸视频，只能恢复较小尺寸的视频。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 恢复后的视频保存在哪里？如何能查看？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "恢复后的视频保存在图库的#Recoved Photos#目录中，可使用图库查看。另外，恢复视频后软件上方会出现一个红色按钮，可点击将视频保存至您的邮箱或网盘中。"
                    + "</font><br>";
        } else {
            msgText += "<br>"
                    + "◆ 如何咨询软件使用或购买问题？<br>"
                    + "<font color=\"#C8C8C8\">请发送邮件至"
                    + "<email>service@mail.example</email>"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 软件能恢复哪些数据和文件？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "可以恢复JPEG、PNG、GIF、BMP和TIFF格式的图片；MP4和3GP格式的视频，暂不支持恢复音乐、录音、通讯录和短信等数据恢复。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 需要Root手机吗？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "不需要，没有Root的手机会运行标准扫描算法，可恢复大部分图片和视频。如果手机已经Root，会运行高级扫描算法，可恢复更多的数据。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 为什么没有找到需要照片？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "恢复率同手机使用情况和数据分布相关，程序并不能恢复所有的丢失的照片。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 如果查看放大图和详细数据？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "长按缩略图即可查看放大图、分辨率、格式和文件尺寸等详细信息。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 为什么有些照片恢复后变小了？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "部分照片删除后会清除图像原始数据，扫描算法已无法恢原尺寸照片，只能恢复较小尺寸的照片。"
                    + "</font><br>"
                    + "<br>"
                    + "◆ 恢复后的照片保存在哪里？如何能查看？"
                    + "<br>"
                    + "<font color=\"#C8C8C8\">"
                    + "恢复后的照片保存在图库的#Recoved Photos#目录中，可使用图库查看。另外，恢复照片后软件上方会出现一个红色按钮，可点击将照片保存至您的邮箱或网盘中。"
                    + "</font><br>";
        }
        textView.setText(Html.fromHtml(msgText));
        textView.setVerticalScrollBarEnabled(true);
        textView.setSingleLine(false);
        textView.setTextColor(Color.WHITE);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setScrollContainer(true);
        scrollView.setFocusable(true);
        scrollView.setBackgroundColor(Color.parseColor(""));
        scrollView.addView(textView);
        scrollView.setPadding(16, 16, 16, 16);

        builder.setView(scrollView);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Prefers the external cache folder and falls back to internal cache. If the folder cannot be
	 * created, read and written, cacheDir is left null and the thumbnail readers return null.
	 */
	public void initCacheDir(){
		File dir = getExternalCacheDir();
		if(dir == null) {
			dir = getCacheDir();
		}
		if(dir == null) {
			cacheDir = null;
			return;
		}
		if(!dir.exists()) {
			dir.mkdirs();
		}
		if(!dir.exists() || !dir.isDirectory() || !dir.canWrite() || !dir.canRead()) {
			cacheDir = null;
			return;
		}
		cacheDir = dir;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(payClient == null) {
			return;
		}
		boolean skip = this.payClient.handleActivityResult(requestCode, resultCode, data);
		if (!skip) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		if (scanTimer != null) {
			scanTimer.cancel();
		}

		if (payClient != null) {
			payClient.release();
			payClient = null;
		}

		if (shareReceiver != null) {
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
			localBroadcastManager.unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Action string that ShareResultReceiver is registered for; senders must use this exact value.
	 */
	public static String payBroadcastAction = "com.prs.payBroadcast";
	private ShareResultReceiver shareReceiver;

	/**
	 * Handles payment outcomes sent as local broadcasts. A "WX_errCode" extra of 0 counts as
	 * success, -2 returns silently, and any other value shows an error. Otherwise an
	 * "Alipay_resultStatus" of "9000" counts as success and every other status returns silently.
	 * Only success falls through to recovery and the button refresh.
	 */
	class ShareResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String message = intent.getStringExtra("message");

			if(intent.hasExtra("WX_errCode")) {
				int errCode = intent.getIntExtra("WX_errCode", -3);
				switch (errCode){
					case 0:
						// Records a paid flag keyed by the static payOrderId, then creates the
						// rate marker and reports the payment.
						Preferences.putBoolean(payOrderId + "", true);
						ensureRateFile();
						new AdHelper(RootScanActivity.this).notifyPaid(videoMode ? "" : "");
						break;
					case -2:
						return;
					default:
						CommonUtils.showMessage(RootScanActivity.this, "无法完成付款,错误号-1.");
						return;
				}
			} else {
				if (!intent.hasExtra("Alipay_resultStatus")) {
					return;
				}
				String resultStatus = intent.getStringExtra("Alipay_resultStatus");
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					new AdHelper(RootScanActivity.this).notifyPaid(videoMode ? "" : "");
					ensureRateFile();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						return;
					} else {
						return;
					}
				}
			}

			showPaySuccess();
			refreshCounts();
		}
	}

	/**
	 * Recovers the selection named by pendingFileName, which openOrderPage or recoverClick saved
	 * before the payment started.
	 */
	private void showPaySuccess() {
		recoverInBackground(pendingFileName);
		CommonUtils.showMessage(RootScanActivity.this, "付款成功，照片已恢复并保存至图库中。\n"
				+"请打开图库查看恢复的照片；或点击应用上方红色图标保存至邮箱或网盘中。"
		);
	}

	/**
	 * Creates the marker only once; an I/O failure is ignored, so the rate button may keep
	 * showing.
	 */
	private void ensureRateFile() {
		if(!rateFlagFile.exists()) {
			try {
				rateFlagFile.createNewFile();
			} catch (IOException ignore) {
			}
		}

	}

	/**
	 * Used from the intro layout; code 23 leads to initScanUi once granted, while a denial (-23)
	 * leaves the intro on screen.
	 */
	public void startScan_Click(View view) {
		requestPermissions(23, new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE });
	}

	/**
	 * Switches to the scan layout when the intro was showing, wires up the grid, starts the scan
	 * thread and the one-second progress timer, and creates payClient only when firstLaunch is
	 * false. It must run after permissions are granted, because the scan reads external storage.
	 */
	private void initScanUi() {
		if (this.firstLaunch) {
			setContentView(R.layout.root_scan_activity);
		}
		gridView = findViewById(R.id.gv);
		photoAdapter = new PhotoAdapter(getBaseContext(), R.id.gv);
		gridView.setAdapter(photoAdapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// firstVisibleItem is 0 only when the first row is on screen.
				gridAtTop = firstVisibleItem == 0;
			}
		});
		refreshCounts();

		scanThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The limits are read inside the thread, so they hold their values before either
				// pass starts.
				minJpgSide = Config.getInt("MinJpgSi" + "de", 256);
				maxJpgArea = Config.getInt("MaxJpgSi" + "deSi" + "de", 43927552);
				minJpgSize = Config.getInt("MinJpgSiz" + "e", 8 * 1024);
				maxJpgSize = Config.getInt("MaxJpgSize", 8 * 1024 * 1024);

				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				// A partial wake lock keeps the CPU running during long scans with the screen off;
				// it is released both at the normal end and when the byte buffer cannot be
				// allocated.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nx" + "o:MyWakelockTag");
				wl.acquire();

				// New sets for every scan, so nothing found in an earlier scan blocks a new find.
				seenSizeKeys = new HashSet();
				seenHashKeys = new HashSet();

				String[] pathList = null;
				Stack<String> dirStack = new Stack<>();

				try {
					StorageManager sm = (StorageManager) getBaseContext().getSystemService(STORAGE_SERVICE);
					// getVolumePaths is called by reflection because it is a hidden StorageManager
					// method; if the call fails, only the primary external storage path is
					// scanned.
					pathList = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);

				} catch (Exception e) {
					try {
						pathList = new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()};
					} catch (Exception e2) {
					}
				}

				if (pathList != null) {
					for (String path : pathList) {
						dirStack.push(path);
					}
				}

				// first pass: regular media files by extension
				while (!dirStack.empty()) {
					File[] files;
					try {
						files = new File(dirStack.pop()).listFiles();
						if (files == null) {
							continue;
						}
					} catch (Exception e) {
						continue;
					}
					for (File file : files) {
						try {
							if (!file.canRead()) {
								continue;
							}
							if (file.isFile()) {
								// Strictly larger than minJpgSize, so with the default 8 KiB a
								// file of exactly 8192 bytes is skipped and one of 8193 bytes is
								// kept.
								if (file.length() > minJpgSize) {
									String path = file.getAbsolutePath();
									int extNamePos = path.lastIndexOf('.');
									// Skips names with no dot or with the dot as the last
									// character, such as "photo.".
									if (extNamePos > -1 && extNamePos < path.length() - 1) {
										String extName = path.substring(extNamePos + 1).toLowerCase();
										if (videoMode) {
											if (extName.equals("")
													|| extName.equals("") || extName.equals("av" + "i")
											) {
												scanVideoFile(path);
											}
										} else if (extName.equals("jp" + "g")
												|| extName.equals("jp" + "eg")
												|| extName.equals("p" + "ng")
												|| extName.equals("gi" + "f")
												|| extName.equals("b" + "mp")
												|| extName.equals("")
												|| extName.equals("tif" + "f")
											) {
											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inJustDecodeBounds = true;
											// inJustDecodeBounds fills only outWidth and
											// outHeight; when the header cannot be read they stay
											// at -1 and the side check rejects the file.
											Bitmap bitmap = BitmapFactory.decodeFile(path, options);
											if (bitmap != null) {
												bitmap.recycle();
											}
											// With the defaults, 255x1000 fails the side check and
											// 8000x6000 = 48,000,000 fails the area check.
											if (options.outWidth * options.outHeight < maxJpgArea
													&& options.outWidth >= minJpgSide
													&& options.outHeight >= minJpgSide) {
												Integer key1 = path.hashCode() + (int) file.length();
												Integer key2 = CommonUtils.hashOf(path);
												if (!seenSizeKeys.contains(key1) && !seenHashKeys.contains(key2)) {
													MediaFile mediaFile = new MediaFile(path, options.outWidth, options.outHeight);
													seenSizeKeys.add(key1);
													seenHashKeys.add(key2);
													// The thumbnail is written before the item is
													// posted, so the grid's loadCachedThumb usually
													// finds it on the first draw.
													saveThumbFile(mediaFile, null);
													Message message = Message.obtain(uiHandler, 336, mediaFile);
													message.sendToTarget();
												}
											}
										}
									}
								}
							} else if (file.isDirectory()) {
								// The thumbnail cache folder is not walked, so the app's own
								// thumbnails never show up as finds.
								if (cacheDir != null && file.equals(cacheDir)) {
								} else {
									dirStack.push(file.getAbsolutePath());
								}
							}
						} catch (OutOfMemoryError err) {
							System.gc();
						} catch (Exception e) {
						}
					}
				}

				// The second pass restarts from the same volume roots, while the dedup sets from
				// the first pass stay in place.
				if (pathList != null) {
					for (String path : pathList) {
						dirStack.push(path);
					}
				}
				byte[] cacheBytes = null;
				try {
					// With the default 8 MiB this is 16 MiB; if it cannot be allocated, the scan
					// ends after the first pass.
					cacheBytes = new byte[maxJpgSize * 2];
				} catch (Throwable ignore) {
					wl.release();
					return;
				}
				// second pass: search files of other types for embedded JPEG data
				while (!dirStack.empty()) {
					File[] paths;
					try {
						paths = new File(dirStack.pop()).listFiles();
						if (paths == null) {
							continue;
						}
					} catch (Throwable ignore) {
						continue;
					}
					for (File partFile : paths) {
						try {
							if (!partFile.canRead()) {
								continue;
							}
							// Directories are pushed here, because the loop otherwise handles only
							// readable files larger than minJpgSize.
							if (!partFile.isFile() || partFile.length() <= minJpgSize) {
								if (partFile.isDirectory()) {
									dirStack.push(partFile.getAbsolutePath());
								}
								continue;
							}

							String absPath = partFile.getAbsolutePath();
							int extNamePos = absPath.lastIndexOf('.');
							if (extNamePos > -1 && extNamePos < absPath.length() - 1) {
								String extName = absPath.substring(extNamePos + 1).toLowerCase();
								// Files with an extension that the first pass handles are left
								// out; files without an extension are not byte-scanned at all.
								if (!(extName.equals("jp" + "g")
										|| extName.equals("jp" + "eg")
										|| extName.equals("p" + "ng")
										|| extName.equals("gi" + "f")
										|| extName.equals("b" + "mp")
										|| extName.equals("")
										|| extName.equals("tif" + "f")
										|| extName.equals("") || extName.equals("") || extName.equals("av" + "i"))) {
									scanFileForJpegs(partFile, cacheBytes, seenHashKeys);
								}
							}
						} catch (OutOfMemoryError error) {
							System.gc();
						} catch (Exception ex) {
						} catch (Throwable t) {
							// Throwables that are neither OutOfMemoryError nor Exception abandon
							// the rest of this directory's listing.
							break;
						}
					}
				}
				File blockDir = new File("/de" + "v/bl" + "ock");
				wl.release();
			}
		});
		// Minimum priority and daemon status keep the scan from competing with the UI and from
		// holding the process open.
		scanThread.setPriority(Thread.MIN_PRIORITY);
		scanThread.setDaemon(true);
		scanThread.start();
		// A timer from an earlier call is cancelled first, so only one 335 tick arrives per
		// second.
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = 335;
				uiHandler.sendMessage(m);
			}
		}, 0, 1000L);

		// Opens FullImage with every field it needs to read the item again, including the offset
		// and length of embedded data.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				findViewById(R.id.longPressText).setVisibility(View.GONE);
				PhotoView photoView = (PhotoView) view;
				Intent photoIntent = new Intent(RootScanActivity.this, FullImage.class);
				photoIntent.putExtra("filename", photoView.media.path);
				photoIntent.putExtra("width", photoView.media.width);
				photoIntent.putExtra("height", photoView.media.height);
				photoIntent.putExtra("offset", photoView.media.offset);
				photoIntent.putExtra("len", photoView.media.length);
				photoIntent.putExtra("duration", photoView.media.duration);
				startActivity(photoIntent);
				return true;
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String title = getText(R.string.Recover) + "";
				if (gridView.getCheckedItemCount() > 0) {
					title = title + "(" + gridView.getCheckedItemCount() + ")";
				}
				((Button) findViewById(R.id.recoverButton)).setText(title);
			}
		});
		// While dragging, the scrollbar is shown only when the last visible cell is at least two
		// cells short of the adapter's end. When the finger lifts or the gesture is cancelled, an
		// open FullImage preview is closed and the event is consumed.
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_MOVE) {
					int lastVisibleList = gridView.getLastVisiblePosition();
					int total = photoAdapter.getCount() - 2;
					if (lastVisibleList <= total) {
						gridView.setVerticalScrollBarEnabled(true);
					} else {
						gridView.setVerticalScrollBarEnabled(false);
					}
				}
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL) {
					Activity prevActivity = FullImage.activity;
					if (prevActivity != null) {
						prevActivity.finish();
						FullImage.activity = null;
						return true;
					}
				}
				return false;
			}
		});
		String countActString = new StringBuilder(videoMode ? "" : "").toString();
		char[] caracters = countActString.toCharArray();
		// No payClient is made on the firstLaunch path, so every payClient use elsewhere has to
		// tolerate null.
		if(!firstLaunch) {


			payClient = new RecoveryClient(this, new String(videoMode ? "" : ""));
			payClient.setTestMode(false);

			// A failed initialization drops payClient. A successful one queries the existing
			// orders and, for each order whose tag passes the test, recovers the selection named
			// by its path and then confirms the order.
			payClient.setInitListener(new RecoveryClient.InitListener() {
				@Override
				public void onInit(PayResult initResult) {
					try {
						if (!initResult.isValid()) {
							payClient = null;
						} else {
							if(payClient != null) {
								List<PayOrder> orders = payClient.queryOrders(false, null).getOrders();
								if (orders != null && orders.size() > 0) {
									for (PayOrder order : orders) {
										if (order.getTag().contains("")) {
											recoverInBackground(order.getPath());
											payClient.confirmOrder(order, null);
										}
									}
								}
							}
						}
					} catch (Exception ignore) {
					}
				}

			});
		}
	}

	/**
	 * Made during activity construction on the main thread, so it is bound to the main looper; the
	 * scan, thumbnail and timer threads post to it. 335 is a progress tick, 336 adds a find, 337
	 * sets a thumbnail, 338 refreshes and opens the recovered list, and 339 shows a toast. Any
	 * throwable is swallowed so that a bad message cannot crash the UI.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 335) {
					// timer tick: scan progress
					if (!scanThread.isAlive()) {
						String scanedText = getString(R.string.ScanCompleted);
						((TextView) findViewById(R.id.scanedText)).setText(scanedText);
						gridView.setVerticalScrollBarEnabled(true);

					}else{
						String scanedText = getString(R.string.progress);
						long millis = System.currentTimeMillis();
						// Cycles from 0 to 7 dots every 8 seconds; at millis ending in 13,500,
						// 13500 % 8000 = 5500, which gives 5 dots.
						long dotCount = (millis % 8000) / 1000;
						for(int i = 0; i < dotCount; i++) {
							scanedText += ".";
						}
						((TextView) findViewById(R.id.scanedText)).setText(scanedText);
					}

					if (photoAdapter.getCount() > 0) {
						((TextView) findViewById(R.id.photoText)).setText(photoAdapter.getCount() + "");
					}
				} else if (msg.what == 336) {
					// new file found
					MediaFile mediaFile = (MediaFile) msg.obj;
					// The adapter is changed only here, on the main thread, so ArrayAdapter's
					// change notification runs on the UI thread.
					photoAdapter.add(mediaFile);
				} else if (msg.what == 337) {
					// thumbnail loaded
					Object[] args = (Object[]) msg.obj;
					((PhotoView) args[0]).setImageBitmap((Bitmap) args[1]);
				} else if (msg.what == 338) {
					// recovery finished
					refreshCounts();
					pictureClick(null);
				} else if (msg.what == 339) {
					// No toast is shown on API 24 and 25.
					if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
						Toast.makeText(appContext, "Restored to #Recovered photos#", Toast.LENGTH_SHORT).show();
					}
				}
				super.handleMessage(msg);
			}catch (Throwable ignore){
			}
		}
	};

	/**
	 * 照片
	 */
	public void pictureClick(View view) {

		// Lists the contents of recoveredDir through PictureAdapter. The share button sends every
		// file in it; cancelling may show the rate dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final PictureAdapter adapter = new PictureAdapter(this, 0, this.recoveredDir, cacheDir);
		dialog.setAdapter(adapter, null);
		dialog.setTitle(recoveredDir.getName());
		dialog.setCancelable(true);

		dialog.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface anInterface, int i) {
				ArrayList<Uri> fileUris = new ArrayList<>();
				if (recoveredDir == null) {
					return;
				}
				File[] files = recoveredDir.listFiles();
				if (files == null) {
					return;
				}
				final String authority = videoMode
						? "com.evvivik.video.fileprovider"
						: "com.evvivik.v2015.fileprovider";
				for (File file : files) {
					try {
						Uri uri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							uri = FileProvider.getUriForFile(getApplication(), authority, file);
						} else {
							uri = Uri.fromFile(file);
						}
						fileUris.add(uri);
					} catch (Exception ignore) {
					}
				}
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("*/*");
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					startActivity(Intent.createChooser(intent, getString(R.string.shareTo)));
				} catch (Exception ignore) {
				}
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				adapter.cancelled = false;
				// && binds tighter than ||, so this reads: the rate button is visible, counter() %
				// 5 is 4, and either (rateCount is at least 4 and rated is 0 or less) or paid is 0
				// or less. A counter of 9 passes, since 9 % 5 = 4.
				if (findViewById(R.id.rateButton).getVisibility() == View.VISIBLE
						&& Preferences.counter() % 5 == 4
						&& (Preferences.getInt(Preferences.rateCount) >= 4 && Preferences.getInt(Preferences.rated) <= 0
						|| Preferences.getInt(Preferences.paid) <= 0
				)
				) {
					RateHelper.showRateDialog(RootScanActivity.this);
				}
			}
		});

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (recoveredDir == null) {
					return;
				}
				File[] files = recoveredDir.listFiles();
				if (files == null) {
					return;
				}
				for (File file : files) {
					try {
						String path = file.getAbsolutePath();
						int extNamePos = path.lastIndexOf('.');
						if (extNamePos > -1 && extNamePos < path.length() - 1) {
							String extName = path.substring(extNamePos + 1).toLowerCase();
							boolean isVideo = extName.equals("") || extName.equals("");
							MediaFile mediaFile;
							if (!isVideo) {
								// The thumbnail code branches on duration > 0, so giving video
								// entries a positive duration sends them to frame grabbing.
								mediaFile = new MediaFile(path, 96, 96);
							} else {
								mediaFile = new MediaFile(path, 96, 96, 12345678);
							}
							adapter.add(mediaFile);
						}
					} catch (Exception ignore) {
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();

		// Five 40 ms sleeps on the UI thread, 200 ms in all, give the filler thread time to add
		// entries before the dialog is first drawn.
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(40);
			} catch (Exception ignore) {

			}
		}
		AlertDialog theDialog = dialog.create();
		theDialog.show();
	}


	public void rateClick(View view) {
		RateHelper.showRateDialog(this);
	}

	/**
	 * Collects the checked items, checks free space and the target folder, and then takes one of
	 * the free branches, which recover at once, or the paid branch, which goes through an
	 * ad-chosen level to startPay or openOrderPage. Clicks within 1500 ms of the last accepted one
	 * are ignored, and any throwable ends the click silently.
	 */
	public void recoverClick(View view) {
		try {
			if (System.currentTimeMillis() - lastRecoverClickTime < 1500) {
				return;
			}
			lastRecoverClickTime = System.currentTimeMillis();
			SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
			this.selectedItems = new ArrayList();
			long totalSize = 0;
			boolean hasLargeFile = false;
			for (int i = 0; i < checkedPositions.size(); i++) {
				try {
					if (checkedPositions.valueAt(i)) {
						int key = checkedPositions.keyAt(i);
						// A checked position at or past the adapter's count is skipped rather than
						// read.
						if (key < photoAdapter.getCount()) {
							MediaFile mediaFile = photoAdapter.getItem(key);
							hasLargeFile |= mediaFile.isHard();
							selectedItems.add(mediaFile);
							// Each file is rounded up to whole 4096-byte blocks plus one more:
							// 10,000 bytes gives 2 + 1 = 3 blocks = 12,288, and exactly 8192 also
							// gives 3 blocks.
							int len = (mediaFile.length / 4096) + 1;
							totalSize += len * 4096;
						}
					}
				} catch (Throwable ignore) {
				}
			}
			LogUtil.logLevel1("hard " + hasLargeFile);
			if (selectedItems.size() <= 0) {
				CommonUtils.showMessage(this, R.string.selectPhoto);
				return;
			}
			File mntFile = Environment.getExternalStorageDirectory();
			if (!mntFile.exists()) {
				mntFile.mkdirs();
				mntFile.exists();
			}
			// A 2 MiB margin is added on top of the block total before it is compared with free
			// space on the external storage root.
			totalSize += 2 * 1024 * 1024;
			if (mntFile.getFreeSpace() < totalSize) {
				CommonUtils.showMessage(this, String.format(
						appContext.getString(R.string.needSpace),
						totalSize / 1024L / 1024L,
						mntFile.getAbsolutePath(),
						mntFile.getFreeSpace() / 1024L / 1024L
				), appContext.getString(R.string.storageSpace));
				return;
			}
			if (!recoveredDir.exists() && !recoveredDir.mkdirs()) {
				CommonUtils.showMessage(this, R.string.makeRestorePathError);
				return;
			}

			Calendar checkDate = Calendar.getInstance();
			checkDate.set(1016, 6, 10);
			boolean hasVideo = false;
			int itemCount = 0;
			// Every item adds one to itemCount; hasVideo is set only outside video mode, for items
			// with a positive duration.
			for (MediaFile mediaFile : selectedItems) {
				if (mediaFile.duration <= 0 || videoMode) {
					itemCount++;
				} else {
					itemCount++;
					hasVideo = true;
				}
			}

			Calendar nowTime = Calendar.getInstance();
			int year = nowTime.get(Calendar.YEAR);
			int month = nowTime.get(Calendar.MONTH);
			int day = nowTime.get(Calendar.DATE);

			boolean activePromo = (year == 2020 &&
					month == 0 &&
					day <= 22);

			// The calendar-window result is only the default; a value from remote Config overrides
			// each of the four flags.
			boolean chinaPhotoFree = Config.getBoolean("ChinaPho" + "toF" + "ree", activePromo);
			boolean chinaVideoFree = Config.getBoolean("Chi" + "naV" + "ideo" + "Free", activePromo);
			boolean interPhotoFree = Config.getBoolean("Internati" + "onal" + "Pho" + "to" + "F" + "r" + "ee", activePromo);
			boolean interVideoFree = Config.getBoolean("In" + "ter" + "nationalVideoFr" + "ee", activePromo);

			String selectionId;
			// Every free branch saves the selection into pendingFileName and falls through to the
			// recoverInBackground call at the end.
			if (scanMode == 3) {
				pendingFileName = saveSelection(selectedItems);
				selectionId = pendingFileName;
			} else if (promoActive &&
					firstLaunch &&
					!videoMode &&
					chinaPhotoFree) {

				pendingFileName = saveSelection(selectedItems);
				selectionId = pendingFileName;

			} else if (
					promoActive &&
							firstLaunch &&
							videoMode &&
							chinaVideoFree){

				pendingFileName = saveSelection(selectedItems);
				selectionId = pendingFileName;

			} else if (
					promoActive &&
							!firstLaunch &&
							!videoMode &&
							interPhotoFree){

				pendingFileName = saveSelection(selectedItems);
				selectionId = pendingFileName;

			} else if (
					promoActive &&
							!firstLaunch &&
							videoMode &&
							interVideoFree){

				pendingFileName = saveSelection(selectedItems);
				selectionId = pendingFileName;

			} else if (hasLargeFile || itemCount > 0 || downloadDir.exists()) {


				// Because an empty selection returned earlier and every item adds to itemCount,
				// this condition holds whenever the code reaches it.
				String[] labels = {
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						""
				};
				int[] counts = {};
				String[] labels2 = {
						"",
						"",
						"",
						"",
						"",
						"",
						""
				};
				int[] counts2 = {};
				String[] labels3 = !videoMode ? labels : labels2;
				int[] counts3 = !videoMode ? counts : counts2;
				// The lookup needs exactly one count threshold per label; when the lengths differ,
				// the click ends here without recovering.
				if (counts3.length != labels3.length) {
					return;
				}
				int currentLevel = 0;
				// Picks the first level whose threshold is at least the item count, or 0 if none
				// is: with thresholds 5 and 20, twelve items give level 1.
				for (int i = 0; i < counts3.length; i++) {
					if (itemCount <= counts3[i]) {
						currentLevel = i;
						break;
					}
				}
				this.priceLabel = labels3[currentLevel];
				final int count = itemCount;
				final boolean withVideo = hasVideo;
				if (firstLaunch) {

					// A level saved earlier under "chinaLevel" is reused; otherwise the ad picks
					// one and it is saved, and before any ad is ready level 4 is saved and used.
					if (Preferences.hasKey("chinaLevel")) {
						openOrderPage(Preferences.getInt("chinaLevel"), itemCount, hasVideo);
						return;
					} else if (adReady) {
						AdHelper adHelper = new AdHelper(this);
						adHelper.setWeights(new double[]{1, 2, 3, 4, 5, 6, 7});
						adHelper.showAd(videoMode ? "" : "", 4, new AdCallback() {
							@Override
							public void onResult(int recoverLevel) {
								Preferences.putInt("chinaLevel", recoverLevel);
								openOrderPage(recoverLevel, count, withVideo);
							}
						});
						return;
					} else {
						Preferences.putInt("chinaLevel", 4);
						openOrderPage(4, itemCount, hasVideo);
						return;
					}

				} else {
					// Once an ad is ready, the level comes from AdHelper weighted by getSizeTable;
					// before that, paySlot is used as the level directly.
					if (adReady) {
						AdHelper adHelper = new AdHelper(this);
						adHelper.setWeights(getSizeTable(videoMode, currentLevel));
						adHelper.showAd(priceLabel, paySlot, new AdCallback() {
							@Override
							public void onResult(int recoverLevel) {
								startPay(recoverLevel, count);
							}
						});
						return;
					} else {
						startPay(paySlot, itemCount);
						return;
					}
				}
			} else {
				selectionId = saveSelection(selectedItems);
			}
			recoverInBackground(selectionId);
		} catch (Throwable ignore) {
		}
	}

	/**
	 * The grid's adapter. getView sizes the grid and queues views that need a bitmap, and a daemon
	 * thread started in the constructor pops them, loads thumbnails and posts them to uiHandler as
	 * 337. The queue is a Stack, so the most recently queued view is loaded first.
	 */
	public class PhotoAdapter extends ArrayAdapter<MediaFile> {
		private int columnCount = -1;
		public int itemSize = 0;
		/**
		 * Stack extends Vector, so push and pop are synchronized between getView on the UI thread
		 * and the loader thread.
		 */
		private Stack<PhotoView> pendingViews = new Stack<>();
		private Context context;

		public PhotoAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
			// loads thumbnails for views queued by getView
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							while (true) {
								// The sleep is not a loop: if the stack is still empty afterwards,
								// pop throws EmptyStackException, the catch swallows it and the
								// outer loop starts over.
								if (pendingViews.size() <= 0) {
									Thread.sleep(10L);
								}
								PhotoView photoView = pendingViews.pop();
								Bitmap bitmap = loadThumb(photoView);
								if (bitmap != null) {
									Message message = new Message();
									message.what = 337;
									message.obj = new Object[]{photoView, bitmap};
									uiHandler.sendMessage(message);
								}
							}
						} catch (Throwable ignore) {
						}
					}
				}
			});
			thread.setPriority(3);
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Reads the item at the view's current position. It tries the cached thumbnail first, then
		 * decodes the image in RGB_565 sampled to itemSize, reading length bytes from offset for
		 * embedded JPEGs; videos get a frame, centre-cropped. Any failure returns null, and then
		 * no message is posted.
		 */
		public Bitmap loadThumb(PhotoView photoView) {
			Bitmap bitmap = null;
			try {
				MediaFile item = photoAdapter.getItem(photoView.position);
				bitmap = loadCachedThumb(item);
				if (bitmap == null) {
					if (item.duration <= 0) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inSampleSize = CommonUtils.sampleSize(Math.max(item.width, item.height) / 1, itemSize);
						if (item.offset < 0L) {
							bitmap = BitmapFactory.decodeFile(item.path, options);
						} else {
							FileInputStream stream = new FileInputStream(item.path);
							stream.skip(item.offset);
							byte[] data = new byte[item.length];
							stream.read(data, 0, data.length);
							stream.close();
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						}
					} else {
						bitmap = loadCachedThumb(item);
						if (bitmap == null) {
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							retriever.setDataSource(item.path);
							Bitmap frame = retriever.getFrameAtTime();
							retriever.release();
							bitmap = ThumbnailUtils.extractThumbnail(frame, itemSize, itemSize);
							frame.recycle();
						}
					}
				}
			} catch (Throwable ignore) {
			}
			return bitmap;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Runs once, on the first call after the grid has a width, because itemSize stays
				// positive afterwards.
				if (itemSize <= 0 && gridView.getWidth() > 0) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					float density = metrics.density;
					itemSize = (int) (72.0F * density);
					double width = gridView.getWidth();
					// columns of 72dp with 12dp gaps; a gap is a sixth of a column
					double columns = Math.floor((width / density + 12.0) / 84.0);
					double gapSize = width / (columns * 6.0 + columns - 1.0);
					int gap = (int) Math.floor(gapSize);
					itemSize = (int) Math.floor(6.0 * gapSize);
					columnCount = (int) columns;
					gridView.setNumColumns(columnCount);
					gridView.setColumnWidth(itemSize);
					gridView.setHorizontalSpacing(gap);
					gridView.setVerticalSpacing(gap);
				}
			} catch (Exception e) {
				// Any layout failure returns null, and the grid gets no view for this position.
				return null;
			}
			PhotoView photoView;
			MediaFile item;
			try {
				item = photoAdapter.getItem(position);
				if (convertView == null) {
					photoView = new PhotoView(context, position, item);
				} else {
					photoView = (PhotoView) convertView;
				}
			} catch (Exception e) {
				return null;
			}
			try {
				// a view made while measuring, before the grid had a width, is sized again
				if (convertView == null || photoView.getLayoutParams().width != itemSize) {
					photoView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
					photoView.setImageBitmap(null);
				} else if (photoView.position != position && (position != 0 || gridAtTop)) {
					photoView.position = position;
					photoView.media = item;
					photoView.setImageBitmap(null);
				} else {
					// A view already showing this position at the right size is returned without
					// being queued again, so its bitmap is not reloaded.
					return photoView;
				}
				pendingViews.add(photoView);
			} catch (Exception ignore) {
			}
			return photoView;
		}
	}
}
