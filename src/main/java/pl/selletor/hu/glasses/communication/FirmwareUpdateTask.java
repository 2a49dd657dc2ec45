/*
 * Downloads the latest firmware for the device's hardware revision into a local file, then writes
 * it to the glasses while publishing a combined progress percentage. It needs
 * firmwareData.lastFirmwareFileLength set to a positive value beforehand, as GetFirmwareDataTask
 * fills it from the server's size field. That length sizes the progress total and checks the
 * download. Results use the GlassesCommunication codes: SUCCESS, ERROR_INTERNAL for a wrong
 * argument count, ERROR_CANCELLED, ERROR_SERVER_COMMUNICATION for a length mismatch,
 * ERROR_DEVICE_COMMUNICATION for any IOException, and ERROR_UNKNOWN for anything else.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.selletor.hu.glasses.models.FirmwareData;
import pl.selletor.hu.glasses.utils.HttpPost;
import pl.selletor.hu.glasses.utils.HttpPost.PostData;
import pl.selletor.hu.glasses.utils.HttpPost.PostResponse;

public class FirmwareUpdateTask extends AsyncTask<FirmwareUpdateTask.FirmwareUpdateTaskParam, Integer, Integer> {
	
	private static final String TAG = FirmwareUpdateTask.class.getSimpleName();

	private FirmwareUpdateTaskParam mFirmwareUpdateTaskParam;
	
	public static class FirmwareUpdateTaskParam {
		public FirmwareData firmwareData;
		public Context context;
		public GlassesCommunication glassesCommunication;
		
		public FirmwareUpdateTaskParam(FirmwareData firmwareData, Context context, GlassesCommunication glassesCommunication) {
			this.firmwareData = firmwareData;
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}
	}
	
    protected Integer doInBackground(FirmwareUpdateTaskParam... requestedFiles) {
    	
    	Integer ret = GlassesCommunication.ERROR_INTERNAL;
    	
    	int count = requestedFiles.length;
        if (count != 1) {
        	return ret;
        }
        
    	mFirmwareUpdateTaskParam = requestedFiles[0];
    	GlassesCommunication glassesCommunication = mFirmwareUpdateTaskParam.glassesCommunication;
		FirmwareData firmwareData = mFirmwareUpdateTaskParam.firmwareData;
			
		try {
	        // stop using persistent connections
			System.setProperty("http.keepAlive", "false");

            // Refreshes deviceVersion on the shared FirmwareData so that the hardware major and
            // minor numbers sent to the server match the connected device.
            firmwareData.deviceVersion = glassesCommunication.commandGetVersionNumber();

		    ArrayList<PostData> postDataParams = new ArrayList<PostData>();
		    PostResponse postResponse;
		    
		    postDataParams.add(new PostData("hardwareMajor", String.valueOf(firmwareData.deviceVersion.hardwareVersionMajor)));
		    postDataParams.add(new PostData("hardwareMinor", String.valueOf(firmwareData.deviceVersion.hardwareVersionMinor)));
		    
			postResponse = HttpPost.postData("https://api.glasses.example/szemuveg/v1/native/get_last_fw", postDataParams, mFirmwareUpdateTaskParam.context);

	        // Download new firmware file
	        byte[] buffer = new byte[1024 * 125];
	        long[] allDataWritten = {0};
	        long allDataRead = 0;
	        long publishedProgressPercent = 0;
	        // Each byte counts twice, once downloaded and once written. For example, a 50,000-byte
	        // image gives 100,000, so a finished download shows 50%.
	        long progressAll = firmwareData.lastFirmwareFileLength * 2;
	        
	        File file = new File(mFirmwareUpdateTaskParam.context.getFilesDir(), "last_fw.dat");
    		OutputStream output = new FileOutputStream(file);
		    int read;
		    while ((read = postResponse.inputStream.read(buffer)) != -1) {
	    		output.write(buffer, 0, read);
		    	allDataRead += read;
		    	
			    long progressCurrent = allDataRead + allDataWritten[0];
			    long progressPercent = 100 * progressCurrent / progressAll;
			    
			    if (progressPercent >= publishedProgressPercent + 3) {
			    	publishedProgressPercent = progressPercent;
			    	publishProgress((int)publishedProgressPercent);
			    }
			    
		    	if (isCancelled()) {
		    		output.flush();
		    		output.close();
		    		postResponse.inputStream.close();
		    		return GlassesCommunication.ERROR_CANCELLED;
		    	}
		    }
				
		    output.flush();
		    output.close();
		    postResponse.inputStream.close();
			
			// An empty download, or one whose size differs from the announced length, stops here
			// before anything is sent to the device.
			if (allDataRead == 0 || allDataRead != firmwareData.lastFirmwareFileLength) {
				return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
			}
			
		    final long finalAllDataRead = allDataRead;
		    // Write progress adds to the full download total and publishes at every whole-point
		    // rise. It returns 0 once the task is cancelled so the transfer can be told to stop.
		    ProgressCallback callback = new ProgressCallback() {
				long progressCurrent;
				long progressPercent;
				long publishedProgressPercent = 0;
				long progressAll = firmwareData.lastFirmwareFileLength * 2;
				
				public int progress(int writtenBytesCount) {
					allDataWritten[0] += writtenBytesCount;
					
				    progressCurrent = finalAllDataRead + allDataWritten[0];
				    progressPercent = 100 * progressCurrent / progressAll;
				    
				    if (progressPercent >= publishedProgressPercent + 1) {
				    	publishedProgressPercent = progressPercent;
						publishProgress((int)publishedProgressPercent);
				    }
					
					return isCancelled() ? 0 : 1;
				}
			};
			
		    // Runs only after the file is closed. Any IOException from this call, or from the
		    // earlier HTTP download, maps to ERROR_DEVICE_COMMUNICATION.
		    glassesCommunication.commandUpdateFirmware(file, callback);

			Thread.sleep(800);
        } 
		catch (IOException e1) {
        	// communication error
        	return GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
        }
		catch (Exception e1) {
        	// unknown exception
        	return GlassesCommunication.ERROR_UNKNOWN;
        } 

        ret = GlassesCommunication.SUCCESS;
        return ret;
    }
}
