/*
 * Binds the edit screen's rows to lists it shares with StockEditActivity. A RecyclerView adapter
 * shows each row's position, number and name, writes checkbox state into checkedFlags, and
 * reorders all five lists in moveItem. A touch on a row's drag icon is passed to the
 * ItemDragListener, which the activity uses to start an ItemTouchHelper drag.
 */
package com.lorrilix.yourstock.edit;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.xmystock.R;

import java.util.ArrayList;

public class StockEditAdapter extends RecyclerView.Adapter 
{
    
    private ArrayList stockNumbers;
    private ArrayList stockTypes;
    /**
     * The activity's stockIds, so ids move with their rows.
     */
    private ArrayList stockIds;

    private ArrayList stockNames;
    private ArrayList checkedFlags;
    /**
     * Called with the row's holder on ACTION_DOWN on that row's drag icon.
     */
    private ItemDragListener dragListener;

    public class StockEditViewHolder extends RecyclerView.ViewHolder
    {
        TextView numberText;  // 股票代號
        TextView nameText;    // 股票標的名稱
        TextView indexText;
        ImageView dragIcon;
        CheckBox checkBox;

        StockEditViewHolder self;

        public StockEditViewHolder(View itemView) 
        {
           super(itemView);
           
           // 取得element
           numberText = (TextView) itemView.findViewById(R.id.tvStockNumber);
           nameText = (TextView) itemView.findViewById(R.id.tvStockName);
           indexText = (TextView) itemView.findViewById(R.id.tvNumber);
           dragIcon = (ImageView) itemView.findViewById(R.id.ivStockDragIcon);
           checkBox = (CheckBox) itemView.findViewById(R.id.chkStock);

           self = this;
           dragIcon.setOnTouchListener((view, event) ->  this.onDragHandleTouch(view,event));
        }
        
        /**
         * Returns false so the touch is not consumed and the view still handles it.
         */
        private boolean onDragHandleTouch(final View view, final MotionEvent event) 
        {
            // 按下時才需觸發拖動
            if (event.getAction() == MotionEvent.ACTION_DOWN) 
                dragListener.onStartDrag( self );
            
            return false;
        }
    }

    @Override
    public int getItemCount() 
    {
        // All five lists have the same length, so any one of them gives the row count.
        return checkedFlags.size();
    }

    /**
     * Takes the row out of every list and inserts it at toPosition. This works in both directions
     * because toPosition is applied after the removal: moving index 1 to 3 in [a,b,c,d,e] gives
     * [a,c,d,b,e]. The checked flag is put back as an Integer so that bindRow can parse it.
     */
    public void moveItem(int fromPosition, int toPosition) 
    {
          String stock_number = (String) stockNumbers.get(fromPosition);
          String stock_name = (String) stockNames.get(fromPosition);
          String stock_type = (String) stockTypes.get(fromPosition);
          String stock_id = (String) stockIds.get(fromPosition);
          int    stock_checked = Integer.parseInt(checkedFlags.get(fromPosition).toString());
          
          stockNumbers.remove( fromPosition );  
          stockNames.remove( fromPosition );  
          checkedFlags.remove( fromPosition );
          stockTypes.remove( fromPosition );
          stockIds.remove( fromPosition );

          stockNumbers.add( toPosition, stock_number);
          stockNames.add( toPosition, stock_name);
          checkedFlags.add( toPosition, stock_checked);
          stockTypes.add( toPosition, stock_type);
          stockIds.add( toPosition, stock_id);
       
       	notifyItemMoved(fromPosition, toPosition);
       	// Rebinds the rows between the two places so their numbers follow; the payload keeps the
       	// dragged row's holder.
       	notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1, "index");
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) 
    {
        final StockEditViewHolder manualHolder = (StockEditViewHolder) holder;
        bindRow(manualHolder, position );
    }
    
    /**
     * The shown index is one-based, so position 0 shows "1".
     */
    public void bindRow(StockEditViewHolder holder, int position) 
    {
    	// 顯示刪除位置序號
    	int index = position + 1;
    	holder.indexText.setText( String.valueOf(index) );
    	
    	// checkbox listener
    	holder.checkBox.setOnCheckedChangeListener((buttonView,isChecked)->setRowChecked(holder,holder.getAdapterPosition(),buttonView,isChecked));
         
        // value
        int val = Integer.parseInt( checkedFlags.get(position).toString() );   
        // The listener is attached before this call and reads getAdapterPosition when it fires, so
        // a row that has been dragged writes its flag at its current index.
        holder.checkBox.setChecked( (val==1) ? true : false );
        
        holder.numberText.setText( (CharSequence) stockNumbers.get(position) );
        holder.nameText.setText( (CharSequence) stockNames.get(position) );
        
    }
    
    private void setRowChecked(StockEditViewHolder holder, int position, CompoundButton buttonView, boolean isChecked)
    {
      // --- 更新股票項目的勾選狀態 ---
      holder.checkBox.setChecked( isChecked );
      
      // Stores 1 or 0 as an Integer, the form that hasCheckedStocks and countCheckedStocks parse.
      checkedFlags.set( position ,((isChecked==true) ? 1 : 0));  
    }
    
    @Override
    public StockEditViewHolder onCreateViewHolder( ViewGroup parent, int itemType ) 
    {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.drag_list_item_edit_activity, parent, false);
        return new StockEditViewHolder(row);
    }
    
    /**
     * Keeps the caller's list instances, so every change made here is seen by the activity and the
     * other way round.
     */
    public StockEditAdapter( ArrayList stockNumbers, ArrayList stockNames, ArrayList checkedFlags, ArrayList stockTypes, ArrayList stockIds, 
    		                   ItemDragListener dragListener)
    {
    	this.stockNumbers = stockNumbers;
    	this.stockNames = stockNames;
    	this.checkedFlags = checkedFlags;
    	this.stockTypes = stockTypes;
    	this.stockIds = stockIds;
    	
    	this.dragListener = dragListener;
    }
}
