package org.sss.common.model;

/**
 * Stand-in of the host platform's callback type: the host's business logic that the project's
 * entry points call. {@code args} may be null.
 */
public interface ICallback {
	Object invoke(Object... args);
}
