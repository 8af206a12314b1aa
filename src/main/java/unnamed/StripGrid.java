/*
 * Shows a paged grid in one of two ways: cell by cell, with byte-encoded images and labels, or as
 * one strip image cut into columns×rows cells with a selection rectangle. addItem and addEntry add
 * items and decode each byte array once to record the cell image size. That size is later used to
 * centre focus frames, the cursor and checkboxes. paintContent drives each frame: updateScroll,
 * then paintItems (background, title, then the strip, the cells or the no-matches text), then the
 * scroll bar, the cursor and an optional button panel. setStripImage derives cell sizes from
 * columns and rows, so those must be set first. While a strip image is attached, the cell path and
 * the cursor are skipped until reset clears it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StripGrid extends PagedGrid{
	/**
	 * When false, paintItems draws no focus frame behind the cells.
	 */
	public boolean focusEnabled=true;
	public Image placeholderImage=null;
	/**
	 * When true, the cursor is painted under the cells instead of over them, its clip is not
	 * applied, and drawFrame outlines each drawn cell.
	 */
	public boolean stackCells=false;
	/**
	 * Cell indexes below this value get a black double outline frameStep cells wide; later indexes
	 * get a grey single frame.
	 */
	public  int  frameStep=5;
    private  Vector labels;  //stores labels for each cell
    /**
     * Top-left of the strip image, set by setStripImage and used by drawSelection as the origin of
     * cell offsets.
     */
    private int imageX=0, imageY=0;
    /**
     * Corner sizes for the focus frame, read from resources with 16 as the default for each.
     */
    private int focusWidth=GameManager.resources.getInt("FCUSLY", 16),
    focusHeight=GameManager.resources.getInt("FCUSDY", 16);
    /**
     * focusFrame is painted behind each cell. cursorFrame fills the whole screen as the background
     * and can be replaced through setFrame.
     */
    private CellPainter focusFrame, cursorFrame;
    private Image image;   //if a single image as a strip has been set
    private  Image checkedIcon=null, uncheckedIcon=null;
    private int  iconPadding=4;
    /**
     * Size of the most recently decoded item image plus one gap on each side. It stays 0 until an
     * item with image bytes is added, and 0 means the full cell size is used.
     */
    private  int cellImageHeight=0;
    private int  cellImageWidth=0;
    private String caption="";
    /**
     * Grows to at least contentWidth when the button panel is painted and is never reduced.
     */
    private int panelWidth=0;
    private int panelHeight=0;
   
	/**
	 * Builds the palette before the painters and loads both checkbox icons once per grid.
	 */
	public StripGrid(int pageSize){
		super(pageSize);
		labels=new Vector();
		initPalette();
		focusFrame=new CellPainter(focusWidth, focusHeight, 0, true, false);
		focusFrame.setHighlight(true, 5, 10987431);
		cursorFrame=new CellPainter(focusWidth, focusWidth, 0, true, false);
		checkedIcon= GameManager.resources.loadImage("/chkbox-sel");
		uncheckedIcon= GameManager.resources.loadImage("/chkbox");	
	}
	/**
	 * Positional colour table, shared with the inherited colors field; paintCursor reads entry 20
	 * as the cursor colour.
	 */
	private int[] palette;
	private void initPalette(){
		palette=new int[]{
				GameManager.resources.getColor(56), 0xffffff, 
				GameManager.resources.getColor(50), 0xffffff,
				0, GameManager.resources.getColor(52),
				0, GameManager.resources.getColor(45) ,  	 GameManager.resources.getColor(47),
				GameManager.resources.getColor(141), GameManager.resources.getColor(51), 	
				0xffffff, GameManager.resources.getColor(49),	0xffffff, 0xcccccc, 0xbbbbbb, 
				0xffffff, GameManager.resources.getColor(58), GameManager.resources.getColor(59),
				GameManager.resources.getColor(46), GameManager.resources.getColor(46),GameManager.resources.getColor(48)
		};
		colors=palette;
	}
	
	/**
	 * Replaces both palette and colors with the same array, so the array passed in needs at least
	 * 21 entries because paintCursor reads index 20.
	 */
	public final void  setPalette(int[] pl){
	palette=pl;
	colors=palette;
	}
	
	/**
	 * Sets the cache reference to null instead of only emptying it, and requests garbage
	 * collection so the decoded slices can be freed.
	 */
	public final void  releaseCache(){
	if(imageCache!=null){
		imageCache.clear();
		imageCache=null;
		System.gc();
	}
	}
	
    /**
     * Clears labels, items and bound keys together so their indexes stay aligned, and drops any
     * strip image so paintItems goes back to the cell path.
     */
    public final  void reset(){
        total=0;
        labels.removeAllElements();
        items.removeAllElements();
        if(elements!=null){
        elements.removeAllElements();
        }
        needsRepaint=false;
        prevCursor=0;
        cursor=0;
        image=null;
}
    
    /**
     * When state is 0, grid size and offsets are first re-read from CommandSet. Items are painted
     * on every call; needsRepaint is only cleared when no message box is active.
     */
    public final void paintContent(Graphics g){
    	updateScroll();
    	if(state==0){
        setGridSize(columns, rows);
        bottomOffset=CommandSet.bottomOffset;
        setTopOffset(CommandSet.topOffset);
    	}
    	if(needsRepaint && !MessageBox.isActive()){
    		 paintItems(g);
    	if(loop){
    	paintScrollBar(g);	
        }
         needsRepaint=false;
        }else{
        	   paintItems(g);
        	   if(loop){
        	paintScrollBar(g);	
        	   }
        }
        // Anchor 40 is BOTTOM|RIGHT, which pins the background's corner to the right edge just
        // above the footer.
        if(background!=null){
        g.drawImage(background, BaseScreen.screenWidth, BaseScreen.screenHeight-BaseScreen.footerHeight, 40);
        }
        //	draw cursor only if no single image is attached to the Grid!
        if(!stackCells && total!=0 && image==null && !lastPage){
        paintCursor(g);
        }
        // The panel is centred horizontally and its width is raised to contentWidth if it is
        // narrower.
        if(pendingAction!=null){
            if(panelWidth<contentWidth){
            panelWidth=contentWidth;}
            paintButton(g,  (BaseScreen.screenWidth-panelWidth) >> 1, 
            (BaseScreen.screenHeight-panelHeight)-BaseScreen.footerHeight-imageHeight+(super.gap<<2), panelWidth, panelHeight, caption, lastPage, 0);
            }
    }
    
    /**
     * Example: a 240×320 image with 4 columns and 5 rows gives 60×64 cells and 20 items. With 200
     * pixels available, visibleRows is 200/64=3. A taller image is placed so those visible rows
     * sit centred in the free band below the content; a shorter one is centred on the screen.
     */
    public final   void setStripImage(Image img, int gap){
    	super.gap=gap;
    	image=img;
    	int availHeight=(BaseScreen.screenHeight-contentHeight-BaseScreen.footerHeight-imageHeight-(super.gap*(rows+1))); 
    	super.cellWidth=image.getWidth()/columns;
    	super.cellHeight=image.getHeight()/rows;
    	total=columns*rows;
    	scrollMax=rows*cellHeight;
    	visibleRows= availHeight/super.cellHeight;
    	scrollOffset=0;
    	imageX =(BaseScreen.screenWidth-image.getWidth())/2;
    	imageY=image.getHeight()>=availHeight? 
    			(availHeight-(visibleRows*cellHeight))/2+super.gap+contentHeight: ((BaseScreen.screenHeight-image.getHeight())/2);
    }
    
    private int visibleRows=0;
    /**
     * Places the rectangle at the cursor cell. If that row lies beyond the last visible row, the
     * rectangle is pinned to the last visible row, matching the upward shift applied in drawStrip.
     * If the image fits, y is recomputed with the same vertical centring drawStrip uses.
     */
    public final void drawSelection(Graphics g){
    	int  iX=imageX+columnOffset(cursor), iY=imageY+rowOffset(cursor);
    	//draw highlight rectangle if overflows total height, then adjust iY
    	int availHeight=(BaseScreen.screenHeight-contentHeight-BaseScreen.footerHeight-imageHeight-(super.gap*(rows+1))); 
    if(iY-imageY>(visibleRows-1)*super.cellHeight){
    iY= imageY+ (visibleRows-1)*super.cellHeight;
    	} else if(image.getHeight()<availHeight){
    	iY=contentHeight+(availHeight-image.getHeight())/2+rowOffset(cursor);
    	}
    
    g.setColor(selectColor);
    // Two rectangles one pixel apart give a two-pixel border.
    g.drawRect(iX, iY, super.cellWidth+super.gap-1, super.cellHeight+super.gap-1);
    g.drawRect(iX+1, iY+1, super.cellWidth+super.gap-1, super.cellHeight+super.gap-1);
    }
    
    /**
     * Must compute availHeight exactly as setStripImage and drawSelection do, or the image and the
     * selection drift apart.
     */
    private void drawStrip(Graphics g){
    	   int availHeight=(BaseScreen.screenHeight-contentHeight-BaseScreen.footerHeight-imageHeight-(super.gap*(rows+1)));
    
    	if(image.getHeight()>availHeight){
    	int  y=(availHeight-(visibleRows*super.cellHeight))/(2)+super.gap+contentHeight;
    	// row is 1-based. The test reduces to row>=visibleRows. Example: 4 columns, 3 visible
    	// rows, cursor 13 gives row 4, so the image moves up by one cell height.
    	int row=cursor/columns+1;
    	g.setClip(0, y,  BaseScreen.screenWidth, visibleRows*super.cellHeight);
    	if(row*super.cellHeight+super.cellHeight>(visibleRows)*super.cellHeight){
    	y-=((row-(visibleRows))*super.cellHeight);
    	}
    	 g.drawImage(image,BaseScreen.screenWidth/2, y,  Graphics.HCENTER|Graphics.TOP);
    	 // Restores the full-screen clip that the windowed drawing narrowed.
    	 g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    	}else{
    		 int  y=contentHeight+(availHeight-image.getHeight())/2;
    		g.drawImage(image, BaseScreen.screenWidth/2, y, Graphics.HCENTER|Graphics.TOP);
    	}
    }

    
    /**
     * Drawing order matters: background, then a stacked cursor beneath the cells, then the title,
     * then the content.
     */
    public final void paintItems(Graphics g){
        drawBackground(g, borderColor);
         if(stackCells && total!=0 && image==null && !lastPage){
            paintCursor(g);
            }
        //draw header
            paintTitle(g);
    	if(image!=null){
    	 drawStrip(g);	
    	drawSelection(g);	
    	}else if(total!=0){
            int c=0;
            int y=gap+contentHeight, x=gap;
            int cx =gap,  cy=gap+contentHeight;
            Image slice=null;
            int index=firstIndex;
            byte[] b;
            // indexMap maps a display position to an item index. It is rebuilt as the identity
            // only when nothing is skipped and the map is missing or shorter than total; otherwise
            // the existing mapping is kept.
            if(skipCount==0){
            	if(indexMap==null || indexMap.length<total){
            indexMap=new byte[total];
            for(byte k=0;k<total;k++){
                indexMap[k]=k;
            }
            	}
            }
            // Draws at most pageSize cells starting at firstIndex, and never more than the items
            // that remain after skipped ones.
            while(c<total-skipCount-firstIndex && c< pageSize){
          	if(!MessageBox.isActive()){
            	g.setColor(fillColor);}
              	 //get imagedata for particular index!
      if(indexMap[index]<items.size()){
            b=(byte[])items.elementAt( indexMap[index]);
          slice=getCachedImage(String.valueOf( indexMap[index]), b);
              // Clipping to the cell keeps the focus frame and image from spilling into
              // neighbours.
              g.setClip(x, y, cellWidth, cellHeight);
      if(focusEnabled && image==null && total!=0){  
              int gx, gy, gw, gh;
              // In a plain grid the frame fills the cell. In multi-select or scrolling mode it
              // shrinks to the image size and is centred: a 60-wide cell with a 40-wide image
              // gives gx=x+10.
              if(!multiSelect && !scrolling){
                  gx=x;
                  gy=y;
                  gw=cellWidth;
                  gh=cellHeight;
              }else{
                  gy= cellHeight>cellImageHeight? y+((cellHeight-cellImageHeight)>>1):  y;
                  gx=cellWidth>cellImageWidth? x+((cellWidth-cellImageWidth)>>1): x;
                  gw=(cellImageWidth>0 && cellImageWidth<cellWidth)? cellImageWidth:  cellWidth;//adjust width	  
                  gh= (cellImageHeight>0 && cellImageHeight<cellHeight)? cellImageHeight:  cellHeight;//adjust height
              }
              focusFrame.paint(gx, gy, gw, gh, g);
            }
          	 if(slice!=null){
              g.drawImage(slice, x+ cellWidth/2, (y+ cellHeight/2),  Graphics.HCENTER | Graphics.VCENTER);			          
          }
      }
          	//paint label
      if(indexMap[index]<labels.size()){
            String  s=(String) labels.elementAt(indexMap[index]);
             if(s!=null){
            	g.setFont(font);
            	  g.setColor(textColor);
                g.drawString(s, x+ cellWidth/2, (y+ cellHeight/2)-(font.getHeight()>>1), Graphics.HCENTER | Graphics.TOP);
            }}
      //paint checked item
      if(multiSelect){
      // Passes the cell's far corner based on image size; drawCheckbox then centres and pads from
      // there. checked is looked up by display index, not by mapped index.
      drawCheckbox(g,x+ (cellImageWidth>0?cellImageWidth:cellWidth), y+(cellImageHeight>0?cellImageHeight: cellHeight), index);
      	}
      x=x+ cellWidth + gap;
	c++;
	
      // Stacked frames use their own cx/cy position and the full-screen clip.
      if(stackCells){
      g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
      drawFrame(g, cx, cy, cellWidth, cellHeight, index);
      cx=cx+cellWidth+gap;
      }
      int j;
	// After each complete row, y moves down one row pitch and x restarts. In multi-select or
	// scrolling mode a short last row is centred: screen 240, gap 4, cell 50 and 2 left gives
	// x=4+(240-12-100)/2=68.
	if(c>0 && (j=c/columns)>0){
	if( j*columns==c){
		if(stackCells){
	cx=gap;cy=cy+cellHeight+gap;	
      }
 int remaining=total-(c);
 x= (multiSelect||scrolling) && remaining<columns && remaining>0? 
 	gap+((BaseScreen.screenWidth-(remaining+1)*gap-cellWidth*remaining)/2): gap;
	y=y+cellHeight+gap;
	}
      }
	index++;
	}
        }else{  //no images to display
        	 int y;
        	 int x=BaseScreen.screenWidth/2;
        	 String str=BaseScreen.noMatchesText;
        	 g.setFont(CommandSet.defaultFont);
        	 g.setColor(BaseScreen.textColor);
        	 if(BaseScreen.messageLines!=null){
        	  y=BaseScreen.textTop;	 
        	  for(Enumeration  en=BaseScreen.messageLines.elements(); en.hasMoreElements();){
        		  g.drawString((String)en.nextElement(), x, y, Graphics.HCENTER|Graphics.TOP);
        		  y+=CommandSet.defaultFont.getHeight();	  
        	  }
        	 }else{
        	g.drawString(str, BaseScreen.screenWidth/2, BaseScreen.screenHeight/2, Graphics.HCENTER|Graphics.TOP );
        	 }
        }
     g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    }
    
    
    /**
     * checked is indexed by display position.
     */
    private void drawCheckbox(Graphics g, int xPos, int yPos, int index){
    int cbX=xPos+((cellWidth-cellImageWidth)>>1)-iconPadding;
    int cbYfixed=yPos+((cellHeight-cellImageHeight)>>1)-iconPadding;
    		if(checked[index]){
   g.drawImage(checkedIcon,cbX,cbYfixed, 40);
    		}else{
    g.drawImage(uncheckedIcon,cbX,cbYfixed,  40);
    		}
    }

    /**
     * state is the cell index. Every index below frameStep redraws the same band from the left
     * gap, frameStep cells wide; later cells get a grey frame one pixel larger than the cell.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h, int state){
    		if(state<frameStep){
    		g.setColor(0);
       		g.drawRect(gap-1, y-1, (w+2)*frameStep, h+2);
       		g.drawRect(gap, y, (w+2)*frameStep-2, h);
    		}else{
    		g.setColor(0xb2b2b2);
    		
    		g.drawRect(x, y, w+1, h+1);
    		}
    }
    /**
     * y comes from the cursor row offset below the title. For a short last row in multi-select or
     * scrolling mode, x gets the same centring shift as paintItems; index counts the items from
     * the start of the cursor's row to the end.
     */
    public final void paintCursor(Graphics g){
    		int xoffset=rowOffset(cursor)+contentHeight+gap;
    int ypos= xoffset;
    int xpos=columnOffset(cursor)+gap;
    if(multiSelect || scrolling ){
   int row=cursor/columns+1;
    int index=total-(row-1)*columns;
    if(index<columns){        
    xpos+=(BaseScreen.screenWidth-(index+1)*gap-cellWidth*index)/2;    	
    	}
    }
   
    int h;
    int w;
    // Mirrors the focus frame sizing in paintItems, so the cursor covers the image area rather
    // than the whole cell in those modes.
    if(!multiSelect && !scrolling){
      h=cellHeight;
      w=cellWidth;
    }else{
      ypos+=(cellHeight-cellImageHeight)>>1;
      h=cellImageHeight>0?cellImageHeight:cellHeight;
      xpos+=(cellWidth-cellImageWidth)>>1;
      w=cellImageWidth>0?cellImageWidth:cellWidth;
    }
       if(placeholderImage==null){
       g.setColor(palette[20]);
       if(!stackCells){
       g.setClip(xpos, ypos, w, h);
       }
      
      // When mode equals CommandSet.mode, a two-line rounded outline is drawn; otherwise the area
      // is filled. Anchor 20 used for the placeholder is TOP|LEFT.
      if(mode==CommandSet.mode){
      g.drawRoundRect(xpos-1, ypos , w, h-1, 10, 10);
      g.drawRoundRect(xpos, ypos+1, w, h-3, 10, 10);
      }else{
          g.fillRect(xpos+1, ypos+1, w, h);
      }
     g.setClip(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
    		}else{
    			//draw placeholder
    		g.drawImage(placeholderImage, xpos+2, ypos+2, 20);	
    		}
	}

    /**
     * The key is appended to elements at the same index as its item, binding the two.
     */
    public final  void addItem(Object key, String str,  byte[] b){
        if(elements==null){
        elements=new Vector();
        }
        elements.addElement(key);//bind elements and items
        addEntry(str, b);
    }
    
    /**
     * loop turns on once total exceeds pageSize, which enables the scroll bar. Each image is
     * decoded only to measure it: with gap 4, a 40×30 image gives cellImageWidth 48 and
     * cellImageHeight 38. Null bytes leave the previous sizes unchanged.
     */
    public final  void addEntry(String label, byte[] b){
            total++;
            loop=total> pageSize;
        labels.addElement(label);//add label string
    items.addElement(b);
    Image img=null;
    if(b!=null){
        img=Image.createImage(b, 0,b.length);
        }
    if(img!=null){
    cellImageHeight=img.getHeight()+(gap<<1);
    }
    if(img!=null){
    cellImageWidth =img.getWidth()+(gap<<1);
    }
    }
    
    
    /**
     * Acts only when marks exists, so items can be rebuilt later; labels and total are kept so
     * indexes line up again after reloading.
     */
    public void clearItems(){
    if(marks!=null){
        releaseCache();
        items.removeAllElements();
    }
    }
    
    //re-load  previous items
    private void loadItems(){
     // Appends the bytes named by each mark in order, so it relies on items having been emptied
     // first.
     if(marks!=null){
  for(int i=0;i<marks.size();i++){
     items.addElement(GameManager.resources.loadBytes((String)marks.elementAt(i)));
    }
 }
    }
	
    /**
     * Pairs with onRelease: one frees the item bytes and cache, the other reloads them from marks.
     */
    public final void resetRepaint(){
        loadItems();
    	}
	
    public void onRelease(){
        clearItems();
    	}
    
    /**
     * For a strip, the offset follows the same row shift as drawStrip. For cells, scrollMax counts
     * partial rows: 10 non-skipped items in 3 columns make 4 rows of cellHeight+gap.
     */
    public final void updateScroll(){
    	if(image!=null){
    int row=cursor/columns+1;
    scrollOffset=0;
    	if(row*super.cellHeight+super.cellHeight>(visibleRows)*super.cellHeight){
    	scrollOffset=(row-(visibleRows))*super.cellHeight;}
    	}else{
        int rows=(total-skipCount)/columns;
        int rem=(total-skipCount)%columns;
        if(rem>0){
         rows++;   
        }
        scrollMax=(cellHeight+gap)*rows;
   // The row of the first shown item gives the scroll position.
   int i=firstIndex/columns;
    scrollOffset=i*(cellHeight+gap);
    	}
        }

    /**
     * The state argument is unused; the whole screen is filled by cursorFrame.
     */
    public final  void drawBackground(Graphics g, int state){
       cursorFrame.paint(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight, g);
    }
    
    /**
     * Replaces the background painter with new corner sizes and different flags from the
     * constructor's.
     */
    public final  void setFrame(int w, int h){
    cursorFrame=new CellPainter(w, h, 0, false, false);

    			}
}
