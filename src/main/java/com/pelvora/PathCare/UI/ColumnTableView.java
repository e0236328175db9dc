/*
 * Custom View that draws a scrollable grid whose row 0 and column 0 stay pinned as headers. A
 * ColumnTableViewDelegate supplies the grid size and each cell's contents, and it receives taps.
 * setDelegate must be called before the view draws or is touched, because reloadData, getCellInfo
 * and tap handling all call the delegate. onTouchEvent moves the scroll offsets, highlights the
 * pressed cell and reports taps. onDraw draws only the visible cells, which are fetched once and
 * cached until reloadData, and it eases any overscroll back.
 */
package com.pelvora.PathCare.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.pelvora.PathCare.R;

import java.util.ArrayList;

public class ColumnTableView extends View {

    int numColumns = 0;
    int numRows = 0;
    /**
     * Cell sizes are given in dp and turned into pixels in the constructor.
     */
    int cellWidth = 140;
    int cellHeight = 60;
    /**
     * The grid position in pixels at the view's top-left corner; it goes negative or past the
     * content while overscrolled.
     */
    int offsetX = 0;
    int offsetY = 0;
    int textHeight = 10;
    /**
     * The cell pressed on ACTION_DOWN, or -1 when no cell is highlighted.
     */
    int highlightedX = -1;
    int highlightedY = -1;

    ColumnTableViewDelegate delegate = null;

    Paint bgPaint = new Paint();
    Paint fgPaint = new Paint();

    StringBuilder textBuilder = new StringBuilder();
    StringBuilder textLineBuilder = new StringBuilder();

    /**
     * Cells the delegate has already returned, searched linearly by coordinate; the list grows
     * with each new cell drawn until reloadData clears it.
     */
    ArrayList<CellInfo> bufferedInfo = new ArrayList<CellInfo>();
    
    ArrayList<String> lines = new ArrayList<String>();
    
    float lastX = 0;
    float lastY = 0;
    
    boolean moved = false;
    
    /**
     * Incremented on down and decremented on up or cancel; onDraw springs back only while this is
     * zero.
     */
    int numTouches = 0;
    
    /**
     * The delegate fills this with content and ARGB colors; a bgHighlightColor of 0 means the cell
     * never highlights, and getCellInfo stamps x and y.
     */
    public static class CellInfo {
        int x = -1;
        int y = -1;

        public String text = "";
        public int color = 0;
        public int bgColor = 0;
        public int bgHighlightColor = 0;

        public int type = -1;
    }

    public ColumnTableView(Context context) {
        super(context);

        float density = getResources()
                .getDisplayMetrics().density;
        // Compound assignment multiplies by the float density and truncates, e.g. 60 at density
        // 2.625 gives 157.5 and is stored as 157.
        cellWidth *= density;
        cellHeight *= density;

        fgPaint.setTextAlign(Paint.Align.CENTER);
        fgPaint.setTextSize(getResources().getDimensionPixelSize(
                R.dimen.cumulative_table_font_size));
        // Line height is the ascent-to-descent span plus 4 px; ascent is negative, hence the minus
        // sign.
        textHeight = (int)(-fgPaint.ascent() + fgPaint.descent() + 4);
    }

    public void setDelegate(ColumnTableViewDelegate d) {
        delegate = d;

        reloadData();
    }

    /**
     * Clears the cache so every cell is fetched from the delegate again; call it whenever the
     * delegate's data changes.
     */
    public void reloadData() {
        numRows = delegate.numberOfRows(this);
        numColumns = delegate.numberOfColumns(this);

        bufferedInfo.clear();

        invalidate();
    }
    
    /**
     * Total absolute drag in pixels during the current gesture; less than 5 at ACTION_UP counts as
     * a tap.
     */
    int moveDist = 0;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean res = super.onTouchEvent(event);

    	if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
    		lastX = event.getX();
    		lastY = event.getY();
    		
