/*
 * Runs an authorization request in the background and turns the reply into a dialog. submit
 * records the task as the downloader's active one, schedules the wait dialog on the UI thread and
 * queues run on a single-thread executor. run downloads the URL and parses it with SAX into a
 * response type, title and text. Then, unless cancelled, it posts mResponseHadler, which hides the
 * wait dialog and lets onResponse show an OK or Retry/Cancel alert. Button clicks either resubmit
 * the same task or cancel it.
 */
package com.norvolin.tvlibauth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.norvolin.tvlib.app.activity.TvActivity;
import com.norvolin.tvlib.utils.FileDownloadUtil;
import com.norvolin.tvlib.utils.StringUtils;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AuthXmlDownloader
{

	public static abstract class BaseDownloadTask extends DefaultHandler
	        implements Runnable, DialogInterface.OnCancelListener, DialogInterface.OnClickListener
	{
		public BaseDownloadTask(final AuthXmlDownloader downloader, final TvActivity ctx, final String url)
		{
			mDownloader = downloader;
			mContext = ctx;
			mHandler = new Handler(ctx.getMainLooper());

			mUrl = StringUtils.convertUrl(url);

			mWaitDlg = new ProgressDialog(ctx);
			mWaitDlg.setOwnerActivity(ctx);
			mWaitDlg.setIcon(android.R.drawable.ic_dialog_info);
			mWaitDlg.setTitle(R.string.please_wait);
			mWaitDlg.setMessage(ctx.getText(R.string.preparing_data_authorization));
			mWaitDlg.setOnCancelListener(this);
			mWaitDlg.setCancelable(true);
		}

		public void submit()
		{
			mDownloader.mActiveTask = this;
			mContext.runOnUiThread(mStartHadler);
			// mTask is set before the task can run, since run() reads it when the answer comes.
			final FutureTask<Void> task = new FutureTask<Void>(this, null);
			mTask = task;
			mDownloader.mExecutor.execute(task);
		}

		@Override
		public void run()
		{
			// The type starts as error and stays so when the URL is empty, when the download or
			// parse throws, or when the reply has no message element with a supported buttons
			// value.
			mResponseType = RESPONSE_ERROR;
			
			if (!TextUtils.isEmpty(mUrl))
			{
				InputStream response = null;

				try
				{
					response = FileDownloadUtil.getStream(mUrl, null,
							TvApplicationUseAuth.getInstance().getAuthParams(), null);
					Xml.parse(response, Xml.Encoding.UTF_8, this);
				}
				catch (final Throwable e)
				{
					mResponseType = RESPONSE_ERROR;
					e.printStackTrace();
				}
				finally
				{
					// Any failure while closing is ignored, so it cannot change the response type.
					try
					{
						response.close();
					}
					catch (final Throwable e)
					{
						;
					}
				}
			}

			// A cancelled task posts nothing, so no dialog appears after cancel().
			if (!mTask.isCancelled())
			{
				mContext.runOnUiThread(mResponseHadler);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			cancel();
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The Retry dialog's positive button reruns this same task; the OK dialog's neutral
			// button and the Retry dialog's negative button end it.
			switch (which)
			{
				case AlertDialog.BUTTON_POSITIVE:
					submit();
				break;
				case AlertDialog.BUTTON_NEUTRAL:
				case AlertDialog.BUTTON_NEGATIVE:
					cancel();
				break;
			}
		}

		@Override
		public void startElement(final String uri, final String localName,
								 final String qName, final Attributes attrs)
		{
			if (ELEMENT_MESSAGE.equalsIgnoreCase(localName))
			{
				// message chunk started
				String str = attrs.getValue(ATTR_BUTTONS);
				// An absent or empty buttons value and ok both give an OK dialog, and play gives
				// its own type. Any value containing the lower-case text retry, such as
				// retry,cancel, gives Retry/Cancel; matching ignores case except in that last
				// check.
				if (TextUtils.isEmpty(str))
				{
					mResponseType = RESPONSE_MESSAGE_OK;
				}
				else if (VALUE_OK.equalsIgnoreCase(str))
				{
					mResponseType = RESPONSE_MESSAGE_OK;
				}
				else if (VALUE_PLAY.equalsIgnoreCase(str))
				{
					mResponseType = RESPONSE_MESSAGE_PLAY;
				}
				else if (str.contains(VALUE_RETRY))
				{
					mResponseType = RESPONSE_MESSAGE_RETRYCANCEL;
				}
				else
				{
					// other buttons are not supported: ignore the message
					return;
				}

				// save title
				str = attrs.getValue(ATTR_TITLE);
				// A missing or empty title falls back to the app name.
				if (TextUtils.isEmpty(str))
				{
					str = mContext.getString(R.string.app_name);
				}

				mResponseTitle = str;
			}
		}

		@Override
		public void characters(final char[] ch, final int start, final int length)
		{
			mBuffer.append(ch, start, length);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName)
		{
			if (ELEMENT_MESSAGE.equalsIgnoreCase(localName))
			{
				// message chunk finished
				mResponseText = mBuffer.toString().trim().replace("\r\n", "\n");
			}

			// The buffer is cleared at every element end, so the message text holds only the
			// characters after the last nested element closed.
			mBuffer.setLength(0);
		}

		protected void cancel()
		{
			// Removing the pending post keeps the wait dialog from appearing after cancellation;
			// cancel(true) may interrupt the running download.
			mHandler.removeCallbacks(mShowWaitHadler);

			if (mTask != null)
			{
				mTask.cancel(true);
			}

			// Clears the active task only when it is still this one, so cancelling an older task
			// leaves a newer one in place.
			if (mDownloader.mActiveTask == this)
			{
				mDownloader.mActiveTask = null;
			}
		}

		/**
		 * Hook run on the UI thread right after the wait dialog is scheduled; empty here.
		 */
		protected void onStart()
		{
			;
		}

		protected void onResponse()
		{
			AlertDialog dlg;

			// PLAY is shown the same way as OK.
			switch (mResponseType)
			{
				case RESPONSE_ERROR:
					dlg = getRetryDialog();
					dlg.setIcon(android.R.drawable.ic_dialog_alert);
					dlg.setTitle(R.string.connection_error);
					dlg.setMessage(mContext.getText(R.string.retry_question));
				break;
				case RESPONSE_MESSAGE_OK:
				case RESPONSE_MESSAGE_PLAY:
					dlg = getOKDialog();
					dlg.setTitle(mResponseTitle);
					dlg.setMessage(mResponseText);
				break;
				case RESPONSE_MESSAGE_RETRYCANCEL:
					dlg = getRetryDialog();
					dlg.setTitle(mResponseTitle);
					dlg.setMessage(mResponseText);
				break;
				default:
				return;
			}

			mContext.showDialog(dlg);
		}

		protected AlertDialog createAlertDialog(final int idIcon)
		{
			// The builder is made once per task with setCancelable(false); each call still creates
			// a new dialog from it.
			if (mAlertDlgBuilder == null)
			{
				mAlertDlgBuilder = new AlertDialog.Builder(mContext)
						.setCancelable(false);
			}

			final AlertDialog dlg = mAlertDlgBuilder.create();
			dlg.setIcon(idIcon);

			return dlg;
		}
		
		protected AlertDialog createAlertDialog()
		{
			if (mAlertDlgBuilder == null)
			{
				mAlertDlgBuilder = new AlertDialog.Builder(mContext)
						.setCancelable(false);
			}

			final AlertDialog dlg = mAlertDlgBuilder.create();

			return dlg;
		}

		protected AlertDialog getOKDialog()
		{
			AlertDialog dlg;

			// The OK dialog is built once per task and reused; onResponse resets its title and
			// message each time.
			if (mDlgOK != null)
			{
				dlg = mDlgOK;
			}
			else
			{
				dlg = createAlertDialog();
				mDlgOK = dlg;

				dlg.setIcon(android.R.drawable.ic_dialog_info);
				dlg.setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getText(android.R.string.ok), this);
			}

			return dlg;
		}

		protected AlertDialog getRetryDialog()
		{
			AlertDialog dlg;

			// Cached like the OK dialog, with its Cancel and Retry buttons both routed to onClick.
			if (mDlgRetry != null)
			{
				dlg = mDlgRetry;
			}
			else
			{
				dlg = createAlertDialog();
				mDlgRetry = dlg;

				dlg.setIcon(android.R.drawable.ic_menu_help);

				dlg.setButton(AlertDialog.BUTTON_NEGATIVE,
								mContext.getText(android.R.string.cancel), this);
				dlg.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getText(R.string.retry), this);
			}

			return dlg;
		}

		protected final AuthXmlDownloader mDownloader;
		protected final TvActivity mContext;
		protected final Handler mHandler;
		protected final ProgressDialog mWaitDlg;
		/**
		 * Set by submit and read by run and cancel; null until the first submit.
		 */
		protected Future<?> mTask;
		
		protected String mUrl;
		protected int mResponseType;
		protected String mResponseText, mResponseTitle;
		protected final StringBuilder mBuffer = new StringBuilder(200);

		protected AlertDialog.Builder mAlertDlgBuilder;
		private AlertDialog mDlgRetry, mDlgOK;

		protected final Runnable mShowWaitHadler = new Runnable()
		{

			@Override
			public void run()
			{
				mContext.showDialog(mWaitDlg);
				
				final View Progress = mWaitDlg.findViewById(android.R.id.progress);
				Progress.setVisibility(View.GONE);
				Progress.setVisibility(View.VISIBLE);
			}

		};

		protected final Runnable mStartHadler = new Runnable()
		{

			@Override
			public void run()
			{
				// The wait dialog only appears if no response arrives within WAIT_DLG_DELAY, 600
				// ms.
				mHandler.postDelayed(mShowWaitHadler, WAIT_DLG_DELAY);
				onStart();
			}

		};

		protected final Runnable mResponseHadler = new Runnable()
		{

			@Override
			public void run()
			{
				// Removing the pending post first keeps a late wait dialog from opening after the
				// response.
				mHandler.removeCallbacks(mShowWaitHadler);
				mContext.dismissDialog(mWaitDlg);

				onResponse();
			}

		};

		protected static final String ELEMENT_MESSAGE = "message";

		protected static final String ATTR_BUTTONS = "buttons";
		protected static final String ATTR_TITLE = "title";

		protected static final String VALUE_PLAY = "play";
		protected static final String VALUE_OK = "ok";
		protected static final String VALUE_RETRY = "retry";

		protected static final int RESPONSE_ERROR = 0;
		protected static final int RESPONSE_MESSAGE_OK = 1;
		protected static final int RESPONSE_MESSAGE_PLAY = 2;
		protected static final int RESPONSE_MESSAGE_RETRYCANCEL = 3;

		protected static final int WAIT_DLG_DELAY = 600;

	}

	public BaseDownloadTask getActiveTask()
	{
		return mActiveTask;
	}

	/**
	 * The most recently submitted task, cleared by cancel() and read through getActiveTask.
	 */
	protected BaseDownloadTask mActiveTask;
	/**
	 * One worker thread, so a resubmitted or new task waits for the current one to finish.
	 */
	protected final ExecutorService mExecutor =  Executors.newSingleThreadExecutor();

}
