/*
 * Renders each saved BarrageConfig as a card with a live preview of the barrage text. convert sets
 * the name, hides the remove controls for id 1 and colors the card from the check flag. It then
 * picks the preview text from composeType and direction and passes the preview view to a style
 * helper chosen by styleType. setSelected moves the check flag between configs, and getSelected
 * returns the last config passed to it.
 */
package com.velrimex.barrage.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.card.MaterialCardView;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.ninepatch.NinePatchChunk;

import java.io.InputStream;

import accessibility.BarrageHelper;

public class BarrageConfigAdapter extends BaseQuickAdapter<BarrageConfig, BaseViewHolder> implements LoadMoreModule {

    private BarrageConfig selected;

    public BarrageConfigAdapter() {
        super(R.layout.item_barrage_config);
    }

    //样式类型（0.气泡样式 1.小图标样式 2.无气泡）
    @Override
    protected void convert(BaseViewHolder holder, BarrageConfig item) {
        holder.setText(R.id.name_res,item.getName());
        // Config id 1 never shows remove controls, so it cannot be deleted from this row.
        if( item.getId()==1 ){
            holder.setGone(R.id.tv_remove,true).setGone(R.id.iv_remove,true);
        }else{
            holder.setGone(R.id.tv_remove,false).setGone(R.id.iv_remove,false);
        }
        // Both branches set the color, so recycled cards do not keep a stale highlight.
        if(item.isCheck()){
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            cardView.setCardBackgroundColor(0xFFFF9801);
        }else{
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            cardView.setCardBackgroundColor(0xff261d30);
        }
        AppCompatTextView msg = holder.getView(R.id.tv_msg);
        // A colour of 1000000 is not applied as-is; ColorUtils.getRandomColor(false) is used in its place.
        msg.setTextColor(item.getColor()==1000000? ColorUtils.getRandomColor(false):item.getColor());
        // composeType values outside 0 to 2 keep this initial text, which is the same as case 0.
        String content="全局弹幕通知";
        switch (item.getComposeType()){
            case 0:
                content="全局弹幕通知";
                break;
            case 1:
                content="通知标题：全局弹幕通知";
                break;
            case 2:
                content="通知标题\n全局弹幕通知";
        }
        // Direction 1 passes the preview text through StringUtils.reverse before it is shown.
        if(item.getDirection()==1){
            content = StringUtils.reverse(content);
        }
        // An unknown styleType sets neither the style nor the text.
        switch (item.getStyleType()){
            case 0:
                applyBubbleStyle(msg,item);
                msg.setText(content);
                break;
            case 1:
                applyIconStyle(msg,item);
                msg.setText(content);
                break;
            case 2:
                // This style replaces the preview text with a fixed label, so composeType and
                // direction have no visible effect here.
                applyNoBubbleStyle(msg,item);
                msg.setText("无气泡弹幕样式");
                break;
        }
    }

    /**
     * Uses the config's text size and padding, but clears the icon and background and forces white
     * text, overriding the color set in convert.
     */
    private void applyNoBubbleStyle(AppCompatTextView msg, BarrageConfig item) {
        msg.setTextSize(item.getTextSize());
        msg.setPadding(item.getLeftPadding(),item.getTopPadding(),item.getRightPadding(),item.getBottomPadding());
        msg.setCompoundDrawables(null,null,null,null);
        msg.setBackground(null);
        msg.setTextColor(Color.WHITE);
    }

    /**
     * Uses a fixed size of 12, 10dp vertical padding and a 25dp left icon, made from the avatar
     * bitmap cut into a circle with the icon color and placed 5dp from the text. A failure is
     * printed and leaves whatever compound drawable the view already had.
     */
    private void applyIconStyle(AppCompatTextView msg, BarrageConfig item) {
        msg.setTextSize(12);
        msg.setPadding(0,SizeUtils.dp2px(10),0,SizeUtils.dp2px(10));
        msg.setBackgroundResource(R.drawable.bg_icon_bubble);
        msg.setCompoundDrawablePadding(SizeUtils.dp2px(5));
        try{
            int resId = R.mipmap.rc_avatar;
            Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), resId);
            // Same rule as the text colour: 1000000 is replaced by ColorUtils.getRandomColor(false).
            int color=item.getIconColor()==1000000? ColorUtils.getRandomColor(false):item.getIconColor();
            Bitmap toCircleBitmap = BarrageHelper.toCircleBitmap(icon, color, false);
            Drawable drawable = ConvertUtils.bitmap2Drawable(toCircleBitmap);
            drawable.setBounds(0,0,SizeUtils.dp2px(25),SizeUtils.dp2px(25));
            msg.setCompoundDrawables(drawable,null,null,null);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //样式类型（0.气泡样式 1.小图标样式 2.无气泡）
    private void applyBubbleStyle(AppCompatTextView msg, BarrageConfig item) {
        msg.setTextSize(item.getTextSize());
        msg.setPadding(item.getLeftPadding(),item.getTopPadding(),item.getRightPadding(),item.getBottomPadding());
        msg.setCompoundDrawables(null,null,null,null);
        // A path starting with "/" is decoded as a file. Any other non-empty path is parsed as a
        // content URI and read through the ContentResolver, with the stream closed by
        // try-with-resources.
        if(!TextUtils.isEmpty(item.getBubblePath())){
        new StringBuilder().append(" Uri.parse(AutoService ").append(item.getBubblePath());
            try{
                Bitmap bitmap;
                if(item.getBubblePath().startsWith("/")){
                    bitmap= BitmapFactory.decodeFile(item.getBubblePath());
                }else{
                    Uri imgUri = Uri.parse(item.getBubblePath());
                    try (InputStream is = MyApp.getInstance().getContentResolver().openInputStream(imgUri)) {
                        bitmap=BitmapFactory.decodeStream(is);
                    }
                }

                // The decoded bitmap is wrapped as a nine-patch drawable so the bubble stretches
                // around the text.
                Drawable newDrawable=NinePatchChunk.create9PatchDrawable(MyApp.getInstance(), bitmap, null);
                msg.setBackgroundDrawable(newDrawable);
            }catch (Exception e){
                e.printStackTrace();
                msg.setBackgroundResource(R.drawable.pz_style);
            }
        }else{
            // With no custom path, the bundled pz_style bitmap goes through the same nine-patch
            // wrapping.
            Bitmap bitmap = BitmapFactory.decodeResource(MyApp.getInstance().getResources(), R.drawable.pz_style);
            Drawable newDrawable=NinePatchChunk.create9PatchDrawable(MyApp.getInstance(), bitmap, null);
            msg.setBackgroundDrawable(newDrawable);
        }
    }

    public BarrageConfig getSelected() {
        return selected;
    }

    /**
     * The previous selection is unchecked before the new one is checked. config must not be null,
     * since setCheck is called on it. Passing the current selection again leaves it checked.
     */
    public void setSelected(BarrageConfig config) {
        if(selected==null){
            selected=config;
        }else{
            selected.setCheck(false);
            selected=config;
        }
        selected.setCheck(true);
        notifyDataSetChanged();
    }
}
