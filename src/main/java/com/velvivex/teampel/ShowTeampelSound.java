/*
 * Plays one chat notification sound through a SoundPool on the notification audio stream. Calls
 * follow an order: construct, soundInitialize to load the clip, PlayChatSound as often as needed,
 * then soundRelease. Each started stream id is kept in mStreamIdArray, so a new play and the
 * release first stop anything still sounding. After release the pool is null, so stopping logs an
 * error and playing does nothing.
 */
package com.velvivex.teampel;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

public class ShowTeampelSound
{
    private static final int TEAMPEL_SHOUND_CHAT = 0;      
    private Activity mActivity = null;
    private SoundPool mSoundPool = null;
    private int mSoundIdChat = 0;
    private int mSoundIdLogout = 0;
        
    /**
     * Slot 0 holds the chat stream id; 0 means nothing is playing, which is also SoundPool.play's
     * failure value.
     */
    private int[] mStreamIdArray = {0, 0};
    
    /******** Sound *********/
    public ShowTeampelSound(Activity activity)
    {
        mActivity = activity;
        
        // At most two streams at once; the last argument is the source quality.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0); 
        if(mSoundPool == null)
        {
            Utility.OutputError("ShowTeampelSound, fail to create SoundPool");
        }
        // -1 marks a clip as not loaded, and soundRelease checks it before unloading.
        mSoundIdChat = -1;
        mSoundIdLogout = -1;
    }

    public void soundInitialize()
    {
        if(mSoundPool != null)
        {
            mSoundIdChat = mSoundPool.load(mActivity, R.raw.chat, 1);
            if(-1 == mSoundIdChat)
            {
                Utility.OutputError("ShowTeampelSound onActivityCreate, fail to load Chat_FILE");
            }         
        }
    }
    
    public void soundRelease()
    {
        StopSoundPoolStream();
        
        if(mSoundPool != null)
        {
            if(-1 != mSoundIdChat)
            {
                mSoundPool.unload(mSoundIdChat);
            }
            
            mSoundPool.release();
            mSoundPool = null;
        }
    }
    
    public void StopSoundPoolStream()
    {
        if(mSoundPool == null)
        {
            Utility.OutputError("ShowTeampelSound, mSoundPool is null");
            return;
        }    
        
        for(int i = 0; i < mStreamIdArray.length; i++)
        {
            if(mStreamIdArray[i] != 0)
            {
                mSoundPool.stop(mStreamIdArray[i]);
                mStreamIdArray[i] = 0;
            }
        }
    }
    
    public void PlayChatSound()
    {
        StopSoundPoolStream();
                
        if(mSoundPool != null)
        {
            // Full left and right volume, priority 0, no looping, normal playback rate.
            mStreamIdArray[TEAMPEL_SHOUND_CHAT] = mSoundPool.play(mSoundIdChat, 1, 1, 0, 0, 1);    
            if(0 == mStreamIdArray[TEAMPEL_SHOUND_CHAT] )
            {
                Utility.OutputError("ShowTeampelSound, fail to play sound, mSoundId: " + mSoundIdChat);
            }
        }
    } 

}
