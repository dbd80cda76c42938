/*
 * Evaluates JSON-configured, multi-step rules on a background worker thread and, once every step
 * of one rule has passed, schedules that rule's event for dispatch on the current screen. The
 * constructor and refreshConfig hand JSON to a worker whose run method parses rules and
 * suppression entries, then loops on eventQueue, passing each trigger to dispatchRules. Each
 * step's match method either passes now or schedules a timer through checkAndSchedule; those
 * timers are tracked in pendingTasks under pendingLock. Screen references are written under
 * activityLock and fragmentLock. reset, run at worker exit and on shutdown, tears down the queue,
 * timers, rules and suppressions.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.util.SparseArray;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Comparator only so loadRules can sort each rule's steps by level; the Runnable side
 * is the worker body started by startWorker.
 */
final class RuleEngine implements Runnable, Comparator {
   /**
    * Filled by enqueue from caller threads and drained only by the worker through take(); it is
    * unbounded and is cleared in reset.
    */
   private LinkedBlockingQueue<Trigger<?>> eventQueue;
   private WeakReference<Context> contextRef;
   /**
    * Current screen references, written only through setFragmentRef and setActivityRef under their
    * locks and read without a lock by the getters.
    */
   private ScreenRef<NormeZoFragment> fragmentRef;
   private ScreenRef<Activity> activityRef;
   /**
    * Rules grouped by event type. Each rule's step list is consumed from its front as steps pass,
    * so progress persists across triggers. A type's entry goes when its rule fires, its rules die
    * or it is suppressed, and an empty map ends the worker loop.
    */
   private ConcurrentMap<NormeZoEventTypes, List<Rule>> rulesByType;
   /**
    * Raw rule JSON. loadRules sets it to null after a complete parse, so a reload needs
    * refreshConfig to supply fresh JSON.
    */
   private JSONArray rulesJson;
   /**
    * Per event type, a SparseArray from suppression code (-1 or 1 to 7) to the set of event types
    * that code applies to.
    */
   private Map<NormeZoEventTypes, SparseArray<Set<NormeZoEventTypes>>> suppressionMap;
   private JSONArray suppressionJson;
   private Thread worker;
   /**
    * activityLock guards activityRef writes and, taken before fragmentLock, the navigation
    * fallback; pendingLock guards every read and write of pendingTasks.
    */
   private Object activityLock;
   private Object fragmentLock;
   private Object pendingLock;
   /**
    * scheduler runs step timers from scheduleTask, and delayedScheduler runs EventDispatchTask for
    * a fired rule. Both exist only between run's setup and reset.
    */
   private ScheduledExecutorService scheduler;
   private ScheduledExecutorService delayedScheduler;
   /**
    * Timers per event type. Each set holds at most one task per buildTaskKey string, because
    * ScheduledTask equality uses the key alone.
    */
   private Map<NormeZoEventTypes, Set<ScheduledTask>> pendingTasks;

   /**
    * The initial screens go through the same change checks as later calls. No rules are loaded
    * yet, so hasRules is false and enqueue drops the screen events they produce. Parsing happens
    * later, on the worker started last.
    */
   RuleEngine(WeakReference<Context> context, JSONArray rulesJson, ScreenRef<Activity> activity, ScreenRef<NormeZoFragment> fragment, JSONArray suppressionJson) {
      Logger2.trace();
      contextRef = context;
      this.rulesJson = rulesJson;
      this.activityLock = new Object();
      this.fragmentLock = new Object();
      this.pendingLock = new Object();
      this.eventQueue = new LinkedBlockingQueue();
      this.suppressionJson = suppressionJson;

      this.updateActivity(activity);
      if (fragment != null) {
         this.setFragment(fragment);
      }

      this.startWorker();
   }

   /**
    * Triggers are accepted only while at least one rule is loaded. Events arriving before parsing
    * finishes, or after every rule is gone, are discarded rather than queued.
    */
   void enqueue(Trigger<?> event) {
      try {
         if (this.eventQueue != null && this.hasRules()) {
            this.eventQueue.offer(event);
         }
      } catch (Throwable e) {
         Logger2.error(e);
      }

   }

   void setActivity(ScreenRef<Activity> activity) {
      this.updateActivity(activity);
   }

   /**
    * A fragment equal to the current one is ignored, so repeated calls enqueue no duplicate event.
    * A new one replaces the reference and enqueues a code-5 ScreenEvent, which
    * matchesNavigationStep compares with the step's screen name and times from.
    */
   void setFragment(ScreenRef<NormeZoFragment> fragment) {
      Logger2.trace();
      if (this.getFragment() == null || !this.getFragment().equals(fragment)) {
         this.setFragmentRef(fragment);
         if (this.eventQueue != null && fragment != null) {
            this.enqueue(new ScreenEvent(fragment, (byte)5));
         }
      }

   }

   /**
    * Same change check as setFragment, applied to the activity reference. Passing null clears the
    * reference without enqueuing anything.
    */
   private void updateActivity(ScreenRef<Activity> activity) {
      Logger2.trace();
      if (this.getActivity() == null || !this.getActivity().equals(activity)) {
         this.setActivityRef(activity);
         if (this.eventQueue != null && activity != null) {
            this.enqueue(new ScreenEvent(activity, (byte)5));
         }
      }

   }

   /**
    * Does nothing when no activity is current. Otherwise the reference is cleared only if the
    * stopped activity is the current one, but the code-9 event carrying stoppedAt is enqueued
    * either way; matchesNavigationStep compares that end time with the event's start time.
    */
   void onActivityStopped(ScreenRef<Activity> activity, long stoppedAt) {
      Logger2.trace();
      if (this.getActivity() != null) {
         if (this.getActivity().equals(activity)) {
            this.setActivityRef((ScreenRef)null);
         }

         if (this.eventQueue != null && activity != null) {
            this.enqueue(new ScreenEvent(activity, (byte)9, stoppedAt));
         }
      }

   }

   /**
    * Mirror of onActivityStopped for the fragment reference.
    */
   void onFragmentStopped(ScreenRef<NormeZoFragment> fragment, long stoppedAt) {
      Logger2.trace();
      if (this.getFragment() != null) {
         if (this.getFragment().equals(fragment)) {
            this.setFragmentRef((ScreenRef)null);
         }

         if (this.eventQueue != null && fragment != null) {
            this.enqueue(new ScreenEvent(fragment, (byte)9, stoppedAt));
         }
      }

   }

   /**
    * Synchronized, so shutdown, refreshConfig and the worker's finally block cannot tear down at
    * the same time. Pending timers are cancelled before their schedulers are shut down, and both
    * schedulers are nulled so the next run creates fresh ones. Rules and suppressions are emptied,
    * but the map objects are kept for the next load.
    */
   private synchronized void reset() {
      Logger2.trace();
      if (this.eventQueue != null) {
         this.eventQueue.clear();
      }

      this.cancelAllPending();
      if (this.scheduler != null) {
         this.scheduler.shutdownNow();
         this.scheduler = null;
      }

      if (this.delayedScheduler != null) {
         this.delayedScheduler.shutdownNow();
         this.delayedScheduler = null;
      }

      this.setActivityRef((ScreenRef)null);
      this.setFragmentRef((ScreenRef)null);
      if (this.rulesByType != null) {
         this.rulesByType.clear();
      }

      if (this.suppressionMap != null) {
         this.suppressionMap.clear();
      }

   }

   /**
    * Interrupts the worker, whose take() or sleep then ends the loop and runs reset again in its
    * finally block. Nulling contextRef lets refreshConfig later restore it from its own argument.
    */
   synchronized void shutdown() {
      Logger2.trace();
      if (this.worker != null) {
         this.worker.interrupt();
         this.worker = null;
      }

      this.contextRef = null;
      this.reset();
   }

   void cancelAll() {
      this.cancelAllPending();
   }

