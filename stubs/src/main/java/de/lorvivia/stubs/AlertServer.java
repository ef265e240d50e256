package de.lorvivia.stubs;

import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the alert server, which cannot be had. It speaks the TMsg protocol of
 * AlertNetHandler: V (protocol 1), L with the login server's cookie, A (action groups), M (meta
 * parameters), R (the tasks a user sees: the master tasks of the alerts file and his own), T (add
 * a task, refused when the name is taken), S (subscribe a task to an action group, answered by U)
 * and D (remove). A user's tasks are kept, so what one window creates the next lists. Tasks made
 * from a master task whose condition names a price are checked against the market's prices, and
 * when one holds, the alert goes to the user's trade sessions as an account message of priority 2
 * ("Alert"), which is how the client shows alerts.
 */
final class AlertServer extends LineServer implements Market.Listener {
	private static final Logger logger = Logger.getLogger(AlertServer.class.getName());

	static final int PROTOCOL_VERSION = 1;
	private static final String SYSTEM_OWNER = "system";
	private static final int PRIO_ALERT = 2;
	private static final Integer NOT_SUBSCRIBED = -1;
	/** "Task_name.3" or "SPara_value.3.1": the task index and what follows it. */
	private static final Pattern TASK_TAG = Pattern.compile("((?:Task|SPara)_\\w+)\\.(\\d+)(\\.\\d+)?");
	/** A master task's condition: LAST, BID, ASK or CHANGE (against the previous close), >= or <=. */
	private static final Pattern CONDITION = Pattern.compile("(LAST|BID|ASK|CHANGE)(>=|<=)");

	/** A task as its tags, stored without the task index ("Task_taskName", "SPara_value.1"). */
	static final class Task {
		final Map<String, String> tags = new LinkedHashMap<String, String>();
		String condition;
		long lastAlert;

		String tag(String name) {
			return tags.get(name);
		}
	}

	private final Market market;
	private final List<String[]> actionGroups = new ArrayList<String[]>();
	private final List<String[]> metaParameters = new ArrayList<String[]>();
	/** Master tasks first, then the users' tasks in the order they were made. */
	private final List<Task> tasks = new ArrayList<Task>();
	private int nextTaskID = 100;

	AlertServer(Market market, int port) throws IOException {
		super("Alert", port);
		this.market = market;
		for (String[] f : market.rows("alerts.txt")) {
			if ("G".equals(f[0])) {
				actionGroups.add(f);
			} else if ("P".equals(f[0])) {
				metaParameters.add(f);
			} else if ("M".equals(f[0])) {
				tasks.add(masterTask(f));
			}
		}
		market.addListener(this);
	}

	/** M|id|name|description|condition|message|lifecycle|ISIN|exchange */
	private Task masterTask(String[] f) {
		TMsg msg = new TMsg("T");
		msg.addTag("Task_id.0", f[1]);
		msg.addTag("Task_owner.0", SYSTEM_OWNER);
		msg.addTag("Task_taskName.0", f[2]);
		msg.addTag("Task_taskType.0", "SingleTask");
		msg.addTag("Task_instrumentType1.0", 'S');
		msg.addTag("Task_instrumentParameter1.0", f[7]);
		msg.addTag("Task_marketType1.0", 'S');
		msg.addTag("Task_marketParameter1.0", f[8]);
		msg.addTag("Task_isHomeMarket1.0", false);
		msg.addTag("Task_instrumentType2.0", 'S');
		msg.addTag("Task_instrumentParameter2.0", f[7]);
		msg.addTag("Task_marketType2.0", 'S');
		msg.addTag("Task_marketParameter2.0", f[8]);
		msg.addTag("Task_isHomeMarket2.0", false);
		msg.addTag("Task_useReversedToo.0", Boolean.FALSE);
		msg.addTag("Task_description.0", f[3].getBytes());
		msg.addTag("Task_descriptionLink.0", "");
		msg.addTag("Task_status.0", 'C');
		msg.addTag("Task_actionGroupId.0", NOT_SUBSCRIBED);
		msg.addTag("Task_allCondition.0", 'A');
		msg.addTag("Task_lifeCycle.0", f[6]);
		msg.addTag("Task_message.0", f[5].getBytes());
		msg.addTag("Task_revalidateInterval.0", 3600);
		Task task = taskFrom(new TMsgParser(msg.toString()), 0);
		task.condition = f[4];
		return task;
	}

	/** The tags of task number index of a message, without the index. */
	private static Task taskFrom(TMsgParser mp, int index) {
		Task task = new Task();
		for (int i = 0; i < mp.getTagCount(); i++) {
			Matcher m = TASK_TAG.matcher(mp.getTagByIndex(i));
			if (m.matches() && Integer.parseInt(m.group(2)) == index)
				task.tags.put(m.group(1) + (m.group(3) == null ? "" : m.group(3)), mp.getValueByIndex(i));
		}
		return task;
	}

	/** Adds the task's tags to a message as task number index; the values go as they came. */
	private static void writeTask(TMsg msg, Task task, int index) {
		for (Map.Entry<String, String> tag : task.tags.entrySet()) {
			String name = tag.getKey();
			int dot = name.indexOf('.');
			msg.addTag(dot < 0 ? name + "." + index : name.substring(0, dot) + "." + index + name.substring(dot),
					tag.getValue());
		}
	}

