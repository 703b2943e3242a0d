/*
 * A mutable holder of public fields describing one video file.
 */
package org.solsavia.miniu.model;

public class VideoEntity
{
	public int ID;
	public String title;
	public int duration;  
	public String filePath;
	public int size;
}
