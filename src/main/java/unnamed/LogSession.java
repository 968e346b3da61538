/*
 * Ties a name to a platform log session id: on API 31 and later each instance owns a
 * PlatformSession whose id starts as LOG_SESSION_ID_NONE and can be replaced once through
 * setLogSessionId. The outer accessors are synchronized on the instance and reach the id only
 * through that holder.
 */
package unnamed;

import android.media.metrics.LogSessionId;
import android.os.Build;
import androidx.media3.common.util.Assertions;

import java.util.Objects;

public final class LogSession {
   /**
    * Every user of this shared instance shares its holder, so on API 31 and later only one of them
    * can assign an id.
    */
   public static final LogSession EMPTY = new LogSession("");
   /**
    * A fresh object per instance; the shown code never synchronizes on it and only folds it into
    * equals and hashCode.
    */
   public final Object lock;
   public final LogSession.PlatformSession sessionHolder;
   public final String name;

   public LogSession(String name) {
      this.name = name;
      LogSession.PlatformSession platformSession;
      // LogSessionId exists only from API 31. Below that, sessionHolder stays null and both
      // accessors hand that null to Assertions.checkNotNull.
      if (Build.VERSION.SDK_INT >= 31) {
         platformSession = new LogSession.PlatformSession();
      } else {
         platformSession = null;
      }

      this.sessionHolder = platformSession;
      this.lock = new Object();
   }

   public synchronized LogSessionId getLogSessionId() {
      return ((LogSession.PlatformSession) Assertions.checkNotNull(this.sessionHolder)).logSessionId;
   }

   public synchronized void setLogSessionId(LogSessionId logSessionId) {
      ((LogSession.PlatformSession) Assertions.checkNotNull(this.sessionHolder)).setLogSessionId(logSessionId);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LogSession)) {
         return false;
      } else {
         LogSession session = (LogSession)other;
         // Each instance has its own lock object, so two distinct instances never compare equal.
         return Objects.equals(this.name, session.name) && Objects.equals(this.sessionHolder, session.sessionHolder) && Objects.equals(this.lock, session.lock);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.name, this.sessionHolder, this.lock);
   }

   public static final class PlatformSession {
      public LogSessionId logSessionId;

      public PlatformSession() {
         this.logSessionId = LogSessionId.LOG_SESSION_ID_NONE;
      }

      public void setLogSessionId(LogSessionId logSessionId) {
         boolean unset = false;
         // unset is true only while no id has been assigned. A second assignment reaches
         // Assertions.checkState with false.
         if (this.logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE)) {
            unset = true;
         }

         // Assigning LOG_SESSION_ID_NONE keeps the holder unset, so only a real id blocks later
         // calls.
         Assertions.checkState(unset);
         this.logSessionId = logSessionId;
      }
   }
}
