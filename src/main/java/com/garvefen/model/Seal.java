/*
 * Plain bean of five fields, each with a getter and setter and no other logic. id and sealId are
 * stored separately, so neither is derived from the other.
 */
package com.garvefen.model;

/**
 * 本地缓存的印章，由 FinalDb 存在表 com_garvefen_model_Seal 中。
 */
public class Seal {

	private int id;
	private int sealId;
	private String title;
	private String path;
	private int type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSealId() {
		return sealId;
	}

	public void setSealId(int sealId) {
		this.sealId = sealId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
