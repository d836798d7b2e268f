// Stands in for RxHttpUtils' BaseObserver (unserved, stripped package name): an Observer that hands errors on as text.
package observer;

import java.io.IOException;

import io.reactivex.Observer;
import retrofit2.HttpException;

public abstract class BaseObserver<T> implements Observer<T> {

    /** Called with a readable message instead of the Throwable. */
    public abstract void onError(String msg);

    /** A silent observer shows no toast for errors. */
    public boolean isSilent() {
        return false;
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            onError("服务器错误：" + ((HttpException) e).code());
        } else if (e instanceof IOException) {
            onError("网络连接失败，请检查网络");
        } else {
            onError(String.valueOf(e.getMessage()));
        }
    }
}
