package org.sss.common.impl;

import java.util.ArrayList;
import java.util.Comparator;

import org.sss.common.model.IMenuItem;

/** Stand-in of the host platform's menu item: key, label, transaction name and children. */
public class MenuItemImpl extends ArrayList<IMenuItem> implements IMenuItem {
	private static final long serialVersionUID = 1L;

	/** Orders items by key, then label. */
	public static final Comparator<IMenuItem> comparator = new Comparator<IMenuItem>() {
		public int compare(IMenuItem a, IMenuItem b) {
			return String.valueOf(key(a)).compareTo(String.valueOf(key(b)));
		}

		private String key(IMenuItem item) {
			if (item instanceof MenuItemImpl && ((MenuItemImpl) item).key != null)
				return ((MenuItemImpl) item).key;
			return item.getLabel();
		}
	};

	protected String key;
	protected String label;
	protected String value;
	protected String image;

	public MenuItemImpl() {
	}

	public MenuItemImpl(String label, String value) {
		this.label = label;
		this.value = value;
	}

	/** values: label, then transaction name. */
	public MenuItemImpl(String key, String[] values) {
		this(key, values[0], values.length > 1 ? values[1] : null, false);
	}

	public MenuItemImpl(String key, String label, String value, boolean disabled) {
		this.key = key;
		this.label = label;
		this.value = value;
	}

	public MenuItemImpl(String label, String value, String image, boolean disabled, boolean checked) {
		this.label = label;
		this.value = value;
		this.image = image;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(String.valueOf(label));
		if (value != null)
			buf.append(" [").append(value).append(']');
		for (IMenuItem item : this)
			buf.append("\n  ").append(item.toString().replace("\n", "\n  "));
		return buf.toString();
	}
}
