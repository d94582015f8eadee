/*
 * Holds one tree node and links it upward through parent and downward through a children list;
 * level, root and collapsed state are all worked out by walking the parent chain. add only appends
 * to children and never sets the child's parent, so callers must also call setParent for getLevel,
 * isRoot and isParentCollapsed to see the link.
 */
package com.pelravik.androidmaster.filemanager.methods;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the directory tree: display text, a value (a path or a code), an icon and children.
 */
public class Node {
	private String text;
	private String value;
	/**
	 * icon stays -1 until setIcon is called.
	 */
	private int icon = -1;
	private int mode;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();
	private boolean isExpanded = false;
	private boolean isEunuch = false;

	public Node(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public void add(Node node) {
		children.add(node);
	}

	public void removeAllChildren() {
		children.clear();
	}

	public List<Node> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * Recursive over the parent chain: a root gives 0, its child 1, a grandchild 2.
	 */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	/**
	 * Checks every ancestor up to the root, not only the direct parent; a root itself returns
	 * false.
	 */
	public boolean isParentCollapsed() {
		for (Node p = parent; p != null; p = p.parent) {
			if (!p.isExpanded) {
				return true;
			}
		}
		return false;
	}

	public boolean isEunuch() {
		return isEunuch;
	}

	public void setEunuch(boolean isEunuch) {
		this.isEunuch = isEunuch;
	}
}
