package com.caltenia.schd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

//
// таблица живых процессов шедулера
//
public class ProcessManager
{
	private static final ProcessManager instance = new ProcessManager();
	private static final AtomicLong lastPid = new AtomicLong();
	private static final Map<Long, SchdProcess> processes = new ConcurrentHashMap<Long, SchdProcess>();
	// Made with the class, before any process exists, so it never lies inside a process's group.
	private static final ThreadGroup root = new ThreadGroup( "scheduler" );

	private ProcessManager()
	{
	}

	public static ProcessManager getInstance()
	{
		return instance;
	}

	public static long createProcessID()
	{
		return lastPid.incrementAndGet();
	}

	public static String createProcessID( long pid )
	{
		return "process-" + pid;
	}

	public static ThreadGroup getRootThreadGroup()
	{
		return root;
	}

	public static void registerProcess( SchdProcess process )
	{
		processes.put( process.getPid(), process );
	}

	public static void finishProcess( long pid )
	{
		processes.remove( pid );
	}

	//
	// процесс, в группе которого (или её подгруппе) работает поток
	//
	public static SchdProcess getProcess( Thread thread )
	{
		ThreadGroup group = thread.getThreadGroup();
		for ( SchdProcess process : processes.values() )
			if ( process.getThreadGroup().parentOf( group ) )
				return process;
		return null;
	}
}
