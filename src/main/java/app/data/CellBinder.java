package app.data;

import android.database.Cursor;

import table.Table;

/**
 * Callbacks that bind, check editability of and report changes to table cells for a cursor
 * position.
 */
public interface CellBinder {

    void bindCell(Table tableHeader, Cursor cursor, int position, Table.Cell cell, Table.Row row);

    boolean isCellEditable(Table tableHeader, Cursor cursor, int position, int columnPosition, Table.Row row);

    void onCellChanged(Table tableHeader, Cursor cursor, int position, int columnPosition, Table.Row row);
}
