package app.api.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.api.CodePair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.drabelio.android.cl_smart.CLApplication;

/**
 * Runs one server step on a background thread, waits for its broadcast, then a status refresh.
 */
public class TaskRunner {
    /**
     * A plain flag set from callbacks; it has no synchronization, so reads across threads may be
     * stale.
     */
    public class SyncFlag {
        private boolean flag;

        public SyncFlag() {
            flag = false;
        }

        public SyncFlag(boolean initValue) {
            flag = initValue;
        }

        public void reset() {
            flag = false;
        }

        public boolean isClear() {
            return !flag;
        }

        public boolean isSet() {
            return flag;
        }

        public void markSet() {
            flag = true;
        }
    }

    public interface Callback {
        void onSuccess();
        void onFailure();
    }
    private CodePair config;
    private CountDownLatch latch;
    private BroadcastReceiver dataReq;

    public TaskRunner() {
        this.config = null;
    }

    public TaskRunner(CodePair c) {
        this.config = c;
    }

    private DataUpdater getApi() {
        return CLApplication.instance.getRepository();
    }

    /**
     * Fails the pending wait early; a failure callback counts down the current latch before it
     * times out.
     */
    private void release() {
        latch.countDown();
    }

    /**
     * Fetches the coupons and waits up to 30 seconds for the coupons broadcast. Success needs the
     * callback flag set, no timeout, and a successful status check.
     */
    private boolean syncFromServer() {
        DataUpdater updater = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_COUPONS);
        updater.fetchCoupons(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                flag.markSet();
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        // A failure resets the flag, so a broadcast alone, without a success callback, still
        // returns false.
        if (flag.isClear() || timedOut) {
            return false;
        }
        return checkStatus();
    }

    /**
     * Runs an update with the stored code pair; needs a non-null config, or this throws.
     */
    private boolean login() {
        DataUpdater updater = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_HISTORIES);
        updater.runUpdate(DataUpdater.MODE_FULL, config.index, config.code, config.label,
                new DataUpdater.UpdateCallback() {
                    @Override
                    public void onSuccess() {
                        flag.markSet();
                    }

                    @Override
                    public void onFailure(int statusCode, String reason) {
                        flag.reset();
                        release();
                    }
                });

        boolean timedOut = waitForBroadcast();
        if (flag.isClear() || timedOut) {
            return false;
        }
        return checkStatus();
    }

    /**
     * Same pattern as the sync step, waiting on the notices broadcast.
     */
    private boolean sendUpdate() {
        DataUpdater updater = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_NOTICES);
        updater.fetchNotices(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                flag.markSet();
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        if (flag.isClear() || timedOut) {
            return false;
        }
        return checkStatus();
    }

    /**
     * Same pattern, waiting on the questions broadcast.
     */
    private boolean fetchInfo() {
        DataUpdater updater = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_QUESTIONS);
        updater.fetchQuestionnaires(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                flag.markSet();
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        if (flag.isClear() || timedOut) {
            return false;
        }
        return checkStatus();
    }

    /**
     * Same pattern, waiting on the top news broadcast.
     */
    private boolean fetchList() {
        DataUpdater updater = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_TOPNEWS);
        updater.fetchBanners(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                flag.markSet();
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        if (flag.isClear() || timedOut) {
            return false;
        }
        return checkStatus();
    }

    /**
     * Final step of each flow, waiting on the newest broadcast; a timeout alone means failure.
     */
    private boolean checkStatus() {
        DataUpdater issuer = getApi();
        final SyncFlag flag = new SyncFlag();

        listenFor(CLApplication.ACTION_NEWESTS);
        issuer.refreshWithCallback(new DataUpdater.UpdateCallback() {
            @Override
            public void onSuccess() {
                flag.markSet();
            }

            @Override
            public void onFailure(int statusCode, String reason) {
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        if (timedOut) {
            return false;
        }
        return flag.isSet();
    }

    // Sets up the latch and the receiver for the given action before a step starts its call, so
    // neither its broadcast nor its failure callback can come too early
    private void listenFor(String action) {
        Context context = CLApplication.instance;
        latch = new CountDownLatch(1);

        dataReq = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                getLatch(TaskRunner.this).countDown();
            }
        };

        context.registerReceiver(dataReq, new IntentFilter(action));
    }

    // Returns true when no broadcast with the action given to listenFor arrived within 30 seconds
    private boolean waitForBroadcast() {
        Context context = CLApplication.instance;
        boolean timeout = false;
        try {
            timeout = !latch.await(30000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        context.unregisterReceiver(dataReq);
        return timeout;
    }
    
    /**
     * Each runIf method starts a new thread and reports the outcome through the callback on that
     * thread, not the caller's.
     */
    public void runIfSyncing(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = TaskRunner.isSyncing(TaskRunner.this);
                if (result) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
        thread.start();
    }

    /**
     * Calls onSuccess when the login flow succeeded.
     */
    public void runIfLoggedIn(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loginNeeded = TaskRunner.isLoggedIn(TaskRunner.this);
                if (loginNeeded) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
        thread.start();
    }

    public void runIfUpdating(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean updateNeeded = TaskRunner.isUpdating(TaskRunner.this);
                if (updateNeeded) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
        thread.start();
    }

    public void runIfRefreshing(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fetchNeeded = TaskRunner.isRefreshing(TaskRunner.this);
                if (fetchNeeded) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
        thread.start();
    }

    public void runIfSending(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sendNeeded = TaskRunner.isSending(TaskRunner.this);
                if (sendNeeded) {
                    cb.onSuccess();
                } else {
                    cb.onFailure();
                }
            }
        });
        thread.start();
    }

    public static boolean isSyncing(TaskRunner r) {
        return r.syncFromServer();
    }

    public static boolean isLoggedIn(TaskRunner r) {
        return r.login();
    }

    public static boolean isUpdating(TaskRunner r) {
        return r.sendUpdate();
    }

    public static boolean isRefreshing(TaskRunner r) {
        return r.fetchInfo();
    }

    public static boolean isSending(TaskRunner r) {
        return r.fetchList();
    }

    public static CountDownLatch getLatch(TaskRunner r) {
        return r.latch;
    }

    public static void markDone(TaskRunner r) {
        r.release();
    }
}
