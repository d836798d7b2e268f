/*
 * Holds three LiveData values for MainActivity: text taken from a picked file path, a status code
 * the activity reacts to, and the VIP expiry. text starts empty and the expiry starts at 0, while
 * status starts with no value.
 */
package com.velrimex.barrage.ui.activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MainViewModel extends ViewModel {

    private MutableLiveData<String> text = new MutableLiveData<>();
    /**
     * Has no initial value, so observers are not called until setStatus runs.
     */
    private MutableLiveData<Integer> status = new MutableLiveData<>();
    private MutableLiveData<Long> vipExpire = new MutableLiveData<>();

    public MainViewModel() {
        text.setValue("");
        vipExpire.setValue(0L);
    }

    public LiveData<Integer> getStatus() {
        return status;
    }

    public MutableLiveData<Long> getVipExpire() {
        return vipExpire;
    }

    /**
     * setValue must be called on the main thread, as LiveData requires; the callers shown run
     * there.
     */
    public void setText(String text) {
        this.text.setValue(text);
    }

    public void setStatus(Integer status) {
        this.status.setValue(status);
    }

    public void setVipExpire(Long vipExpire) {
        this.vipExpire.setValue(vipExpire);
    }
}
