/*
 * Runs scheduler processes through SchdProcess and checks what the job ran, where its threads
 * live, how it ends and what it logs. Each nested job class is a fixture that leaves its
 * observations in static fields or latches, which the tests read after the process ends. The
 * helper await bounds every wait. The helper awaitEnd checks that a finished process has left
 * ProcessManager's table. The helper logOf captures standard error around a run. The latches are
 * created once per class load, so each job that counts one down suits a single run.
 */
package com.caltenia.schd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

public class SchdProcessTest
{
	//
	// классы, которые запускают процессы
	//
	public static class StaticJob
	{
		/**
		 * Holds the arguments from the most recent StaticJob.main call; ChildJob also writes it,
		 * so a test should read it only after the job it started.
		 */
		static String[] args;

		public static void main( String[] args )
		{
			StaticJob.args = args;
		}
	}

	public static class ChildJob
	{
		static SchdProcess self;
		static Thread child;
		/**
		 * returned tells the test that self and child are set; release keeps the child thread
		 * alive after main returns.
		 */
		static CountDownLatch returned = new CountDownLatch( 1 );
		static CountDownLatch release = new CountDownLatch( 1 );

		public static void main( String[] args )
		{
			StaticJob.main( args );
			// Looked up while main is still running on the process thread, so the test can compare
			// it with the SchdProcess it constructed.
			ChildJob.self = ProcessManager.getProcess( Thread.currentThread() );
			// Placed in a new subgroup of the process's group; getProcess still finds the process
			// because ThreadGroup.parentOf also accepts descendants.
			ChildJob.child = new Thread( new ThreadGroup( "child" ), () -> await( release ) );
			ChildJob.child.start();
			returned.countDown();
		}
	}

	public static class InstanceJob implements Disposable
	{
		/**
		 * killAnswersByKindOfMain expects kill to return 0 and set this flag for an instance main
		 * that implements Disposable.
		 */
		boolean disposed;

		public void main( String[] args )
		{
		}

		public void dispose()
		{
			this.disposed = true;
		}
	}

	public static class PlainInstanceJob
	{
		public void main( String[] args )
		{
		}
	}

	public static class NoMainJob
	{
	}

	public static class NoConstructorJob
	{
		/**
		 * With only an int constructor, no no-argument instance can be made, and the run is
		 * expected to end with a logged error.
		 */
		public NoConstructorJob( int i )
		{
		}

		public void main( String[] args )
		{
		}
	}

	public static class ThrowingJob
	{
		public static void main( String[] args )
		{
			throw new IllegalStateException( "job failed" );
		}
	}

	public static class ResourceJob
	{
		static int disposed;
		static CountDownLatch childMayEnd = new CountDownLatch( 1 );

		public static void main( String[] args )
		{
			SchdProcess self = ProcessManager.getProcess( Thread.currentThread() );
			Disposable counted = () -> disposed++;
			// Registered twice on purpose: the test expects disposed to equal 1, so a repeated
			// resource is released only once.
			self.registerResource( counted );
			self.registerResource( counted );
			// Its failure is expected in the log as "cannot release resource", and the resource
			// after it must still run.
			self.registerResource( () -> { throw new IllegalStateException( "cannot" ); } );
			self.registerResource( () -> childMayEnd.countDown() );
			// the process waits for this thread, so the resources must be released before that wait
			new Thread( () -> await( childMayEnd ) ).start();
		}
	}

	//
	// помощники
	//
	static void await( CountDownLatch latch )
	{
		try
		{
			// A ten-second bound makes a stuck latch fail the test instead of hanging it.
			assertTrue( latch.await( 10, TimeUnit.SECONDS ) );
		}
		catch ( InterruptedException e )
		{
			// Wrapped in an unchecked error so the helper can be called from lambdas that cannot
			// throw InterruptedException.
			throw new AssertionError( e );
		}
	}

	// ждёт завершения процесса и проверяет, что его больше нет в таблице
	static void awaitEnd( SchdProcess p ) throws InterruptedException
	{
		p.getThread().join( 10000 );
		assertFalse( p.getThread().isAlive() );
		// The probe thread is never started; getProcess only reads its group, so null means the
		// process was removed from the table.
		assertNull( ProcessManager.getProcess( new Thread( p.getThreadGroup(), () -> {} ) ) );
	}

