/*
 * Presents a window of up to size alarms starting at the alarm held in position, filled
 * asynchronously through an AlarmLoader. Each load callback records the window's first alarm as
 * the new position, orders the list for the chosen orientation, publishes it as an unmodifiable
 * list and notifies the view listeners. The first constructor builds a single-thread executor, a
 * BackgroundAlarmLoader wrapped by a BufferedAlarmLoader, and an alarm listener that reloads from
 * the current position. Changing orientation or size, or moving the position, each issue a fresh
 * load from which the view is rebuilt.
 */
package com.callazo.green.addonsupport.alarmmanager.impl.view;

import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.addonsupport.alarmmanager.AlarmView;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.common.ListenerList;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class AlarmViewImpl implements AlarmView {

    private static final int MIN_VIEW_SIZE = 1;
    private static final int MAX_VIEW_SIZE = 1000;
    private static final int BUFFER_SIZE_MULTIPLIER = 5;

    /**
     * Number of alarms in the view, kept between MIN_VIEW_SIZE and MAX_VIEW_SIZE by setSize.
     */
    private int size = 100;
    private Orientation orientation = Orientation.NEWEST_TO_OLDEST;

    /**
     * First alarm of the last loaded window; null until a load completes or when a load comes back
     * empty, in which case the reload-on-change steps are skipped.
     */
    private Alarm position;
    private final AlarmLoader loader;
    /**
     * The published view is replaced as a whole, so a reader on any thread gets one complete list.
     */
    private final AtomicReference<List<Alarm>> alarmsInViewRef = new AtomicReference<List<Alarm>>(Collections.<Alarm>emptyList());
    private final ListenerList<AlarmViewListener> listeners = new ListenerList<AlarmViewListener>();

    public AlarmViewImpl(AlarmManager alarmManager, AlarmFilter filter) {
        // One thread runs both the loads and the alarm notifications, so they are handled one at a
        // time in submission order.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        BackgroundAlarmLoader backgroundLoader = new BackgroundAlarmLoader(alarmManager, filter, executor);
        // The buffer holds five views' worth, e.g. 500 alarms for the default size of 100.
        BufferedAlarmLoader bufferedLoader = new BufferedAlarmLoader(backgroundLoader, size*BUFFER_SIZE_MULTIPLIER);
        loader = bufferedLoader;
        // Any alarm change passed on by the buffered loader reloads the window from the current
        // position.
        backgroundLoader.registerAlarmListener(bufferedLoader.createAlarmListener(new AlarmListener() {
            public void handleAlarm(@NotNull Alarm alarm, @NotNull Reason reason) {
                if (position != null) {
                    setPosition(position);
                }
            }
        }));
    }

    /**
     * No alarm-change listener is registered on this path, so the view changes only through calls
     * on it.
     */
    public AlarmViewImpl(AlarmLoader loader) {
        this.loader = loader;
    }

    public void setOrientation(@NotNull Orientation orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            if (position != null) {
                setPosition(position);
            }
        }
    }

    @NotNull
    public Orientation getOrientation() {
        return orientation;
    }

    public void setSize(int viewSize) {
        // Clamps the requested size, e.g. 0 becomes 1 and 5000 becomes 1000.
        int normalizedSize = viewSize <= MIN_VIEW_SIZE ? MIN_VIEW_SIZE
                : viewSize >= MAX_VIEW_SIZE ? MAX_VIEW_SIZE
                : viewSize;
        if (size != normalizedSize) {
            size = normalizedSize;

            // this only applies when the loader is a BufferedAlarmLoader
            if (loader instanceof BufferedAlarmLoader) {
                ((BufferedAlarmLoader)loader).setBufferSize(size * BUFFER_SIZE_MULTIPLIER);
            }
            // Reloads so the window takes the new size from the same starting alarm.
            if (position != null) {
                setPosition(position);
            }
        }
    }

    public int getSize() {
        return size;
    }

    @NotNull
    public List<Alarm> getAlarmsInView() {
        return alarmsInViewRef.get();
    }

    private void updateAlarmsInView(List<Alarm> list) {
        if (orientation == Orientation.OLDEST_TO_NEWEST) {
            // The loader's order is kept for NEWEST_TO_OLDEST and reversed for OLDEST_TO_NEWEST;
            // only the published list changes, not the position.
            Collections.reverse(list);
        }
        List<Alarm> alarmList = Collections.unmodifiableList(list);
        alarmsInViewRef.set(alarmList);
        fireViewChanged(alarmList);
    }

    private void fireViewChanged(List<Alarm> alarmsInView) {
        CallbackLogger callbackLogger = new CallbackLogger();
        for (AlarmViewListener listener : listeners) {
            // Each listener runs in its own try, so a throwing listener is logged and the rest are
            // still notified; the context switcher is closed after each call.
            try (ClassLoaderContextSwitcher contextSwitcher = new ClassLoaderContextSwitcher(listener)) {
                listener.viewChanged(alarmsInView);
                callbackLogger.testAndLogSlowExecution(listener);
            }
            catch (Error e) {
                callbackLogger.logFault("AlarmViewListener.viewChange failed: ", e);
            }
            catch (Exception e) {
                callbackLogger.logFault("AlarmViewListener.viewChange failed: ", e);
            }
        }
    }

    public void setPosition(@NotNull Date date) {
        loader.getAlarmsNewerThan(date, size, new AlarmLoader.Callback() {
            public void handleResults(@NotNull List<Alarm> alarms) {
                // A short result means the position is too close to the end to fill the view, so
                // the newest size alarms are loaded instead, e.g. size 100 with only 40 newer
                // gives the newest 100.
                if (alarms.size() < size) {
                    setPositionToNewest();
                } else {
                    position = alarms.isEmpty() ? null : alarms.get(0);
                    updateAlarmsInView(alarms);
                }
            }
        });
    }

    public void setPosition(@NotNull Alarm alarm) {
        loader.getAlarmsNewerThan(alarm, size, new AlarmLoader.Callback() {
            public void handleResults(@NotNull List<Alarm> alarms) {
                if (alarms.size() < size) {
                    setPositionToNewest();
                } else {
                    position = alarms.isEmpty() ? null : alarms.get(0);
                    updateAlarmsInView(alarms);
                }
            }
        });
    }

    public void setPositionToOldest() {
        loader.getOldestAlarms(size, new AlarmLoader.Callback() {
            public void handleResults(@NotNull List<Alarm> alarms) {
                position = alarms.isEmpty() ? null : alarms.get(0);
                updateAlarmsInView(alarms);
            }
        });
    }

    public void setPositionToNewest() {
        loader.getNewestAlarms(size, new AlarmLoader.Callback() {
            public void handleResults(@NotNull List<Alarm> alarms) {
                position = alarms.isEmpty() ? null : alarms.get(0);
                updateAlarmsInView(alarms);
            }
        });
    }

    public void adjustPositionOlder(int numberOfAlarms) {
        if (numberOfAlarms < 0) {
            adjustPositionNewer(-numberOfAlarms);
        } else if (numberOfAlarms > 0) {
            // Asks for one extra alarm because the loaded range includes the current position;
            // with 3, four alarms come back, the first becomes the position, and the window is
            // reloaded from it.
            loader.getAlarmsOlderThan(position, numberOfAlarms + 1, new AlarmLoader.Callback() {
                public void handleResults(@NotNull List<Alarm> alarms) {
                    position = alarms.isEmpty() ? null : alarms.get(0);
                    setPosition(position);
                }
            });
        }
    }

    public void adjustPositionNewer(int numberOfAlarms) {
        if (numberOfAlarms < 0) {
            adjustPositionOlder(-numberOfAlarms);
        } else if (numberOfAlarms > 0) {
            loader.getAlarmsNewerThan(position, numberOfAlarms + 1, new AlarmLoader.Callback() {
                public void handleResults(@NotNull List<Alarm> alarms) {
                    // Newer results run from the position forward, so the last element is
                    // numberOfAlarms past it, e.g. 3 asks for four and takes the fourth.
                    position = alarms.isEmpty() ? null : alarms.get(alarms.size()-1);
                    setPosition(position);
                }
            });
        }
    }

    public void addListener(@NotNull AlarmViewListener listener) {
        // Adding a listener that is already present has no effect.
        listeners.addIfNew(listener);
    }

    public void removeListener(@NotNull AlarmViewListener listener) {
        listeners.remove(listener);
    }
}
