/*
 * Builds the app's modal dialogs from R.layout.alert. The alert and confirm overloads all funnel
 * into go, which shows one or two buttons. loading shows a single-line message whose counter a
 * Timer refreshes and which closes itself. getWidth gives each dialog's message at least the
 * window width, and Style carries an optional title and button labels.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pelsaro.and.vote.R;

import java.util.Timer;
import java.util.TimerTask;

public class Alert {
	
	/**
	 * Unlike the others, this uses a plain AlertDialog with no buttons and the builder's default
	 * cancelable setting, so back or an outside touch closes it.
	 */
	public static void alert2(Activity a, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setMessage(msg);
        builder.show();
	}
	
	public static void alert(Activity a, String msg) {
		alert(a, msg, null);
	}

	public static void alert(Activity a, String msg, Runnable runYes) {
		go(1, a, msg, runYes, null, null);
	}

	public static void alert(Activity a, String msg, Runnable runYes, Style alertStyle) {
		go(1, a, msg, runYes, null, alertStyle);
	}

	public static void confirm(Activity a, String msg, Runnable runYes) {
		confirm(a, msg, runYes, null);
	}

	public static void confirm(Activity a, String msg, Runnable runYes, Runnable runNo) {
		go(2, a, msg, runYes, runNo, null);
	}

	public static void confirm(Activity a, String msg, Runnable runYes, Runnable runNo,
			Style alertStyle) {
		go(2, a, msg, runYes, runNo, alertStyle);
	}

	/**
	 * btns 1 shows only the yes button, and 2 adds the no button and its separator. The dialog is
	 * not cancelable, so a button press is the only way to close it. Each button dismisses the
	 * dialog before running its callback, which may be null.
	 */
	private static void go(int btns, Activity a, String msg, final Runnable runYes, final Runnable runNo,
			Style alertStyle) {
		final Dialog dialog = new Dialog(a);
		dialog.setContentView(R.layout.alert);
		dialog.setCancelable(false);
		if (alertStyle != null && alertStyle.title != null) {
			TextView tv_title = (TextView) dialog.findViewById(R.id.title);
			tv_title.setText(alertStyle.title);
			tv_title.setVisibility(View.VISIBLE);
		}
		TextView tv = (TextView) dialog.findViewById(R.id.msg);
		tv.setMinimumWidth(getWidth(a));
		tv.setText(msg);
		dialog.findViewById(R.id.seperate_msg).setVisibility(View.VISIBLE);
		TextView yes = (TextView) dialog.findViewById(R.id.yes);
		yes.setVisibility(View.VISIBLE);
		// With no Style the default label is used; with a Style, its getter supplies the same
		// default when no label was set.
		yes.setText(alertStyle == null ? "确定" : alertStyle.getYesTips());
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (runYes != null)
					runYes.run();
			}
		});
		if (btns == 2) {
			dialog.findViewById(R.id.seperate_yes_no).setVisibility(View.VISIBLE);
			TextView no = (TextView) dialog.findViewById(R.id.no);
			no.setVisibility(View.VISIBLE);
			no.setText(alertStyle == null ? "取消" : alertStyle.getNoTips());
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (runNo != null)
						runNo.run();
				}
			});
		}
		dialog.show();
	}

	public static Dialog loading(Activity a, String msg) {
		return loading(a, msg, null);
	}

	/**
	 * A given timerTask replaces the default counter task on the same 200 ms schedule, and the
	 * 100-tick auto-close then no longer applies. In that case the caller must dismiss the
	 * returned dialog itself.
	 */
	public static Dialog loading(final Activity a, final String msg, TimerTask timerTask) {
		final Timer t = new Timer();
		// The handler is created on the calling thread, so loading must be called on a thread with
		// a Looper; the timer thread posts text updates through it.
		final Handler handler = new Handler();
		// dismiss is overridden to cancel the Timer, so closing the dialog by any path stops
		// further ticks.
		final Dialog dialog = new Dialog(a) {
			@Override
			public void dismiss() {
				super.dismiss();
				t.cancel();
			}
		};
		dialog.setContentView(R.layout.alert);
		dialog.setCancelable(false);
		final TextView tv = (TextView) dialog.findViewById(R.id.msg);
		tv.setMinimumWidth(getWidth(a));
		tv.setGravity(Gravity.START);
		tv.setEllipsize(TextUtils.TruncateAt.END_SMALL);
		tv.setSingleLine(true);
		tv.setText(msg);
		t.schedule(timerTask == null ? new TimerTask() {
            // dots grows by one per tick and resets when the single line is ellipsized, so the
            // trailing dots restart once they no longer fit.
            private int dots;
            private int ticks;

            @Override
            public void run() {
                dots++;
                // Ticks 0 to 99 update the text; the 101st run, about 20 seconds after showing,
                // dismisses the dialog.
                if (ticks++ < 100) {
                    Layout layout = tv.getLayout();
                    if (layout!=null && layout.getEllipsisCount(0) > 0) {
						dots=0;
					}
                    // ticks = 7 gives 7*200/1000 = 1 second, using integer
                    // division.
                    final StringBuilder sb = new StringBuilder(msg + "（" + (ticks * 200 / 1000) + "）");
                    for (int i = 0; i < dots; i++) {
                        sb.append(".");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tv.setText(sb);
                        }
                    });
                } else {
                    dialog.dismiss();
                }
            }
        } : timerTask, 200, 200);
		dialog.show();
		return dialog;
	}

	public static int getWidth(Activity a) {
		int width = a.getWindow().getDecorView().getWidth();
		// The width is 0 before the decor view has been laid out, and in that case the fixed
		// fallback is used.
		if (width == 0) {
			width = 1080;
		}
		return width;
	}

	/**
	 * A fluent holder of an optional title and button labels: each setter returns this for
	 * chaining, and the getters fall back to the defaults for null labels.
	 */
	public static class Style {
		private String title;
		private String yesTips;
		private String noTips;

		public Style setTitle(String title) {
			this.title = title;
			return this;
		}

		public Style setYesTips(String yesTips) {
			this.yesTips = yesTips;
			return this;
		}

		public Style setNoTips(String noTips) {
			this.noTips = noTips;
			return this;
		}

		public String getYesTips() {
			return yesTips == null ? "确定" : yesTips;
		}

		public String getNoTips() {
			return noTips == null ? "取消" : noTips;
		}
	}

}