   /**
    * Drops every rule of one type and cancels that type's timers. Unlike removeRule it does not
    * check for null, so call it only after rulesByType exists.
    */
   void removeRulesFor(NormeZoEventTypes type) {
      this.rulesByType.remove(type);
      this.cancelPendingFor(type);
   }

   /**
    * Reloads on a separate background thread. A running worker is interrupted and reset first,
    * then the caches loaded with codes 1 and 3 are read for rules and suppressions. Only when both
    * exist and are valid for the device locale is the JSON replaced and a new worker started.
    * Otherwise no worker is restarted, and any failure is only logged.
    */
   void refreshConfig(final WeakReference<Context> context) {
      try {
         Thread configLoader = new Thread(new Runnable() {
            @Override
            public void run() {
               try {
                  Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                  if (RuleEngine.this.worker != null && RuleEngine.this.worker.isAlive()) {
                     RuleEngine.this.worker.interrupt();
                     RuleEngine.this.reset();
                  }

                  // After shutdown contextRef is null; restoring it gives step constructors and
                  // keyword checks a context again.
                  if (RuleEngine.this.contextRef == null) {
                     RuleEngine.this.contextRef = context;
                  }

                  // Locale string in Locale.toString form, such as en_US; each cache must be valid
                  // for it.
                  String locale = context.get().getResources().getConfiguration().locale.toString();
                  ConfigCache ruleCache = ConfigCache.load((byte)1);
                  ConfigCache suppressionCache = ConfigCache.load((byte)3);
                  if (ruleCache != null && ruleCache.isValidFor(locale) && suppressionCache != null && suppressionCache.isValidFor(locale)) {
                     RuleEngine.this.rulesJson = new JSONArray(ruleCache.getContent());
                     RuleEngine.this.suppressionJson = new JSONArray(suppressionCache.getContent());
                     RuleEngine.this.startWorker();
                     return;
                  }
               } catch (Throwable e) {
                  Logger2.error(e);
               }

            }
         });
         configLoader.start();
      } catch (Throwable e) {
         Logger2.error(e);
      }

   }

   /**
    * Cancels every scheduled timer of every type under pendingLock and empties the map. Exceptions
    * are logged, not thrown.
    */
   private void cancelAllPending() {
      try {
         synchronized(this.pendingLock) {
            Logger2.trace();
            if (this.pendingTasks != null && !this.pendingTasks.isEmpty()) {
               Iterator<Set<ScheduledTask>> pendingIterator = this.pendingTasks.values().iterator();

               while(pendingIterator.hasNext()) {
                  Set<ScheduledTask> pending = pendingIterator.next();
                  Iterator<ScheduledTask> taskIterator = pending.iterator();

                  while(taskIterator.hasNext()) {
                     ScheduledTask task = taskIterator.next();
                     task.cancel();
                  }
               }

               this.pendingTasks.clear();
            }
         }
      } catch (Exception e) {
         Logger2.error(e);
      }

   }

   /**
    * Cancels one type's tasks and removes its entry; this is a no-op when the type has no pending
    * timers.
    */
   private void cancelPendingFor(NormeZoEventTypes type) {
      try {
         synchronized(this.pendingLock) {
            Logger2.trace();
            if (this.pendingTasks != null && this.pendingTasks.containsKey(type)) {
               Set<ScheduledTask> pending = this.pendingTasks.get(type);
               Iterator<ScheduledTask> taskIterator = pending.iterator();

               while(taskIterator.hasNext()) {
                  ScheduledTask task = taskIterator.next();
                  task.cancel();
               }

               this.pendingTasks.remove(type);
            }
         }
      } catch (Exception e) {
         Logger2.error(e);
      }

   }

   /**
    * Each JSON entry gives an event type id under C, a suppression code under A and an array of
    * suppressed type ids under B. Entries with an unknown type id, a code outside -1 and 1 to 7,
    * or an empty B are logged and skipped, and invalid ids inside B are skipped one by one. A
    * later entry with the same type and code replaces the earlier set.
    */
   private void loadSuppressionRules() {
      try {
         // Builds a fresh map when no JSON is given or no map exists yet; otherwise the old map is
         // cleared and refilled.
         if (this.suppressionJson == null || this.suppressionMap == null) {
            this.suppressionMap = new HashMap();
         } else {
            this.suppressionMap.clear();
         }

         if (this.suppressionJson != null && this.suppressionJson.length() > 0) {
            for(int i = 0; i < this.suppressionJson.length(); ++i) {
               // Each entry is parsed in its own try, so a malformed object is logged and the loop
               // moves on.
               try {
                  JSONObject suppressionJson = this.suppressionJson.getJSONObject(i);
                  int eventTypeId = suppressionJson.optInt("C");
                  if (!NormeZoEventTypes.isValidType(eventTypeId)) {
                     Logger2.warn(suppressionJson.toString(), new Throwable());
                  } else {
                     NormeZoEventTypes eventType = NormeZoEventTypes.getById(eventTypeId);
                     int suppressionTypeId = suppressionJson.optInt("A");
                     boolean valid = false;
                     // Only codes -1 and 1 through 7 set valid. Every case falls through to the
                     // default block, which does the work once validity is known.
                     switch(suppressionTypeId) {
                     case -1:
                     case 1:
                     case 2:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 7:
                        valid = true;
                        // falls through
                     default:
                        if (!valid) {
                           Logger2.warn(suppressionJson.toString(), new Throwable());
                        } else {
                           JSONArray suppressedJson = suppressionJson.optJSONArray("B");
                           if (suppressedJson != null && suppressedJson.length() != 0) {
                              Set<NormeZoEventTypes> suppressed = new HashSet(suppressedJson.length());

                              for(int suppressedIndex = 0; suppressedIndex < suppressedJson.length(); ++suppressedIndex) {
                                 int suppressedEventTypeId = suppressedJson.optInt(suppressedIndex);
                                 if (!NormeZoEventTypes.isValidType(suppressedEventTypeId)) {
                                    Logger2.warn(suppressionJson.toString(), new Throwable());
                                 } else {
                                    NormeZoEventTypes suppressedEventType = NormeZoEventTypes.getById(suppressedEventTypeId);
                                    suppressed.add(suppressedEventType);
                                 }
                              }

                              // An entry whose B ids were all invalid adds nothing to the map.
                              if (!suppressed.isEmpty()) {
                                 if (!this.suppressionMap.containsKey(eventType)) {
                                    this.suppressionMap.put(eventType, new SparseArray());
                                 }

                                 this.suppressionMap.get(eventType).put(suppressionTypeId, suppressed);
                              }
                           } else {
                              Logger2.warn(String.valueOf(suppressionTypeId) + '-' + "[0]", new Throwable());
                           }
                        }
                     }
                  }
               } catch (Throwable e) {
                  Logger2.error(e);
               }
            }
         }

         // Consumed: later runs keep the built map unless refreshConfig supplies new JSON.
         this.suppressionJson = null;

         // event types without own rules suppress every type
         for(NormeZoEventTypes eventType : NormeZoEventTypes.values()) {
            if (!this.suppressionMap.containsKey(eventType)) {
               SparseArray<Set<NormeZoEventTypes>> emptySet = new SparseArray();
               Set<NormeZoEventTypes> all = new HashSet();

               for(NormeZoEventTypes otherType : NormeZoEventTypes.values()) {
                  all.add(otherType);
               }

               // Code 1 with the full set, so when such a type fires, updateSuppression drops the
               // rules of every other type.
               emptySet.put(1, all);
               this.suppressionMap.put(eventType, emptySet);
            }
         }
      } catch (Throwable e) {
         Logger2.error(e);
      }

   }

