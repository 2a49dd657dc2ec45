/*
 * Streams an MP3 from a URL straight to the glasses on a background thread, without saving it. The
 * URL is requested with an empty POST, and the response stream is handed to commandStreamMp3 with
 * a callback that only reports whether the task has been cancelled. Returns SUCCESS,
 * ERROR_INTERNAL for a wrong argument count, ERROR_SERVER_COMMUNICATION when no response stream
 * arrives, and ERROR_DEVICE_COMMUNICATION for any exception.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.os.AsyncTask;

import pl.selletor.hu.glasses.utils.HttpPost;
import pl.selletor.hu.glasses.utils.HttpPost.PostResponse;

public class Mp3StreamTask extends AsyncTask<Mp3StreamTask.Mp3StreamTaskParam, Integer, Integer> {
	
	private static final String TAG = Mp3StreamTask.class.getSimpleName();

	private Mp3StreamTaskParam mMp3StreamTaskParam;
	
	public static class Mp3StreamTaskParam {
		public String url;
		public Context context;
		public GlassesCommunication glassesCommunication;
		
		public Mp3StreamTaskParam(String url, Context context, GlassesCommunication glassesCommunication) {
			this.url = url;
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}
	}
	
    protected Integer doInBackground(Mp3StreamTaskParam... requestedFiles) {
    	
    	Integer ret = GlassesCommunication.ERROR_INTERNAL;
    	
    	int count = requestedFiles.length;
        if (count != 1) {
        	return ret;
        }
        
    	mMp3StreamTaskParam = requestedFiles[0];
    	GlassesCommunication glassesCommunication = mMp3StreamTaskParam.glassesCommunication;
    	
    	String streamUrl = mMp3StreamTaskParam.url;
			
		try {
		    PostResponse postResponse = HttpPost.postData(streamUrl, null);
		    if (postResponse != null && postResponse.inputStream != null){
			    // The finally block closes the HTTP stream whether streaming finishes, is
			    // cancelled or throws.
			    try {
				    glassesCommunication.commandStreamMp3(postResponse.inputStream, new ProgressCallback() {
						
						// Returns 0 once the task is cancelled and 1 otherwise. The byte count is
						// not used.
						public int progress(int writtenBytesCount) {
							return isCancelled() ? 0 : 1;
						}
					});
			    } finally {
				    postResponse.inputStream.close();
			    }
		    }
		    else {
			    // The server answered with an error status, so there is nothing to stream.
			    return GlassesCommunication.ERROR_SERVER_COMMUNICATION;
		    }
        } 
		catch (Exception e1) {
        	e1.printStackTrace();
        	return GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
        }

        ret = GlassesCommunication.SUCCESS;
        return ret;
    }
}
