/*
 * Holds one battery reading as package-visible charging, voltage and mains fields set by the
 * constructor.
 */
package pl.selletor.hu.glasses.communication;

public class BatteryState
{
	long charging;
	float batteryVoltage;
	long mains;

	public BatteryState(long charging, float batteryVoltage, long mains)
	{
		this.charging = charging;
		this.batteryVoltage = batteryVoltage;
		this.mains = mains;
	}
}