   /**
    * A rule is kept only if Rule.RuleParser accepts it, it has a non-empty steps array, and every
    * step has a known stepType and passes its own isValid; one bad step drops the whole rule.
    * Steps are sorted by stepLevel so dispatchRules can always evaluate index 0 next. A JSON error
    * outside these checks, such as a missing stepType, ends the whole load and keeps the rules
    * already added.
    */
   private void loadRules() {
      if (this.rulesJson != null && this.rulesJson.length() != 0) {
         try {
            if (this.rulesByType == null) {
               // A concurrent map, because enqueue reads it through hasRules from caller threads
               // while the worker changes it.
               this.rulesByType = new ConcurrentHashMap(0, 0.75F, 2);
            } else {
               this.rulesByType.clear();
            }

            int len = this.rulesJson.length();

            for(int i = 0; i < len; ++i) {
               JSONObject ruleJSON = this.rulesJson.getJSONObject(i);
               Rule rule = Rule.RuleParser.parse(ruleJSON);
               if (rule != null && rule.isValid()) {
                  boolean valid = false;
                  if (!ruleJSON.isNull("steps")) {
                     JSONArray stepArray = ruleJSON.getJSONArray("steps");
                     if (stepArray != null && stepArray.length() > 0) {
                        int stepLen = stepArray.length();
                        List<Step> steps = new ArrayList(stepLen);
                        boolean validStep = true;

                        for(int stepCount = 0; stepCount < stepLen; ++stepCount) {
                           JSONObject stepJSON = stepArray.getJSONObject(stepCount);
                           Map params = null;
                           Step s = null;
                           if (!stepJSON.isNull("params")) {
                              JSONArray paramArray = stepJSON.getJSONArray("params");
                              if (stepJSON != null && paramArray.length() > 0) {
                                 int paramsLen = paramArray.length();
                                 params = new HashMap(paramsLen);
                                 int paramCount = 0;

                                 while(true) {
                                    if (paramCount >= paramsLen) {
                                       break;
                                    }

                                    JSONObject param = paramArray.getJSONObject(paramCount);
                                    // Maps the short paramType to its value string; when a
                                    // paramType repeats, the last value wins.
                                    params.put((short)param.getInt("paramType"), param.optString("value"));
                                    ++paramCount;
                                 }
                              }
                           }

                           short stepType = (short)stepJSON.getInt("stepType");
                           int level = stepJSON.getInt("stepLevel");
                           long id = stepJSON.getLong("id");

                           // Codes 15 and 16 share ScheduleStep and are checked as hour and day in
                           // dispatchRules. Codes 6/7 and 10/11 differ only in the constructor
                           // flag. An unknown code invalidates the step.
                           switch(stepType) {
                           case 1:
                              s = new DurationStep(id, stepType, level, params);
                              break;
                           case 2:
                              s = new CounterStep(id, stepType, level, params);
                              break;
                           case 3:
                              s = new ThresholdStep(id, stepType, level, params);
                              break;
                           case 4:
                              s = new DismissStep(id, stepType, level, params);
                              break;
                           case 5:
                              s = new InactivityStep(id, stepType, level, params);
                              break;
                           case 6:
                              s = new NavigationStep(id, stepType, level, params, this.contextRef, false);
                              break;
                           case 7:
                              s = new NavigationStep(id, stepType, level, params, this.contextRef, true);
                              break;
                           case 8:
                              s = new FrequencyStep(id, stepType, level, params);
                              break;
                           case 9:
                              s = new PermissionStep(id, stepType, level, params, this.contextRef);
                              break;
                           case 10:
                              s = new ServerStep(id, stepType, level, params, true);
                              break;
                           case 11:
                              s = new ServerStep(id, stepType, level, params, false);
                              break;
                           case 12:
                              s = new VisitStep(id, stepType, level, params);
                              break;
                           case 13:
                              s = new RetryStep(id, stepType, level, params);
                              break;
                           case 14:
                              s = new KeywordStep(id, stepType, level, params);
                              break;
                           case 15:
                           case 16:
                              s = new ScheduleStep(id, stepType, level, params);
                              break;
                           case 17:
                              s = new ServerStep(id, stepType, level, params);
                              break;
                           default:
                              s = null;
                              validStep = false;
                              break;
                           }

                           if (s == null || !s.isValid()) {
                              validStep = false;
                           }

                           if (!validStep) {
                              Logger2.log(rule.getId() + "-" + stepJSON.toString());
                              break;
                           }

                           steps.add(s);
                        }

                        if (validStep) {
                           // Here this is the comparator, giving ascending stepLevel with null
                           // steps first.
                           Collections.sort(steps, this);
                           rule.setSteps(steps);
                           valid = true;
                        }
                     }
                  }

                  if (valid) {
                     List<Rule> rules = this.rulesByType.get(rule.getEventType());
                     if (rules == null) {
                        rules = new ArrayList();
                        this.rulesByType.put(rule.getEventType(), rules);
                     }

                     rules.add(rule);
                  }
               } else {
                  Logger2.warn(ruleJSON == null ? "" : ruleJSON.toString(), new Throwable());
               }
            }

            // Cleared only after a complete pass; an exception above leaves it set.
            this.rulesJson = null;
         } catch (Throwable e) {
            Logger2.error(e);
         }

      }
   }

   /**
    * Indexes stored outcomes by event type; if two outcomes share a type, the later one overwrites
    * the earlier. Returns null rather than an empty map when no rules are loaded or no outcomes
    * exist, and both dispatchRules and expireSuppressions handle null.
    */
   private Map<NormeZoEventTypes, EventOutcome> buildOutcomeMap() {
      Map<NormeZoEventTypes, EventOutcome> map = null;
      if (this.rulesByType != null && !this.rulesByType.isEmpty()) {
         EventOutcome[] outcomes = EventOutcome.loadAll();
         if (outcomes != null && outcomes.length > 0) {
            map = new HashMap(outcomes.length);

            for(EventOutcome eventOutcome : outcomes) {
               map.put(eventOutcome.getEventType(), eventOutcome);
            }
         }
      }

      return map;
   }

   @Override
   public int compare(Object o1, Object o2) {
      return this.compareSteps((Step)o1, (Step)o2);
   }

   /**
    * Nulls sort before non-null steps; otherwise steps go by ascending level. Equal levels compare
    * as 0, and Collections.sort is stable, so such steps keep their JSON order.
    */
   public int compareSteps(Step step1, Step step2) {
      if (step1 == null && step2 != null) {
         return -1;
      } else if (step1 != null && step2 == null) {
         return 1;
      } else if (step1 == null && step2 == null) {
         return 0;
      } else {
         return step1.getLevel() < step2.getLevel() ? -1 : (step1.getLevel() > step2.getLevel() ? 1 : 0);
      }
   }

   private boolean hasRules() {
      return this.rulesByType != null && !this.rulesByType.isEmpty();
   }

   /**
    * Empties rulesByType, which makes hasRules false and lets the worker loop finish.
    */
   private void clearRules() {
      if (this.rulesByType != null) {
         Logger2.trace();
         this.rulesByType.clear();
      }

   }

   /**
    * Unlike removeRulesFor, this leaves the type's timers alone and tolerates a null map.
    */
   private void removeRule(NormeZoEventTypes type) {
      if (this.rulesByType != null) {
         Logger2.trace();
         this.rulesByType.remove(type);
      }

   }

   /**
    * Always creates a new thread and overwrites the previous worker reference; refreshConfig
    * interrupts the old worker before calling this.
    */
   private void startWorker() {
      this.worker = new Thread(this);
      this.worker.start();
   }

   /**
    * Read without a lock; the locks only order writes and the compound checks that take them.
    */
   private ScreenRef<Activity> getActivity() {
      return this.activityRef;
   }

   private void setActivityRef(ScreenRef<Activity> activityRef) {
      synchronized(this.activityLock) {
         this.activityRef = activityRef;
      }

   }

   private ScreenRef<NormeZoFragment> getFragment() {
      return this.fragmentRef;
   }

   private void setFragmentRef(ScreenRef<NormeZoFragment> fragmentRef) {
      synchronized(this.fragmentLock) {
         this.fragmentRef = fragmentRef;
      }

   }

