package org.sss.common.model;

/** Stand-in of the host platform's module session, made for each task. */
public interface IModuleSession {
	String getUserName();
}
