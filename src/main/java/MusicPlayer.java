/*
 * Plays one background track at a time through a single MMAPI Player built from cached resource
 * data. play switches or restarts the track, stop and release tear it down, and resume re-enables
 * playback. All of them go through the private helpers, which share the static player, current
 * track and looping flag. With musicEnabled false the track and looping choice are still recorded,
 * so resume can rebuild and restart a looping track.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	/**
	 * Index of the selected track; -1 means none, and createPlayer then loads nothing.
	 */
	private static short currentTrack = -1;

    private static boolean looping;

    public static boolean musicEnabled;

    private static Player player;
    
	/**
	 * A new track index replaces the player and starts it from the beginning. The same index
	 * restarts only when loop is false, so repeating a looping request leaves it playing
	 * undisturbed.
	 */
	public static void play(final short trackIndex, final boolean loop)
	{
		if (MusicPlayer.currentTrack != trackIndex)
		{
			loadTrack:
			{
				if (MusicPlayer.currentTrack != trackIndex)
				{
					if (MusicPlayer.musicEnabled)
					{
						closePlayer();
					}
					MusicPlayer.currentTrack = trackIndex;
					if (!MusicPlayer.musicEnabled)
						break loadTrack;
					createPlayer();
				}
			}
			MusicPlayer.looping = false;
			if (MusicPlayer.musicEnabled)
			{
				stopPlayer();
			}
			MusicPlayer.looping = loop;
			if (MusicPlayer.musicEnabled)
			{
				startPlayer();
			}
		}
		else if (!loop)
		{
			MusicPlayer.looping = loop;
			if (MusicPlayer.musicEnabled)
			{
				startPlayer();
            }
        }
    }
    
	public static void stop()
	{
		// A looping player is also closed; a one-shot player is only stopped and kept. Either way
		// currentTrack becomes -1, so the next play of any track reloads.
		if (looping)
		{
			if (MusicPlayer.musicEnabled)
			{
				stopPlayer();
				closePlayer();
			}
		}
		else if (MusicPlayer.musicEnabled)
		{
			stopPlayer();
		}
		MusicPlayer.looping = false;
		MusicPlayer.currentTrack = -1;
    }
    
	public static void release()
	{
        if (MusicPlayer.musicEnabled)
        {
			stopPlayer();
			closePlayer();
			MusicPlayer.musicEnabled = false;
		}
    }
    
	/**
	 * player is null after release, so startPlayer rebuilds it from the remembered currentTrack.
	 */
	public static void resume()
	{
		if (!MusicPlayer.musicEnabled)
		{
			MusicPlayer.musicEnabled = true;
			if (MusicPlayer.looping)
			{
				startPlayer();
            }
        }
    }
    
	private static void createPlayer()
	{
        closePlayer();
        if (currentTrack < 0)
        {
            return;
        }
        String mimeType = "";
        try{
            final Slot slot;
            final ByteStream data = (ByteStream)(slot = ResourceCache.loadByKey(MusicPlayer.currentTrack, 10)).data;
            final int position = data.getPosition();
            data.seek(0);
            // the first two bytes identify the audio format
            short type = (short)(data.readByte() & 0xFF | data.readByte() << 8);
            // The header is read from offset 0, then the earlier position is restored so the
            // player input starts where the caller left the stream.
            data.seek(position);
            ResourceCache.release(slot.index);
            // Only one nonzero format value gives a MIME type; any other leaves it empty and no
            // player is made.
            if(type != 0){
                if(type == 21581)
                    mimeType = "audio/midi";
                
            }
            if (mimeType.equals(""))
            {
                return;
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data.data, data.position, data.end - data.position), mimeType);
            MusicPlayer.player.realize();
            MusicPlayer.player.prefetch();
        }catch(Exception e){
            closePlayer();
        }
    }
    
	private static void closePlayer()
	{
        if (player == null)
        {
            return;
        }
        // Each step has its own try, so a failure in one still lets the later ones run and player
        // is always cleared.
        try
        {
            MusicPlayer.player.stop();
        }
        catch (Exception ex) {}
        try
        {
            MusicPlayer.player.deallocate();
        }
        catch (Exception ex) {}
        try
        {
            MusicPlayer.player.close();
        }
        catch (Exception ex) {}
        MusicPlayer.player = null;
    }
    
	private static void startPlayer()
	{
		if (player == null)
			createPlayer();
		if (player == null)
			return;
		try
		{
			MusicPlayer.player.prefetch();
		}
		catch (Exception ex) {}
		try
		{
			MusicPlayer.player.setMediaTime(0L);
		}
		catch (Exception ex) {}
		try
		{
			// MMAPI treats a loop count of -1 as repeating without end.
			MusicPlayer.player.setLoopCount(MusicPlayer.looping ? -1 : 1);
		}
		catch (Exception ex) {}
		try
		{
			MusicPlayer.player.start();
		}
		catch (Exception ex) {}
    }
    
	private static void stopPlayer()
	{
        if (player == null)
        {
            return;
        }
        try
        {
            MusicPlayer.player.stop();
        }
        catch (Exception ex) {}
    }
}
