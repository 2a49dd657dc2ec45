/*
 * Prepares and installs a compilation of color movies and sounds on the glasses in one background
 * run. It reads version, usage and sensor data from the device and sets its clock. It then posts
 * these to the server with the chosen movie ids and an optional location, and parses the
 * query-string reply. Sounds the glasses do not already hold are downloaded one at a time to a
 * single file, and each is uploaded before the next download; progress covers both the downloading
 * and the uploading. Last, the decoded compilation data is loaded as the user's default color
 * movies.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.SensorData;
import pl.selletor.hu.glasses.models.UsageData;
import pl.selletor.hu.glasses.utils.HttpPost;

public class DownloadCompilationTask extends AsyncTask<DownloadCompilationTask.DownloadCompilationTaskParam, Integer, Integer>
{
	private static final String TAG = DownloadCompilationTask.class.getSimpleName();

	/**
	 * Pairs a server sound id with its byte size; an id set to 0 later marks a sound the glasses
	 * already hold.
	 */
	private class SoundMetaData
	{
		public SoundMetaData(long soundId, long length)
		{
			this.soundId = soundId;
			this.length = length;
		}

		public long soundId;
		public long length;
	};

	/**
	 * scIds is read by slot index and must hold at least COLOR_MOVIE_COUNT entries; null entries
	 * are overwritten in place with "0".
	 */
	public static class DownloadCompilationTaskParam
	{
		public DownloadCompilationTaskParam(ArrayList<String> scIds, Context context, GlassesCommunication glassesCommunication)
		{
			this.scIds = scIds;
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}

		public ArrayList<String> scIds;
		public Context context;
		public GlassesCommunication glassesCommunication;
	}

	private DownloadCompilationTaskParam mDownloadCompilationTaskParam;

	private int checkReturnValue(byte[] returnValueRaw)
	{
		int returnValue;

		if (returnValueRaw.length == 4)
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(returnValueRaw);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			returnValue = (int)(byteBuffer.getInt(0) & 0xffffffffL);
		}
		else
		{
			returnValue = -100;
		}

		return returnValue;
	}

	/**
	 * Returns SUCCESS or one of the GlassesCommunication error codes. Server rejections return
	 * ERROR_SERVER_COMMUNICATION, I/O failures return ERROR_DEVICE_COMMUNICATION, and any other
	 * exception returns ERROR_UNKNOWN. Device steps run in a fixed order: version, clock, usage
	 * data, sensor data, sound list, sound uploads, movies.
	 */
	protected Integer doInBackground(DownloadCompilationTaskParam... downloadCompilationTaskParamArray)
	{
		int count = downloadCompilationTaskParamArray.length;

		if (count != 1)
		{
			return GlassesCommunication.ERROR_INTERNAL;
		}

		mDownloadCompilationTaskParam = downloadCompilationTaskParamArray[0];

		GlassesCommunication glassesCommunication = mDownloadCompilationTaskParam.glassesCommunication;

		try
		{
			System.setProperty("http.keepAlive", "false");

            InputStream caInput = null;

			DeviceVersion deviceVersion = glassesCommunication.commandGetVersionNumber();

			Log.d(TAG, "deviceVersion: " + deviceVersion.deviceId + "protocol version:" + deviceVersion.protocolVersion);

			glassesCommunication.commandSetDateTime();

			HttpPost.PostResponse postResponse;
			ArrayList<HttpPost.PostData> postDataParams;
			Map<String, String> compilationDataHash;
			byte[] compilationData;
			String compilationDataStr;

			int colorMoviesSoundCount;
			ArrayList<SoundMetaData> colorMoviesSoundMetaData;

			postDataParams = new ArrayList<>();

			UsageData usageData = glassesCommunication.commandGetUsageData();
			postDataParams.add(new HttpPost.PostData("usageDataVersion", String.valueOf(usageData.version)));

			// NO_WRAP keeps the Base64 text on one line, and a device with no usage bytes sends an
			// empty string instead of failing.
			postDataParams.add(new HttpPost.PostData("usageData", usageData.rawData != null ? Base64.encodeToString(usageData.rawData, Base64.NO_WRAP) : ""));

			SensorData sensorData = glassesCommunication.commandGetSensorData();
			postDataParams.add(new HttpPost.PostData("sensorDataVersion", String.valueOf(sensorData.version)));

			postDataParams.add(new HttpPost.PostData("sensorData", sensorData.rawData != null ? Base64.encodeToString(sensorData.rawData, Base64.NO_WRAP) : ""));

			postDataParams.add(new HttpPost.PostData("deviceId", String.valueOf(deviceVersion.deviceId)));
			postDataParams.add(new HttpPost.PostData("protocolVersion", String.valueOf(deviceVersion.protocolVersion)));
			postDataParams.add(new HttpPost.PostData("bdAddress", deviceVersion.bdAddress));

			// Holds one merge code per movie slot, in slot order, and is joined with "|" so it
			// lines up with the joined scIds.
			ArrayList<String> mergeData = new ArrayList<>();

			for (int colorMovieIndex = 0; colorMovieIndex < ColorMovieMetaData.COLOR_MOVIE_COUNT; colorMovieIndex++)
			{
				String scId = mDownloadCompilationTaskParam.scIds.get(colorMovieIndex);

				// A null slot keeps the movie already on the glasses. It is sent as id "0" with
				// the reserve-previous code, so scIds [null, "0", "17"] go out as "0|0|17" with
				// the reserve, clear and set codes.
				if (scId == null)
				{
					mDownloadCompilationTaskParam.scIds.set(colorMovieIndex, "0");
					mergeData.add(String.valueOf(ColorMovieMetaData.COLOR_MOVIE_MERGE_RESERVE_PREVIOUS));
				}
				else
				{
					if (scId.equals("0"))
					{
						mergeData.add(String.valueOf(ColorMovieMetaData.COLOR_MOVIE_MERGE_CLEAR));
					}
					else
					{
						mergeData.add(String.valueOf(ColorMovieMetaData.COLOR_MOVIE_MERGE_SET_MOVIE));
					}
				}
			}

			postDataParams.add(new HttpPost.PostData("mergeData", StringUtils.join(mergeData, "|")));
			postDataParams.add(new HttpPost.PostData("scIds", StringUtils.join(mDownloadCompilationTaskParam.scIds, "|")));

			// Location is optional: the two coordinate fields are left out when there is no
			// permission, no provider or no cached fix.
			Location location = getLocation();

			if (location != null)
			{
				postDataParams.add(new HttpPost.PostData("locationLat", String.valueOf(location.getLatitude())));
				postDataParams.add(new HttpPost.PostData("locationLon", String.valueOf(location.getLongitude())));
			}

			postResponse = HttpPost.postDataHttps("https://www.glasses-service.example/szemuveg/v1/native/download_humet_compilation", postDataParams, caInput, mDownloadCompilationTaskParam.context);

			if (postResponse.errorCode != 0)
			{
				return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
			}

			compilationData = IOUtils.toByteArray(postResponse.inputStream);
			postResponse.inputStream.close();

			compilationDataStr = new String(compilationData, "UTF-8");

			compilationDataHash = IOUtils.splitQuery(compilationDataStr);

			String error = compilationDataHash.get("error");

			// toInt gives -1 for a missing or non-numeric error field, so only an explicit 0 lets
			// the download continue.
			if (NumberUtils.toInt(error, -1) != 0)
			{
				return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
			}

			compilationData = Base64.decode(compilationDataHash.get("compilationData"), Base64.NO_WRAP);

			colorMoviesSoundCount = 0;

			// The count of soundIds[...] keys assumes indices run from 0 without gaps. For keys
			// soundIds[0] and soundIds[2] the count is 2, so index 1 is looked up, found missing,
			// and the task fails below.
			for (Map.Entry<String, String> entry : compilationDataHash.entrySet())
			{
				String key = entry.getKey();

				if (key.startsWith("soundIds["))
				{
					colorMoviesSoundCount++;
				}
			}

			colorMoviesSoundMetaData = new ArrayList<>(colorMoviesSoundCount);

			for (int colorMoviesSoundIndex = 0; colorMoviesSoundIndex < colorMoviesSoundCount; colorMoviesSoundIndex++)
			{
				long soundId = NumberUtils.toLong(compilationDataHash.get("soundIds[" + colorMoviesSoundIndex + "]"), -1);
				long soundSize = NumberUtils.toLong(compilationDataHash.get("soundSizes[" + colorMoviesSoundIndex + "]"), -1);

				// A missing or non-numeric id or size parses to -1 and ends the whole task before
				// any sound is downloaded.
				if (soundId == -1 || soundSize == -1)
				{
					return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
				}

				colorMoviesSoundMetaData.add(colorMoviesSoundIndex, new SoundMetaData(soundId, soundSize));
			}

			ArrayList<Long> deviceSoundIds = glassesCommunication.commandGetMp3List();

			int soundIndex;
			int deviceSoundCount = deviceSoundIds.size();

			long allSoundDataLength = 0;

			// Get sounds data size
			for (int colorMoviesSoundIndex = 0; colorMoviesSoundIndex < colorMoviesSoundCount; colorMoviesSoundIndex++)
			{
				long soundId = colorMoviesSoundMetaData.get(colorMoviesSoundIndex).soundId;

				// Is the sound already on the glasses?
				for (soundIndex = 0; soundIndex < deviceSoundCount && deviceSoundIds.get(soundIndex) != soundId; soundIndex++) ;

				// The scan compares values, because soundId is a primitive long and each Long from
				// the device list is unboxed.
				if (soundIndex != deviceSoundCount) // Sound already available
				{
					// Zeroing the id makes the upload loop skip this sound and keeps its size out
					// of the progress total.
					colorMoviesSoundMetaData.get(colorMoviesSoundIndex).soundId = 0;
					continue;
				}

				allSoundDataLength += colorMoviesSoundMetaData.get(colorMoviesSoundIndex).length;
			}

			// A one-element array lets the upload callback add to the byte count, since a plain
			// local could not be changed from the anonymous class.
			long[] allSoundDataWritten = {0};
			long allSoundDataRead = 0;

			// 1. Download sounds
			// 2. Upload sounds to glasses
			for (int colorMoviesSoundIndex = 0; colorMoviesSoundIndex < colorMoviesSoundCount; colorMoviesSoundIndex++)
			{
				long soundId = colorMoviesSoundMetaData.get(colorMoviesSoundIndex).soundId;

				// A zero id marks a sound that is already on the glasses
				if (soundId != 0)
				{
					// Download file
					postDataParams = null;
					postResponse = HttpPost.postData("https://www.glasses-service.example/szemuveg/v1/native/download_sound/" + soundId, postDataParams, mDownloadCompilationTaskParam.context);

					if (postResponse.errorCode != 0)
					{
						return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
					}

					long publishedProgressPercent = 0;
					long progressPercent;
					long progressCurrent;
					// Total work counts every missing byte twice, once when read and once when
					// written. For missing sounds of 1,000 and 3,000 bytes the total is 8,000, so
					// reading the first fully reports 12% and uploading it reports 25%.
					long progressAll = allSoundDataLength * 2;

					byte[] buffer = new byte[128000];

					int bufferLen;

					// The same file is reused for every sound, which works only because each sound
					// is uploaded before the next one overwrites it.
					File file = new File(mDownloadCompilationTaskParam.context.getFilesDir(), "sound.mp3");

					OutputStream outputStream = new FileOutputStream(file);

					while ((bufferLen = postResponse.inputStream.read(buffer)) != -1)
					{
						outputStream.write(buffer, 0, bufferLen);

						allSoundDataRead += bufferLen;

						progressCurrent = allSoundDataRead + allSoundDataWritten[0];
						progressPercent = 100 * progressCurrent / progressAll;

						// During download, a new value is published only after a gain of at least
						// 3 points, which limits UI updates.
						if (progressPercent >= publishedProgressPercent + 3)
						{
							publishedProgressPercent = progressPercent;
							publishProgress((int) publishedProgressPercent);
						}

						// On cancel, the partial file is closed and left in place, and no upload
						// is attempted.
						if (isCancelled())
						{
							outputStream.flush();
							outputStream.close();
							postResponse.inputStream.close();

							return GlassesCommunication.ERROR_CANCELLED;
						}
					}

					outputStream.flush();
					outputStream.close();
					postResponse.inputStream.close();

					// Snapshots of the running totals, taken because the callback can capture only
					// effectively final locals.
					long finalAllSoundDataRead = allSoundDataRead;
					long finalAllSoundDataLength = allSoundDataLength;

					glassesCommunication.commandLoadMp3(soundId , file, new ProgressCallback() {
						long progressCurrent;
						long progressPercent;
						long publishedProgressPercent = 0;
						long progressAll = finalAllSoundDataLength * 2;

						// Adds each progressValue to the shared written total and publishes on
						// each whole-point gain; it returns 0 once the task is cancelled and 1
						// otherwise.
						@Override
						public int progress(int progressValue) {
							allSoundDataWritten[0] += progressValue;
							progressCurrent = finalAllSoundDataRead + allSoundDataWritten[0];
							progressPercent = 100 * progressCurrent / progressAll;

							if (progressPercent >= publishedProgressPercent + 1) {
								publishedProgressPercent = progressPercent;
								publishProgress((int) publishedProgressPercent);
							}

							if (!isCancelled()) {
								return 1;
							}
							return 0;
						}

					});
				}
			}

			Thread.sleep(800);

			if (isCancelled())
			{
				return GlassesCommunication.ERROR_CANCELLED;
			}

			// The movies are loaded last, after all of their missing sounds have been uploaded.
			glassesCommunication.commandLoadColorMovies(compilationData, GlassesCommunication.COLOR_MOVIE_TYPE_USER_DEFAULT);

			// This final value is the completed fraction scaled by 10000, not a 0 to 100 percent
			// like the earlier updates.
			publishProgress((int)((float)(allSoundDataWritten[0] + allSoundDataRead) / (2 * allSoundDataLength) * 10000.0f));
		}
		catch (IOException e)
		{
			// Any IOException lands here, including failed server reads and file writes, not only
			// device errors.
			return GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return GlassesCommunication.ERROR_UNKNOWN;
		}

		return GlassesCommunication.SUCCESS;
	}

	/**
	 * Returns the last cached fix from the best enabled provider with medium power needs. It
	 * returns null when there is no location permission, no provider or no fix, and it never waits
	 * for a new fix.
	 */
	private Location getLocation()
	{
		LocationManager locationManager = (LocationManager) mDownloadCompilationTaskParam.context.getSystemService(Context.LOCATION_SERVICE);

		Location location = null;

		// Either fine or coarse permission is enough; checking first avoids a SecurityException
		// from the location calls.
		if (ActivityCompat.checkSelfPermission(mDownloadCompilationTaskParam.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
		    ActivityCompat.checkSelfPermission(mDownloadCompilationTaskParam.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			Criteria criteria = new Criteria();
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			String bestProvider = locationManager.getBestProvider(criteria, true);

			if (bestProvider != null)
			{
				location = locationManager.getLastKnownLocation(bestProvider);
			}
		}

		return location;
	}
}
