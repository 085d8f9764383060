package org.sss.common.model;

import java.util.List;

/** Stand-in of the host platform's menu item: a labelled entry with a transaction name and children. */
public interface IMenuItem extends List<IMenuItem> {
	String getLabel();

	String getValue();

	void setValue(String value);
}
