package com.caltenia.schd;

//
// получатель срабатываний SchdTimer; time - плановое время запуска в миллисекундах
//
public interface Proxy
{
	void trigger( long time );
}
