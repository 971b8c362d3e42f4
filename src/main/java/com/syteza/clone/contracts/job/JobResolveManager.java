/*
 * Turns lists of task IDs into running backup and restore tasks and reports their outcome through
 * one shared listener. A call to retrieve or restore fills in a default ID list when none is
 * given. dispatchTasks then drops IDs the device cannot serve, builds one task per ID through
 * contactTask, records them all in tasksMap, and submits each to one of three lazily built thread
 * pools chosen by ID. Every pool carries the same end hook, which reports success or failure,
 * removes the task from tasksMap and, once the map is empty, reports completion and shuts all
 * three pools down. The next dispatch rebuilds any pool it finds shut down, and lockObject guards
 * each step that reads or changes the map together with the all-done decision.
 */
package com.syteza.clone.contracts.job;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syteza.clone.baselib.AppUtils;
import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.thread.ZuiCloneThreadFactory;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.common.IJobExecuteListener;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.contracts.exception.DuplicateTaskException;
import com.syteza.clone.contracts.modules.app.AppsTask;
import com.syteza.clone.contracts.modules.app.WeChatTask;
import com.syteza.clone.contracts.modules.calllogs.CallLogTask;
import com.syteza.clone.contracts.modules.contacts.ContactsTask;
import com.syteza.clone.contracts.modules.media.AlbumTask;
import com.syteza.clone.contracts.modules.media.AudioTask;
import com.syteza.clone.contracts.modules.media.DocumentTask;
import com.syteza.clone.contracts.modules.sms.SmsTask;
import com.syteza.clone.contracts.modules.sys.SysAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton reached through getInstance. Every caller shares the same pools, task map
 * and listener, so a second dispatch runs alongside the first rather than in a context of its own.
 */
public class JobResolveManager {
    /**
     * Tag passed to every ZLog call in this class.
     */
    private static final String TAG = "JobResolveManager##";

    /**
     * Returns the single instance held by Holder. The JVM builds it the first time Holder is
     * touched, which is the first call here, and class initialisation ensures that this happens
     * once even when calls are concurrent.
     */
    public static JobResolveManager getInstance() {
        return Holder.instance;
    }

    /*
     * 1.数据传输（短信、通话记录、联系人）-备份3个线程，恢复1个线程 2.单个应用的传输（主要包括系统设置类，微信）-1个线程 3.其他传输-3至5个线程
     */
    private volatile JobExecutor mDtlExecutor;
    /**
     * General pool for every task not routed elsewhere: photo, audio, documents, launcher, apps,
     * all retrieval IDs, and the backup-side contact, call log and SMS tasks. Volatile so that the
     * unlocked null and isShutdown checks in the getters see a pool built or replaced on another
     * thread.
     */
    private volatile JobExecutor mExecutor;
    /**
     * Single-thread pool for the system app and WeChat tasks. With one worker and a FIFO queue,
     * those tasks run one after another in submission order.
     */
    private volatile JobExecutor mBackupExecutor;

