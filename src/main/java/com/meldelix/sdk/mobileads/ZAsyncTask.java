/*
 * Runs doInBackground on the thread of a caller-supplied Handler through a FutureTask, then
 * delivers the result on a callback Handler, which defaults to the main looper. execute may be
 * called only once: it runs onPreExecute on the calling thread, stores the handler and params,
 * then posts the task. A result can be published from two places, the worker's call() and
 * FutureTask.done(), and an atomic flag lets only the first one through. Delivery picks
 * onCancelled or onPostExecute and then marks the task FINISHED.
 */
package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ZAsyncTask<Params, Progress, Result> {

  private static final String LOG_TAG = ZAsyncTask.class.getSimpleName();

  private static final Handler DEFAULT_CALLBACK_HANDLER = new Handler(Looper.getMainLooper());

  private Handler _callbackHandler;
  /**
   * Whichever of call() or done() publishes first sets this, so the callbacks are posted at most
   * once.
   */
  private final AtomicBoolean _wasPublished = new AtomicBoolean(false);
  /**
   * Moves from PENDING to RUNNING in execute and from RUNNING to FINISHED on the callback handler
   * after delivery.
   */
  private Status _status = Status.PENDING;

  private final WorkerRunnable<Params, Result> _workerRunnable = new WorkerRunnable<Params, Result>() {
    public Result call() throws Exception {
      Result result = doInBackground(_params);
      // Publishing here sends the result as soon as the work returns; done() then finds the flag
      // set and posts nothing.
      publishResult(result);
      return result;
    }
  };

  private final FutureTask<Result> _futureTask = new FutureTask<Result>(_workerRunnable) {
    @SuppressWarnings("unchecked")
    @Override
    protected void done() {
      try {
        // done() runs after completion, so get() does not block; a cancel raises
        // CancellationException, which publishes null so onCancelled still runs.
        Result result = get();
        publishResult(result);

      } catch (InterruptedException e) {
        if (AdLog.isEnabled()) {
          AdLog.w(LOG_TAG, e.getMessage());
        }
      } catch (ExecutionException e) {
        // Exceptions from doInBackground arrive wrapped, and their cause is rethrown unchecked on
        // the worker thread.
        throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
      } catch (CancellationException e) {
        publishResult(null);
      } catch (Throwable t) {
        throw new RuntimeException("An error occured while executing doInBackground()", t);
      }
    }
  };

  @SuppressWarnings({ "unchecked", "serial" })
  private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
    Params[] _params;
  }

  public enum Status {
    FINISHED, PENDING, RUNNING
  }

  /**
   * Publishes the result of {@link ZAsyncTask#doInBackground} on the callback handler,
   * at most once per task.
   */
  @SuppressWarnings("unchecked")
  private void publishResult(final Result result)
  {
    if (!_wasPublished.getAndSet(true))
    {
      _callbackHandler.post(new Runnable() {
        public void run()
        {
          // Checked at delivery time, so a cancel that lands after publishing but before this runs
          // still goes to onCancelled, with the real result.
          if (isCancelled())
          {
            onCancelled(result);
          }
          else
          {
            onPostExecute(result);
          }
          _status = Status.FINISHED;
        }
      });
    }
  }

  public final boolean cancel(boolean mayInterruptIfRunning) {
    return _futureTask.cancel(mayInterruptIfRunning);
  }

  protected abstract Result doInBackground(Params... params);

  @SuppressWarnings("unchecked")
  public final ZAsyncTask<Params, Progress, Result> execute(Handler workerHandler, Handler callbackHandler,
    Params... params)
  {
    synchronized (this)
    {
      // The check and the set happen under one lock, so two concurrent execute calls cannot both
      // leave PENDING.
      if (_status != Status.PENDING)
      {
	throw new IllegalStateException("Cannot execute task twice.");
      }
      _status = Status.RUNNING;
    }

    onPreExecute();

    // Set before the task is posted, because publishResult and publishProgress read it from the
    // worker thread.
    _callbackHandler = callbackHandler;
    _workerRunnable._params = params;

    workerHandler.post(_futureTask);

    return this;
  }

  public final ZAsyncTask<Params, Progress, Result> execute(Handler workerHandler, Params... params) {
    return execute(workerHandler, DEFAULT_CALLBACK_HANDLER, params);
  }

  public final Result get() throws InterruptedException, ExecutionException {
    return _futureTask.get();
  }

  public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
    TimeoutException
  {
    return _futureTask.get(timeout, unit);
  }

  public final Status getStatus() {
    return _status;
  }

  public final boolean isCancelled() {
    return _futureTask.isCancelled();
  }

  protected void onCancelled() {
  }

  protected void onCancelled(Result result) {
    onCancelled();
  }

  protected void onPostExecute(Result result) {
  }

  protected void onPreExecute() {
  }

  protected void onProgressUpdate(Progress... progress) {
  }

  protected final void publishProgress(final Progress... progress) {
    // Needs _callbackHandler, so calls are valid only once execute has run.
    _callbackHandler.post(new Runnable() {
      @Override
      public void run() {
	onProgressUpdate(progress);
      }
    });
  }
}
