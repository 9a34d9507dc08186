/*
 * Posted with a delay by ActivateClickListener to turn its button back on.
 */
package com.ixvolia.ello.activation.ui;

final class ReEnableButtonRunnable implements Runnable {
	final ActivateClickListener owner;
	
	ReEnableButtonRunnable(ActivateClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.button.setEnabled(true);
	}
}