    /**
     * Lazily builds the pool for restore-side contact, call log and SMS tasks: three threads when
     * it is first built during a backup, one during a restore. The types argument matters only
     * when a new pool is made. While an earlier pool is still live, it is returned as it is,
     * whatever its size.
     */
    private JobExecutor getDTLExecutor(Types types) {
        // A pool shut down by the all-done path or by cancelTask cannot accept work. The field is
        // therefore cleared here so that the block below builds a fresh pool.
        if (mDtlExecutor != null && mDtlExecutor.isShutdown()) {
            mDtlExecutor = null;
        }

        // Double-checked locking. The outer test skips the lock on the common path, and the inner
        // test stops two threads that both saw null from each building a pool. The volatile field
        // publishes the finished pool to threads that never take the lock.
        if (mDtlExecutor == null) {
            // All three getters lock on the class object, so building any one pool is serialised
            // against building the others.
            synchronized (JobResolveManager.class) {
                if (mDtlExecutor == null) {
                    // Only this pool's size depends on the mode. Routing still goes by task ID
                    // alone, and only restore-side IDs are ever sent here.
                    if (types == Types.backup) {
                        // Core and maximum are both 3, which gives a fixed-size pool. The
                        // unbounded LinkedBlockingQueue holds any tasks beyond the three running
                        // ones, so the 30-second keep-alive has no threads above core to retire.
                        mDtlExecutor = new JobExecutor(3, 3, 30, TimeUnit.SECONDS,
                                new LinkedBlockingQueue<>(), new ZuiCloneThreadFactory("dtl"),
                                new ThreadPoolExecutor.AbortPolicy());
                    } else {
                        // Restore mode uses one worker, so the restore-side contact, call log and
                        // SMS tasks run strictly one at a time, in the order they were submitted.
                        mDtlExecutor =
                                new JobExecutor(1, 1, 30, TimeUnit.SECONDS,
                                        new LinkedBlockingQueue<>(),
                                        new ZuiCloneThreadFactory("dtl"),
                                        new ThreadPoolExecutor.AbortPolicy());
                    }
                }
            }
        }
        return mDtlExecutor;
    }

