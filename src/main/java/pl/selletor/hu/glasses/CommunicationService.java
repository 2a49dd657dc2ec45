/*
 * Runs an Android service that owns one glasses connection and runs each glasses operation (movie
 * data download, compilation download, firmware read and update, color test, MP3 stream, play
 * state) as an AsyncTask built with that connection. Each task callback becomes a broadcast
 * carrying one value in the "param" extra. Most start methods do nothing while communication is
 * disabled, and they start a new task of a kind only when the previous one is absent or finished.
 * Connection changes arrive through connectionChanged and are rebroadcast. A long-running
 * background task posts notifications, and tapping one routes back through a private broadcast
 * into MainActivity.
 */
package pl.selletor.hu.glasses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;

import pl.selletor.hu.glasses.communication.BackgroundTask;
import pl.selletor.hu.glasses.communication.ColorTestTask;
import pl.selletor.hu.glasses.communication.DownloadCompilationTask;
import pl.selletor.hu.glasses.communication.DownloadDataTask;
import pl.selletor.hu.glasses.communication.FirmwareUpdateTask;
import pl.selletor.hu.glasses.communication.GetFirmwareDataTask;
import pl.selletor.hu.glasses.communication.GlassesBluetooth;
import pl.selletor.hu.glasses.communication.GlassesCommunication;
import pl.selletor.hu.glasses.communication.Mp3StreamTask;
import pl.selletor.hu.glasses.communication.SetPlayStateTask;
import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.FirmwareData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.models.StreamData;
import pl.selletor.hu.glasses.utils.ConnectionListener;

public class CommunicationService extends Service implements ConnectionListener {
	public static final String SERVER_URL = "https://www.glasses-portal.example/szemuveg/v1/";

	/**
	 * Every action below is sent by sendBroadcast with its value under the "param" extra.
	 */
	public static final String ACTION_CONNECTION_CHANGED = "pl.selletor.hu.glasses.connectionChanged";
	public static final String ACTION_DOWNLOAD_DATA_PRE_EXECUTE = "pl.selletor.hu.glasses.downloadDataPreExecute";
	public static final String ACTION_DOWNLOAD_DATA_POST_EXECUTE = "pl.selletor.hu.glasses.downloadDataPostExecute";
	public static final String ACTION_DOWNLOAD_DATA_PROGRESS_UPDATE = "pl.selletor.hu.glasses.downloadDataProgressUpdate";
	public final static String ACTION_GET_FIRMWARE_DATA_POST_EXECUTE = "pl.selletor.hu.glasses.getFirmwareDataPostExecute";
	public final static String ACTION_FIRMWARE_UPDATE_POST_EXECUTE = "pl.selletor.hu.glasses.firmwareUpdatePostExecute";
	public final static String ACTION_FIRMWARE_UPDATE_PROGRESS_UPDATE = "pl.selletor.hu.glasses.firmwareUpdateProgressUpdate";
	public final static String ACTION_FIRMWARE_UPDATE_PRE_EXECUTE = "pl.selletor.hu.glasses.firmwareUpdatePreExecute";
	public final static String ACTION_SET_PLAY_STATE_POST_EXECUTE = "pl.selletor.hu.glasses.setPlayStatePostExecute";

	public final static String ACTION_MP3_STREAM_PRE_EXECUTE = "pl.selletor.hu.glasses.mp3StreamPreExecute";
	public final static String ACTION_MP3_STREAM_POST_EXECUTE = "pl.selletor.hu.glasses.mp3StreamPostExecute";
	public final static String ACTION_MP3_STREAM_PROGRESS_UPDATE = "pl.selletor.hu.glasses.mp3StreamProgressUpdate";
	public final static String ACTION_NOTIFICATION_EVENT = "pl.selletor.hu.glasses.notificationEvent";

	/**
	 * One notification id is shared by all background events, so a new notification replaces the
	 * shown one. removeNotification compares its eventId against this id.
	 */
	public final static int NOTIFICATION_ID_BACKGROUND_EVENT = 1;

