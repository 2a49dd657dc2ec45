/*
 * Defines what a link to the glasses must provide: lifecycle calls, one-shot commands that query
 * or set device state, and bulk transfers of sounds, color movies and firmware that report
 * progress through ProgressCallback. Every command can throw IOException, which the tasks in this
 * package turn into a device communication failure. The constants give the shared result codes and
 * the color movie types.
 */
package pl.selletor.hu.glasses.communication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import pl.selletor.hu.glasses.models.ColorMovieMetaData;
import pl.selletor.hu.glasses.models.PlayStateData;
import pl.selletor.hu.glasses.models.SensorData;
import pl.selletor.hu.glasses.models.UsageData;

public interface GlassesCommunication {
	
	public void init();
	public void destroy();
	public void connect() throws IOException;
	public void disconnect() throws IOException;
	public boolean isConnected();
	public DeviceVersion commandGetVersionNumber() throws IOException;
	public void commandTestColor(int color) throws IOException;
	public void commandGetColorMovieMetaData(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException;
	public void commandGetColorMovieMetaDataV2(int type, ColorMovieMetaData.ColorMovieMetaDataParam colorMovieMetaDataParam) throws IOException;
	public SensorData commandGetSensorData() throws IOException;
	public void commandSetDateTime() throws IOException;
	public void commandSetPlayState(PlayStateData playStateData) throws IOException;
	public UsageData commandGetUsageData() throws IOException;
	public ArrayList<Long> commandGetMp3List() throws IOException;
	public void commandStreamMp3(InputStream is, ProgressCallback progressCallback) throws IOException;
	public void commandLoadMp3(long id, File inputFile, ProgressCallback progressCallback) throws IOException;
	public void commandLoadColorMovies(byte[] data, int type) throws IOException;
	public void commandUpdateFirmware(File inputFile, ProgressCallback progressCallback) throws IOException;
	public BatteryState commandGetBatteryState() throws IOException;
	
	/**
	 * Zero means success and negatives mean errors. These codes are returned by the firmware and
	 * streaming tasks, while DownloadDataTask uses bare literals whose values overlap them, with
	 * -3 there meaning cancelled.
	 */
	public static final int SUCCESS = 0;
	
	public static final int ERROR_INTERNAL = -1;
	
	public static final int ERROR_DEVICE_COMMUNICATION = -2;
	
	public static final int ERROR_SERVER_COMMUNICATION = -3;
	
	public static final int ERROR_UNKNOWN = -4;
	
	public static final int ERROR_CANCELLED = -5;
	
	/**
	 * Type passed to commandLoadColorMovies. DownloadDataTask loads downloaded compilations as
	 * COLOR_MOVIE_TYPE_USER_DEFAULT.
	 */
	public static final int COLOR_MOVIE_TYPE_USER_DEFAULT = 1;
	
	public static final int COLOR_MOVIE_TYPE_USER = 2;
	
	public static final int COLOR_MOVIE_TYPE_USER_STREAM = 3;
}
