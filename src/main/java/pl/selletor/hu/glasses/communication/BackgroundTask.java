/*
 * Polls the server every 30 seconds on a background thread until the task is cancelled. Each
 * request sends the time of the last accepted event, and the query-string reply is turned into a
 * BackgroundTaskEvent. Only generated-content replies that carry a message, a path, a nonzero
 * content id and a start time are published. Each published reply moves the polling time forward
 * to its start time, so the next request asks for later data. A network or parsing failure ends
 * only the current round.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import pl.selletor.hu.glasses.utils.HttpPost;

public class BackgroundTask extends AsyncTask<BackgroundTask.BackgroundTaskParam, BackgroundTask.BackgroundTaskEvent, Integer>
{
	private static final String TAG = BackgroundTask.class.getSimpleName();

	/**
	 * Carries one notification to the UI thread through publishProgress. eventId holds the kind of
	 * event, EVENT_NOTIFY or EVENT_HEART_BEAT, while eventType holds the server's
	 * background_event_type.
	 */
	static public class BackgroundTaskEvent implements Serializable
	{
		public static final int EVENT_TYPE_GENERATED_CONTENT = 1;

		public int eventId;

		public long contentId;
		public int eventType;
		public String message;
		public String path;

		public BackgroundTaskEvent(int eventId)
		{
			this.eventId = eventId;
		}

		public static final int EVENT_NOTIFY = 1;
		public static final int EVENT_HEART_BEAT = 2;
	}

	public static class BackgroundTaskParam
	{
		public Context context;
		public GlassesCommunication glassesCommunication;

		public BackgroundTaskParam(Context context, GlassesCommunication glassesCommunication)
		{
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}
	}

	private BackgroundTaskParam mBackgroundTaskParam;

	protected Integer doInBackground(BackgroundTaskParam... backgroundTaskParamArray)
	{
		int count = backgroundTaskParamArray.length;
		long updateDelayMs = 30000; // 30 sec
		// Unix time in seconds, so a clock reading of 90,500 ms gives 90. It starts at the task's
		// launch and is the value sent as "time".
		long dataTimestamp = new Date().getTime() / 1000L;

		if (count != 1)
		{
			return GlassesCommunication.ERROR_INTERNAL;
		}

		mBackgroundTaskParam = backgroundTaskParamArray[0];

		GlassesCommunication glassesCommunication = mBackgroundTaskParam.glassesCommunication;

		while (!isCancelled())
		{
			try
			{
				// The wait comes before the request, so the first poll happens 30 seconds after
				// start, and an interrupt only shortens one wait.
				Thread.sleep(updateDelayMs);
			}
			catch (InterruptedException e)
			{

			}

			try
			{
				// This is a JVM-wide system property, so it turns off HTTP connection reuse for
				// the whole process, not just this request.
				System.setProperty("http.keepAlive", "false");

				HttpPost.PostResponse postResponse;
				ArrayList<HttpPost.PostData> postDataParams;
				Map<String, String> compilationDataHash;
				String compilationDataStr;
				byte[] compilationDataRaw;

				postDataParams = new ArrayList<>();
				postDataParams.add(new HttpPost.PostData("time", String.valueOf(dataTimestamp)));

				postResponse = HttpPost.postData("https://www.glasses-service.example/szemuveg/v1/native/get_background_data", postDataParams, mBackgroundTaskParam.context);

				if (postResponse.errorCode == 0)
				{
					compilationDataRaw = IOUtils.toByteArray(postResponse.inputStream);
					postResponse.inputStream.close();

					if (compilationDataRaw.length != 0)
					{
						compilationDataStr = new String(compilationDataRaw, "UTF-8");

						compilationDataHash = IOUtils.splitQuery(compilationDataStr);

						BackgroundTaskEvent backgroundTaskEvent = new BackgroundTaskEvent(BackgroundTaskEvent.EVENT_NOTIFY);

						// NumberUtils falls back to 0 for a missing or non-numeric field, and 0
						// matches no case below, so such replies publish nothing.
						backgroundTaskEvent.eventType = NumberUtils.toInt(compilationDataHash.get("background_event_type"), 0);
						backgroundTaskEvent.contentId = NumberUtils.toLong(compilationDataHash.get("content_id"), 0);
						backgroundTaskEvent.message = compilationDataHash.get("notification");
						backgroundTaskEvent.path = compilationDataHash.get("path");

						String timestampStr = compilationDataHash.get("start_time");

						switch (backgroundTaskEvent.eventType)
						{
							case BackgroundTaskEvent.EVENT_TYPE_GENERATED_CONTENT:
							{
								if (backgroundTaskEvent.message != null && backgroundTaskEvent.path != null &&
								        backgroundTaskEvent.contentId != 0 && timestampStr != null)
								{
									// If start_time is not a number, the old timestamp is kept and
									// the same window is requested again in the next round.
									dataTimestamp = NumberUtils.toLong(timestampStr, dataTimestamp);

									publishProgress(backgroundTaskEvent);
								}

								break;
							}
						}

						// Checked after each handled reply, so a cancel here returns
						// ERROR_CANCELLED without sleeping again; a cancel seen at the loop test
						// returns SUCCESS instead.
						if (isCancelled())
						{
							return GlassesCommunication.ERROR_CANCELLED;
						}
					}
				}
			}
			catch (IOException e) 
			{

			}
			catch (Exception e) 
			{

			}
		}

		return GlassesCommunication.SUCCESS;
	}
}
