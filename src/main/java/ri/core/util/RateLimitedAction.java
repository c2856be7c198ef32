/*
 * Throttles actions so at most one runs per window of the given milliseconds, and defers the
 * newest refused action to a background timer. doAction runs an action right away when the window
 * has passed and no other action is running. Otherwise it stores the action as the pending one.
 * The timer ticks once per window and passes that pending action back through doAction.
 */
package ri.core.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RateLimitedAction
{
  private int _msecMaxRate = 0;
  /**
   * Daemon timer thread, so it does not keep the JVM running.
   */
  private Timer _timer = new Timer("Rate Limited Action", true);
  private volatile long _nextEventTime = 0;
  private AtomicBoolean _actionExecuting = new AtomicBoolean(false);
  /**
   * Holds only the newest deferred action; each refusal overwrites the older one.
   */
  private volatile ActionListener _lastPendingAction = null;


  public RateLimitedAction(int msecMaxRate)
  {
    _msecMaxRate = msecMaxRate;
    // First tick comes after one window, then repeats every window.
    _timer.schedule(
      new TimerTask()
      {
        public void run()
        {
          lastTimerAction();
        }
      },
      msecMaxRate,
      msecMaxRate
    );
  }


  public void close()
  {
    if (_timer != null)
    {
      _timer.cancel();
      _timer = null;
    }
  }


  private void lastTimerAction()
  {
    ActionListener pending = _lastPendingAction;
    if (pending != null)
    {
      doAction(pending);
    }
  }


  public void doAction(ActionListener action)
  {
    long timeNow = System.nanoTime();
    // A zero value means nothing has run yet, so the first call always qualifies.
    boolean isTimeToExecute = ((_nextEventTime == 0) || (timeNow > _nextEventTime));
    boolean noActionInPlay = true;
    if (isTimeToExecute)
    {
      // The compare-and-set lets only one thread run an action at a time; a losing thread's action
      // becomes pending instead.
      noActionInPlay = _actionExecuting.compareAndSet(false, true);
    }
    if (isTimeToExecute && noActionInPlay)
    {
      try
      {
        // Cleared before running, so an action deferred during this run survives until the next
        // tick.
        _lastPendingAction = null;
        action.actionPerformed(null);
        // The window starts when the action ends; for example, 10 ms gives 10,000,000 ns. If the
        // action throws, this line is skipped, and the next call may run at once.
        _nextEventTime = System.nanoTime() + (_msecMaxRate * 1000000L);
      }
      finally
      {
        _actionExecuting.compareAndSet(true, false);
      }
    }
    else
    {
      _lastPendingAction = action;
    }
  }


  public static void main(String[] args)
  {
    RateLimitedAction r = new RateLimitedAction(10);


    for (int i=0; i< 100; ++i)
    {
      class Todo implements ActionListener
      {
        int theId;
        public Todo(int id) { theId = id; }

        public void actionPerformed(ActionEvent e)
        {
          System.out.println("Doing #" + theId);
          try { Thread.sleep(1); } catch (Exception e1) {};
        }
      }

      r.doAction(new Todo(i));
      try { Thread.sleep(1); } catch (Exception e1) {};

    }

    System.out.println("All Done");
    // Keeps main alive because the timer thread is a daemon.
    try { Thread.sleep(10000); } catch (Exception e1) {};
  }

}
