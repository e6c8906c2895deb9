package com.caltenia.schd;

//
// сохранённое состояние процесса, по которому SchdProcess создаётся заново
//
public class ProcessStatus
{
	public String processName;
	public String className;
	public String[] args;
	public int priority;
	public long pid;
}