	private Task find(String owner, String name) {
		for (Task task : tasks) {
			if (task.tag("Task_owner").equals(owner) && task.tag("Task_taskName").equals(name))
				return task;
		}
		return null;
	}

	private Task master(Task task) {
		String masterID = task.tag("Task_masterTaskId");
		for (Task master : tasks) {
			if (master.tag("Task_id").equals(masterID))
				return master;
		}
		return null;
	}

	/** The text of a byte tag (Task_message, Task_description) as the client wrote it. */
	private static String text(String raw) {
		return new String(new TMsgParser("X\2v=" + raw).getTagAsBytes("v"));
	}

	@Override
	protected Connection connect(Socket socket) throws IOException {
		return new AlertConnection(socket);
	}

	// ---- alerts from the market's prices

	@Override
	public synchronized void marketMoved(List<Market.Listing> moved, long now) {
		for (Task task : tasks) {
			Task master = master(task);
			if (master == null || master.condition == null
					|| NOT_SUBSCRIBED.toString().equals(task.tag("Task_actionGroupId")))
				continue;
			for (Market.Listing listing : moved) {
				if (covers(task, listing))
					check(task, master, listing, now);
			}
		}
	}

	/** Whether the task's instrument (or segment) and exchange (or exchange set) take in the listing. */
	private boolean covers(Task task, Market.Listing listing) {
		String instrument = task.tag("Task_instrumentParameter1");
		String exchange = task.tag("Task_marketParameter1");
		boolean instrumentOK = "G".equals(task.tag("Task_instrumentType1"))
				? market.segments.containsKey(instrument) && market.segments.get(instrument).isins.contains(listing.instrument.isin)
				: listing.instrument.isin.equals(instrument);
		boolean exchangeOK;
		if ("G".equals(task.tag("Task_marketType1"))) {
			ExchangeSet set = ExchangeSet.getExchangeSet(exchange);
			exchangeOK = set != null && set.isExchangeMember(listing.exchange);
		} else {
			exchangeOK = listing.exchange.equals(exchange);
		}
		return instrumentOK && exchangeOK;
	}

	/** The task's parameter for the master's first meta parameter, or that one's default. */
	private double parameter(Task task, Task master) {
		for (String[] meta : metaParameters) {
			if (!meta[1].equals(master.tag("Task_id")))
				continue;
			for (int k = 0; task.tags.containsKey("SPara_indicatorId." + k); k++) {
				if (task.tag("SPara_indicatorId." + k).equals(meta[2]))
					return Double.parseDouble(task.tag("SPara_value." + k));
			}
			return Double.parseDouble(meta[6]);
		}
		return 0;
	}

	private void check(Task task, Task master, Market.Listing listing, long now) {
		Matcher m = CONDITION.matcher(master.condition);
		if (!m.matches())
			return;
		Market.Quote q = listing.quote();
		double value;
		switch (m.group(1)) {
		case "BID":
			value = listing.price(q.bid);
			break;
		case "ASK":
			value = listing.price(q.ask);
			break;
		case "CHANGE":
			value = listing.price(q.last) / listing.price(q.prevClose) - 1;
			break;
		default:
			value = listing.price(q.last);
		}
		double limit = parameter(task, master);
		if (!(">=".equals(m.group(2)) ? value >= limit : value <= limit))
			return;
		// O: once; D: once a day; T: again after the revalidate interval (seconds)
		String lifeCycle = task.tag("Task_lifeCycle");
		long interval = Math.max(60, Long.parseLong(task.tags.getOrDefault("Task_revalidateInterval", "0"))) * 1000L;
		if (task.lastAlert != 0 && ("O".equals(lifeCycle) || "T".equals(lifeCycle) && now - task.lastAlert < interval
				|| !"T".equals(lifeCycle) && LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant()
						.toEpochMilli() <= task.lastAlert))
			return;
		task.lastAlert = now;
		String cause = m.group(1) + " " + Market.price(Math.round(value * 1e6) / 1e6) + " " + m.group(2) + " "
				+ Market.price(limit);
		String message = text(task.tag("Task_message"))
				.replace("[taskinstrumentexchange]", listing.symbol + "." + listing.exchange)
				.replace("[taskinstrument]", task.tag("Task_instrumentParameter1"))
				.replace("[taskexchange]", task.tag("Task_marketParameter1"))
				.replace("[instrumentexchange]", listing.symbol + "." + listing.exchange)
				.replace("[instrumentname]", listing.instrument.name)
				.replace("[isin]", listing.instrument.isin)
				.replace("[symbol]", listing.symbol)
				.replace("[homeexchange]", listing.instrument.home)
				.replace("[exchange]", listing.exchange)
				.replace("[cause]", cause)
				.replace("[parameter1]", Market.price(limit));
		for (String[] meta : metaParameters) {
			if (meta[1].equals(master.tag("Task_id")))
				message = message.replace("[" + meta[9] + "]", Market.price("PCT".equals(meta[8]) ? limit * 100 : limit));
		}
		Market.User user = market.users.get(task.tag("Task_owner"));
		if (user != null)
			market.accountMessage(user, PRIO_ALERT, message, "Task " + task.tag("Task_taskName") + ": " + cause);
	}

