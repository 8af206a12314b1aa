package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	A selectable list item, which may contain text or an image.
*/
public final class ListRow extends Item {
	
	/**
		(Optional) Radio button off state icon.
	*/
	public static Image radioOffIcon;
	/**
		(Optional) Radio button on state icon.
	*/
	public static Image radioOnIcon;
	/**
		(Optional) Checkbox, off state icon.
	*/
	public static Image checkOffIcon;
	/**
		(Optional) Checkbox, on state icon.
	*/
	public static Image checkOnIcon;
	
	/**
		Size to draw the on/off selection icons, when custom images are not set.
	*/
	public static int iconSize = 12;
	
	/**
		Whether the check box or radio button of this item is on.
	*/	
	public boolean checked = false;
	
	/**
		The value for this item can be either be a string or an image.
	*/
	private Object value;
	
	/**
		Fixed length to draw the row, minus the scrollbar width when focused.
	*/
	private int rowWidth = 0;
	
	/**
		If <CODE>true</CODE>, this item will toggle the {@link #checked} value when selected.
	*/
	private boolean toggleable = true;
	
	/**
		(Optional) An icon image to show after the text.
	*/
	public Image trailingImage = null;
	
	/**
		How many pixels to indent when drawing.
	*/
	private int indent;
	
	/**
		Creates a list item with the string as content and the given style.
	*/
	public ListRow(int style, String value) {
		super(style);
		this.label = value;
		this.value = value;
		updateLayout();
	}
	
	/**
		Creates a list item with the string as content and the given style, and sets 
		the trailing image.
	*/
	public ListRow(int style, String value, Image trailingIcon) {
		super(style);
		this.label = value;
		this.value = value;
		this.trailingImage = trailingIcon;
		updateLayout();
	}
	
	/**
		Recomputes the row width and height after the value, the indent or the focus 
		changes; the row width excludes the scrollbar while focused.
	*/
	public final void updateLayout() {
		if (super.width == 0) {
			super.width = BaseScreen.screenWidth;
		}
		// Focused rows leave room for the scrollbar, so rowWidth shrinks by AppCanvas.fullWidth;
		// this is why focus changes need a relayout.
		rowWidth = highlighted ? (BaseScreen.screenWidth - BaseScreen.scrollbarWidth) : BaseScreen.screenWidth;
		if(value instanceof Image) {
			super.height = ((Image) value).getHeight() + 6;
			// In the radio style (6), an image row is at least as tall as the radio icon, so the
			// icon never gets clipped.
			if(super.type == 6 && radioOffIcon != null) {
				if(super.height < radioOffIcon.getHeight()) {
					super.height = radioOffIcon.getHeight();
				}
			}
		} else if(value instanceof String) {
			super.height = font.getHeight() + 6;
			// If the icons are bigger than the font, the row takes the icon size
			if(iconSize > super.height) {
				super.height = iconSize;
			} else if(checkOffIcon != null) {
				// Otherwise, with custom check icons, the icon size follows the row height
				iconSize = super.height;
			}
			// Figure out how wide we need to wrap the text
			int labelIndent = indent + 3;
			if(this.trailingImage != null) {
				labelIndent += trailingImage.getWidth() + 3;
			}
			if(super.type == 4 
			   || super.type == 6) {
				labelIndent += iconSize + 3;
			}
			super.wrapped = TextUtils.wrapText(value.toString(), 
									   font, 
									   BaseScreen.screenWidth - labelIndent - 6);
			// This overrides the font-based height set above, so a single-line text row ends up
			// fontHeight + 3 tall.
			super.height = (font.getHeight() + 3) * super.wrapped.size();
		}
		if(this.trailingImage != null) {
			// A trailing image taller than the row makes the row the image height plus 6, which
			// keeps a margin around it.
			if(super.height < this.trailingImage.getHeight()) {
				super.height = this.trailingImage.getHeight() + 6;
			}
		}
	}
	