    		moved = false;
    		
    		numTouches++;
    		
    		// Maps the touch to a grid cell, e.g. offsetX 300 and x 50 with a cellWidth of 140
    		// give 350 / 140 = column 2.
    		highlightedX = (int)((offsetX + event.getX()) / cellWidth);
            highlightedY = (int)((offsetY + event.getY()) / cellHeight);
            
            invalidate();
    		
    		res = true;
    	}
    	else if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
    		
    		// Scrolling past the content edges is damped
    		boolean overLimitX = offsetX < 0 || offsetX > numColumns * cellWidth - getMeasuredWidth();
    		boolean overLimitY = offsetY < 0 || offsetY > numRows * cellHeight - getMeasuredHeight();
    		
    		// Beyond an edge only a quarter of the finger's travel applies, e.g. a 40 px drag
    		// moves 10 px; dragging left makes offsetX grow.
    		offsetX += (overLimitX ? 0.25 : 1.0) * (lastX - event.getX());
    		offsetY += (overLimitY ? 0.25 : 1.0) * (lastY - event.getY());
    		
    		highlightedX = -1;
    		highlightedY = -1;
    		
    		moved = lastX - event.getX() + (lastY - event.getY()) > 50;
    		
    		moveDist += Math.abs(lastX - event.getX()) + Math.abs(lastY - event.getY());
    		
    		lastX = event.getX();
    		lastY = event.getY();
    		
    		invalidate();
    		
    		res = true;
    	}
    	else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
    		System.out.println("up");
    		// A cancelled gesture ends the touch like an up event, but is never a tap.
    		if(moveDist < 5 && event.getActionMasked() == MotionEvent.ACTION_UP) {
    			int x = (int)((offsetX + event.getX()) / cellWidth);
        		int y = (int)((offsetY + event.getY()) / cellHeight);
        		
        		System.out.println("not moved");
        		
        		// Taps that land outside the grid, such as in the overscroll area, select nothing.
        		if(x >= 0 && x < numColumns && y >= 0 && y < numRows) {
        			performClick();
        			delegate.selectCell(this, x, y);
        		}
    		}
    		
    		System.out.println(moveDist);
    		moveDist = 0;
            highlightedX = -1;
            highlightedY = -1;
            
            numTouches--;
            invalidate();
            
            res = true;
    	}
    	
    	return res;
    }

    /**
     * Returns the cached cell, or asks the delegate once and caches the answer; the delegate must
     * return a separate non-null object for each cell, because x and y are written into it.
     */
    CellInfo getCellInfo(int x, int y) {
        for (CellInfo ci : bufferedInfo) {
            if (ci.x == x && ci.y == y)
                return ci;
        }

        CellInfo ci = delegate.getCell(this, x, y);
        ci.x = x;
        ci.y = y;

        bufferedInfo.add(ci);

        return ci;
    }
    
    void drawCell(Canvas canvas, int x, int y) {

        CellInfo cell = getCellInfo(x, y);
        
        int left = cellWidth * x - offsetX;
        int top = cellHeight * y - offsetY;
        
        // Pinned headers: column 0 stays at the left edge while scrolled right, e.g. offsetX 300
        // gives left 0, but it follows the content when overscrolled, e.g. offsetX -30 gives left
        // 30.
        if(x == 0) {
        	left = Math.max(0, -offsetX);
        }
        if(y == 0) {
        	top = Math.max(0, -offsetY);
        }

        // A cell is highlighted only if it defines a highlight color.
        if (highlightedX == x && highlightedY == y && cell.bgHighlightColor != 0) {
            bgPaint.setColor(cell.bgHighlightColor);
        } else
            bgPaint.setColor(cell.bgColor);

        canvas.drawRect(left, top, cellWidth + left, cellHeight
                + top, bgPaint);

        if (cell.text == null || cell.text.length() == 0)
            return;

        fgPaint.setColor(cell.color);

        // Wrap the text word by word to fit the cell width
        String[] words = cell.text.split(" ");
        textLineBuilder.setLength(0);
        int lineOffsetY = 0;
        
        lines.clear();
        
        for (String word : words) {
            textLineBuilder.append(word);
            textLineBuilder.append(' ');

            String lineSoFar = textLineBuilder.toString().trim();
            float wid = fgPaint.measureText(lineSoFar);

            // Leaves 20 px of horizontal padding in each cell.
            if (wid > cellWidth-20) {
            	
                // Remove word and space
                textLineBuilder.setLength(textLineBuilder.length()
                        - word.length() - 1);

                lines.add(textLineBuilder.toString());

                textLineBuilder.setLength(0);
                textLineBuilder.append(word);
                textLineBuilder.append(' ');
            }
        }

        // The last line is always added, even when it is short.
        lines.add(textLineBuilder.toString());
        // Centers the block of lines vertically and steps down to the first baseline, e.g.
        // cellHeight 60, textHeight 20, two lines and top 0 give 30 - 20 + 0 + 16 = 26.
        lineOffsetY = cellHeight/2 - textHeight*lines.size()/2 + top + textHeight - 4;
        
        for(String line : lines) {

        	canvas.drawText(line, cellWidth / 2 + left,
                    lineOffsetY, fgPaint);
        	
        	lineOffsetY += textHeight;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Body cells start at 1; row 0 and column 0 are drawn afterwards
        // as headers on top of them.
        int fromX = Math.max(1, offsetX / cellWidth);
        int fromY = Math.max(1, offsetY / cellHeight);
        // Last visible column, e.g. offsetX 300 and width 700 with a cellWidth of 140 give 1000 /
        // 140 = 7, clamped to the last column.
        int toX = Math.min(numColumns-1, (offsetX + canvas.getWidth()) / cellWidth);
        int toY = Math.min(numRows-1, (offsetY + canvas.getHeight()) / cellHeight);

        // Draw all except the headers
        for (int y = fromY; y <= toY; y++) {
            for (int x = fromX; x <= toX; x++) {

                drawCell(canvas, x, y);
            }
        }
        
        // Draw the headers
        for (int x = fromX; x <= toX; x++) {
            drawCell(canvas, x, 0);
        }
        
        for (int y = fromY; y <= toY; y++) {
            drawCell(canvas, 0, y);
        }
        
        
        // Draw top-left cell
        drawCell(canvas, 0, 0);
        
        // Content smaller than the view counts as the view's size, so it never registers as
        // overscrolled.
        int totalWidth = Math.max(canvas.getWidth(), numColumns*cellWidth);
        int totalHeight = Math.max(canvas.getHeight(), numRows*cellHeight);
        
        int offsetOverX = 0;
        int offsetOverY = 0;
        
        if(offsetX < 0) {
        	offsetOverX = offsetX;
        }
        if(offsetY < 0) {
        	offsetOverY = offsetY;
        }
        // Amount past the far edge, e.g. content 2000 wide, view 700 and offsetX 1400 give 100.
        if(offsetX > totalWidth - canvas.getWidth()) {
        	offsetOverX = offsetX - (totalWidth - canvas.getWidth());
        }
        if(offsetY > totalHeight - canvas.getHeight()) {
        	offsetOverY = offsetY - (totalHeight - canvas.getHeight());
        }
        
        // Spring back when scrolled past the edges and no finger is down
        if(offsetOverX != 0 && numTouches == 0) {
        	// Halves the overscroll on each frame (100, 50, 25…), and int truncation brings it to
        	// exactly 0; invalidate keeps frames coming until then.
        	offsetX -= offsetOverX * 0.5;
        	invalidate();
        }
        if(offsetOverY != 0 && numTouches == 0) {
        	offsetY -= offsetOverY * 0.5;
        	invalidate();
        }
    }
}
