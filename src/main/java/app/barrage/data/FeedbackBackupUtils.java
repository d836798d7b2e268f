/*
 * Sends user feedback and rule backups to the server through ApiService, each as an RxJava request
 * delayed by 500 ms. The two feedback methods build an email and content map, append the error's
 * stack trace when one is given, and ignore the result through empty callbacks; the second ties
 * the request to an activity's lifecycle with AutoDispose. backupRules reads every stored
 * RuleConfig, uploads the list, and reports the outcome by toast, showing failures only for manual
 * backups.
 */
package app.barrage.data;

import androidx.fragment.app.FragmentActivity;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.RuleConfig;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import accessibility.ToastUtil;
import http.ApiClient;
import rx.RxTransformers;
import loading.RxLifecycleUtils;

public class FeedbackBackupUtils {
    /**
     * If printing the trace throws, the exception is swallowed and an empty string is returned
     * instead.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String errorMsg = "";
        try {
            try {
                e.printStackTrace(pw);
                errorMsg = sw.toString();
            } catch (Exception e2) {
            }
            // The text is captured before finally closes the writer, so closing does not affect
            // the returned value.
            return errorMsg;
        } finally {
            pw.close();
        }
    }

    public static void sendFeedback(String contact, String msg, Throwable error) {
        String details = "";
        if (error != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            error.printStackTrace(pw);
            details = stackTraceToString(error);
        }
        Map<String, String> map = new HashMap<>();
        map.put("email", contact);
        // e.g. msg "app froze" with no error yields "app froze  Exception  ", and when an error is
        // given its trace text follows.
        map.put("content", msg + "  Exception  " + details);
        ApiClient.create(ApiService.class).submitFeedback(map).delay(500L, TimeUnit.MILLISECONDS).compose(RxTransformers.applySchedulers(null)).subscribe(new BaseDataObserver<String>() {
            @Override
            protected void onSuccess(String data) {
            }

            @Override
            protected void onFailure(String msg2) {
            }
        });
    }

    public static void sendFeedbackFromActivity(String contact, String msg, Throwable error, FragmentActivity activity) {
        String details = "";
        if (error != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            error.printStackTrace(pw);
            details = stackTraceToString(error);
        }
        Map<String, String> map = new HashMap<>();
        map.put("email", contact);
        map.put("content", msg + "  Exception  " + details);
        // Unlike sendFeedback, this request is disposed according to the activity's lifecycle, so
        // its callbacks do not outlive it.
        ApiClient.create(ApiService.class).submitFeedback(map).delay(500L, TimeUnit.MILLISECONDS).compose(RxTransformers.applySchedulers(null)).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity))).subscribe(new BaseDataObserver<String>() {
            @Override
            protected void onSuccess(String data) {
            }

            @Override
            protected void onFailure(String msg2) {
            }
        });
    }

    public static void backupRules(FragmentActivity ctx, final boolean isManual) {
        // The rules are read on the calling thread before the Rx chain starts.
        List<RuleConfig> rules = MyApp.getDatabase().ruleDao().getAllRules();
        if (rules != null && !rules.isEmpty()) {
            // Only a manual backup passes a value built from ctx to applySchedulers; an automatic
            // one passes null, as the feedback methods do.
            ApiClient.create(ApiService.class).uploadRules(rules).delay(500L, TimeUnit.MILLISECONDS).compose(RxTransformers.applySchedulers(isManual ? RxLifecycleUtils.create(ctx) : null)).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(ctx))).subscribe(new BaseDataObserver<String>() {
                @Override
                protected void onSuccess(String data) {
                    if (isManual) {
                        ToastUtil.showShort("备份成功！");
                    } else {
                        ToastUtil.showShort("自动备份成功！");
                    }
                }

                @Override
                protected void onFailure(String msg) {
                    // An automatic backup shows nothing from this callback when the upload fails.
                    if (isManual) {
                        ToastUtil.showShort(msg);
                    }
                }
            });
        } else if (isManual) {
            ToastUtil.showShort("本地没有规则");
        }
    }
}
