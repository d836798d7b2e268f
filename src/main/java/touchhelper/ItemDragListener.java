package touchhelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * recyclerview的拖拽item的监听
 */

public interface ItemDragListener {
    // 拖拽开始
    void onItemSelected (RecyclerView.ViewHolder viewHolder, int actionState);
    // 拖拽移动
    void onItemMoved (RecyclerView.ViewHolder from, int fromPosition, RecyclerView.ViewHolder to, int toPosition);
    // 执行拖拽动作
    void onItemClear (RecyclerView.ViewHolder viewHolder, int actionState);
}
