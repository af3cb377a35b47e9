package com.velmevel.guitartabs.tabs;

import java.util.ArrayList;

/*
управляет повторами для произведения* */
public class RepeatManager
{

	protected ArrayList<Integer> _starts = new ArrayList<>();//индексы тактов где начинается новый повтор
	protected int _startsPos = -1;//индекс отмеченной позиции из массива _starts откуда начинается очередной повтор. Если -1 то начала повтора пока не было
	protected ArrayList<Loop> _loops = new ArrayList<>();//индекс начала повтора и индекс конца повтора
	protected Loop _loop = null;//содержит текущий повтор который уже играется или null если пока вообще не пошли играть еще
	public int _lastTaktIndex = -1;

	public RepeatManager()
	{
		clear();
	}

	public void clear()
	{
		try
		{
			_starts.clear();
			_startsPos = -1;
			_loops.clear();
			_loop = null;
			_lastTaktIndex = -1;
		}
		catch( Throwable t )
		{
		}
	}

	/**
	 * A start at or before the last recorded end is ignored. Entries above _startsPos are stale
	 * and are overwritten before the list grows.
	 */
	public void addStart( int taktIndex )//добавляет позицию повтора
	{
		//если пытаемся добавить позицию не дальше последнего конца повтора
		if ( taktIndex <= _lastTaktIndex )
		{
			return;
		}

		int iCount = _starts.size();
		if ( _startsPos < 0 )//вообще нет пока ничего, значит будем начинать с 0 позиции
		{
			_startsPos = 0;
			if ( iCount > 0 )
			{
				_starts.set( 0, taktIndex );
				return;
			}
			_starts.add( taktIndex );

			return;
		}
		++_startsPos;
		if ( _startsPos < iCount )//просто укажем на нужную позицию
		{
			_starts.set( _startsPos, taktIndex );
			return;
		}
		_starts.add( taktIndex );
		_startsPos = iCount;

	}

	/**
	 * With no pending start this returns 0, so an end without a matching start loops from bar 0.
	 */
	protected int getStart()
	{
		if ( _startsPos < 0 )
		{
			return 0;
		}

		int iCount = _starts.size();
		if ( _startsPos >= iCount )
		{
			return 0;
		}

		return _starts.get( _startsPos );
	}

	/***
	 * добавляет конец повтора, если было добавлено начало повтора, то зафиксируем это
	 * @param taktIndex
	 */
	public void addEnd( int taktIndex )
	{
		//если пытаемся добавить позицию не дальше последнего конца повтора
		if ( taktIndex > _lastTaktIndex )
		{
			_lastTaktIndex = taktIndex;
		}
		else
		{
			// Ends must strictly increase; a repeated or earlier end is dropped.
			return;
		}
		int startIndex = getStart();
		//если начало повтора не позже конца
		if ( startIndex <= taktIndex )
		{
			// The start is consumed so the next end pairs with the start added before it.
			removeStart();
			Loop l = new Loop();
			l._startTakt = startIndex;
			l._endTakt = taktIndex;
			l._played = false;

			//скинем все флаги проигранные
			markAllLoopsNotPlayed();

			_loops.add( l );
			_loop = l;
		}
		else
		{
			return;
		}
	}

	protected void removeStart()
	{
		if ( _startsPos < 0 )
		{
			return;
		}
		--_startsPos;
	}

	protected void markAllLoopsNotPlayed()
	{
		if ( _loops != null )
		{
			int iCount = _loops.size();
			for ( int i = 0; i < iCount; ++i )
			{
				Loop l = _loops.get( i );
				if ( l != null )
				{
					l._played = false;
				}
			}
		}

	}

	protected void markPrevLoopsNotPlayed()
	{
		if ( _loops != null )
		{
			int iCount = _loops.size();
			for ( int i = 0; i < iCount; ++i )
			{
				Loop l = _loops.get( i );
				if ( l == _loop )
				{
					return;
				}
				if ( l != null )
				{
					l._played = false;
				}
			}
		}
	}

	/***
	 *
	 * @param taktIndex
	 * @return вернет индекс того такта который надо проигрывать ПОСЛЕ переданного
	 */
	public int getNextTakt( int taktIndex )
	{
		//если повторов вообще не было то все это нам не надо
		if ( _loop == null )
		{
			return taktIndex + 1;
		}

		//если это последний такт текущего цикла
		if ( taktIndex == _loop._endTakt )
		{
			//если текущий цикл еще не был проигран
			if ( !_loop._played )
			{
				//сбросим флаги у предыдущих циклов
				markPrevLoopsNotPlayed();
				_loop._played = true;
				//перейдем на первый такт текущего цикла
				taktIndex = _loop._startTakt;

				//перейдем на следующий цикл
				getNextLoopForTakt( taktIndex );

				return taktIndex;
			}

			//если цикл уже сыгран, перейдем на следующий цикл и следующий такт
			goToNextLoop();

			return taktIndex + 1;
		}

		return taktIndex + 1;
	}

	/**
	 * Picks the first loop added before the current one that starts at or after the jump target.
	 * Otherwise the current loop stays.
	 */
	protected void getNextLoopForTakt( int taktIndex )
	{
		if ( _loops == null )
		{
			return;
		}
		int iCount = _loops.size();
		Loop l = _loop;
		for ( int i = 0; i < iCount; ++i )
		{
			Loop temp = _loops.get( i );
			if ( temp == _loop )
			{
				break;
			}

			if ( temp._startTakt >= taktIndex )
			{
				l = temp;
				break;
			}
		}

		_loop = l;
	}

	protected void goToNextLoop()
	{
		if ( _loops == null )
		{
			return;
		}
		int iCount = _loops.size();
		boolean found = false;
		for ( int i = 0; i < iCount; ++i )
		{
			Loop l = _loops.get( i );
			if ( found )
			{
				_loop = l;
				return;
			}
			if ( l == _loop )
			{
				found = true;
			}
		}

		// Past the last loop _loop becomes null and playback continues bar by bar.
		_loop = null;

	}

	static class Loop
	{
		protected int _startTakt = -1;
		protected int _endTakt = -1;
		protected boolean _played = false;
	}
}
