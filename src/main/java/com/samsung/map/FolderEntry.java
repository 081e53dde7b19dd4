/*
 * Node of an in-memory folder tree: each entry has a name, an id, a parent link and an ordered
 * list of children, and the tree is built top-down with addFolder. cd navigates one level at a
 * time, and getListing and getListingSize page through the children for a folder-listing reply.
 */
package com.samsung.map;

import java.util.Iterator;
import java.util.Vector;

class FolderEntry {
	private Vector<FolderEntry> content;
	private FolderEntry parent;
	private String name;
	private int id;
	
	public FolderEntry(String name, int id, FolderEntry parent) {
		this.content = null;
		this.name = name;
		this.id = id;
		this.parent = parent;
		
		content = new Vector<FolderEntry>();
		
	}
	
	/**
	 * Resolves one step. Null or empty stays here, ".." goes to the parent (null at the root), and
	 * any other name matches a child case-insensitively; null means no match.
	 */
	public FolderEntry cd(String name) {
		FolderEntry folder;
		if (name == null || name.equals("")) {
			folder = this;
		} else if (name.equals("..")) {
			folder = parent;
		} else {
			Iterator<FolderEntry> i = content.iterator();
			folder = null;
			while (i.hasNext()) {
				folder = i.next();
				if (folder.getName().equalsIgnoreCase(name)) {
					break;
				}
				folder = null;
			}
		}
		
		return folder;
		
	}
	
	public int getId() {
		return id;
	}
	
	public FolderEntry getParent() {
		return parent;
	}
	
	public FolderEntry addFolder(String name, int id) {
		FolderEntry folder = new FolderEntry(name, id, this);
		content.add(folder);
		return folder;
		
	}
	
	/**
	 * Adds each child whose position is at least ListStartOffset and stops once ListStartOffset +
	 * MaxListCount children have been passed. For example, five children with offset 1 and max 2
	 * list children 1 and 2.
	 */
	public String getListing(int MaxListCount, int ListStartOffset) {
		FolderListingBuilder builder = new FolderListingBuilder();
		int count = 0;
		Iterator<FolderEntry> i = content.iterator();
		
		while (i.hasNext()) {
			FolderEntry folder = i.next();
			if (count >= ListStartOffset) {
				builder.addFolderEntry(folder.getName());
			}
			count++;
			if (count >= ListStartOffset + MaxListCount) {
				break;
			}
		}
		return builder.toString();
		
	}
	
	/**
	 * Counts the same window as getListing, except that a MaxListCount of 0 returns the total
	 * number of children.
	 */
	public int getListingSize(int MaxListCount, int ListStartOffset) {
		int size = 0;
		if (MaxListCount != 0) {
			int count = 0;
			Iterator<FolderEntry> i = content.iterator();
			
			while (i.hasNext()) {
				FolderEntry folder = i.next();
				if (count >= ListStartOffset) {
					size++;
				}
				
				count++;
				if (count >= ListStartOffset + MaxListCount) {
					break;
				}
			}
		} else {
			size = content.size();
		}
		
		return size;
	}
	
	public String getName() {
		return name;
	}
}
