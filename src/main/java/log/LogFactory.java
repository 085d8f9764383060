package log;

/** Makes the project's loggers over commons-logging. */
public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		return new Log(org.apache.commons.logging.LogFactory.getLog(clazz));
	}
}