	/**
		Paints the row at the given position.
	*/
	public final void paint(Graphics g, int xPos, int yPos) {
		int leftMargin, fullWidth;
		fullWidth = rowWidth - 3;
		leftMargin = indent;
		// The clip takes the full item width, while the highlight fill below uses rowWidth - 3, so
		// the scrollbar area is left unpainted.
		g.setClip(xPos, yPos, super.width, super.height);
		leftMargin += 3;
		if(super.type == 4) {
			if(highlighted) {
				g.setColor(owner.colors[17]);
				g.fillRect(leftMargin, yPos, fullWidth, super.height);
			}
			// Only checkOffIcon is tested, so checkOnIcon has to be set whenever checkOffIcon is;
			// setCheckIcons sets both at once.
			if(checkOffIcon != null) {
				/*
					Draw custom images
				*/
				if(checked) {
					g.drawImage(checkOnIcon, 
								leftMargin + 2, 
								yPos + (super.height - checkOnIcon.getHeight()) 
									/ 2, 
								Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(checkOffIcon, 
								leftMargin + 2, 
								yPos + (super.height - checkOffIcon.getHeight()) 
									/ 2, 
								Graphics.LEFT | Graphics.TOP);
				}
				// Move past the check icon
				leftMargin += ListRow.iconSize;
			} else {
				/*
					Draw square checkmark
				*/
				g.setColor(highlighted ? owner.colors[10]
									   : owner.colors[5]);
				// The square is centred vertically: its top is the row middle minus half the icon
				// size.
				g.fillRect(leftMargin, yPos + (super.height / 2) - (ListRow.iconSize / 2), 
						   ListRow.iconSize, ListRow.iconSize);
				g.setColor(owner.colors[7]);
				g.drawRect(leftMargin, yPos + (super.height / 2) - (ListRow.iconSize / 2), 
						   ListRow.iconSize, ListRow.iconSize);
				g.setColor(highlighted ? owner.colors[17]
									   : owner.colors[18]);
				// Each diagonal is drawn three times, once shifted by 1 pixel on each side, so the
				// X is about 3 pixels thick.
				if(checked) {
					/*
						Draw an X
					*/
					g.drawLine(leftMargin + 2, 
							   yPos + (super.height / 2) - (ListRow.iconSize / 2) + 2, 
							   leftMargin + ListRow.iconSize - 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2);
					g.drawLine(leftMargin + 2 + 1, 
							   yPos + (super.height / 2) - (ListRow.iconSize / 2) + 2, 
							   leftMargin + ListRow.iconSize - 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2 
									- 1);
					g.drawLine(leftMargin + 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ 2 
									+ 1,
							   leftMargin + ListRow.iconSize - 2 - 1, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2);
					g.drawLine(leftMargin + ListRow.iconSize - 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ 2, 
							   leftMargin + 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2);
					g.drawLine(leftMargin + ListRow.iconSize - 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ 2 
									+ 1, 
							   leftMargin + 2 + 1, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2);
					g.drawLine(leftMargin + ListRow.iconSize - 2 - 1, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ 2, 
							   leftMargin + 2, 
							   yPos + (super.height / 2) 
									- (ListRow.iconSize / 2) 
									+ ListRow.iconSize - 2 - 1);
				}
				leftMargin += ListRow.iconSize;
			}
		} else if(super.type == 6 && radioOffIcon != null) {
			if(highlighted) {
				g.setColor(owner.colors[17]);
				g.fillRect(leftMargin, yPos, fullWidth, super.height);
			}
			// The radio style needs both radio icons; unlike the checkbox style there is no drawn
			// fallback, so a radio row without them is drawn as a plain row.
			g.drawImage(checked ? radioOnIcon : radioOffIcon, 
						leftMargin, 
						yPos + (super.height / 2), 
						Graphics.LEFT | Graphics.VCENTER);
			leftMargin += radioOffIcon.getWidth();
		}
		if(value instanceof String) {
			if(trailingImage != null) {
				int lastYLine = yPos + super.height - 2;
				drawLabel(lastYLine, 
						 leftMargin + 3, 
						 g, 
						 super.font, 
						 owner.colors[6]);
			} else {
				// Without a trailing image the text sits 1 pixel lower.
				int lastYLine = yPos + 1 + super.height - 2;
				drawLabel(lastYLine, 
						 leftMargin + 3, 
						 g, 
						 super.font, 
						 owner.colors[6]);
			}
		} else if(value instanceof Image) {
			g.drawImage((Image) value, 
						leftMargin + 3, 
						yPos + (super.height / 2), 
						Graphics.LEFT | Graphics.VCENTER);
		}
		// Trailing icon is just drawn after the text
		if(trailingImage != null) {
			int alignRight = rowWidth - 6 - trailingImage.getWidth();
			// If the label and the icon would not fit next to the trailing image, the image is
			// right-aligned; otherwise it follows the text.
			if((ListRow.iconSize 
				+ font.stringWidth(label)) 
				> (fullWidth - (trailingImage.getWidth() - 3))) {
				g.setColor(owner.colors[6]);
				g.drawImage(trailingImage, 
							alignRight + 3, 
							yPos + (super.height / 2), 
							Graphics.LEFT | Graphics.VCENTER);
			} else {
				int textEnd = leftMargin + 3 + font.stringWidth(label);
				// Wrapped text has no single end point on its first line, so the image goes to the
				// right edge instead.
				if(super.wrapped != null && super.wrapped.size() > 1) {
					textEnd = rowWidth 
							- trailingImage.getWidth() 
							- 6;
				}
				g.drawImage(trailingImage, 
							textEnd, 
							yPos + (super.height / 2), 
							Graphics.LEFT | Graphics.VCENTER);
			}
		}
	}
	
	/**
		Sets the item text.
	*/
	public final void setText(String value) {
		this.value = value;
		updateLayout();
	}
	
	/**
		The item has been pressed, so we toggle the checked state (a checked radio 
		button stays checked) and mark the palette dirty.
	*/
	public final void onSelect() {
		// Do nothing, unless toggleable
		if(!toggleable) {
			return;
		}
		boolean shouldToggle = true;
		// A checked radio button stays checked when selected again; unchecking it has to happen
		// through setChecked.
		if(super.type == 6) {
			if(checked) {
				shouldToggle = false;
			}
		}
		if(shouldToggle) {
			checked = !checked;
		}
		if(owner != null) {
			owner.redrawPending = true;
		}
		super.onSelect();
	}
	
	/**
		Sets the checked state; a value of 1 means checked.
	*/
	public final void setChecked(int value) {
		// Any value other than 1, including 0 and negative values, clears the check.
		this.checked = value == 1 ? true : false;
	}
	
	/**
		(Optional) Static checkbox images.
	*/
	public final static void setCheckIcons(Image off, Image on) {
		ListRow.checkOffIcon = off;
		ListRow.checkOnIcon = on;
	}
	
	/**
		(Optional) Static radio button images.
	*/
	public final static void setRadioIcons(Image off, Image on) {
		ListRow.radioOffIcon = off;
		ListRow.radioOnIcon = on;
	}
	
	/**
		(Optional) Left indent, just for draw purposes.
	*/
	public final void setIndent(int amount) {
		this.indent = amount;
		updateLayout();
	}

}
