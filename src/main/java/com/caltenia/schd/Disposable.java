package com.caltenia.schd;

//
// ресурс, освобождаемый при завершении процесса
//
public interface Disposable
{
	void dispose();
}
