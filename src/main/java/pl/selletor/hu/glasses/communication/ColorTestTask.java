/*
 * Sends one color-test command to the glasses on a background thread. It takes exactly one
 * parameter, which names the color and the connection. A wrong parameter count returns
 * ERROR_INTERNAL, and any exception from the command returns ERROR_DEVICE_COMMUNICATION. Otherwise
 * the task returns SUCCESS.
 */
package pl.selletor.hu.glasses.communication;

import android.os.AsyncTask;

public class ColorTestTask extends AsyncTask<ColorTestTask.ColorTestTaskParam, Integer, Integer>
{
	static public class ColorTestTaskParam
	{
		public ColorTestTaskParam(int color, GlassesCommunication glassesCommunication)
		{
			this.color = color;
			this.glassesCommunication = glassesCommunication;
		}

		public int color;
		public GlassesCommunication glassesCommunication;
	}

	protected ColorTestTaskParam mColorTestTaskParam;

	protected Integer doInBackground(ColorTestTaskParam... colorTestTaskParamArray)
	{
		int count = colorTestTaskParamArray.length;

		if (count != 1)
		{
			return GlassesCommunication.ERROR_INTERNAL;
		}

		mColorTestTaskParam = colorTestTaskParamArray[0];

		GlassesCommunication glassesCommunication = mColorTestTaskParam.glassesCommunication;

		int color = mColorTestTaskParam.color;

		try
		{
			glassesCommunication.commandTestColor(color);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
		}

		return GlassesCommunication.SUCCESS;
	}
}
