/*
 * A GUI object that holds an image reference, the image's transparency and its tint colour, with
 * setters that normalize their input and a copy hook that carries all three values onto a clone.
 */
package com.garroTo.roblox.instance;

import com.garroTo.roblox.math.Color3;

public class ImageLabel extends GuiObject {
	private String image = "";
	private double imageTransparency = 0.0;
	private Color3 imageColor3 = Color3.WHITE;

	public ImageLabel() {
		super("ImageLabel");
	}

	public ImageLabel(String className) {
		super(className);
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		// A null image is stored as the empty string, so getImage never returns null.
		this.image = image != null ? image : "";
	}

	public double getImageTransparency() {
		return imageTransparency;
	}

	public void setImageTransparency(double imageTransparency) {
		// Out-of-range values are pinned to the ends, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
		this.imageTransparency = Math.clamp(imageTransparency, 0.0, 1.0);
	}

	public Color3 getImageColor3() {
		return imageColor3;
	}

	public void setImageColor3(Color3 imageColor3) {
		// A null colour is ignored and the previous colour is kept.
		if (imageColor3 != null) {
			this.imageColor3 = imageColor3;
		}
	}

	@Override
	protected void copyPropertiesTo(Instance target) {
		super.copyPropertiesTo(target);
		if (target instanceof ImageLabel imageLabel) {
			imageLabel.setImage(getImage());
			imageLabel.setImageTransparency(getImageTransparency());
			imageLabel.setImageColor3(getImageColor3());
		}
	}
}
