/*
 * Raw usage bytes paired with a version number.
 */
package pl.selletor.hu.glasses.models;

public class UsageData {
    public byte[] rawData;
    public int version;
}
