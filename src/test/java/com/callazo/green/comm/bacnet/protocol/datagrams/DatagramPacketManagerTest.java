/*
 * Checks the packet cache of DatagramPacketManager when two callers race for its last free slot.
 * The test fills the cache to one below MAX_DATAGRAMS_ARRAY_SIZE and takes the private lockObject
 * through reflection. It then holds that lock while two threads call get, so both wait on it. Once
 * the lock is released, both calls must finish within five seconds. The created count must be (MAX
 * − 1) + 2 = MAX + 1.
 */
package com.callazo.green.comm.bacnet.protocol.datagrams;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Datagram packets are reused from a fixed-size cache; usage is counted per cached packet.
 */
class DatagramPacketManagerTest {

    @Test
    void twoThreadsTakingTheLastCacheSlotBothGetAPacket() throws Exception {
        DatagramPacketManager manager = new DatagramPacketManager("test", new DatagramCacheStatistics(), 16);
        for (int i = 0; i < DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE - 1; i++) {
            manager.get();
        }
        Field lock = DatagramPacketManager.class.getDeclaredField("lockObject");
        lock.setAccessible(true);
        FutureTask<DatagramPacketWrapper> first = new FutureTask<>(manager::get);
        FutureTask<DatagramPacketWrapper> second = new FutureTask<>(manager::get);
        // both callers find one free slot and meet at the cache lock
        synchronized (lock.get(manager)) {
            Thread one = new Thread(first);
            Thread two = new Thread(second);
            one.start();
            two.start();
            // Release comes only once both threads are BLOCKED, so neither can take the slot
            // before the other has reached the lock.
            while (one.getState() != Thread.State.BLOCKED || two.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
        }
        first.get(5, TimeUnit.SECONDS);
        second.get(5, TimeUnit.SECONDS);
        assertEquals(DatagramPacketManager.MAX_DATAGRAMS_ARRAY_SIZE + 1, manager.getCreatedCount());
    }
}