    /**
     * Lazily builds the general pool and replaces it once the previous one has been shut down,
     * using the same double-checked pattern as getDTLExecutor.
     */
    private JobExecutor getExecutor() {
        if (mExecutor != null && mExecutor.isShutdown()) {
            mExecutor = null;
        }

        // Same reasoning as in getDTLExecutor: the lock is taken only while no live pool exists,
        // and the inner null test decides which thread builds it.
        if (mExecutor == null) {
            synchronized (JobResolveManager.class) {
                if (mExecutor == null) {
                    // Core 3, maximum 5. Under ThreadPoolExecutor's sizing rules, a thread beyond
                    // core is added only when the queue refuses a task, and an unbounded
                    // LinkedBlockingQueue never refuses one. This pool therefore runs at most
                    // three tasks at once and queues the rest.
                    mExecutor = new JobExecutor(3, 5, 30, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), new ZuiCloneThreadFactory("normal"),
                            new ThreadPoolExecutor.AbortPolicy());
                }
            }
        }
        return mExecutor;
    }

    /**
     * Lazily builds the single-thread pool used for system app and WeChat tasks, rebuilding it
     * after a shutdown the same way as the other two getters.
     */
    private JobExecutor getBackupExecutor() {
        if (mBackupExecutor != null && mBackupExecutor.isShutdown()) {
            mBackupExecutor = null;
        }

        // The pool is built under the class lock, like the other two, so a concurrent getter for
        // another pool waits here briefly.
        if (mBackupExecutor == null) {
            synchronized (JobResolveManager.class) {
                if (mBackupExecutor == null) {
                    // One core thread and one maximum thread, so tasks submitted here never
                    // overlap. WeChat is placed last in the batch by dispatchTasks, so it starts
                    // only after every system app task queued ahead of it in this pool.
                    mBackupExecutor = new JobExecutor(1, 1, 30, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(), new ZuiCloneThreadFactory("backup"),
                            new ThreadPoolExecutor.AbortPolicy());
                }
            }
        }
        return mBackupExecutor;
    }


    /**
     * Tasks of every batch still running, keyed by ID. A key is added before its task is submitted
     * and removed by the end hook, and cancelTask clears the whole map. An empty map is the signal
     * that all work has finished, across batches rather than per batch.
     */
    private final Map<TaskID, BaseTask> tasksMap = new ConcurrentHashMap<>();
    /**
     * Guards the compound steps on tasksMap: checking for duplicates and recording a batch, and
     * removing a finished task and deciding it was the last one. Without the lock, two tasks
     * ending together could both see an empty map and report completion twice.
     */
    private final Object lockObject = new Object();
    /**
     * One listener for the whole manager, not one per batch. Each retrieve or restore call
     * replaces it, and results from tasks started earlier then go to the newest listener. It may
     * be null, and every callback site checks for that.
     */
    private IJobExecuteListener mJobExecuteListener;

    /**
     * 检索信息任务
     */
    public void retrieve(Context context, IJobExecuteListener jobExecuteListener,
            TaskID... taskIDS) throws DuplicateTaskException {
        // A null or empty argument means all thirteen backup IDs, and the call runs as a backup
        // batch. Even the defaults can shrink in dispatchTasks: WeChat is dropped when it is
        // unavailable, and the system app IDs when backup permission is missing.
        if (taskIDS == null || taskIDS.length <= 0) {
            taskIDS = new TaskID[]{TaskID.BackupTaskID.CONTACT, TaskID.BackupTaskID.CALLLOG,
                    TaskID.BackupTaskID.SMS, TaskID.BackupTaskID.PHOTO, TaskID.BackupTaskID.AUDIO,
                    TaskID.BackupTaskID.DOC, TaskID.BackupTaskID.LAUNCHER,
                    TaskID.BackupTaskID.SETTING, TaskID.BackupTaskID.SYSTEM_UI,
                    TaskID.BackupTaskID.DESK_CLOCK, TaskID.BackupTaskID.LAUNCHER_SDK,
                    TaskID.BackupTaskID.APPS, TaskID.BackupTaskID.WeChat};
        }
        // Counts the IDs requested. dispatchTasks logs the number left after filtering.
        ZLog.d(TAG, "分发备份任务，任务数：" + taskIDS.length);

        // Set before dispatch so that the immediate onCompleted of an all-filtered batch, and the
        // callbacks of tasks still running from an earlier batch, reach this listener.
        mJobExecuteListener = jobExecuteListener;
        dispatchTasks(Types.backup, context, taskIDS);
    }

    /**
     * 恢复任务分发
     */
    public void restore(Context context, IJobExecuteListener jobExecuteListener, TaskID... taskIDS)
            throws DuplicateTaskException {
        // 如果没有传相应参数，则默认恢复全部数据
        if (taskIDS == null || taskIDS.length <= 0) {
            // The same thirteen kinds as the backup default, taken from the restore ID set.
            taskIDS = new TaskID[]{TaskID.RestoreTaskID.CONTACT, TaskID.RestoreTaskID.CALLLOG,
                    TaskID.RestoreTaskID.SMS, TaskID.RestoreTaskID.PHOTO, TaskID.RestoreTaskID.AUDIO,
                    TaskID.RestoreTaskID.DOC, TaskID.RestoreTaskID.LAUNCHER,
                    TaskID.RestoreTaskID.SETTING, TaskID.RestoreTaskID.SYSTEM_UI,
                    TaskID.RestoreTaskID.DESK_CLOCK, TaskID.RestoreTaskID.LAUNCHER_SDK,
                    TaskID.RestoreTaskID.APPS, TaskID.RestoreTaskID.WeChat};
        }
        mJobExecuteListener = jobExecuteListener;
        ZLog.d(TAG, "分发恢复任务，任务数：" + taskIDS.length);
        // Restore mode applies the wider permission filter, which also drops APPS, and gives the
        // contact, call log and SMS pool a single thread if that pool has to be built now.
        dispatchTasks(Types.restore, context, taskIDS);
    }

    /**
     * Filters the IDs, creates the tasks, registers them and submits each one to its pool, then
     * returns. Results arrive later, on pool threads, through the end hook. Throws
     * DuplicateTaskException before anything is recorded if any remaining ID shares its value with
     * a task still in tasksMap.
     */
    private void dispatchTasks(Types types, Context context, TaskID... taskIDS)
            throws DuplicateTaskException {
        // A mutable copy is needed because the filters below remove entries from it. The varargs
        // array itself is not changed.
        List<TaskID> taskIDList = new ArrayList<>();

        // 把传入的任务列表转化为 java 集合列表
        Collections.addAll(taskIDList, taskIDS);

        // 判断用户是否有备份/恢复数据的权限
        boolean hasBackupPermission =
                Utilities.hasBackupPermission(context, context.getPackageName());

        // Backup and restore IDs are distinct constants, so each branch filters against its own
        // set. An ID from the other set is not matched by that branch's removeIf.
        if (types == Types.backup) {
            // 如果没有备份权限，则以下列表的Id不执行
            taskIDList.removeIf((taskID -> {
                // Without permission, six backup IDs are removed: launcher, settings, system UI,
                // desk clock, launcher SDK and WeChat. APPS stays, unlike in the restore branch.
                // With permission, the predicate is false for every ID and nothing is removed.
                return !hasBackupPermission && (taskID == TaskID.BackupTaskID.LAUNCHER
                        || taskID == TaskID.BackupTaskID.SETTING
                        || taskID == TaskID.BackupTaskID.SYSTEM_UI
                        || taskID == TaskID.BackupTaskID.DESK_CLOCK
                        || taskID == TaskID.BackupTaskID.LAUNCHER_SDK
                        || taskID == TaskID.BackupTaskID.WeChat);
            }));


            // WeChat backup is also dropped when the package is not installed, when AppUtils
            // reports no support for it, or when the cached ignore flag is set. Any one of the
            // three is enough. The checks short-circuit, so a later one is not evaluated once an
            // earlier one has ruled WeChat out.
            if (!hasInstalled(context, "com.tencent.mm")
                    || !AppUtils.supportWeChatBackAndRestore(context)
                    || Cache.getCache().isIgnoreBackupWeChat()) {
                // List.remove(Object) drops only the first occurrence. It removes nothing when
                // WeChat was not requested or was already removed by the permission filter.
                taskIDList.remove(TaskID.BackupTaskID.WeChat);
            }
        } else {
            taskIDList.removeIf((taskID -> {
                // Without permission, restore drops seven IDs: the six of the backup branch plus
                // APPS. WeChat restore gets no installation or support check here.
                return !hasBackupPermission && (taskID == TaskID.RestoreTaskID.LAUNCHER
                        || taskID == TaskID.RestoreTaskID.SETTING
                        || taskID == TaskID.RestoreTaskID.SYSTEM_UI
                        || taskID == TaskID.RestoreTaskID.DESK_CLOCK
                        || taskID == TaskID.RestoreTaskID.LAUNCHER_SDK
                        || taskID == TaskID.RestoreTaskID.APPS
                        || taskID == TaskID.RestoreTaskID.WeChat);

            }));
        }

        ZLog.d(TAG, "实际分发任务数：" + taskIDList.size());

        // Nothing is left to run. If no earlier batch is still active, completion is reported at
        // once so the caller is not left waiting. If another batch still has tasks in tasksMap,
        // its end hook reports completion later. The pools are not shut down on this path.
        if (taskIDList.isEmpty()) {
            // The empty test is taken under lockObject so it cannot interleave with a task's end
            // hook removing the last entry and making the same decision.
            synchronized (lockObject) {
                if (tasksMap.isEmpty() && mJobExecuteListener != null) {
                    mJobExecuteListener.onCompleted();
                }
            }
            return;
        }

        // The order of this list is the submission order. It matters in the single-thread pools,
        // where tasks run one after another.
        List<BaseTask> baseTaskList = new ArrayList<>();
        BaseTask baseTask;
        BaseTask weChatTask = null;
        for (TaskID taskID : taskIDList) {
            baseTask = contactTask(context, taskID);

            // 微信任务放到最后来做
            if (baseTask instanceof WeChatTask) {
                // If the list holds several WeChat IDs, only the task built for the last one is
                // kept here, and the earlier ones are not submitted.
                weChatTask = baseTask;
            } else {
                baseTaskList.add(baseTask);
            }
        }
        // Appending WeChat after the loop puts it last in submission order. It shares the
        // one-thread backup pool with the system app tasks, so it starts only after all of them.
        if (weChatTask != null) {
            baseTaskList.add(weChatTask);
        }

        // One end hook per dispatch, installed on all three pools below. On a reused pool it
        // replaces the previous dispatch's hook, which changes nothing reported because both read
        // the listener field at run time. It runs on the pool thread that finished the task and
        // ignores any runnable that is not a BaseTask.
        JobExecutor.OnTaskEndListener onTaskEndListener = runnable -> {
            if (runnable instanceof BaseTask) {
                // The field is read once, so the success or failure report and any completion
                // report from this run go to the same listener, even if a new dispatch replaces
                // the field meanwhile.
                IJobExecuteListener listener = mJobExecuteListener;
                BaseTask baseTask1 = (BaseTask) runnable;
                TaskID taskID;
                taskID = baseTask1.getTaskId();
                if ((listener != null)) {
                    // 判断传输任务是否成功
                    if (baseTask1.getResult() == 1) {
                        listener.onSuccess(taskID, baseTask1.getDateItemInfo());
                    } else {
                        listener.onFailed(taskID, baseTask1.getErrMsg(),
                                baseTask1.getDateItemInfo());
                    }
                }
                // Removal and the empty test happen under one lock. When the last two tasks end
                // together, only the second to take the lock sees the map empty and reports
                // completion.
                synchronized (lockObject) {
                    // ConcurrentHashMap.remove on an absent key just returns null, as happens
                    // after cancelTask has cleared the map. The catch only prints an unexpected
                    // error, and the empty test still runs.
                    try {
                        // 移除当前执行完毕的任务对象
                        tasksMap.remove(taskID);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // 如果任务全部完成，通知完成并关闭线程池
                    if (tasksMap.isEmpty()) {
                        // Completion is global. With two batches in flight, it fires once, when
                        // the last task of either batch has ended.
                        if (listener != null) {
                            listener.onCompleted();
                        }
                        // Shutting down with shutdownNow interrupts the pools' workers, including
                        // the one running this hook. The getters discard shut-down pools, so the
                        // next dispatch builds new ones.
                        shutdownNowExecutor();
                    }
                }
            }
        };
        // The pools are fetched inside the lock, after the batch is in tasksMap, and kept in
        // locals. Every task of this batch then goes to the same pool objects, even if a getter
        // later replaces a field.
        JobExecutor executor;
        JobExecutor dtlExecutor;
        JobExecutor backupExecutor;
        // Every task is recorded before any starts, so one that ends at once neither misses
        // itself in the map nor finds it empty and closes the pools under the rest.
        synchronized (lockObject) {
            // 校验任务是否已在执行中
            for (TaskID taskID : taskIDList) {
                // Every ID is checked before any task is recorded or submitted, so a
                // DuplicateTaskException rejects the whole batch and nothing from it starts. The
                // caller has already replaced mJobExecuteListener by this point.
                checkTaskEnable(taskID);
            }
            // put replaces any entry with an equal key. checkTaskEnable above has already rejected
            // every ID whose value matches a task that was running when the batch arrived.
            for (BaseTask task : baseTaskList) {
                // The task is recorded before it is submitted, so its own end hook always finds an
                // entry to remove.
                tasksMap.put(task.getTaskId(), task);
            }
            executor = getExecutor();
            dtlExecutor = getDTLExecutor(types);
            backupExecutor = getBackupExecutor();
        }
        // The hook is set on all three pools, because any of them may run tasks from this batch
        // and all must report through the same hook.
        dtlExecutor.setOnTaskEndListener(onTaskEndListener);
        executor.setOnTaskEndListener(onTaskEndListener);
        backupExecutor.setOnTaskEndListener(onTaskEndListener);
        // Each task gets the shared state listener before it is submitted, so its onStart cannot
        // fire before a listener is attached.
        for (BaseTask task : baseTaskList) {
            // 设置任务状态监听
            task.setTaskStateListener(taskStateListener);
            TaskID taskID = task.getTaskId();

            // Routing: restore-side contact, call log and SMS go to the contact pool. The
            // settings, system UI, desk clock, launcher SDK and WeChat IDs, backup or restore, go
            // to the single-thread backup pool. Everything else goes to the general pool,
            // including backup-side contact, call log and SMS, launcher, apps, media and
            // documents.
            if (taskID == TaskID.RestoreTaskID.SMS || taskID == TaskID.RestoreTaskID.CALLLOG
                    || taskID == TaskID.RestoreTaskID.CONTACT) {
                dtlExecutor.execute(task);
            } else if (taskID == TaskID.BackupTaskID.SYSTEM_UI
                    || taskID == TaskID.BackupTaskID.SETTING
                    || taskID == TaskID.BackupTaskID.DESK_CLOCK
                    || taskID == TaskID.BackupTaskID.LAUNCHER_SDK
                    || taskID == TaskID.BackupTaskID.WeChat
                    || taskID == TaskID.RestoreTaskID.SYSTEM_UI
                    || taskID == TaskID.RestoreTaskID.SETTING
                    || taskID == TaskID.RestoreTaskID.DESK_CLOCK
                    || taskID == TaskID.RestoreTaskID.LAUNCHER_SDK
                    || taskID == TaskID.RestoreTaskID.WeChat) {
                backupExecutor.execute(task);
            } else {
                executor.execute(task);
            }
        }
    }

    // 监听传输任务状态
    private final BaseTask.ITaskStateListener taskStateListener =
            new BaseTask.ITaskStateListener() {
                // Shared by every task and holding no per-batch state. Each callback runs on the
                // pool thread executing the task and forwards to whatever listener the field holds
                // when it fires.
                @Override
                public void onStart(TaskID taskID) {
                    if (mJobExecuteListener != null) {
                        mJobExecuteListener.onStart(taskID);
                    }
                }

                // The percent value is passed through unchanged, with no range check or rounding
                // here.
                @Override
                public void onUpdateProgress(TaskID taskID, int percent) {
                    if (mJobExecuteListener != null) {
                        mJobExecuteListener.onProgress(taskID, percent);
                    }
                }
            };

    /**
     * 校验传进来的任务Id是否与正在执行的任务重复
     *
     */
    private void checkTaskEnable(TaskID taskID) throws DuplicateTaskException {
        // Compares by getValue() rather than by object. A new ID therefore clashes with any
        // running ID of equal value, even one from another ID set. Only tasks already in tasksMap
        // count, because the current batch is recorded only after every one of its IDs has passed.
        for (TaskID id : tasksMap.keySet()) {
            if (id.getValue() == taskID.getValue()) {
                throw new DuplicateTaskException();
            }
        }
    }

    /**
     * 根据任务Id加载对应的可执行任务对象
     * 
     */
    private BaseTask contactTask(Context context, TaskID taskID) {
        // A chain of conditional operators. Each branch accepts the retrieval, backup and restore
        // ID of one data kind and builds the same task class for all three, passing the ID
        // through. The five system app kinds share SysAppTask and differ only in the package name.
        // Each test calls equals on the constant, so a null ID matches nothing, and an ID matching
        // no branch yields null. Example: RestoreTaskID.SETTING fails the first six branches and
        // returns a SysAppTask for com.android.settings.
        return TaskID.RetrievalTaskID.CALLLOG.equals(taskID)
                || TaskID.BackupTaskID.CALLLOG.equals(taskID)
                || TaskID.RestoreTaskID.CALLLOG.equals(taskID) ? new CallLogTask(context, taskID)
                        : TaskID.RetrievalTaskID.SMS.equals(taskID)
                                || TaskID.BackupTaskID.SMS.equals(taskID)
                                || TaskID.RestoreTaskID.SMS.equals(taskID)
                                        ? new SmsTask(context, taskID)
                                        : TaskID.RetrievalTaskID.CONTACT.equals(taskID)
                                                || TaskID.BackupTaskID.CONTACT.equals(taskID)
                                                || TaskID.RestoreTaskID.CONTACT.equals(taskID)
                                                        ? new ContactsTask(context, taskID)
                                                        : TaskID.RetrievalTaskID.PHOTO
                                                                .equals(taskID)
                                                                || TaskID.BackupTaskID.PHOTO
                                                                        .equals(taskID)
                                                                || TaskID.RestoreTaskID.PHOTO
                                                                        .equals(taskID)
                                                                                ? new AlbumTask(
                                                                                        context,
                                                                                        taskID)
                                                                                : TaskID.RetrievalTaskID.AUDIO
                                                                                        .equals(
                                                                                                taskID)
                                                                                        || TaskID.BackupTaskID.AUDIO
                                                                                                .equals(
                                                                                                        taskID)
                                                                                        || TaskID.RestoreTaskID.AUDIO
                                                                                                .equals(
                                                                                                        taskID)
                                                                                                        ? new AudioTask(
                                                                                                                context,
                                                                                                                taskID)
                                                                                                        : TaskID.RetrievalTaskID.DOC
                                                                                                                .equals(
                                                                                                                        taskID)
                                                                                                                || TaskID.BackupTaskID.DOC
                                                                                                                        .equals(
                                                                                                                                taskID)
                                                                                                                || TaskID.RestoreTaskID.DOC
                                                                                                                        .equals(
                                                                                                                                taskID)
                                                                                                                                ? new DocumentTask(
                                                                                                                                        context,
                                                                                                                                        taskID)
                                                                                                                                : TaskID.RetrievalTaskID.SETTING
                                                                                                                                        .equals(
                                                                                                                                                taskID)
                                                                                                                                        || TaskID.BackupTaskID.SETTING
                                                                                                                                                .equals(
                                                                                                                                                        taskID)
                                                                                                                                        || TaskID.RestoreTaskID.SETTING
                                                                                                                                                .equals(
                                                                                                                                                        taskID)
                                                                                                                                                        ? new SysAppTask(
                                                                                                                                                                context,
                                                                                                                                                                taskID,
                                                                                                                                                                "com.android.settings")
                                                                                                                                                        : TaskID.RetrievalTaskID.SYSTEM_UI
                                                                                                                                                                .equals(
                                                                                                                                                                        taskID)
                                                                                                                                                                || TaskID.BackupTaskID.SYSTEM_UI
                                                                                                                                                                        .equals(
                                                                                                                                                                                taskID)
                                                                                                                                                                || TaskID.RestoreTaskID.SYSTEM_UI
                                                                                                                                                                        .equals(
                                                                                                                                                                                taskID)
                                                                                                                                                                                ? new SysAppTask(
                                                                                                                                                                                        context,
                                                                                                                                                                                        taskID,
                                                                                                                                                                                        "com.android.systemui")
                                                                                                                                                                                : TaskID.RetrievalTaskID.DESK_CLOCK
                                                                                                                                                                                        .equals(
                                                                                                                                                                                                taskID)
                                                                                                                                                                                        || TaskID.BackupTaskID.DESK_CLOCK
                                                                                                                                                                                                .equals(
                                                                                                                                                                                                        taskID)
                                                                                                                                                                                        || TaskID.RestoreTaskID.DESK_CLOCK
                                                                                                                                                                                                .equals(
                                                                                                                                                                                                        taskID)
                                                                                                                                                                                                        ? new SysAppTask(
                                                                                                                                                                                                                context,
                                                                                                                                                                                                                taskID,
                                                                                                                                                                                                                "com.syteza.deskclock")
                                                                                                                                                                                                        : TaskID.RetrievalTaskID.LAUNCHER
                                                                                                                                                                                                                .equals(
                                                                                                                                                                                                                        taskID)
                                                                                                                                                                                                                || TaskID.BackupTaskID.LAUNCHER
                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                || TaskID.RestoreTaskID.LAUNCHER
                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                        ? new SysAppTask(
                                                                                                                                                                                                                                                context,
                                                                                                                                                                                                                                                taskID,
                                                                                                                                                                                                                                                "com.syteza.launcher")
                                                                                                                                                                                                                                        : TaskID.RetrievalTaskID.LAUNCHER_SDK
                                                                                                                                                                                                                                                .equals(
                                                                                                                                                                                                                                                        taskID)
                                                                                                                                                                                                                                                || TaskID.BackupTaskID.LAUNCHER_SDK
                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                || TaskID.RestoreTaskID.LAUNCHER_SDK
                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                        ? new SysAppTask(
                                                                                                                                                                                                                                                                                context,
                                                                                                                                                                                                                                                                                taskID,
                                                                                                                                                                                                                                                                                "com.syteza.launchersdk")
                                                                                                                                                                                                                                                                        : TaskID.RetrievalTaskID.APPS
                                                                                                                                                                                                                                                                                .equals(
                                                                                                                                                                                                                                                                                        taskID)
                                                                                                                                                                                                                                                                                || TaskID.BackupTaskID.APPS
                                                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                || TaskID.RestoreTaskID.APPS
                                                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                                        ? new AppsTask(
                                                                                                                                                                                                                                                                                                                context,
                                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                                        : TaskID.RetrievalTaskID.WeChat
                                                                                                                                                                                                                                                                                                                .equals(
                                                                                                                                                                                                                                                                                                                        taskID)
                                                                                                                                                                                                                                                                                                                || TaskID.BackupTaskID.WeChat
                                                                                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                                                || TaskID.RestoreTaskID.WeChat
                                                                                                                                                                                                                                                                                                                        .equals(
                                                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                                                                        ? new WeChatTask(
                                                                                                                                                                                                                                                                                                                                                context,
                                                                                                                                                                                                                                                                                                                                                taskID)
                                                                                                                                                                                                                                                                                                                                        : null;
    }

    /**
     * 取消任务
     */
    public void cancelTask() {
        // The pools are shut down first, which interrupts running tasks and discards queued ones.
        // Then every task still in the map is told to stop, including queued tasks that never
        // started, since they were recorded before submission.
        shutdownNowExecutor();

        // The map is cleared under the lock, so no end hook can interleave between stopping and
        // clearing. An end hook that runs after this point finds the map empty and takes the
        // all-done path, reporting to the listener, which cancelTask leaves in place.
        synchronized (lockObject) {
            for (Map.Entry<TaskID, BaseTask> entry : tasksMap.entrySet()) {
                BaseTask task = entry.getValue();
                // stopTask is called for every recorded task, whether it is running, queued or
                // already past its work but not yet removed.
                task.stopTask();
            }

            // 清空任务
            tasksMap.clear();
        }
    }

    /**
     * Shuts down each existing, still-live pool with shutdownNow, which interrupts its workers and
     * drops its queued tasks. The fields keep pointing at the shut pools, and the getters replace
     * them on next use. It is called both from cancelTask and from the end hook on a pool thread.
     */
    private void shutdownNowExecutor() {
        if (mDtlExecutor != null && !mDtlExecutor.isShutdown()) {
            ZLog.d(TAG, "关闭 mDtlExecutor 线程池");
            mDtlExecutor.shutdownNow();
        }

        if (mExecutor != null && !mExecutor.isShutdown()) {
            ZLog.d(TAG, "关闭 mExecutor 线程池");
            mExecutor.shutdownNow();
        }

        if (mBackupExecutor != null && !mBackupExecutor.isShutdown()) {
            ZLog.d(TAG, "关闭 mBackupExecutor 线程池");
            mBackupExecutor.shutdownNow();
        }
    }

    /**
     * Asks PackageManager for the package with no extra flags. A missing package throws
     * NameNotFoundException, which is treated as not installed, so the method returns false
     * instead of failing.
     */
    private static boolean hasInstalled(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            installed = pi != null;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return installed;
    }

    /**
     * Initialisation-on-demand holder. The instance is created when this class is first
     * initialised, which is on the first getInstance call, with no explicit locking.
     */
    private static class Holder {
        private static final JobResolveManager instance = new JobResolveManager();
    }

    /**
     * Chooses the permission filter in dispatchTasks and the thread count of a newly built
     * contact, call log and SMS pool. It has no effect on routing, which goes by task ID alone.
     */
    private enum Types {
        backup, restore
    }
}
