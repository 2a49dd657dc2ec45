/*
 * Raw sensor bytes paired with a version number.
 */
package pl.selletor.hu.glasses.models;

public class SensorData {
    public byte[] rawData;
    public int version;
}
