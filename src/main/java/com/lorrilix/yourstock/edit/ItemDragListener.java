package com.lorrilix.yourstock.edit;

/**
 * Told when a row's drag handle is touched, so that the row's drag can start.
 */
public interface ItemDragListener {
    void onStartDrag(StockEditAdapter.StockEditViewHolder holder);
}
