package de.lorvivia.xtpclient.events;

import de.lorvivia.clienttoolkit.sound.SoundPlayer;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.settings.CDEventSettings;

import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class EventAudioNotifier
{

	//members
	private static final long  REPEAT_PERIOD_NANOS = 5000000000L; // 5 seconds
	private final        XTPEnvironment environment;
	private volatile     Thread         repeaterThread;

	//function
	public EventAudioNotifier(XTPEnvironment environment)
	{
		this.environment = environment;
	}

	public void processEvent(TBMXEvent event)
	{
		//Audio property mode or sound source
		StandardEventActions actions = event.getAssociatedEventDefinition().getStandardEventActions();

		//non-CD mode
		if (!XTPMain.customer_cd)
		{
			// Outside CD mode, repeating needs both the dialog and the repeat flag; otherwise the
			// sound plays once.
			if (!actions.showDialog || !actions.repeatSound)
				environment.getSoundSettings().playSound(actions.soundSource);
			else
				startRepeater(actions.soundSource.getPath());
			return;
		}
		//beyond this is CD mode

		//legacy CD mode
		CDEventSettings cdEventSettings = environment.getCDEventSettings();
		if (!cdEventSettings.isPlaySoundEnabled())
			return;

		String audiofile = actions.soundSource.getPath();

		// the sound is only repeated if the event dialogs are also enabled,
		// so that repeated sounds are connected to the event messages
		if (actions.repeatSound && cdEventSettings.isShowDialogEnabled() && cdEventSettings.isRepeatSoundEnabled())
		{
			// we want to repeat
			startRepeater(audiofile);
			return;
		}

		//BEGIN LEGACY CD AUDIO EVENT
		SoundPlayer.playSound(audiofile);
	}

	private void startRepeater(String audiofile)
	{
		// Any running repeater is stopped and joined first, so at most one repeater plays at a
		// time.
		if (repeaterThread != null)
			stop();
		repeaterThread = new Thread(new Repeater(audiofile), "Audio playback repeater");
		Utility.startThread(repeaterThread);
	}

	/**
	 * Repeater Class that is used for Repeater Thread
	 */
	private class Repeater implements Runnable
	{
		// temporary members
		private final String  audiofile;
		private       long finishNanos;

		public Repeater(String audiofile)
		{
			this.audiofile = audiofile;
		}

		@Override
		public void run()
		{
			LineListener lineListener = new LineListener()
			{
				@Override
				public void update(LineEvent event)
				{
					if (event.getType() == LineEvent.Type.STOP)
					{
						synchronized (Repeater.this)
						{
							finishNanos = System.nanoTime();
							Repeater.this.notify();
						}
					}
				}
			};

			try
			{
				while (true)
				{
					// Long.MIN_VALUE marks that no STOP has been seen yet; the STOP listener
					// writes the end time under the same lock and wakes the wait below.
					finishNanos = Long.MIN_VALUE;
					// The loop ends when playback cannot start; an interrupt from stop() ends it
					// during wait or sleep.
					if (!SoundPlayer.playSound(audiofile, lineListener))
						break;
					synchronized (this)
					{
						while (finishNanos == Long.MIN_VALUE)
							wait();
					}
					// now delay enough until time is repeat period after sound end
					long millisToWait = (finishNanos + REPEAT_PERIOD_NANOS - System.nanoTime()) / 1000000L;
					if (millisToWait > 0)
						Thread.sleep(millisToWait);
				}
			}
			catch (InterruptedException e)
			{
				// end Thread.
			}

			// normal exit
			repeaterThread = null;
		}
	}

	public void stop()
	{
		Thread thread; // use tempvar because syncing is not needed
		// If this thread is interrupted during join, the loop tries again until the repeater has
		// really ended.
		while ((thread = repeaterThread) != null && thread.isAlive())
		{
			if (!thread.isInterrupted())
				thread.interrupt();
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				continue;
			}
			break;
		}
	}

	public void dispose()
	{
		stop();
	}
}
