/*
 * Runs DFU tasks in a bound service and relays each task's progress to listeners keyed by device
 * address. startTask wraps a task in a DFUNode, registers the node as the task's event listener,
 * starts the task on the shared AsyncTask pool and records the node in a static address map. The
 * other public methods look the address up in that map, so they act only while a task for it is
 * live. DFUNode fans events out to its listeners, tracks Status and removes itself from the map on
 * completion.
 */
package com.amazon.device.bluetoothdfulib.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;
import com.amazon.device.bluetoothdfulib.tasks.DfuTask;
import com.amazon.device.bluetoothdfulib.tasks.DfuUpdateTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskRunnerService extends Service {
    /**
     * Static, so every service instance shares it; it holds one node per address.
     */
    private static HashMap<String, DFUNode> sCurrentTasks = new HashMap<>();
    private final IBinder mBinder = new DFUBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void startTask(String address, DfuTask task) {
        DFUNode dfuNode = new DFUNode(address);
        // The node is attached before execution starts, so no task event can arrive without it.
        task.setUiThreadEventListener(dfuNode);
        dfuNode.setTask(task);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // TODO: Possible collisions?
        sCurrentTasks.put(address, dfuNode);
    }

    /**
     * A listener can be added only after startTask for that address and gets only later events;
     * unknown addresses are ignored.
     */
    public void addListener(String macAddr, ProgressLogger.EventListener listener) {
        DFUNode dfuNode = sCurrentTasks.get(macAddr);

        if (dfuNode != null) {
            dfuNode.addListener(listener);
        }
    }

    public void removeListener(String macAddr, ProgressLogger.EventListener listener) {
        DFUNode dfuNode = sCurrentTasks.get(macAddr);

        if (dfuNode != null) {
            dfuNode.removeListener(listener);
        }
    }

    public void cancelTask(String macAddr) {
        DFUNode dfuNode = sCurrentTasks.get(macAddr);

        if (dfuNode != null) {
            // cancel(true) also interrupts the task's thread if the task is running.
            dfuNode.getTask().cancel(true);
        }
    }

    public void setAllowFlash(String macAddr, boolean allowFlash) {
        DFUNode dfuNode = sCurrentTasks.get(macAddr);

        if (dfuNode != null) {
            // The task for this address must be a DfuUpdateTask, or the cast throws
            // ClassCastException.
            DfuUpdateTask task = (DfuUpdateTask) dfuNode.getTask();
            if (task != null) {
                task.setAllowFlash(allowFlash);
            }
        }
    }

    /**
     * Returns null for an unknown address, and also after completion, because the finished node
     * removes itself from the map.
     */
    public Status getStatus(String macAddr) {
        Status status = null;
        DFUNode dfuNode = sCurrentTasks.get(macAddr);

        if (dfuNode != null) {
            status = dfuNode.getStatus();
        }

        return status;
    }

    /**
     * Lets local clients reach this service object directly once bound.
     */
    public class DFUBinder extends Binder {
        public TaskRunnerService getService() {
            return TaskRunnerService.this;
        }
    }

    /**
     * Sits between one task and any number of listeners; status reads PENDING until the first
     * event.
     */
    private class DFUNode implements ProgressLogger.EventListener {
        String address;
        DfuTask updateTask;
        /**
         * Created on the first addListener. CopyOnWriteArrayList iterates over a snapshot, so
         * listeners may add or remove themselves while being called.
         */
        CopyOnWriteArrayList<ProgressLogger.EventListener> listeners;

        Status status = Status.PENDING;

        public DFUNode(String address) {
            this.address = address;
        }

        public void setTask(DfuTask task) {
            updateTask = task;
        }

        public DfuTask getTask() {
            return updateTask;
        }

        public Status getStatus() {
            return status;
        }

        public void addListener(ProgressLogger.EventListener listener) {
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<>();
            }

            listeners.add(listener);
        }

        public void removeListener(ProgressLogger.EventListener listener) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onEvent(ProgressLogger.Event evt) {
            // Every event sets RUNNING, so the first event moves the status out of PENDING.
            status = Status.RUNNING;

            if (listeners != null) {
                synchronized (listeners) {
                    Iterator<ProgressLogger.EventListener> listenerIterator = listeners.iterator();
                    while (listenerIterator.hasNext()) {
                        ProgressLogger.EventListener l = listenerIterator.next();
                        l.onEvent(evt);
                    }
                }
            }
        }

        @Override
        public void onCompletion(ProgressLogger.UpdateResult res, String description) {
            status = Status.FINISHED;

            if (listeners != null) {
                for (ProgressLogger.EventListener listener : listeners) {
                    listener.onCompletion(res, description);
                }
            }

            // Drops the listeners and removes this node from sCurrentTasks, so later calls for
            // this address find nothing, unless a newer task has taken the address.
            clear();
        }

        private void clear() {
            listeners = null;
            updateTask = null;

            DFUNode removed = sCurrentTasks.get(address);
            if (removed == this) sCurrentTasks.remove(address);
        }
    }

    public enum Status {
        PENDING, // The task hasn't called onEvent() yet
        RUNNING, // The task has called onEvent()
        FINISHED // The task has called onCompletion()
    }
}
