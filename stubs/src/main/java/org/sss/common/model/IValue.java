package org.sss.common.model;

/** Stand-in of the host platform's value type. */
public interface IValue<T> extends Comparable<IValue<T>> {
	T getValue();

	T setValue(T value);
}
