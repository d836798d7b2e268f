// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): runtime permission checks and requests as Observables.
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Context context;
    private final RequestFragment fragment;

    public RxPermissions(@NonNull FragmentActivity activity) {
        this(activity, activity.getSupportFragmentManager());
    }

    public RxPermissions(@NonNull Fragment fragment) {
        this(fragment.requireContext(), fragment.getChildFragmentManager());
    }

    private RxPermissions(Context context, FragmentManager manager) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        RequestFragment found = (RequestFragment) manager.findFragmentByTag(TAG);
        if (found == null) {
            found = new RequestFragment();
            try {
                manager.beginTransaction().add(found, TAG).commitNow();
            } catch (IllegalStateException executing) {
                // made while the manager runs a transaction (a fragment's onResume): added right after it
                manager.beginTransaction().add(found, TAG).commit();
            }
        }
        this.fragment = found;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions not yet granted and emits once: true when all of them are granted. */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.just(new Object()).compose(ensure(permissions));
    }

    /** For each item of the upstream, asks for the permissions and emits whether all are granted. */
    public <T> ObservableTransformer<T, Boolean> ensure(final String... permissions) {
        return upstream -> upstream.flatMap(item -> requestNow(permissions));
    }

    private Observable<Boolean> requestNow(String... permissions) {
        // An empty permission list leaves allGranted true, so true is emitted at once.
        // RxPermissions itself throws IllegalArgumentException when asked for no permissions.
        boolean allGranted = true;
        for (String permission : permissions) {
            allGranted &= isGranted(permission);
        }
        if (allGranted) {
            return Observable.just(true);
        }
        return fragment.request(permissions);
    }

    /** Headless fragment that receives the platform's answer to a permission request. */
    public static class RequestFragment extends Fragment {
        private final Map<Integer, PublishSubject<Boolean>> pending = new HashMap<>();
        private int nextCode = 1;

        Observable<Boolean> request(final String[] permissions) {
            final PublishSubject<Boolean> subject = PublishSubject.create();
            final int code;
            synchronized (pending) {
                code = nextCode++ & 0xff;
                pending.put(code, subject);
            }
            Runnable ask = () -> requestPermissions(permissions, code);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ask.run();
            } else {
                new Handler(Looper.getMainLooper()).post(ask);
            }
            return subject.take(1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            PublishSubject<Boolean> subject;
            synchronized (pending) {
                subject = pending.remove(requestCode);
            }
            if (subject == null) {
                return;
            }
            boolean granted = permissions.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            subject.onNext(granted);
            subject.onComplete();
        }
    }
}
