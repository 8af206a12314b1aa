/*
 * A drop-down choice item. Collapsed, it paints an optional wrapped label, a box showing the
 * selected string, and an arrow button. toggle expands it into a list placed below or above the
 * position recorded by the last paint, and registers it as the owner's subPanel while open. moveUp
 * and moveDown move focusIndex and slide the visible window; collapsing commits focusIndex as the
 * selection. setItems must run before updateLayout or paint, since both read items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubPanel extends Item{
/**
 * Committed choice, reset to 0 by setItems.
 */
public int selectedIndex=0;
/**
 * displayItems holds width-truncated copies used for rows that are not focused.
 */
private String[] items,  displayItems;
    public boolean  expanded;
    private int focusIndex;
/**
 * Top-left from the last paint; computeVisible and paintItems place the list relative to it, so
 * paint must run before toggle.
 */
public int  anchorY, anchorX;
private static Image arrowIcon;
private int  titleHeight;
/**
 * Character offset of the focused row's marquee; marqueeItem is compared by reference to spot a
 * newly focused string.
 */
public int marqueeOffset=0;
public String marqueeItem;
public int  firstVisible=0;
public  int   visibleCount;
/**
 * Free pixels above and below the box; topSpace is set to -1 when the whole list fits below.
 */
public int  topSpace, bottomSpace;
public int itemHeight;
public boolean flipped=false;
    public SubPanel(String value) {
    super(7);
    label=value;
    font=CommandSet.defaultFont;
    }
    
    /**
     * Height is one row plus the wrapped label lines. Example: with font height 12 and a two-line
     * label, height is 16+30=46.
     */
    public final  void updateLayout() {
    height=font.getHeight()+4;
   
    if(label!=null){
      int wrapWidth=BaseScreen.screenWidth-6-BaseScreen.scrollbarWidth;
    wrapped= TextUtils.wrapText(label, CommandSet.defaultFont, wrapWidth);
    height+=(font.getHeight()+3)*wrapped.size();
    titleHeight=(font.getHeight()+3)*wrapped.size();
    }
    // The scroll bar width is subtracted only when widthForced is set.
    width=(widthForced?(BaseScreen.screenWidth-BaseScreen.scrollbarWidth):BaseScreen.screenWidth)-6;
     if(displayItems== null || displayItems.length!=items.length){
      displayItems =new String[items.length];
        }
      //trim  strings  if items have exceeded
    if(arrowIcon!=null){
     truncateItems(super.width-arrowIcon.getWidth());  
    }
    }

    /**
     * The anchor is recorded before x is indented by 3, so the list lines up with the box.
     */
    public final void   paint(Graphics g, int x, int y){
    anchorY=y;anchorX=x;x=x+3;
        g.setClip(x, y, width, height);
        if(label!=null){
        	//render label if specified
            drawLabel(y+titleHeight,x+3, g, CommandSet.defaultFont, 0);
            y=y+titleHeight;
        }
        g.setColor( highlighted?owner.colors[10]: owner.colors[5]);
        g.fillRect(x+1, y+1, width-2-3 ,  (font.getHeight()+3));

        g.setColor(highlighted?owner.colors[20]:0); 
       g.drawRect(x, y, width-3, (font.getHeight()+3));
       if(highlighted){
       g.drawRect(x+1, y-1, width-3, (font.getHeight()+3));
       }
        g.setFont(font);
        // Type 14 hides the selected text.
        if(type!=14 && items.length>0){
        g.setColor(owner.colors[6]);
        String text=items[selectedIndex];
        g.drawString(text, x+2, y+(font.getHeight()+4-2), Graphics.BOTTOM|Graphics.LEFT);
        }
        g.setColor(owner.colors[0]);
        if(arrowIcon!=null){
        g.fillRect(x+width-(2*arrowIcon.getWidth()), y+1, (2*arrowIcon.getWidth()), (font.getHeight()+3));
            g.drawImage(arrowIcon, x+width-arrowIcon.getWidth(),  y+(font.getHeight()+4)/2, Graphics.HCENTER|Graphics.VCENTER);
            g.setColor(0);
    g.drawRect(x+width-(2*arrowIcon.getWidth()),y, 2*arrowIcon.getWidth()-1, (font.getHeight()+3));
        }
    }
    
    /**
     * Opens downward when everything fits below. When it fits neither above nor below, the list is
     * flipped and shows as many rows as the larger side allows, scrolled so the highlighted item stays
     * visible.
     */
    private void computeVisible(){
    // itemHeight matches the box row height.
    topSpace=anchorY- owner.contentHeight;
    bottomSpace=BaseScreen.screenHeight-anchorY-height-BaseScreen.footerHeight;
    this.itemHeight=font.getHeight()+4;
    // With topSpace at -1, topSpace>bottomSpace is false, so paintItems opens the list downward.
    if(bottomSpace>= items.length*itemHeight){
    topSpace=-1;
    }
    visibleCount=items.length;
    // Example: 5 rows of 16 need 80. Bottom 60 and top 100 means no flip, and the full list opens
    // upward. Top 70 and bottom 60 flips the list and shows 70/16=4 rows.
    if(topSpace<items.length*itemHeight && bottomSpace<items.length*itemHeight){
    this.flipped=true;
    visibleCount=bottomSpace/itemHeight;
    }
     if(topSpace>bottomSpace && flipped){
   	 	    visibleCount=topSpace/itemHeight;
   	    }
     
     if(this.flipped){
     if((this.firstVisible+this.visibleCount)<=this.focusIndex){
     this.firstVisible= this.focusIndex-this.visibleCount+1;
     }
     }
    }

    /**
     * An upward list starts visibleCount (or all) rows above the anchor, pushed down by
     * titleHeight when a label exists.
     */
    public final void   paintItems(Graphics g){
     int x=anchorX+3;
      
        int y=this.anchorY+height;
     if(topSpace>bottomSpace){
    	 y=(flipped?anchorY:anchorY )-(flipped? this.visibleCount: items.length)* itemHeight;
    	 if(label!=null){
    		 y=y+titleHeight;
    	 }
     }
        //paint within the clip rect
     int len=items.length;
        g.setClip(x, y, width, len*this.itemHeight+1);//clip rect
        g.setFont(font);
       
   for(int i=firstVisible;i<items.length && i<firstVisible+this.visibleCount;i++){
       String name=items[i];
       if(focusIndex==i){
       g.setColor(owner.colors[12]);
       //check width of the item
       if(font.stringWidth(items[i])>width){
    	   if(marqueeItem!=items[i]){
    		  name=marqueeItem= items[i];
    		   marqueeOffset=0;
    	   }else{
    		   String str=items[i].substring(marqueeOffset, items[i].length());
    		   name=str;
    		   marqueeOffset+=3;
    	   if(marqueeOffset>=items[i].length()){
    		   marqueeOffset=0;
    	   }
       }
       }
       }else{
        if(displayItems!=null){
        name=displayItems[i];
       }
       g.setColor(owner.getColors()[5]);}
       //paint 
       g.fillRect(x+1, y, width-2, itemHeight);
       g.setColor(0);
       g.drawString(name, x+2, y+this.itemHeight-1, Graphics.BOTTOM|Graphics.LEFT);
       y+=itemHeight;
        }
    //paint border rect
        g.drawRect(x, (topSpace>bottomSpace?y-(this.itemHeight)*this.visibleCount:0), width-1, (topSpace>bottomSpace?y+1: y));
        paintScrollbar(g);
      }

    /**
     * Removes characters until the text fits, then removes 3 more and appends "...". A string that
     * already fits is copied unchanged.
     */
    private void truncateItems( int  width){
           for(int i=0; i<items.length;i++){
            String text=items[i];
            if(text!=null){
           if(font.stringWidth(text)>width){
        while(font.stringWidth(text)>width){
        text= text.substring(0, text.length()-1);
        }
        text=text.substring(0, text.length()-3);
        text+="...";
        }
        }
        displayItems[i]= text;
        }
    }

    /**
     * Collapsing commits the highlighted item as the selection and detaches from the owner; expanding
     * starts focus at the current selection.
     */
    public final  void   toggle(){
        if(expanded){
    selectedIndex=focusIndex;
   expanded=false; 
   owner.  subPanelActive=false;
owner.subPanel=null;
   super.onSelect();
        }else{
        	// Window and flip are reset first because computeVisible only ever sets flipped to
        	// true.
        	expanded=true;
        	firstVisible=0;
        	flipped=false;
        	 focusIndex=selectedIndex;
        	 computeVisible();
            owner.  subPanelActive=true;
        	owner.subPanel=this;
        }
    }
    
    /**
     * The window slides by one once focus passes its last row.
     */
    public final void   moveDown(){
    	if(expanded && this.focusIndex<this.items.length-1){
    	this.focusIndex++;
    	if(this.firstVisible+this.visibleCount<=this.focusIndex){
    	this.firstVisible++;
    	}
    	}
    }
    
    /**
     * The window slides back when focus moves above its first row.
     */
    public final void   moveUp(){
    	if(expanded && this.focusIndex>0){
    		this.focusIndex--;
    		if(this.firstVisible>this.focusIndex){
    			this.firstVisible--;
    		}
    	}
    }
    
    /**
     * focusIndex is not reset here; toggle copies it from selectedIndex when expanding.
     */
    public final void setItems(String[] values){
    items=values;
    this.selectedIndex=0;
    updateLayout();
    }

    /**
     * Static, so one icon is shared by every panel.
     */
    public static void setArrowIcon(Image img){
    arrowIcon=img;}
    
    /**
     * Returns null when there are no items or the index is past the end.
     */
    private String itemAt(int j){
    if(items!=null){
    if(j<items.length){
    return items[j];}
    }
    return null;
    }
    
    public final  String  selectedItem(){//get selected String
    return itemAt(selectedIndex);
    }
   
    private int thumbY=0, itemCount=0, thumbSize=0, thumbOffset=0, rowHeight=0;
    /**
     * The track spans the visible rows. Example: 4 visible rows of 16 give a 65-pixel track; with
     * 10 items the thumb is 65*4/10=26 and firstVisible 3 gives offset 19.
     */
    private void updateScrollThumb(){
    	int y=anchorY+this.height;
     if(topSpace>bottomSpace){
   	 y=(flipped?anchorY:anchorY )-(flipped? this.visibleCount: items.length)* itemHeight;
   	 if(label!=null){
   		 y+=font.getHeight();
   	 }
     }
   	rowHeight=visibleCount * itemHeight+1;
   	 thumbY=y;
       thumbSize=rowHeight*visibleCount/itemCount;
       thumbOffset=firstVisible*rowHeight/itemCount;
       }
   /**
    * Drawn only when items exceed visibleCount, which also keeps itemCount above 0 for the thumb
    * divisions. x comes from width, not anchorX.
    */
   private  void paintScrollbar(Graphics g){
   	itemCount=items.length;
   	if(itemCount>visibleCount){
   updateScrollThumb();
   //draw scroll
         g.setColor(GameManager.resources.getColor("CSB"));
      g.fillRect(width+3-BaseScreen.scrollbarWidth-1,thumbY,BaseScreen.scrollbarWidth,rowHeight-1);
            g.setColor(GameManager.resources.getColor("CST"));
            g.fillRect(width+3-BaseScreen.scrollbarWidth,thumbY,BaseScreen.scrollbarWidth-2,rowHeight-1);
            //draw thumb
            g.setColor(GameManager.resources.getColor("CSC"));
            g.fillRect(width+3-BaseScreen.scrollbarWidth,thumbOffset+thumbY,BaseScreen.scrollbarWidth-2,thumbSize);
   	}
   }
    
}
