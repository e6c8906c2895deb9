// Stand-in for the maker's logging library com.caltenia.log, which is not to be had here:
// only what schd calls, each message one line on standard error.
package com.caltenia.log;

public class Log
{
	private final String name;

	public Log( String name )
	{
		this.name = name;
	}

	public void error( Object context, String format, Object... args )
	{
		System.err.println( this.name + " ERROR " + String.format( format, args ) );
	}
}
