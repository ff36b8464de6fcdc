package com.telmeLix.customComponents;

/** One tile of a dialog grid: a colour or a drawable, with its type (a TelmeLix type). */
public class CustomGridInfo {

	/**
	 * The colour, read for a colour tile, where resource is 0.
	 */
	public int color;
	/** Drawable id, 0 for a colour tile. */
	public int resource;
	public int id;
	public int type;
	public String value;
	public String resourceName;
	/** Ordinal of the item in its list. */
	public int redniBroj;
	public boolean isSeleted;
	/** Any extra object an adapter ties to the tile. */
	public Object objectValue;
}
