package com.tallelix.blaumount.utils.dbentities;

/**
 * A general scene by its number (Scene.identifierGeneralScene) and name.
 */
public class Scene {

	private int idGeneralScene;
	private String name;

	public Scene(int idGeneralScene, String name) {
		this.idGeneralScene = idGeneralScene;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getIdGeneralScene() {
		return idGeneralScene;
	}
}
