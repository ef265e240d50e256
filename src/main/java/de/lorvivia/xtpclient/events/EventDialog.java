package de.lorvivia.xtpclient.events;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.sound.AudioAction;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The dialog for the events, which appears when an event has occurred.
 * 
 */
public class EventDialog extends NiftyDialog
{
	private final List<TBMXEvent>            eventsQueue        = new ArrayList<TBMXEvent>();
	private final JLabel     header                     = new JLabel();
	private final JTextField eventShortText             = new JTextField();
	private final JTextArea  eventLongText             = new JTextArea();
	private final JButton    confirmButton              = new JButton();
	private final JButton    suppressButton             = new JButton("Confirm & Suppress ALL event dialogs for NEXT MINUTE");
	private final JButton    suppressSessionButton      = new JButton("Confim & Suppress THESE event dialogs for current SESSION");
	// Suppression variables:
	private final XTPEnvironment    environment;
	private       long               suppressStart      = 0;

	public EventDialog(XTPEnvironment environment)
	{
		super((Frame) null, Messages.getString("EventDialog.title"), false);

		this.environment = environment;

		initComponents();
	}

	/**
	 * Adds a specified event to the events queue and shows this dialog if it is not visible
	 * 
	 * @param event
	 *            the event that just occurred
	 */
	public void addEvent(TBMXEvent event)
	{
		//short circuit if CD mode is set and event not allowed
		if (XTPMain.customer_cd && !environment.getCDEventSettings().isShowDialogEnabled()) //CD mode check
			return;

		// skip if 1 minute of suppression is activated, or the event's dialogs are suppressed for the session
		double currentDelay = (System.nanoTime() - suppressStart) / 1e9;
		// Both conditions must hold: the definition is not suppressed for the session, and more
		// than 60 seconds have passed since the last suppress click. suppressStart starts at 0, so
		// before any click the delay is the whole nanoTime value.
		if (!event.getAssociatedEventDefinition().getStandardEventActions().isDialogSuppressedForSession() && (currentDelay > 60)) // 1 minute delay before dialog is showed again
		{
			eventsQueue.add(event);
			eventQueueChanged();
		}
	}

	/**
	 * This method removes all events from the queue and hides the dialog.
	 */
	public void suppress()
	{
		eventsQueue.clear();
		eventQueueChanged();
		// Stopping the notifier ends a repeating sound once no dialog is left to go with it.
		environment.getEventAudioNotifier().stop();
	}

	private void initComponents()
	{
		setSize(new Dimension(400, 400));
		setLayout(new BorderLayout());

		eventShortText.setEditable(false);
		eventLongText.setEditable(false);
		eventLongText.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		header.setHorizontalAlignment(SwingConstants.CENTER);
		header.setFont(header.getFont().deriveFont(Font.BOLD, 16));

		if (!XTPMain.customer_cd)
			add(header, BorderLayout.NORTH);

		JPanel panel = new JPanel(new Lameout());

		GBCHelper gbc = new GBCHelper();
		gbc.x(0).y(0).weightx(1).fillBoth();

		if (!XTPMain.customer_cd) // patch to hide the event name, not required
			panel.add(eventShortText, gbc.clone().insets(0, 0, 4, 0));

		gbc.addY(1).weighty(1);
		panel.add(new JScrollPane(eventLongText), gbc);

		// Suppression Buttons:
		suppressButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The time is stored before suppress() so the 60 second window starts at the
				// click.
				EventDialog.this.suppressStart = System.nanoTime();
				EventDialog.this.suppress();
			}
		});

		suppressSessionButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TBMXEvent currentEvent = getCurrentEvent();
				currentEvent.getAssociatedEventDefinition().getStandardEventActions().setSuppressDialogForSession(true); // set suppression activated for THIS event
				// Events of the same type and name that are still queued are dropped along with
				// the current one; the flag set just above keeps new ones out.
				removeAllEventsByTypeAndNameFromQueue(currentEvent); // remove all events with same type and name from queue
				EventDialog.this.eventQueueChanged();
				environment.getEventAudioNotifier().stop();
			}
		});

		confirmButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The first queued event is the one on screen, so confirming drops it and shows
				// the next.
				eventsQueue.remove(getCurrentEvent());
				eventQueueChanged();
				environment.getEventAudioNotifier().stop();
			}
		});

		Object[] buttons;
		if (XTPMain.customer_cd) // patch to hide the suppression buttons
			buttons = new Object[]{confirmButton};
		else
			buttons = new Object[]{confirmButton, suppressButton, suppressSessionButton};

		NiftyOptionPane optionPane = new NiftyOptionPane(panel, -1, -1, null, buttons, null);
		// The option pane's information sound is replaced by an AudioAction with null, so the
		// event sound is not joined by a second one.
		optionPane.getActionMap().put("OptionPane.informationSound", new AudioAction(null));
		add(optionPane, BorderLayout.CENTER);
	}

	private void removeAllEventsByTypeAndNameFromQueue(TBMXEvent eventToRemove)
	{
		EventType<? extends EventDefinition<?>> type = eventToRemove.getAssociatedEventDefinition().getType();
		String name = eventToRemove.getAssociatedEventDefinition().getName();
		// remove all events from eventQueue
		Iterator<TBMXEvent> it = eventsQueue.iterator();
		while (it.hasNext())
		{
			TBMXEvent event = it.next();
			EventType<? extends EventDefinition<?>> currentType = event.getAssociatedEventDefinition().getType();
			String currentName = event.getAssociatedEventDefinition().getName();
			if (currentType.equals(type) && currentName.equals(name))
			{
				it.remove();
			}
		}
	}

	/**
	 * Returns the event which is shown at the moment
	 * 
	 * @return the currently shown event
	 */
	private TBMXEvent getCurrentEvent()
	{
		// Only called while the queue holds events; an empty queue would make get(0) throw.
		return eventsQueue.get(0);
	}

	/**
	 * Updates the button label and shows or hides this dialog when the events queue has changed
	 */
	private void eventQueueChanged()
	{
		int eventCount = eventsQueue.size();
		if (eventCount == 0)
			this.setVisible(false);
		else
		{
			// The dialog is placed only when it first appears, so later events do not move a
			// dialog that is already open.
			if (!isVisible()) this.setLocationRelativeTo(XTPEnvironment.findActiveFrame());
			this.setVisible(true);

			updateFields();
			// With more than one event the button names how many remain after the one shown.
			// Example: 3 queued gives a label with 2.
			if (eventCount <= 1)
				confirmButton.setText(Messages.getString("EventDialog.closeButtonText"));
			else
				confirmButton.setText(MessageFormat.format(Messages.getString("EventDialog.nextButtonFormat"),
						new Object[]{Integer.valueOf(eventCount - 1)}));
		}
	}

	private void updateFields()
	{
		TBMXEvent event = getCurrentEvent();

		eventShortText.setText(event.getShortMessage());
		eventShortText.setCaretPosition(0);

		eventLongText.setText(event.getLongMessage());
		eventLongText.setCaretPosition(0);

		header.setText("Event occurred: " + event.getAssociatedEventDefinition().getType().getDisplayName() +
				" - \"" + event.getAssociatedEventDefinition().getName() + "\"");
	}
}
