package standin.wtc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import weblogic.wtc.gwt.TuxedoConnectionFactory;

/**
 * Stand-in of the application server's JNDI tree, as far as WebLogic WTC (Tuxedo) is looked up
 * in it: named in jndi.properties (java.naming.factory.initial), its context answers the name
 * tuxedo.services.TuxedoConnection with a {@link TuxedoConnectionFactory}; any other name is not
 * bound, and only lookup and close are supported.
 */
public class WtcContextFactory implements InitialContextFactory {
	public static final String TUXEDO_CONNECTION = "tuxedo.services.TuxedoConnection";

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						String name = method.getName();
						if (name.equals("lookup")) {
							if (TUXEDO_CONNECTION.equals(String.valueOf(args[0])))
								return new TuxedoConnectionFactory();
							throw new NameNotFoundException(String.valueOf(args[0]));
						}
						if (name.equals("close"))
							return null;
						if (name.equals("toString"))
							return "stand-in JNDI context (" + TUXEDO_CONNECTION + ")";
						if (name.equals("hashCode"))
							return System.identityHashCode(proxy);
						if (name.equals("equals"))
							return proxy == args[0];
						throw new OperationNotSupportedException(name);
					}
				});
	}
}
