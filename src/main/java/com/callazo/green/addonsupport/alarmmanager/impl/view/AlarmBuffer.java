/*
 * Keeps a fixed-capacity array of alarms whose first size slots stay sorted by the alarms' natural
 * order, with slot 0 treated as oldest, slot size-1 as newest, and null in the slots past size.
 * Binary search over that filled prefix gives exact and insertion positions, and the private
 * insert and remove helpers shift entries to keep the prefix sorted and contiguous. Every public
 * method locks on the instance, so a sequence such as findInsertionIndex followed by set needs its
 * own lock on the buffer to stay consistent.
 */
package com.callazo.green.addonsupport.alarmmanager.impl.view;

import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.impl.AlarmImpl;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This helper class is used for maintaining an Array of Alarms.
 * It handles insert/delete positions in a sorted array, as well as resizing.
 */
public class AlarmBuffer {

    // the array is protected by the instance's monitor.
    private Alarm[] array;
    /**
     * Count of filled slots, from 0 up to array.length.
     */
    private int size;

    /**
     * Creates a new buffer with the length specified by length.
     *
     * @param length the length of the array to store.
     */

    public AlarmBuffer(int length) {
        this.array = new Alarm[length];
    }

    public synchronized int length() {
        return array.length;
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Copies the shared prefix and clamps size, so shrinking drops the newest entries: capacity 10
     * holding 8, resized to 5, keeps slots 0 to 4 and size becomes 5.
     */
    public synchronized void setLength(int newSize) {
        Alarm[] newArray = new Alarm[newSize];
        System.arraycopy(array, 0, newArray, 0, Math.min(array.length, newArray.length));
        array = newArray;
        size = Math.min(newSize, size);
    }

    /**
     * Clears every slot first so no stale alarm survives past the new size; list entries beyond
     * capacity are ignored, e.g. capacity 3 given 5 alarms ends with size 3.
     */
    public synchronized void insert(List<Alarm> alarms) {
        Arrays.fill(array, 0, array.length, null);
        int i = 0;
        for (Iterator<Alarm> alarmsIter = alarms.iterator(); i < array.length && alarmsIter.hasNext();) {
            array[i++] = alarmsIter.next();
        }

        size = i;
    }

    public synchronized Alarm getOldestInBuffer() {
        return size == 0 ? null : array[0];
    }

    public synchronized Alarm getNewestInBuffer() {
        return size == 0 ? null : array[size - 1];
    }

    public synchronized Alarm get(int idx) {
        return array[idx];
    }

    public synchronized void set(int idx, Alarm alarm) {
        array[idx] = alarm;
    }

    public synchronized List<Alarm> subList(int startIdx, int endIdx) {
        return Arrays.asList(Arrays.copyOfRange(array, startIdx, endIdx));
    }

    public synchronized int findIndex(Alarm alarm) {
        // Searches only the filled prefix; a miss returns -(insertion point)-1, as
        // Arrays.binarySearch defines.
        return Arrays.binarySearch(array, 0, size, alarm);
    }

    public synchronized int findInsertionIndex(Alarm alarm) {
        // Returns -1 when the buffer is empty or the alarm sorts before slot 0 or after slot
        // size-1, because its place lies outside the buffered range; otherwise a miss is turned
        // back into the insertion point, e.g. -4 becomes 3.
        if (size == 0 || alarm.compareTo(array[0]) < 0 || alarm.compareTo(array[size - 1]) > 0) {
            return -1;
        }

        int idx = findIndex(alarm);
        return idx >= 0 ? idx : -idx - 1;
    }

    public synchronized int findInsertionIndex(Date date) {
        CoreEventRecord eventRecord = new CoreEventRecord();
        // Builds a probe alarm whose record ID is the date's millisecond time times 1000, e.g.
        // 1,500 ms gives 1,500,000, and locates it like a stored alarm.
        eventRecord.setRecordID(date.getTime() * 1000);
        Alarm alarm = new AlarmImpl(new CoreEventRecordUnmodifiable(eventRecord), null);

        if (size == 0 || alarm.compareTo(array[0]) < 0 || alarm.compareTo(array[size - 1]) > 0) {
            return -1;
        }

        int idx = findIndex(alarm);
        return idx >= 0 ? idx : -idx - 1;
    }

    private void insertAtIndex(int index, Alarm alarm) {
        // Shifts everything from index one slot right across the whole array; when the buffer is
        // full the last entry falls off and size stays at capacity.
        System.arraycopy(array, index, array, index + 1, array.length - index - 1);
        array[index] = alarm;
        if (size < array.length) {
            size++;
        }
    }

    public synchronized void insertAsOldest(Alarm alarm) {
        insertAtIndex(0, alarm);
    }

    public synchronized void insertAsNewest(Alarm alarm) {
        if (size < array.length) {
            array[size++] = alarm;
        } else {
            // When full, the entry in slot 0 is discarded and the rest slide left to free the last
            // slot.
            System.arraycopy(array, 1, array, 0, size - 1);
            array[array.length - 1] = alarm;
        }
    }

    public synchronized boolean insertIfInBuffer(Alarm alarm) {
        int index = findInsertionIndex(alarm);
        // Adds the alarm only when it falls inside the buffered range and is not already the entry
        // at its insertion point.
        if (index >= 0 && !array[index].equals(alarm)) {
            insertAtIndex(index, alarm);
            return true;
        }
        return false;
    }

    private void removeAtIndex(int index) {
        // Requires 0 <= index < size; the vacated tail slot is nulled so slots past size stay
        // empty.
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        array[size - 1] = null;
        size--;
    }

    public synchronized void removeOldest() {
        removeAtIndex(0);
    }

    public synchronized void removeNewest() {
        removeAtIndex(size - 1);
    }

    public synchronized boolean removeIfInBuffer(Alarm alarm) {
        // The index here is an insertion point, so the entry at that point is removed only when
        // it equals the given alarm.
        int index = findInsertionIndex(alarm);
        if (index >= 0 && array[index].equals(alarm)) {
            removeAtIndex(index);
            return true;
        }
        return false;
    }

    public synchronized void clear() {
        Arrays.fill(array, null);
        size = 0;
    }
}
