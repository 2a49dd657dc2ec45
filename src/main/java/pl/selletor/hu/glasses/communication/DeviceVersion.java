/*
 * Holds the version details read from the glasses: protocol version, device id, firmware version
 * string, bdAddress, and the hardware major and minor numbers, all public and set in one
 * constructor call.
 */
package pl.selletor.hu.glasses.communication;

public class DeviceVersion
{
	public long protocolVersion;
	public long deviceId;
	public String firmwareVersion;
	public String bdAddress;
	public int hardwareVersionMajor;
	public int hardwareVersionMinor;

	public DeviceVersion(long protocolVersion, long deviceId, String firmwareVersion, String bdAddress,
						 int hardwareVersionMajor, int hardwareVersionMinor)
	{
		this.protocolVersion = protocolVersion;
		this.deviceId = deviceId;
		this.firmwareVersion = firmwareVersion;
		this.bdAddress = bdAddress;
		this.hardwareVersionMajor = hardwareVersionMajor;
		this.hardwareVersionMinor = hardwareVersionMinor;
	}
}
