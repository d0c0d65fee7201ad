/*
 * Collects column descriptions for rows read from a cursor. Each column pairs the cursor index of
 * a field name with a units string and a layout weight. addColumnAt looks the units up as a string
 * resource and delegates to addColumn, which resolves the index once, when the column is added.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorRowBuilder {
    public Cursor cursor;
    public String label;
    public List<Column> columns;
    public Context context;

    public CursorRowBuilder(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;

        columns = new ArrayList<>();
    }

    public void addColumnAt(String field, int resId, float weight) {
        addColumn(field, context.getString(resId), weight);
    }

    public void addColumn(String field, String units, float weight) {
        // Cursor.getColumnIndex returns -1 for a name the cursor lacks, so such a column keeps
        // index -1.
        columns.add(new Column(cursor.getColumnIndex(field), units, weight));
    }

    public class Column {
        public int index;
        /**
         * Holds the units text passed to the constructor.
         */
        public String value;
        public float weight;

        public Column(int index, String units, float weight) {
            this.index = index;
            this.weight = weight;
            this.value = units;
        }
    }
}
