/*
 * Reduces each BaseData response to one callback for subclasses, which supply only onSuccess and
 * onFailure: code 200 hands the data to onSuccess, while every other code, like every stream
 * error, ends in onFailure.
 */
package app.barrage.data;

import android.text.TextUtils;

import com.allen.library.bean.BaseData;

import accessibility.MmkvStore;
import accessibility.ToastUtil;
import io.reactivex.disposables.Disposable;
import observer.BaseObserver;

public abstract class BaseDataObserver<T> extends BaseObserver<BaseData<T>> {
    protected abstract void onSuccess(T t);

    protected abstract void onFailure(String msg);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(BaseData<T> t) {
        switch (t.getCode()) {
            case 200:
                onSuccess(t.getData());
                return;
            case 403:
                // 403 shows its text as a toast and passes the same text on to onFailure.
                ToastUtil.showLong("没有权限访问");
                onFailure("没有权限访问");
                return;
            case 2100:
                // Session expired: drop stored tokens so the user logs in again
                ToastUtil.showLong("登录失效，请在我的页面重新登录！");
                MmkvStore.remove("REFRESH_TOKEN");
                MmkvStore.remove("token");
                onFailure("授权失败，请在我的页面重新登录！");
                return;
            // Handled like 2100 apart from the toast text: both stored tokens are removed before
            // onFailure runs.
            case 2200:
                ToastUtil.showLong("授权失败，请在我的页面重新登录！");
                MmkvStore.remove("REFRESH_TOKEN");
                MmkvStore.remove("token");
                onFailure("授权失败，请在我的页面重新登录！");
                return;
            default:
                // Any other code reaches onFailure with the server's msg and shows no toast.
                onFailure(t.getMsg());
                return;
        }
    }

    @Override
    public void onError(String msg) {
        // The toast is skipped when isSilent() is true or msg is empty, yet onFailure is still
        // called every time.
        if (!isSilent() && !TextUtils.isEmpty(msg)) {
            ToastUtil.showLongText(msg);
        }
        onFailure(msg);
    }

    @Override
    public void onComplete() {
    }
}
