/*
 * Starts a connect task that signals it is running and then blocks, and checks isAlive while the
 * task is blocked. The finally block releases the task so its thread can finish even if the
 * assertion fails.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The SC state machine's scheduler while a hub connect runs on the connect thread.
 */
class StateMachineSchedulerImplTest
{
	@Test
	void isAliveWhileAConnectRuns() throws Exception
	{
		StateMachineSchedulerImpl scheduler = new StateMachineSchedulerImpl();
		CountDownLatch connecting = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		scheduler.runConnect(() -> {
			connecting.countDown();
			try { release.await(); } catch (InterruptedException e) { }
		});
		connecting.await();
		try
		{
			assertTrue(scheduler.isAlive());
		}
		finally
		{
			release.countDown();
		}
	}
}
