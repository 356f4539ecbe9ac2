/*
 * A progress reporter that ignores every call except setStage, whose stage it keeps and returns.
 * It reports no remaining tasks, returning TaskSet.NONE. It serves where a
 * DownloadProgressReporter is required but no progress should be shown.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.core.download.Task;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.download.api.TaskSet;

public class NoOpProgressReporter implements DownloadProgressReporter
{

      /**
       * Starts at NetworkStage.None, and only setStage changes it. beginOperation with a stage
       * leaves it unchanged.
       */
      NetworkStage stage = NetworkStage.None;

      public NoOpProgressReporter()
      {

      }

      public void downloadStart(String message)
      {

      }

      public void addOperations(int operations)
      {
      }

      public void beginOperation(String string)
      {

      }

      public void beginOperation(String string, NetworkStage stage)
      {

      }

      public void operationComplete()
      {

      }

      public void setTotalSteps(int totalSteps)
      {

      }

      public void updateSteps(int updateCount)
      {

      }

      public void setStage(NetworkStage stage)
      {
            this.stage = stage;
      }

      public NetworkStage getStage()
      {
            return stage;
      }

      public void taskComplete(Task... taskDoneArgs)
      {

      }

      public void taskAdded(Task... taskDoneArgs)
      {

      }

      public TaskSet getTasksRemaining()
      {
            return TaskSet.NONE;
      }

}
