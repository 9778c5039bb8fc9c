/*
 * Runs a single background thread that repeatedly asks native code for 16-bit mono PCM at 22050 Hz
 * and streams it to an AudioTrack. Init starts the thread and Shutdown stops it and waits for it
 * to exit, while Pause pauses or resumes the track and makes the loop idle. The three share the
 * volatile flags isRunning, isPaused and killAudio with the thread.
 */
package com.cs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class CSSound 
	implements Runnable
{
	public static boolean disableSound = false;
	
	public static final int WAVE_BITS_PER_SAMPLE = 16;
	public static final int WAVE_NCHANNELS = 1;
	/**
	 * 1 channel × 16 bits / 8 = 2 bytes per sample frame.
	 */
	public static final int WAVE_BLOCK_ALIGN = ((WAVE_NCHANNELS)*(WAVE_BITS_PER_SAMPLE)/8); // bytes/sample
	public static final int WAVE_SAMPLES_PER_SEC = 22050;
	public static final int BUFFER_SHIFT = 3;
	/**
	 * 1000 >> 3 = 125 ms per buffer.
	 */
	public static final int MS_PER_BUFFER = (1000>>BUFFER_SHIFT);
	/**
	 * 22050 / (1000 / 125) = 22050 / 8 = 2756 with integer division.
	 */
	public  static final int SAMPLES_PER_BUFFER = (WAVE_SAMPLES_PER_SEC/(1000/MS_PER_BUFFER));
	public static final int MIXING_BUFFER_SIZE = SAMPLES_PER_BUFFER*2;
	
	private static AudioTrack mMusicTrack;
    private static CSSound soundSystem = null;
	private static boolean wasPaused = false;
    private static volatile boolean isRunning = false;
    private static volatile boolean isPaused = false;
    private static volatile boolean killAudio = false;
	
    private CSSound() 
	{
	}

	/**
	 * Before the thread has created the track, only the flag changes; the loop then skips filling
	 * until the flag is cleared.
	 */
	public static void Pause(boolean val)
	{
		if(!disableSound)
		{
			CSBaseActivity.LogInfo("CSSound.Pause("+val+")");  			
	    	// pause only if we're changing
	    	if(isPaused != val)
	    	{
			    isPaused = val;
		       	if(mMusicTrack!=null && mMusicTrack.getState()==AudioTrack.STATE_INITIALIZED)
			    {
		        	if(isPaused)
		        		mMusicTrack.pause();
		        	else
		        		mMusicTrack.play();
			    }
	    	}
		}
	}

	public static boolean IsActive()
	{
		return isRunning;
	}
	
    public static boolean Init()
    {
    	boolean retval = false;
    	// Init refuses while Shutdown is in progress, and soundSystem stays non-null until
    	// Shutdown, so a second Init returns false even if the thread has already ended.
    	if (!disableSound && !killAudio)
    	{
	    	if(soundSystem==null)
	    	{
	            CSBaseActivity.LogInfo("CSSound.Init");  
	            killAudio = false;
	            isRunning = true;
	            isPaused = false;
	            soundSystem = new CSSound();
	    		Thread t = new Thread(soundSystem);
	    		t.start();
	    		retval = true;
	    	}
    	}
    	return retval;
    }
    
    public static boolean Shutdown()
    {
    	boolean retval = false;
    	if (!disableSound && !killAudio)
    	{
        	CSBaseActivity.LogInfo("CSSound.Shutdown");  
    		// tell the thread to stop
    		killAudio = true;
    		if (isRunning)
    		{
    			while(isRunning)
    			{
    				try
    				{
    					Thread.sleep(50);
    				}
    				catch(Exception ex)
    				{
    				}
    			}
    		}
    		// The flag is cleared only after the thread is gone, so a later Init can start a fresh
    		// thread.
    		killAudio = false;
    		soundSystem = null;
    		CSBaseActivity.LogInfo("CSSound.Shutdown - finished");  
    		retval = true;
    	}
    	return retval;
    }
    
    
	@Override
	public void run() 
	{
        // Create an instance of AudioTrack, used for writing data to the audio hardware.

		int channels = AudioFormat.CHANNEL_OUT_MONO;
		int bsize1 = SAMPLES_PER_BUFFER;
		// bsize2 is 5512, and AudioTrack takes its size in bytes, so it holds 2756 mono 16-bit
		// samples; it is raised to the platform minimum if that is larger.
		int bsize2 = bsize1*2; // running at 1/8 second buffers
        int minSize = AudioTrack.getMinBufferSize(WAVE_SAMPLES_PER_SEC, channels, AudioFormat.ENCODING_PCM_16BIT );
        if(bsize2 < minSize)
        	bsize2 = minSize;
        
        short [] streamBuffer = new short[bsize1]; 
	    mMusicTrack = new AudioTrack(AudioManager.STREAM_MUSIC, WAVE_SAMPLES_PER_SEC, channels, AudioFormat.ENCODING_PCM_16BIT, bsize2, AudioTrack.MODE_STREAM);
	    // If the track fails to initialize, the thread skips playback, releases the track and
	    // clears isRunning.
	    if(mMusicTrack.getState()==AudioTrack.STATE_INITIALIZED)
	    {
	    	int i,k;
			mMusicTrack.play();
	    	while(!killAudio)
	    	{
		    	if(!isPaused)
		    	{
		    		JNIAudioFillStreamBuffer(streamBuffer,bsize1); 
		        	// flush it to the DAC, but don't block in case we have to terminate early.
	        		i = 0;
	        		while(i < bsize1 && !killAudio)
	        		{
	        			// A short write advances the offset; a negative result abandons the rest
	        			// of this buffer.
	        			k = mMusicTrack.write(streamBuffer, i, bsize1-i);
	        			if(k>0)
	        				i += k;
	        			else if (k==0)
	        			{
	        				try
	        				{
	        					// nothing was written - yield before retrying.
	        					Thread.sleep(0);
	        				}
	        				catch(Exception ex)
	        				{
	        					i = bsize1;
	        				}
	        			}
	        			else
	        				i = bsize1;
	        		}
		    		wasPaused = false;
		    	}
		    	else
		    	{
		    		// The buffer is zeroed once per pause span, since wasPaused is cleared only
		    		// after a buffer has been played.
		    		if(!wasPaused)
		    		{
			    		// zero out the streaming buffer just before we pause
			    		for(i=0; i<bsize1; i++)
				    		streamBuffer[i] = 0;
				    	wasPaused = true;
		    		}
			    	try
			    	{
			    		Thread.sleep(50);
			    	}
			    	catch(Exception ex)
			    	{
			    	}
		    	}
    		}
	        
	    	// drop any pending buffers before we stop playback
	    	mMusicTrack.flush();
	    	mMusicTrack.stop();

        }
	    
    	mMusicTrack.release();
    	mMusicTrack = null;

    	isRunning = false;	    
    	
   	  	CSBaseActivity.LogInfo("CSSound.run thread terminated");  
    }
	
	private native static void JNIAudioFillStreamBuffer(short [] buf, int samples);
}
