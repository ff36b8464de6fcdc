package com.telmeLix.customComponents;

/** Shared layout setting of the picker dialogs. */
public class CustomDialog {

	/** Columns of the dialog grid in use; the adapters size their tiles and ad slots from it. */
	public static int numOfColumns = 4;
}
