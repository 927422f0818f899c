/*
 * Follows activity lifecycle callbacks to keep two views of the app's activities: a
 * creation-ordered list of weak references for top and previous lookups, and a container of
 * started activities that drives a foreground flag. When the started count moves between zero and
 * nonzero, the flag flips and every registered AppStateListener is notified. Callbacks and queries
 * share the ActivityTracker.class lock, and some queries prune entries that are collected or
 * finishing, so reads can shrink the list.
 */
package com.alvabex.android.common.commonbase;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.common.utility.collection.WeakContainer;
import com.alvabex.android.common.commonbase.hooks.ActivityLifecycleAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class ActivityTracker {

	/**
	 * Ordered oldest to newest by creation; the last entry counts as the top activity.
	 */
	static final LinkedList<ActivityRef> activityRefs = new LinkedList<ActivityTracker.ActivityRef>();
	static final WeakContainer<Activity> startedActivities = new WeakContainer<Activity>();
	static final WeakContainer<AppStateListener> listeners = new WeakContainer<AppStateListener>();
	static boolean inForeground = false;
	
	public static synchronized Activity getPreviousActivity(Activity currentActivity){
		if(currentActivity == null){
			return null;
		}
		ListIterator<ActivityRef> iterator = activityRefs.listIterator(activityRefs.size());
		Activity previousActivity = null;
		while(iterator.hasPrevious()){
			ActivityRef currentActivityRef = iterator.previous();
			// Matches on the cached hash alone, walking back from the newest entry; for [A, B, C]
			// and C the step back yields B, while a match on the first entry or no match returns
			// null.
			if(currentActivityRef != null && currentActivityRef.hashCode() == currentActivity.hashCode()){
				Activity previous = null;
				if(iterator.hasPrevious()){
					ActivityRef previousActivityRef = iterator.previous();
					previous = ActivityRef.getActivity(previousActivityRef);
				}
				previousActivity = previous;
				break;
			}
		}
		return previousActivity;
	}
	
	public static synchronized Activity getTopActivity(){
		return (activityRefs.isEmpty())? null : ActivityRef.getActivity(activityRefs.getLast());
	}
	
	public static boolean isInForeground(){
		return inForeground;
	}
	
	public static synchronized Activity getTopAliveActivity(){
		Activity topAliveActivity = getTopActivity();
		// Null covers both an empty list and a top entry whose activity was collected; in that
		// case, or when the top is finishing, the entry is dropped and the search repeats one
		// level down, so for [A, B finishing] B is removed and A returned.
		if(topAliveActivity == null || topAliveActivity.isFinishing()){
			if(!activityRefs.isEmpty()){
				activityRefs.removeLast();
				topAliveActivity = getTopAliveActivity();
			}else{
				topAliveActivity = null;
			}
		}
		return topAliveActivity;
	}
	
	public static synchronized List<Activity> getAllActivities(){
		List<Activity> activities = new ArrayList<Activity>();
		for(Iterator<ActivityRef> it = activityRefs.iterator(); it.hasNext();){
			ActivityTracker.ActivityRef currentRef = it.next();
			Activity activity = ActivityRef.getActivity(currentRef);
			// Collected activities are removed during the copy, so the result holds only live
			// activities in creation order.
			if(activity == null){
				it.remove();
				continue;
			}
			activities.add(activity);
		}
		return activities;
	}
	
	public static synchronized Activity[] getStartedActivities(){
		List<Activity> activities = new ArrayList<Activity>();
		for(Iterator<Activity> iterator = startedActivities.iterator(); iterator != null && iterator.hasNext();){
			Activity activity = iterator.next();
			if(activity != null){
				activities.add(activity);
			}
		}
		return activities.toArray(new Activity[activities.size()]);
	}
	
	static class ActivityRef {

		WeakReference<Activity> activityRef;
		/**
		 * Cached at construction so the hash stays stable after the weak reference clears; 0 for a
		 * null activity.
		 */
		int activityHash;
		public ActivityRef(Activity activity){
			activityRef = new WeakReference<Activity>(activity);
			activityHash = (activity != null)? activity.hashCode() : 0;
		}
		
		public static Activity getActivity(ActivityRef ref){
			return (ref != null)? ref.activityRef.get() : null;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj == null){
				return false;
			}
			if(!(obj instanceof ActivityRef)){
				return false;
			}
			ActivityRef target = (ActivityRef) obj;
			// Compares referents by identity, so two cleared references count as equal.
			return target.activityRef.get() == activityRef.get();
		}
		
		@Override
		public int hashCode() {
			return activityHash;
		}
	}
	
	public static class TrackingLifecycleCallbacks extends ActivityLifecycleAdapter{
		@Override
		public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
			synchronized (ActivityTracker.class) {
				ActivityRef activityRef = new ActivityRef(activity);
				// Removing first moves an already tracked activity to the end instead of adding a
				// duplicate.
				ActivityTracker.activityRefs.remove(activityRef);
				ActivityTracker.activityRefs.add(activityRef);
			}
		}
		@Override
		public void onActivityDestroyed(Activity activity) {
			synchronized (ActivityTracker.class) {
				ActivityTracker.activityRefs.remove(new ActivityRef(activity));
			}
		}
		
		@Override
		public void onActivityResumed(Activity activity) {
			super.onActivityResumed(activity);
			synchronized (ActivityTracker.class) {
				// Only the switch from background fires callbacks, so later resumes while in
				// foreground notify nobody; listeners run while the class lock is held.
				if(!inForeground){
					inForeground = true;
					if(!listeners.isEmpty()){
						for(AppStateListener currentListener : listeners){
							if(currentListener != null){
								currentListener.onAppForeground();
							}
						}
					}
				}
			}
		}
		
		@Override
		public void onActivityStarted(Activity activity) {
			super.onActivityStarted(activity);
			synchronized (ActivityTracker.class) {
				startedActivities.add(activity);
			}
		}
		
		@Override
		public void onActivityStopped(Activity activity) {
			super.onActivityStopped(activity);
			synchronized (ActivityTracker.class) {
				startedActivities.remove(activity);
				// The flag clears only when the last started activity stops, not when one stops
				// while another is still started.
				if(inForeground && startedActivities.isEmpty()){
					inForeground = false;
					if(!listeners.isEmpty()) {
						for(AppStateListener currentListener : listeners) {
							if(currentListener != null){
								currentListener.onAppBackground();
							}
						}
					}
				}
			}
		}
	}

	public static interface AppStateListener{
		public void onAppForeground();
		public void onAppBackground();
	}
	
	public static synchronized void addAppStateListener(AppStateListener listener){
		// Null and already registered listeners are ignored, so each listener is notified once per
		// transition.
		if(listener != null && !listeners.contains(listener)){
			listeners.add(listener);
		}
	}
}