   /**
    * Worker lifecycle: parse rules, parse suppressions, read outcomes once, drop rules still
    * inside a suppression window, then create both schedulers and dispatch once with no trigger,
    * so steps that need no trigger are evaluated at start. Each Thread.interrupted() check clears
    * the flag and exits, and the finally block always runs reset. The session snapshot and the
    * outcome map are taken once and reused for every event this worker handles.
    */
   @Override
   public void run() {
      try {
         Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
         if (Thread.interrupted()) {
            return;
         }

         this.loadRules();
         if (Thread.interrupted()) {
            return;
         }

         this.loadSuppressionRules();
         Map<NormeZoEventTypes, EventOutcome> outcome = this.buildOutcomeMap();
         if (Thread.interrupted()) {
            return;
         }

         this.expireSuppressions(outcome);
         // Without rules no schedulers are created and the worker ends at once through reset.
         if (this.hasRules()) {
            if (Thread.interrupted()) {
               return;
            }

            this.scheduler = Executors.newSingleThreadScheduledExecutor();
            this.delayedScheduler = Executors.newSingleThreadScheduledExecutor();
            SessionState session = SessionState.getCurrent();
            this.dispatchRules(outcome, (Trigger)null, session);
            boolean isDone = false;

            // While the SDK is disabled the worker polls every 5 seconds instead of taking events,
            // so queued events wait. Once no rules remain it stops taking events, lets
            // delayedScheduler finish queued dispatches for up to 600000 ms (ten minutes), and
            // exits.
            while(!isDone) {
               try {
                  if (SdkController.getInstance().isEnabled()) {
                     if (this.hasRules()) {
                        // Blocks until a trigger arrives; an interrupt raises
                        // InterruptedException, which the catch below turns into leaving the loop.
                        Trigger event = this.eventQueue.take();
                        if (Thread.interrupted()) {
                           break;
                        }

                        this.dispatchRules(outcome, event, session);
                        if (Thread.interrupted()) {
                           break;
                        }
                     } else {
                        isDone = true;
                        if (this.delayedScheduler != null) {
                           this.delayedScheduler.shutdown();
                           this.delayedScheduler.awaitTermination(600000L, TimeUnit.MILLISECONDS);
                        }
                     }
                  } else {
                     Thread.sleep(5000L);
                     if (Thread.interrupted()) {
                        break;
                     }
                  }
               } catch (Throwable e) {
                  // Any other failure is swallowed, and the loop goes on to the next event.
                  if (e instanceof InterruptedException) {
                     break;
                  }
               }
            }
         }
      } catch (Throwable e) {
         if (!(e instanceof InterruptedException)) {
            Logger2.error(e);
         }
      } finally {
         this.reset();
      }

   }

   /**
    * Passes at once when there is no outcome for this type, its result is NONE or it has no event
    * time. Otherwise it passes only after the step delay has elapsed since the outcome's event
    * time, with task code 3 scheduled for the remainder.
    */
   private boolean matchesThresholdStep(NormeZoEventTypes type, long ruleId, ThresholdStep step, EventOutcome eventOutcome) {
      return eventOutcome != null && !NormeZoEventResult.NONE.equals(eventOutcome.getResult()) && eventOutcome.getEventTime() != 0L ? this.checkAndSchedule(type, ruleId, step.getId(), step.getDelay(), eventOutcome.getEventTime(), (byte)3) : true;
   }

   /**
    * Counts 1, plus the session count when a session exists; for example, a session count of 2
    * gives 3, which meets a threshold of 3. A null session never passes, and dispatchRules then
    * drops the rule.
    */
   private boolean matchesDurationStep(DurationStep step, SessionState sessionState) {
      if (sessionState == null) {
         return false;
      } else {
         long duration = 1L;
         if (sessionState.hasSession()) {
            duration = duration + sessionState.getSessionCount();
         }

         return duration >= step.getThreshold();
      }
   }

