/*
 * Pairs the version reported by a device with the latest firmware version name and file length.
 */
package pl.selletor.hu.glasses.models;

import pl.selletor.hu.glasses.communication.DeviceVersion;

public class FirmwareData {
    public DeviceVersion deviceVersion;
    public String lastFirmwareVersion;
    public long lastFirmwareFileLength;
}
