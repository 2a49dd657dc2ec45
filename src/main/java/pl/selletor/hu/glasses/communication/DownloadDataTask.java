/*
 * Runs on a background thread to sync the glasses with the server. It reads the device version,
 * sets the device clock, uploads usage and sensor data, fetches the color-movie compilation and
 * its sound list, downloads only the sounds the device lacks and loads each one onto it, then
 * loads the movies. One DownloadDataTaskParam supplies the movie ids, the Context used for file
 * storage and vibration, and the GlassesCommunication link. Progress is published as a percentage
 * in which every sound byte counts twice, once when downloaded and once when written to the
 * device. Returns 0 on success, -1 for a wrong argument count, -2 on any exception and -3 on
 * cancellation.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.nfc.FormatException;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import pl.selletor.hu.glasses.models.SensorData;
import pl.selletor.hu.glasses.models.UsageData;
import pl.selletor.hu.glasses.utils.HttpPost;
import pl.selletor.hu.glasses.utils.HttpPost.PostData;
import pl.selletor.hu.glasses.utils.HttpPost.PostResponse;

public class DownloadDataTask extends AsyncTask<DownloadDataTask.DownloadDataTaskParam, Integer, Integer> {
	
	private static final String TAG = DownloadDataTask.class.getSimpleName();

	private DownloadDataTaskParam mDownloadDataTaskParam;
	
	public static class DownloadDataTaskParam {
		public ArrayList<String> colorMovieIds;
		public Context context;
		public GlassesCommunication glassesCommunication;
		
		public DownloadDataTaskParam(ArrayList<String> colorMovieIds, Context context, GlassesCommunication glassesCommunication) {
			this.colorMovieIds = colorMovieIds;
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}
	}
	
	/**
	 * One server sound entry. soundId is later overwritten with 0 to mark a sound already on the
	 * device, and length is its byte size, which feeds the progress total.
	 */
	private class SoundMetaData {
		public long soundId;
		public long length;
		
		public SoundMetaData(long soundId, long length) {
			this.soundId = soundId;
			this.length = length;
		}
	}
	
	/**
	 * Reads a 4-byte little-endian server reply as an int and gives -100 for any other length.
	 * Masking to unsigned and casting back keeps the same bits, so bytes D2 04 00 00 give 1234 and
	 * FF FF FF FF give -1.
	 */
	private int checkReturnValue(byte[] returnValueRaw) {
		int returnValue = -100;
		if (returnValueRaw.length == 4) {
			ByteBuffer bb;
			bb = ByteBuffer.wrap(returnValueRaw);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			long returnValueUnsigned = bb.getInt(0) & 0xffffffffL;
			returnValue = (int)returnValueUnsigned;
		}
		return returnValue;
	}
	
    protected Integer doInBackground(DownloadDataTaskParam... requestedFiles) {
    	
    	Integer ret = -1;
    	
    	int count = requestedFiles.length;
        // Exactly one parameter object is accepted. Any other count returns -1 without touching
        // the device or vibrating.
        if (count != 1) {
        	return ret;
        }
        
    	mDownloadDataTaskParam = requestedFiles[0];
    	GlassesCommunication glassesCommunication = mDownloadDataTaskParam.glassesCommunication;
			
		try {
	        // stop using persistent connections
			System.setProperty("http.keepAlive", "false");

			DeviceVersion deviceVersion = glassesCommunication.commandGetVersionNumber();
			Log.d(TAG, "deviceVersion: " + deviceVersion.deviceId + "protocol version:" + deviceVersion.protocolVersion);

			glassesCommunication.commandSetDateTime();
		
			UsageData usageData = glassesCommunication.commandGetUsageData();
			// Uploads only when the device returned non-empty data with a positive version, and
			// the version goes in the query. A reply other than 1234 is only logged, so a failed
			// upload does not stop the sync.
			if (usageData.rawData != null && usageData.rawData.length > 0 && usageData.version > 0) {
			    PostResponse postResponse1;

				postResponse1 = HttpPost.postData("https://api.glasses.example/szemuveg/v1/?q=uploadUsageData&dataVersion=" + usageData.version, usageData.rawData);
				byte[] returnValueRaw1 = IOUtils.toByteArray(postResponse1.inputStream);
				postResponse1.inputStream.close();
				int returnValue = checkReturnValue(returnValueRaw1);
				
				if (returnValue != 1234) {
			    	Log.d(TAG, "uploadUsageData error: " + returnValue);
				}
		    }
		    
		    SensorData sensorData = glassesCommunication.commandGetSensorData();
			if (sensorData.rawData != null && sensorData.rawData.length > 0 && sensorData.version > 0) {
			    PostResponse postResponse1;

				postResponse1 = HttpPost.postData("https://api.glasses.example/szemuveg/v1/?q=uploadSensorData&dataVersion=" + sensorData.version, sensorData.rawData);
				byte[] returnValueRaw1 = IOUtils.toByteArray(postResponse1.inputStream);
				postResponse1.inputStream.close();
				int returnValue = checkReturnValue(returnValueRaw1);
				
				if (returnValue != 1234) {
			    	Log.d(TAG, "uploadUsageData error: " + returnValue);
				}
		    }
			
		    // request movies files from the server
		    ArrayList<PostData> postDataParams = new ArrayList<PostData>();
		    
		    postDataParams.add(new PostData("deviceId", String.valueOf(deviceVersion.deviceId)));
		    postDataParams.add(new PostData("protocolVersion", String.valueOf(deviceVersion.protocolVersion)));
		    
		    // Each movie id is sent as a repeated scIds[] field, and the same parameter list is
		    // reused for the sound-id request below.
		    for (String colorMovieId : mDownloadDataTaskParam.colorMovieIds) {
		    	postDataParams.add(new PostData("scIds[]", colorMovieId));
		    }
		
		    PostResponse postResponse;
		
			postResponse = HttpPost.postData("https://api.glasses.example/szemuveg/v1/?q=downloadCompilation", postDataParams);
		    
			byte[] colorMoviesData = IOUtils.toByteArray(postResponse.inputStream);
			postResponse.inputStream.close();
			
			// The body must be as long as the response reports. A short read throws
			// FormatException, which the catch below turns into -2.
			if (colorMoviesData.length != postResponse.responseLength) {
				throw new FormatException("Color movies length error, length:" + colorMoviesData.length);
			}
			
		    ArrayList<Long> mp3FilesOnDevice = glassesCommunication.commandGetMp3List();
		    int mp3FilesCountOnDevice = mp3FilesOnDevice.size();
			
		    postResponse = HttpPost.postData("https://api.glasses.example/szemuveg/v1/?q=getCompilationSoundIds", postDataParams);
		    
			byte[] soundIdsData = IOUtils.toByteArray(postResponse.inputStream);
			postResponse.inputStream.close();
			
			if (soundIdsData.length != postResponse.responseLength) {
				throw new FormatException("Sound ids length error, length:" + soundIdsData.length);
			}
			
			// each entry: 4-byte sound id and 4-byte length, little endian
			int soundIdCountOnServer = soundIdsData.length / 8;
			
			ArrayList<SoundMetaData> soundIdsOnServer  = new ArrayList<SoundMetaData>();
			long soundId;
			long soundLength;
		    ByteBuffer bb = ByteBuffer.wrap(soundIdsData);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// The loop steps up to the full length, so a body that is not a multiple of 8 makes
			// getInt(i + 4) run past the end and throw, ending the task with -2. For example, a
			// 12-byte body fails at i = 8.
			for (int i = 0; i < soundIdsData.length; i+=8) {
				soundId = bb.getInt(i) & 0xffffffffL;
				soundLength = bb.getInt(i + 4) & 0xffffffffL;
				
				soundIdsOnServer.add(new SoundMetaData(soundId, soundLength));
			}
			
			// Determine size of sound data which is not on device
			long allSoundDataToReceiveLength = 0;
			// Each server sound is looked up by linear search in the device list. For example,
			// server ids 5 and 9 with lengths 100 and 200 against device list [9] give a total of
			// 100, and the second entry's id is set to 0. Because 0 is the marker, a server id of
			// 0 is never downloaded.
			for (int j = 0; j < soundIdCountOnServer; j++) {
				soundId = soundIdsOnServer.get(j).soundId;
				int i;
				for (i = 0; i < mp3FilesCountOnDevice; i++) {
					if (mp3FilesOnDevice.get(i) == soundId) {
						break;
					}
				}
				
				if (i == mp3FilesCountOnDevice) {
					// The sound is not on device
					allSoundDataToReceiveLength += soundIdsOnServer.get(j).length;
				} else {
					// The sound is on the device
					soundIdsOnServer.get(j).soundId = 0;
				}
			}
			
			// Held in a one-element array so the anonymous callback can add to it. The read and
			// written counts run across all sounds, so the percentage never restarts for each
			// file.
			long[] allSoundDataWritten = {0};
			long allSoundDataRead = 0;
		    // receive sound files
			for (int i = 0; i < soundIdCountOnServer; i++) {
				soundId = soundIdsOnServer.get(i).soundId;
				if (soundId != 0) {
					postResponse = HttpPost.postData("https://api.glasses.example/szemuveg/v1/?q=downloadSound&soundId=" + soundId, null);
				     
				    byte[] buffer = new byte[1024 * 125];
				    int read;
				    long publishedProgressPercent = 0;
				    // Total work is twice the bytes to receive. For example, 1000 bytes gives
				    // 2000, so reading 600 bytes shows 30% and writing all of them as well shows
				    // 100%.
				    long progressAll = allSoundDataToReceiveLength * 2;
				    // Every sound reuses the same sound.mp3, so each one must be loaded onto the
				    // device before the next download overwrites it.
				    File file = new File(mDownloadDataTaskParam.context.getFilesDir(), "sound.mp3");
		    		OutputStream output = new FileOutputStream(file);
				    while ((read = postResponse.inputStream.read(buffer)) != -1) {
				    	
				    	output.write(buffer, 0, read);
				    	allSoundDataRead += read;
				    	
					    long progressCurrent = allSoundDataRead + allSoundDataWritten[0];
					    long progressPercent = 100 * progressCurrent / progressAll;
					    
					    // Publishes only after the percentage has risen at least 3 points since
					    // the last publish.
					    if (progressPercent >= publishedProgressPercent + 3) {
					    	publishedProgressPercent = progressPercent;
					    	publishProgress((int)publishedProgressPercent);
					    }
					    
				    	// Cancellation is checked after each buffer. The partial file and the
				    	// stream are closed before returning -3, which is numerically equal to
				    	// ERROR_SERVER_COMMUNICATION but means cancelled here.
				    	if (isCancelled()) {
				    		output.flush();
				    		output.close();
				    		postResponse.inputStream.close();
				    		return -3;
				    	}
				    }
				    
				    output.flush();
				    output.close();
				    postResponse.inputStream.close();
					
				    // Copies into finals for the callback. finalAllSoundDataRead freezes the read
				    // total at this sound, so write progress adds to the bytes downloaded so far.
				    final long finalAllSoundDataRead = allSoundDataRead;
				    final long finalAllSoundDataToReceiveLength = allSoundDataToReceiveLength;
				    ProgressCallback callback = new ProgressCallback() {
						long progressCurrent;
						long progressPercent;
						long publishedProgressPercent = 0;
						long progressAll = finalAllSoundDataToReceiveLength * 2;
						
						public int progress(int writtenBytesCount) {
							allSoundDataWritten[0] += writtenBytesCount;
							
						    progressCurrent = finalAllSoundDataRead + allSoundDataWritten[0];
						    progressPercent = 100 * progressCurrent / progressAll;
						    
						    // The callback publishes at every whole-point rise, and returns 0 once
						    // the task is cancelled and 1 otherwise, for commandLoadMp3 to act on.
						    if (progressPercent >= publishedProgressPercent + 1) {
						    	publishedProgressPercent = progressPercent;
								publishProgress((int)publishedProgressPercent);
						    }
							
							return isCancelled() ? 0 : 1;
						}
					};
					
				    glassesCommunication.commandLoadMp3(soundId, file, callback);
				}
			}
			
			// Pauses 800 ms after the sound loads, then checks cancellation once more before the
			// movies are sent.
			Thread.sleep(800);
			
			if (isCancelled()) {
				return -3;
			}
			
            // transfer movies to the device
            glassesCommunication.commandLoadColorMovies(colorMoviesData, GlassesCommunication.COLOR_MOVIE_TYPE_USER_DEFAULT);
		    
			// Publishes the final percentage using float division. When every needed sound was
			// read and written, this comes to 100.
			publishProgress((int)((float)(allSoundDataWritten[0] + allSoundDataRead) / (2 * allSoundDataToReceiveLength) * 100));
        } catch (Exception e1) {
        	e1.printStackTrace();
	       	// Any failure vibrates for 300 ms and returns -2. Success below vibrates the same way,
	       	// while cancellation and a wrong argument count do not vibrate.
	       	Vibrator vib = (Vibrator) mDownloadDataTaskParam.context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(300);
        	return -2;
        }

       	Vibrator vib = (Vibrator) mDownloadDataTaskParam.context.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(300);
	
    	ret = 0;
        return ret;
    }
}
