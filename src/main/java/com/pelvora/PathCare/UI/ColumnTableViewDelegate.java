/*
 * Supplies a ColumnTableView with its grid size, each cell's contents on demand, and taps by
 * column x and row y.
 */
package com.pelvora.PathCare.UI;

public interface ColumnTableViewDelegate {
    public int numberOfColumns(ColumnTableView view);

    public int numberOfRows(ColumnTableView view);

    public ColumnTableView.CellInfo getCell(ColumnTableView view, int x, int y);

    public void selectCell(ColumnTableView view, int x, int y);
}
