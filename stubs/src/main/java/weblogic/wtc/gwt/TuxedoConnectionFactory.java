package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.TPException;

/**
 * Stand-in of the WebLogic WTC (Tuxedo) connection factory, served under the JNDI name
 * tuxedo.services.TuxedoConnection by {@link standin.wtc.WtcContextFactory}.
 */
public class TuxedoConnectionFactory {

	public TuxedoConnection getTuxedoConnection() throws TPException {
		return new TuxedoConnection();
	}
}
