/*
 * Asks the server which firmware is newest for the connected glasses' hardware revision and
 * returns the answer in a GetFirmwareDataTaskReturnValue. The device version is read first and its
 * hardware numbers are posted. The reply body is then parsed as query-string fields error, size
 * and version into a new FirmwareData. The return object and its firmwareData are always non-null.
 * ret holds SUCCESS or an error code, and on failure the data may be only partly filled.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import pl.selletor.hu.glasses.models.FirmwareData;
import pl.selletor.hu.glasses.utils.HttpPost;
import pl.selletor.hu.glasses.utils.HttpPost.PostData;
import pl.selletor.hu.glasses.utils.HttpPost.PostResponse;

public class GetFirmwareDataTask extends AsyncTask<GetFirmwareDataTask.GetFirmwareDataTaskParam, Integer, GetFirmwareDataTask.GetFirmwareDataTaskReturnValue> {
	private static final String TAG = GetFirmwareDataTask.class.getSimpleName();

	private GetFirmwareDataTaskParam mGetFirmwareDataTaskParam;
	
	public static class GetFirmwareDataTaskParam {
		public Context context;
		public GlassesCommunication glassesCommunication;
		
		public GetFirmwareDataTaskParam(Context context, GlassesCommunication glassesCommunication) {
			this.context = context;
			this.glassesCommunication = glassesCommunication;
		}
	}
	
	/**
	 * ret holds a GlassesCommunication result code, and firmwareData is filled as far as the task
	 * got.
	 */
	public static class GetFirmwareDataTaskReturnValue {
		public int ret;
		public FirmwareData firmwareData;
	}
	
	protected GetFirmwareDataTaskReturnValue doInBackground(GetFirmwareDataTaskParam... getFirmwareDataTaskParam) {
    	GetFirmwareDataTaskReturnValue ret = new GetFirmwareDataTaskReturnValue();
    	FirmwareData firmwareData = new FirmwareData();
    	ret.firmwareData = firmwareData;
    	
    	int count = getFirmwareDataTaskParam.length;
        if (count != 1) {
            ret.ret = GlassesCommunication.ERROR_INTERNAL;
        	return ret;
        }
        
    	mGetFirmwareDataTaskParam = getFirmwareDataTaskParam[0];
    	GlassesCommunication glassesCommunication = mGetFirmwareDataTaskParam.glassesCommunication;
		
		try {
	        // stop using persistent connections
			System.setProperty("http.keepAlive", "false");

            firmwareData.deviceVersion = glassesCommunication.commandGetVersionNumber();

            // check for available firmware updates
		    ArrayList<PostData> postDataParams = new ArrayList<PostData>();
		    PostResponse postResponse;
		    
		    postDataParams.add(new PostData("hardwareMajor", String.valueOf(firmwareData.deviceVersion.hardwareVersionMajor)));
		    postDataParams.add(new PostData("hardwareMinor", String.valueOf(firmwareData.deviceVersion.hardwareVersionMinor)));
		    
			postResponse = HttpPost.postData("https://api.glasses.example/szemuveg/v1/native/get_last_fw_version", postDataParams, mGetFirmwareDataTaskParam.context);
			// A nonzero errorCode from the HTTP helper ends the task before the body is read.
			if (postResponse.errorCode != 0) {
	            ret.ret = GlassesCommunication.ERROR_SERVER_COMMUNICATION;
	        	return ret;
			}
		    
		    byte[] fwDataRaw = IOUtils.toByteArray(postResponse.inputStream);
		    postResponse.inputStream.close();
	    	String fwDataStr = new String(fwDataRaw, "UTF-8");
	    	Map<String,String> fwDataHash = IOUtils.splitQuery(fwDataStr);

	    	// A missing or non-numeric error field becomes -1 and counts as failure, so the reply
	    	// must carry error=0 explicitly.
	    	Integer error = NumberUtils.toInt(fwDataHash.get("error"), -1);
	    	if (error != 0) {
	            ret.ret = GlassesCommunication.ERROR_SERVER_COMMUNICATION;
	        	return ret;
	    	}
			
			// A missing or invalid size becomes 0, and version stays null when the field is
			// absent.
			firmwareData.lastFirmwareFileLength = NumberUtils.toInt(fwDataHash.get("size"), 0);
			firmwareData.lastFirmwareVersion = fwDataHash.get("version");
        } catch (IOException e1) {
        	// communication error
            ret.ret = GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
        	// The IOException path covers both the device version query and the HTTP exchange.
        	return ret;
        } catch (Exception e1) {
        	// unknown exception
            ret.ret = GlassesCommunication.ERROR_UNKNOWN;
        	return ret;
        } 
        
        ret.ret = GlassesCommunication.SUCCESS;
        return ret;
    }
}
