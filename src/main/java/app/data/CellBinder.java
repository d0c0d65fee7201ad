/*
 * Per-cell callbacks a sheet uses to fill a cell from a cursor row, ask whether a column is
 * editable and report an edit.
 */
package app.data;

import android.database.Cursor;

import app.data.Workbook.Sheet;

public interface CellBinder {

    void bindCell(Sheet sheet, Cursor cursor, int position, Sheet.Cell cell, Sheet.Row row);

    boolean isCellEditable(Sheet sheet, Cursor cursor, int position, int columnPosition, Sheet.Row row);

    void onCellChanged(Sheet sheet, Cursor cursor, int position, int columnPosition, Sheet.Row row);
}
