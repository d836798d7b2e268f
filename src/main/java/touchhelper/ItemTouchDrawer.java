package touchhelper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drawing hooks for a dragged or swiped item. onItemClear must undo every visual change made in
 * onItemSelected or onDraw, because the ViewHolder is reused for other items.
 */
public interface ItemTouchDrawer {

    /**
     * 在这个方法中改变ViewHolder的UI（如更改颜色，形状等）
     */
    void onItemSelected(RecyclerView.ViewHolder viewHolder,int actionState);

    /**
     * @param c The canvas which RecyclerView is drawing its children
     * @param viewHolder    The ViewHolder which is being interacted by the User or it was interacted and simply animating to its original position
     * @param dX    The amount of horizontal displacement caused by user's action
     * @param dY    The amount of vertical displacement caused by user's action
     * @param isCurrentlyActive True if this view is currently being controlled by the user or false it is simply animating back to its original state.
     */
    void onDraw(Canvas c, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive);

    /**
     * 在此方法中重置ViewHolder的视觉变化，将UI还原到onItemSelected（）之前的状态。
     */
    void onItemClear(RecyclerView.ViewHolder viewHolder,int position);

    /**
     * 滑动item时调用，direction为滑动方向。
     */
    void onItemSwiped(RecyclerView.ViewHolder viewHolder,int direction);
}
