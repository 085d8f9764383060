package standin.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.impl.AbstractLoginContext;
import org.sss.common.impl.ServiceThread;
import org.sss.common.impl.StreamImpl;
import org.sss.common.model.ICallback;
import org.sss.common.model.IMenuItem;
import org.sss.common.model.IState;
import org.sss.common.model.IStream;
import org.sss.presentation.zk.ZkContext;
import org.sss.presentation.zk.ZkNullImpl;

import cn.com.quavovik.psbc.service.TaskManager;
import com.quavovik.quartz.QuartzManager;
import com.quavovik.swift.imp.BankCfgUtil;
import standin.StandIn;
import standin.transfer.TransferServer;

/**
 * Stand-in of the host platform's start: {@code HostMain <settings file> [command]}.
 * Without a command it creates the database, starts the tasks named by {@code tasks} through
 * {@link TaskManager#startOrStopTask} and the schedules {@code quartz.<name>.method} through
 * {@code QuartzManager}, then runs until the program is stopped, which stops each task through
 * {@link TaskManager#stopTask}. Commands: {@code login <user> <password>} and
 * {@code call <Class.method> [args...]}. The settings file (Java properties, UTF-8) is loaded into
 * {@link StandIn} over the classpath's {@code standin.properties}, so all stand-ins share it.
 */
