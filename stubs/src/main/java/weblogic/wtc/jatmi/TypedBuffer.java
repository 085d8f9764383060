package weblogic.wtc.jatmi;

/** Stand-in of the WebLogic WTC (Tuxedo) typed buffer: what a Tuxedo call sends and answers. */
public interface TypedBuffer {
}
