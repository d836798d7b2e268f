/*
 * Draws an overlay that outlines the leaf accessibility nodes of the active window and lets the
 * user tap one to inspect it. After init stores the service and its WindowManager, updateOverlay
 * adds a screen-sized FrameLayout panel and a draggable icon. It then walks the node tree and
 * places one clickable MyRectView at the screen bounds of each leaf it reaches. Tapping a box
 * opens a reused popup with the node's center, class, resource name, text and clickability; those
 * fields copy to the clipboard on tap, and a level-up button shows the parent. A quick tap on the
 * icon tears everything down through release.
 */
package accessibility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.utils.ActionDispatcher;
import com.velrimex.barrage.utils.AutoService;
import com.velrimex.barrage.view.MyRectView;
import com.tencent.bugly.crashreport.CrashReport;

//悬浮窗
public class NodeInspector {
    /**
     * Lazily created singleton. release sets it back to null, so the next getInstance builds a
     * fresh object that needs init again.
     */
    private static volatile NodeInspector instance;
    /**
     * Set only by init. Every view is created with it as context, and updateOverlay returns early
     * while it is null.
     */
    private AutoService autoService;
    /**
     * The draggable icon window. Being non-null is what stops addIconView from adding a second
     * icon.
     */
    private ImageView floatingIcon;
    /**
     * The screen-sized panel holding one box per leaf node. Null means the overlay is not showing,
     * which both release and updateOverlay test.
     */
    private FrameLayout rootLayout;
    /**
     * Inflated on first use and reused afterwards. Its tag is true while it is attached to the
     * window manager and false after cancel removes it.
     */
    private View popupView;
    /**
     * Obtained from the service in init and used for every add, update and remove of the icon,
     * panel and popup.
     */
    private WindowManager windowManager;

    /**
     * Builds and attaches the icon only on the first call; later calls return without touching the
     * existing icon. The touch listener lets the icon be dragged and treats a quick, still tap as
     * a close request.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addIconView() {
        if (floatingIcon == null) {
            floatingIcon = new ImageView(autoService);
            floatingIcon.setImageResource(R.drawable.ic_jiantou);
        } else {
            return;
        }

        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
            // last* holds the previous pointer position for drag deltas, while down* and downTime
            // hold the press itself for tap detection.
            private float lastX, lastY, downX, downY;
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        downX = lastX;
                        lastY = event.getRawY();
                        downY = lastY;
                        downTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams)
                                floatingIcon.getLayoutParams();
                        // For example, raw x moving from 100 to 112 shifts params.x by 12. lastX
                        // is then reset, so the next move event adds only its own delta.
                        int dx = (int) (event.getRawX() - lastX);
                        int dy = (int) (event.getRawY() - lastY);
                        params.x += dx;
                        params.y += dy;
                        windowManager.updateViewLayout(floatingIcon, params);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_UP:
                        // a short tap without movement closes the inspector
                        if (System.currentTimeMillis() - downTime < 500 && Math.abs(downY - event.getRawY()) < SizeUtils.dp2px(5) && Math.abs(downX - event.getRawX()) < SizeUtils.dp2px(5)) {
                            // release removes the icon as well as the panel, so this listener's
                            // own view leaves the screen.
                            release();
                            ActionDispatcher.getInstance().showInfoToast();
                        }
                        break;
                }
                // Returning true consumes every event, so the icon receives the whole gesture,
                // including the up event.
                return true;
            }
        });
        windowManager.addView(floatingIcon, iconLayoutParams());
    }

    /**
     * Icon placement uses wrap-content size and top-left gravity, so x and y are offsets from the
     * screen corner. The window is not focusable, so key input stays with the app beneath. It is
     * not touch-modal, so touches outside the icon pass through.
     */
    private WindowManager.LayoutParams iconLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (ScreenUtils.isPortrait()) {
            // x is 0 in both branches. y starts at half of screenHeight or of screenWidth, chosen
            // by ScreenUtils.isPortrait().
            params.x = 0;
            params.y = MyApp.screenHeight / 2;
        } else {
            params.x = 0;
            params.y = MyApp.screenWidth / 2;
        }
        params.format = PixelFormat.RGBA_8888;
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * Uses the same overlay type and flags as the icon but fills the parent with centered gravity.
     * This is the layout the node popup is shown with.
     */
    private WindowManager.LayoutParams fullscreenLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Double-checked locking. Because instance is volatile, a thread that sees it non-null also
     * sees a fully constructed object.
     */
    public static NodeInspector getInstance() {
        if (instance == null) {
            synchronized (NodeInspector.class) {
                if (instance == null) {
                    instance = new NodeInspector();
                }
            }
        }
        return instance;
    }