public class HostMain {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: HostMain <settings file> [login <user> <password> | call <Class.method> [args...]]");
			System.exit(2);
		}
		load(args[0]);
		if (args.length > 1 && ("login".equals(args[1]) || "call".equals(args[1])))
			folders();
		if (args.length > 1 && "login".equals(args[1]) && args.length == 4) {
			System.out.println(login(args[2], args[3]));
			System.exit(0);
		}
		if (args.length > 2 && "call".equals(args[1])) {
			connect().close();
			System.out.println(RecordingCallback.render(call(args[2], Arrays.copyOfRange(args, 3, args.length))));
			System.exit(0);
		}
		if (args.length > 1) {
			System.err.println("unknown command: " + args[1]);
			System.exit(2);
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				HostMain.stop();
			}
		});
		start();
		System.out.println("running; records under " + StandIn.folder("records").getAbsolutePath() + "; stop with Ctrl-C");
		Object forever = new Object();
		synchronized (forever) {
			forever.wait();
		}
	}

	/** Loads the settings file into the settings of the stand-ins, over those on the classpath. */
	static void load(String file) throws IOException {
		Properties settings = new Properties();
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			settings.load(reader);
		} finally {
			reader.close();
		}
		for (String key : settings.stringPropertyNames())
			StandIn.set(key, settings.getProperty(key));
	}

	/** The database, the transfer server stand-in, the tasks and the schedules of the settings. */
	public static void start() throws Exception {
		ServiceThread.runner = new ServiceThread.Runner() {
			public void run(ServiceThread thread) throws Exception {
				runTask(thread);
			}
		};
		connect().close();
		folders();
		String port = StandIn.get("transfer.port");
		if (port != null) {
			TransferServer.start(Integer.parseInt(port.trim()));
			System.out.println("transfer server on port " + port.trim());
		}
		List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
		for (String name : list(StandIn.get("tasks", ""))) {
			Map<String, Object> task = new HashMap<String, Object>();
			task.put("tsk", name);
			task.put("sta", Boolean.TRUE);
			task.put("usrnam", StandIn.get("task." + name + ".usrnam", ""));
			task.put("timout", Long.valueOf(StandIn.get("task." + name + ".timout", "0").trim()));
			task.put("slptim", Long.valueOf(StandIn.get("task." + name + ".slptim", "1000").trim()));
			tasks.add(task);
		}
		TaskManager.startOrStopTask(tasks);
		for (String key : StandIn.settings().stringPropertyNames()) {
			if (key.startsWith("quartz.") && key.endsWith(".method")) {
				String name = key.substring("quartz.".length(), key.length() - ".method".length());
				Method create = QuartzManager.class.getMethod(StandIn.get(key).trim(),
						String.class, String.class, ICallback.class);
				Object started = create.invoke(null, name, StandIn.get("quartz." + name + ".cron"), new RecordingCallback(name));
				System.out.println("quartz " + name + ": " + started);
			}
		}
	}

	/** The folders that the host's and the project's settings name under the work folder, as a deployment holds them. */
	static void folders() throws IOException {
		for (String file : new String[] { null, "services.properties", "interface.properties" }) {
			java.util.Properties props = file == null ? StandIn.settings() : new java.util.Properties();
			java.io.InputStream is = file == null ? null : HostMain.class.getClassLoader().getResourceAsStream(file);
			if (is != null) {
				try {
					props.load(is);
				} finally {
					is.close();
				}
			}
			for (String key : props.stringPropertyNames())
				if (props.getProperty(key).trim().startsWith("work/"))
					new java.io.File(props.getProperty(key).trim()).mkdirs();
		}
	}

	/** Stops each task through {@link TaskManager#stopTask} and waits for its thread. */
	public static void stop() {
		List<ServiceThread> threads = new ArrayList<ServiceThread>(TaskManager.services.values());
		for (ServiceThread thread : threads)
			TaskManager.stopTask(thread.getName());
		for (ServiceThread thread : threads) {
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** What a task thread runs: the static entry named by {@code task.<name>.entry}. */
	static void runTask(ServiceThread thread) throws Exception {
		String task = thread.getName();
		Method entry = method(StandIn.get("task." + task + ".entry"), -1, task);
		Parameter[] params = entry.getParameters();
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Class<?> type = params[i].getType();
			String key = task + "." + params[i].getName();
			if (type == IState.class)
				args[i] = thread;
			else if (type == ICallback.class)
				args[i] = new RecordingCallback(key);
			else if (Map.class.isAssignableFrom(type) && StandIn.get(key) == null)
				args[i] = settingsMap();
			else
				args[i] = value(type, StandIn.get(key), key);
		}
		// With task.<name>.repeat=true the entry is called again after each state.sleep() while the task runs.
		boolean repeat = Boolean.parseBoolean(StandIn.get("task." + task + ".repeat", "false").trim());
		System.out.println("task " + task + ": " + entry.getDeclaringClass().getName() + "." + entry.getName()
				+ (repeat ? ", called again after each sleep" : ""));
		while (true) {
			try {
				Object result = invoke(entry, args);
				if (!repeat)
					System.out.println("task " + task + " returned " + RecordingCallback.render(result));
			} catch (Exception e) {
				if (!repeat)
					throw e;
				e.printStackTrace();
			}
			if (!repeat || !thread.getContinued())
				return;
			thread.sleep();
			if (!thread.getContinued())
				return;
		}
	}

	/** One static call as a host script makes it; each argument is converted to its parameter's type. */
	public static Object call(String name, String[] args) throws Exception {
		Method method = null;
		Object[] values = null;
		Exception failure = null;
		// Of overloads with as many parameters, the first whose arguments convert; Object parameters last.
		for (Method m : overloads(name, args.length)) {
			try {
				values = values(m, args);
				method = m;
				break;
			} catch (Exception e) {
				failure = e;
			}
		}
		if (method == null)
			throw failure != null ? failure : new IllegalArgumentException("no public static " + name + " with " + args.length + " parameters");
		Object result = invoke(method, values);
		for (int i = 0; i < args.length; i++)
			if (values[i] instanceof IStream)
				System.out.println("argument " + (i + 1) + ": " + RecordingCallback.render(values[i]));
		return result;
	}

	private static List<Method> overloads(String name, int count) throws Exception {
		int dot = name.trim().lastIndexOf('.');
		String methodName = name.trim().substring(dot + 1);
		List<Method> found = new ArrayList<Method>();
		for (Method m : Class.forName(name.trim().substring(0, dot)).getMethods())
			if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == count)
				found.add(m);
		java.util.Collections.sort(found, new java.util.Comparator<Method>() {
			public int compare(Method a, Method b) {
				return objects(a) - objects(b);
			}

			private int objects(Method m) {
				return Collections.frequency(Arrays.asList(m.getParameterTypes()), Object.class);
			}
		});
		return found;
	}

	/** The arguments converted to the method's parameter types; a map of String[] values takes its JSON lists as arrays. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object[] values(Method method, String[] args) throws Exception {
		Class<?>[] types = method.getParameterTypes();
		java.lang.reflect.Type[] generic = method.getGenericParameterTypes();
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = value(types[i], args[i], "argument " + (i + 1));
			if (values[i] instanceof Map && generic[i] instanceof java.lang.reflect.ParameterizedType
					&& ((java.lang.reflect.ParameterizedType) generic[i]).getActualTypeArguments()[1] == String[].class)
				for (Map.Entry e : ((Map<Object, Object>) values[i]).entrySet())
					if (e.getValue() instanceof List)
						e.setValue(((List<Object>) e.getValue()).stream().map(String::valueOf).toArray(String[]::new));
		}
		return values;
	}

	/** Logs the user in with the context of {@code login.context} against the database; the result and the menu. */
	public static String login(String user, String password) throws Exception {
		String name = StandIn.get("login.context", "cn.com.quavovik.eibs.auth.DatabaseLoginContext").trim();
		AbstractLoginContext auth = (AbstractLoginContext) Class.forName(name).newInstance();
		ZkContext ctx = new ZkContext();
		ctx.setGui(new ZkNullImpl(ctx));
		ctx.setAuth(auth);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("j_username", user);
		parameters.put("j_password", password);
		Connection conn = connect();
		boolean ok;
		try {
			conn.setAutoCommit(false);
			ok = auth.login(conn, parameters);
			conn.commit();
		} finally {
			conn.close();
		}
		StringBuilder out = new StringBuilder("login " + user + ": " + ok);
		if (!ok)
			return out.append(' ').append(auth.getErrorText()).toString();
		for (String getter : new String[] { "getHomePageName", "getHomeTransaction" }) {
			try {
				Object value = auth.getClass().getMethod(getter).invoke(auth);
				out.append('\n').append(getter.substring(3)).append(": ").append(value);
			} catch (NoSuchMethodException e) {
				// this login context has no home page
			}
		}
		out.append("\nmenu:");
		menu(out, auth.getMenu(), "\n  ");
		return out.toString();
	}

	private static void menu(StringBuilder out, List<IMenuItem> items, String indent) {
		for (IMenuItem item : items) {
			out.append(indent).append(item.getLabel());
			if (item.getValue() != null)
				out.append(" [").append(item.getValue()).append(']');
			menu(out, item, indent + "  ");
		}
	}

	/** The host's database ({@code db.url}, default an H2 file under the work folder), made from the schema file when it has no table. */
	public static Connection connect() throws Exception {
		String url = StandIn.get("db.url", "jdbc:h2:file:" + new File(StandIn.folder("db"), "host").getAbsolutePath());
		Connection conn = DriverManager.getConnection(url, StandIn.get("db.user", "sa"), StandIn.get("db.password", ""));
		// The project's own connections (DBConnection, JDBCUtil) read the host's database settings here.
		BankCfgUtil.dbDriverClassName = DriverManager.getDriver(url).getClass().getName();
		BankCfgUtil.dbConnectionUrl = url;
		BankCfgUtil.dbUserName = StandIn.get("db.user", "sa");
		BankCfgUtil.dbPassword = StandIn.get("db.password", "");
		ResultSet tables = conn.getMetaData().getTables(null, conn.getSchema(), "%", null);
		boolean empty = !tables.next();
		tables.close();
		if (empty) {
			String schema = StandIn.get("db.schema", "schema.sql");
			InputStream is = HostMain.class.getClassLoader().getResourceAsStream(schema);
			if (is == null)
				throw new IllegalStateException("schema file " + schema + " not on the classpath");
			String sql;
			try {
				sql = IOUtils.toString(is, "UTF-8");
			} finally {
				is.close();
			}
			Statement stmt = conn.createStatement();
			try {
				for (String statement : sql.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
					if (statement.trim().length() > 0)
						stmt.execute(statement);
				}
			} finally {
				stmt.close();
			}
		}
		return conn;
	}

	/** The host settings as a map; a key whose setting is {@code callback} gives a recording callback of that name. */
	static HashMap<String, Object> settingsMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (String key : StandIn.settings().stringPropertyNames()) {
			String value = StandIn.get(key);
			map.put(key, "callback".equals(value.trim()) ? new RecordingCallback(key) : value);
		}
		return map;
	}

	/** A text converted to a parameter type: string, number, boolean, callback (by name), stream or file (by path), JSON for maps, lists and arrays; a connection is one to the host database, whatever the text. */
	static Object value(Class<?> type, String text, String key) throws Exception {
		if (type == Connection.class)
			return connect();
		if (text == null) {
			if (type.isPrimitive())
				throw new IllegalArgumentException("no setting " + key);
			return null;
		}
		String t = text.trim();
		if (type == String.class || type == Object.class)
			return text;
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(t);
		if (type == long.class || type == Long.class)
			return Long.valueOf(t);
		if (type == double.class || type == Double.class)
			return Double.valueOf(t);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(t);
		if (type == BigDecimal.class)
			return new BigDecimal(t);
		if (type == ICallback.class)
			return new RecordingCallback(t);
		if (type == File.class)
			return new File(t);
		if (type == InputStream.class)
			return new java.io.FileInputStream(t);
		if (type == IStream.class) {
			StreamImpl stream = new StreamImpl(FileUtils.readFileToByteArray(new File(t)));
			stream.setName(new File(t).getName());
			return stream;
		}
		if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type))
			return RecordingCallback.parse(t);
		if (type.isArray())
			return RecordingCallback.GSON.fromJson(t, type);
		throw new IllegalArgumentException("cannot fill " + key + " of type " + type.getName());
	}

	/**
	 * The public static method {@code package.Class.method}; with several of that name, the one
	 * with {@code count} parameters, or for a task the one whose every parameter but the state and
	 * the callbacks has its setting {@code <task>.<parameter>}.
	 */
	static Method method(String name, int count, String task) throws Exception {
		if (name == null)
			throw new IllegalArgumentException("no entry given");
		int dot = name.trim().lastIndexOf('.');
		Class<?> c = Class.forName(name.trim().substring(0, dot));
		String methodName = name.trim().substring(dot + 1);
		Method found = null;
		for (Method m : c.getMethods()) {
			if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
					&& (count < 0 || m.getParameterTypes().length == count) && (task == null || set(m, task))) {
				if (found != null)
					throw new IllegalArgumentException(name + " is overloaded");
				found = m;
			}
		}
		if (found == null)
			throw new IllegalArgumentException("no public static " + name + (count < 0 ? "" : " with " + count + " parameters"));
		return found;
	}

	private static boolean set(Method method, String task) {
		for (Method m : method.getDeclaringClass().getMethods()) {
			if (!m.equals(method) && m.getName().equals(method.getName()) && Modifier.isStatic(m.getModifiers())) {
				for (Parameter p : method.getParameters()) {
					if (p.getType() != IState.class && p.getType() != ICallback.class && StandIn.get(task + "." + p.getName()) == null)
						return false;
				}
				return true;
			}
		}
		return true;
	}

	private static Object invoke(Method method, Object[] args) throws Exception {
		try {
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
	}

	private static List<String> list(String text) {
		List<String> names = new ArrayList<String>();
		for (String name : text.split(","))
			if (name.trim().length() > 0)
				names.add(name.trim());
		return names;
	}
}
