/*
 * Runs a named class's main(String[]) on its own thread, inside a thread group named by the
 * process ID; the constructor starts that thread. run() loads the class and finds a public main
 * taking String[]; when main is not static, it also creates an instance through the public
 * no-argument constructor. It then invokes main with args and logs each failure with its stack
 * trace. After main ends or fails, it disposes the Disposable objects added through
 * registerResource, waits until its group holds only its own thread, and unregisters the process.
 * kill() works apart from that path and disposes only the instance itself, when that instance is
 * Disposable.
 */
package com.caltenia.schd;

import com.caltenia.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

//
// сервисный класс - процесс шедулера
//
public class SchdProcess implements Runnable
{
	private final ProcessManager procManager = ProcessManager.getInstance();

	private final String processName;
	/**
	 * Taken from the constructor argument, or newly created when -1 is passed as the marker, as
	 * the two shorter public constructors do.
	 */
	private final long pid;
	/**
	 * Created from pid; it is also used as the name of the thread group.
	 */
	private final String processID;
	private final String className;
	private final String[] args;
	private final Thread thread;
	private final ThreadGroup grp;
	/**
	 * Stays null when main is static or loading failed; kill() relies on that to return -1.
	 */
	private Object instance;
	private Log log;
	private int priority;
	/**
	 * Each resource is held once and removed only after its dispose() succeeds; access goes
	 * through synchronized methods.
	 */
	private final Vector<Disposable> resources;		// ресурсы вывзавшего процесса

	protected SchdProcess( String processName, String className, String[] args, int priority, long pid )
	{
		this.processName = processName;
		if ( pid != -1 )
			this.pid = pid;
		else
			this.pid = ProcessManager.createProcessID();

		this.processID = ProcessManager.createProcessID( this.pid );

		this.priority = priority;
		this.className = className;
		this.args = args;
		this.resources = new Vector<Disposable>();

		// Threads that main creates join this group, and the max priority caps their priority at
		// the process priority.
		this.grp = new ThreadGroup( ProcessManager.getRootThreadGroup(), processID );
		this.grp.setMaxPriority( priority );
		this.thread = new Thread( this.grp, this );
		this.thread.setPriority( priority );

		// Registration comes before the thread starts, so the process is registered before any of
		// the loaded code runs.
		ProcessManager.registerProcess( this );
		// лог нужен run(), поэтому создаётся до старта потока
		this.log = new Log( "scheduler" );
		this.thread.start();
	}

	// конструктор
	public SchdProcess( String processName, String className, String[] args, int priority )
	{
		this( processName, className, args, priority, -1 );
	}

	// конструктор
	public SchdProcess( String processName, String className, String[] args )
	{
		// The new process inherits the priority of the thread that creates it.
		this( processName, className, args, Thread.currentThread().getPriority(), -1 );
	}

	public SchdProcess( ProcessStatus st )
	{
		// The stored pid is passed on, so the restored process keeps the same pid and processID.
		this( st.processName, st.className, st.args, st.priority, st.pid );
	}


	private void printStackTrace( Throwable e )
	{
		// Both finally blocks in run() pass ex even on success, when it is still null, so null
		// must print nothing.
		if ( e == null )
			return;
		String message = e.getMessage();
		if ( message == null )
			this.log.error( null, "Exception \"%s\"", e );
		else
			this.log.error( null, "Exception \"%s\": %s", e, message );
		this.log.error( null, "Stack dump: " );
		StackTraceElement[] stack = e.getStackTrace();
		for ( int i = 0; i < stack.length; i++ )
			this.log.error( null, "%s at line %d", stack[i].toString(), stack[i].getLineNumber() );
	}

