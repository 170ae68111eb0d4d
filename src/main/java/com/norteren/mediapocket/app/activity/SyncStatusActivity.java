/*
 * Shows the state of the current upload (title, transferred size, status label, progress and
 * thumbnail) and the overall total, success and failed counts. onCreate binds the views and
 * fetches the four shared singletons. onResume fills the screen from their current values. Later
 * changes arrive through update, which reads the new values and hands the view changes to
 * runOnUiThread as runnables.
 */
package com.norteren.mediapocket.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norteren.mediapocket.app.R;
import com.norteren.mediapocket.app.state.TransferInfo;
import com.norteren.mediapocket.app.state.UploadCounter;
import com.norteren.mediapocket.app.state.UploadFinishWatcher;
import com.norteren.mediapocket.app.state.UploadProgress;
import com.norteren.mediapocket.app.utils.AppUtils;
import com.norteren.mediapocket.app.utils.DebugLogger;
import com.norteren.mediapocket.app.utils.MediaFileUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the current transfer and the overall upload counts. It observes four shared singletons
 * until it is destroyed and repaints from their callbacks.
 */
public class SyncStatusActivity extends Activity implements Observer {
	private String tag = getClass().getSimpleName();
	private BroadcastReceiver receiver = new UploadStatusReceiver(this);
	public ProgressBar progressBar;
	private TextView fileNameView;
	private TextView progressText;
	private TextView statusView;
	private TextView fileCountView;
	private TextView successCountView;
	private TextView failedCountView;
	private TextView notStartedView;
	UploadCounter syncCounters;
	UploadFinishWatcher fileSyncTracker;
	private ImageView thumbnailView;
	private TransferInfo transferProgress;
	private UploadProgress transferRegistry;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void forceLayoutDirection() {
		// let the layout direction follow the current locale
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.getWindow().getDecorView()
					.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
	}

	/**
	 * Maps a status code to its label: 0 failed, 1 in progress, 2 uploaded; any other value gives
	 * an empty string. onResume feeds it TransferInfo.getPosition(), so a position of 1 shows the
	 * in-progress text.
	 */
	public String statusLabel(int status) {
		String label = "";
		switch (status) {
		case 0:
			label = getString(R.string.fialed_txt);
			break;
		case 1:
			label = getString(R.string.in_progress_txt);
			break;
		case 2:
			label = getString(R.string.successfully_up_txt);
			break;
		default:
			break;
		}
		return label;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Integer.parseInt(DebugLogger.getPreference(
				"Theme", "2131623948", this
						.getApplicationContext()));

		// The theme is set before super.onCreate and setContentView, so the views inflated below
		// pick it up.
		this.setTheme(R.style.Theme_Sherlock_Light);

		this.forceLayoutDirection();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_status);

		progressBar = getFileProgressBar();

		fileNameView = getFileNameText();

