/*
 * Rebuilds every reminder alarm after a boot, a vendor quick-boot, or a replacement of this app's
 * package. The work runs on a background thread, and goAsync keeps the broadcast alive until that
 * thread ends.
 */
package cn.draleno.note;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机广播接收器：设备重启或应用更新后重建提醒闹钟。
 *
 * onReceive 跑在主线程，这里用 goAsync() 把工作挪到后台线程。
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) return;
        // Any other action returns early, so unrelated broadcasts never trigger a full reschedule.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
                && !"android.intent.action.HTC_QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // goAsync must be called before onReceive returns, and finish must run exactly once
        // afterwards; the finally block ensures this even if scheduling throws.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Reminders.scheduleAll(appContext);
                } catch (Throwable ignored) {
                    // 重建提醒失败不应影响开机流程
                } finally {
                    try {
                        pendingResult.finish();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }).start();
    }
}
