/*
 * Holds one entry of a serializable file tree: name, id, size, update time and a file flag, plus a
 * parent link and children. addChild keeps the children list and a lookup table keyed by base file
 * name in step, and getAllChildren flattens a subtree.
 */
package dravotra;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileNode implements Serializable {
	private static final long serialVersionUID = 134256L;
	
	private String id = "";
	private String name = "";
	private long updated = 0;
	private long length = 0;
	private boolean file = false;
	private FileNode parent = null;
	private List<FileNode> children = new ArrayList<FileNode>();
	/**
	 * Keyed by the last path segment of each child's name; a later child with the same base name
	 * replaces the earlier one here, while both stay in the list.
	 */
	private Hashtable<String, FileNode> childHash = new Hashtable<String, FileNode>();
	
	FileNode() {
	}
	
	public String toString() {
		return name;
	}

	public void addChild(FileNode child) {
		child.setParent(this);
		children.add(child);
		childHash.put(child.getFileName(), child);
	}

	public String getFileName() {
		return new File(name).getName();
	}

	public FileNode getChildFromFileName(String fileName) {
		return childHash.get(fileName);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FileNode getParent() {
		return parent;
	}

	public void setParent(FileNode parent) {
		this.parent = parent;
	}

	public List<FileNode> getChildren() {
		return children;
	}

	public List<FileNode> getAllChildren() {
		List<FileNode> allChildren = new ArrayList<FileNode>();

		getAllChildren(allChildren);

		return allChildren;
	}
	
	/**
	 * Pre-order: each node is added before its descendants, so the list starts with the node it
	 * was called on.
	 */
	private void getAllChildren(List<FileNode> allChildren) {
		allChildren.add(this);
		for (FileNode child : children) {
			child.getAllChildren(allChildren);
		}
	}
	
	/**
	 * Replaces only the list; childHash is not rebuilt, so getChildFromFileName still answers from
	 * children added through addChild.
	 */
	public void setChildren(List<FileNode> children) {
		this.children = children;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}
}