	private static final String TAG = CommunicationService.class.getSimpleName();
	/**
	 * Each task reference is replaced when a new task starts and set to null on cancel, which lets
	 * the next start call run at once.
	 */
	private MyDownloadDataTask mDownloadDataTask;
	private MyDownloadCompilationTask mDownloadCompilationTask;
	private MyGetFirmwareDataTask mGetFirmwareDataTask;
	private int mCurrentTestColor;
	private MyColorTestTask mColorTestTask;
	private MyFirmwareUpdateTask mFirmwareUpdateTask;
	private MyMp3StreamTask mMp3StreamTask;
	private MySetPlayStateTask mSetPlayStateTask;
	private MyBackgroundTask mBackgroundTask;
	private Handler handler;
	private Runnable disconnectTimer = new Runnable() {
		@Override
		public void run() {
			try {
				mGlassesCommunication.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The random hex suffix makes the action unique to this service instance. The receiver below
	 * and the notification PendingIntent both use it, so only intents carrying this exact string
	 * are handled.
	 */
	private final String notificationEventAction = ACTION_NOTIFICATION_EVENT + "." + Long.toHexString(new SecureRandom().nextLong());
	private BroadcastReceiver notificationEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (notificationEventAction.equals(intent.getAction())) {
				BackgroundTask.BackgroundTaskEvent event = (BackgroundTask.BackgroundTaskEvent) intent.getSerializableExtra("backgroundEvent");
				// The activity is launched only when it is not already active. If it is active,
				// the tap does nothing here. FLAG_ACTIVITY_NEW_TASK is required because a service
				// context is starting the activity.
				if (event != null && !MainActivity.active) {
					Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
					resultIntent.setAction(ACTION_NOTIFICATION_EVENT);
					resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					resultIntent.putExtra("backgroundEvent", event);
					startActivity(resultIntent);
				}
			}
		}
	};
	private GlassesCommunication mGlassesCommunication;
	/**
	 * When true, the start methods return without doing anything, except downloadCompilation,
	 * which shows a toast and vibrates.
	 */
	private boolean glassesCommunicationDisable;
	/**
	 * Holds the last state accepted by connectionChanged, or STATE_CONNECTED set directly in
	 * onCreate without a broadcast.
	 */
	private int connectionState;
	/**
	 * The last event shown as a notification. removeNotification cancels the notification only for
	 * an event whose contentId matches this one.
	 */
	private BackgroundTask.BackgroundTaskEvent backgroundTaskEvent;
	/**
	 * The last non-null stream passed to startStreamMp3. A null argument replays this one.
	 */
	private StreamData currentStreamData;
	/**
	 * Replaced only after a successful firmware read, and handed to FirmwareUpdateTask. Until then
	 * it is the default instance created in onCreate.
	 */
	private FirmwareData firmwareData;

	public boolean isGlassesCommunicationDisable() {
		return glassesCommunicationDisable;
	}

	public void setGlassesCommunicationDisable(boolean glassesCommunicationDisable) {
		this.glassesCommunicationDisable = glassesCommunicationDisable;
		// Clearing the flag neither reconnects nor broadcasts. The state stays STATE_DISABLED until
		// the listener next reports a change.
		if (glassesCommunicationDisable) {
			try {
				// The link is closed first, so the STATE_DISABLED broadcast below reaches clients
				// after the disconnect. A failing disconnect is only logged and the state is still
				// set.
				mGlassesCommunication.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			connectionChanged(STATE_DISABLED);
		}
	}

	@Override
	public void connectionChanged(int connectionState) {
		// While communication is disabled, only STATE_DISABLED is recorded and broadcast. Every
		// other transition is dropped until the flag is cleared.
		if (!glassesCommunicationDisable || connectionState == STATE_DISABLED) {
			this.connectionState = connectionState;
			sendBroadcast(ACTION_CONNECTION_CHANGED, connectionState);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The Handler is created in onCreate, which runs on the main thread, so it is bound to the
		// main looper.
		handler = new Handler();

		// stopSelf does not end onCreate. The setup below still runs even when initialize returns
		// false.
		if (!initialize()) {
			stopSelf();
		}
		// The service is passed both as the Context and as the ConnectionListener, so connection
		// changes call back into connectionChanged.
		mGlassesCommunication = new GlassesBluetooth(this, this);
		mGlassesCommunication.init();
		if (mGlassesCommunication.isConnected()) {
			connectionState = STATE_CONNECTED;
		}
		firmwareData = new FirmwareData();
		// The background task starts before the notification receiver is registered. It needs
		// mGlassesCommunication, so it must come after the connection is created.
		startBackgroundTask();
		IntentFilter receiverFilter = new IntentFilter();
		receiverFilter.addAction(notificationEventAction);
		registerReceiver(notificationEventReceiver, receiverFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed. The start intent
		// itself is ignored.
		return START_STICKY;
	}

	private final IBinder mBinder = new LocalBinder();

	public int getConnectionState() {
		return connectionState;
	}

	public StreamData getCurrentStreamData() {
		return currentStreamData;
	}

	public FirmwareData getFirmwareData() {
		return firmwareData;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind attempts a connect. A failure is only logged and the binder is still returned,
		// so clients bind even without a live connection.
		if (mGlassesCommunication != null) {
			try {
				mGlassesCommunication.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		if (mGlassesCommunication != null) {
			try {
				mGlassesCommunication.connect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// The receiver is removed and the background task cancelled before the connection is
		// destroyed, because the task uses that connection.
		super.onDestroy();
		unregisterReceiver(notificationEventReceiver);
		stopBackgroundTask();
		mGlassesCommunication.destroy();
	}

	public boolean initialize() {
		return true;
	}

	/**
	 * Used for int literals and connectionState. Integer arguments, such as progress values and
	 * task results, bind instead to the Serializable overload, because Java prefers widening to a
	 * supertype over unboxing. The extra is still an Integer under "param".
	 */
	private void sendBroadcast(String action, int param) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("param", param);
		sendBroadcast(intent);
	}

	/**
	 * Also chosen for task result objects such as SetPlayStateTaskReturnValue. A null result is
	 * put as a null extra.
	 */
	private void sendBroadcast(String action, Serializable param) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("param", param);
		sendBroadcast(intent);
	}

	private void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates once for 300 ms. It is used for the disabled-communication error and after a
		// compilation download.
		v.vibrate(300);
	}

	// Disconnect timer is currently not used.
	private void setupDisconnectTimer(boolean startTimer) {
	}

	/**
	 * Silently ignored while communication is disabled or a previous download is still running.
	 */
	public void downloadData(ArrayList<String> colorMovieIds) {
		if (!glassesCommunicationDisable) {
			if (mDownloadDataTask == null || mDownloadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				mDownloadDataTask = new MyDownloadDataTask();
				mDownloadDataTask.execute(new DownloadDataTask.DownloadDataTaskParam(colorMovieIds, this, mGlassesCommunication));
			}
		}
	}

	/**
	 * After cancel(true), AsyncTask calls onCancelled rather than onPostExecute, so no
	 * ACTION_DOWNLOAD_DATA_POST_EXECUTE is sent. Clearing the field lets downloadData start again
	 * immediately.
	 */
	public void cancelDownloadData() {
		if (mDownloadDataTask != null && mDownloadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDownloadDataTask.cancel(true);
			mDownloadDataTask = null;
		}
	}

	/**
	 * Uses the same ACTION_DOWNLOAD_DATA_* broadcasts as downloadData, so listeners see both kinds
	 * of download as one.
	 */
	public void downloadCompilation(ArrayList<String> scIds) {
		if (glassesCommunicationDisable) {
			Toast.makeText(this, R.string.error_device_communication_disabled, Toast.LENGTH_LONG).show();
			vibrate();
		} else {
			if (mDownloadCompilationTask == null || mDownloadCompilationTask.getStatus() == AsyncTask.Status.FINISHED) {
				mDownloadCompilationTask = new MyDownloadCompilationTask();
				mDownloadCompilationTask.execute(new DownloadCompilationTask.DownloadCompilationTaskParam(scIds, this, mGlassesCommunication));
			}
		}
	}

	public void cancelDownloadCompilation() {
		if (mDownloadCompilationTask != null && mDownloadCompilationTask.getStatus() != AsyncTask.Status.FINISHED) {
			mDownloadCompilationTask.cancel(true);
			mDownloadCompilationTask = null;
		}
	}

	public void startGetFirmwareData() {
		if (!glassesCommunicationDisable) {
			if (mGetFirmwareDataTask == null || mGetFirmwareDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				mGetFirmwareDataTask = new MyGetFirmwareDataTask();
				mGetFirmwareDataTask.execute(new GetFirmwareDataTask.GetFirmwareDataTaskParam(this, mGlassesCommunication));
			}
		}
	}

	/**
	 * Sends whatever firmwareData holds at the time of the call, so startGetFirmwareData should
	 * have succeeded first.
	 */
	public void firmwareUpdate() {
		if (!glassesCommunicationDisable) {
			if (mFirmwareUpdateTask == null || mFirmwareUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
				mFirmwareUpdateTask = new MyFirmwareUpdateTask();
				mFirmwareUpdateTask.execute(new FirmwareUpdateTask.FirmwareUpdateTaskParam(firmwareData, this, mGlassesCommunication));
			}
		}
	}

	public boolean isFirmwareUpdateInProgress() {
		return mFirmwareUpdateTask != null && mFirmwareUpdateTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	/**
	 * The color is recorded even when no test runs. A test is skipped while a data download or an
	 * earlier color test is unfinished.
	 */
	public void testColor(int color) throws IOException {
		mCurrentTestColor = color;
		if (!glassesCommunicationDisable) {
			if (mDownloadDataTask == null || mDownloadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (mColorTestTask == null || mColorTestTask.getStatus() == AsyncTask.Status.FINISHED) {
					mColorTestTask = new MyColorTestTask();
					mColorTestTask.execute(new ColorTestTask.ColorTestTaskParam(color, mGlassesCommunication));
				}
			}
		}
	}

	/**
	 * streamChanged compares references. For example, if stream X is current and running, calling
	 * with X does nothing, calling with Y cancels X and starts Y, and calling with null sees null
	 * != X, so X is cancelled and restarted.
	 */
	public void startStreamMp3(StreamData streamData) {
		boolean streamChanged = streamData != currentStreamData;
		if (streamData != null) {
			currentStreamData = streamData;
		}
		if (currentStreamData != null) {
			if (!glassesCommunicationDisable) {
				if (mDownloadDataTask == null || mDownloadDataTask.getStatus() == AsyncTask.Status.FINISHED) {
					if (mMp3StreamTask == null || mMp3StreamTask.getStatus() == AsyncTask.Status.FINISHED || streamChanged) {
						// The running stream is cancelled before the field is overwritten.
						// Otherwise its reference would be lost and it would keep running.
						if (mMp3StreamTask != null && mMp3StreamTask.getStatus() != AsyncTask.Status.FINISHED) {
							stopStreamMp3();
						}
						mMp3StreamTask = new MyMp3StreamTask();
						mMp3StreamTask.execute(new Mp3StreamTask.Mp3StreamTaskParam(currentStreamData.getUrl(), this, mGlassesCommunication));
					}
				}
			}
		}
	}

	public void stopStreamMp3() {
		if (mMp3StreamTask != null && mMp3StreamTask.getStatus() != AsyncTask.Status.FINISHED) {
			mMp3StreamTask.cancel(true);
			mMp3StreamTask = null;
		}
	}

	public void setPlayStateAndGetMetaData(int type, PlayStateData playStateData, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException {
		if (!glassesCommunicationDisable) {
			if (mSetPlayStateTask == null || mSetPlayStateTask.getStatus() == AsyncTask.Status.FINISHED) {
				mSetPlayStateTask = new MySetPlayStateTask();
				mSetPlayStateTask.execute(new SetPlayStateTask.SetPlayStateTaskParam(type, playStateData, colorMovieMetaDataParam, this, mGlassesCommunication));
			}
		}
	}

	/**
	 * The background task runs on the thread pool, not the default serial executor. The other
	 * tasks use execute() and share that serial queue, so a long-lived task there would hold them
	 * back.
	 */
	public void startBackgroundTask() {
		if (mBackgroundTask == null || mBackgroundTask.getStatus() == AsyncTask.Status.FINISHED) {
			mBackgroundTask = new MyBackgroundTask();
			mBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BackgroundTask.BackgroundTaskParam(this, mGlassesCommunication));
		}
	}

	public void stopBackgroundTask() {
		if (mBackgroundTask != null && mBackgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
			mBackgroundTask.cancel(true);
			mBackgroundTask = null;
		}
	}

	/**
	 * Only the notification for the last shown event is cleared. A stale contentId or a different
	 * eventId leaves it in place.
	 */
	public void removeNotification(int eventId, long contentId) {
		if (eventId == NOTIFICATION_ID_BACKGROUND_EVENT) {
			if (backgroundTaskEvent != null && backgroundTaskEvent.contentId == contentId) {
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotificationManager.cancel(NOTIFICATION_ID_BACKGROUND_EVENT);
				backgroundTaskEvent = null;
			}
		}
	}

	/**
	 * AsyncTask runs these callbacks on the main thread. Each one forwards its stage as a
	 * broadcast, with progress taken from the first value only.
	 */
	private class MyDownloadDataTask extends DownloadDataTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendBroadcast(ACTION_DOWNLOAD_DATA_PRE_EXECUTE, 0);
			setupDisconnectTimer(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sendBroadcast(ACTION_DOWNLOAD_DATA_PROGRESS_UPDATE, values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			sendBroadcast(ACTION_DOWNLOAD_DATA_POST_EXECUTE, result);
			setupDisconnectTimer(true);
		}
	}

	/**
	 * Unlike a plain data download, a finished compilation download also vibrates.
	 */
	private class MyDownloadCompilationTask extends DownloadCompilationTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendBroadcast(ACTION_DOWNLOAD_DATA_PRE_EXECUTE, 0);
			setupDisconnectTimer(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sendBroadcast(ACTION_DOWNLOAD_DATA_PROGRESS_UPDATE, values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			sendBroadcast(ACTION_DOWNLOAD_DATA_POST_EXECUTE, result);
			vibrate();
			setupDisconnectTimer(true);
		}
	}

	private class MyGetFirmwareDataTask extends GetFirmwareDataTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setupDisconnectTimer(false);
		}

		@Override
		protected void onPostExecute(GetFirmwareDataTaskReturnValue result) {
			super.onPostExecute(result);
			// firmwareData changes only on SUCCESS, but the return code is broadcast either way so
			// clients can react to failures.
			if (result.ret == GlassesCommunication.SUCCESS) {
				firmwareData = result.firmwareData;
			}
			sendBroadcast(ACTION_GET_FIRMWARE_DATA_POST_EXECUTE, result.ret);
			setupDisconnectTimer(true);
		}
	}

	private class MyFirmwareUpdateTask extends FirmwareUpdateTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendBroadcast(ACTION_FIRMWARE_UPDATE_PRE_EXECUTE, 0);
			setupDisconnectTimer(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sendBroadcast(ACTION_FIRMWARE_UPDATE_PROGRESS_UPDATE, values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			sendBroadcast(ACTION_FIRMWARE_UPDATE_POST_EXECUTE, result);
			setupDisconnectTimer(true);
		}
	}

	/**
	 * Declared static and sends no broadcasts, so a color test reports nothing back to clients.
	 */
	private static class MyColorTestTask extends ColorTestTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	private class MyMp3StreamTask extends Mp3StreamTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sendBroadcast(ACTION_MP3_STREAM_PRE_EXECUTE, 0);
			setupDisconnectTimer(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			sendBroadcast(ACTION_MP3_STREAM_PROGRESS_UPDATE, values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			sendBroadcast(ACTION_MP3_STREAM_POST_EXECUTE, result);
			setupDisconnectTimer(true);
		}
	}

	private class MySetPlayStateTask extends SetPlayStateTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setupDisconnectTimer(false);
		}

		@Override
		protected void onPostExecute(SetPlayStateTaskReturnValue result) {
			super.onPostExecute(result);
			// The whole return object is broadcast through the Serializable overload, so its type
			// must be Serializable.
			sendBroadcast(ACTION_SET_PLAY_STATE_POST_EXECUTE, result);
			setupDisconnectTimer(true);
		}
	}

	private class MyBackgroundTask extends BackgroundTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(BackgroundTaskEvent... values) {
			super.onProgressUpdate(values);
			// Several events may arrive in one update. Each EVENT_NOTIFY replaces the
			// notification, so only the last one stays visible.
			for (BackgroundTaskEvent event : values) {
				// Only EVENT_NOTIFY events post a notification. Other ids are ignored.
				switch (event.eventId) {
					case BackgroundTaskEvent.EVENT_NOTIFY:
						NotificationCompat.Builder mBuilder =
								new NotificationCompat.Builder(CommunicationService.this);

						// Setting the package keeps this broadcast inside the app. Its action
						// matches the receiver registered in onCreate.
						Intent resultIntent = new Intent(notificationEventAction);
						resultIntent.setPackage(getPackageName());
						resultIntent.putExtra("backgroundEvent", event);

						// A fixed request code with FLAG_UPDATE_CURRENT means each new event
						// overwrites the extras of the earlier PendingIntent. FLAG_ONE_SHOT allows
						// it to fire only once.
						PendingIntent resultPendingIntent =
								PendingIntent.getBroadcast(
										CommunicationService.this,
										20,
										resultIntent,
										PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
								);

						Notification notification = mBuilder.setSmallIcon(R.mipmap.main_icon)
								.setContentTitle(getString(R.string.app_name))
								.setContentText(event.message)
								.setOngoing(false)
								.setPriority(NotificationCompat.PRIORITY_DEFAULT)
								.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
								.setContentIntent(resultPendingIntent)
								.setAutoCancel(true)
								.build();
						NotificationManager mNotificationManager =
								(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// The event is stored after notify so removeNotification can later match
						// its contentId.
						mNotificationManager.notify(NOTIFICATION_ID_BACKGROUND_EVENT, notification);
						backgroundTaskEvent = event;
						break;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * getService is package-private, so only code in this package within the same process can
	 * reach the service object.
	 */
	public class LocalBinder extends Binder {
		CommunicationService getService() {
			return CommunicationService.this;
		}
	}
}
