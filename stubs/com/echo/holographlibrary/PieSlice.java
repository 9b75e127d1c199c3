// Small replacement for HoloGraphLibrary's pie slice: a colour, a value and a value to animate to.
package com.echo.holographlibrary;

public class PieSlice {
	private int color;
	private float value;
	private float goalValue;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getGoalValue() {
		return goalValue;
	}

	public void setGoalValue(float goalValue) {
		this.goalValue = goalValue;
	}
}
