import com.caltenia.schd.ProcessManager;
import com.caltenia.schd.SchdProcess;
import com.caltenia.schd.SchdTimer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

//
// пример: процесс шедулера с периодическим таймером, затем процесс на несуществующем классе
//
public class Example
{
	public static class Job
	{
		public static void main( String[] args ) throws InterruptedException
		{
			System.out.println( "job args: " + Arrays.toString( args ) );
			CountDownLatch ticks = new CountDownLatch( 3 );
			new SchdTimer( time ->
			{
				System.out.println( "tick planned at " + time );
				ticks.countDown();
			}, 0, 200 );
			// main returns without disposing the timer: the scheduler stops it
			ticks.await();
		}
	}

	public static void main( String[] args ) throws InterruptedException
	{
		SchdProcess job = new SchdProcess( "job", "Example$Job", args );
		job.getThread().join();
		// a thread of the process's group asks the table whether the process is still there
		Thread probe = new Thread( job.getThreadGroup(), () -> {} );
		System.out.println( "held by ProcessManager after the end: " + ( ProcessManager.getProcess( probe ) != null ) );

		new SchdProcess( "missing", "NoSuchJob", args ).getThread().join();
	}
}
