/*
 * Holds push notifications back while delivery is blocked and replays them later. After
 * blockNotificationsDelivery, addPendingPushNotification queues each notification and returns
 * true. Once firePendingPushNotifications clears the flag, a scheduled task drains the queue in
 * arrival order through C2DMMessageReceiver.createActualNotification.
 * resetPendingPushNotifications drops the queue instead. The queue is guarded by the instance
 * lock, while the sound mute flag is separate and does not depend on blocking.
 */
package com.vellevia.android.base.pushnotifications;

import com.vellevia.android.base.C2DMMessageReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushNotificationsManager {
	private static final PushNotificationsManager manager=new PushNotificationsManager();
	
	/**
	 * Volatile so that isBlockNotificationsDelivery and the unlocked blockNotificationsDelivery
	 * setter see the latest value from any thread.
	 */
	private volatile boolean blockNotificationsDelivery=false;
	private final AtomicBoolean muteNotifcationSound=new AtomicBoolean(false);
	private final ArrayList<PushNotification> pendingNotifications=new ArrayList<PushNotification>();	
	
	
	private PushNotificationsManager() {
		//singleton
	}
	
	public static PushNotificationsManager get(){
		return manager;
	}
	
	public void shutdown(){
		blockNotificationsDelivery=false;
		pendingNotifications.clear();
	}
	
	public PushNotification peekPendingPushNotification(){
		synchronized (this) {
			if(pendingNotifications.isEmpty()){
				if(Logger.LOG)Logger.Log(getClass(), "peekPendingPushNotification returns null");
				return null;
			}
			else{
				if(Logger.LOG)Logger.Log(getClass(), "peekPendingPushNotification returns something!!");
				// Removes the head, so each call hands out one notification once, oldest first.
				return pendingNotifications.remove(0);
			}
		}
	}
	
	/**
	 * returns true if the push notification is added to pendings
	 * @param pushNotification
	 * @return true if the notification was added, false otherwise
	 */
	public boolean addPendingPushNotification(PushNotification pushNotification){
		synchronized (this) {
			if(blockNotificationsDelivery){
				if(Logger.LOG)Logger.Log(getClass(), "addPendingPushNotification: ",pushNotification.getPayload());
				pendingNotifications.add(pushNotification);
			}
			// False means nothing was queued and the caller must show the notification itself.
			return blockNotificationsDelivery;
		}
	}
	
	public void blockNotificationsDelivery(){
		if(Logger.LOG)Logger.Log(getClass(),"blockNotificationsDelivery");
		blockNotificationsDelivery=true;
	}
	
	public void resetPendingPushNotifications(){
		synchronized (this) {
			pendingNotifications.clear();
			blockNotificationsDelivery=false;
		}
	}
	public void firePendingPushNotifications(){
		synchronized (this) {
			if(Logger.LOG)Logger.Log(getClass(),"firePendingPushNotifications");
			// Cleared before scheduling so that notifications arriving from now on are shown
			// directly instead of being queued.
			blockNotificationsDelivery=false;
			// An empty queue means no task is scheduled.
			if(pendingNotifications.isEmpty()) return;
		}		
		Scheduler.schedule(this,new Runnable() {
			@Override
			public void run() {
				// The lock is held for the whole drain, and peekPendingPushNotification takes the
				// same lock again, which Java's reentrant monitors allow; additions from other
				// threads wait until the queue is empty.
				synchronized (PushNotificationsManager.this) {
					PushNotification nextPush;
					while(true){
						nextPush=peekPendingPushNotification();
						if(nextPush==null) break;
						C2DMMessageReceiver.createActualNotification(VelleviaApplication.get(), nextPush);				
					}		
				}
			}
		}, 50);
	}
	
	public boolean isBlockNotificationsDelivery() {
		return blockNotificationsDelivery;
	}
	
	public boolean isNotificationSoundMuted(){
		return muteNotifcationSound.get();
	}
	
	public void muteNotifcationSound(){
		muteNotifcationSound.set(true);
	}
	
	public void unmuteNotifcationSound(){
		muteNotifcationSound.set(false);
	}	
}
