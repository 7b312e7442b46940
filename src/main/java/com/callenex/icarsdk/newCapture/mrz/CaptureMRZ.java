package com.callenex.icarsdk.newCapture.mrz;

/**
 * The latest MRZ readings, kept in a ring so equal readings can be counted before one is accepted.
 */
public class CaptureMRZ {

    private static final int NUM_READINGS = 10;

    public String[] m_ArrayMrz = new String[NUM_READINGS];
    public int m_Index_ArrayMrz = 0;

    /**
     * Empties every slot ("" never equals a reading, which is not empty) and starts again at slot 0.
     */
    public void InitializeData() {
        for (int i = 0; i < m_ArrayMrz.length; i++) {
            m_ArrayMrz[i] = "";
        }
        m_Index_ArrayMrz = 0;
    }

    /**
     * Moves to the next slot, back to the first after the last.
     */
    public void IncrementIndex() {
        m_Index_ArrayMrz = (m_Index_ArrayMrz + 1) % m_ArrayMrz.length;
    }
}
