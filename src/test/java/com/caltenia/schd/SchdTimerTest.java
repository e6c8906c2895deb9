package com.caltenia.schd;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import static com.caltenia.schd.SchdProcessTest.await;
import static com.caltenia.schd.SchdProcessTest.awaitEnd;
import static org.junit.jupiter.api.Assertions.*;

public class SchdTimerTest
{
	public static class TimerJob
	{
		static SchdTimer timer;
		static CountDownLatch ticks = new CountDownLatch( 2 );

		public static void main( String[] args ) throws InterruptedException
		{
			// made on a thread that main starts, so it belongs to the process through the group
			Thread t = new Thread( () -> timer = new SchdTimer( time -> ticks.countDown(), 0, 10 ) );
			t.start();
			t.join();
			await( ticks );
		}
	}

	@Test
	void timerOfAProcessStopsWhenMainReturns() throws InterruptedException
	{
		SchdProcess p = new SchdProcess( "timer", TimerJob.class.getName(), new String[0] );
		// the process can only end once its timer's thread has been stopped
		awaitEnd( p );
		assertSame( p, TimerJob.timer.process );

		SchdTimer elsewhere = new SchdTimer( time -> {} );
		assertNull( elsewhere.process );
		elsewhere.dispose();
	}

	@Test
	void adjustReplacesTheTaskThatFires() throws InterruptedException
	{
		List<Long> times = new CopyOnWriteArrayList<Long>();
		CountDownLatch made = new CountDownLatch( 1 );
		CountDownLatch done = new CountDownLatch( 2 );
		SchdTimer[] timer = new SchdTimer[1];
		Date first = new Date( System.currentTimeMillis() + 50 );
		timer[0] = new SchdTimer( time ->
		{
			await( made );
			times.add( time );
			// the first tick of the fast periodic task replaces it by one shot that comes much later
			if ( times.size() == 1 )
				timer[0].adjust( 200 );
			done.countDown();
		}, first, 5 );
		made.countDown();
		await( done );
		assertEquals( first.getTime(), times.get( 0 ) );
		assertEquals( timer[0].getTimestamp(), times.get( 1 ) );
		assertTrue( times.get( 1 ) >= first.getTime() + 200 );
		timer[0].dispose();
		assertEquals( 2, times.size() );
	}
}
