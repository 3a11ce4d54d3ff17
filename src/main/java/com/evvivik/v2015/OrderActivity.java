/*
 * Builds a price quote for recovering recoverCount files and starts payment through Alipay or
 * WeChat Pay. onCreate picks a price table (a fixed two-tier pack when the hasOp extra is set,
 * otherwise a five-tier table from Config scaled by RootScanActivity.recoverLevel), splits the
 * count across tiers and stores the total in totalFee, which both pay paths read. Each pay path
 * records the click in Preferences, stores a new order number on RootScanActivity, does its SDK or
 * network work off the UI thread, reports results as a local broadcast on
 * RootScanActivity.payBroadcastAction and finishes the activity.
 */
package com.evvivik.v2015;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.evvivik.video.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.logging.Config;
import app.logging.LogUtil;
import app.logging.Preferences;
import app.logging.RateHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderActivity extends Activity {

	int recoverCount;
	/**
	 * Order total in hundredths of the displayed amount (2100 shows as 21.0); set in onCreate and
	 * read by payAlipay and payWeixin.
	 */
	int totalFee;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		
		// hasOp selects the two-tier pack: one price for the first item, a second price for every
		// further item, and a cap of maxPrice2k on the total.
		boolean has9_9Pack = getIntent().getBooleanExtra("hasOp", false);
		
		int price[] = null;
		
		int[] defaultPrice;
		int maxPrice2k;
		if (RootScanActivity.videoMode) {
			// Five entries, one per tier of quantityRange below, all in hundredths.
			defaultPrice = new int[] {2100, 680, 350, 210, 80};
			maxPrice2k = 69800;
			((TextView)findViewById(R.id.textView)).setText("视频恢复服务订单");
			if (has9_9Pack) {
				price = new int[] {1900, 1000};
				((TextView)findViewById(R.id.rt1)).setText("恢复1个视频");
				((TextView)findViewById(R.id.rt2)).setText("恢复1个以上视频");
			} else {
				// Config may replace the defaults; the tier loop and the labels read five entries,
				// so a replacement needs at least that many.
				price = Config.getIntArray("VideoCn", defaultPrice);
				((TextView)findViewById(R.id.rt1)).setText("恢复1个视频");
				((TextView)findViewById(R.id.rt2)).setText("恢复2-11个视频");
				((TextView)findViewById(R.id.rt12)).setText("恢复12-111个视频");
				((TextView)findViewById(R.id.rt112)).setText("恢复112-1111个视频");
				((TextView)findViewById(R.id.rtmax)).setText("恢复1112个以上视频");
			}
		} else {
			defaultPrice = new int[] {1100, 210, 110, 60, 20};
			maxPrice2k = 79800;
			if (has9_9Pack) {
				price = new int[] {1900, 500};
				((TextView)findViewById(R.id.rt1)).setText("恢复1张照片");
				((TextView)findViewById(R.id.rt2)).setText("恢复1张以上照片");
			} else {
				price = Config.getIntArray("PhotoCn", defaultPrice);
			}
		}
		
		if (has9_9Pack) {
			((TextView)findViewById(R.id.rp1)).setText(String.format("%.1f", price[0]/100f));
			((TextView)findViewById(R.id.rp2)).setText(String.format("%.1f", price[1]/100f));
			findViewById(R.id.rt12).setVisibility(View.GONE);
			findViewById(R.id.rt112).setVisibility(View.GONE);
			findViewById(R.id.rtmax).setVisibility(View.GONE);
			findViewById(R.id.rp12).setVisibility(View.GONE);
			findViewById(R.id.rp112).setVisibility(View.GONE);
			findViewById(R.id.rpmax).setVisibility(View.GONE);
			findViewById(R.id.quantity100).setVisibility(View.GONE);
			findViewById(R.id.quantity1000).setVisibility(View.GONE);
			findViewById(R.id.quantity2000).setVisibility(View.GONE);
			findViewById(R.id.sum100).setVisibility(View.GONE);
			findViewById(R.id.sum1000).setVisibility(View.GONE);
			findViewById(R.id.sum2000).setVisibility(View.GONE);
			((TextView)findViewById(R.id.sumTop)).setText("*总计" + ((maxPrice2k)/100) + "元封顶");
			findViewById(R.id.sumTop).setVisibility(View.VISIBLE);
		} else {
			// Tier prices are scaled before display and totalling, e.g. recoverLevel 2 turns 680
			// into 1360; pack prices are never scaled.
			for (int i = 0; i < price.length; i++) {
				price[i] *= RootScanActivity.recoverLevel;
			}
			((TextView)findViewById(R.id.rp1)).setText(String.format("%.1f", price[0]/100f));
			((TextView)findViewById(R.id.rp2)).setText(String.format("%.1f", price[1]/100f));
			((TextView)findViewById(R.id.rp12)).setText(String.format("%.1f", price[2]/100f));
			((TextView)findViewById(R.id.rp112)).setText(String.format("%.1f", price[3]/100f));
			((TextView)findViewById(R.id.rpmax)).setText(String.format("%.1f", price[4]/100f));
		}
		
		recoverCount = getIntent().getIntExtra("recoverCount", 1);
		
		// Tier capacities in order: the first tier takes 1 item, the next up to 10, then 100, then
		// 1000, and the last the rest; the pack has 1 item and then everything else.
		int quantityRange[] = null;
		if (has9_9Pack) {
			quantityRange = new int[] {1, Integer.MAX_VALUE};
		} else {
			quantityRange = new int[] {1, 10, 100, 1000, Integer.MAX_VALUE};
		}
		int quantityView[] = new int[] {R.id.quantity1, R.id.quantity10, 
				R.id.quantity100, R.id.quantity1000, R.id.quantity2000};
		int sumView[] = new int[] {R.id.sum1, R.id.sum10, 
				R.id.sum100, R.id.sum1000, R.id.sum2000};

		int buyCount = recoverCount;
		totalFee = 0;
		// Fills tiers in order until the count is used up. Example with default video prices at
		// level 1 and 15 files: tier 0 takes 1 at 2100, tier 1 takes 10 at 680 (6800), tier 2
		// takes the remaining 4 at 350 (1400), total 10300 shown as 103.0. A count of 0 or less
		// skips the loop and leaves totalFee at 0.
		for (int i = 0; i < quantityRange.length && buyCount > 0; i++) { 
			int quantity = (buyCount > quantityRange[i]) ? quantityRange[i] : buyCount;
			int fee = price[i] * quantity;
			totalFee += fee;
			buyCount -= quantity;
			
			((TextView)findViewById(quantityView[i])).setText(String.valueOf(quantity));
			((TextView)findViewById(sumView[i])).setText(String.format("%.1f", fee/100d));
		}
		
		if (has9_9Pack) {
			// Only the pack is capped: 200 photos cost 1900 + 199 × 500 = 101400, which drops to
			// 79800, while 50 photos cost 26400 and stay uncapped.
			totalFee = Math.min(totalFee, maxPrice2k);
		}
		
		((TextView)findViewById(R.id.amount)).setText(String.valueOf(recoverCount));
		((TextView)findViewById(R.id.amountPrice)).setText(String.format("%.1f", totalFee/100d));
		
		// Both pay options are shown unless Config turns them off.
		if (!Config.getBoolean("Alipay", true)) {
			findViewById(R.id.linearLayoutAlipay).setVisibility(View.GONE);
		}
		if (!Config.getBoolean("WeiXin", true)) {
			findViewById(R.id.linearLayoutWeixin).setVisibility(View.GONE);
		}
	}
	
	private void handlePermissionResult(int requestCode) {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
											String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // The handler gets the negated request code when the result is empty or any permission is
	    // denied, and the code itself only when every permission is granted.
	    if (grantResults == null || grantResults.length == 0) {
	        handlePermissionResult(-requestCode);
	        return;
	    }
		for (int which : grantResults) {
	    	if (which != PackageManager.PERMISSION_GRANTED) {
	            handlePermissionResult(-requestCode);
	            return;
	    	}
		}
		handlePermissionResult(requestCode);
	}
	
	public void orderExit(View v) {
		finish();
	}
	
	public OrderActivity() {
		// A Handler built with no arguments binds to the constructing thread's looper; it handles
		// only message 451, wrapping the map in msg.obj in a PayResult and toasting success when
		// the status equals "9000", failure otherwise.
		new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 451: { 
					PayResult payResult = new PayResult((Map<String, String>)msg.obj);
					payResult.parse();
					String resultStatus = payResult.getResultStatus();
					
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
						// Android 7.0/7.1 上不提示
					} else {
						if (TextUtils.equals(resultStatus, "9000")) {
							Toast.makeText(OrderActivity.this, 
									"支付成功", Toast.LENGTH_SHORT).show(); 
						} else {
							Toast.makeText(OrderActivity.this, 
									"支付失败", Toast.LENGTH_SHORT).show();
						}
					}
				  } break;
				  
				}
			} 
		};
	}

	public void alipayClick(View v) {
		payAlipay();
	}
	
	private void payAlipay() {
		// Set before any order work, so the flag is recorded even if building the order fails.
		Preferences.putBoolean("clickedPayButton", true);
		
		// Replaces any earlier tag on RootScanActivity; the Alipay path asks generateOrderNo for
		// kind 0, the WeChat path for kind 1.
		RootScanActivity.payOrderTag = CommonUtils.generateOrderNo(0);
		
		// The amount goes as a decimal string, e.g. totalFee 10300 gives "103.0".
		Map<String, String> orderparamDic = PayOrderBuilder.buildParams(RootScanActivity.payOrderTag, 
				String.valueOf((double)totalFee/100d));
        // The final order string is the parameter string, then "&", then the signature.
        final String orderInfo = PayOrderBuilder.buildOrderString(orderparamDic) + "&" + PayOrderBuilder.buildSign(orderparamDic);
        // payV2 blocks until the payment flow ends, so it runs on its own thread rather than the
        // UI thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(OrderActivity.this);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // A null result sends no broadcast, but the activity still finishes below.
                if (result != null)
                {
	                PayResult pr = new PayResult(result);
					Intent intent = new Intent();
					intent.setAction(RootScanActivity.payBroadcastAction);
					intent.putExtra("Alipay_resultStatus", pr.getResultStatus());
					LocalBroadcastManager.getInstance(OrderActivity.this).sendBroadcast(intent);
                }
                // finish is posted to the UI thread because this runnable runs on the payment
                // thread.
                OrderActivity.this.runOnUiThread(new Runnable() {
                	public void run() {
                		finish();
	        		}
	        	});
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
	}
	
	public void wxClick(View v) {
		payWeixin();
	}

	private void payWeixin() {
		Preferences.putBoolean("clickedPayButton", true);
		
		try {
		
			// checkSignature is false, and the client registers under the same mode-dependent app
			// id used in the order.
			IWXAPI api = WXAPIFactory.createWXAPI(this, (RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO", false);
			if (api == null)
				return;
			
			api.registerApp((RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO");
			
			// LinkedHashMap keeps insertion order, so the XML lists fields in put order; sign is
			// computed before it is added, so it is taken over every other field.
			Map<String, String> p = new LinkedHashMap<String, String>();
			  
			p.put("appid", (RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO");
			p.put("body", (RootScanActivity.videoMode)? "视频恢复服务费":"照片恢复服务费");
			p.put("mch_id", (RootScanActivity.videoMode)?"YOUR_WX_MCH_ID_VIDEO":"YOUR_WX_MCH_ID_PHOTO");
			p.put("nonce_str", CommonUtils.randomNonce());
			p.put("notify_url", (RootScanActivity.videoMode)?"http://www.notify.example/index_fr.html":"http://www.notify.example/index_es.html");
			
			// The order id is stored statically and also copied into a final local, so the
			// background poll keeps querying this order even if a later payment overwrites
			// RootScanActivity.payOrderId.
			RootScanActivity.payOrderId = CommonUtils.generateOrderNo(1);
			final String orderId = RootScanActivity.payOrderId;
			p.put("out_trade_no", RootScanActivity.payOrderId);
			
			p.put("spbill_create_ip", "127.0.0.1");
			// Sent as the integer in hundredths, e.g. 10300, unlike the decimal string the Alipay
			// path sends.
			p.put("total_fee", String.valueOf(totalFee));
			p.put("trade_type", "APP");
				
			String sign = CommonUtils.signParams(p);
			  
			p.put("sign", sign);
			  
			StringBuilder sb = new StringBuilder();
			  
			sb.append("<xml>");
			for (Map.Entry<String, String> ent : p.entrySet()) {
				sb.append("<" + ent.getKey() + ">");
				sb.append(ent.getValue());
				sb.append("</" + ent.getKey() + ">");
			}
			sb.append("</xml>");
			
			final String xml = new String(sb.toString().getBytes(), "ISO8859-1");
			
			// All network work runs on RateHelper.executor; any exception outside the poll is
			// logged under "pay" with a wxi_ prefix, and the client request may then never be
			// sent.
			RateHelper.executor.execute(new Runnable() {
				public void run() {
					try {
						
						String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
						// The unifiedorder reply is parsed into a map whose prepay_id feeds the
						// client request below.
						byte[] b = CommonUtils.httpPost(url, xml);
						String res = new String(b);
						Map<String, String> r = CommonUtils.parseXml(res); 
						
						PayReq req = new PayReq();
		    			req.appId			= (RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO";
		    			req.partnerId		= (RootScanActivity.videoMode)?"YOUR_WX_MCH_ID_VIDEO":"YOUR_WX_MCH_ID_PHOTO";
		                req.prepayId		= r.get("prepay_id");
		                req.packageValue	= "Sign=WXPay";
		                // A fresh nonce and a timestamp in seconds are signed with the other
		                // client fields under the key names the client request uses, which differ
		                // from the server names above, e.g. noncestr instead of nonce_str and
		                // partnerid instead of mch_id.
		                req.nonceStr		= CommonUtils.randomNonce();
		                req.timeStamp		= String.valueOf(System.currentTimeMillis() / 1000l);
		                
		    			Map<String, String> signParams = new LinkedHashMap<String, String>();
		    			  
		    			signParams.put("appid", req.appId);
		    			signParams.put("noncestr", req.nonceStr);
		    			signParams.put("package", req.packageValue);
		    			signParams.put("partnerid", req.partnerId);
		    			signParams.put("prepayid", req.prepayId);
		    			signParams.put("timestamp", req.timeStamp);
						
		    			req.sign = CommonUtils.signParams(signParams);
		                 
		                // Hands the signed request to WeChat; the activity closes right after
		                // while this thread goes on to poll the order state.
		                api.sendReq(req);
		
		                OrderActivity.this.runOnUiThread(new Runnable() {
		                	public void run() {
		                		finish();
			        		}
			        	});
		                
		    			// The query identifies the order only by out_trade_no, using the id
		    			// captured before the request was sent.
		    			Map<String, String> queryParams = new LinkedHashMap<String, String>();
		    			  
		    			queryParams.put("appid", (RootScanActivity.videoMode)?"YOUR_WX_APP_ID_VIDEO":"YOUR_WX_APP_ID_PHOTO");
		    			queryParams.put("mch_id", (RootScanActivity.videoMode)?"YOUR_WX_MCH_ID_VIDEO":"YOUR_WX_MCH_ID_PHOTO");
		    			queryParams.put("nonce_str", CommonUtils.randomNonce());
		    			queryParams.put("out_trade_no", orderId);
		    			
		    			String querySign = CommonUtils.signParams(queryParams);
		    			  
		    			queryParams.put("sign", querySign);
		    			
		    			StringBuilder querySb = new StringBuilder();
		    			  
		    			querySb.append("<xml>");
		    			for (Map.Entry<String, String> ent : queryParams.entrySet()) {
		    				querySb.append("<" + ent.getKey() + ">");
		    				querySb.append(ent.getValue());
		    				querySb.append("</" + ent.getKey() + ">");
		    			}
		    			querySb.append("</xml>");
						
		    			final String payQueryString = new String(querySb.toString().getBytes(), "ISO8859-1");
		    			
		    			url = String.format("https://api.mch.weixin.qq.com/pay/orderquery");
		    			
		    			// 轮询订单状态，最多120次，每次间隔4秒
		    			for (int i = 0; i < 120 && !Preferences.getBoolean("r4" + orderId); i++) {
							// Polling also ends as soon as Preferences holds true under "r4" plus
							// the order id. An error in a round is swallowed and also skips that
							// round's 4-second sleep, so failing rounds follow each other without
							// waiting.
							try { 
			                	b = CommonUtils.httpPost(url, payQueryString);
			                	res = new String(b);
			                	r = CommonUtils.parseXml(res);
			                	String o[] = new String[1];
			                	// On trade_state SUCCESS a broadcast with WX_errCode 0 goes out
			                	// from the UI thread, using RateHelper.activity as the context
			                	// since this activity has already finished. The loop keeps going
			                	// after success, so the broadcast repeats every round until the r4
			                	// key is set or the rounds run out.
			                	if ((o[0] = r.get("trade_state")) != null &&
			                			o[0].equalsIgnoreCase("SUCCESS"))
				                {
				                	OrderActivity.this.runOnUiThread(new Runnable() {
				        		        public void run() {
				        		            Intent intent = new Intent();
				        		            intent.setAction(RootScanActivity.payBroadcastAction);
				        		            intent.putExtra("WX_errCode", 0);
				        		            LocalBroadcastManager.getInstance(RateHelper.activity).sendBroadcast(intent);
				        		        }
				        		    });
				                }
			                	Thread.sleep(4000);
				    		} catch (Throwable e) {
				    		}
		    			}
					} catch (Exception e) {
						LogUtil.logError("pay", "wxi_" + e.getMessage());
					}
				}
			});                   
		
		} catch (Exception e) {
			// Only failures before the background task starts reach this message, shown with code
			// 9.
			CommonUtils.showMessage(OrderActivity.this, "支付错误9：" + e.getMessage());
		}
	}
}
