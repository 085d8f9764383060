package org.sss.common.model;

/**
 * Stand-in of the host platform's task state handed to every entry point: true from
 * {@link #getContinued()} until the task is stopped; {@link #sleep()} waits the task's interval.
 */
public interface IState {

	interface IStopCallback {
		void stop();
	}

	boolean getContinued();

	void sleep();

	/** Every registered callback is kept; all run when the task stops. */
	void setStopCallback(IStopCallback callback);
}
