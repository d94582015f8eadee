/*
 * Keeps one shared SoundPool with two preloaded clips and plays them at the music stream's current
 * volume. playPool calls initSoundPool itself, so it also works first; release drops the pool so
 * the next call builds it and loads the clips again.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelravik.androidmaster.filemanager.R;

public class MusicManager {
	private static SoundPool pool;
	public static int receive_complete_id;
	public static int woop_id;
	static AudioManager am;
	
	public static void initSoundPool(Context context){
		
    	if(pool == null){
    		// Allows up to 25 simultaneous streams; the ids returned by load are what callers pass
    		// to playPool.
    		pool = new SoundPool(25, AudioManager.STREAM_MUSIC, 100);
    		receive_complete_id = pool.load(context, R.raw.receive_complete, 1);
    		woop_id = pool.load(context, R.raw.woop, 1);
    		
    		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	    
    	}
    }
	
    public static void playPool(Context context,int soundId){
    	initSoundPool(context);
    	int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        pool.play(soundId, volume, volume, 1, 0, 1.0f);
        
    }
    
    public static void release(){
    	
    	if(pool != null){
    		
    		pool.release();
    		
    		pool = null;
    	}
    	
    }
}
