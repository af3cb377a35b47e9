package com.velmevel.guitartabs;

import android.content.Context;

import java.util.ArrayList;

/**
 * Owns the SoundPlayer of the editor and starts and stops it.
 */
public class Player {

	public SoundPlayer _sound = null;

	public Player(){
	}

	public void init(Context context){
		_sound = new SoundPlayer(context);
	}

	public void playSound(){
		try{_sound.play();}catch(Throwable e){}
	}

	public void stopSound(){
		try{_sound.stop();}catch(Throwable e){}
	}

	/**
	 * A beat loop: intro bars followed by the bars that repeat, each of the same number of steps.
	 */
	public static class EditLoop {
		protected int _stepsCount;
		protected String _name = null;
		protected ArrayList<EditTakt> _intro = new ArrayList<EditTakt>();
		protected ArrayList<EditTakt> _takts = new ArrayList<EditTakt>();

		public EditLoop(int stepsCount){
			_stepsCount = stepsCount;
		}

		public String getName(){
			return _name;
		}

		public void setName(String name){
			_name = name;
		}

		public void addIntro(EditTakt takt){
			_intro.add(takt);
		}

		public void addTakt(EditTakt takt){
			_takts.add(takt);
		}
	}

	public static class EditTakt {
		public int _taktLen = 16;

		public int getStepsCount(){
			return _taktLen;
		}
	}
}
