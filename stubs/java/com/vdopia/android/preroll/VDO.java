package com.vdopia.android.preroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Vdopia preroll ad SDK, which can't be had here: a plain ad service with no
 * ads to show. Each preroll request is answered with noPreroll on a later turn of the main loop,
 * never inside the call.
 */
public class VDO {

	public interface PrerollAdEventListener {
		void noPreroll(int ErrorCode);

		void startPreroll();

		void endPreroll();
	}

	private static final int ERROR_NOT_INITIALIZED = 1;
	private static final int ERROR_NO_AD = 2;

	private static String sAppId;
	private static PrerollAdEventListener sListener;
	private static Handler sHandler;

	public static void initialize(String appId, Context ctx) {
		sAppId = appId;
	}

	public static void setListener(PrerollAdEventListener listener) {
		sListener = listener;
	}

	public static void requestPreroll(Context ctx, int seconds) {
		final int error = sAppId == null ? ERROR_NOT_INITIALIZED : ERROR_NO_AD;
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The listener in place when the answer comes gets it.
				if (sListener != null)
					sListener.noPreroll(error);
			}
		});
	}

	/**
	 * Drops any answer still pending; no preroll is ever on screen.
	 */
	public static void endPreroll() {
		getHandler().removeCallbacksAndMessages(null);
	}

	private static synchronized Handler getHandler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}
}
