package app.image;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.util.List;

/**
 * Base cursor adapter that keeps its context.
 */
public abstract class BaseCursorAdapter extends SimpleCursorAdapter implements Callback {
    /**
     * Keeps the constructor's context for subclasses. Callback is left for subclasses to
     * implement.
     */
    public Context context;
    public BaseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context =context;
    }

    /**
     * Get an <code>int[]</code> object from a list of <code>Integer</code>.
     * @param indexes List of indexes (Integer objects)
     * @return int array containing the indexes, in the same order as the input parameter.
     */
    public static int[] toIntArray(List<Integer> indexes) {
        // An empty list gives an empty array. A null element throws NullPointerException when
        // unboxed.
        int[] result=new int[indexes.size()];
        int i=0;
        for(Integer n:indexes) {
            result[i++]=n;
        }
        return result;
    }
}
