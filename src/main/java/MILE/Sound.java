/*
 * Wraps one MIDP media Player built from the resource named by fileName. load must run first: it
 * opens the resource, creates a MIDI or WAV player by file extension, prefetches it and rewinds it
 * to time zero. play stops any current playback and restarts with a loop count, stop halts it, and
 * unload stops and then closes and drops the player. stateName turns the player state into text
 * for the log lines.
 */
package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound
{
	String fileName;
	Player player;

	/**
	 * Only names ending in .mid or .wav create a player. Any exception is logged, the stream is
	 * closed, and load then returns false.
	 */
	final boolean load()
	{
		InputStream is = null;
		try
		{
			is = GameCanvas.openResource(fileName);
			if(fileName.endsWith(".mid"))
			{
				player = Manager.createPlayer(is, "audio/midi");
				System.out.println("created MIDI sound");
			}
			else if(fileName.endsWith(".wav"))
			{
				player = Manager.createPlayer(is, "audio/x-wav");
				System.out.println("created WAV sound");
			}
			player.prefetch();
			player.realize();
			player.setMediaTime(0L);
			is.close();
			System.out.println("Loaded sound " + fileName + " " + stateName());
			return true;
		}
		catch(Exception ex)
		{
			System.out.println("CreateSound Error: " + ex.getMessage());
			// The stream is closed on failure too; a missing stream or a failed close is ignored.
			try
			{
				is.close();
			}
			catch(Exception closeEx)
			{
			}
		}
		
		return false;
	}

	final boolean unload()
	{
		// A null player or a failed stop returns false before close is reached, so the player
		// reference is kept.
		if(!stop())
		{
			return false;
		}

		try
		{
			player.close();
		}
		// close errors are ignored
		catch(Exception ex)
		{
		}

		player = null;
		return true;
	}

	final boolean play(int times, int loop)
	{
		stop();
		if(player == null)
		{
			return false;
		}

		try
		{
			// times goes to setLoopCount; under the MIDP media API -1 loops without end and 0 is
			// rejected with an exception, which the catch turns into false.
			player.setLoopCount(times);
			player.start();
			System.out.println("sound state: " + stateName());
			System.out.println("SOUND.play(): sound played with " + times);
			return true;
		}
		catch(Exception e)
		{
			System.out.println("SOUND.play(): error playing sound " + e.toString());
		}
		return false;
	}

	final boolean stop()
	{
		if(player == null)
		{
			return false;
		}

		try
		{
			player.stop();
			System.out.println("SOUND.stop(): sound stopped");
			return true;
		}
		catch(Exception e)
		{
			System.out.println("error stopping tune " + e.toString());
			return false;
		}
	}

	final String stateName()
	{
		if(player == null)
		{
			return "NULL";
		}
		switch(player.getState())
		{
			case Player.CLOSED:
				return "CLOSED";
			case Player.UNREALIZED:
				return "UNREALIZED";
			case Player.REALIZED:
				return "REALIZED";
			case Player.PREFETCHED:
				return "PREFETCHED";
			case Player.STARTED:
				return "STARTED";
		}
		return "NULL";
	}
}
