package com.galdazo.openingmanager.editor;

/**
 * The root is null until setRoot is called. Equality and the hash use id alone and ignore name
 * and perspective.
 */
public class NodeRef {
	private boolean perspective;
	private String name;
	private MoveNode root;
	private long id;
	
	public NodeRef(boolean perspective, String name, long id) {
		this.perspective = perspective;
		this.name = name;
		this.id = id;
	}
	
	public MoveNode getRoot() {
		return root;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean getPerspective() {
		return perspective;
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NodeRef)) return false;
		return this.id == ((NodeRef) other).id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	public void setRoot(MoveNode root) {
		this.root = root;
	}

}
