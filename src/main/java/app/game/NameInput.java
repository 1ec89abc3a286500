/*
 * Runs a blocking modal dialog drawn over a GameScreen: a message box, a two-choice menu, a wait
 * notice or a text prompt. Each static entry point builds an instance, stores it in
 * canvas.overlay, sets the label layout through setContent and then either runs loop or waits on a
 * thread. loop keeps calling handleInput and repainting until running is cleared. Afterwards the
 * entry point clears the overlay and returns the choice or the text typed into
 * GameMIDlet.inputText.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;
import app.view.BitmapFont;
import app.view.ImageSet;

public final class NameInput {
	/**
	 * Wrapped lines of text, as produced by font.wrap and consumed by drawWrapped.
	 */
	private short lines[][];
	public int selectedIndex=0;
	private int width;
	private int height;
	private int top;
	private int left;
	private int color;
	public int frame;
	private boolean firstPaint=true;
	private boolean running;
	private String text;
	public int maxChars;
	public int minChars;
	public boolean scrollable=false;
	public int scrollMax=0;
	private BitmapFont font;
	private int textY;
	private byte state;
	private byte lineTypes[];
	private String labels[];
	private int lineX[];
	private int mode;
	private ImageSet tiles;
	public GameScreen canvas;
	/**
	 * Counts tenths of a line when pageSize is 10: scroll/pageSize is the first visible line and
	 * the remainder is a partial-line pixel offset.
	 */
	public int scroll=0;
	/**
	 * Holds the number of lines that fit in a scrolling panel, not a page number.
	 */
	public int pageIndex=0;
	public int pageSize=10;

	/**
	 * Wraps the text to a 110-wide panel and sizes it from the line count. For example, with
	 * 10-pixel lines, four lines and no tiles give (4+1)*10+10=60.
	 */
	private NameInput(String s, BitmapFont font, int mode, GameScreen canvas, ImageSet tiles, byte[] types) {
		this.mode=mode;
		this.canvas=canvas;
		text=s;
		this.font=font;
		left=10;
		width=130-(2*10);
		lines=this.font.wrap(text.toCharArray(),width-10);
		// Text entry appends an empty line so the panel grows enough to hold the input box.
		if(this.mode==3) {
			short[][] extra=new short[lines.length+1][];
			for(int i=0;i<lines.length;i++) {
				extra[i]=new short[lines[i].length];
				System.arraycopy(lines[i],0,extra[i],0,lines[i].length);
			}
			extra[lines.length]=new short[3];
			extra[lines.length][0]=0;
			extra[lines.length][1]=0;
			extra[lines.length][2]=0;
			lines=extra;
		}
		if(tiles!=null) {
			height=lines.length*(font.height+font.spacing)+10+tiles.getHeight(types[0]);
		} else {
			height=(lines.length+1)*(font.height+font.spacing);
		}
		height+=10;
		// Panels taller than 97 are capped and rewrapped 9 pixels narrower, leaving room for the
		// scroll bar.
		if(height>130-33) {
			height=130-33;
			lines=this.font.wrap(text.toCharArray(),width-10-9);
			if(tiles!=null) {
				pageIndex=(height-tiles.getHeight(types[0])-10)/(font.height+font.spacing);
			} else {
				pageIndex=(height-this.font.height-this.font.spacing)/(font.height+font.spacing);
			}
			scrollable=true;
			scrollMax=tiles!=null?height-tiles.getHeight(types[0])-10:height-font.height-font.spacing;
		}
		// The subtraction binds tighter than the shift, so this centres the panel vertically in
		// the 130-pixel screen.
		top=130-height>>1;
		if(this.mode==2) {
			top=(130-height>>1)+this.font.height;
		} else {
			this.mode=mode;
		}
	}

	/**
	 * A state of 0 leaves lineX unset, so it suits only mode 2, where paint never draws labels.
	 */
	private final void setContent(byte state, ImageSet tiles, byte[] types, String[] names) {
		this.state=state;
		this.tiles=tiles;
		labels=names;
		lineTypes=types;
		switch(this.state) {
		case 0:
			break;
		default:
			layoutLines();
			break;
		}
	}

	/**
	 * Places labels along the bottom of the panel, 5 pixels in: state 1 puts one label on the
	 * left, 2 one on the right, 3 one on each side, and 4 one centred.
	 */
	private final void layoutLines() {
		switch(state) {
		case 1:
			lineX=new int[1];
			lineX[0]=left+5;
			if(tiles!=null) {
				textY=top+height-tiles.getHeight(lineTypes[0])-5;
			} else {
				textY=top+height-font.height-5;
			}
			break;
		case 2:
			lineX=new int[1];
			if(tiles!=null) {
				lineX[0]=left+width-tiles.getWidth(lineTypes[0])-5;
				textY=top+height-tiles.getHeight(lineTypes[0])-5;
			} else {
				lineX[0]=left+width-font.stringWidth(labels[0].toCharArray())-5;
				textY=top+height-font.height-5;
			}
			break;
		case 3:
			lineX=new int[2];
			lineX[0]=left+5;
			if(tiles!=null) {
				lineX[1]=left+width-tiles.getWidth(lineTypes[1])-5;
				textY=top+height-tiles.getHeight(lineTypes[0])-5;
			} else {
				lineX[1]=left+width-font.stringWidth(labels[1].toCharArray())-5;
				textY=top+height-font.height-5;
			}
			break;
		case 4:
			lineX=new int[1];
			if(tiles!=null) {
				lineX[0]=left+(width-tiles.getWidth(lineTypes[0])>>1);
				textY=top+height-tiles.getHeight(lineTypes[0])-5;
			} else {
				lineX[0]=left+(width-font.stringWidth(labels[0].toCharArray())>>1);
				textY=top+height-font.height-5;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets every other pixel, with the pattern offset by one on alternate rows, which dims what is
	 * behind the dialog without hiding it.
	 */
	private static void fillCheckerboard(Graphics g, int color) {
		g.setColor(color);
		for(int y=0;y<130;y++) {
			int startX=y%2==0?0:1;
			for(int x=startX;x<130;x+=2) {
				g.fillRect(x,y,1,1);
			}
		}
	}

	private final void drawLabels(Graphics g) {
		g.setClip(0,0,130,130);
		for(int i=0;i<lineX.length;i++) {
			if(tiles!=null) {
				tiles.drawFrame(g,lineTypes[i],lineX[i],textY,130,130,20);
			} else if(labels!=null) {
				font.drawTextAt(g,labels[i],lineX[i],textY,20);
			}
		}
	}

	/**
	 * The checkerboard is drawn only once, so repeated repaints do not keep darkening the
	 * background.
	 */
	public final void paint(Graphics g) {
		if(firstPaint) {
			fillCheckerboard(g,0xFF9B9B9B);
			firstPaint=false;
		}
		drawPanel(g);
		if(mode!=2) {
			drawLabels(g);
		}
	}

	private void drawPanel(Graphics g) {
		drawFrame(g,left,top,width,height,color);
		int lineStart=(scroll%pageSize)*(font.height+font.spacing)/pageSize;
		if(scrollable) {
			g.setClip(left,top+1,width-9,scrollMax);
			font.drawWrapped(g,text.toCharArray(),lines,left+5,top+5-lineStart,width-10-9,17,scroll/pageSize,pageIndex+1);
			g.setClip(0,0,130,130);
			g.setColor(blendColor(color,50));
			g.fillRect(left+width-9,top+10,5,scrollMax-15);
			g.setClip(0,0,130,130);
			g.setClip(0,0,130,130);
			// scroll arrows turn black when no further scrolling is possible
			g.setColor((scroll/pageSize)==0?0:0xCACACA);
			g.fillRect((130+width>>1)-9-1,top+8,7,1);
			g.fillRect((130+width>>1)-9,top+7,5,1);
			g.fillRect((130+width>>1)-9+1,top+6,3,1);
			g.fillRect((130+width>>1)-9+2,top+5,1,1);
			// The down arrow checks whether the first visible line plus the visible count reaches
			// the end of lines.
			g.setColor((scroll/pageSize)+pageIndex>=lines.length?0:0xCACACA);
			g.fillRect((130+width>>1)-9-1,top+scrollMax+10-15+1,7,1);
			g.fillRect((130+width>>1)-9,top+scrollMax+10-15+2,5,1);
			g.fillRect((130+width>>1)-9+1,top+scrollMax+10-15+3,3,1);
			g.fillRect((130+width>>1)-9+2,top+scrollMax+10-15+4,1,1);
		} else {
			font.drawWrapped(g,text.toCharArray(),130-width>>1,top+5,width-4,height-10,17,lines);
		}
		if(mode==3) {
			g.setClip(0,0,130,130);
			g.setColor(blendColor(color,-40));
			int textHeight=font.height+font.spacing+2;
			drawFrame(g,30-3,(130+height>>1)-(font.height<<1)+3,75,textHeight,color);
			frame++;
			// frame advances once per paint, so the underscore cursor shows on 4 of every 10
			// paints.
			font.drawTextAt(g,GameMIDlet.inputText.toString()+(frame%10>5?"_":""),30,(130+height>>1)-font.height,6);
		}
	}

	/**
	 * Blocks until handleInput closes the dialog, then returns selectedIndex: 0 or 1 for a
	 * confirm, 2 for the back key in mode 1.
	 */
	public static int showMenu(String text, BitmapFont font, int color, int mode, byte state, ImageSet tiles, byte[] types, String[] labels, GameScreen canvas) {
		int result=0;
		canvas.overlay=new NameInput(text,font,mode,canvas,tiles,types);
		canvas.overlay.setContent(state,tiles,types,labels);
		canvas.overlay.color=color;
		canvas.clearKeys();
		canvas.overlay.loop();
		result=canvas.overlay.selectedIndex;
		canvas.overlay=null;
		System.gc();
		return result;
	}

	/**
	 * Paints once and then blocks in join until the worker ends; no loop runs, so input is not
	 * processed meanwhile.
	 */
	public static void showWait(String text, BitmapFont font, int color, Thread thread, GameScreen canvas) throws Exception {
		canvas.overlay=new NameInput(text,font,2,canvas,null,null);
		canvas.overlay.color=color;
		canvas.overlay.setContent((byte)0,null,null,null);
		canvas.repaint();
		canvas.serviceRepaints();
		thread.join();
		canvas.overlay=null;
		System.gc();
	}

	/**
	 * Clears the shared input buffer before the loop, so the returned text holds only what was
	 * typed here; backing out with an empty buffer returns an empty string.
	 */
	public static String promptText(String text, BitmapFont font, int color, byte state, ImageSet tiles, byte[] types, String[] labels, GameScreen canvas, int minChars, int maxChars) {
		canvas.overlay=new NameInput(text,font,3,canvas,tiles,types);
		canvas.overlay.setContent(state,tiles,types,labels);
		canvas.overlay.color=color;
		canvas.overlay.maxChars=maxChars;
		canvas.overlay.minChars=minChars;
		GameMIDlet.textInputEnabled=true;
		GameMIDlet.maxInputLength=maxChars;
		if(GameMIDlet.inputText.length()>0) GameMIDlet.inputText.delete(0,GameMIDlet.inputText.length());
		canvas.overlay.loop();
		GameMIDlet.textInputEnabled=false;
		canvas.overlay=null;
		System.gc();
		return GameMIDlet.inputText.toString();
	}

	/**
	 * Key slot 5, or slot 4 outside text mode, confirms; text mode accepts only a length between
	 * minChars and maxChars. Slot 6 picks the second choice in mode 1, and in mode 3 deletes a
	 * character or, when the buffer is empty, closes.
	 */
	private void handleInput() {
		if(mode!=2) {
			if((canvas.keyStates[4]&&mode!=3)||canvas.keyStates[5]) {
				if(mode==1) {
					selectedIndex=1;
					running=false;
				} else if(mode==0) {
					selectedIndex=0;
					running=false;
				} else if(mode==3) {
					if(GameMIDlet.inputText.length()>=minChars&&GameMIDlet.inputText.length()<=maxChars) {
						running=false;
					}
				}
			}
			if(canvas.keyStates[6]) {
				if(mode==1) {
					selectedIndex=2;
					running=false;
				}
				if(mode==3) {
					if(GameMIDlet.inputText.length()>0) {
						GameMIDlet.inputText.deleteCharAt(GameMIDlet.inputText.length()-1);
					} else {
						running=false;
					}
				}
			}
			if(canvas.keyStates[2]&&scrollable) {
				scroll-=(GameMIDlet.standardFont.height+GameMIDlet.standardFont.spacing);
				if(scroll<0) scroll=0;
			}
			if(canvas.keyStates[3]&&scrollable) {
				scroll+=(GameMIDlet.standardFont.height+GameMIDlet.standardFont.spacing);
				// Caps scroll so the last lines can reach the top of the visible area.
				if(scroll>=(lines.length-pageIndex+1)*pageSize) scroll=(lines.length-pageIndex+1)*pageSize;
			}
		}
		// Clearing keys every pass makes each press act once.
		canvas.clearKeys();
	}

	/**
	 * Polls about every 10 time units of Thread.sleep, and serviceRepaints makes each pass wait
	 * until its paint is done.
	 */
	private void loop() {
		running=true;
		while(running) {
			handleInput();
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(10L);
			} catch(InterruptedException e) {
			}
		}
	}

	/**
	 * Adds d to each of the three low bytes, clamps each to 0..255 and forces full alpha: 0x808080
	 * with d=50 gives 0xFFB2B2B2.
	 */
	private static int blendColor(int c, int d) {
		int r=(0xFF&c)+d;
		int g=((0xFF00&c)>>8)+d;
		int b=((0xFF0000&c)>>16)+d;
		if(r>255) r=255;
		if(r<0) r=0;
		if(g>255) g=255;
		if(g<0) g=0;
		if(b>255) b=255;
		if(b<0) b=0;
		return 0xFF000000|(0xFF&b)<<16|(0xFF&g)<<8|(0xFF&r);
	}

	/**
	 * Draws nested one-pixel rings (black, white, black) and fills the remaining w-6 by h-6 inside
	 * with the colour.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(0);
		g.fillRect(x,y,w,h);
		g.setColor(0xFFFFFFFF);
		g.fillRect(x+1,y+1,w-2,h-2);
		g.setColor(0);
		g.fillRect(x+2,y+2,w-4,h-4);
		g.setColor(color);
		g.fillRect(x+3,y+3,w-6,h-6);
	}
}
