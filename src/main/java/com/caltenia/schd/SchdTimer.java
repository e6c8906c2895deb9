/*
 * Wraps a java.util.Timer whose tasks call proxy.trigger with each run's scheduled time. The timer
 * registers itself with the SchdProcess of the constructing thread, so that process's resource
 * release cancels it. set picks a one-shot schedule when period is 0 and fixed-rate repetition
 * otherwise; adjust cancels the current task and schedules a new one on the same Timer.
 */
package com.caltenia.schd;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// таймер шедулера
// повторяет java.util.Timer, но регистрирует себя для корректной ликвидации при завершении процесса

public class SchdTimer implements Disposable
{
	/**
	 * The timer thread joins the creating thread's group, so SchdProcess waits on it until
	 * dispose() cancels the Timer.
	 */
	final Timer timer = new Timer();
	final Proxy proxy;
	final SchdProcess process;

	TimerTask task = null;

	public SchdTimer( Proxy proxy, long delay, long period )
	{
		this( proxy );
		this.set( delay, period );
	}

	public SchdTimer( Proxy proxy, Date date, long period )
	{
		this( proxy );
		this.set( date, period );
	}

	public SchdTimer( Proxy proxy, long delay )
	{
		this( proxy, delay, 0 );
	}

	public SchdTimer( Proxy proxy )
	{
		this.proxy = proxy;
		// When the calling thread belongs to no process, nothing is registered and only a caller's
		// dispose() stops the timer.
		this.process = ProcessManager.getProcess( Thread.currentThread() );
		if ( this.process != null )
			this.process.registerResource( this );
	}


	private TimerTask createTask( boolean periodic )
	{
		return new TimerTask()
		{
			public void run()
			{
				// Passes the planned time of this run, not the time it actually started.
				proxy.trigger( scheduledExecutionTime() );
			}
		};
	}

	public void adjust( long delay, long period )
	{
		// A cancelled TimerTask cannot be scheduled again, so set always creates a new task.
		this.cancel();
		this.set( delay, period );
	}

	public void adjust( Date date, long period )
	{
		this.cancel();
		this.set( date, period );
	}

	public void adjust( long delay )
	{
		this.adjust( delay, 0 );
	}

	public void adjust( Date date )
	{
		this.adjust( date, 0 );
	}

	public void cancel()
	{
		if ( this.task != null )
			this.task.cancel();
	}

	public void dispose()
	{
		if ( this.task != null )
			this.task.cancel();
		// After this, the Timer refuses any new schedule, so adjust throws IllegalStateException.
		this.timer.cancel();
	}

	public long getTimestamp()
	{
		// Requires a task to have been scheduled first.
		return this.task.scheduledExecutionTime();
	}

	private void set( long delay, long period )
	{
		// With delay 500 and period 0, the task runs once after 500 ms; with period 1000, it runs
		// at 500, 1500, 2500 ms and so on.
		if ( period == 0 )
		{
			this.task = createTask( false );
			this.timer.schedule( this.task, delay );
		}
		else
		{
			this.task = createTask( true );
			this.timer.scheduleAtFixedRate( this.task, delay, period );
		}
	}

	private void set( Date date, long period )
	{
		if ( period == 0 )
		{
			this.task = createTask( false );
			this.timer.schedule( this.task, date );
		}
		else
		{
			this.task = createTask( true );
			this.timer.scheduleAtFixedRate( this.task, date, period );
		}
	}
}
