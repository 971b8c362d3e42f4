package zui.widget;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * Keyboard that answers nearest-key lookups from its own 10 by 5 grid of cells.
 */
public class ZuiKeyboard extends Keyboard {
	
	private int proximityThresholdSquared;
    private int gridCellWidth;
    private int gridCellHeight;
    private int[][] nearestNeighbors;
    private static float proximityFactor = 1.8f;

    public ZuiKeyboard(Context aContext, int layoutTemplateResId) {
        super(aContext, layoutTemplateResId, 0);
        // The radius is 1.8 key widths, squared once so comparisons need no square root. For
        // example, a width of 60 gives 108, which squares to 11664.
        proximityThresholdSquared =
            (int) (getKeyWidth() * proximityFactor);
        proximityThresholdSquared *= proximityThresholdSquared; // Square it for comparison
    }

    private void computeNearestNeighbors() {
        // Round-up so we don't have any pixels outside the grid
        gridCellWidth = (getMinWidth() + 10 - 1) / 10;
        gridCellHeight = (getHeight() + 5 - 1) / 5;
        nearestNeighbors = new int[5 * 10][];
        final int[] indices = new int[getKeys().size()];
        for (int x = 0; x < 10 * gridCellWidth; x += gridCellWidth) {
            for (int y = 0; y < 5 * gridCellHeight; y += gridCellHeight) {
                int count = 0;
                for (int j = 0; j < getKeys().size(); j++) {
                    final Key k = getKeys().get(j);
                    // A key belongs to a cell if any of the cell's four corners lies within the
                    // radius.
                    if (k.squaredDistanceFrom(x, y) < proximityThresholdSquared ||
                        k.squaredDistanceFrom(x + gridCellWidth - 1, y) < proximityThresholdSquared ||
                        k.squaredDistanceFrom(x + gridCellWidth - 1, y + gridCellHeight - 1) < proximityThresholdSquared ||
                        k.squaredDistanceFrom(x, y + gridCellHeight - 1) < proximityThresholdSquared) {
                        indices[count++] = j;
                    }
                }
                int [] cell = new int[count];
                System.arraycopy(indices, 0, cell, 0, count);
                nearestNeighbors[(y / gridCellHeight) * 10 + (x / gridCellWidth)] = cell;
            }
        }
    }

    /**
     * Looks up which key indices are close to the given (x,y) value. 
     * @param x the x-coordinate of the point
     * @param y the y-coordinate of the point
     * @return the array of integer indices for the nearest keys to the given point.
     * If the given point is out of range, then an array of size zero is returned.
     */
    @Override
    public int[] getNearestKeys(int x, int y) {
        // The grid is built lazily on the first lookup.
        if (nearestNeighbors == null) {
            computeNearestNeighbors();
        }
        // Points outside the keyboard get an empty array rather than an exception.
        if (x >= 0 && x < getMinWidth() && y >= 0 && y < getHeight()) {
            int index = (y / gridCellHeight) * 10 + (x / gridCellWidth);
            if (index < 50) {
                return nearestNeighbors[index];
            }
        }
        return new int [0];
    }
    
    /** 
     * Clears the cached nearest-neighbor grid so it is recomputed on the next lookup.
     */
    public void retComputeNearestNeighbors () {
    	// Call this after key geometry changes so the next lookup rebuilds the grid.
    	nearestNeighbors = null;
    }
    
}
