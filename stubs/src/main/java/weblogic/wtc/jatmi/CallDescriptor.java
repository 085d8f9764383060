package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) descriptor of an outstanding asynchronous call. */
public interface CallDescriptor {
}