	//
	// метод run
	//
	public void run()
	{
		boolean finished = false;
		// загрузка и проверка всего, что требуется для вызова метода main класса className
		Method mainMethod = null;
		Throwable ex = null;
		// Every catch breaks out of this labelled block before finished is set, so finished is
		// true only once the class, main and any needed instance were all obtained.
		checks:
		{
			try
			{
				Class<?> newClass = Class.forName( this.className );
				// getMethod finds only public methods, inherited ones included, and the parameter
				// must be exactly String[].
				mainMethod = newClass.getMethod( "main", String[].class );
				if ( Modifier.isStatic( mainMethod.getModifiers() ) )
					this.instance = null;
				else
				{
					// Called only so that a missing public no-argument constructor throws
					// NoSuchMethodException before newInstance runs.
					newClass.getConstructor();
					this.instance = newClass.newInstance();
				}
			}
			catch ( ClassNotFoundException e )
			{
				log.error( null, "Process %d %s: cannot find class %s, exception %s.", pid, processName, className, e.toString() );
				ex = e;
				break checks;
			}
			catch ( ExceptionInInitializerError e )
			{
				// This catch must stay ahead of the LinkageError catch, because
				// ExceptionInInitializerError is its subclass and would otherwise never be reached
				// here.
				log.error( null, "Process %d %s: initialization of class %s failed, exception %s.", pid, processName, className, e.toString() );
				ex = e;
				break checks;
			}
			catch ( LinkageError e )
			{
				log.error( null, "Process %d %s: linkage error, exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			catch ( NoSuchMethodException e )
			{
				log.error( null, "Process %d %s: Cannot load method public static main( String[] args ) of class %s, exception %s.", pid, processName, className, e.toString() );
				ex = e;
				break checks;
			}
			catch ( SecurityException e )
			{
				log.error( null, "Process %d %s: security problem, exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			catch ( NullPointerException e )
			{
				log.error( null, "Process %d %s: null pointer exception, exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			catch ( IllegalAccessException e )
			{
				log.error( null, "Process %d %s: illegal access to constructor, exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			catch ( InstantiationException e )
			{
				log.error( null, "Process %d %s: cannot create instance of class %s, exception %s.", pid, processName, this.className, e.toString() );
				ex = e;
				break checks;
			}
			catch ( IllegalArgumentException e )
			{
				log.error( null, "Process %d %s: illegal argument, exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			catch ( Exception e )
			{
				log.error( null, "Process %d %s: unexpected exception %s.", pid, processName, e.toString() );
				ex = e;
				break checks;
			}
			finally
			{
				// Runs on success as well, where ex is null and nothing is printed.
				printStackTrace( ex );
			}
			finished = true;
		}
		// A process that never started main releases what loading registered and is unregistered
		// without waiting on its group.
		if ( !finished )
		{
			releaseResources();
			unRegister();
			return;
		}

		ex = null;
		try
		{
			// The array is wrapped in Object[] so invoke passes it as main's one argument instead
			// of spreading it as varargs.
			mainMethod.invoke( this.instance, new Object[]{this.args} );
		}
		catch ( ExceptionInInitializerError e )
		{
			log.error( null, "Process %d %s: initialization of class %s failed, exception %s.", pid, processName, className, e.toString() );
			ex = e;
		}
		catch ( NullPointerException e )
		{
			log.error( null, "Process %d %s: null pointer exception, exception %s.", pid, processName, e.toString() );
			ex = e;
		}
		catch ( InvocationTargetException e )
		{
			// main's own exception arrives wrapped, so its cause is logged and its stack trace
			// printed.
			log.error( null, "Process %d %s: invocation target exception %s.", pid, processName, e.getCause().toString() );
			ex = e.getCause();
		}
		catch ( IllegalAccessException e )
		{
			log.error( null, "Process %d %s: illegal access to method main, exception %s.", pid, processName, e.toString() );
			ex = e;
		}
		catch ( IllegalArgumentException e )
		{
			log.error( null, "Process %d %s: illegal argument, exception %s.", pid, processName, e.toString() );
			ex = e;
		}
		catch ( Exception e )
		{
			log.error( null, "Process %d %s: unexpected exception %s.", pid, processName, e.toString() );
			ex = e;
		}
		finally
		{
			printStackTrace( ex );
		}

		// процесс следит за завершением main(), а нам требуется следить за всеми его потомками и ресурсами
		// для этого освобождем все зарегистрированные ресурсы
		releaseResources();

		// ... а потом и дожидаемся завершения всех его тредов
		Thread[] gt = new Thread[2];
		// enumerate copies at most two live threads of the group and its subgroups, this one
		// included; for example, if main left one worker running, the call returns 2, the worker
		// is joined, and the next call returns 1, which ends the loop. An interrupt only repeats
		// the check.
		while ( this.grp.enumerate( gt ) > 1 )
		{
			try
			{
				if ( gt[0] != Thread.currentThread() )
					gt[0].join();
				else
					gt[1].join();
			}
			catch ( InterruptedException e )
			{	// не доджались
			}
		}

		// и маленько прибираемся
		unRegister();
	}

	//
	// ГЕТТЕРЫ
	//
	public String getClassName()
	{
		return this.className;
	}

	public long getPid()
	{
		return this.pid;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public String getProcessID()
	{
		return this.processID;
	}

	public String getProcessName()
	{
		return this.processName;
	}

	public ThreadGroup getThreadGroup()
	{
		return this.grp;
	}

	public Thread getThread()
	{
		return this.thread;
	}

	public Object getObject()
	{
		return this.instance;
	}


	//
	// освобождение ресурсов процесса
	//
	public synchronized int kill()
	{
		// Returns -1 when there is no instance, 0 after disposing it, and -2 when the instance is
		// not Disposable; the thread itself is not stopped here.
		if ( this.instance == null )
			return -1;
		if ( this.instance instanceof Disposable )
		{
			( ( Disposable ) this.instance ).dispose();
			return 0;
		}
		return -2;
	}

	//
	// регистрация освобождаемого ресурса
	//
	public synchronized void registerResource( Disposable resource )
	{
		// Duplicates are found with equals and ignored.
		if ( !this.resources.contains( resource ) )
			this.resources.addElement( resource );
	}

	//
	// освобождение всех ресурсов процесса
	//
	protected synchronized void releaseResources()
	{
		// Disposal works on a copy so that removing entries does not disturb the loop; a resource
		// whose dispose() throws is logged and stays in the vector.
		Disposable[] r = new Disposable[this.resources.size()];
		this.resources.copyInto( r );

		for ( int i = 0; i < r.length; i++ )
		{
			try
			{
				r[i].dispose();
				this.resources.removeElement( r[i] );
			}
			catch ( Exception e )
			{
				this.log.error( null, "Process %d %s: cannot release resource %s, exception %s.", pid, processName, r[i].toString(), e.toString() );
			}
		}
	}


	//
	// выписывание процесса
	//
	private void unRegister()
	{
		// при выписывании процесс сам себя удаляет из списка активных
		ProcessManager.finishProcess( this.pid );
	}
}
