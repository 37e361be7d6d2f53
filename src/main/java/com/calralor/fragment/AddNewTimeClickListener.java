/*
 * Click listener that captures a fragment, two text views and two int values when it is built, and
 * on each click passes them, with the clicked view, to the fragment's static showStartTimePicker
 * method.
 */
package com.calralor.fragment;

import android.view.View;
import android.widget.TextView;

public final class AddNewTimeClickListener implements View.OnClickListener {
	private final NotificationSettingDeviceWiseFragment fragment;
	private final TextView firstView;
	private final TextView secondView;
	private final int firstValue;
	private final int secondValue;

	public AddNewTimeClickListener(final NotificationSettingDeviceWiseFragment fragment, final TextView firstView, final TextView secondView, final int firstValue, final int secondValue) {
		this.fragment = fragment;
		this.firstView = firstView;
		this.secondView = secondView;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}

	@Override
	public final void onClick(View view) {
		// The clicked view goes last, after the captured values, so the picker gets both the
		// stored setup and the view that was tapped.
		NotificationSettingDeviceWiseFragment.showStartTimePicker(this.fragment, this.firstView, this.secondView, this.firstValue, this.secondValue, view);
	}
}
