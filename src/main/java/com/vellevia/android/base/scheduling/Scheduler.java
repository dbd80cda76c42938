/*
 * Runs background work on one shared, lazily created scheduled thread pool. Every static method
 * reaches the pool through TIMER(), which rebuilds it whenever it is missing or shut down. APICall
 * objects are queued with schedule(APICall, int), which first cancels that object's pending run,
 * stamps the schedule time and keeps the returned future on the task. APICall.run wraps the
 * subclass's _run, names the worker thread while it works and passes a BusinessException to a
 * handler that may log out or show a dialog. Pool sizes can be retuned from battery and
 * connectivity readings, and shutdown() stops queued and running work.
 */
package com.vellevia.android.base.scheduling;

import android.content.Context;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.InterruptDueToFutureCallException;
import com.vellevia.android.tasks.LogoutTask;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Scheduler {

	private static final String VELLEVIA_FREE = "Vellevia - Free";
	
	/**
	 * Creation and replacement happen under the class lock in TIMER() and shutdown(); volatile
	 * makes the latest instance visible across threads.
	 */
	private static volatile ScheduledThreadPoolExecutor _TIMER;
	
	/**
	 * Returns the live pool, or creates one with 2 core threads and a maximum of 4 when none
	 * exists or the last one was shut down. Because of this, scheduling after shutdown() gets a
	 * fresh pool instead of a RejectedExecutionException.
	 */
	private static ScheduledThreadPoolExecutor TIMER() {
		synchronized(Scheduler.class) {
			if ( _TIMER == null || _TIMER.isShutdown() || _TIMER.isTerminated() || _TIMER.isTerminating() ) {
				_TIMER = new ScheduledThreadPoolExecutor( 2 );
				_TIMER.setMaximumPoolSize( 4 );
			}
			
			return _TIMER;
		}
	}
	
	/**
	 * Online and in the foreground, the maximum is capped at connectivityScale: at most 3 when the
	 * battery is above 0.2 and up to 0.4, otherwise at most 4. Offline or minimized, the sizes
	 * stay at 2 and 4. Example: battery 0.5, connected, scale 3 gives core 2 and maximum 3. Before
	 * the pool exists, the method changes nothing.
	 */
	public static void onBatteryLevelAndConnectivityChange( float batterLevel, boolean isConnected, int connectivityScale, boolean isMinimized ) {
		try {
			synchronized(Scheduler.class) {
				
				if ( _TIMER == null ) {
					// no executor to resize
				} 
				else {
					if ( !isConnected || isMinimized )  {
						_TIMER.setCorePoolSize( 2 );
						_TIMER.setMaximumPoolSize( 4 );
					}
					else {
						if ( batterLevel > 0.8f ) {
							_TIMER.setCorePoolSize( 2 );
							_TIMER.setMaximumPoolSize( Math.min( connectivityScale, 4 ) );
						}
						else if ( batterLevel > 0.6f ) {
							_TIMER.setCorePoolSize( 2 );
							_TIMER.setMaximumPoolSize( Math.min( connectivityScale, 4 ) );
						}
						else if ( batterLevel > 0.4f ) {
							_TIMER.setCorePoolSize( 2 );
							_TIMER.setMaximumPoolSize( Math.min( connectivityScale, 4 ) );
						}
						else if ( batterLevel > 0.2f ) {
							_TIMER.setCorePoolSize( 2 );
							_TIMER.setMaximumPoolSize( Math.min( connectivityScale, 3 ) );
						}
						else {
							_TIMER.setCorePoolSize( 2 );
							_TIMER.setMaximumPoolSize( Math.min( connectivityScale, 4 ) );
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			// A connectivityScale below 2 would set the maximum under the core size of 2, which
			// ThreadPoolExecutor rejects with IllegalArgumentException; that exception ends up
			// here and is logged and reported.
			if ( Logger.LOG ) Logger.report( Scheduler.class, "onBatteryLevelAndConnectivityChange", e );
			BugHandler.sendException( e );
		}
	}
	
	/**
	 * Cancels queued runs, interrupts running ones, then drops the reference so the next TIMER()
	 * call builds a new pool.
	 */
	public static void shutdown() {
		synchronized(Scheduler.class) {
			TIMER().shutdownNow();
			_TIMER = null;
		}
	}
	
	/**
	 * Cancelling with false lets a run already in progress finish, and purge then drops cancelled
	 * entries from the queue.
	 */
	public static void remove( final APICall task ) {
		// The executor wraps the task, so a pending run is cancelled through its future.
		final ScheduledFuture<?> pending = task.scheduledFuture;
		if ( pending != null ) {
			pending.cancel( false );
		}
		TIMER().remove( task );
		TIMER().purge();
	}
	
	/**
	 * Keeps at most one pending run per APICall: an earlier run is cancelled first. The schedule
	 * time is stamped before the new future exists, so an older run that checks
	 * checkIfAnotherFutureCallHasBeenScheduled sees it. The class lock serializes concurrent calls
	 * for the same task.
	 */
	public static ScheduledFuture schedule( final APICall task, final int delay ) {
		
		synchronized ( Scheduler.class ) {
			remove( task );
			
			task.scheduledOn( System.currentTimeMillis() );
			
			task.scheduledFuture = TIMER().schedule( task, delay, TimeUnit.MILLISECONDS );
			return task.scheduledFuture;
		}
	}
	
	/**
	 * One-shot run after delay milliseconds, with cancelled entries purged first.
	 */
	public static ScheduledFuture schedule( final Object owner, final Runnable task, final int delay ) {
		TIMER().purge();
		return TIMER().schedule( task, delay, TimeUnit.MILLISECONDS );
	}
	
	/**
	 * Repeats every period milliseconds after the first delay until the future is cancelled or a
	 * run throws.
	 */
	public static ScheduledFuture schedule( final Object owner, final Runnable task, final int delay, final int period ) {
		TIMER().purge();
		return TIMER().scheduleAtFixedRate( task, delay, period, TimeUnit.MILLISECONDS );
	}
	
	/**
	 * Base for delayed work: subclasses put their work in _run and may override getActivity so
	 * errors reach the screen.
	 */
	public static abstract class APICall implements Runnable {
	    
	    /**
	     * Wall-clock milliseconds of the latest schedule call, 0 until the first; run start times
	     * are compared against it.
	     */
	    protected final AtomicLong scheduleTimestamp = new AtomicLong( 0 );
	    
	    private volatile ScheduledFuture<?> scheduledFuture;
	    
	    public void scheduledOn( final long scheduleTimestamp ) {
	        this.scheduleTimestamp.set( scheduleTimestamp );
	    }
	    
	    /**
	     * Null by default, which makes handleBusinessException skip dialogs; subclasses bound to a
	     * screen return it.
	     */
	    protected BetterActivity getActivity() {
	        return null;
	    }
	    
	    protected void showNoInternetMessageAndCancel() {
	        Dialogs.simpleNoInternet( getActivity() );
	    }
	    
	    /**
	     * Throws when the given start is earlier than the latest schedule stamp, meaning the task
	     * was scheduled again after that start. Example: start 1000, rescheduled at 1500: 1000 <
	     * 1500 throws, and run only logs it. Subclasses may call it again inside _run with their
	     * own start time.
	     */
	    protected void checkIfAnotherFutureCallHasBeenScheduled( final long start ) throws InterruptDueToFutureCallException {
	        if ( start < scheduleTimestamp.get() ) {
                throw new InterruptDueToFutureCallException();
            }
	    }
	    
	    protected abstract void _run() throws BusinessException;
	    
        @Override
        public final void run() {
            try {
                
                final long start = System.currentTimeMillis();
                
                checkIfAnotherFutureCallHasBeenScheduled( start );
                
                // Pool threads are reused across tasks, so finally restores the idle name after
                // the class-specific one.
                Thread.currentThread().setName( String.format( "Vellevia - %s", getClass().getName() ) );
                
                _run();
                
            }
            catch ( final InterruptDueToFutureCallException e ) {
                if ( Logger.LOG ) Logger.report( getClass(), "run", e );
            }
            catch ( final BusinessException e ) {
                handleBusinessException( e );
            }
            finally {
                Thread.currentThread().setName( VELLEVIA_FREE );
            }
        }
        
        /**
         * Code "3" forces a logout: through a LogoutTask tied to this call's activity when one
         * exists, otherwise without an activity. Other codes show an error dialog only when an
         * activity exists. getErrorCode returns the Integer code when one is set, so only String
         * codes can match "3".
         */
        protected void handleBusinessException( final BusinessException e ) {
            
            if ( Logger.LOG ) Logger.Log( getClass(), "handleBusinessException", "ErrorCode: ", e.getErrorCode(), " Message:", e.getMessage() );
            
            if ( getActivity() != null ) {
                if ( e.getErrorCode().equals( "3" ) ) {
                    
                    new LogoutTask() {
                        @Override
                        protected BetterActivity getActivity() {
                            return APICall.this.getActivity();
                        }
                        
                    }.executeIt( new Void[0] );
                }
                else {
                    Dialogs.simpleErrorDialog( getActivity(), e.getDescription( getActivity() ) );
                }
            }
            else if ( e.getErrorCode().equals( "3" ) ) {
                LogoutTask.logoutWithoutActivity();
            }
            
        }
		
		protected Context getContext() {
			return VelleviaApplication.get();
		}
        
        
        /**
         * User id and access token are read through the application-wide context, so these work
         * without an activity.
         */
        protected String getUid() {
			return VelleviaSharedPreferences.getUId( getContext() );
		}

		protected String getAccessToken() {
			return VelleviaSharedPreferences.getAccessToken( getContext() );
		}
	}
}
