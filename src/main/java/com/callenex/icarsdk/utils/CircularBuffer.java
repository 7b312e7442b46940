/*
 * A fixed-size ring of floats: add writes at head and get reads at tail, each index wrapping
 * modulo the array length. The buffer counts as full when advancing head would reach tail, so a
 * capacity of n holds at most n-1 unread values. The statistics methods read the whole backing
 * array, including slots never written and values already read, not only the unread range.
 */
package com.callenex.icarsdk.utils;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

public class CircularBuffer<T>
{
    /**
     * Counts successful adds since construction or the last clear; get never decreases it.
     */
    private int elm_introduits;
    private int mida_max;
    private float[] buffer;
    private int tail;
    private int head;

    public CircularBuffer(float capacity) {
        // The capacity is truncated to an int, so 4.7 gives 4 slots.
        this.buffer = new float[(int)capacity];
        tail = 0;
        head = 0;
        elm_introduits = 0;
        mida_max = (int)capacity;
    }

    public void add(float toAdd) {

        if ((head + 1) % buffer.length != tail){
            buffer[head++] = toAdd;
            head %= buffer.length;
            elm_introduits++;
        }
        else {
            throw new BufferOverflowException();
        }

    }

    public void clear() {
        buffer = new float[mida_max];
        tail = 0;
        head = 0;
        elm_introduits = 0;
    }

    public float get() {

        int t = this.tail;
        // When tail has wrapped past head, shifting it back by the length makes the tail < head
        // test mean "not empty". For example, length 4, tail 3 and head 1 give t = -1, so a value
        // is returned. Tail equal to head means empty.
        if (t > this.head)
        {
            t = t-buffer.length;
        }

        if (t < this.head) {
            float element = buffer[tail++];
            tail %= buffer.length;
            return element;
        } else {
            throw new BufferUnderflowException();
        }

    }

    public float getElementAtPosition(int x) {
        return buffer[x];
    }

    public int getMidaMax()
    {
        return mida_max;
    }

    public int getNumElementsIntroduits()
    {
        return elm_introduits;
    }

    public float mean()
    {
        if (this.buffer.length == 0)
            return 0;

        return this.sum()/this.buffer.length;
    }

    public float std()
    {
        float mean = this.mean();

        double sum = 0.0;

        for (float valor : this.buffer) {
            sum += Math.pow((valor - mean), 2);
        }

        return (float)Math.sqrt(sum/this.buffer.length);
    }

    public float sum()
    {
        float sum = 0;
        for (float value : this.buffer) {
            sum += value;
        }
        return sum;
    }

    @Override
    public String toString()
    {
        return "CircularBuffer(" + "size=" + (this.buffer).length + ", head=" + this.head + ", tail=" + this.tail  + ")";
    }
}
