/*
 * Invitation-sharing screen. On every resume it rereads the chosen share type and fetches share
 * text with the user's uid appended. That text fills the titles and edit box, drives the share
 * button, and supplies the URL for a 256×256 QR code. Each resume also refreshes the earnings
 * total. A second button renders the pic_shoutu view to a bitmap, saves it to the media store and
 * sends it through a chooser aimed at a fixed external component.
 */
package com.pelsaro.and.vote.activity.index;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.pelsaro.and.vote.BaseActivity;
import com.pelsaro.and.vote.R;
import com.pelsaro.and.vote.activity.common.ChooseShareType;
import com.pelsaro.and.vote.thread.HttpGet;
import com.pelsaro.and.vote.util.Alert;
import com.pelsaro.and.vote.util.AppUtil;
import com.pelsaro.and.vote.util.ClickTextView;
import com.pelsaro.and.vote.util.LoginInfo;
import com.pelsaro.and.vote.util.ResultCodeUtil;
import com.pelsaro.and.vote.util.SPUtil;
import com.pelsaro.and.vote.util.WeixinUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Student extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.i_student);
		// Opening ChooseShareType and coming back triggers onResume, which rereads the share type
		// the user picked.
		new ClickTextView(findViewById(R.id.choose_share_type)) {
			@Override
			public void doClick(View v) {
				Intent intent = new Intent(getActivity(), ChooseShareType.class);
				startActivity(intent);
			}
		};
		// The second button is registered so that its clicks reach the onClick override below,
		// which acts on this id.
		addClickListener(R.id.i_student_btn_bind_2);
	}

	/**
	 * Assigned in the share-text callback and read later by the share button's listener and by the
	 * QR step.
	 */
	private String share_text;
	
	@Override
	public void onResume() {
		super.onResume();
		// shareType is inherited. It is reloaded on each resume so a new choice takes effect
		// without recreating the activity.
		shareType = SPUtil.getShareType(getActivity());
		new HttpGet("https://service.example/v4/version/share_text") {
			@Override
			protected void after(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (ResultCodeUtil.is100000(json)) {
						JSONObject data = json.getJSONObject("data");
						share_text = data.getString("share_text");
						// The user's uid is appended to the server text, so every copied or shared
						// message carries it.
						share_text += LoginInfo.getUid(getActivity());
						String share_title1 = data.getString("share_title1");
						String share_title2 = data.getString("share_title2");
						
						setText(R.id.share_title1, share_title1);
						setText(R.id.share_title2, share_title2);
						EditText et = (EditText)findViewById(R.id.editText2);
						et.setText(share_text);
						
						// The listener is attached only after the share text arrives, so until
						// then this code leaves the button without a handler.
						findViewById(R.id.i_student_btn_bind).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// With type "2", the text is copied, shown in a dialog, and the
								// dialog's confirm action opens WeixinUtil.openWeixin. Any other
								// type hands the text straight to WeixinUtil.share.
								if ("2".equals(shareType)) {
									AppUtil.copy(getActivity(), share_text);
									Alert.alert(getActivity(), share_text, new Runnable() {
										@Override
										public void run() {
											WeixinUtil.openWeixin(getActivity());
										}
									}, new Alert.Style().setTitle("复制成功").setYesTips("去微信粘贴"));
								} else {
									WeixinUtil.share(getActivity(), share_text);
								}
							}
						});
						
						// The QR encodes everything from the first "http" onward. If the text has
						// no "http", indexOf gives -1, substring throws, and the catch leaves the
						// QR image unset.
						String shoutu_url = share_text.substring(share_text.indexOf("http"));
						Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
						// Low error correction and a one-module margin keep the code sparse at 256
						// pixels.
						hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
						hints.put(EncodeHintType.MARGIN, 1);
						Bitmap bitmap = createQRCode(shoutu_url, hints, 256, 256);
						ImageView iv = (ImageView)findViewById(R.id.qr1);
						iv.setImageBitmap(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.go(100);
		// The earnings request is started alongside the share-text request. Neither waits for the
		// other.
		loadTotalMoney();
	}

	private void loadTotalMoney() {
		new HttpGet(LoginInfo.getUrl(getActivity(), "https://service.example/v4/user/get_user", null)) {
			@Override
			protected void after(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (ResultCodeUtil.is100000(json)) {
						JSONObject data = json.getJSONObject("data");
						JSONObject user_info = data.getJSONObject("user_info");
						JSONObject account = user_info.getJSONObject("account");
						double money = account.getDouble("money");
						double withdrawal = account.getDouble("withdrawal");
						TextView tv = (TextView)findViewById(R.id.total_money);
						// The total is money plus withdrawal, so 12.5 and 7.5 are shown through
						// AppUtil.simplifyNumber(20.0).
						tv.setText("我在投投赚了：￥"+AppUtil.simplifyNumber(money+withdrawal));
					} else if (ResultCodeUtil.is200002(json)) {
						LoginInfo.loginExpired(getActivity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.go(100);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.i_student_btn_bind_2) {
			Bitmap bitmap = captureView(findViewById(R.id.pic_shoutu));
			// insertImage stores the bitmap in the shared image collection and returns its content
			// URI as a string, which is parsed for EXTRA_STREAM.
			String imgUrl = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap,null,null);
			Uri uri = Uri.parse(imgUrl);
			Intent intent = new Intent(Intent.ACTION_SEND);
			ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
			intent.setComponent(comp);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, "分享到微信"));
		}
	}
	
	private static String ENCODING = "UTF-8";
    /**
     * The bitmap uses the view's current laid-out size. A view with zero width or height makes
     * Bitmap.createBitmap throw.
     */
    public static Bitmap captureView(View view) {
		int w = view.getWidth();
		int h = view.getHeight();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		view.draw(canvas);
        return bm;
    }
	/**
	 * ZXing fills a BitMatrix where set modules become opaque black and the rest opaque white.
	 * Pixels are stored row-major at y*width+x, so for 256×256 there are 65536 entries and (x=3,
	 * y=2) lands at index 515.
	 */
	public static Bitmap createQRCode(String qrCodeData, Map<EncodeHintType,Object> hintMap,
			int height, int width) throws WriterException, IOException {
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix matrix = writer.encode(new String(qrCodeData.getBytes(ENCODING), ENCODING),
				BarcodeFormat.QR_CODE, height, width, hintMap);
		final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
		int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = BLACK;
                } else {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