	// запускает процесс, ждёт его завершения и возвращает записанное в лог
	static String logOf( String className ) throws InterruptedException
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr( new PrintStream( out, true ) );
		try
		{
			awaitEnd( new SchdProcess( "p", className, new String[0] ) );
		}
		finally
		{
			// Restored in finally so that a failed assertion in awaitEnd does not leave other
			// tests writing into this buffer.
			System.setErr( err );
		}
		return out.toString();
	}

	//
	// тесты
	//
	@Test
	void staticMainRunsWithArgsAndStaysUntilItsThreadsEnd() throws InterruptedException
	{
		SchdProcess p = new SchdProcess( "static", ChildJob.class.getName(), new String[]{ "a", "b" } );
		await( ChildJob.returned );
		assertArrayEquals( new String[]{ "a", "b" }, StaticJob.args );
		assertSame( p, ChildJob.self );
		assertEquals( ProcessManager.getRootThreadGroup(), p.getThreadGroup().getParent() );
		// For example, pid 5 gives the group name "process-5".
		assertEquals( ProcessManager.createProcessID( p.getPid() ), p.getThreadGroup().getName() );
		// main has returned, but the thread it started in a subgroup still belongs to the process
		assertSame( p, ProcessManager.getProcess( ChildJob.child ) );
		ChildJob.release.countDown();
		awaitEnd( p );
	}

	@Test
	void killAnswersByKindOfMain() throws InterruptedException
	{
		SchdProcess p = new SchdProcess( "instance", InstanceJob.class.getName(), new String[0] );
		awaitEnd( p );
		// Expected kill results are 0 for a Disposable instance, -2 for a plain instance and -1
		// for a static main.
		assertEquals( 0, p.kill() );
		assertTrue( ( ( InstanceJob ) p.getObject() ).disposed );

		SchdProcess plain = new SchdProcess( "plain", PlainInstanceJob.class.getName(), new String[0] );
		awaitEnd( plain );
		assertEquals( -2, plain.kill() );

		SchdProcess st = new SchdProcess( "static", StaticJob.class.getName(), new String[0] );
		awaitEnd( st );
		assertEquals( -1, st.kill() );
	}

	@ParameterizedTest
	@ValueSource( strings = { "com.caltenia.schd.NoSuchJob", "com.caltenia.schd.SchdProcessTest$NoMainJob", "com.caltenia.schd.SchdProcessTest$NoConstructorJob", "com.caltenia.schd.SchdProcessTest$ThrowingJob" } )
	void failuresAreLoggedAndLeaveTheTable( String className ) throws InterruptedException
	{
		String log = logOf( className );
		// The Log stub prints its name followed by " ERROR ", so every logged line begins with
		// "scheduler ERROR ".
		assertTrue( log.startsWith( "scheduler ERROR Process " ), log );
		assertTrue( log.contains( "scheduler ERROR Stack dump:" ), log );
	}

	@Test
	void mainsOwnExceptionIsLoggedWithItsStack() throws InterruptedException
	{
		String log = logOf( ThrowingJob.class.getName() );
		assertTrue( log.contains( "IllegalStateException: job failed" ), log );
		assertTrue( log.contains( "SchdProcessTest$ThrowingJob.main" ), log );
	}

	@Test
	void priorityCapsTheGroupOrIsInherited() throws InterruptedException
	{
		SchdProcess capped = new SchdProcess( "low", StaticJob.class.getName(), new String[0], Thread.MIN_PRIORITY + 1 );
		awaitEnd( capped );
		assertEquals( Thread.MIN_PRIORITY + 1, capped.getThreadGroup().getMaxPriority() );
		assertEquals( Thread.MIN_PRIORITY + 1, capped.getThread().getPriority() );

		// With no explicit priority, the process thread is expected to take the creating thread's
		// priority; the priority is restored right after construction.
		Thread.currentThread().setPriority( Thread.NORM_PRIORITY - 1 );
		SchdProcess inherited = new SchdProcess( "inherited", StaticJob.class.getName(), new String[0] );
		Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
		awaitEnd( inherited );
		assertEquals( Thread.NORM_PRIORITY - 1, inherited.getThread().getPriority() );
	}

	@Test
	void rebuildKeepsThePidOfTheStatus() throws InterruptedException
	{
		ProcessStatus st = new ProcessStatus();
		st.processName = "rebuilt";
		st.className = StaticJob.class.getName();
		st.args = new String[]{ "x" };
		st.priority = Thread.NORM_PRIORITY;
		st.pid = 1000;
		// Each createProcessID call consumes a pid, so if this call returns 7, next is 8, and the
		// check after the rebuild proves that pid 1000 was not taken from the counter.
		long next = ProcessManager.createProcessID() + 1;
		SchdProcess p = new SchdProcess( st );
		awaitEnd( p );
		assertEquals( 1000, p.getPid() );
		assertEquals( ProcessManager.createProcessID( 1000 ), p.getThreadGroup().getName() );
		assertArrayEquals( st.args, StaticJob.args );
		assertEquals( next, ProcessManager.createProcessID() );
	}

	@Test
	void resourcesAreDisposedOnceWhenMainReturns() throws InterruptedException
	{
		String log = logOf( ResourceJob.class.getName() );
		assertEquals( 1, ResourceJob.disposed );
		assertEquals( 0, ResourceJob.childMayEnd.getCount() );
		assertTrue( log.contains( "cannot release resource" ), log );
	}
}
