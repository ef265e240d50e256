package de.lorvivia.toolkit.alert;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.junit.Test;

import de.lorvivia.toolkit.DB;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;

public class MetaParameterTest {
	private static boolean failing;

	/** A later read of the metadata from the database that fails keeps what the last good read loaded. */
	@Test
	public void failedReadKeepsTheLoadedMetaParameters() throws Exception {
		DriverManager.registerDriver(fake(Driver.class));
		DB.ClassedConfigCB config = fake(DB.ClassedConfigCB.class);
		MetaParameter.readMetaParametersFromDB(config);
		assertEquals(1, MetaParameter.getMetaParameterToTask(1).size());
		failing = true;
		MetaParameter.readMetaParametersFromDB(config);
		assertEquals(1, MetaParameter.getMetaParameterToTask(1).size());
	}

	/** Variables of a task whose meta parameters are not set yet stay in its text. */
	@Test
	public void textOfATaskWithoutMetaParametersKeepsItsVariables() {
		TMsg msg = new TMsg("M");
		msg.addTag("num_MetaParas", 0);
		MetaParameter.handleMetaParameters(new TMsgParser(msg.toString()));
		StringBuilder text = new StringBuilder("below [parameter1]");
		SubTaskParameterMap.prepareText(text, fake(Task.class));
		assertEquals("below [parameter1]", text.toString());
	}

	/**
	 * Stands in for a task whose meta parameters are not set, and for the config, driver,
	 * connection, statement and result set of a database that holds one parameter of task 1 and
	 * whose query fails while failing is set.
	 */
	private static <T> T fake(Class<T> type) {
		boolean[] read = { false };
		return type.cast(Proxy.newProxyInstance(MetaParameterTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getDBURL": return "jdbc:meta";
			case "getDBLogger": return Logger.getAnonymousLogger();
			case "acceptsURL": return "jdbc:meta".equals(args[0]);
			case "connect": return "jdbc:meta".equals(args[0]) ? fake(Connection.class) : null;
			case "prepareStatement": return fake(PreparedStatement.class);
			case "executeQuery":
				if (failing)
					throw new SQLException("connection lost");
				return fake(ResultSet.class);
			case "next": return !read[0] && (read[0] = true);
			case "getInt": return 1;
			case "getInstrumentType1Char": case "getExchangeType1Char": return 'S';
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			}
			Class<?> r = m.getReturnType();
			return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		}));
	}
}