   /**
    * Calendar field 7 is DAY_OF_WEEK, mapped by ScheduleStep.toDayIndex before the lookup. An
    * unrestricted step always passes.
    */
   private boolean matchesScheduleDay(ScheduleStep step) {
      if (step.isRestricted()) {
         Calendar calendar = Calendar.getInstance();
         int currentDay = ScheduleStep.toDayIndex(calendar.get(7));
         if (!step.getAllowedValues().contains(currentDay)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Field 11 is HOUR_OF_DAY, 0 to 23, compared directly with the allowed values.
    */
   private boolean matchesScheduleHour(ScheduleStep step) {
      if (step.isRestricted()) {
         Calendar calendar = Calendar.getInstance();
         int hour = calendar.get(11);
         if (!step.getAllowedValues().contains(hour)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Passes on the first keyword that DeviceUtils.isPresent reports. No keyword present, an empty
    * list, or any exception (a null contextRef after shutdown included) returns false, which makes
    * dispatchRules drop the rule.
    */
   private boolean matchesKeywordStep(KeywordStep step) {
      try {
         Iterator iterator = step.getKeywords().iterator();

         while(iterator.hasNext()) {
            String keyword = (String)iterator.next();
            if (DeviceUtils.isPresent(this.contextRef.get(), keyword)) {
               return true;
            }
         }
      } catch (Throwable e) {
         Logger2.error(e);
      }

      return false;
   }

   /**
    * Measures from the session start, or from the first launch time when there is no session. A
    * zero start, including a missing tracking state, fails without scheduling; otherwise
    * checkAndSchedule runs with task code 1.
    */
   private boolean matchesCounterStep(NormeZoEventTypes type, long ruleId, CounterStep step, SessionState sessionState) {
      if (sessionState == null) {
         return false;
      } else {
         long startedAt = 0L;
         if (!sessionState.hasSession()) {
            TrackingState state = SdkController.getInstance().getTrackingState();
            if (state != null) {
               startedAt = state.getFirstLaunchTime();
            }
         } else {
            startedAt = sessionState.getSessionStart();
         }

         return startedAt == 0L ? false : this.checkAndSchedule(type, ruleId, step.getId(), step.getDelay(), startedAt, (byte)1);
      }
   }

   private boolean checkAndSchedule(NormeZoEventTypes type, long ruleId, long stepId, long delay, long startedAt, byte taskType) {
      return this.checkAndScheduleWithKey(type, ruleId, stepId, delay, startedAt, taskType, null);
   }

   /**
    * Core timer rule: with elapsed = now - startedAt, the step passes once elapsed reaches delay,
    * and its timer is cancelled; otherwise a one-shot task is scheduled for the remainder. For
    * example, started 4000 ms ago with delay 10000, it schedules after 6000 ms and returns false.
    * A startedAt in the future gives a negative elapsed and a longer wait.
    */
   private boolean checkAndScheduleWithKey(NormeZoEventTypes type, long ruleId, long stepId, long delay, long startedAt, byte taskType, String key) {
      long now = DeviceUtils.now();
      long elapsed = now - startedAt;
      if (elapsed >= delay) {
         // With a null key this cancels every task sharing the prefix, keyed ones included.
         this.cancelMatchingWithKey(type, taskType, ruleId, stepId, key);
         return true;
      } else {
         this.scheduleTask(type, delay - elapsed, taskType, ruleId, stepId, key, false, 0L);
         return false;
      }
   }

   /**
    * Does nothing while the SDK is disabled. A task whose key is already pending for the type is
    * not scheduled again, so repeated triggers do not stack timers. Periodic tasks pass rate as
    * the initial delay and delayMilis as the period. Requires scheduler, which exists only while
    * run is active.
    */
   private void scheduleTask(NormeZoEventTypes type, long delayMilis, byte taskType, long ruleId, long stepId, String key, boolean periodic, long rate) {
      if (SdkController.getInstance().isEnabled()) {
         String taskKey = this.buildTaskKey(taskType, ruleId, stepId, key);
         // Lookup and insertion share one lock, so two threads cannot both add the same key.
         synchronized(this.pendingLock) {
            if (this.pendingTasks == null) {
               this.pendingTasks = new HashMap(0);
            }

            if (!this.pendingTasks.containsKey(type)) {
               this.pendingTasks.put(type, new HashSet());
            }

            boolean containsTask = false;
            Iterator<ScheduledTask> taskIterator = this.pendingTasks.get(type).iterator();

            while(taskIterator.hasNext()) {
               ScheduledTask scheduledTask = taskIterator.next();
               if (scheduledTask.matchesKey(taskKey)) {
                  containsTask = true;
                  break;
               }
            }

            if (!containsTask) {
               ScheduledFuture future = null;
               if (periodic) {
                  Logger2.trace();
                  future = this.scheduler.scheduleAtFixedRate(new TimedTask(taskType, ruleId, stepId, key), rate, delayMilis, TimeUnit.MILLISECONDS);
               } else {
                  Logger2.trace();
                  future = this.scheduler.schedule(new TimedTask(taskType, ruleId, stepId, key), delayMilis, TimeUnit.MILLISECONDS);
               }

               ScheduledTask task = new ScheduledTask(taskKey, future);
               this.pendingTasks.get(type).add(task);
            }
         }
      }

   }

   /**
    * A null key cancels every task with this task code, rule and step, whatever its screen key.
    */
   private void cancelMatching(NormeZoEventTypes type, byte taskType, long ruleId, long stepId) {
      this.cancelMatchingWithKey(type, taskType, ruleId, stepId, null);
   }

   /**
    * Cancelled tasks are collected and removed after the loop, so the set is not changed while it
    * is iterated. A type whose set empties is removed from the map.
    */
   private void cancelMatchingWithKey(NormeZoEventTypes type, byte taskType, long ruleId, long stepId, String key) {
      synchronized(this.pendingLock) {
         if (this.pendingTasks != null && this.pendingTasks.containsKey(type)) {
            List<ScheduledTask> canceled = new ArrayList();
            String taskKey = this.buildTaskKey(taskType, ruleId, stepId, key);

            // without a key every task with the prefix goes, with a key only the exact one
            for(ScheduledTask task : this.pendingTasks.get(type)) {
               if (key == null) {
                  if (task.startsWithKey(taskKey)) {
                     task.cancel();
                     canceled.add(task);
                  }
                  continue;
               }

               if (task.matchesKey(taskKey)) {
                  task.cancel();
                  canceled.add(task);
                  break;
               }
            }

            if (canceled != null && !canceled.isEmpty()) {
               Logger2.trace();
               this.pendingTasks.get(type).removeAll(canceled);
               if (this.pendingTasks.get(type) != null && this.pendingTasks.get(type).isEmpty()) {
                  this.pendingTasks.remove(type);
               }
            }

            return;
         }

      }
   }

   /**
    * Builds t#r#s#k#, leaving out a zero rule or step id and a null key; for example, (10, 42, 7,
    * "abc") gives 10#42#7#abc#. Every part ends in #, so the keyless 10#42#7# is a prefix of each
    * keyed variant, while 10#4# is not a prefix of 10#42#.
    */
   private String buildTaskKey(byte t, long r, long s, String k) {
      StringBuilder key = (new StringBuilder()).append(t).append('#');
      if (r != 0L) {
         key.append(r).append('#');
      }

      if (s != 0L) {
         key.append(s).append('#');
      }

      if (k != null) {
         key.append(k).append('#');
      }

      return key.toString();
   }

   /**
    * Same scheme as matchesCounterStep, but measured from the retry start and scheduled with task
    * code 2.
    */
   private boolean matchesRetryStep(NormeZoEventTypes type, RetryStep step, long ruleId, SessionState sessionState) {
      if (sessionState == null) {
         return false;
      } else {
         long startedAt = 0L;
         if (!sessionState.hasSession()) {
            TrackingState state = SdkController.getInstance().getTrackingState();
            if (state != null) {
               startedAt = state.getFirstLaunchTime();
            }
         } else {
            startedAt = sessionState.getRetryStart();
         }

         return startedAt == 0L ? false : this.checkAndSchedule(type, ruleId, step.getId(), step.getDelay(), startedAt, (byte)2);
      }
   }

   /**
    * Measures from the tracking state's last use time with task code 4; a missing tracking state
    * fails.
    */
   private boolean matchesInactivityStep(NormeZoEventTypes type, InactivityStep step, long ruleId) {
      TrackingState state = SdkController.getInstance().getTrackingState();
      if (state == null) {
         return false;
      } else {
         return this.checkAndSchedule(type, ruleId, step.getId(), step.getDelay(), state.getLastUseTime(), (byte)4);
      }
   }

   /**
    * Four cases, by trigger. A type-6 trigger with value 2 carries an exit visit: stored visits
    * are searched from the newest for its id, and it counts only if the entry just before has type
    * 1 and at least the minimum duration passed between them. Value 1 starts a timer from the
    * trigger time. A type-7 trigger passes outright. With no such trigger, the stored history
    * decides.
    */
   private boolean matchesVisitStep(NormeZoEventTypes type, VisitStep step, long ruleId, Trigger<Byte> trigger) {
      if (trigger != null && trigger.getType() == 6 && trigger.getValue() == 2) {
         LocalVisit[] visits = LocalVisit.loadAll(SdkController.getInstance().getContext());
         if (visits == null || visits.length == 0) {
            return false;
         } else {
            if (trigger instanceof LocalVisit) {
               LocalVisit exitVisit = (LocalVisit)trigger;
               boolean longVisit = false;
               int i = visits.length - 1;

               while(true) {
                  if (i >= 0) {
                     if (!visits[i].visitId.equals(exitVisit.visitId)) {
                        --i;
                        continue;
                     }

                     if (i - 1 >= 0 && visits[i - 1].type == 1 && exitVisit.time - visits[i - 1].time >= step.getMinDuration()) {
                        longVisit = true;
                        break;
                     }
                  }

                  longVisit = false;
                  break;
               }

               // Any visit timer for this rule and step is cancelled, whether or not the visit was
               // long enough.
               this.cancelMatching(type, (byte)7, ruleId, step.getId());
               return longVisit;
            } else {
               return false;
            }
         }
      } else if (trigger != null && trigger.getType() == 6 && trigger.getValue() == 1) {
         return this.checkAndSchedule(type, ruleId, step.getId(), step.getMinDuration(), trigger.getTime(), (byte)7);
      } else if (trigger != null && trigger.getType() == 7) {
         this.cancelMatching(type, (byte)7, ruleId, step.getId());
         return true;
      } else {
         LocalVisit[] visits = LocalVisit.loadAll(SdkController.getInstance().getContext());
         if (visits != null && visits.length != 0) {
            boolean visited = false;
            // An open last entry of type 1 is timed from its own time. Otherwise an earlier type-2
            // entry must follow a type-1 entry by at least the minimum duration.
            if (visits[visits.length - 1].type == 1) {
               visited = this.checkAndSchedule(type, ruleId, step.getId(), step.getMinDuration(), visits[visits.length - 1].time, (byte)7);
            } else {
               int i = visits.length - 1;

               while(i > 0) {
                  // For example, entries of type 1 at 1000 and type 2 at 7000 with a minimum of
                  // 5000 give 6000, which passes.
                  if (visits[i].type == 2 && i - 1 >= 0 && visits[i - 1].type == 1 && visits[i].time - visits[i - 1].time >= step.getMinDuration()) {
                     visited = true;
                     break;
                  }

                  --i;
               }
            }

            if (visited) {
               this.cancelMatchingWithKey(type, (byte)7, ruleId, step.getId(), null);
            }

            return visited;
         } else {
            return false;
         }
      }
   }

   /**
    * Code 5, as enqueued by setActivity and setFragment, is matched by screen name (any name when
    * the step has none), filtered by isTargetAllowed, then timed from the event with a timer keyed
    * by the screen. Code 9 passes when end minus start reached the duration and cancels that
    * screen's timer. Code 10 passes, for accumulated steps only when Availability confirms the
    * total. Without these triggers, the step polls Availability and falls back to timing the
    * current screen.
    */
   private boolean matchesNavigationStep(NormeZoEventTypes type, NavigationStep step, long ruleId, Trigger<Payload> trigger) {
      boolean isFocused = false;
      if (trigger != null && trigger.getType() == 5) {
         ScreenEvent screenEvent = (ScreenEvent)trigger;
         if (step.getScreenName() != null) {
            if (screenEvent.getScreenName().equals(step.getScreenName())) {
               isFocused = true;
            } else {
               isFocused = false;
            }
         } else {
            isFocused = true;
         }

         if (isFocused) {
            isFocused = this.isTargetAllowed(step, isFocused, screenEvent.getScreen());
         }

         if (isFocused) {
            // Accumulated steps first ask Availability whether the screen's total shown time
            // already reaches the duration, and time this event only when it does not.
            if (step.isAccumulated()) {
               isFocused = Availability.wasShownFor(SdkController.getInstance().getContext(), step.getDuration(), step.getScreenName());
               if (!isFocused) {
                  isFocused = this.checkAndScheduleWithKey(type, ruleId, step.getId(), step.getDuration(), trigger.getTime(), (byte)10, trigger.getKey());
               }
            } else {
               isFocused = this.checkAndScheduleWithKey(type, ruleId, step.getId(), step.getDuration(), trigger.getTime(), (byte)10, trigger.getKey());
            }
         }
      } else if (trigger != null && trigger.getType() == 9) {
         ScreenEvent screenEvent = (ScreenEvent)trigger;
         if (screenEvent.getEndTime() - screenEvent.getTime() >= step.getDuration()) {
            if (step.getScreenName() != null) {
               if (screenEvent.getScreenName().equals(step.getScreenName())) {
                  isFocused = true;
               } else {
                  isFocused = false;
               }
            } else {
               isFocused = true;
            }
         }

         if (isFocused) {
            isFocused = this.isTargetAllowed(step, isFocused, screenEvent.getScreen());
         }

         // An accumulated step can still pass on a short stop event when the stored total for the
         // screen suffices.
         if (!isFocused && step.isAccumulated()) {
            isFocused = Availability.wasShownFor(SdkController.getInstance().getContext(), step.getDuration(), step.getScreenName());
         }

         this.cancelMatchingWithKey(type, (byte)10, ruleId, step.getId(), trigger.getKey());
      } else if (trigger != null && trigger.getType() == 10) {
         if (step.isAccumulated()) {
            isFocused = Availability.wasShownFor(SdkController.getInstance().getContext(), step.getDuration(), step.getScreenName());
            if (isFocused) {
               this.cancelMatching(type, (byte)10, ruleId, step.getId());
            }
         } else {
            isFocused = true;
            this.cancelMatching(type, (byte)10, ruleId, step.getId());
         }
      } else if (step.isAccumulated()) {
         isFocused = Availability.isShownFor(SdkController.getInstance().getContext(), step.getDuration(), step.getScreenName(), step.isAnyScreenAllowed());
         if (isFocused) {
            this.cancelMatching(type, (byte)12, ruleId, step.getId());
         } else if (Availability.hasScreen(SdkController.getInstance().getContext(), step.getScreenName())) {
            // Periodic recheck with task code 12: a duration of 60000 gives a first run after
            // 45000 ms, then one every 15000 ms, until isShownFor passes and cancels it.
            long regularingDelay = step.getDuration() * 3L / 4L;
            this.scheduleTask(type, 15000L, (byte)12, ruleId, step.getId(), null, true, regularingDelay);
         }
      } else {
         isFocused = Availability.isAnyShownFor(SdkController.getInstance().getContext(), Long.valueOf(step.getDuration()), step.isAnyScreenAllowed());
         // activityLock is taken before fragmentLock, so both references stay fixed while the
         // fallback reads their start times and keys.
         synchronized(this.activityLock) {
            if (!isFocused && this.getActivity() != null) {
               synchronized(this.fragmentLock) {
                  if (this.getFragment() != null) {
                     isFocused = this.checkAndScheduleWithKey(type, ruleId, step.getId(), step.getDuration(), this.getFragment().getStartTime(), (byte)10, this.getFragment().getKey());
                  } else if (this.isTargetAllowed(step, true, this.getActivity())) {
                     isFocused = this.checkAndScheduleWithKey(type, ruleId, step.getId(), step.getDuration(), this.getActivity().getStartTime(), (byte)10, this.getActivity().getKey());
                  }
               }
            }
         }
      }

      // Success cancels every code-10 timer for this rule and step, whatever the screen key,
      // because a null key matches by prefix.
      if (isFocused) {
         this.cancelMatchingWithKey(type, (byte)10, ruleId, step.getId(), null);
      }

      return isFocused;
   }

   /**
    * Leaves the result as given when the step allows any screen or the target is the current
    * fragment. Otherwise the target is rejected if the current fragment isRelatedTo it or
    * Availability lists its name as excluded.
    */
   private boolean isTargetAllowed(NavigationStep step, boolean isFocused, ScreenRef<?> target) {
      if (!step.isAnyScreenAllowed() && (this.getFragment() == null || !this.getFragment().equals(target))) {
         boolean focusedParserExist = this.getFragment() != null && this.getFragment().isRelatedTo(target);
         if (!focusedParserExist) {
            focusedParserExist = Availability.isExcluded(SdkController.getInstance().getContext(), target.getName());
         }

         if (focusedParserExist) {
            isFocused = false;
         }
      }

      return isFocused;
   }

   /**
    * A type-8 trigger is cast to ServerResponse. When the step is triggered and the keys match, a
    * null step value accepts any response value, while a set value must be equal. Every other
    * case, a value mismatch included, falls back to ServerResponse.matches.
    */
   private boolean matchesServerStep(ServerStep step, long ruleId, Trigger<?> trigger) {
      ServerResponse response = null;
      if (trigger != null && trigger.getType() == 8) {
         response = (ServerResponse)trigger;
      }

      if (response != null && step.isTriggered() && response.getKey().equals(step.getKey())) {
         if (step.getValue() != null) {
            if (step.getValue() != null && response.getValue().equals(step.getValue())) {
               return true;
            }
         } else {
            return true;
         }
      }

      return ServerResponse.matches(SdkController.getInstance().getContext(), step);
   }

   /**
    * dispatchRules uses this for step codes 10 and 11. It compares values only, ignoring the key,
    * and otherwise falls back to ServerResponse.matchesLegacy.
    */
   @Deprecated
   private boolean matchesLegacyServerStep(ServerStep step, long ruleId, Trigger<?> trigger) {
      ServerResponse response = null;
      if (trigger != null && trigger.getType() == 8) {
         response = (ServerResponse)trigger;
      }

      return response != null && step.isTriggered() && response.getValue().equals(step.getValue()) ? true : ServerResponse.matchesLegacy(step.isTriggered(), SdkController.getInstance().getContext(), step.getValue());
   }

   /**
    * Each usage record in [now - period, now] becomes a range from time - before to time + after;
    * overlapping ranges are merged, and their summed lengths are taken as a percentage of period.
    * For example, with a period of 3600000, one merged range of 900000 ms gives 25%, which passes
    * a minimum of 20. No records means failure.
    */
   private boolean matchesFrequencyStep(FrequencyStep step) {
      long now = DeviceUtils.now();
      long rangeStart = now - step.getPeriod();
      UsageRecord[] records = UsageRecord.query(SdkController.getInstance().getContext(), rangeStart, now);
      if (records != null && records.length != 0) {
         List<UsageRecord.UsageRange> summaryList = new ArrayList();
         UsageRecord.UsageRange summaryItem = null;

         for(int i = 0; i < records.length; ++i) {
            long fromTime = records[i].time - step.getBefore();
            long toTime = records[i].time + step.getAfter();
            if (summaryItem == null) {
               summaryItem = new UsageRecord.UsageRange(fromTime, toTime);
               summaryList.add(summaryItem);
            }

            // Only the most recent range is checked for overlap; a record that does not overlap it
            // starts a new range.
            if (summaryItem.overlaps(fromTime)) {
               summaryItem.extendTo(toTime);
            } else {
               summaryItem = new UsageRecord.UsageRange(fromTime, toTime);
               summaryList.add(summaryItem);
            }
         }

         if (summaryList != null && !summaryList.isEmpty()) {
            double totalTime = 0.0D;

            // The loop update adds each range's length after the body assigns it, so every range
            // is summed once.
            for(Iterator<UsageRecord.UsageRange> iterator = summaryList.iterator(); iterator.hasNext(); totalTime += (double)(summaryItem.getEnd() - summaryItem.getStart())) {
               summaryItem = iterator.next();
            }

            double utilizationRate = totalTime / (double)step.getPeriod() * 100.0D;
            return utilizationRate >= (double)step.getMinPercentage();
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Passes on a code-5 trigger whose value equals the step's permission string; otherwise
    * Availability.hasScreen is asked with that same string.
    */
   private boolean matchesPermissionStep(PermissionStep step, long ruleId, Trigger<?> trigger) {
      return trigger != null && trigger.getType() == 5 && step.getPermission().equals(trigger.getValue()) ? true : Availability.hasScreen(SdkController.getInstance().getContext(), step.getPermission());
   }

   /**
    * A null occurred list counts as no occurrence.
    */
   private boolean hasOccurred(NormeZoEventTypes eventType) {
      return NormeZo.getConf().getOccuredEventTypes() != null && NormeZo.getConf().getOccuredEventTypes().contains(eventType);
   }

   /**
    * One evaluation pass, run once at start with a null trigger and then once per queued trigger.
    * Types that already occurred lose their rules and timers first, and the remaining types are
    * visited in shuffled order. For each rule the head step is evaluated in a loop: a pass removes
    * it and moves on to the next step in the same pass, and a failure stops that rule. The first
    * rule whose steps run out is dispatched, and the pass ends.
    */
   private void dispatchRules(Map<NormeZoEventTypes, EventOutcome> outcome, Trigger trigger, SessionState session) {
      if (SdkController.getInstance().isEnabled()) {
         Rule ruleToBeApplied = null;
         boolean creativeTriggered = false;
         if (NormeZo.getConf().getOccuredEventTypes() != null) {
            Iterator occurredIterator = NormeZo.getConf().getOccuredEventTypes().iterator();

            while(occurredIterator.hasNext()) {
               NormeZoEventTypes type = (NormeZoEventTypes)occurredIterator.next();
               Logger2.trace();
               this.cancelPendingFor(type);
               this.removeRule(type);
            }
         }

         List<NormeZoEventTypes> applicableTypes = new ArrayList(this.rulesByType.keySet());

         try {
            // Shuffled, so when several types could fire on the same trigger, no type is always
            // favoured.
            Collections.shuffle(applicableTypes);
         } catch (Throwable e) {
            Logger2.error(e);
         }

         Iterator<NormeZoEventTypes> typeIterator = applicableTypes.iterator();

         while(true) {
            NormeZoEventTypes type;
            while(typeIterator.hasNext()) {
               type = typeIterator.next();
               EventOutcome eventOutcome = null;
               if (outcome != null) {
                  eventOutcome = outcome.get(type);
               }

               List<Rule> deadRules = new ArrayList();
               long targetRuleId = 0L;
               // A trigger carrying a rule id restricts this pass to that rule within each type.
               if (trigger != null && trigger.getRuleId() != 0L) {
                  targetRuleId = trigger.getRuleId();
               }

               Iterator ruleIterator = this.rulesByType.get(type).iterator();

               while(ruleIterator.hasNext()) {
                  Rule rule = (Rule)ruleIterator.next();
                  if (targetRuleId != 0L && targetRuleId != rule.getId()) {
                     continue;
                  }

                  boolean canContinue = true;

                  while(canContinue) {
                     Step step = (Step)rule.getSteps().get(0);
                     // A trigger aimed at a step of this rule other than its head stops evaluation
                     // of this rule.
                     if (trigger != null && trigger.getStepId() != 0L && trigger.getStepId() != step.getId() && targetRuleId != 0L && targetRuleId == rule.getId()) {
                        break;
                     }

                     boolean valid = false;
                     switch(step.getType()) {
                     // When steps of codes 1, 4 or 14 fail, or the code is unknown, the rule goes
                     // to deadRules and is removed after the type's loop. Other failures keep the
                     // rule for a later trigger.
                     case 1:
                        valid = this.matchesDurationStep((DurationStep)step, session);
                        if (!valid) {
                           deadRules.add(rule);
                        }
                        break;
                     case 2:
                        valid = this.matchesCounterStep(type, rule.getId(), (CounterStep)step, session);
                        break;
                     case 3:
                        valid = this.matchesThresholdStep(type, rule.getId(), (ThresholdStep)step, eventOutcome);
                        break;
                     case 4:
                        valid = this.matchesDismissStep(eventOutcome, (DismissStep)step);
                        if (!valid) {
                           deadRules.add(rule);
                        }
                        break;
                     case 5:
                        valid = this.matchesInactivityStep(type, (InactivityStep)step, rule.getId());
                        break;
                     case 6:
                     case 7:
                        valid = this.matchesNavigationStep(type, (NavigationStep)step, rule.getId(), trigger);
                        break;
                     case 8:
                        valid = this.matchesFrequencyStep((FrequencyStep)step);
                        break;
                     case 9:
                        valid = this.matchesPermissionStep((PermissionStep)step, rule.getId(), trigger);
                        break;
                     case 10:
                     case 11:
                        valid = this.matchesLegacyServerStep((ServerStep)step, rule.getId(), trigger);
                        break;
                     case 12:
                        valid = this.matchesVisitStep(type, (VisitStep)step, rule.getId(), trigger);
                        break;
                     case 13:
                        valid = this.matchesRetryStep(type, (RetryStep)step, rule.getId(), session);
                        break;
                     case 14:
                        valid = this.matchesKeywordStep((KeywordStep)step);
                        if (!valid) {
                           deadRules.add(rule);
                        }
                        break;
                     case 15:
                        valid = this.matchesScheduleHour((ScheduleStep)step);
                        break;
                     case 16:
                        valid = this.matchesScheduleDay((ScheduleStep)step);
                        break;
                     case 17:
                        valid = this.matchesServerStep((ServerStep)step, rule.getId(), trigger);
                        break;
                     default:
                        valid = false;
                        deadRules.add(rule);
                     }

                     // Even a passing step fails when no activity is current or it is inactive. A
                     // rule's last step also fails when the rule does not allow the current
                     // activity's or fragment's name.
                     synchronized(this.activityLock) {
                        if (valid && (this.getActivity() == null || !this.getActivity().isActive() || rule.getSteps().size() == 1 && (this.getActivity() != null && !rule.isAllowedOn(this.getActivity().getName()) || this.getFragment() != null && !rule.isAllowedOn(this.getFragment().getName())))) {
                           valid = false;
                        }
                     }

                     if (valid && SdkController.getInstance().isEnabled()) {
                        // Removing the head makes the next step index 0, and the rule object in
                        // rulesByType keeps this progress.
                        step = (Step)rule.getSteps().remove(0);
                        if (!rule.hasSteps()) {
                           creativeTriggered = true;
                           canContinue = false;
                        }

                        // Once the targeted rule advances, the trigger is dropped, so its later
                        // steps and any rules evaluated after it see no trigger.
                        if (trigger != null && trigger.getRuleId() != 0L && trigger.getRuleId() == rule.getId()) {
                           trigger = null;
                        }
                     } else {
                        canContinue = false;
                     }
                  }

                  if (creativeTriggered) {
                     ruleToBeApplied = rule;
                     break;
                  }
               }

               if (creativeTriggered && ruleToBeApplied != null) {
                  break;
               }

               // Dead rules are removed per type, and a type left with no rules is dropped from
               // the map.
               if (!deadRules.isEmpty() && this.rulesByType.containsKey(type)) {
                  this.rulesByType.get(type).removeAll(deadRules);
                  if (this.rulesByType.get(type).isEmpty()) {
                     this.rulesByType.remove(type);
                  }
               }
            }

            // Fires only when the type has not occurred, the SDK is enabled and an activity is
            // current. Removing the type's rules first means no later pass can match them again.
            // The dispatch runs after the rule's delay in seconds, with the screens current at
            // this moment.
            if (creativeTriggered && ruleToBeApplied != null && !this.hasOccurred(ruleToBeApplied.getEventType()) && SdkController.getInstance().isEnabled() && this.getActivity() != null) {
               try {
                  this.rulesByType.remove(ruleToBeApplied.getEventType());
                  this.delayedScheduler.schedule(new EventDispatchTask(this.getActivity(), this.getFragment(), ruleToBeApplied), (long)ruleToBeApplied.getDelay(), TimeUnit.SECONDS);
                  this.cancelPendingFor(ruleToBeApplied.getEventType());
                  this.updateSuppression(ruleToBeApplied);
               } catch (Throwable e) {
                  Logger2.error(e);
               }
            }
            // The enclosing while(true) always ends here, so its body runs once.
            break;
         }
      }

   }

   /**
    * For each type with a stored outcome, every suppression code except -1 and 1 maps to a window
    * in milliseconds: 2 is 1 day, 3 is 2 days, 4 is 3, 5 is 7, 6 is 14 and 7 is 30 days. While the
    * outcome's event time plus the window has not passed, the rules of every type in that entry
    * are removed. For example, an outcome one day ago under code 3 still suppresses. An unknown
    * code is logged.
    */
   private void expireSuppressions(Map<NormeZoEventTypes, EventOutcome> outcomes) {
      if (outcomes != null && !outcomes.isEmpty()) {
         Set<NormeZoEventTypes> reset = new HashSet();
         Iterator<NormeZoEventTypes> iterator = outcomes.keySet().iterator();

         while(iterator.hasNext()) {
            NormeZoEventTypes type = iterator.next();
            if (this.suppressionMap != null && this.suppressionMap.containsKey(type)) {
               Logger2.trace();
               SparseArray<Set<NormeZoEventTypes>> suppressions = this.suppressionMap.get(type);

               for(int s = 0; s < suppressions.size(); ++s) {
                  int suppressionType = suppressions.keyAt(s);
                  if (suppressionType != -1 && suppressionType != 1) {
                     long duration = -1L;
                     if (suppressionType == 6) {
                        duration = 1209600000L;
                     } else if (suppressionType == 2) {
                        duration = 86400000L;
                     } else if (suppressionType == 7) {
                        duration = 2592000000L;
                     } else if (suppressionType == 3) {
                        duration = 172800000L;
                     } else if (suppressionType == 4) {
                        duration = 259200000L;
                     } else if (suppressionType == 5) {
                        duration = 604800000L;
                     }

                     if (duration == -1L) {
                        Logger2.error(new Throwable());
                     } else if (duration + outcomes.get(type).getEventTime() >= DeviceUtils.now()) {
                        reset.addAll(suppressions.valueAt(s));
                     }
                  }
               }
            }
         }

         if (!reset.isEmpty()) {
            iterator = reset.iterator();

            while(iterator.hasNext()) {
               NormeZoEventTypes type = iterator.next();
               this.removeRule(type);
            }
         }
      }

   }

   /**
    * Runs after a rule fires and removes the rules and timers of every type its event suppresses.
    * Code -1 inverts its set: every type except the fired one and those listed. Any other code
    * suppresses the listed types, never the fired type itself. When the map is empty or has no
    * entry for the type, all rules are cleared instead.
    */
   private void updateSuppression(Rule rule) {
      boolean canClear = true;
      if (this.suppressionMap != null && this.suppressionMap.size() != 0) {
         if (this.suppressionMap.containsKey(rule.getEventType())) {
            SparseArray<Set<NormeZoEventTypes>> suppressions = this.suppressionMap.get(rule.getEventType());
            if (suppressions != null && suppressions.size() != 0) {
               canClear = false;
            }

            Set<NormeZoEventTypes> suppressed = new HashSet();

            for(int s = 0; s < suppressions.size(); ++s) {
               int suppressionType = suppressions.keyAt(s);
               Set<NormeZoEventTypes> typesToSuppress = suppressions.valueAt(s);
               if (suppressionType == -1) {
                  for(NormeZoEventTypes type : NormeZoEventTypes.values()) {
                     if (!type.equals(rule.getEventType()) && !typesToSuppress.contains(type)) {
                        suppressed.add(type);
                     }
                  }
               } else {
                  suppressed.addAll(typesToSuppress);
                  suppressed.remove(rule.getEventType());
               }
            }

            if (!suppressed.isEmpty()) {
               Iterator<NormeZoEventTypes> iterator = suppressed.iterator();

               while(iterator.hasNext()) {
                  NormeZoEventTypes typeToSuppress = iterator.next();
                  this.cancelPendingFor(typeToSuppress);
                  this.removeRule(typeToSuppress);
               }
            }
         }
      }

      if (canClear) {
         this.clearRules();
      }

   }

   /**
    * No outcome, NONE or INTERNAL_MANUAL_HANDLING pass at once. POSTPONED, CANCELED_BY_DEVELOPER,
    * DISPLAYED and INTERNAL_ERROR pass once the step delay has elapsed since the result time.
    * DISMISSED_BY_BACK_BUTTON also needs the step to allow the back button. ERROR and any other
    * result fail, and since dispatchRules marks the rule dead on a failure here, the rule is then
    * removed.
    */
   private boolean matchesDismissStep(EventOutcome outcome, DismissStep step) {
      boolean result = true;
      if (outcome != null && !NormeZoEventResult.NONE.equals(outcome.getResult()) && !NormeZoEventResult.INTERNAL_MANUAL_HANDLING.equals(outcome.getResult())) {
         if (!NormeZoEventResult.POSTPONED.equals(outcome.getResult()) && !NormeZoEventResult.CANCELED_BY_DEVELOPER.equals(outcome.getResult()) && !NormeZoEventResult.DISPLAYED.equals(outcome.getResult()) && !NormeZoEventResult.INTERNAL_ERROR.equals(outcome.getResult())) {
            if (NormeZoEventResult.DISMISSED_BY_BACK_BUTTON.equals(outcome.getResult())) {
               if (!step.isBackButtonAllowed()) {
                  return false;
               }

               if (DeviceUtils.now() - outcome.getResultTime() >= step.getDelay()) {
                  return true;
               }
            } else if (NormeZoEventResult.ERROR.equals(outcome.getResult())) {
               return false;
            }
         } else if (DeviceUtils.now() - outcome.getResultTime() >= step.getDelay()) {
            return true;
         }

         return false;
      } else {
         return result;
      }
   }

   /**
    * Pairs a timer's Future with its buildTaskKey string. hashCode and equals use only the key, so
    * a HashSet keeps one task per key.
    */
   private static class ScheduledTask {
      private Future<?> future;
      private String key;

      @Override
      public int hashCode() {
         int result = 1;
         result = 31 * result + (this.key == null ? 0 : this.key.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         } else if (obj == null) {
            return false;
         } else if (this.getClass() != obj.getClass()) {
            return false;
         } else {
            ScheduledTask other = (ScheduledTask)obj;
            if (this.key == null) {
               if (other.key != null) {
                  return false;
               }
            } else if (!this.key.equals(other.key)) {
               return false;
            }

            return true;
         }
      }

      ScheduledTask(String key, Future<?> future) {
         this.future = future;
         this.key = key;
      }

      /**
       * Exact key match, used for duplicate checks and keyed cancels; startsWithKey serves cancels
       * made without a key.
       */
      boolean matchesKey(String key) {
         return this.key.equals(key);
      }

      boolean startsWithKey(String key) {
         return this.key.startsWith(key);
      }

      /**
       * cancel(true) also interrupts a run already in progress; a null future is skipped.
       */
      void cancel() {
         if (this.future != null) {
            this.future.cancel(true);
         }

      }
   }
}
