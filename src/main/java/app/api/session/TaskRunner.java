/*
 * Turns the callback-based DataUpdater calls into blocking steps whose outcome reaches a Callback
 * on a worker thread. For each step, listenFor registers a receiver and a one-count latch for the
 * step's broadcast action, then the repository call starts. waitForBroadcast then blocks up to 30
 * seconds and unregisters the receiver. A step passes only when its callback set the flag and the
 * broadcast arrived in time, after which checkStatus repeats the pattern for ACTION_NEWESTS. The
 * latch and receiver live in instance fields, so one instance handles one step at a time.
 */
package app.api.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.api.CodePair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.drabelio.android.cl_smart.CLApplication;

public class TaskRunner {
    /**
     * Success marker shared between an update callback and the thread waiting on the latch:
     * onSuccess sets it, onFailure clears it, and the step reads it after the wait.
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

    /**
     * Receives the final result of one sync: onSuccess only when both the fetch step and its
     * status check passed, onFailure otherwise, including timeouts.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();
    }
    /**
     * Head index, code and label passed to runUpdate. Only fetchHistory reads it, so syncHistory
     * needs an instance built with a CodePair; the no-arg constructor leaves it null.
     */
    private CodePair config;
    /**
     * Replaced by every listenFor; with a count of one, the first of the broadcast, a failure
     * release or markDone ends the wait.
     */
    private CountDownLatch latch;
    /**
     * listenFor and waitForBroadcast must alternate, since the wait unregisters only the receiver
     * stored here.
     */
    private BroadcastReceiver dataReq;

    public TaskRunner() {
        this.config = null;
    }

    public TaskRunner(CodePair c) {
        this.config = c;
    }

    /**
     * Each step fetches the repository from the application at call time.
     */
    private DataUpdater getApi() {
        return CLApplication.instance.getRepository();
    }

    /**
     * Ends the current wait early, so a failed call does not sit out the full 30 seconds.
     */
    private void release() {
        latch.countDown();
    }

    /**
     * Fetches the coupons and waits up to 30 seconds for the coupons broadcast. Success needs the
     * callback flag set, no timeout, and a successful status check.
     */
    private boolean fetchCoupons() {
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
                // Clearing the flag before releasing makes the wait return at once and the step
                // fail on the flag check.
                flag.reset();
                release();
            }
        });

        boolean timedOut = waitForBroadcast();
        // onSuccess only marks the flag and never releases the latch, so success still needs the
        // broadcast. Example: onSuccess ran but no ACTION_COUPONS broadcast came within 30
        // seconds, so timedOut is true and false is returned with no status check.
        if (flag.isClear() || timedOut) {
            return false;
        }
        // A passed fetch is reported only if the follow-up status refresh also succeeds.
        return checkStatus();
    }

    /**
     * Same pattern as fetchCoupons, but drives a MODE_FULL update from the CodePair and waits for
     * ACTION_HISTORIES.
     */
    private boolean fetchHistory() {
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
     * Same pattern as fetchCoupons for notices, waiting for ACTION_NOTICES.
     */
    private boolean fetchNotices() {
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
     * Same pattern for questionnaires, waiting for ACTION_QUESTIONS.
     */
    private boolean fetchQuestionnaires() {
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
     * Same pattern for banners, waiting for ACTION_TOPNEWS.
     */
    private boolean fetchBanners() {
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
     * Final step of each fetch method: runs refreshWithCallback and waits for ACTION_NEWESTS, with
     * no further check after it.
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
        // Timeout is checked first; otherwise the result is the flag, which onFailure clears
        // before releasing the latch.
        if (timedOut) {
            return false;
        }
        return flag.isSet();
    }

    // Sets up the latch and the receiver for the given action before a step starts its call, so
    // neither its broadcast nor its failure callback can come too early
    private void listenFor(String action) {
        Context context = CLApplication.instance;
        // A fresh latch per step, since a used latch stays at zero and would not block again.
        latch = new CountDownLatch(1);

        dataReq = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the latch field when the broadcast arrives, counting down whichever latch
                // the current step set.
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
            // await returns false when 30000 ms pass with the count still at one, and that is
            // reported as a timeout.
            timeout = !latch.await(30000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            // An interrupted wait leaves timeout false, so the step's result falls to its flag
            // check.
            ex.printStackTrace();
        }

        // Runs however the wait ended: broadcast, failure release, timeout or interrupt.
        context.unregisterReceiver(dataReq);
        return timeout;
    }
    
    /**
     * Each sync method starts a new thread and reports the outcome through the callback on that
     * thread, not the caller's.
     */
    public void syncCoupons(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for up to about 60 seconds: 30 for the fetch step and
                // 30 for checkStatus.
                boolean result = TaskRunner.fetchCoupons(TaskRunner.this);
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
     * Calls onSuccess when the history flow succeeded.
     */
    public void syncHistory(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If config is null this throws on the worker thread, and neither callback method
                // runs.
                boolean result = TaskRunner.fetchHistory(TaskRunner.this);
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
     * Runs fetchNotices on a new thread and reports its result to cb there.
     */
    public void syncNotices(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = TaskRunner.fetchNotices(TaskRunner.this);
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
     * Same as syncNotices, for questionnaires.
     */
    public void syncQuestionnaires(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = TaskRunner.fetchQuestionnaires(TaskRunner.this);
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
     * Same as syncNotices, for banners.
     */
    public void syncBanners(final Callback cb) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = TaskRunner.fetchBanners(TaskRunner.this);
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
     * Static entry points the worker threads call; each forwards to the private step of the given
     * runner.
     */
    public static boolean fetchCoupons(TaskRunner r) {
        return r.fetchCoupons();
    }

    public static boolean fetchHistory(TaskRunner r) {
        return r.fetchHistory();
    }

    public static boolean fetchNotices(TaskRunner r) {
        return r.fetchNotices();
    }

    public static boolean fetchQuestionnaires(TaskRunner r) {
        return r.fetchQuestionnaires();
    }

    public static boolean fetchBanners(TaskRunner r) {
        return r.fetchBanners();
    }

    /**
     * Lets the receiver read the current latch; returns null before the first listenFor.
     */
    public static CountDownLatch getLatch(TaskRunner r) {
        return r.latch;
    }

    /**
     * Counts down the current latch from outside, ending a step's wait the same way a failure
     * callback does.
     */
    public static void markDone(TaskRunner r) {
        r.release();
    }
}
