package de.lorvivia.stubs;

import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Stand-in for the login server, which cannot be had. It speaks the TMsg protocol of
 * LoginNetHandler: V (protocol 5), L with user and password or with an earlier cookie, LA with an
 * auth token, N (where the other stand-ins listen), T (a login cookie for the token the client
 * made), R/S/W/C/D (each user's stored settings), O (properties), P (password change) and Q.
 * Success replies carry no ERROR tag at all.
 */
final class LoginServer extends LineServer {
	private static final Logger logger = Logger.getLogger(LoginServer.class.getName());

	static final int PROTOCOL_VERSION = 5;
	private static final int ERROR_BAD_LOGIN = 1;
	private static final int ERROR_NOT_FOUND = 2;
	private static final int ERROR_BAD_PASSWORD = 3;

	private final Market market;
	private String quoteServer, tradeServer, alertServer;

	LoginServer(Market market, int port) throws IOException {
		super("Login", port);
		this.market = market;
	}

	/** Where the other stand-ins listen, as the N reply announces them. */
	void setServers(String quoteServer, String tradeServer, String alertServer) {
		this.quoteServer = quoteServer;
		this.tradeServer = tradeServer;
		this.alertServer = alertServer;
	}

	@Override
	protected Connection connect(Socket socket) throws IOException {
		return new LoginConnection(socket);
	}

	final class LoginConnection extends Connection {
		private Market.User user;

		LoginConnection(Socket socket) throws IOException {
			super(socket);
		}

		@Override
		protected void handle(String line) throws Exception {
			TMsgParser mp = new TMsgParser(line);
			String cmd = mp.getSCmd();
			if ("V".equals(cmd)) {
				TMsg msg = new TMsg("V");
				msg.addTag("PROTOCOL", PROTOCOL_VERSION);
				msg.addTag("SERVERNAME", "stand-in");
				send(msg);
			} else if ("L".equals(cmd) || "LA".equals(cmd)) {
				login(cmd, mp);
			} else if ("Q".equals(cmd)) {
				close();
			} else if (user == null) {
				send(error("Q", ERROR_BAD_LOGIN, "Not logged in"));
				close();
			} else if ("T".equals(cmd)) {
				TMsg msg = new TMsg("T");
				msg.addTag("COOKIE", market.issueCookie(user.name, Market.parseBytes(mp.getTag("TOKEN"))));
				msg.addTag("SYSID", "stand-in");
				send(msg);
			} else if ("N".equals(cmd)) {
				TMsg msg = new TMsg("N");
				msg.addTag("QUOTESERVER", quoteServer);
				msg.addTag("TRADESERVER", tradeServer);
				msg.addTag("ALERTSERVERS", alertServer);
				send(msg);
			} else if ("S".equals(cmd)) {
				store(mp);
			} else if ("R".equals(cmd)) {
				retrieve(mp);
			} else if ("W".equals(cmd)) {
				list(mp);
			} else if ("C".equals(cmd)) {
				rename(mp);
			} else if ("D".equals(cmd)) {
				delete(mp);
			} else if ("O".equals(cmd)) {
				props(mp);
			} else if ("P".equals(cmd)) {
				changePassword(mp);
			} else {
				logger.warning("Login stand-in: unknown command " + mp);
			}
		}

		/**
		 * L with USER and PASS, or with USER, TOKEN and COOKIE from an earlier login; LA with an
		 * AUTHTOKEN from the users file. A refused login gets ERROR=1 and is then quit, as the
		 * client takes ERROR=1 on Q for a bad user name or password.
		 */
		private void login(String cmd, TMsgParser mp) {
			Market.User found;
			if ("LA".equals(cmd)) {
				found = null;
				String authToken = mp.getTag("AUTHTOKEN");
				for (Market.User u : market.users.values()) {
					if (u.authToken != null && u.authToken.equals(authToken))
						found = u;
				}
			} else if (mp.hasTag("COOKIE")) {
				found = market.checkCookie(mp.getTag("USER"), mp.getTag("COOKIE"), mp.getTag("TOKEN"));
			} else {
				found = market.users.get(mp.getTag("USER"));
				if (found != null && !found.password.equals(mp.getTag("PASS")))
					found = null;
			}
			if (found == null) {
				String text = "Wrong user name or password";
				send(error(cmd, ERROR_BAD_LOGIN, text));
				send(error("Q", ERROR_BAD_LOGIN, text));
				close();
				return;
			}
			user = found;
			TMsg msg = new TMsg(cmd);
			msg.addTag("USERNAME", user.name);
			send(msg);
		}

		private List<Market.StoredSettings> settings(String appID) {
			synchronized (user) {
				List<Market.StoredSettings> list = user.settings.get(appID);
				if (list == null) {
					list = new ArrayList<Market.StoredSettings>();
					user.settings.put(appID, list);
				}
				return list;
			}
		}

		private void store(TMsgParser mp) {
			List<Market.StoredSettings> list = settings(mp.getTag("APPID"));
			synchronized (user) {
				// times identify stored settings, so each one gets its own
				long time = System.currentTimeMillis();
				if (!list.isEmpty())
					time = Math.max(time, list.get(list.size() - 1).time + 1);
				list.add(new Market.StoredSettings(mp.getTagAsInt("VERSION", 14), time, mp.getTag("NAME"),
						mp.getTagAsBytes("SETTINGS")));
			}
			send(new TMsg("S"));
		}

		/** The latest settings, or with TIME the ones stored then. */
		private void retrieve(TMsgParser mp) {
			String appID = mp.getTag("APPID");
			List<Market.StoredSettings> list = settings(appID);
			Market.StoredSettings found = null;
			synchronized (user) {
				if (mp.hasTag("TIME")) {
					long time = mp.getTagAsLong("TIME");
					for (Market.StoredSettings s : list) {
						if (s.time == time)
							found = s;
					}
					if (found == null) {
						TMsg msg = error("R", ERROR_NOT_FOUND, "No settings stored at that time");
						msg.addTag("APPID", appID);
						send(msg);
						return;
					}
				} else if (!list.isEmpty()) {
					found = list.get(list.size() - 1);
				}
			}
			TMsg msg = new TMsg("R");
			msg.addTag("APPID", appID);
			if (found != null) {
				msg.addTag("VERSION", found.version);
				msg.addTag("TIME", found.time);
				if (found.name != null)
					msg.addTag("NAME", found.name);
				if (found.data != null)
					msg.addTag("SETTINGS", found.data);
			}
			send(msg);
		}

		private void list(TMsgParser mp) {
			String appID = mp.getTag("APPID");
			List<Market.StoredSettings> list = settings(appID);
			TMsg msg = new TMsg("W");
			msg.addTag("APPID", appID);
			synchronized (user) {
				msg.addTag("SIZE", list.size());
				for (int i = 0; i < list.size(); i++) {
					msg.addTag("VERSION." + i, list.get(i).version);
					msg.addTag("TIME." + i, list.get(i).time);
					if (list.get(i).name != null)
						msg.addTag("NAME." + i, list.get(i).name);
				}
			}
			send(msg);
		}

		private void rename(TMsgParser mp) {
			List<Market.StoredSettings> list = settings(mp.getTag("APPID"));
			long time = mp.getTagAsLong("TIME");
			boolean found = false;
			synchronized (user) {
				for (Market.StoredSettings s : list) {
					if (s.time == time) {
						s.name = mp.getTag("NAME");
						found = true;
					}
				}
			}
			send(found ? new TMsg("C") : error("C", ERROR_NOT_FOUND, "No settings stored at that time"));
		}

		/** TIME for one, or SIZE and TIME.0 .. TIME.n-1. */
		private void delete(TMsgParser mp) {
			List<Long> times = new ArrayList<Long>();
			if (mp.hasTag("SIZE")) {
				for (int i = 0; i < mp.getTagAsInt("SIZE"); i++)
					times.add(mp.getTagAsLong("TIME." + i));
			} else {
				times.add(mp.getTagAsLong("TIME"));
			}
			List<Market.StoredSettings> list = settings(mp.getTag("APPID"));
			int removed = 0;
			synchronized (user) {
				for (Iterator<Market.StoredSettings> it = list.iterator(); it.hasNext();) {
					if (times.contains(it.next().time)) {
						it.remove();
						removed++;
					}
				}
			}
			send(removed > 0 ? new TMsg("D") : error("D", ERROR_NOT_FOUND, "No settings stored at that time"));
		}

		/** The properties file of the app, APPID.properties in the data folder, if there is one. */
		private void props(TMsgParser mp) throws IOException {
			String appID = mp.getTag("APPID");
			TMsg msg = new TMsg("O");
			msg.addTag("APPID", appID);
			File file = new File(market.dataDir, appID + ".properties");
			if (appID.matches("\\w+") && file.exists())
				msg.addTag("PROPS", Files.readAllBytes(file.toPath()));
			send(msg);
		}

		private void changePassword(TMsgParser mp) {
			String newPassword = mp.getTag("NEWPASS");
			if (!user.password.equals(mp.getTag("OLDPASS"))) {
				send(error("P", ERROR_BAD_PASSWORD, "The old password is wrong"));
			} else if (newPassword == null || newPassword.isEmpty()) {
				send(error("P", ERROR_BAD_PASSWORD, "The new password must not be empty"));
			} else {
				user.password = newPassword;
				send(new TMsg("P"));
			}
		}
	}
}
