/*
 * Runnable that turns selection mode off on the held PhotoSelection for the held view, which also
 * clears its keys in a task posted to that view.
 */
package com.milelix.shoebox.ui.common;

import android.view.View;

public final class HideSelectionRunnable implements Runnable {
	final PhotoSelection selection;
	final View view;
	
	public HideSelectionRunnable(PhotoSelection selection, View view) {
		this.selection = selection;
		this.view = view;
	}

	@Override
	public final void run() {
		selection.setSelecting(view, false);
	}
}