    /**
     * The panel sits at 0,0 with top-left gravity, so screen coordinates of nodes map directly to
     * margins inside it. ScreenUtils.isPortrait() picks whether width and height take the screen sizes as is or
     * swapped.
     */
    private WindowManager.LayoutParams panelLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.x = 0;
        params.y = 0;
        if (ScreenUtils.isPortrait()) {
            params.width = MyApp.screenWidth;
            params.height = MyApp.screenHeight;
        } else {
            params.width = MyApp.screenHeight;
            params.height = MyApp.screenWidth;
        }
        params.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        return params;
    }

    /**
     * The content description wins over the text. An empty string means both are null or empty.
     */
    private String getNodeText(AccessibilityNodeInfo node) {
        if (TextUtils.isEmpty(node.getContentDescription())) {
            if (TextUtils.isEmpty(node.getText())) {
                return "";
            } else {
                return node.getText().toString();
            }
        } else {
            return node.getContentDescription().toString();
        }
    }

    /**
     * Returns whatever follows the first '/': "pkg:id/btn_ok" gives "btn_ok". A null or empty id,
     * or one whose first '/' is not past index 0, gives "".
     */
    private String getResourceName(String rid) {
        if (TextUtils.isEmpty(rid)) {
            return "";
        }
        if (rid.indexOf("/") > 0) {
            try {
                return rid.substring(rid.indexOf("/") + 1);
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Depth-first walk in which only childless nodes get a box. Parent nodes can be reached only
     * through the popup's level-up button.
     */
    private void addNodeBoxes(final AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }
        if (node.getChildCount() == 0) {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            // A node with bounds (40, 300)-(240, 380) becomes a 200x80 box with a left margin of
            // 40 and a top margin of 300.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            View clickView = new MyRectView(autoService);
            // Each box's listener captures its own node, so tapping it shows that node's details.
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNodeInfo(node);
                }
            });
            rootLayout.addView(clickView, params);
        } else {
            // The null check at the top of the recursive call skips any child that getChild
            // returns as null.
            for (int i = 0; i < node.getChildCount(); i++) {
                addNodeBoxes(node.getChild(i));
            }
        }
    }

    /**
     * Fills the shared popup with one node's details and shows it. The window is added on first
     * display and only has its layout updated after that.
     */
    private void showNodeInfo(final AccessibilityNodeInfo node) {
        if (node == null) {
            return;
        }
        node.toString();
        // The copy, cancel and capture handlers do not depend on the node, so they are bound once,
        // when the popup is inflated.
        if (popupView == null) {
            ToolbarClickListener toolbarClickListener = new ToolbarClickListener();
            popupView = LayoutInflater.from(autoService).inflate(R.layout.d_popup_node, null);
            popupView.findViewById(R.id.cancel).setOnClickListener(toolbarClickListener);
            popupView.findViewById(R.id.capture).setOnClickListener(toolbarClickListener);
            popupView.findViewById(R.id.text).setOnClickListener(toolbarClickListener);
            popupView.findViewById(R.id.id).setOnClickListener(toolbarClickListener);
            popupView.findViewById(R.id.center).setOnClickListener(toolbarClickListener);
            popupView.findViewById(R.id.className).setOnClickListener(toolbarClickListener);
        }
        // This listener is rebound on every call because it captures the current node. Each step
        // up to a parent therefore replaces it with one bound to that parent.
        popupView.findViewById(R.id.upLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击向上查找父节点信息
                if (node != null && node.getParent() != null) {
                    showNodeInfo(node.getParent());
                } else {
                    ToastUtil.showShort("没有父级信息！");
                }
            }
        });
        // The bounds (40, 300)-(240, 380) display as "(140，340)".
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        ((AppCompatTextView) popupView.findViewById(R.id.center)).setText("(" + rect.centerX() + "，" + rect.centerY() + ")");
        ((AppCompatTextView) popupView.findViewById(R.id.className)).setText(node.getClassName() != null ? node.getClassName() : "");
        ((AppCompatTextView) popupView.findViewById(R.id.id)).setText(getResourceName(node.getViewIdResourceName()));
        ((AppCompatTextView) popupView.findViewById(R.id.text)).setText(getNodeText(node));
        ((AppCompatTextView) popupView.findViewById(R.id.clickable)).setText(node.isClickable() ? "可点击" : "不可点击");

        // A true tag means the popup is already attached, so only its layout is refreshed.
        // WindowManager throws if an attached view is added again.
        if (popupView.getTag() != null && (boolean) popupView.getTag()) {
            windowManager.updateViewLayout(popupView, fullscreenLayoutParams());
        } else {
            popupView.setTag(true);
            windowManager.addView(popupView, fullscreenLayoutParams());
        }
    }

    /**
     * One handler serves every popup button and switches on the id of the clicked view.
     */
    class ToolbarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id:
                case R.id.text:
                case R.id.center:
                case R.id.className:
                    // The four value fields are themselves the clickable views, so the tapped
                    // view's own text is what gets copied.
                    AppCompatTextView tv = (AppCompatTextView) v;
                    if (TextUtils.isEmpty(tv.getText())) {
                        ToastUtil.showShort("值为空，无法复制！");
                    } else {
                        ClipboardHelper.setClipboardText(tv.getText());
                        ToastUtil.showShort("复制成功！");
                    }
                    break;
                case R.id.cancel:
                    if (popupView != null) {
                        // The tag is cleared before removal so that the next showNodeInfo adds the
                        // popup again instead of updating a detached view.
                        popupView.setTag(false);
                        windowManager.removeView(popupView);
                    }
                    break;
                case R.id.capture:
                    try {
                        // Renders the popup to a PNG in the album. Any failure is sent to crash
                        // reporting and shown as a toast instead of being thrown.
                        ImageUtils.save2Album(ImageUtils.view2Bitmap(popupView), Bitmap.CompressFormat.PNG, 80, true);
                        ToastUtil.showShort("保存成功！/DCIM/" + MyApp.getInstance().getPackageName());
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e);
                        ToastUtil.showShort("保存失败！");
                    }
                    break;
            }
        }
    }

    /**
     * Only the first non-null service is kept, and later calls on the same instance change
     * nothing. A fresh instance created after release needs init again.
     */
    public void init(AutoService autoService) {
        if (autoService != null && this.autoService == null) {
            this.autoService = autoService;
            windowManager = (WindowManager) autoService.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    /**
     * Removes the icon and panel windows only while the panel exists. If removal fails, the error
     * is reported and the fields are still cleared. The singleton is dropped in every case.
     */
    public void release() {
        if (rootLayout != null) {
            try {
                windowManager.removeView(floatingIcon);
                windowManager.removeView(rootLayout);
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
            rootLayout = null;
            floatingIcon = null;
        }
        instance = null;
    }

    public void updateOverlay() {
        if (autoService == null) {
            return;
        }
        // Nothing is drawn when there is no active-window root or the root has no children.
        AccessibilityNodeInfo rootNode = autoService.getRootInActiveWindow();
        if (rootNode == null) {
            return;
        }
        if (rootNode.getChildCount() < 1) {
            return;
        }
        // The first call creates and attaches the panel and icon. Later calls clear the old boxes
        // so that each refresh rebuilds them from the current tree.
        if (rootLayout == null) {
            rootLayout = new FrameLayout(autoService);
            try {
                windowManager.addView(rootLayout, panelLayoutParams());
                addIconView();
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
        } else {
            rootLayout.removeAllViews();
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        layoutParams.leftMargin = SizeUtils.dp2px(20);
        layoutParams.bottomMargin = SizeUtils.dp2px(20);
        addNodeBoxes(rootNode);

        // Re-applies the panel layout. If the window manager rejects the update, the panel is
        // added again and the error is reported.
        try {
            windowManager.updateViewLayout(rootLayout, panelLayoutParams());
        } catch (Exception e) {
            windowManager.addView(rootLayout, panelLayoutParams());
            CrashReport.postCatchedException(e);
        }
    }
}
