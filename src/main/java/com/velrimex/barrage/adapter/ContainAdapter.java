/*
 * Shows a rule's text conditions as a list of labels and deletes one when its right-hand drawable
 * is tapped. Each label is built from the item's negation flag, isReg flag, text and position.
 * Rows after the first also get a connector word chosen by the adapter-wide logicType.
 */
package com.velrimex.barrage.adapter;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.view.OutlineTextView;

public class ContainAdapter extends BaseQuickAdapter<ContainBean,BaseViewHolder>  implements LoadMoreModule {

    private int logicType;

    public ContainAdapter() {
        super(R.layout.item_lay_contain);
    }

    @Override
    protected void convert(BaseViewHolder holder, ContainBean item) {

        OutlineTextView textView = holder.getView(R.id.tv_contain);
        // The label reads as an optional negation word, then the match or contain verb picked by
        // isReg, then the item's text.
        String not=item.isNotContains()?"不":"";
        String reg=item.isReg()?"匹配 ":"包含 ";
        textView.setText(not+reg+item.getText());
        textView.setTopText("或者");
        // Positions 0 to 2 mean anywhere, in the title and in the content; any other value gives
        // an empty bottom label.
        switch (item.getPosition()) {
            case 0:
                textView.setBottomText("任何位置");
                break;
            case 1:
                textView.setBottomText("在标题");
                break;
            case 2:
                textView.setBottomText("在内容");
                break;
            default:
                textView.setBottomText("");
                break;
        }
        // The first row has no connector. Later rows show the AND word when logicType is 1 and the
        // OR word otherwise.
        if(holder.getAdapterPosition()==0){
            textView.setTopText("");
        }else{
            if(logicType==1){
                textView.setTopText("并且");
            }else{
                textView.setTopText("或者");
            }
        }


        // The listener is replaced on every bind, so it always removes the item currently bound to
        // this row.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Drawable drawable = textView.getCompoundDrawables()[2];
                if (drawable == null) {
                    return false;
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Only ACTION_DOWN to the right of the drawable's left edge calls remove(item).
                // Example: width 300, right padding 20, drawable 40 means x must exceed 240.
                if (motionEvent.getX() > ((float) ((textView.getWidth() - textView.getPaddingRight()) - drawable.getIntrinsicWidth()))) {
                    remove(item);
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Only a real change refreshes the list, since every row's connector depends on this value.
     */
    public void setLogicType(int logicType) {
        if(this.logicType!=logicType){
            this.logicType=logicType;
            notifyDataSetChanged();
        }
    }
}
