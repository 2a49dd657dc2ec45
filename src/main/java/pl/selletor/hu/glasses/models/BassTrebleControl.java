/*
 * Serializable holder of bass and treble levels and their frequencies, all starting at zero.
 */
package pl.selletor.hu.glasses.models;

import java.io.Serializable;

public class BassTrebleControl implements Serializable {
    public int bass = 0;
    public int bassFreq = 0;
    public int treble = 0;
    public int trebleFreq = 0;
}
