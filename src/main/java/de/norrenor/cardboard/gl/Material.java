package de.norrenor.cardboard.gl;

/**
 * Material of a model part, known by its name.
 */
public class Material
{
	String name = "";

	public String getName() {
		return name;
	}
}
