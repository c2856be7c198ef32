package ri.core.pangolin.editor;

/**This thread auto-rolls a RollableDigit. It waits for a certain number of 
 * milliseconds (250ms. by default) after being switched on to 
 * decide whether to roll the roller or to treat this as an ordinary 
 * "user clicks a key" event. 
 */
public class AutoRoll extends Thread {
   /**
    * Ms a press must be held before it counts as a hold and rolling starts; shorter presses roll
    * nothing here.
    */
   private long _initialWait = 250; 
   private double _maxIncrWait = 100.0;
   private double _minIncrWait = 25.0;
   private double _acceleration = 0.95;
   private RollableDigit _parent;
   
   private volatile boolean _keepGoing = true;
   private volatile boolean _on = false;
   private volatile boolean _nowRolling = false;
   private volatile long _timeToRoll;
   /**
    * Starts at the slowest rate and shrinks by _acceleration after each roll, floored at
    * _minIncrWait: 100, 95, 90.25, ... reaching 25 after 28 rolls.
    */
   private volatile double _incrWait = _maxIncrWait;
   
   public AutoRoll(RollableDigit parent) {
      _parent = parent;
      //Make sure this thread dies when the application does
      this.setDaemon(true);
   }
   
   //=============================================================================
   // Private methods
   //=============================================================================

   private void delay(double millis) {
      try { 
         // Fractional delays are truncated, e.g. 90.25 sleeps 90 ms.
         Thread.sleep((long)millis);
      } catch (Exception e) {}
   }
   
   //=============================================================================
   // Overriding methods
   //=============================================================================

   public void run() {
      //start accelerating once the initial wait after the user hits the arrow key has passed
      do {
         // While off the loop still wakes every _incrWait ms; only stopIt ends it.
         if (_on) {
            // Once _timeToRoll has passed, the first roll comes one further delay later.
            if (_nowRolling) {
               _parent.rollDigit();
               //Do rolling and accelerate
               _incrWait *= _acceleration;
               if (_incrWait < _minIncrWait) _incrWait = _minIncrWait;
            } 
            else {
               //Decide whether to roll or single click?
               if (System.currentTimeMillis() >= _timeToRoll)
                  _nowRolling = true;
            }
         }
         delay(_incrWait);
      } while (_keepGoing);
   }
   
   
   //=============================================================================
   // Public methods
   //=============================================================================

   public void setAccelRate(double rate) {_acceleration = rate;}
   
   /**Set the delay value in milliseconds for the very fastest 
    * the roller can roll. */
   public void setFastestRollDelay(int delay) {
      _minIncrWait = delay;
   }
   /**Set the delay value in milliseconds for the very first time the roller will
    * roll N times after you hit the Up/Down button.*/
   public void setInitialRollDelay(int delay) {
      // Takes effect at the next setOn or setOff, the only places _incrWait is reset.
      _maxIncrWait = delay;
   }
   
   /**Set the time value, in ms, that AutoRoller should wait before start auto-
    * numbering when mouse-press-and-hold happens. This value is used to determine
    * whether the arrow press be considered a click or a drag (click-and-hold).*/
   public void setInitialWait(int wait) {
      _initialWait = wait;
   }
   
   public void setOff() {
      _on = false;
      _nowRolling = false;
      _incrWait = _maxIncrWait;
   }
   public void setOn() {
      //Allow time before deciding to roll
      _timeToRoll = System.currentTimeMillis() + _initialWait;
      // Each press restarts at the slowest rate with a fresh initial wait.
      _incrWait = _maxIncrWait;
      _nowRolling = false;
      _on = true;
   }
   
   /**Shut down the thread safely. The thread has no state or data that needs to 
    * be disposed so we can kill it immediately. */
   public void stopIt() {
      // The loop ends only after its current sleep, up to one _incrWait later.
      _keepGoing = false;
   }
}
