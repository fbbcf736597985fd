/*
 * Runs the task and, when timeout is positive, starts a watcher thread that waits up to that many
 * milliseconds for the result; if that wait throws for any reason, the watcher cancels the task
 * with interruption and calls handler.abort(null).
 */
package de.velbetia.wiso.utils;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

public abstract class TimeoutAsyncTask extends AsyncTask<Void, Void, Void>
{

  private Thread thread;

  public void execute(final long timeout, final AsyncHandler handler)
  {
    execute();

    if (timeout > 0)
    {
      thread = new Thread()
      {
        @Override
        public void run()
        {
          try
          {
            get(timeout, TimeUnit.MILLISECONDS);
          }
          catch (Exception e)
          {
            cancel(true);
            if (handler != null)
              handler.abort(null);
          }
        }
      };

      thread.setPriority(2);
      thread.start();
    }
  }
  
  @Override
  protected void onCancelled()
  {
    // Interrupting the watcher ends its wait early, so its catch runs too and calls
    // handler.abort(null).
    super.onCancelled();
    if (thread != null)
      thread.interrupt();
  }
}
