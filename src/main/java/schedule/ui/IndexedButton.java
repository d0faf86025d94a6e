/*
 * A Button that carries its row, column and slot position in a grid as public fields set at
 * construction.
 */
package schedule.ui;

import android.content.Context;
import android.widget.Button;

public class IndexedButton extends Button {
    public int gridRow, gridCol, gridSlot; //слот в сетке

    public IndexedButton(Context context, int row, int col, int slot) {
        super(context);
        this.gridRow = row;
        this.gridCol = col;
        this.gridSlot = slot;
    }
}
