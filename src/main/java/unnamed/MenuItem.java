/*
 * A list item that sizes and draws itself according to its type. updateLayout derives width and
 * height from the screen width, the font and whichever images are set, and it clears the cached
 * draw width. paint recomputes that width when it is cleared, aligns by anchor, and draws the
 * wrapped text, button, icon, animation frame or separator for the type. setImages and setIcon
 * re-run the layout, and animate advances the frame of type 10 items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem
  extends Item
{
  /**
   * onFocus sets this to 1 for type 8, which makes paint draw the focus image instead of the
   * normal one.
   */
  public int state = 2;
  private Image normalImage;
  private Image focusImage;
  private Image[] frames;
  private int frameIndex;
  /**
   * Number of animate calls per frame step.
   */
  private int frameDelay = 5;
  /**
   * -1 means paint must recompute the draw width on its next call.
   */
  private int cachedWidth = -1;
  private Image iconImage;
  private int tickCount = 0;
  
  public MenuItem(int type, int align, String value)
  {
    super(type);
    this.anchor = align;
    this.label = value;
    // Case 11 falls through, so it sets its height from the bold font and is also made
    // non-focusable, like types 9, 15 and -1.
    switch (type)
    {
    case 11: 
      super.height = CommandSet.boldFont.getHeight();
    case 9: 
    case 15: 
    case -1: 
      this.focusable = false;
    }
    updateLayout();
  }
  
  public final void updateLayout()
  {
    int listWidth = BaseScreen.screenWidth;
    if (super.indented) {
      listWidth -= BaseScreen.scrollbarWidth;
    }
    switch (super.type)
    {
    case -1: 
      // Text wraps 18 pixels narrower for the default font and 12 pixels narrower otherwise; on a
      // 240-pixel screen without indent, the default font wraps at 222.
      super.wrapped = TextUtils.wrapText(this.label, this.font, (this.font == CommandSet.defaultFont) ? listWidth - 18 : listWidth - 12);
      
      // Each wrapped line takes the font height plus 3; three lines at font height 14 give a
      // height of 51.
      super.height = ((this.font.getHeight() + 3) * super.wrapped.size());
      break;
    case 10: 
      if (this.frames != null) {
        super.height = this.frames[0].getHeight();
      }
      super.width = listWidth;
      break;
    case 8: 
      if (this.normalImage != null) {
        super.height = this.normalImage.getHeight();
      } else {
        super.height = (this.font.getHeight() + 6);
      }
      super.width = listWidth;
      break;
    case 9: 
      if (this.iconImage != null) {
        super.height = this.iconImage.getHeight();
      }
      super.width = listWidth;
      break;
    case 13: 
      if (this.iconImage != null)
      {
        super.width = (this.iconImage.getWidth() + 6);
        super.height = this.iconImage.getHeight();
      }
      else
      {
        super.width = (this.font.stringWidth("...") + 6);
        super.height = this.font.getHeight();
      }
      break;
    case 15: 
      super.height = this.font.getHeight();
      super.width = (listWidth - 3);
    }
    // Cleared so that paint rebuilds the draw width from the new size and images.
    this.cachedWidth = -1;
  }
  
  public final void paint(Graphics g, int x, int y)
  {
    int[] palette = super.owner.getColors();
    if (super.type == 11) {
      return;
    }
    // The clip extends 2 pixels below the item so that outlines drawn at the bottom edge stay
    // visible.
    g.setClip(x, y, super.width, super.height + 2);
    if (this.cachedWidth == -1)
    {
      this.cachedWidth = super.width;
      switch (super.type)
      {
      case 13: 
      case 15: 
        x += 3;
        break;
      case 8: 
        if (this.normalImage != null) {
          this.cachedWidth = this.normalImage.getWidth();
        } else {
          this.cachedWidth = (this.font.stringWidth(this.label) + 6);
        }
        break;
      case 9: 
        if (this.iconImage != null) {
          this.cachedWidth = this.iconImage.getWidth();
        } else {
          this.cachedWidth = (this.font.stringWidth(this.label) + 6);
        }
        break;
      default: 
        if (this.frames != null) {
          this.cachedWidth = this.frames[0].getWidth();
        }
        break;
      }
      // Buttons are never drawn narrower than the owner's minimum button width.
      if ((super.type == 8) && (this.cachedWidth < super.owner.minButtonWidth)) {
        this.cachedWidth = super.owner.minButtonWidth;
      }
    }
    // Anchor 1 centres and anchor 8 right-aligns the draw width within the item; for example,
    // width 200 and draw width 60 centred give x + 70.
    if (super.anchor == 1) {
      x += (super.width / 2 - this.cachedWidth / 2);
    } else if (super.anchor == 8) {
      x += (super.width - this.cachedWidth);
    }
    switch (super.type)
    {
    case -1: 
      x += 3;
      drawContent(y, x, g);
      break;
    case 13: 
      if (this.iconImage != null)
      {
        // Anchor 6 is VCENTER|LEFT, which is why y is given as the item's vertical midpoint.
        g.drawImage(this.iconImage, x, y + super.height / 2, 6);
      }
      else
      {
        g.setColor(super.owner.colors[8]);
        g.fillRect(x, y, super.width, super.height);
        g.setColor(0);
        g.drawString("...", x + 2, y + super.height, 36);
      }
      if (this.highlighted)
      {
        g.setColor(palette[20]);
        g.drawRoundRect(x, y, super.width - 6, super.height - 1, 5, 5);
      }
      break;
    case 8: 
      if (this.normalImage != null)
      {
        g.drawImage(this.state == 1 ? this.focusImage : this.normalImage, x, y + super.height / 2, 6);
        if (this.highlighted)
        {
          g.setColor(palette[9]);
          g.drawRect(x, y, this.cachedWidth, super.height);
          g.drawRect(x + 1, y + 1, this.cachedWidth - 2, super.height - 2);
        }
        else
        {
          g.setColor(palette[8]);
        }
      }
      else
      {
        // centre the label within the content width, leaving room for the scroll bar
        super.owner.paintButton(g, (((BaseScreen)super.owner).hasScrollBar ? CommandSet.screenWidth - this.cachedWidth - BaseScreen.scrollbarWidth : CommandSet.screenWidth - this.cachedWidth) >> 1, y, this.cachedWidth, super.height, this.label, this.highlighted, palette[20]);
      }
      break;
    case 9: 
      if (this.iconImage != null)
      {
        g.drawImage(this.iconImage, x, y + super.height / 2, 6);
        if (this.highlighted)
        {
          // The highlight frame fits the icon's own height and is centred vertically in the item.
          int ih = this.iconImage.getHeight();
          y += (super.height - ih) / 2;
          g.setColor(palette[20]);
          g.drawRect(x, y, this.cachedWidth, ih);
          g.drawRect(x + 1, y + 1, this.cachedWidth - 2, ih - 2);
        }
      }
      break;
    case 10: 
      if (this.frames != null) {
        g.drawImage(this.frames[this.frameIndex], x, y + super.height / 2, 6);
      }
      break;
    case 15: 
      // The separator is two 1-pixel lines, 6 pixels below the item's top.
      y += 6;
      g.setColor(0);
      g.drawLine(x, y, x + super.width, y);
      g.drawLine(x, y + 1, x + super.width, y + 1);
    }
    // Other visible types get a generic 1-pixel inset outline when highlighted.
    if (((super.type != 8) && (super.type != 13)) && 
      (super.type != 9) && (this.highlighted)) {
      g.drawRect(x + 1, y + 1, super.width - 2, super.height - 2);
    }
  }
  
  public final void setImages(Image normal, Image focused)
  {
    this.normalImage = normal;
    this.focusImage = focused;
    updateLayout();
  }
  
  public final void setIcon(Image image)
  {
    // Calls for any other type are ignored and leave the layout untouched.
    if ((super.type == 9) || 
      (super.type == 13))
    {
      this.iconImage = image;
      updateLayout();
    }
  }
  
  public final void animate()
  {
    if (super.type == 10)
    {
      this.tickCount += 1;
      // With a delay of 5, the frame advances on ticks 5, 10, 15 and so on, and it wraps to 0
      // after the last frame.
      if (this.tickCount % this.frameDelay == 0)
      {
        this.frameIndex += 1;
        if (this.frames != null) {
          this.frameIndex %= this.frames.length;
        }
      }
    }
  }
  
  public final void onFocus()
  {
    if (super.type == 8) {
      this.state = 1;
    }
    super.onFocus();
  }
}
