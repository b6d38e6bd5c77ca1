package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer
{
	private static Player[]	players;
	private static Player	currentPlayer;
	private static int		currentIndex;
	private static int		loopCount;

	public static boolean	enabled;

	@SuppressWarnings("unused") private MidiPlayer()
	{
	}

	public MidiPlayer(int trackCount)
	{
		// Every field is static, so building a second instance drops all tracks loaded into the
		// first.
		players = new Player[trackCount];
		// Minus one in loopCount asks the player to loop without end once a track starts.
		currentIndex = -1;
		loopCount = -1;
		enabled = true;
	}

	public void loadTrack(int index, byte[] audioData)
	{
		// try to load midi data
		Player midiPlayer = null;
		try
		{
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(audioData), "audio/midi");

			midiPlayer.realize();
			players[index] = midiPlayer;
		} catch (final Exception e)
		{
			if (midiPlayer != null)
				midiPlayer.close();
		}
	}

	/**
	 * Returns true when there is nothing to start or a track is already running; false only when
	 * prefetch or start throws, after the failing player was made current and stopped.
	 */
	private boolean startPlayer(Player player)
	{
		if (player == null)
			return true;

		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
			return true;

		// try to prefetch media data
		try
		{
			player.prefetch();
		} catch (final Exception e)
		{
			// Stop the old track first, then make the failed one current so the second call
			// releases it too.
			stop();
			currentPlayer = player;
			stop();
			return false;
		}

		// no exception was thrown so we can try to play it
		try
		{
			player.setLoopCount(loopCount);
			player.start();
			currentPlayer = player;
			return true;
		} catch (final Exception e)
		{
			currentPlayer = player;
			stop();
			return false;
		}
	}

	public void play(int index, int numLoops)
	{
		try
		{
			// A negative index is not checked here; the resulting exception is caught below and
			// clears the current player.
			if (!enabled || index >= players.length || players[index] == null)
				return;

			// stop current player if playing
			if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
			{
				stop();
			}

			loopCount = numLoops;
			currentPlayer = players[index];
			startPlayer(currentPlayer);
		} catch (Exception e)
		{
			currentPlayer = null;
		}
	}

	public void resume()
	{
		if (enabled && currentPlayer != null)
			startPlayer(currentPlayer);
	}

	/**
	 * Unlike stop, keeps the media time and the loop count, so resume goes on where it was.
	 */
	public void pause()
	{
		try
		{
			currentPlayer.stop();
		} catch (final Exception e)
		{
		}
	}

	/**
	 * After stopping, the next start plays from the beginning because media time is reset to zero.
	 */
	public void stop()
	{
		if (currentPlayer == null)
			return;

		if (currentPlayer.getState() == Player.STARTED)
		{
			try
			{
				currentPlayer.stop();
			} catch (final Exception e)
			{
			}

			try
			{
				currentPlayer.setMediaTime(0);
			} catch (final Exception e)
			{
			}
		}

		// Until play sets a new count, a resume plays the track only once.
		loopCount = 1;
		if (currentPlayer.getState() == Player.PREFETCHED)
			currentPlayer.deallocate();
	}
}