		progressText = getProgressText();
		statusView = getStatusText();
		fileCountView = getFileCountText();
		successCountView = getSuccessCountText();
		failedCountView = getFailedCountText();
		syncCounters = UploadCounter.getInstance(getApplicationContext());
		fileSyncTracker = UploadFinishWatcher.getInstance(getApplicationContext());
		transferProgress = TransferInfo.getInstance();
		transferRegistry = UploadProgress.getInstance();
		notStartedView = getNotStartedText();
		// Observers are added only after the views above are bound, since any callback repaints
		// them. The thumbnail view is assigned later, but every use goes through getThumbnailView,
		// which looks it up lazily.
		syncCounters.addObserver(this);
		fileSyncTracker.addObserver(this);
		transferProgress.addObserver(this);
		transferRegistry.addObserver(this);
		thumbnailView = getThumbnailView();

	}

	/**
	 * Looks the view up once and sizes it to 99% of the display width and half its height. For a
	 * 1080x1920 display, 1080*99/100 gives 1069 and 1920/2 gives 960, both with integer division.
	 */
	final ImageView getThumbnailView() {
		if (thumbnailView == null) {
			thumbnailView = (ImageView) findViewById(R.id.imageView2);
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int displaywidth = display.getWidth() * 99 / 100;
			@SuppressWarnings("deprecation")
			int displayheight = display.getHeight() / 2;
			LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
					displaywidth, displayheight);
			thumbnailView.setLayoutParams(imageParam);

		}
		return thumbnailView;
	}

	void showThumbnail(String fileid) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Thumbnails are looked up as "<fileid>_thumbnail.jpg" in the app directory. When none is
		// there, the audio icon is shown instead, also on the UI thread.
		String thumbnailPath = MediaFileUtils.getAppDirectory().getPath()
				+ File.separator + fileid + "_thumbnail.jpg";

		File imgFile = new File(thumbnailPath);
		// The existence check runs on the calling thread; only the decode and the view change are
		// posted to the UI thread.
		if (imgFile.exists()) {
			this.runOnUiThread(new BitmapLoadRunnable(this,imgFile,options));
		} else {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getThumbnailView()
							.setImageDrawable(
									getApplicationContext().getResources()
											.getDrawable(R.drawable.audio_icon));
				}
			});
		}
	}

	/**
	 * Unlike the cached getters further down, this one and getProgressText look the view up again
	 * on every call.
	 */
	final TextView getStatusText() {
		return (TextView) findViewById(R.id.statusTextView);
	}

	private TextView getProgressText() {
		return (TextView) findViewById(R.id.progressTextView);
	}

	public TextView getFileNameText() {
		if (fileNameView == null) {
			fileNameView = (TextView) findViewById(R.id.fileNameTextView);
		}
		return fileNameView;
	}

	@Override
	protected void onResume() {
		// The screen is filled from current state because callbacks only report later changes. The
		// float ratio is cast to int for the bar, so 42.7 becomes 42. getPosition is a status code
		// for statusLabel, and getNote names the thumbnail file.
		try {
			fileCountView.setText("" + syncCounters.getTotalCount());
			getSuccessCountText().setText(
					"" + syncCounters.getSuccessCount());
			getFailedCountText().setText(
					"" + syncCounters.getFailedCount());

			getFileNameText().setText("");
			getStatusText().setText("");

			getFileNameText().setText(transferProgress.getTitle());
			getStatusText().setText(
					getString(R.string.transfered_size_txt)
							+ " = "
							+ AppUtils.formatFileSize(
									transferProgress.getLength(),
									getApplicationContext()) + " ,"
							+ getString(R.string.status_txt) + " = "
							+ statusLabel(transferProgress.getPosition()));

			getFileProgressBar().setProgress(
					(int) transferProgress.getRatio());
			showThumbnail(transferProgress.getNote());
		} catch (Exception e) {
			fileNameView.setText("");
			getStatusText().setText("");
			getFileProgressBar().setProgress(0);
			e.printStackTrace();
		}
		// super.onResume sits after the try/catch, so it runs whether or not the repaint failed.
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The singletons outlive this screen, so it stops observing them here.
		syncCounters.deleteObserver(this);
		fileSyncTracker.deleteObserver(this);
		transferProgress.deleteObserver(this);
		transferRegistry.deleteObserver(this);
		super.onDestroy();
	}

	public ProgressBar getFileProgressBar() {
		if (progressBar == null) {
			progressBar = (ProgressBar) findViewById(R.id.fileProgressbar);
		}
		return progressBar;
	}

	public TextView getSuccessCountText() {
		if (successCountView == null) {
			successCountView = (TextView) findViewById(R.id.successCountTextView);
		}
		return successCountView;
	}

	public TextView getFailedCountText() {
		if (failedCountView == null) {
			failedCountView = (TextView) findViewById(R.id.failedCountTextView);
		}
		return failedCountView;
	}

	public TextView getFileCountText() {
		if (fileCountView == null) {
			fileCountView = (TextView) findViewById(R.id.fileCountTextView);
		}
		return fileCountView;
	}

	public TextView getNotStartedText() {
		if (notStartedView == null) {
			notStartedView = (TextView) findViewById(R.id.notStartedYet);
		}
		return notStartedView;
	}

	@Override
	public void update(Observable observable, Object data) {

		if (observable instanceof TransferInfo) {

			// The values are read once here and handed to the runnable, so the UI repaint uses
			// this snapshot rather than rereading the singleton later.
			String title = transferProgress.getTitle();
			long length = transferProgress.getLength();
			float ratio = transferProgress.getRatio();
			int position = transferProgress.getPosition();
			String fileid = transferProgress.getNote();

			this.runOnUiThread(new ProgressUpdateRunnable(this,ratio,title,length,position));
			// Called directly, not inside the runnable, because showThumbnail posts its own view
			// change to the UI thread.
			showThumbnail(fileid);
		}
		// This is a separate if, not an else-if, so the TransferInfo check above does not stop it.
		// Only the UploadCounter and UploadFinishWatcher branches exclude each other.
		if (observable instanceof UploadCounter) {
			int totalCount = syncCounters.getTotalCount();
			int failedCount = syncCounters.getFailedCount();
			int successCount = syncCounters.getSuccessCount();
			boolean isFinished = syncCounters.isFinished();
			int leftCount = syncCounters.getRemainingCount();
			// The counts are captured here and passed to the runnable in the order total, success,
			// failed, remaining.
			this.runOnUiThread(new CountsUpdateRunnable(this,totalCount,successCount,failedCount,leftCount));
		} else if (observable instanceof UploadFinishWatcher) {
			Log.v(tag, "on finished observable");
			// When the finish watcher reports, the UI thread runs the finished-state runnable,
			// which holds a reference to this activity.
			this.runOnUiThread(new SyncFinishedRunnable(this));
		}
	}
}