	final class AlertConnection extends SessionConnection {
		AlertConnection(Socket socket) throws IOException {
			super(socket, PROTOCOL_VERSION);
		}

		@Override
		protected void login(TMsgParser mp) {
			user = market.checkCookie(mp.getTag("USER"), mp.getTag("COOKIE"), mp.getTag("TOKEN"));
			send(user == null ? error("L", 1, "Login refused: unknown or expired login cookie") : new TMsg("L"));
		}

		@Override
		protected void command(String cmd, TMsgParser mp) {
			switch (cmd) {
			case "A": {
				TMsg msg = new TMsg("A");
				msg.addTag("num_ActionGroups", actionGroups.size());
				for (int i = 0; i < actionGroups.size(); i++) {
					msg.addTag("ActionGroup_id." + i, actionGroups.get(i)[1]);
					msg.addTag("ActionGroup_name." + i, actionGroups.get(i)[2]);
				}
				send(msg);
				break;
			}
			case "M": {
				// P|taskId|indicatorId|sequence|min|max|default|step|type|name|description
				TMsg msg = new TMsg("M");
				msg.addTag("num_MetaParas", metaParameters.size());
				for (int i = 0; i < metaParameters.size(); i++) {
					String[] f = metaParameters.get(i);
					msg.addTag("MetaPara_taskId." + i, f[1]);
					msg.addTag("MetaPara_indicatorId." + i, f[2]);
					msg.addTag("MetaPara_sequence." + i, f[3]);
					msg.addTag("MetaPara_minVal." + i, f[4]);
					msg.addTag("MetaPara_maxVal." + i, f[5]);
					msg.addTag("MetaPara_defaultVal." + i, f[6]);
					msg.addTag("MetaPara_stepSize." + i, f[7]);
					msg.addTagNN("MetaPara_type." + i, f[8]);
					msg.addTag("MetaPara_name." + i, f[9]);
					msg.addTagBS("MetaPara_description." + i, f[10]);
				}
				send(msg);
				break;
			}
			case "R":
				sendTasks();
				break;
			case "T":
				addTask(mp);
				break;
			case "S": {
				Task task = own(mp.getTag("taskId"));
				if (task == null) {
					send(error("U", 1, "No such task: " + mp.getTag("taskId")));
					break;
				}
				task.tags.put("Task_actionGroupId", mp.getTag("actionGroupId"));
				TMsg msg = new TMsg("U");
				msg.addTag("taskId", task.tag("Task_id"));
				msg.addTag("actionGroupId", task.tag("Task_actionGroupId"));
				send(msg);
				break;
			}
			case "D": {
				Task task = own(mp.getTag("taskId"));
				if (task == null) {
					send(error("D", 1, "No such task: " + mp.getTag("taskId")));
					break;
				}
				TMsg msg = new TMsg("D");
				tasks.remove(task);
				sendTasks();
				msg.addTag("taskId", task.tag("Task_id"));
				send(msg);
				break;
			}
			default:
				logger.warning("Alert stand-in: unknown command " + mp);
			}
		}

		private Task own(String taskID) {
			for (Task task : tasks) {
				if (task.tag("Task_id").equals(taskID) && task.tag("Task_owner").equals(user.name))
					return task;
			}
			return null;
		}

		/** R with all tasks the user sees: the whole list, as the client replaces its list with it. */
		private void sendTasks() {
			TMsg msg = new TMsg("R");
			int n = 0;
			for (Task task : tasks) {
				String owner = task.tag("Task_owner");
				if (SYSTEM_OWNER.equals(owner) || user.name.equals(owner))
					writeTask(msg, task, n++);
			}
			msg.addTag("num_Tasks", n);
			send(msg);
		}

		/**
		 * T with one task: kept under a new ID for the user, the list sent again, then the task
		 * confirmed; a name the user already has is refused with ERROR.
		 */
		private void addTask(TMsgParser mp) {
			Task task = taskFrom(mp, 0);
			String name = task.tag("Task_taskName");
			TMsg reply = new TMsg("T");
			if (name == null || name.isEmpty() || find(user.name, name) != null || master(task) == null) {
				reply.addTag("Task_taskName.0", name);
				reply.addTag("ERROR", 1);
				reply.addTag("ERRORTEXT", master(task) == null ? "Unknown master task"
						: "A task named \"" + name + "\" already exists");
				send(reply);
				return;
			}
			String id = Integer.toString(nextTaskID++);
			task.tags.put("Task_id", id);
			task.tags.put("Task_owner", user.name);
			for (int k = 0; task.tags.containsKey("SPara_indicatorId." + k); k++)
				task.tags.put("SPara_subTaskId." + k, id);
			tasks.add(task);
			sendTasks();
			writeTask(reply, task, 0);
			reply.addTag("num_Tasks", 1);
			send(reply);
		}
	}
}
